/*
 * Builds the method tables of the Set and Map roots, each from one fixed list of signatures passed
 * to MethodTableFactory.newMethodTable. The type handed to the initializer becomes the defining
 * type of every method. The helper method() gives every entry the same shape, so the lists differ
 * only in return type, name and parameter types.
 */
package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;

/**
 * Built-in methods of the Set and Map roots. As for lists, element, key and value parameters are
 * declared as Object, while results use T, K and V, which reified types replace.
 */
final class CollectionMethods {
    /**
     * Overloads that take a collection come in pairs, one for a list and one for a set, told apart
     * by parameter type: addAll takes List<T> or Set<T>, while containsAll, removeAll and
     * retainAll take List<Object> or Set<Object>.
     */
    static final Initializer<MethodTable, TypeInfo> SET = Initializers.memoize(type -> {
        // For a Set<String>, replacing T makes clone return Set<String> and addAll accept
        // List<String> or Set<String>; the Object-typed collections stay as they are.
        TypeInfo sameSet = GenericTypeInfoFactory.create(TypeInfos.SET, ArgumentTypeInfos.T);
        TypeInfo elementList = GenericTypeInfoFactory.create(TypeInfos.LIST, ArgumentTypeInfos.T);
        TypeInfo objectSet = GenericTypeInfoFactory.create(TypeInfos.SET, TypeInfos.OBJECT);
        TypeInfo objectList = GenericTypeInfoFactory.createList(TypeInfos.OBJECT);
        return MethodTableFactory.newMethodTable(
            method(type, TypeInfos.BOOLEAN, "add", TypeInfos.OBJECT),
            method(type, TypeInfos.BOOLEAN, "addAll", elementList),
            method(type, TypeInfos.BOOLEAN, "addAll", sameSet),
            method(type, TypeInfos.VOID, "clear"),
            method(type, sameSet, "clone"),
            method(type, TypeInfos.BOOLEAN, "contains", TypeInfos.OBJECT),
            method(type, TypeInfos.BOOLEAN, "containsAll", objectList),
            method(type, TypeInfos.BOOLEAN, "containsAll", objectSet),
            method(type, TypeInfos.BOOLEAN, "isEmpty"),
            method(type, GenericTypeInfoFactory.create(InternalTypeInfos.SYSTEM_ITERATOR, ArgumentTypeInfos.T),
                "iterator"),
            method(type, TypeInfos.BOOLEAN, "remove", TypeInfos.OBJECT),
            method(type, TypeInfos.BOOLEAN, "removeAll", objectList),
            method(type, TypeInfos.BOOLEAN, "removeAll", objectSet),
            method(type, TypeInfos.BOOLEAN, "retainAll", objectList),
            method(type, TypeInfos.BOOLEAN, "retainAll", objectSet),
            method(type, TypeInfos.INTEGER, "size"),
            method(type, TypeInfos.STRING, "toString"),
            method(type, TypeInfos.INTEGER, "hashCode"),
            method(type, TypeInfos.BOOLEAN, "equals", TypeInfos.OBJECT));
    });

    /**
     * Map methods take their types from the map's own parameters: get, put and remove return V,
     * keySet gives Set<K>, values gives List<V>, and clone, deepClone and the first putAll use
     * Map<K, V>; the second putAll takes List<SObject>. For a Map<Id, Account>, get returns
     * Account.
     */
    static final Initializer<MethodTable, TypeInfo> MAP = Initializers.memoize(type -> {
        TypeInfo sameMap = GenericTypeInfoFactory.createMap(ArgumentTypeInfos.K, ArgumentTypeInfos.V);
        return MethodTableFactory.newMethodTable(
            method(type, TypeInfos.VOID, "clear"),
            method(type, sameMap, "clone"),
            method(type, TypeInfos.BOOLEAN, "containsKey", TypeInfos.OBJECT),
            method(type, sameMap, "deepClone"),
            method(type, ArgumentTypeInfos.V, "get", TypeInfos.OBJECT),
            method(type, InternalTypeInfos.SCHEMA_SOBJECT_TYPE, "getSObjectType"),
            method(type, TypeInfos.BOOLEAN, "isEmpty"),
            method(type, GenericTypeInfoFactory.create(TypeInfos.SET, ArgumentTypeInfos.K), "keySet"),
            method(type, ArgumentTypeInfos.V, "put", TypeInfos.OBJECT, TypeInfos.OBJECT),
            method(type, TypeInfos.VOID, "putAll", sameMap),
            method(type, TypeInfos.VOID, "putAll", GenericTypeInfoFactory.createList(TypeInfos.SOBJECT)),
            method(type, ArgumentTypeInfos.V, "remove", TypeInfos.OBJECT),
            method(type, TypeInfos.INTEGER, "size"),
            method(type, GenericTypeInfoFactory.createList(ArgumentTypeInfos.V), "values"),
            method(type, TypeInfos.STRING, "toString"),
            method(type, TypeInfos.INTEGER, "hashCode"),
            method(type, TypeInfos.BOOLEAN, "equals", TypeInfos.OBJECT));
    });

    private CollectionMethods() {
    }

    /**
     * With no parameter types the varargs array is empty, giving a no-argument method such as
     * clear or size.
     */
    private static MethodInfo method(TypeInfo type, TypeInfo returnType, String name, TypeInfo... parameterTypes) {
        return StandardMethodInfo.builder()
            .setGenerated(Generated.BUILT_IN)
            .setDefiningType(type)
            .setModifiers(ModifierGroups.ONLY_GLOBAL)
            .setReturnType(returnType)
            .setName(name)
            .setNamedParameterTypes(parameterTypes)
            .build();
    }
}
