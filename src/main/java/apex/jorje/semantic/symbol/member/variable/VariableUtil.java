package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

/**
 * Questions the reference collection asks about variables. Each answers false for null.
 */
public final class VariableUtil {
    private VariableUtil() {
    }

    /** A field token (Schema.SObjectField), as the key argument of an upsert names it. */
    public static boolean isUpsertField(Variable variable) {
        // The explicit null check keeps isEquivalent from seeing a null type.
        return variable != null
            && TypeInfoEquivalence.isEquivalent(variable.getType(), InternalTypeInfos.SCHEMA_SOBJECT_FIELD);
    }

    /** An SObject field that points to a parent record. */
    public static boolean isForeignKey(Variable variable) {
        // instanceof is false for null and for non-SObject fields.
        return variable instanceof SObjectFieldInfo
            && ((SObjectFieldInfo) variable).getCategory() == SObjectFieldInfo.Category.FOREIGN_KEY;
    }

    /** An SObject field a DML statement may write: neither the primary key nor final. */
    public static boolean canBeEditable(Variable variable) {
        // A primary key or a final field is never editable. A non-SObject variable is never
        // editable either.
        return variable instanceof SObjectFieldInfo
            && !((SObjectFieldInfo) variable).isPrimaryKey()
            && !variable.getModifiers().has(ModifierTypeInfos.FINAL);
    }
}
