/*
 * Describes one object of a search's RETURNING clause as a plain value. Its six public final
 * fields are set once, by the constructor or by the _ReturningExpr factory that forwards to it.
 * equals, hashCode and toString are all derived from those same six fields. Nothing is validated
 * or copied on the way in, so nulls and caller-owned lists are stored exactly as given.
 */
package apex.jorje.data.soql;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One object of a {@code RETURNING} clause, e.g. {@code Account} or
 * {@code Account(Id, Name WHERE Type = 'x' ORDER BY Name LIMIT 10)}. An empty field list stands for
 * the object written without parentheses.
 */
public final class ReturningExpr {
    public final Identifier name;
    /**
     * Stored by reference, so changing the caller's list afterwards changes this node's equality
     * and hash.
     */
    public final List<SelectExpr> fields;
    /**
     * Each optional clause is empty when it is not written; Objects.equals defers to
     * Optional.equals, so an empty clause matches only an empty one.
     */
    public final Optional<WhereExpr> where;
    public final List<OrderByExpr> orderBy;
    public final Optional<NumberClause> limit;
    public final Optional<NumberClause> offset;

    public ReturningExpr(Identifier name, List<SelectExpr> fields, Optional<WhereExpr> where, List<OrderByExpr> orderBy,
            Optional<NumberClause> limit, Optional<NumberClause> offset) {
        this.name = name;
        this.fields = fields;
        this.where = where;
        this.orderBy = orderBy;
        this.limit = limit;
        this.offset = offset;
    }

    public static ReturningExpr _ReturningExpr(Identifier name, List<SelectExpr> fields, Optional<WhereExpr> where,
            List<OrderByExpr> orderBy, Optional<NumberClause> limit, Optional<NumberClause> offset) {
        return new ReturningExpr(name, fields, where, orderBy, limit, offset);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also turns away null, and because the class is final, equality stays
        // symmetric.
        if (!(o instanceof ReturningExpr)) {
            return false;
        }
        ReturningExpr that = (ReturningExpr) o;
        return Objects.equals(name, that.name)
            && Objects.equals(fields, that.fields)
            && Objects.equals(where, that.where)
            && Objects.equals(orderBy, that.orderBy)
            && Objects.equals(limit, that.limit)
            && Objects.equals(offset, that.offset);
    }

    @Override
    public int hashCode() {
        // Mixing in the class object makes this hash differ from another type with equal fields;
        // Class uses identity hashing, so the number differs between JVM runs.
        return Objects.hash(ReturningExpr.class, name, fields, where, orderBy, limit, offset);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("name", name)
            .add("fields", fields)
            .add("where", where)
            .add("orderBy", orderBy)
            .add("limit", limit)
            .add("offset", offset)
            .toString();
    }
}
