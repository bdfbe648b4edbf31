package apex.jorje.semantic.bcl;

import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * Constructor calls for runtime objects. Each is the no-argument {@code <init>} invoked specially,
 * right after NEW and DUP of the same owner.
 */
public final class ObjectEmitMethods {
    /**
     * The fixed JVM name of every constructor.
     */
    private static final String CONSTRUCTOR = "<init>";

    private ObjectEmitMethods() {
    }

    /**
     * The owner is the type's bytecode name and the descriptor is void with no parameters, so only
     * a no-argument constructor matches.
     */
    public static AsmMethod constructor(TypeInfo type) {
        return AsmMethod.builder()
                .invokeSpecial()
                .setDefiningTypeAsBytecodeName(type)
                .setFunction(CONSTRUCTOR)
                .setSignature(TypeInfos.VOID)
                .build();
    }

    /** Takes the owner's internal name, as ForEachStatement computes it for its iterators. */
    public static AsmMethod constructor(String internalName) {
        // The name is used as given, so it must already be in internal, slash-separated form.
        return AsmMethod.builder()
                .invokeSpecial()
                .setDefiningTypeName(internalName)
                .setFunction(CONSTRUCTOR)
                .setSignature(TypeInfos.VOID)
                .build();
    }
}
