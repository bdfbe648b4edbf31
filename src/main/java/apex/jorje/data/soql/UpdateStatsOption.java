/*
 * Represents one UPDATE option as a two-variant sum type, each variant holding only the location
 * where it was written. Callers create options through the factories and branch on them with
 * match, which sends each variant to its own MatchBlock overload.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * One option of an {@code UPDATE} clause of a query or search.
 */
public abstract class UpdateStatsOption {
    /**
     * Package-private, so variants from outside this package cannot slip past MatchBlock.
     */
    UpdateStatsOption() {}

    public static UpdateStatsOption _UpdateViewStat(Location loc) {
        return new UpdateViewStat(loc);
    }

    public static UpdateStatsOption _UpdateTracking(Location loc) {
        return new UpdateTracking(loc);
    }

    /**
     * Each variant returns b._case(this), so the result is whatever the caller's block returns for
     * that variant.
     */
    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(UpdateViewStat x);

        R _case(UpdateTracking x);
    }

    /**
     * {@code UPDATE VIEWSTAT}.
     */
    public static final class UpdateViewStat extends UpdateStatsOption {
        public final Location loc;

        public UpdateViewStat(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // instanceof rejects both null and the other variant, so VIEWSTAT and TRACKING never
            // compare equal, even at one location.
            return o instanceof UpdateViewStat && Objects.equals(loc, ((UpdateViewStat) o).loc);
        }

        @Override
        public int hashCode() {
            // Both variants hash only a location; the class object makes equal locations give
            // different hashes.
            return Objects.hash(UpdateViewStat.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code UPDATE TRACKING}.
     */
    public static final class UpdateTracking extends UpdateStatsOption {
        public final Location loc;

        public UpdateTracking(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UpdateTracking && Objects.equals(loc, ((UpdateTracking) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(UpdateTracking.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }
}
