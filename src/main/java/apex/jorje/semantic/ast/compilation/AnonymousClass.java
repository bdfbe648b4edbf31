package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.MultipleFieldTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

/**
 * Anonymous code: its loose statements run as one implicit method of an anonymous type; the
 * methods, properties and inner types declared beside them are members of that type. Kept apart
 * from {@link UserClass}, so class visitors don't take it for a declared class.
 */
public class AnonymousClass extends Compilation {
    private final TypeInfo type;
    private final ClassBody body;
    /**
     * Set by emit and replaced on every emit.
     */
    private CompilationOutput output;

    public AnonymousClass(Errors errors, SourceFile source, CompilationUnit.AnonymousBlockUnit unit) {
        // The suppliers read body, which is assigned below. They only work once construction is
        // done.
        this.type = StandardTypeInfoImpl.builder()
            .setViaSource(source, unit)
            .setMethods(type -> createMethodTable(errors))
            .setFields(type -> createFieldTable(errors))
            .build();
        // true turns the loose statements into the single implicit method.
        this.body = new ClassBody(errors, source, this, unit.members, true);
    }

    /**
     * The member tables are built from the member nodes when first asked for, once their
     * signatures are resolved.
     */
    private MethodTable createMethodTable(Errors errors) {
        // An anonymous type has no compiler-made methods to add.
        return body.createMethodTable(errors, ImmutableList.of());
    }

    private FieldTable createFieldTable(Errors errors) {
        return body.createFieldTable(errors, type, new MultipleFieldTable());
    }

    @Override
    public Location getLoc() {
        return Locations.ANONYMOUS_BLOCK;
    }

    @Override
    public TypeInfo getDefiningType() {
        return type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Push and pop sit around try/finally, so the scope stays balanced if a visitor throws.
        // visitEnd runs even when visit skips the children.
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                body.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Builds the member tables, reporting duplicate members, unless a lookup already did.
        type.fields();
        type.methods();
        // Members are validated with this type as their enclosing node.
        scope.push(this);
        try {
            body.validate(symbols, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Writes the whole class file, inner types included.
        output = body.emitUnit(emitter, type);
    }

    /** The class file, once emitted; null before. */
    @Override
    public CompilationOutput getOutput() {
        return output;
    }

    @Override
    public String toString() {
        return type.getApexName();
    }
}
