package apex.jorje.data.soql;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A SOSL search, clause by clause:
 *
 * <p>{@code FIND find} {@code [IN searchGroup FIELDS]} {@code [RETURNING returning]}
 * {@code [WITH with]} {@code [LIMIT limit]} {@code [UPDATE updateStats]}.
 *
 * <p>The search group is the word before {@code FIELDS} ({@code ALL}, {@code NAME}, {@code EMAIL},
 * {@code PHONE} or {@code SIDEBAR}). Empty lists and absent optionals stand for clauses that are
 * not written.
 */
public final class Search {
    /**
     * Part of equals and hashCode, so the same search text at two places gives two unequal values.
     */
    public final Location loc;
    public final FindClause find;
    /**
     * Absent when no IN ... FIELDS clause is written; holds only the group word.
     */
    public final Optional<Identifier> searchGroup;
    /**
     * Entries in written order; list equality is positional, so reordering them breaks equals.
     */
    public final List<ReturningExpr> returning;
    public final List<WithClause> with;
    public final Optional<NumberClause> limit;
    /**
     * A list because one UPDATE clause may name several options, e.g. UPDATE TRACKING, VIEWSTAT.
     */
    public final List<UpdateStatsOption> updateStats;

    public Search(Location loc, FindClause find, Optional<Identifier> searchGroup, List<ReturningExpr> returning,
            List<WithClause> with, Optional<NumberClause> limit, List<UpdateStatsOption> updateStats) {
        this.loc = loc;
        this.find = find;
        this.searchGroup = searchGroup;
        this.returning = returning;
        this.with = with;
        this.limit = limit;
        this.updateStats = updateStats;
    }

    public static Search _Search(Location loc, FindClause find, Optional<Identifier> searchGroup,
            List<ReturningExpr> returning, List<WithClause> with, Optional<NumberClause> limit,
            List<UpdateStatsOption> updateStats) {
        return new Search(loc, find, searchGroup, returning, with, limit, updateStats);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Search)) {
            return false;
        }
        Search that = (Search) o;
        return Objects.equals(loc, that.loc)
            && Objects.equals(find, that.find)
            && Objects.equals(searchGroup, that.searchGroup)
            && Objects.equals(returning, that.returning)
            && Objects.equals(with, that.with)
            && Objects.equals(limit, that.limit)
            && Objects.equals(updateStats, that.updateStats);
    }

    @Override
    public int hashCode() {
        // Includes Search.class so the hash input differs from other node classes built from the
        // same values.
        return Objects.hash(Search.class, loc, find, searchGroup, returning, with, limit, updateStats);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("loc", loc)
            .add("find", find)
            .add("searchGroup", searchGroup)
            .add("returning", returning)
            .add("with", with)
            .add("limit", limit)
            .add("updateStats", updateStats)
            .toString();
    }
}
