/*
 * Turns the `:expr` binds of an inline SOQL query or SOSL search into child expressions, then into
 * bytecode that pushes the query text and a map from each bind's printed text to its value. The
 * static collect methods walk the parsed query or search with BindCollector and return every
 * ColonExpr sorted by start index. The constructor prints each one to get its name and builds its
 * expression node. Validation must come before emit, because it sets the map type that emit
 * instantiates and marks this node invalid when any bind fails.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import com.google.common.base.CharMatcher;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.ObjectEmitMethods;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.data.Location;
import apex.jorje.data.soql.ColonExpr;
import apex.jorje.data.soql.FieldExpr;
import apex.jorje.data.soql.FindClause;
import apex.jorje.data.soql.Geolocation;
import apex.jorje.data.soql.GroupByClause;
import apex.jorje.data.soql.NumberClause;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.QueryValue;
import apex.jorje.data.soql.ReturningExpr;
import apex.jorje.data.soql.Search;
import apex.jorje.data.soql.SelectExpr;
import apex.jorje.data.soql.TypeOfWhen;
import apex.jorje.data.soql.WhereExpr;
import apex.jorje.data.soql.WithClause;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ReifiedTypeInfos;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The binds of one inline query or search, in source order. Each bind is an ordinary expression
 * of the enclosing code; together they make the map of bind name to value the query runs with.
 */
public class BindExpressions extends Expression {

    /**
     * The virtual put(Object, Object) returning Object on the string-to-object map type; emit
     * discards the returned previous value.
     */
    private static final AsmMethod MAP_PUT = AsmMethod.builder()
            .invokeVirtual()
            .setDefiningTypeAsBytecodeMethodName(ReifiedTypeInfos.STRING_TO_OBJECT_MAP)
            .setFunction("put")
            .setSignature(TypeInfos.OBJECT, TypeInfos.OBJECT, TypeInfos.OBJECT)
            .build();

    private final Location loc;
    /**
     * Immutable, in the order the constructor received, which is position order when the list
     * comes from collect.
     */
    private final List<BindExpression> bindExpressions;

    BindExpressions(AstNode definingNode, Location loc, List<ColonExpr> binds) {
        super(definingNode);
        this.loc = loc;
        ImmutableList.Builder<BindExpression> builder = ImmutableList.builder();
        for (ColonExpr bind : binds) {
            // The name is the bind's expression printed back, so `:acc.Name` gets the key
            // acc.Name; two binds with the same text share one key, and the later put overwrites
            // the earlier value.
            String name = PrinterUtil.get().getFactory().exprPrinter().print(bind.expr, PrintContexts.standard());
            // Each bind becomes an ordinary expression node with this node as its defining node,
            // so it validates and emits like any other expression.
            builder.add(new BindExpression(name, AstNodes.get().create(this, bind.expr)));
        }
        this.bindExpressions = builder.build();
    }

    /** The binds anywhere in the query, subqueries included, ordered by position. */
    static List<ColonExpr> collect(Query query) {
        BindCollector collector = new BindCollector();
        collector.query(query);
        return collector.sorted();
    }

