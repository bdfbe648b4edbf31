package apex.jorje.semantic.ast.modifier;

import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;

/**
 * Reads the values of standard annotations from a modifier group.
 */
public final class StandardAnnotationsUtil {
    private static final String VALUE = "value";

    private StandardAnnotationsUtil() {
    }

    /**
     * SfdcOnly is present and its value is true, written or by default.
     */
    public static boolean isSfdcOnlyEnabled(ModifierGroup modifiers) {
        Annotation annotation = modifiers.get(AnnotationTypeInfos.SFDC_ONLY);
        if (annotation == null) {
            return false;
        }
        AnnotationParameter value = annotation.getParameter(VALUE);
        // With no value parameter, the annotation alone counts as true. Otherwise only "true" in
        // any case is true; every other text is false.
        return value == null || Boolean.parseBoolean(value.getValueAsString());
    }

    /**
     * SfdcOnly is present with a written value of false, which lifts the SfdcOnly of the defining
     * type for this member.
     */
    public static boolean isSfdcOnlyExplicitlyDisabled(ModifierGroup modifiers) {
        Annotation annotation = modifiers.get(AnnotationTypeInfos.SFDC_ONLY);
        if (annotation == null) {
            return false;
        }
        AnnotationParameter value = annotation.getParameter(VALUE);
        // A default does not count, and neither does an absent value; a written "False" does.
        return value != null && !value.isDefault() && "false".equalsIgnoreCase(value.getValueAsString());
    }
}
