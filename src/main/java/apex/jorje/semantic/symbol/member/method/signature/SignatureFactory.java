package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the signatures methods are looked up and compared by.
 */
public final class SignatureFactory {
    private SignatureFactory() {
    }

    /** A signature without a defining type. */
    public static Signature create(String name, TypeInfo returnType, TypeInfo... parameterTypes) {
        // Varargs form. Passing no parameter types gives an empty list, not null.
        return new Signature(name, null, returnType, Arrays.asList(parameterTypes));
    }

    public static Signature create(String name, TypeInfo definingType, TypeInfo returnType, List<TypeInfo> parameterTypes) {
        // The Signature constructor copies the list, so later changes to it don't reach the
        // signature.
        return new Signature(name, definingType, returnType, parameterTypes);
    }
}
