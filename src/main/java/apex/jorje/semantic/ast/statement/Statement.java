package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Locations;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;

/**
 * Root AstNode object for statements. It also answers whether a statement can complete normally,
 * the reachability rule a non-void method body is checked with.
 */
public abstract class Statement implements AstNode {

    /**
     * Placeholder for a missing statement: nothing to traverse or emit, and invalid once validated.
     */
    public static final Statement INVALID = new Statement() {
        // Does nothing, so visitors never reach the placeholder.
        @Override
        public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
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
            // The placeholder has no defining node and so no defining type.
            throw new UnexpectedCodePathException();
        }

        @Override
        public String toString() {
            return "Invalid Statement";
        }
    };

    private final AstNode definingNode;
    private final TypeInfo definingType;

    /**
     * Used only by INVALID; every subclass must pass its defining node.
     */
    private Statement() {
        this(null);
    }

    protected Statement(AstNode definingNode) {
        this.definingNode = definingNode;
        // Captured once here. Parents build their children after super() has run, so the parent's
        // defining type is already set.
        this.definingType = definingNode == null ? null : definingNode.getDefiningType();
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    /**
     * Whether execution can go on after this statement, as Java decides it: return, throw, break
     * and continue never complete, a block stops completing at the first statement that doesn't,
     * and a loop completes unless its condition is the constant true and nothing breaks out of it.
     */
    public boolean canCompleteNormally() {
        // The default for statements that simply fall through to the next one.
        return true;
    }

    /**
     * Whether this statement holds a break (or continue, by the given class) that leaves the
     * innermost loop around it. Loops answer false: their jumps are their own.
     */
    boolean hasJump(Class<? extends Statement> jumpType) {
        return false;
    }

    /**
     * Whether the statement sits in a loop body, walking the defining nodes out to the method.
     */
    boolean isInsideLoop() {
        // The walk stops at the first node that isn't a Statement, so loops outside the enclosing
        // method body are never found.
        for (AstNode node = definingNode; node instanceof Statement; node = ((Statement) node).definingNode) {
            if (node instanceof WhileLoopStatement || node instanceof DoLoopStatement
                    || node instanceof ForLoopStatement || node instanceof ForEachStatement) {
                return true;
            }
        }
        return false;
    }

    /**
     * A loop condition that is the literal true, also in parentheses.
     */
    static boolean isConstantTrue(Expr expr) {
        // Parentheses are unwrapped recursively, so "((true))" counts. Any other expression, even
        // one that always yields true, does not.
        if (expr instanceof Expr.NestedExpr) {
            return isConstantTrue(((Expr.NestedExpr) expr).expr);
        }
        return expr instanceof Expr.LiteralExpr && ((Expr.LiteralExpr) expr).type == LiteralType.TRUE;
    }

    /**
     * Resolves a written type from the node's defining type. When it doesn't resolve, reports the
     * unknown type at the type's location, marks the node invalid and returns null.
     */
    static TypeInfo resolveType(SymbolResolver symbols, ValidationScope scope, AstNode node, TypeRef typeRef) {
        TypeInfo type = symbols.lookupTypeInfo(node.getDefiningType(), typeRef);
        if (type != null && type.isResolved()) {
            return type;
        }
        // Two errors are recorded: the node is marked with no message, and the message is placed
        // at the type's own location.
        scope.getErrors().markInvalid(node);
        String name = PrinterUtil.get().getFactory().typeRefPrinter().print(typeRef, PrintContexts.standard());
        scope.getErrors().markInvalid(new SemanticException(Locations.from(typeRef),
                I18nSupport.getLabel("invalid.unresolved.type", name)));
        return null;
    }
}
