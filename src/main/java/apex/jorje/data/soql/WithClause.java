/*
 * Represents one WITH clause as a three-variant sum type: a bare keyword, a name = value pair, or
 * a list of data category filters. Every variant records its location and compares structurally,
 * location included. Callers build clauses through the static factories and branch with match,
 * where each variant calls the MatchBlock overload for its own class.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * A {@code WITH} clause of a query or search.
 */
public abstract class WithClause {
    /**
     * Package-private, so only this package can add variants, which keeps MatchBlock's three cases
     * complete for outside callers.
     */
    WithClause() {}

    /**
     * The factories return the base type, so callers hold a WithClause and recover the variant
     * only through match.
     */
    public static WithClause _WithIdentifier(Location loc, Identifier identifier) {
        return new WithIdentifier(loc, identifier);
    }

    public static WithClause _WithValue(Location loc, Identifier name, QueryValue value) {
        return new WithValue(loc, name, value);
    }

    public static WithClause _WithDataCategories(Location loc, List<DataCategory> categories) {
        return new WithDataCategories(loc, categories);
    }

    /**
     * Each variant answers with b._case(this); adding a variant means a new _case in MatchBlock
     * and a compile error in every existing block.
     */
    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(WithIdentifier x);

        R _case(WithValue x);

        R _case(WithDataCategories x);
    }

    /**
     * A single word, e.g. {@code WITH SECURITY_ENFORCED}, {@code WITH USER_MODE} or
     * {@code WITH HIGHLIGHT}.
     */
    public static final class WithIdentifier extends WithClause {
        public final Location loc;
        /**
         * The keyword after WITH; in WITH SECURITY_ENFORCED this is SECURITY_ENFORCED.
         */
        public final Identifier identifier;

        public WithIdentifier(Location loc, Identifier identifier) {
            this.loc = loc;
            this.identifier = identifier;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WithIdentifier)) {
                return false;
            }
            WithIdentifier that = (WithIdentifier) o;
            // The location takes part, so the same keyword written at two places compares unequal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(identifier, that.identifier);
        }

        @Override
        public int hashCode() {
            return Objects.hash(WithIdentifier.class, loc, identifier);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("identifier", identifier).toString();
        }
    }

    /**
     * {@code WITH name = value}, e.g. {@code WITH DIVISION = 'Global'}.
     */
    public static final class WithValue extends WithClause {
        public final Location loc;
        public final Identifier name;
        /**
         * The right-hand side, a QueryValue like those in WHERE comparisons; in WITH DIVISION =
         * 'Global' it holds 'Global'.
         */
        public final QueryValue value;

        public WithValue(Location loc, Identifier name, QueryValue value) {
            this.loc = loc;
            this.name = name;
            this.value = value;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WithValue)) {
                return false;
            }
            WithValue that = (WithValue) o;
            // Name, value and location must all match.
            return Objects.equals(loc, that.loc)
                && Objects.equals(name, that.name)
                && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(WithValue.class, loc, name, value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("name", name).add("value", value).toString();
        }
    }

    /**
     * {@code WITH DATA CATEGORY} filters joined by {@code AND}, e.g.
     * {@code WITH DATA CATEGORY Geography__c AT usa__c AND Product__c BELOW (a__c, b__c)}.
     */
    public static final class WithDataCategories extends WithClause {
        public final Location loc;
        /**
         * One entry per AND-joined filter, in written order; stored as given, not copied.
         */
        public final List<DataCategory> categories;

        public WithDataCategories(Location loc, List<DataCategory> categories) {
            this.loc = loc;
            this.categories = categories;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WithDataCategories)) {
                return false;
            }
            WithDataCategories that = (WithDataCategories) o;
            // Lists compare in order, so the same filters written in another order give unequal
            // clauses.
            return Objects.equals(loc, that.loc)
                && Objects.equals(categories, that.categories);
        }

        @Override
        public int hashCode() {
            // The class object separates this hash from other variants that share a location.
            return Objects.hash(WithDataCategories.class, loc, categories);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("categories", categories).toString();
        }
    }
}
