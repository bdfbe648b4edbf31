package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.ProfilingType;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.DatabaseEmitMethods;
import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.soql.FieldExpr;
import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.SelectExpr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.services.I18nSupport;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An inline query, {@code [SELECT ... FROM Account ...]}. It is a list of rows of the FROM
 * SObject, flagged as a query result so that it can also be assigned to a single record; an
 * aggregate query gives AggregateResult rows and a lone {@code COUNT()} an Integer.
 */
public class SoqlExpression extends Expression {

    /**
     * Matched after lowercasing with Locale.ROOT, so AVG, Avg and avg all count; a lone COUNT() is
     * excluded by isCountQuery before this set is consulted.
     */
    private static final Set<String> AGGREGATE_FUNCTIONS =
            ImmutableSet.of("avg", "count", "count_distinct", "max", "min", "sum");

    /** Runs the query text with its bind map and profiling string; the rows, or the count, as Object. */
    private static final AsmMethod QUERY_WITH_BINDS = AsmMethod.builder()
            .invokeStatic()
            .setDefiningTypeName(DatabaseEmitMethods.QUERY.definingTypeName)
            .setFunction("query")
            .setSignature(TypeInfos.OBJECT, TypeInfos.STRING, TypeInfos.OBJECT, TypeInfos.STRING)
            .build();

    private final Location loc;
    private final String rawQuery;
    private final Query query;
    private final BindExpressions bindExpressions;

    public SoqlExpression(AstNode definingNode, Expr.SoqlExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.rawQuery = expr.rawQuery;
        this.query = expr.query;
        // A null parsed query gets an empty bind list, so validate still runs and marks this node
        // invalid rather than failing on the missing query.
        this.bindExpressions = new BindExpressions(this, expr.loc,
                expr.query == null ? ImmutableList.of() : BindExpressions.collect(expr.query));
    }

    /** The names of a dotted field or object name, first to last. */
    static List<Identifier> names(FieldIdentifier identifier) {
        // The prefix chain runs from the last name back to the first, so addFirst restores written
        // order: "a.b.c" is walked c, b, a and yields [a, b, c].
        LinkedList<Identifier> names = new LinkedList<>();
        for (Optional<FieldIdentifier> current = Optional.of(identifier); current.isPresent();
             current = current.get().prefix) {
            names.addFirst(current.get().field);
        }
        return names;
    }

    /**
     * The SObject type the name denotes from the node's defining type; null after an error.
     */
    static TypeInfo resolveSObject(Expression node, List<Identifier> names, SymbolResolver symbols,
                                   ValidationScope scope) {
        TypeInfo type = symbols.lookupTypeInfoIdentifiers(node.getDefiningType(), names, ReferenceType.NONE);
        // An unresolved name and a resolved non-SObject type get the same error, which quotes the
        // dotted name as written, e.g. "a.b".
        if (type == null || !type.isResolved() || type.getBasicType() != BasicType.SOBJECT) {
            ExpressionChecks.markInvalid(node, Locations.from(names), scope,
                    I18nSupport.getLabel("invalid.sobject.type",
                            names.stream().map(Identifier::getValue).collect(Collectors.joining("."))));
            return null;
        }
        return type;
    }

