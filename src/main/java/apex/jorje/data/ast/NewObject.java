/*
 * Represents the object a new expression builds as a closed family of eight final subclasses under
 * an abstract base. Each is made by a static factory returning the base type and is reached
 * through match, which passes the node to the MatchBlock overload for its class. The kinds split
 * by what the braces or parentheses held: one optional expression for the Init forms, an element
 * list for list and set literals, key-value pairs for map literals, field assignments for
 * NewKeyValue, and constructor arguments for NewStandard. No kind stores a Location of its own, so
 * equality depends only on the type and that payload.
 */
package apex.jorje.data.ast;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * What a {@code new} expression creates. The type is the whole written type, e.g.
 * {@code List<String>} or {@code String[]}.
 */
public abstract class NewObject {
    /**
     * Package-private, so only this package can add kinds; adding one also means a new MatchBlock
     * overload that every implementation has to supply.
     */
    NewObject() {}

    /**
     * Factories store their arguments as given, without copying lists or checking for null, and
     * widen the result to NewObject.
     */
    public static NewObject _NewListInit(TypeRef type, Optional<Expr> expr) {
        return new NewListInit(type, expr);
    }

    public static NewObject _NewListLiteral(TypeRef type, List<Expr> values) {
        return new NewListLiteral(type, values);
    }

    public static NewObject _NewSetInit(TypeRef type, Optional<Expr> expr) {
        return new NewSetInit(type, expr);
    }

    public static NewObject _NewSetLiteral(TypeRef type, List<Expr> values) {
        return new NewSetLiteral(type, values);
    }

    public static NewObject _NewMapInit(TypeRef type, Optional<Expr> expr) {
        return new NewMapInit(type, expr);
    }

    /**
     * Map literals take MapLiteralKeyValue pairs rather than two parallel lists, so each key stays
     * tied to its value.
     */
    public static NewObject _NewMapLiteral(TypeRef type, List<MapLiteralKeyValue> pairs) {
        return new NewMapLiteral(type, pairs);
    }

    /**
     * Takes NameValueParameter entries, the field-assignment form, while NewStandard below takes
     * plain positional argument expressions.
     */
    public static NewObject _NewKeyValue(TypeRef type, List<NameValueParameter> keyValues) {
        return new NewKeyValue(type, keyValues);
    }

    public static NewObject _NewStandard(TypeRef type, List<Expr> inputParameters) {
        return new NewStandard(type, inputParameters);
    }

    /**
     * Each subclass implements this as b._case(this), so overload resolution on the final
     * subclass's own type picks the case at compile time.
     */
    public abstract <R> R match(MatchBlock<R> b);

    /**
     * Eight overloads, one per subclass below. The three Init kinds share a field shape but still
     * get separate cases, so list, set and map creation stay distinguishable.
     */
    public interface MatchBlock<R> {
        R _case(NewListInit x);

        R _case(NewListLiteral x);

        R _case(NewSetInit x);

        R _case(NewSetLiteral x);

        R _case(NewMapInit x);

        R _case(NewMapLiteral x);

        R _case(NewKeyValue x);

        R _case(NewStandard x);
    }

    /**
     * {@code new List<T>()}, {@code new List<T>(other)} or {@code new T[size]}.
     */
    public static final class NewListInit extends NewObject {
        public final TypeRef type;
        /**
         * Empty for the no-argument form. Otherwise it is the single expression inside the
         * parentheses or brackets: the source collection for new List<T>(other) or the size for
         * new T[size].
         */
        public final Optional<Expr> expr;

