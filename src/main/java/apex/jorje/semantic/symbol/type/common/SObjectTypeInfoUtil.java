package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.SObjectMetadata;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.Version;

import com.google.common.base.Preconditions;

/**
 * Static tests on sObject types and lists of them. "Generic" means the SObject type itself,
 * "concrete" a specific sObject such as Account.
 */
public final class SObjectTypeInfoUtil {
    private SObjectTypeInfoUtil() {
    }

    /**
     * From V210 two different sObjects of which one belongs to a union (polymorphic) entity are
     * compared through the types they are emitted as.
     */
    public static boolean isUnionAllCastComparison(TypeInfo referencingType, TypeInfo left, TypeInfo right) {
        // Never a union comparison when either side is not an sObject, when the referencing code
        // unit's version is below V210, or when both sides are equivalent.
        if (!(left instanceof SObjectTypeInfo) || !(right instanceof SObjectTypeInfo)
                || referencingType.getCodeUnitDetails().getVersion().isLessThan(Version.V210)
                || TypeInfoEquivalence.isEquivalent(left, right)) {
            return false;
        }
        // Identity checks: true when either side's metadata names a union parent.
        return getUnionEntityEmitType(left) != left || getUnionEntityEmitType(right) != right;
    }

    /**
     * The union parent from the sObject's metadata, or the type itself when it has none.
     */
    public static TypeInfo getUnionEntityEmitType(TypeInfo type) {
        if (type instanceof SObjectTypeInfo) {
            SObjectMetadata metadata = ((SObjectTypeInfo) type).getMetadata();
            // Null metadata, or metadata without a union parent, leaves the type as it is.
            if (metadata != null && metadata.getUnionParent() != null) {
                return metadata.getUnionParent();
            }
        }
        return type;
    }

    private static boolean isGenericSObject(TypeInfo type) {
        return TypeInfoEquivalence.isEquivalent(type, TypeInfos.SOBJECT);
    }

    /**
     * Any sObject other than the generic SObject, including the runtime-provided ones.
     */
    public static boolean isConcreteSObject(TypeInfo type) {
        // Goes by basic type, so every type whose basic type is SOBJECT counts, except one
        // equivalent to the generic SObject.
        return type.getBasicType() == BasicType.SOBJECT && !isGenericSObject(type);
    }

    public static boolean isSObjectList(TypeInfo type) {
        // isList is checked first, so getElementType is only called on lists.
        return CollectionTypeInfoUtil.isList(type)
            && CollectionTypeInfoUtil.getElementType(type).getBasicType() == BasicType.SOBJECT;
    }

    public static boolean isGenericSObjectList(TypeInfo type) {
        return CollectionTypeInfoUtil.isList(type) && isGenericSObject(CollectionTypeInfoUtil.getElementType(type));
    }

    public static boolean isConcreteSObjectList(TypeInfo type) {
        return CollectionTypeInfoUtil.isList(type) && isConcreteSObject(CollectionTypeInfoUtil.getElementType(type));
    }

    /**
     * Checked cast: throws IllegalArgumentException for anything but an SObjectTypeInfo.
     */
    public static SObjectTypeInfo getSObjectTypeInfoFromType(TypeInfo type) {
        Preconditions.checkArgument(type instanceof SObjectTypeInfo, "%s is not an sObject type", type);
        return (SObjectTypeInfo) type;
    }
}
