/*
 * Base for expression nodes. It records the creating node, and the defining type taken from that
 * node once at construction. It also holds a result type that starts unresolved until setType, and
 * a top-level flag. NOOP and INVALID are shared stateless placeholders. getTernaryType picks a
 * conditional expression's type from its two branch types.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.StackScope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.common.PrintVisitor;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;

/**
 * Root AstNode object for expressions
 */
public abstract class Expression implements AstNode {

    /**
     * NOOP does nothing when traversed, validated or emitted. It has no defining node, so asking
     * for its defining type throws instead of returning null.
     */
    public static final Expression NOOP = new Expression() {

        @Override
        public <T extends Scope> void traverse(AstVisitor<T> visitor, T data) {
        }

        @Override
        public String toString() {
            return "Noop Expression";
        }

        @Override
        public TypeInfo getDefiningType() {
            throw new UnexpectedCodePathException();
        }

        @Override
        public void validate(SymbolResolver symbols, ValidationScope scope) {

        }

        @Override
        public void emit(Emitter emitter) {
        }
    };

    /**
     * Unlike NOOP, validating INVALID marks it invalid in the scope's errors, so a placeholder for
     * a bad expression is flagged during validation.
     */
    public static final Expression INVALID = new Expression() {

        @Override
        public <T extends Scope> void traverse(AstVisitor<T> visitor, T data) {
        }

        @Override
        public String toString() {
            return "Invalid Expression";
        }

        @Override
        public void validate(SymbolResolver symbols, ValidationScope scope) {
            scope.getErrors().markInvalid(this);
        }

        @Override
        public void emit(Emitter emitter) {
        }

        @Override
        public TypeInfo getDefiningType() {
            throw new UnexpectedCodePathException();
        }
    };

    /**
     * The root AstNode that created this expression
     */
    private final AstNode definingNode;
    /**
     * The type that defined this expression
     */
    private final TypeInfo definingType;
    /**
     * The TypeInfo of this expression; unresolved until it is set.
     */
    private TypeInfo type;
    /**
     * Is the current trailing expression the top most expression?
     */
    private TopLevel topLevel;


    /**
     * This constructor is only reachable from the nested placeholders; passing null leaves both
     * definingNode and definingType null.
     */
    private Expression() {
        this(null);
    }

    Expression(AstNode definingNode) {
        this.definingNode = definingNode;
        this.definingType = definingNode == null ? null : definingNode.getDefiningType();
        // The type starts unresolved until a later setType call replaces it.
        this.type = UnresolvedTypeInfoFactory.get();
        this.topLevel = TopLevel.NO;
    }

    public TypeInfo getType() {
        return type;
    }

    public final void setType(TypeInfo type) {
        this.type = type;
    }

    public final boolean isTopLevel() {
        return topLevel == TopLevel.YES;
    }

    /**
     * The flag only ever moves from NO to YES; nothing here clears it.
     */
    public void setTopLevel() {
        topLevel = TopLevel.YES;
    }

    @Override
    public String toString() {
        // The text comes from running PrintVisitor over this node.
        return StackScope.evaluate(this, PrintVisitor.get());
    }

    public AstNode getDefiningNode() {
        return definingNode;
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    /**
     * Equivalent branch types return the true type. Otherwise each direction is tried with
     * Distance.canAssign in the defining type's context, true-branch type first, so it wins when
     * assignment works both ways. The method returns null when neither assignment holds, leaving
     * the caller to report it.
     */
    protected TypeInfo getTernaryType(TypeInfo trueExpressionType,
                                      TypeInfo falseExpressionType) {
        if (TypeInfoEquivalence.isEquivalent(trueExpressionType, falseExpressionType)) {
            return trueExpressionType;
        } else if (Distance.get().canAssign(getDefiningType(), falseExpressionType, trueExpressionType)) {
            return trueExpressionType;
        } else if (Distance.get().canAssign(getDefiningType(), trueExpressionType, falseExpressionType)) {
            return falseExpressionType;
        }
        return null;
    }

}
