/*
 * Builds the built-in method table for Boolean: one static valueOf that takes an Object, four
 * addError overloads, and toString, equals and hashCode. The addError variants differ only in
 * parameters, a String or an Exception, each with or without a trailing Boolean. All four attach
 * AddErrorValidator.get() as their validator. As in the other built-in tables, each entry starts
 * from a private helper builder that fixes the defining type, the BUILT_IN marker and the
 * modifiers, and the table comes from a lambda wrapped in Initializers.memoize that ignores its
 * TypeInfo argument.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.bcl.validators.AddErrorValidator;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/** Methods for the Boolean intrinsic object. */
public final class BooleanMethods {
    /**
     * Slash-separated internal-form class name for this class, exposed as a public constant.
     */
    public static final String BOOLEAN_CLASS_REF =
            "com/salesforce/api/interop/apex/bcl/BooleanMethods";

    /**
     * The four addError entries all return VOID, and their parameter lists are (String), (String,
     * Boolean), (Exception) and (Exception, Boolean). Choosing between them therefore depends only
     * on argument count and types. Each one calls setValidators(AddErrorValidator.get()), so
     * whatever that validator checks applies to every variant. A new addError overload added
     * without that call would not carry the validator. The static valueOf takes Object rather than
     * String, so one entry covers any argument type.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS =
            Initializers.memoize(
                    (type) ->
                            MethodTableFactory.newMethodTable(
                                    getStaticBuilder()
                                            .setReturnType(TypeInfos.BOOLEAN)
                                            .setName("valueOf")
                                            .setNamedParameterTypes(TypeInfos.OBJECT)
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.VOID)
                                            .setName("addError")
                                            .setNamedParameterTypes(TypeInfos.STRING)
                                            .setValidators(AddErrorValidator.get())
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.VOID)
                                            .setName("addError")
                                            .setNamedParameterTypes(
                                                    TypeInfos.STRING, TypeInfos.BOOLEAN)
                                            .setValidators(AddErrorValidator.get())
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.VOID)
                                            .setName("addError")
                                            .setNamedParameterTypes(TypeInfos.EXCEPTION)
                                            .setValidators(AddErrorValidator.get())
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.VOID)
                                            .setName("addError")
                                            .setNamedParameterTypes(
                                                    TypeInfos.EXCEPTION, TypeInfos.BOOLEAN)
                                            .setValidators(AddErrorValidator.get())
                                            .build(),
                                    getInstanceBuilder()
                                            .setReturnType(TypeInfos.STRING)
                                            .setName("toString")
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
    private BooleanMethods() {}

    /**
     * Start for the single static entry, valueOf: it sets BUILT_IN, Boolean as defining type and
     * GLOBAL_STATIC modifiers.
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.BOOLEAN)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    /**
     * Start for the seven instance entries; it differs from getStaticBuilder only in using the
     * ONLY_GLOBAL modifier group.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.BOOLEAN)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }
}
