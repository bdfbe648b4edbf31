/*
 * Models one declarator of a class field, meaning its name and optional initializer, as a child of
 * the statement that holds the shared declared type. Validation first links the declarator to the
 * class's FieldInfo by location, then checks the initializer against the shared type. Emission
 * uses that link to store the initial value into the field. Validate must therefore run before
 * emit, and before any traversal that should include the declaration node.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import org.objectweb.asm.Opcodes;

import java.util.Optional;

/**
 * One field declarator, {@code name [= initializer]}: checks that the initializer can be assigned
 * to the field type.
 */
public class FieldDeclaration implements AstNode {
    private final FieldDeclarationStatements declarations;
    private final Identifier name;
    private final Optional<Expression> initializer;
    /**
     * Both this and field are set only when validate finds the matching field member. They stay
     * null before that, or if no member matches, and in that case emit stores nothing.
     */
    private VariableExpression declaration;
    private FieldInfo field;

    FieldDeclaration(FieldDeclarationStatements declarations, VariableDecl decl) {
        this.declarations = declarations;
        this.name = decl.name;
        this.initializer = decl.expr.map(expr -> AstNodes.get().create(this, expr));
    }

    public TypeRef getTypeNameUsed() {
        return declarations.getTypeRef();
    }

    public TypeInfo getTypeInfoUsed() {
        return declarations.getType();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                if (declaration != null) {
                    declaration.traverse(visitor, scope);
                }
                initializer.ifPresent(value -> value.traverse(visitor, scope));
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            // The match is by location: the field member whose location equals this declarator's
            // name location. For example, in Integer a, b; each declarator finds its own field.
            getDefiningType().fields().all().stream()
                    .filter(field -> getLoc().equals(field.getLoc()))
                    .findFirst()
                    .ifPresent(found -> {
                        field = found;
                        declaration = VariableExpression.createDeclaration(this, name, found);
                    });
            if (!initializer.isPresent()) {
                return;
            }
            Expression value = initializer.get();
            value.validate(symbols, scope);
            TypeInfo type = declarations.getType();
            if (scope.getErrors().isInvalid(value)) {
                scope.getErrors().markInvalid(this);
            } else if (!scope.getErrors().isInvalid(declarations)
                    && !Distance.get().canAssign(getDefiningType(), value.getType(), type)) {
                scope.getErrors().markInvalid(this,
                        I18nSupport.getLabel("illegal.assignment", value.getType(), type));
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        if (field == null || !initializer.isPresent()) {
            return;
        }
        boolean isStatic = field.getModifiers().has(ModifierTypeInfos.STATIC);
        // An instance field needs its receiver, local slot 0, on the stack below the value for
        // PUTFIELD. A static field is stored with PUTSTATIC and needs no receiver.
        if (!isStatic) {
            emitter.emitVar(getLoc(), Opcodes.ALOAD, 0);
        }
        initializer.get().emit(emitter);
        // Converts the value from the initializer's type to the declared field type before the
        // store.
        TypeConversion.emit(getLoc(), emitter, initializer.get().getType(), declarations.getType());
        emitter.emitField(getLoc(), isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, field);
    }

    @Override
    public TypeInfo getDefiningType() {
        return declarations.getDefiningType();
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }
}