        public NewListInit(TypeRef type, Optional<Expr> expr) {
            this.type = type;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NewListInit)) {
                return false;
            }
            NewListInit that = (NewListInit) o;
            // Optional equality treats two empty values as equal, so two bare new List<String>()
            // nodes are equal whenever their TypeRefs are.
            return Objects.equals(type, that.type)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            // The Class object is hashed with the fields, so a NewSetInit with the same type and
            // expr usually hashes differently. Class hash codes are identity-based and vary
            // between runs.
            return Objects.hash(NewListInit.class, type, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("type", type).add("expr", expr).toString();
        }
    }

    /**
     * {@code new List<T>{a, b}} or {@code new T[]{a, b}}.
     */
    public static final class NewListLiteral extends NewObject {
        public final TypeRef type;
        /**
         * Elements in written order. List equality compares position by position, so {a, b} and
         * {b, a} give unequal nodes when a and b differ.
         */
        public final List<Expr> values;

        public NewListLiteral(TypeRef type, List<Expr> values) {
            this.type = type;
            this.values = values;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NewListLiteral)) {
                return false;
            }
            NewListLiteral that = (NewListLiteral) o;
            return Objects.equals(type, that.type)
                && Objects.equals(values, that.values);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NewListLiteral.class, type, values);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("type", type).add("values", values).toString();
        }
    }

    /**
     * {@code new Set<T>()} or {@code new Set<T>(other)}.
     */
    public static final class NewSetInit extends NewObject {
        public final TypeRef type;
        /**
         * Same shape as NewListInit's expr: empty for new Set<T>(), else the expression the set is
         * built from.
         */
        public final Optional<Expr> expr;

        public NewSetInit(TypeRef type, Optional<Expr> expr) {
            this.type = type;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NewSetInit)) {
                return false;
            }
            NewSetInit that = (NewSetInit) o;
            return Objects.equals(type, that.type)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NewSetInit.class, type, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("type", type).add("expr", expr).toString();
        }
    }

    /**
     * {@code new Set<T>{a, b}}.
     */
    public static final class NewSetLiteral extends NewObject {
        public final TypeRef type;
        /**
         * A List, not a Set, so repeated elements written in the source are all kept here, and
         * their order counts for equality.
         */
        public final List<Expr> values;

        public NewSetLiteral(TypeRef type, List<Expr> values) {
            this.type = type;
            this.values = values;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NewSetLiteral)) {
                return false;
            }
            NewSetLiteral that = (NewSetLiteral) o;
            return Objects.equals(type, that.type)
                && Objects.equals(values, that.values);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NewSetLiteral.class, type, values);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("type", type).add("values", values).toString();
        }
    }

    /**
     * {@code new Map<K, V>()} or {@code new Map<K, V>(other)}.
     */
    public static final class NewMapInit extends NewObject {
        public final TypeRef type;
        /**
         * Empty for new Map<K, V>(), otherwise the one constructor argument.
         */
        public final Optional<Expr> expr;

        public NewMapInit(TypeRef type, Optional<Expr> expr) {
            this.type = type;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NewMapInit)) {
                return false;
            }
            NewMapInit that = (NewMapInit) o;
            return Objects.equals(type, that.type)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NewMapInit.class, type, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("type", type).add("expr", expr).toString();
        }
    }

    /**
     * {@code new Map<K, V>{k1 => v1, k2 => v2}}.
     */
    public static final class NewMapLiteral extends NewObject {
        public final TypeRef type;
        /**
         * Pairs stay in written order and duplicate keys are all kept, since this is a List of
         * pairs rather than a map.
         */
        public final List<MapLiteralKeyValue> pairs;

        public NewMapLiteral(TypeRef type, List<MapLiteralKeyValue> pairs) {
            this.type = type;
            this.pairs = pairs;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NewMapLiteral)) {
                return false;
            }
            NewMapLiteral that = (NewMapLiteral) o;
            // Two map literals match only when their pair lists agree pairwise in order, each pair
            // comparing key and then value.
            return Objects.equals(type, that.type)
                && Objects.equals(pairs, that.pairs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NewMapLiteral.class, type, pairs);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("type", type).add("pairs", pairs).toString();
        }
    }

    /**
     * {@code new Account(Name = 'x', Phone = y)}.
     */
    public static final class NewKeyValue extends NewObject {
        public final TypeRef type;
        /**
         * Field assignments in written order. The names are not deduplicated here, so Name = 'x',
         * Name = 'y' yields two entries.
         */
        public final List<NameValueParameter> keyValues;

        public NewKeyValue(TypeRef type, List<NameValueParameter> keyValues) {
            this.type = type;
            this.keyValues = keyValues;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NewKeyValue)) {
                return false;
            }
            NewKeyValue that = (NewKeyValue) o;
            return Objects.equals(type, that.type)
                && Objects.equals(keyValues, that.keyValues);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NewKeyValue.class, type, keyValues);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("type", type).add("keyValues", keyValues).toString();
        }
    }

    /**
     * {@code new Foo(a, b)}.
     */
    public static final class NewStandard extends NewObject {
        public final TypeRef type;
        /**
         * Positional constructor arguments in written order; the list's order is the call order
         * and counts for equality.
         */
        public final List<Expr> inputParameters;

        public NewStandard(TypeRef type, List<Expr> inputParameters) {
            this.type = type;
            this.inputParameters = inputParameters;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NewStandard)) {
                return false;
            }
            NewStandard that = (NewStandard) o;
            return Objects.equals(type, that.type)
                && Objects.equals(inputParameters, that.inputParameters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NewStandard.class, type, inputParameters);
        }

        @Override
        public String toString() {
            // The argument list is printed through its own toString, so nested expressions appear
            // inline in the output.
            return MoreObjects.toStringHelper(this)
                .add("type", type)
                .add("inputParameters", inputParameters)
                .toString();
        }
    }
}
