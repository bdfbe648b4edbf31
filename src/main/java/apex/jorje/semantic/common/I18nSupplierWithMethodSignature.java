package apex.jorje.semantic.common;

import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A message about a method, built only when asked for: the label gets the method signature, for
 * example {@code void foo(Integer, String)}, and then the type the method was looked up on.
 */
public final class I18nSupplierWithMethodSignature implements Supplier<String> {
    private final String labelKey;
    private final String prefix;
    private final String methodName;
    private final TypeInfo returnType;
    private final List<TypeInfo> parameterTypes;
    private final TypeInfo referenceType;

    private I18nSupplierWithMethodSignature(String labelKey, String prefix, String methodName,
            TypeInfo returnType, List<TypeInfo> parameterTypes, TypeInfo referenceType) {
        this.labelKey = labelKey;
        this.prefix = prefix;
        this.methodName = methodName;
        this.returnType = returnType;
        // The list is copied so that later changes to the caller's list cannot change the message.
        // ImmutableList.copyOf throws on a null element.
        this.parameterTypes = ImmutableList.copyOf(parameterTypes);
        this.referenceType = referenceType;
    }

    /**
     * @param prefix text written before the signature, such as its modifiers; null for none
     */
    public static I18nSupplierWithMethodSignature create(String labelKey, String prefix, String methodName,
            TypeInfo returnType, List<TypeInfo> parameterTypes, TypeInfo referenceType) {
        return new I18nSupplierWithMethodSignature(labelKey, prefix, methodName, returnType, parameterTypes,
            referenceType);
    }

    @Override
    public String get() {
        // With prefix "static", return type Integer, name foo, and parameters [String, Id], this
        // gives "static Integer foo(String, Id)". With no parameters it gives "Integer foo()".
        String signature = (prefix == null ? "" : prefix + " ")
            + returnType.getApexName() + " " + methodName
            + parameterTypes.stream().map(TypeInfo::getApexName).collect(Collectors.joining(", ", "(", ")"));
        // referenceType is passed as the object itself, not its Apex name, so how the label
        // renders it is left to the formatting.
        return I18nSupport.getLabel(labelKey, signature, referenceType);
    }
}
