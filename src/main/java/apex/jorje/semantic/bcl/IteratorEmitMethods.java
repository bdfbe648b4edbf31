package apex.jorje.semantic.bcl;

import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * Calls on the iterator a for-each loop walks: a system iterator or a query locator (chunk)
 * iterator. Both take no arguments besides the iterator itself.
 */
public final class IteratorEmitMethods {
    private IteratorEmitMethods() {
    }

    /** Returns a boxed Boolean, which the loop unboxes before it jumps. */
    public static AsmMethod hasNext(TypeInfo iteratorType) {
        // For an interface iterator type the builder turns this into INVOKEINTERFACE, because the
        // owner is given as a type.
        return AsmMethod.builder()
                .invokeVirtual()
                .setDefiningTypeAsBytecodeName(iteratorType)
                .setFunction("hasNext")
                .setSignature(TypeInfos.BOOLEAN)
                .build();
    }

    /** Returns the next element typed as the given element type (Object or SObject). */
    public static AsmMethod next(TypeInfo iteratorType, TypeInfo elementType) {
        // The element type only sets the descriptor's return type; the call has no parameters.
        return AsmMethod.builder()
                .invokeVirtual()
                .setDefiningTypeAsBytecodeName(iteratorType)
                .setFunction("next")
                .setSignature(elementType)
                .build();
    }
}
