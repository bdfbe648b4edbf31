package apex.jorje.semantic.symbol.type.reference;

import apex.jorje.data.Identifiers;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;

import com.google.common.collect.ImmutableList;

/**
 * Shared type references.
 */
public final class TypeReferences {
    /**
     * Stands for a type ref the compiler made up rather than read from source; it is recognised
     * by identity.
     */
    public static final TypeRef GENERATED_TYPE_REF = TypeRefs.newClassTypeRef(
            ImmutableList.of(Identifiers.newIdentifier("<generated>")), ImmutableList.of());

    /**
     * No instances; the class only holds shared references.
     */
    private TypeReferences() {
    }
}
