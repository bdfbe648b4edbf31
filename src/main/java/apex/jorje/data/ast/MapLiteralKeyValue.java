/*
 * Holds one key expression and one value expression of a map literal in two public final fields,
 * created by the constructor or by the _MapLiteralKeyValue factory, which only forwards its
 * arguments. Equality, hashing and toString all use both fields, and no source location is stored
 * here, so pairs compare by their expressions alone.
 */
package apex.jorje.data.ast;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * One {@code key => value} pair of a map literal.
 */
public final class MapLiteralKeyValue {
    public final Expr key;
    public final Expr value;

    public MapLiteralKeyValue(Expr key, Expr value) {
        this.key = key;
        this.value = value;
    }

    public static MapLiteralKeyValue _MapLiteralKeyValue(Expr key, Expr value) {
        return new MapLiteralKeyValue(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapLiteralKeyValue)) {
            return false;
        }
        MapLiteralKeyValue that = (MapLiteralKeyValue) o;
        return Objects.equals(key, that.key)
            && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(MapLiteralKeyValue.class, key, value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("key", key).add("value", value).toString();
    }
}
