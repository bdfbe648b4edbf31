package apex.jorje.semantic.symbol.type.reference;

import apex.jorje.data.ast.TypeRef;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * A reference to a type as written in source, such as the sObject a trigger is declared on.
 */
public final class TypeReference {
    private final TypeRef typeRef;

    /**
     * Instances come only through of.
     */
    private TypeReference(TypeRef typeRef) {
        // Never holds null. of(null) fails at once with a NullPointerException.
        this.typeRef = Preconditions.checkNotNull(typeRef);
    }

    public static TypeReference of(TypeRef typeRef) {
        return new TypeReference(typeRef);
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("typeRef", typeRef).toString();
    }
}
