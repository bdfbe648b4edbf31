/*
 * Models an inline search and turns it into a call to a static search method. The constructor
 * gathers the binds of the parsed search into one BindExpressions child, which validate checks
 * before resolving each RETURNING name as an SObject type. When all of that passes, the node is
 * typed as a list of SObject lists; otherwise it is only marked invalid. emit pushes the bind map
 * and the profiling text, calls the search, and casts its Object result to the type that validate
 * set, so validate has to run first.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.ProfilingType;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.DatabaseEmitMethods;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.soql.ReturningExpr;
import apex.jorje.data.soql.Search;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.ReifiedTypeInfos;

import com.google.common.collect.ImmutableList;

/**
 * An inline search, {@code [FIND ... RETURNING Account, Contact]}: one list of records per
 * returned SObject type, as a {@code List<List<SObject>>}.
 */
public class SoslExpression extends Expression {

    /** Runs the search text with its bind map and profiling string; the lists of rows as Object. */
    private static final AsmMethod SEARCH_WITH_BINDS = AsmMethod.builder()
            .invokeStatic()
            .setDefiningTypeName(DatabaseEmitMethods.QUERY.definingTypeName)
            .setFunction("search")
            .setSignature(TypeInfos.OBJECT, TypeInfos.STRING, TypeInfos.OBJECT, TypeInfos.STRING)
            .build();

    private final Location loc;
    private final String rawQuery;
    private final Search search;
    private final BindExpressions bindExpressions;

    public SoslExpression(AstNode definingNode, Expr.SoslExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.rawQuery = expr.rawQuery;
        this.search = expr.search;
        // A null search yields an empty bind list here, and validate then marks the node invalid
        // through its own null check.
        this.bindExpressions = new BindExpressions(this, expr.loc,
                expr.search == null ? ImmutableList.of() : BindExpressions.collect(expr.search));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The push is matched by a pop in finally, so the scope stays balanced even when a visitor
        // throws; the binds are visited only when visit accepts this node.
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

    /** Each returned name must be an SObject type. */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            // The binds are validated first, so the isInvalid check on the next line sees any
            // errors they recorded.
            bindExpressions.validate(symbols, scope);
            boolean valid = search != null && !scope.getErrors().isInvalid(bindExpressions);
            if (valid) {
                for (ReturningExpr returning : search.returning) {
                    // Using &= instead of stopping at the first failure gives each bad name its
                    // own error: with RETURNING Account, Foo, Bar, both Foo and Bar are reported.
                    valid &= SoqlExpression.resolveSObject(this, ImmutableList.of(returning.name), symbols, scope) != null;
                }
            }
            if (!valid) {
                scope.getErrors().markInvalid(this);
                return;
            }
            // The type does not depend on which or how many names are returned.
            setType(GenericTypeInfoFactory.createList(ReifiedTypeInfos.SOBJECT_LIST));
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        bindExpressions.emit(emitter);
        // Unlike SoqlExpression, which passes getQuery(), the profiling text here is the raw
        // search with its line breaks kept.
        ProfilingType.SOQL.emit(emitter, loc, rawQuery);
        emitter.emit(loc, SEARCH_WITH_BINDS);
        // The cast target comes from validate, so this relies on validate having succeeded first.
        TypeConversion.emitOrCheckCast(loc, emitter, TypeInfos.OBJECT, getType());
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /** The search exactly as written between the brackets. */
    public String getRawQuery() {
        return rawQuery;
    }

    /** The node holding the binds, which emits the map of bind name to value. */
    public Expression getBindExpression() {
        return bindExpressions;
    }
}