    /** The binds anywhere in the search, ordered by position. */
    static List<ColonExpr> collect(Search search) {
        BindCollector collector = new BindCollector();
        // Parts are visited in a fixed order (find, each returning's fields, where, order-by,
        // limit and offset, then with and limit), but only the final sort by position decides the
        // result order.
        search.find.match(collector);
        for (ReturningExpr returning : search.returning) {
            returning.fields.forEach(field -> field.match(collector));
            returning.where.ifPresent(where -> where.match(collector));
            returning.orderBy.forEach(order -> order.field.match(collector));
            returning.limit.ifPresent(limit -> limit.match(collector));
            returning.offset.ifPresent(offset -> offset.match(collector));
        }
        search.with.forEach(with -> with.match(collector));
        search.limit.ifPresent(limit -> limit.match(collector));
        return collector.sorted();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Push and pop are paired in finally so the scope stays balanced even if a visitor throws;
        // visitEnd runs even when visit declines the children.
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                for (BindExpression bind : bindExpressions) {
                    bind.getExpression().traverse(visitor, scope);
                }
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
            // Every bind is validated even after one fails, so all their errors are reported in
            // one pass.
            boolean valid = true;
            for (BindExpression bind : bindExpressions) {
                bind.getExpression().validate(symbols, scope);
                valid &= !scope.getErrors().isInvalid(bind.getExpression());
            }
            if (!valid) {
                scope.getErrors().markInvalid(this);
                return;
            }
            // Reached only when all binds are valid; emit relies on this type for NEW and the
            // constructor.
            setType(ReifiedTypeInfos.STRING_TO_OBJECT_MAP);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Pushes the query text, then the map of bind name to value, or null when there are no binds.
        AstNode owner = getDefiningNode();
        // A SOQL owner supplies its query text; any other owner is cast to SoslExpression, and
        // each whitespace character of its raw text becomes one space, so a newline followed by a
        // space becomes two spaces.
        String query = owner instanceof SoqlExpression ? ((SoqlExpression) owner).getQuery()
                : CharMatcher.whitespace().replaceFrom(((SoslExpression) owner).getRawQuery(), ' ');
        emitter.push(loc, query);
        // With no binds the stack holds the query text and a null in place of the map, so callers
        // always see two values.
        if (bindExpressions.isEmpty()) {
            emitter.emit(loc, Opcodes.ACONST_NULL);
            return;
        }
        // NEW, DUP and the constructor call leave exactly one initialised map reference on the
        // stack.
        emitter.emitType(loc, Opcodes.NEW, getType());
        emitter.emit(loc, Opcodes.DUP);
        emitter.emit(loc, ObjectEmitMethods.constructor(getType()));
        for (BindExpression bind : bindExpressions) {
            // Per bind: duplicate the map, push the key, evaluate the value and put it, then pop
            // put's result so only the query text and the map remain.
            emitter.emit(loc, Opcodes.DUP);
            emitter.push(loc, bind.getName());
            bind.getExpression().emit(emitter);
            emitter.emit(loc, MAP_PUT);
            emitter.emit(loc, Opcodes.POP);
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public List<BindExpression> getBindExpressions() {
        return bindExpressions;
    }

    /**
     * Walks the query data and gathers every {@code :expr}.
     */
    private static final class BindCollector implements SelectExpr.MatchBlock<Void>, WhereExpr.MatchBlock<Void>,
            QueryValue.MatchBlock<Void>, FieldExpr.MatchBlock<Void>, WithClause.MatchBlock<Void>,
            NumberClause.MatchBlock<Void>, Geolocation.MatchBlock<Void>, GroupByClause.MatchBlock<Void>,
            FindClause.MatchBlock<Void> {

        private final List<ColonExpr> binds = new ArrayList<>();

        List<ColonExpr> sorted() {
            // List.sort is stable, so binds with the same start index keep the order in which they
            // were found.
            binds.sort(Comparator.comparingInt(bind -> bind.loc.getStartIndex()));
            return ImmutableList.copyOf(binds);
        }

        /**
         * Covers every clause that can hold a bind; having is matched as a where expression, and
         * for order-by only its field is visited.
         */
        void query(Query query) {
            query.select.forEach(select -> select.match(this));
            query.where.ifPresent(where -> where.match(this));
            query.with.forEach(with -> with.match(this));
            query.groupBy.ifPresent(groupBy -> groupBy.match(this));
            query.having.ifPresent(having -> having.match(this));
            query.orderBy.forEach(order -> order.field.match(this));
            query.limit.ifPresent(limit -> limit.match(this));
            query.offset.ifPresent(offset -> offset.match(this));
        }

        /**
         * Returns null so case methods can hand back its result as their Void value.
         */
        private Void fields(List<FieldExpr> fields) {
            fields.forEach(field -> field.match(this));
            return null;
        }

        @Override
        public Void _case(SelectExpr.SelectColumnExpr x) {
            return x.field.match(this);
        }

        @Override
        public Void _case(SelectExpr.SelectInnerQuery x) {
            // A subquery in the select list is walked by the same collector, so its binds join the
            // outer list.
            query(x.query);
            return null;
        }

        @Override
        public Void _case(SelectExpr.SelectTypeOf x) {
            for (TypeOfWhen when : x.whens) {
                fields(when.fields);
            }
            // The else branch of a TYPEOF is visited as well as each when branch.
            x.elseFields.ifPresent(this::fields);
            return null;
        }

        @Override
        public Void _case(WhereExpr.WhereCompoundExpr x) {
            x.exprs.forEach(expr -> expr.match(this));
            return null;
        }

        @Override
        public Void _case(WhereExpr.WhereNotExpr x) {
            return x.expr.match(this);
        }

        @Override
        public Void _case(WhereExpr.NestedWhereExpr x) {
            return x.expr.match(this);
        }

        @Override
        public Void _case(WhereExpr.WhereOpExpr x) {
            x.field.match(this);
            return x.value.match(this);
        }

        @Override
        public Void _case(WhereExpr.WhereOpExprs x) {
            x.field.match(this);
            x.values.forEach(value -> value.match(this));
            return null;
        }

        @Override
        public Void _case(WhereExpr.WhereInnerExpr x) {
            x.field.match(this);
            // The inner query of a semi-join or anti-join contributes its binds too.
            query(x.inner);
            return null;
        }

        @Override
        public Void _case(QueryValue.QueryLiteral x) {
            // Literal, date formula and currency values hold no bind.
            return null;
        }

        @Override
        public Void _case(QueryValue.QueryDateFormula x) {
            return null;
        }

        @Override
        public Void _case(QueryValue.QueryCurrency x) {
            return null;
        }

        @Override
        public Void _case(QueryValue.QueryBind x) {
            // One of four places that record a bind: a comparison value, a number clause, a
            // geolocation and a find clause.
            binds.add(x.expr);
            return null;
        }

        @Override
        public Void _case(FieldExpr.FieldPath x) {
            return null;
        }

        @Override
        public Void _case(FieldExpr.FieldFunction x) {
            // Function arguments are walked because one may be a distance whose location is a
            // bind.
            return fields(x.arguments);
        }

        @Override
        public Void _case(FieldExpr.FieldDistance x) {
            // The distance's location is either a bind or a literal whose latitude and longitude
            // may each be binds.
            return x.distance.location.match(this);
        }

        @Override
        public Void _case(WithClause.WithIdentifier x) {
            return null;
        }

        @Override
        public Void _case(WithClause.WithValue x) {
            // Only a WITH clause that carries a value can hold a bind; identifier and
            // data-category forms hold none.
            return x.value.match(this);
        }

        @Override
        public Void _case(WithClause.WithDataCategories x) {
            return null;
        }

        @Override
        public Void _case(NumberClause.NumberLiteral x) {
            return null;
        }

        @Override
        public Void _case(NumberClause.NumberExpr x) {
            // A bind in LIMIT, OFFSET or a geolocation coordinate is recorded the same way as a
            // bind in a comparison.
            binds.add(x.expr);
            return null;
        }

        @Override
        public Void _case(Geolocation.GeolocationLiteral x) {
            x.latitude.match(this);
            return x.longitude.match(this);
        }

        @Override
        public Void _case(Geolocation.GeolocationExpr x) {
            binds.add(x.expr);
            return null;
        }

        @Override
        public Void _case(GroupByClause.GroupByExprs x) {
            // Group-by, rollup and cube lists are walked as fields, since a field function among
            // them may hold a bind.
            return fields(x.exprs);
        }

        @Override
        public Void _case(GroupByClause.GroupByRollup x) {
            return fields(x.exprs);
        }

        @Override
        public Void _case(GroupByClause.GroupByCube x) {
            return fields(x.exprs);
        }

        @Override
        public Void _case(FindClause.FindString x) {
            return null;
        }

        @Override
        public Void _case(FindClause.FindExpr x) {
            binds.add(x.expr);
            return null;
        }
    }
}
