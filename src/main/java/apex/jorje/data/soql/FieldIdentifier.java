package apex.jorje.data.soql;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * A dotted field path such as {@code Account.Owner.Name}, held from its last part backwards: the
 * field is {@code Name} and its prefix is the path {@code Account.Owner}.
 */
public final class FieldIdentifier {
    public final Optional<FieldIdentifier> prefix;
    public final Identifier field;

    public FieldIdentifier(Optional<FieldIdentifier> prefix, Identifier field) {
        this.prefix = prefix;
        this.field = field;
    }

    public static FieldIdentifier _FieldIdentifier(Optional<FieldIdentifier> prefix, Identifier field) {
        return new FieldIdentifier(prefix, field);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FieldIdentifier)) {
            return false;
        }
        FieldIdentifier that = (FieldIdentifier) o;
        // The comparison recurses through the whole prefix chain, so two paths are equal only when
        // every part matches in order.
        return Objects.equals(prefix, that.prefix)
            && Objects.equals(field, that.field);
    }

    @Override
    public int hashCode() {
        // Class.hashCode is an identity hash, so this value differs between runs and must not be
        // stored.
        return Objects.hash(FieldIdentifier.class, prefix, field);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("prefix", prefix).add("field", field).toString();
    }
}
