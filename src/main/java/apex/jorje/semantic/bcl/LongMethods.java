/*
 * Describes the methods of the Long type as one MethodTable that mixes static entries, built with
 * GLOBAL_STATIC modifiers, and instance entries, built with ONLY_GLOBAL. METHODS wraps that table
 * with Initializers.memoize, and its lambda ignores the TypeInfo argument, so the entries are the
 * same on every call.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.bcl.validators.AddErrorValidator;
import apex.jorje.semantic.bcl.validators.JavaSfdcOnlyAnnotation;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

public final class LongMethods {
    /**
     * A slash-separated class name, the internal-name form used in JVM bytecode.
     */
    public static final String LONG_CLASS_REF = "com/salesforce/api/interop/apex/bcl/LongMethods";
    public static final Initializer<MethodTable, TypeInfo> METHODS;

    private LongMethods() {
    }

    /**
     * The static and instance templates below differ only in their modifiers, and both define
     * their methods on LONG.
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        return StandardMethodInfo.builder().setGenerated(Generated.BUILT_IN).setDefiningType(TypeInfos.LONG).setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    private static StandardMethodInfoBuilder getInstanceBuilder() {
        return StandardMethodInfo.builder().setGenerated(Generated.BUILT_IN).setDefiningType(TypeInfos.LONG).setModifiers(ModifierGroups.ONLY_GLOBAL);
    }

    static {
        METHODS = Initializers.memoize((type) -> {
            // format and intValue each appear twice: once as an instance method with no arguments,
            // and once as a static method that takes the Long as a parameter and carries the
            // JavaSfdcOnlyAnnotation marker. The four addError overloads take a String or an
            // Exception, each with or without a trailing Boolean, and all are checked by
            // AddErrorValidator. valueOf(String) is the only static entry without that marker.
            return MethodTableFactory.newMethodTable(getStaticBuilder().setReturnType(TypeInfos.LONG).setName("valueOf").setNamedParameterTypes(new TypeInfo[]{TypeInfos.STRING}).build(), getInstanceBuilder().setReturnType(TypeInfos.STRING).setName("format").build(), getStaticBuilder().setReturnType(TypeInfos.STRING).setName("format").setNamedParameterTypes(new TypeInfo[]{TypeInfos.LONG}).setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING).build(), getInstanceBuilder().setReturnType(TypeInfos.INTEGER).setName("intValue").build(), getStaticBuilder().setReturnType(TypeInfos.INTEGER).setName("intValue").setNamedParameterTypes(new TypeInfo[]{TypeInfos.LONG}).setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("addError").setNamedParameterTypes(new TypeInfo[]{TypeInfos.STRING}).setValidators(AddErrorValidator.get()).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("addError").setNamedParameterTypes(new TypeInfo[]{TypeInfos.STRING, TypeInfos.BOOLEAN}).setValidators(AddErrorValidator.get()).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("addError").setNamedParameterTypes(new TypeInfo[]{TypeInfos.EXCEPTION}).setValidators(AddErrorValidator.get()).build(), getInstanceBuilder().setReturnType(TypeInfos.VOID).setName("addError").setNamedParameterTypes(new TypeInfo[]{TypeInfos.EXCEPTION, TypeInfos.BOOLEAN}).setValidators(AddErrorValidator.get()).build(), getInstanceBuilder().setReturnType(TypeInfos.STRING).setName("toString").build(), getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN).setName("equals").setNamedParameterTypes(new TypeInfo[]{TypeInfos.OBJECT}).build(), getInstanceBuilder().setReturnType(TypeInfos.INTEGER).setName("hashCode").build());
        });
    }
}
