/*
 * Describes the built-in instance methods of the list type for the semantic checker. Each entry is
 * a StandardMethodInfo from a fresh builder template, and all of them are gathered into one
 * MethodTable. METHODS holds that table behind Initializers.memoize. Its lambda never reads the
 * TypeInfo it receives, so it produces the same set of methods whatever type asks. Entries differ
 * in return type, parameter types, validators, emit signature, duck typing and a
 * JavaSfdcOnlyAnnotation marker. Overloads share a name and differ only in their parameter lists,
 * for example the four deepClone forms that take zero to three Boolean parameters.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.bcl.validators.DecimalToDoubleValidator;
import apex.jorje.semantic.bcl.validators.JavaSfdcOnlyAnnotation;
import apex.jorje.semantic.bcl.validators.MultiElement;
import apex.jorje.semantic.bcl.validators.QueryOrModifyTreeSaveRelationshipValidator;
import apex.jorje.semantic.bcl.validators.SObjectCollectionValidator;
import apex.jorje.semantic.bcl.validators.SystemComparatorValidator;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfos;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ReifiedTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * Holds only static data, and the private constructor below keeps it from being instantiated.
 */
public final class ListMethods {
    /**
     * These four strings repeat the names of the relationship entries at the end of the table,
     * which uses its own literals rather than these constants, so renaming one of those methods
     * means changing the text in both places.
     */
    public static final String ADD_TO_RELATIONSHIP = "addToRelationship";
    public static final String MARK_FOR_DELETE = "markForDelete";
    public static final String GET_ADDED_TO_RELATIONSHIP = "getAddedToRelationship";
    public static final String GET_MARKED_FOR_DELETION = "getMarkedForDeletion";
    /**
     * Assigned exactly once, in the static block at the end of the class.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS;

    private ListMethods() {
    }

    /**
     * Returns a new builder on every call, preset as built-in, defined on LIST and global only, so
     * each table entry starts from the same defaults.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder().setGenerated(Generated.BUILT_IN).setDefiningType(TypeInfos.LIST).setModifiers(ModifierGroups.ONLY_GLOBAL);
    }

    static {
        // The argument type is ignored; every entry is described with generic placeholders instead
        // of the caller's concrete list type.
        METHODS = Initializers.memoize((type) -> {
            // These aliases are the reified generic types over the element type T: addAll accepts
            // a set or a list of them, clone, deepClone and the relationship getters return a
            // list, and iterator returns a list iterator.
            TypeInfo elementSet = ReifiedTypeInfos.T_SET;
            TypeInfo elementList = ReifiedTypeInfos.T_LIST;
            TypeInfo elementIterator = ReifiedTypeInfos.T_LIST_ITERATOR;
            // Each emit signature array lists the return type first and then the parameter types.
            // For example, set(Integer, Object) emits {VOID, INTEGER, OBJECT}, and get(Integer),
            // whose declared return is T, emits {OBJECT, INTEGER}. Element-taking methods use
            // DecimalToDoubleValidator.getKey when the element is the only argument (add,
            // contains, indexOf) and getKeySecondParameter when an index comes first (add(Integer,
            // Object), set, setBytecode). There are two sort entries, one with no arguments and
            // one taking a comparator checked by SystemComparatorValidator. The two
            // addToRelationship and two markForDelete overloads accept either one SObject or an
            // SObject list.
            return MethodTableFactory.newMethodTable(getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("add").setNamedParameterTypes(new TypeInfo[]{TypeInfos.OBJECT}).setValidators(DecimalToDoubleValidator.getKey()).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("add").setNamedParameterTypes(new TypeInfo[]{TypeInfos.INTEGER, TypeInfos.OBJECT}).setValidators(DecimalToDoubleValidator.getKeySecondParameter()).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("addAll").setNamedParameterTypes(new TypeInfo[]{elementList}).setEmitSignature("addAll", new TypeInfo[]{TypeInfos.VOID, TypeInfos.OBJECT}).setValidators(MultiElement.get()).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("addAll").setNamedParameterTypes(new TypeInfo[]{elementSet}).setEmitSignature("addAll", new TypeInfo[]{TypeInfos.VOID, TypeInfos.OBJECT}).setValidators(MultiElement.get()).build(), getInstanceBuilder().setReturnType(TypeInfos.OBJECT).setName("chunkIterator").setNamedParameterTypes(new TypeInfo[]{TypeInfos.BOOLEAN}).setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("clear").build(), getInstanceBuilder().setReturnType(elementList).setName("clone").setEmitSignature("clone", new TypeInfo[]{TypeInfos.OBJECT}).setDuckTyped().build(), getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN).setName("contains").setNamedParameterTypes(new TypeInfo[]{TypeInfos.OBJECT}).setValidators(DecimalToDoubleValidator.getKey()).setEmitSignature("contains", new TypeInfo[]{TypeInfos.BOOLEAN, TypeInfos.OBJECT}).build(), getInstanceBuilder().setReturnType(elementList).setName("deepClone").setEmitSignature("deepClone", new TypeInfo[]{TypeInfos.OBJECT}).setDuckTyped().setValidators(SObjectCollectionValidator.get()).build(), getInstanceBuilder().setReturnType(elementList).setName("deepClone").setNamedParameterTypes(new TypeInfo[]{TypeInfos.BOOLEAN}).setEmitSignature("deepClone", new TypeInfo[]{TypeInfos.OBJECT, TypeInfos.BOOLEAN}).setDuckTyped().setValidators(SObjectCollectionValidator.get()).build(), getInstanceBuilder().setReturnType(elementList).setName("deepClone").setNamedParameterTypes(new TypeInfo[]{TypeInfos.BOOLEAN, TypeInfos.BOOLEAN}).setEmitSignature("deepClone", new TypeInfo[]{TypeInfos.OBJECT, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN}).setDuckTyped().setValidators(SObjectCollectionValidator.get()).build(), getInstanceBuilder().setReturnType(elementList).setName("deepClone").setNamedParameterTypes(new TypeInfo[]{TypeInfos.BOOLEAN, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN}).setEmitSignature("deepClone", new TypeInfo[]{TypeInfos.OBJECT, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN, TypeInfos.BOOLEAN}).setDuckTyped().setValidators(SObjectCollectionValidator.get()).build(), getInstanceBuilder().setReturnType(ArgumentTypeInfos.T).setName("get").setNamedParameterTypes(new TypeInfo[]{TypeInfos.INTEGER}).setEmitSignature("get", new TypeInfo[]{TypeInfos.OBJECT, TypeInfos.INTEGER}).build(), getInstanceBuilder().setReturnType(ArgumentTypeInfos.T).setName("getBytecode").setNamedParameterTypes(new TypeInfo[]{TypeInfos.INTEGER}).setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING).build(), getInstanceBuilder().setReturnType(TypeInfos.SOBJECT).setName("getFirstSObjectBytecode").setNamedParameterTypes(new TypeInfo[]{TypeInfos.STRING}).setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING).build(), getInstanceBuilder().setReturnType(TypeInfos.SOBJECT).setName("getFirstSObjectOrNullBytecode").setNamedParameterTypes(new TypeInfo[]{TypeInfos.STRING}).setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING).build(), getInstanceBuilder().setReturnType(TypeInfos.LIST).setName("isNullishForNCO").setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING).setEmitSignature("isNullishForNCO", new TypeInfo[]{TypeInfos.OBJECT}).build(), getInstanceBuilder().setReturnType(InternalTypeInfos.SCHEMA_SOBJECT_TYPE).setName("getSObjectType").setValidators(SObjectCollectionValidator.get()).setEmitSignature("getSObjectType", new TypeInfo[]{TypeInfos.OBJECT}).build(), getInstanceBuilder().setReturnType(TypeInfos.INTEGER).setName("indexOf").setNamedParameterTypes(new TypeInfo[]{TypeInfos.OBJECT}).setValidators(DecimalToDoubleValidator.getKey()).setEmitSignature("indexOf", new TypeInfo[]{TypeInfos.INTEGER, TypeInfos.OBJECT}).build(), getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN).setName("isEmpty").setNamedParameterTypes(new TypeInfo[0]).build(), getInstanceBuilder().setReturnType(elementIterator).setName("iterator").setEmitSignature("iterator", new TypeInfo[]{InternalTypeInfos.SYSTEM_ITERATOR}).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("readonly").setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING).build(), getInstanceBuilder().setReturnType(ArgumentTypeInfos.T).setName("remove").setNamedParameterTypes(new TypeInfo[]{TypeInfos.INTEGER}).setEmitSignature("remove", new TypeInfo[]{TypeInfos.OBJECT, TypeInfos.INTEGER}).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("set").setNamedParameterTypes(new TypeInfo[]{TypeInfos.INTEGER, TypeInfos.OBJECT}).setValidators(DecimalToDoubleValidator.getKeySecondParameter()).setEmitSignature("set", new TypeInfo[]{TypeInfos.VOID, TypeInfos.INTEGER, TypeInfos.OBJECT}).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("setBytecode").setNamedParameterTypes(new TypeInfo[]{TypeInfos.INTEGER, TypeInfos.OBJECT}).setValidators(DecimalToDoubleValidator.getKeySecondParameter()).setEmitSignature("setBytecode", new TypeInfo[]{TypeInfos.VOID, TypeInfos.INTEGER, TypeInfos.OBJECT}).setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING).build(), getInstanceBuilder().setReturnType(TypeInfos.INTEGER).setName("size").build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("sort").build(), getInstanceBuilder().setReturnType(TypeInfos.STRING).setName("toString").build(), getInstanceBuilder().setReturnType(TypeInfos.INTEGER).setName("hashCode").build(), getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN).setName("equals").setNamedParameterTypes(new TypeInfo[]{TypeInfos.OBJECT}).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("addToRelationship").setNamedParameterTypes(new TypeInfo[]{TypeInfos.SOBJECT}).setValidators(QueryOrModifyTreeSaveRelationshipValidator.get()).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("addToRelationship").setNamedParameterTypes(new TypeInfo[]{ReifiedTypeInfos.SOBJECT_LIST}).setValidators(QueryOrModifyTreeSaveRelationshipValidator.get()).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("markForDelete").setNamedParameterTypes(new TypeInfo[]{TypeInfos.SOBJECT}).setValidators(QueryOrModifyTreeSaveRelationshipValidator.get()).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("markForDelete").setNamedParameterTypes(new TypeInfo[]{ReifiedTypeInfos.SOBJECT_LIST}).setValidators(QueryOrModifyTreeSaveRelationshipValidator.get()).build(), getInstanceBuilder().setReturnType(elementList).setName("getAddedToRelationship").setEmitSignature("getAddedToRelationship", new TypeInfo[]{TypeInfos.OBJECT}).setDuckTyped().setValidators(QueryOrModifyTreeSaveRelationshipValidator.get()).build(), getInstanceBuilder().setReturnType(elementList).setName("getMarkedForDeletion").setEmitSignature("getMarkedForDeletion", new TypeInfo[]{TypeInfos.OBJECT}).setDuckTyped().setValidators(QueryOrModifyTreeSaveRelationshipValidator.get()).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("sort").setNamedParameterTypes(new TypeInfo[]{InternalTypeInfos.SYSTEM_COMPARATOR}).setValidators(SystemComparatorValidator.get()).build());
        });
    }
}
