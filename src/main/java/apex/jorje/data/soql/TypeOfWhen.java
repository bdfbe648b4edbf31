/*
 * Pairs a TYPEOF target type with the fields to select for it, as a value whose equality, hash and
 * text come from both fields; the factory only forwards to the constructor.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * One {@code WHEN Type THEN fields} branch of a {@code TYPEOF} select item.
 */
public final class TypeOfWhen {
    public final Identifier type;
    /**
     * Held as passed, not copied; lists compare in order, so Name, Phone differs from Phone, Name.
     */
    public final List<FieldExpr> fields;

    public TypeOfWhen(Identifier type, List<FieldExpr> fields) {
        this.type = type;
        this.fields = fields;
    }

    public static TypeOfWhen _TypeOfWhen(Identifier type, List<FieldExpr> fields) {
        return new TypeOfWhen(type, fields);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TypeOfWhen)) {
            return false;
        }
        TypeOfWhen that = (TypeOfWhen) o;
        return Objects.equals(type, that.type)
            && Objects.equals(fields, that.fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(TypeOfWhen.class, type, fields);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", type).add("fields", fields).toString();
    }
}
