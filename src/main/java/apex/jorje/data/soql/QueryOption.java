/*
 * Models the trailing query options as a closed sum type with two variants, read back through
 * match. Neither variant carries anything but a source location. Two options of the same kind are
 * therefore equal exactly when their locations are equal.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A trailing option of a query.
 */
public abstract class QueryOption {
    /**
     * Package-private, so the two nested variants stay the only subclasses.
     */
    QueryOption() {}

    public static QueryOption _IncludeDeleted(Location loc) {
        return new IncludeDeleted(loc);
    }

    public static QueryOption _LockRows(Location loc) {
        return new LockRows(loc);
    }

    /**
     * Dispatch is the only way to tell the options apart, since both variants hold nothing but
     * loc.
     */
    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(IncludeDeleted x);

        R _case(LockRows x);
    }

    /**
     * {@code ALL ROWS}: deleted and archived records are included.
     */
    public static final class IncludeDeleted extends QueryOption {
        public final Location loc;

        public IncludeDeleted(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by kind and location, so a repeated ALL ROWS at another position is a
            // different value.
            return o instanceof IncludeDeleted && Objects.equals(loc, ((IncludeDeleted) o).loc);
        }

        @Override
        public int hashCode() {
            // Hashing the class object separates IncludeDeleted from LockRows at the same
            // location.
            return Objects.hash(IncludeDeleted.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code FOR UPDATE}: the returned records are locked.
     */
    public static final class LockRows extends QueryOption {
        public final Location loc;

        public LockRows(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LockRows && Objects.equals(loc, ((LockRows) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(LockRows.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }
}
