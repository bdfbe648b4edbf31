/*
 * Holds a whole parsed SOQL query as one immutable node with one field per clause. Lists hold the
 * repeatable clauses in written order, and Optionals hold the single ones. Construction only
 * stores the references it is given and never checks which clauses go together. Equality, hash and
 * string form walk every field in declaration order.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A SOQL query, clause by clause:
 *
 * <p>{@code SELECT select} {@code FROM from} {@code [USING SCOPE usingScope]} {@code [WHERE where]}
 * {@code [WITH with]} {@code [GROUP BY groupBy]} {@code [HAVING having]} {@code [ORDER BY orderBy]}
 * {@code [LIMIT limit]} {@code [OFFSET offset]} {@code [tracking]} {@code [UPDATE updateStats]}
 * {@code [options]}.
 *
 * <p>Empty lists and absent optionals stand for clauses that are not written.
 */
public final class Query {
    public final Location loc;
    public final List<SelectExpr> select;
    public final List<FromExpr> from;
    public final Optional<Identifier> usingScope;
    public final Optional<WhereExpr> where;
    public final List<WithClause> with;
    public final Optional<GroupByClause> groupBy;
    /**
     * HAVING reuses the WHERE condition type, so code that walks conditions can treat both the
     * same way.
     */
    public final Optional<WhereExpr> having;
    public final List<OrderByExpr> orderBy;
    /**
     * Limit and offset share NumberClause, so each may be a literal or a bind.
     */
    public final Optional<NumberClause> limit;
    public final Optional<NumberClause> offset;
    public final Optional<TrackingType> tracking;
    public final List<UpdateStatsOption> updateStats;
    public final List<QueryOption> options;

    /**
     * Takes fourteen parameters in field order. Neighbouring parameters of the same type, such as
     * where and having or limit and offset, can be swapped by a caller without a compile error.
     */
    public Query(Location loc, List<SelectExpr> select, List<FromExpr> from, Optional<Identifier> usingScope,
            Optional<WhereExpr> where, List<WithClause> with, Optional<GroupByClause> groupBy,
            Optional<WhereExpr> having, List<OrderByExpr> orderBy, Optional<NumberClause> limit,
            Optional<NumberClause> offset, Optional<TrackingType> tracking, List<UpdateStatsOption> updateStats,
            List<QueryOption> options) {
        this.loc = loc;
        this.select = select;
        this.from = from;
        this.usingScope = usingScope;
        this.where = where;
        this.with = with;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.limit = limit;
        this.offset = offset;
        this.tracking = tracking;
        this.updateStats = updateStats;
        this.options = options;
    }

    /**
     * Mirrors the constructor with the same argument order and returns a new node on every call.
     */
    public static Query _Query(Location loc, List<SelectExpr> select, List<FromExpr> from,
            Optional<Identifier> usingScope, Optional<WhereExpr> where, List<WithClause> with,
            Optional<GroupByClause> groupBy, Optional<WhereExpr> having, List<OrderByExpr> orderBy,
            Optional<NumberClause> limit, Optional<NumberClause> offset, Optional<TrackingType> tracking,
            List<UpdateStatsOption> updateStats, List<QueryOption> options) {
        return new Query(loc, select, from, usingScope, where, with, groupBy, having, orderBy, limit, offset, tracking,
                updateStats, options);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Query)) {
            return false;
        }
        Query that = (Query) o;
        // Location is compared first, so the same query text at two source positions yields
        // unequal queries; the lists compare element by element in order.
        return Objects.equals(loc, that.loc)
            && Objects.equals(select, that.select)
            && Objects.equals(from, that.from)
            && Objects.equals(usingScope, that.usingScope)
            && Objects.equals(where, that.where)
            && Objects.equals(with, that.with)
            && Objects.equals(groupBy, that.groupBy)
            && Objects.equals(having, that.having)
            && Objects.equals(orderBy, that.orderBy)
            && Objects.equals(limit, that.limit)
            && Objects.equals(offset, that.offset)
            && Objects.equals(tracking, that.tracking)
            && Objects.equals(updateStats, that.updateStats)
            && Objects.equals(options, that.options);
    }

    @Override
    public int hashCode() {
        // Hashes the class object together with all fourteen fields.
        return Objects.hash(Query.class, loc, select, from, usingScope, where, with, groupBy, having, orderBy,
                limit, offset, tracking, updateStats, options);
    }

    @Override
    public String toString() {
        // Fields print in declaration order, each through its own toString, so unwritten single
        // clauses show as Optional.empty and unwritten lists as [].
        return MoreObjects.toStringHelper(this)
            .add("loc", loc)
            .add("select", select)
            .add("from", from)
            .add("usingScope", usingScope)
            .add("where", where)
            .add("with", with)
            .add("groupBy", groupBy)
            .add("having", having)
            .add("orderBy", orderBy)
            .add("limit", limit)
            .add("offset", offset)
            .add("tracking", tracking)
            .add("updateStats", updateStats)
            .add("options", options)
            .toString();
    }
}