    /** A list of query rows of the given type, which can also be assigned to one row. */
    static TypeInfo queryResultList(TypeInfo rowType) {
        // The query-result flag is what lets this list also be assigned to a single row.
        return GenericTypeInfo.builder()
                .setUnreifiedType(TypeInfos.LIST)
                .setTypeArguments(rowType)
                .setQueryResultList()
                .build();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Pushed before visiting so the binds see this query as their enclosing node; finally pops
        // it even when a visitor throws.
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                bindExpressions.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            // Binds are validated first so their errors are recorded even when the FROM type
            // fails.
            bindExpressions.validate(symbols, scope);
            // Only the first FROM entry decides the row type; a missing query or an empty FROM is
            // treated as a failure.
            TypeInfo from = query == null || query.from.isEmpty() ? null
                    : resolveSObject(this, names(query.from.get(0).table), symbols, scope);
            // This adds no message of its own; any message comes from resolveSObject or from the
            // binds.
            if (from == null || scope.getErrors().isInvalid(bindExpressions)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            // A lone COUNT() gives an Integer even when the query also has a GROUP BY, since
            // isCountQuery ignores grouping.
            if (isCountQuery()) {
                setType(TypeInfos.INTEGER);
            } else if (isAggregateQuery()) {
                // AggregateResult is resolved from this node's defining type.
                setType(queryResultList(
                        TypeInfoUtil.getRealType(symbols, getDefiningType(), InternalTypeInfos.SOBJECT_AGGREGATE_RESULT)));
            } else {
                setType(queryResultList(from));
            }
        } finally {
            scope.pop(this);
        }
    }

    /** {@code SELECT COUNT() FROM ...}: the number of rows, not the rows. */
    private boolean isCountQuery() {
        // Exactly one column: "SELECT COUNT(), Name" is not a count query, and "COUNT(Id)" has an
        // argument, so it makes the query aggregate instead.
        if (query.select.size() != 1 || !(query.select.get(0) instanceof SelectExpr.SelectColumnExpr)) {
            return false;
        }
        FieldExpr field = ((SelectExpr.SelectColumnExpr) query.select.get(0)).field;
        return field instanceof FieldExpr.FieldFunction
                && ((FieldExpr.FieldFunction) field).arguments.isEmpty()
                && "count".equalsIgnoreCase(((FieldExpr.FieldFunction) field).function.getValue());
    }

    /**
     * Whether the rows are AggregateResults: the query groups, or selects an aggregate function
     * other than a lone COUNT().
     */
    public boolean isAggregateQuery() {
        if (isCountQuery()) {
            return false;
        }
        // Any GROUP BY makes the rows AggregateResults, even with no aggregate function selected.
        if (query.groupBy.isPresent()) {
            return true;
        }
        for (SelectExpr select : query.select) {
            if (select instanceof SelectExpr.SelectColumnExpr
                    && ((SelectExpr.SelectColumnExpr) select).field instanceof FieldExpr.FieldFunction) {
                FieldExpr.FieldFunction function = (FieldExpr.FieldFunction) ((SelectExpr.SelectColumnExpr) select).field;
                // Only top-level column expressions are inspected; other select forms never make a
                // query aggregate.
                if (AGGREGATE_FUNCTIONS.contains(function.function.getValue().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void emit(Emitter emitter) {
        // The emit order is tied to the parameter order of QUERY_WITH_BINDS, which takes its
        // arguments from the stack.
        bindExpressions.emit(emitter);
        ProfilingType.SOQL.emit(emitter, loc, getQuery());
        emitter.emit(loc, QUERY_WITH_BINDS);
        // The call returns Object; it is cast to the validated type, which is Integer for COUNT()
        // and a list otherwise.
        TypeConversion.emitOrCheckCast(loc, emitter, TypeInfos.OBJECT, getType());
    }

    /** The text between the brackets, starting at getLoc().getStartIndex(). */
    @Override
    public Location getLoc() {
        return loc;
    }

    /** The query exactly as written between the brackets. */
    public String getRawQuery() {
        return rawQuery;
    }

    /**
     * The query as sent to run: the written text with each line break or other white space turned
     * into a single space, so every character keeps its offset from getLoc().getStartIndex().
     */
    public String getQuery() {
        // Each white space character becomes one space, so the length never changes:
        // "SELECT\n\tId" becomes "SELECT  Id", with two spaces.
        return CharMatcher.whitespace().replaceFrom(rawQuery, ' ');
    }

    public List<BindExpression> getBindExpressions() {
        return bindExpressions.getBindExpressions();
    }

    /** The node holding the binds, which emits the map of bind name to value. */
    public Expression getBindExpression() {
        return bindExpressions;
    }
}
