package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * A NamespaceAccessible field or property hands its value to other packages of the namespace, so
 * a type declared in source that it holds must itself be global or NamespaceAccessible.
 */
public final class NamespaceAccessiblePropertyContextRule implements AnnotationContextRule {
    /**
     * One shared instance serves every check; the rule keeps no state between calls.
     */
    private static final NamespaceAccessiblePropertyContextRule INSTANCE = new NamespaceAccessiblePropertyContextRule();

    private NamespaceAccessiblePropertyContextRule() {
    }

    public static NamespaceAccessiblePropertyContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        FieldInfo field = ContextRules.field(context);
        // Only fields and properties are checked; on any other element this rule adds nothing.
        if (field == null) {
            return;
        }
        TypeInfo type = field.getType();
        // Types that are not declared in source are exempt. A source type passes only with global
        // or NamespaceAccessible, and the error names the field's type.
        if (type.getCodeUnitDetails().isApexSourceBased()
            && type.getModifiers().none(ModifierTypeInfos.GLOBAL, AnnotationTypeInfos.NAMESPACE_ACCESSIBLE)) {
            context.addNodeError(I18nSupport.getLabel("annotation.namespace.accessible.type", type.getApexName()));
        }
    }
}
