package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An immutable method signature: name, optional defining type, return type and parameter types.
 * Identity is decided by SignatureEquivalence, so equals and hashCode are not overridden. The
 * string form is stable, because the index stores it as the key of method references.
 */
public final class Signature {
    private final String name;
    private final TypeInfo definingType;
    private final TypeInfo returnType;
    private final List<TypeInfo> parameterTypes;

    Signature(String name, TypeInfo definingType, TypeInfo returnType, List<TypeInfo> parameterTypes) {
        this.name = name;
        this.definingType = definingType;
        this.returnType = returnType;
        // copyOf also rejects null elements, so the "null" text in toString can only come from the
        // return type.
        this.parameterTypes = ImmutableList.copyOf(parameterTypes);
    }

    /** Null for an emit signature, which only describes bytecode types. */
    public String getName() {
        return name;
    }

    /** Null when the signature was created without a defining type. */
    public TypeInfo getDefiningType() {
        return definingType;
    }

    public TypeInfo getReturnType() {
        return returnType;
    }

    public List<TypeInfo> getParameterTypes() {
        return parameterTypes;
    }

    /**
     * Written as "returnType definingType.name(parameterType,...)"; the defining type and its dot
     * are left out when there is none.
     */
    @Override
    public String toString() {
        // For example, "String Foo.bar(Integer,String)", or "String bar(Integer,String)" without a
        // defining type.
        StringBuilder builder = new StringBuilder();
        builder.append(apexName(returnType)).append(' ');
        if (definingType != null) {
            builder.append(definingType.getApexName()).append('.');
        }
        builder.append(name == null ? "" : name)
            .append('(')
            .append(parameterTypes.stream().map(Signature::apexName).collect(Collectors.joining(",")))
            .append(')');
        return builder.toString();
    }

    private static String apexName(TypeInfo type) {
        return type == null ? "null" : type.getApexName();
    }
}
