package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A trigger on an SObject type. Its loose statements run as one implicit method (where
 * {@code Trigger.new} and the other context variables are read); methods and inner types may be
 * declared beside them as in anonymous code.
 */
public class UserTrigger extends Compilation {
    private final CompilationUnit.TriggerDeclUnit unit;
    private final TypeInfo type;
    private final TypeRef sobjectTypeRef;
    private final ClassBody body;
    private CompilationOutput output;
    private TypeInfo targetType;

    public UserTrigger(Errors errors, SourceFile source, CompilationUnit.TriggerDeclUnit unit) {
        this.unit = unit;
        this.type = StandardTypeInfoImpl.builder()
            .setViaSource(source, unit)
            .setMethods(type -> createMethodTable(errors))
            .setFields(type -> createFieldTable(errors))
            .build();
        // A trigger that names no target gets no type reference, and resolveTarget leaves its
        // target type null.
        this.sobjectTypeRef = unit.target.isEmpty() ? null : TypeRefs.newClassTypeRef(unit.target, ImmutableList.of());
        this.body = new ClassBody(errors, source, this, unit.members, true);
    }

    /**
     * The SObject type the trigger is on; null until resolved, or when it doesn't resolve.
     */
    public TypeInfo getTargetType() {
        return targetType;
    }

    /**
     * The target as written, as a type reference; null when the trigger names none.
     */
    public TypeRef getSObjectTypeRef() {
        return sobjectTypeRef;
    }

    public List<Identifier> getTargetName() {
        return unit.target;
    }

    /**
     * The member tables are built from the member nodes when first asked for, once their
     * signatures are resolved.
     */
    private MethodTable createMethodTable(Errors errors) {
        return body.createMethodTable(errors, ImmutableList.of());
    }

    private FieldTable createFieldTable(Errors errors) {
        return body.createFieldTable(errors, type, new StandardFieldTable());
    }

    @Override
    public Location getLoc() {
        return Locations.from(unit);
    }

    @Override
    public TypeInfo getDefiningType() {
        return type;
    }

    private void resolveTarget(SymbolResolver symbols, Errors errors) {
        // Returns early when there is no target to resolve or it is already resolved, so a second
        // validation does not report again. A failed lookup leaves targetType null, so another
        // call looks it up and reports once more.
        if (unit.target.isEmpty() || targetType != null) {
            return;
        }
        TypeInfo target = symbols.lookupTypeInfoIdentifiers(type, unit.target, ReferenceType.NONE);
        // The dotted name is used only in messages; identifiers a and b give "a.b".
        String name = unit.target.stream().map(Identifier::getValue).collect(Collectors.joining("."));
        // A missing or unresolved type and a type that is not an SObject are reported separately,
        // both at the target's location. Only a resolved SObject type is kept.
        if (target == null || !target.isResolved()) {
            errors.markInvalid(new SemanticException(Locations.from(unit.target),
                I18nSupport.getLabel("invalid.unresolved.type", name)));
        } else if (target.getBasicType() != BasicType.SOBJECT) {
            errors.markInvalid(new SemanticException(Locations.from(unit.target),
                I18nSupport.getLabel("trigger.target.not.sobject", name)));
        } else {
            targetType = target;
        }
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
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

    /**
     * Resolves the target first: it must name an SObject type.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Runs before the member tables and the body, so the target type is already set, when
        // valid, while the members are validated.
        resolveTarget(symbols, scope.getErrors());
        // Builds the member tables, reporting duplicate members, unless a lookup already did.
        type.fields();
        type.methods();
        scope.push(this);
        try {
            body.validate(symbols, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // The body emits the whole class file, including the implicit method that holds the loose
        // statements.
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
