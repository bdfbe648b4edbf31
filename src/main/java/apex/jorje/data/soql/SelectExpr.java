/*
 * Models one select-list item as a closed sum type: a plain column or function with an optional
 * alias, a relationship subquery, or a TYPEOF block. Callers build items through the three static
 * factories, which return the base type, and take them apart with match, where each variant calls
 * the MatchBlock overload for its own class. Equality and hashing are structural per variant, but
 * only the subquery and TYPEOF variants include a source location.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One item of a select list, or of the field list of a SOSL {@code RETURNING} object.
 */
public abstract class SelectExpr {
    /**
     * Package-private, so no class outside this package can add a variant that MatchBlock does not
     * cover.
     */
    SelectExpr() {}

    public static SelectExpr _SelectColumnExpr(FieldExpr field, Optional<Identifier> alias) {
        return new SelectColumnExpr(field, alias);
    }

    public static SelectExpr _SelectInnerQuery(Location loc, Query query) {
        return new SelectInnerQuery(loc, query);
    }

    public static SelectExpr _SelectTypeOf(Location loc, FieldIdentifier field, List<TypeOfWhen> whens,
            Optional<List<FieldExpr>> elseFields) {
        return new SelectTypeOf(loc, field, whens, elseFields);
    }

    /**
     * Double dispatch: each variant picks the _case overload at compile time through the static
     * type of this, so callers need no instanceof chains.
     */
    public abstract <R> R match(MatchBlock<R> b);

    /**
     * Adding a variant means adding a _case here, which breaks every existing implementation at
     * compile time until it handles the new case.
     */
    public interface MatchBlock<R> {
        R _case(SelectColumnExpr x);

        R _case(SelectInnerQuery x);

        R _case(SelectTypeOf x);
    }

    /**
     * A field or function, with an optional alias, e.g. {@code COUNT(Id) total}.
     */
    public static final class SelectColumnExpr extends SelectExpr {
        public final FieldExpr field;
        /**
         * Empty when no alias is written; in COUNT(Id) total the alias is total.
         */
        public final Optional<Identifier> alias;

        public SelectColumnExpr(FieldExpr field, Optional<Identifier> alias) {
            this.field = field;
            this.alias = alias;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SelectColumnExpr)) {
                return false;
            }
            SelectColumnExpr that = (SelectColumnExpr) o;
            // This variant has no location field, so equality depends only on the field and the
            // alias.
            return Objects.equals(field, that.field)
                && Objects.equals(alias, that.alias);
        }

        @Override
        public int hashCode() {
            // The class object in the hash keeps this variant apart from others with equal field
            // values.
            return Objects.hash(SelectColumnExpr.class, field, alias);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("field", field).add("alias", alias).toString();
        }
    }

    /**
     * A relationship subquery, e.g. {@code (SELECT Id FROM Contacts)}.
     */
    public static final class SelectInnerQuery extends SelectExpr {
        public final Location loc;
        public final Query query;

        public SelectInnerQuery(Location loc, Query query) {
            this.loc = loc;
            this.query = query;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SelectInnerQuery)) {
                return false;
            }
            SelectInnerQuery that = (SelectInnerQuery) o;
            // The location counts toward equality, so two identical subqueries written at
            // different places are not equal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(query, that.query);
        }

        @Override
        public int hashCode() {
            return Objects.hash(SelectInnerQuery.class, loc, query);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("query", query).toString();
        }
    }

    /**
     * The fields of a polymorphic relationship by the type of its target, e.g.
     * {@code TYPEOF What WHEN Account THEN Phone ELSE Name END}.
     */
    public static final class SelectTypeOf extends SelectExpr {
        public final Location loc;
        public final FieldIdentifier field;
        public final List<TypeOfWhen> whens;
        /**
         * Empty when no ELSE branch is written; when present, it holds the fields listed after
         * ELSE.
         */
        public final Optional<List<FieldExpr>> elseFields;

        public SelectTypeOf(Location loc, FieldIdentifier field, List<TypeOfWhen> whens,
                Optional<List<FieldExpr>> elseFields) {
            this.loc = loc;
            this.field = field;
            this.whens = whens;
            this.elseFields = elseFields;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SelectTypeOf)) {
                return false;
            }
            SelectTypeOf that = (SelectTypeOf) o;
            // Lists compare in order, so WHEN branches listed in a different order make two TYPEOF
            // items unequal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(field, that.field)
                && Objects.equals(whens, that.whens)
                && Objects.equals(elseFields, that.elseFields);
        }

        @Override
        public int hashCode() {
            return Objects.hash(SelectTypeOf.class, loc, field, whens, elseFields);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("field", field)
                .add("whens", whens)
                .add("elseFields", elseFields)
                .toString();
        }
    }
}
