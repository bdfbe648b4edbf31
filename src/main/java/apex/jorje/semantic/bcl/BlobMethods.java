/*
 * Builds the table of built-in methods for the Blob type: two static entries, valueOf and toPdf,
 * and four instance entries, toString, size, equals and hashCode. Each entry starts from one of
 * two private helper builders that fix the defining type, the BUILT_IN marker and the modifier
 * group, and the entry then adds its return type, name and parameters. The table is produced by a
 * lambda wrapped in Initializers.memoize. That lambda ignores its TypeInfo argument, so the
 * contents never depend on which type requests them.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/** Methods inside the Blob class. */
public final class BlobMethods {
    /**
     * Slash-separated internal-form class name, exposed as a public constant.
     */
    public static final String BLOB_CLASS_REF = "com/salesforce/api/interop/apex/bcl/BlobMethods";

    /**
     * Both static entries take one String and return Blob. Among the instance entries, only equals
     * takes a parameter (an Object), and toString, size and hashCode take none. No entry sets
     * validators or an annotation, unlike some entries in the other tables.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS =
            Initializers.memoize(
                    (type) ->
                            MethodTableFactory.newMethodTable(
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.BLOB)
                                            .setName("valueOf")
                                            .setNamedParameterTypes(TypeInfos.STRING)
                                            .build(),
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.BLOB)
                                            .setName("toPdf")
                                            .setNamedParameterTypes(TypeInfos.STRING)
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.STRING)
                                            .setName("toString")
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.INTEGER)
                                            .setName("size")
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.BOOLEAN)
                                            .setName("equals")
                                            .setNamedParameterTypes(TypeInfos.OBJECT)
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.INTEGER)
                                            .setName("hashCode")
                                            .build()));

    /**
     * Private constructor, so the class serves only as a holder for its static members.
     */
    private BlobMethods() {}

    /**
     * Shared start for the static entries: it sets BUILT_IN, Blob as defining type and the
     * GLOBAL_STATIC modifier group, and the caller adds the rest before build().
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.BLOB)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    /**
     * Same as getStaticBuilder except for the ONLY_GLOBAL modifier group; the four instance
     * entries begin here.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.BLOB)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }
}
