package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.modifier.rule.DeclarationContext;
import apex.jorje.semantic.ast.modifier.rule.Element;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An enum. Each value is a static final field of the enum type; the type also gets the static
 * {@code values()} and {@code valueOf(String)}, and inherits {@code name()}, {@code ordinal()}
 * and {@code toString()} from the built-in enum base. Its tables need no resolving, so they are
 * filled and closed when the node is built.
 */
public class UserEnum extends Compilation {
    private final CompilationUnit.EnumDeclUnit unit;
    private final TypeInfo type;
    private final ModifierNode modifierNode;
    private final List<SemanticException> duplicateValues;

    public UserEnum(SourceFile source, AstNode definingType, CompilationUnit.EnumDeclUnit unit) {
        this.unit = unit;
        this.type = StandardTypeInfoImpl.builder()
            .setViaSource(source, AstNodes.getDefiningType(definingType), unit)
            .build();
        this.modifierNode = new ModifierNode(this, unit.body.modifiers);
        this.duplicateValues = fillTables();
    }

    private List<SemanticException> fillTables() {
        ImmutableList.Builder<SemanticException> duplicates = ImmutableList.builder();
        ModifierGroup valueModifiers = ModifierGroup.builder()
            .addModifiers(type.getModifiers().has(ModifierTypeInfos.GLOBAL) ? ModifierTypeInfos.GLOBAL : ModifierTypeInfos.PUBLIC,
                ModifierTypeInfos.STATIC, ModifierTypeInfos.FINAL)
            .build();
        for (Identifier value : AstNodes.filterNotNull(unit.body.members)) {
            if (type.fields().add(StandardFieldInfo.builder()
                .setDefiningType(type)
                .setName(value.getValue())
                .setType(type)
                .setModifiers(valueModifiers)
                .setLoc(value.getLoc())
                .build()).hasError()) {
                duplicates.add(new SemanticException(value.getLoc(),
                    I18nSupport.getLabel("field.already.exists", value.getValue(), type.getApexName())));
            }
        }
        ModifierGroup staticModifiers = ModifierGroup.builder()
            .addModifiers(ModifierTypeInfos.PUBLIC, ModifierTypeInfos.STATIC).build();
        type.methods().addNoDuplicatesAllowed(StandardMethodInfo.builder()
            .setGenerated(Generated.COMPILER_GENERATED).setDefiningType(type).setModifiers(staticModifiers)
            .setName("values").setReturnType(GenericTypeInfoFactory.createList(type)).build());
        type.methods().addNoDuplicatesAllowed(StandardMethodInfo.builder()
            .setGenerated(Generated.COMPILER_GENERATED).setDefiningType(type).setModifiers(staticModifiers)
            .setName("valueOf").setReturnType(type).setNamedParameterTypes(TypeInfos.STRING).build());
        type.fields().resolve();
        type.methods().resolve();
        return duplicates.build();
    }

    @Override
    public Location getLoc() {
        return Locations.from(unit);
    }

    @Override
    public TypeInfo getDefiningType() {
        return type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                modifierNode.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * Validates the modifiers and reports repeated values.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            modifierNode.validate(symbols, scope);
            modifierNode.validate(new DeclarationContext(symbols, scope.getErrors(),
                type.getCodeUnitDetails().getVersion(), Element.ENUM, type, this, modifierNode));
            for (SemanticException duplicate : duplicateValues) {
                scope.getErrors().markInvalid(duplicate);
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        throw new UnsupportedOperationException("UserEnum.emit");
    }

    @Override
    public CompilationOutput getOutput() {
        throw new UnsupportedOperationException("UserEnum.getOutput");
    }

    @Override
    public String toString() {
        return type.getApexName();
    }
}
