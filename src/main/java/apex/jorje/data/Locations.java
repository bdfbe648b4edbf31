package apex.jorje.data;

import apex.common.tuple.IntPair;
import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.IfBlock;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.WhenCase;
import apex.jorje.data.errors.LexicalError;
import apex.jorje.data.errors.SyntaxError;
import apex.jorje.data.errors.UserError;

import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Makes {@link Location}s, and finds the location of names, errors and AST nodes.
 */
public final class Locations {
    /**
     * The location of synthetic nodes, which have no source position; its line is 0.
     */
    public static final Location NONE = new Location(0, 0, 0, 0);

    /**
     * The location of every anonymous block unit, which has no name to point at.
     */
    public static final Location ANONYMOUS_BLOCK = new Location(0, 0, 1, 1);

    private Locations() {}

    public static Location loc(int startIndex, int endIndex, int line, int column) {
        return new Location(startIndex, endIndex, line, column);
    }

    /**
     * The span from the start of {@code start} to the end of {@code end}.
     */
    public static Location from(Location start, Location end) {
        return new Location(start.getStartIndex(), end.getEndIndex(), start.getLine(), start.getColumn());
    }

    /**
     * The span from the first name to the last.
     */
    public static Location from(List<Identifier> names) {
        // An empty list throws; with one name the span is that name's own location.
        return from(names.get(0).getLoc(), Iterables.getLast(names).getLoc());
    }

    public static Location from(Identifier identifier) {
        return identifier.getLoc();
    }

    /**
     * A declaration unit is located at its name; see {@link LocationBlocks#COMPILATION_UNIT_LOC}.
     */
    public static Location from(CompilationUnit unit) {
        return unit.match(LocationBlocks.COMPILATION_UNIT_LOC);
    }

    public static Location from(Expr expr) {
        return expr.match(LocationBlocks.EXPRESSION_LOC);
    }

    public static Location from(Stmnt stmnt) {
        return stmnt.match(LocationBlocks.STATEMENT_LOC);
    }

    public static Location from(TypeRef typeRef) {
        return typeRef.accept(LocationBlocks.TYPE_REF_LOC);
    }

    public static Location from(IfBlock ifBlock) {
        // An if block holds its location directly instead of being matched.
        return ifBlock.loc;
    }

    public static Location from(AnnotationValue value) {
        return value.match(LocationBlocks.ANNOTATION_VALUE_LOC);
    }

    public static Location from(WhenCase whenCase) {
        return whenCase.match(LocationBlocks.WHEN_CASE_LOC);
    }

    public static Location from(LexicalError error) {
        return error.match(LocationBlocks.LEXICAL_ERROR_LOC);
    }

    public static Location from(SyntaxError error) {
        return error.match(LocationBlocks.SYNTAX_ERROR_LOC);
    }

    public static Location from(UserError error) {
        return error.match(LocationBlocks.USER_ERROR_LOC);
    }

    /**
     * True for a location in the source: not null, not {@link #NONE}, and on a line.
     */
    public static boolean isReal(Location loc) {
        return loc != null && !loc.equals(NONE) && loc.getLine() > 0;
    }

    /**
     * The (line, column) of a location's start, which keys the package versions of a declaration.
     */
    public static IntPair toPair(Location loc) {
        // Indexes are dropped, so two locations starting at the same line and column give equal
        // pairs.
        return IntPair.of(loc.getLine(), loc.getColumn());
    }
}
