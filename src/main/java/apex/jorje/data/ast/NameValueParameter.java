/*
 * Pairs the Identifier of the field being set with the expression assigned to it, for one entry of
 * an sObject-style constructor call, in two public final fields. The factory only forwards to the
 * constructor. Equals, hashCode and toString use both fields, and since no location field is
 * stored here, entries compare by name and value alone.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * One {@code Name = value} pair of an sObject constructor, e.g. {@code new Account(Name = 'x')}.
 */
public final class NameValueParameter {
    public final Identifier name;
    public final Expr value;

    public NameValueParameter(Identifier name, Expr value) {
        this.name = name;
        this.value = value;
    }

    public static NameValueParameter _NameValueParameter(Identifier name, Expr value) {
        return new NameValueParameter(name, value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NameValueParameter)) {
            return false;
        }
        NameValueParameter that = (NameValueParameter) o;
        return Objects.equals(name, that.name)
            && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(NameValueParameter.class, name, value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("value", value).toString();
    }
}
