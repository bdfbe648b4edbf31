package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Arrays;

/**
 * Creates nameless signatures that only describe the bytecode types of a call: the return type
 * first, then the parameter types.
 */
public final class EmitSignatureFactory {
    private EmitSignatureFactory() {
    }

    public static Signature create(TypeInfo returnType, TypeInfo... parameterTypes) {
        // Both the name and the defining type are null, so toString prints, for example, "Object
        // (String)".
        return new Signature(null, null, returnType, Arrays.asList(parameterTypes));
    }
}
