/*
 * Maps each variant of the parsed tree nodes and error types to a source Location, using static
 * match blocks and one visitor. Many cases return the node's own loc field. Others ask
 * Locations.from for a child, such as the left operand or a wrapped error, or combine the
 * locations of a first and a last part. A few cases return fixed Locations constants. The class
 * holds only these constants and cannot be instantiated.
 */
package apex.jorje.data;

import apex.common.collect.MoreIterables;
import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.data.ast.WhenCase;
import apex.jorje.data.errors.LexicalError;
import apex.jorje.data.errors.SyntaxError;
import apex.jorje.data.errors.UserError;

import com.google.common.collect.Iterables;

import java.util.List;

/**
 * All the MatchBlocks that find a location for a given AST node
 */
final class LocationBlocks {
    /**
     * Private, so the class is used only through its static fields.
     */
    private LocationBlocks() {}

    /**
     * Compilation units take the location of their declared name, except for the anonymous and
     * invalid kinds.
     */
    static final CompilationUnit.MatchBlock<Location> COMPILATION_UNIT_LOC = new CompilationUnit.MatchBlock<Location>() {
        @Override
        public Location _case(CompilationUnit.TriggerDeclUnit x) {
            // A trigger unit uses its own name, while class, enum and interface units reach their
            // name through the body.
            return x.name.getLoc();
        }

        @Override
        public Location _case(CompilationUnit.AnonymousBlockUnit x) {
            // An anonymous block has no name to point at, so a shared constant is returned.
            return Locations.ANONYMOUS_BLOCK;
        }

        @Override
        public Location _case(CompilationUnit.EnumDeclUnit x) {
            return x.body.name.getLoc();
        }

        @Override
        public Location _case(CompilationUnit.ClassDeclUnit x) {
            return x.body.name.getLoc();
        }

        @Override
        public Location _case(CompilationUnit.InterfaceDeclUnit x) {
            return x.body.name.getLoc();
        }

        @Override
        public Location _case(CompilationUnit.InvalidDeclUnit x) {
            // An invalid declaration maps to Locations.NONE rather than to any node position.
            return Locations.NONE;
        }
    };

    /**
     * Every lexical error variant carries its own loc, which is returned unchanged.
     */
    static final LexicalError.MatchBlock<Location> LEXICAL_ERROR_LOC = new LexicalError.MatchBlock<Location>() {
        @Override
        public Location _case(LexicalError.UnexpectedLexicalError x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.UnrecognizedSymbol x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.UnexpectedSymbol x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.SymbolNotInExpectedSet x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.SymbolInUnexpectedSet x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.SymbolNotInRange x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.UnterminatedString x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.UnterminatedComment x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.InvalidIdentifier x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.InvalidControlChar x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.InvalidSymbol x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.InvalidTime x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.InvalidDate x) {
            return x.loc;
        }

        @Override
        public Location _case(LexicalError.InvalidDateTime x) {
            return x.loc;
        }
    };

    /**
     * Every syntax error variant likewise returns its stored loc.
     */
    static final SyntaxError.MatchBlock<Location> SYNTAX_ERROR_LOC = new SyntaxError.MatchBlock<Location>() {
        @Override
        public Location _case(SyntaxError.MismatchedSyntax x) {
            return x.loc;
        }

        @Override
        public Location _case(SyntaxError.MissingSyntax x) {
            return x.loc;
        }

        @Override
        public Location _case(SyntaxError.UnmatchedSyntax x) {
            return x.loc;
        }

        @Override
        public Location _case(SyntaxError.UnexpectedSyntaxError x) {
            return x.loc;
        }

        @Override
        public Location _case(SyntaxError.UnexpectedToken x) {
            return x.loc;
        }

        @Override
        public Location _case(SyntaxError.UnexpectedEof x) {
            return x.loc;
        }

        @Override
        public Location _case(SyntaxError.IllegalStringLiteral x) {
            return x.loc;
        }

        @Override
        public Location _case(SyntaxError.IllegalIntegerLiteral x) {
            return x.loc;
        }

        @Override
        public Location _case(SyntaxError.IllegalLongLiteral x) {
            return x.loc;
        }

        @Override
        public Location _case(SyntaxError.IllegalDoubleLiteral x) {
            return x.loc;
        }

        @Override
        public Location _case(SyntaxError.IllegalDecimalLiteral x) {
            return x.loc;
        }
    };

    /**
     * A user error wraps a lexical or a syntax error and takes the location of that wrapped error
     * through Locations.from.
     */
    static final UserError.MatchBlock<Location> USER_ERROR_LOC = new UserError.MatchBlock<Location>() {
        @Override
        public Location _case(UserError.Lexical x) {
            return Locations.from(x.error);
        }

        @Override
        public Location _case(UserError.Syntax x) {
            return Locations.from(x.error);
        }
    };

    /**
     * Expressions that store no loc reuse a child's location, usually the leftmost operand or the
     * inner expression.
     */
    static final Expr.MatchBlock<Location> EXPRESSION_LOC = new Expr.MatchBlock<Location>() {
        @Override
        public Location _case(Expr.AssignmentExpr x) {
            // An assignment such as x = 5 is located at its target x.
            return Locations.from(x.left);
        }

        @Override
        public Location _case(Expr.TernaryExpr x) {
            // For c ? a : b, the condition c supplies the location.
            return Locations.from(x.condition);
        }

        @Override
        public Location _case(Expr.NullCoalescingExpr x) {
            // For a ?? b, the left operand a supplies the location.
            return Locations.from(x.left);
        }

        @Override
        public Location _case(Expr.BinaryExpr x) {
            // Binary and boolean expressions such as a + b or a && b are located at a, their left
            // operand.
            return Locations.from(x.left);
        }

        @Override
        public Location _case(Expr.CastExpr x) {
            // A cast stores its own loc rather than deriving it from the operand.
            return x.loc;
        }

        @Override
        public Location _case(Expr.InstanceOf x) {
            // For x instanceof T, the tested expression x supplies the location.
            return Locations.from(x.expr);
        }

        @Override
        public Location _case(Expr.BooleanExpr x) {
            return Locations.from(x.left);
        }

        @Override
        public Location _case(Expr.TriggerVariableExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.PackageVersionExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.PrefixExpr x) {
            // Prefix and postfix forms such as ++i or i++ keep a stored loc rather than using the
            // operand.
            return x.loc;
        }

        @Override
        public Location _case(Expr.PostfixExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.ArrayExpr x) {
            // An array access such as list[i] reports the location of list.
            return Locations.from(x.expr);
        }

        @Override
        public Location _case(Expr.VariableExpr x) {
            // The names list must be non-empty; for a.b.c, the location is built from the
            // locations of a and c.
            assert (!x.names.isEmpty());
            return Locations.from(MoreIterables.getFirst(x.names).getLoc(), Iterables.getLast(x.names).getLoc());
        }

        @Override
        public Location _case(Expr.MethodCallExpr x) {
            assert (!x.names.isEmpty());
            // A call such as a.b.foo() is located at its last name, foo, not at the start of the
            // qualifier.
            return Iterables.getLast(x.names).getLoc();
        }

        @Override
        public Location _case(Expr.JavaMethodCallExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.JavaVariableExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.SuperMethodCallExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.SuperVariableExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.ThisMethodCallExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.ThisVariableExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.ClassRefExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.LiteralExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.NewExpr x) {
            return x.loc;
        }

        @Override
        public Location _case(Expr.NestedExpr x) {
            // For (a + b), this reports the location Locations.from gives for a + b, which for a
            // binary expression is that of a.
            return Locations.from(x.expr);
        }

        @Override
        public Location _case(Expr.SoqlExpr x) {
            // SOQL and SOSL query expressions also keep their own stored loc.
            return x.loc;
        }

        @Override
        public Location _case(Expr.SoslExpr x) {
            return x.loc;
        }
    };

    /**
     * Each type reference kind builds its location from the locations of its first and last names,
     * so the three methods share one body.
     */
    static final TypeRef.Visitor<Location> TYPE_REF_LOC = new TypeRef.Visitor<Location>() {
        @Override
        public Location visit(TypeRefs.JavaTypeRef typeRef) {
            assert !typeRef.getNames().isEmpty() : "names should be non empty";
            List<Identifier> names = typeRef.getNames();
            // For a qualified type such as Outer.Inner, the locations of Outer and Inner are
            // combined; a single-name type passes the same identifier twice.
            return Locations.from(MoreIterables.getFirst(names).getLoc(), Iterables.getLast(names).getLoc());
        }

        @Override
        public Location visit(TypeRefs.ClassTypeRef typeRef) {
            assert !typeRef.getNames().isEmpty() : "names should be non empty";
            List<Identifier> names = typeRef.getNames();
            return Locations.from(MoreIterables.getFirst(names).getLoc(), Iterables.getLast(names).getLoc());
        }

        @Override
        public Location visit(TypeRefs.ArrayTypeRef typeRef) {
            assert !typeRef.getNames().isEmpty() : "names should be non empty";
            List<Identifier> names = typeRef.getNames();
            return Locations.from(MoreIterables.getFirst(names).getLoc(), Iterables.getLast(names).getLoc());
        }
    };

    /**
     * Most statements store their own loc; only if-else chains and variable declarations derive
     * theirs from children.
     */
    static final Stmnt.MatchBlock<Location> STATEMENT_LOC = new Stmnt.MatchBlock<Location>() {
        @Override
        public Location _case(Stmnt.BlockStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.ExpressionStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.ReturnStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.ThrowStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.BreakStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.ContinueStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.DmlInsertStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.DmlUpdateStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.DmlUpsertStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.DmlDeleteStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.DmlUndeleteStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.DmlMergeStmnt x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.WhileLoop x) {
            // Loops, try blocks and runAs blocks return the loc stored on the statement itself.
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.DoLoop x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.IfElseBlock x) {
            assert (!x.ifBlocks.isEmpty());
            // An if-else chain combines the locations of its first and last if blocks, so a chain
            // of three branches uses branches one and three; ifBlocks must be non-empty.
            return Locations.from(Locations.from(x.ifBlocks.get(0)), Locations.from(Iterables.getLast(x.ifBlocks)));
        }

        @Override
        public Location _case(Stmnt.RunAsBlock x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.TryCatchFinallyBlock x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.VariableDeclStmnt x) {
            assert (!x.variableDecls.decls.isEmpty());
            // A declaration such as Integer a, b = 2 combines the location of the type Integer
            // with that of the last declarator's name, b; decls must be non-empty.
            return Locations.from(Locations.from(x.variableDecls.type), Locations.from(Iterables.getLast(x.variableDecls.decls).name));
        }

        @Override
        public Location _case(Stmnt.ForLoop x) {
            return x.loc;
        }

        @Override
        public Location _case(Stmnt.SwitchStmnt x) {
            return x.loc;
        }
    };

    /**
     * Each kind of annotation value returns its stored loc.
     */
    static final AnnotationValue.MatchBlock<Location> ANNOTATION_VALUE_LOC = new AnnotationValue.MatchBlock<Location>() {
        @Override
        public Location _case(AnnotationValue.TrueAnnotationValue x) {
            return x.loc;
        }

        @Override
        public Location _case(AnnotationValue.FalseAnnotationValue x) {
            return x.loc;
        }

        @Override
        public Location _case(AnnotationValue.StringAnnotationValue x) {
            return x.loc;
        }
    };

    /**
     * When cases have no loc of their own and take the location of their contents.
     */
    static final WhenCase.MatchBlock<Location> WHEN_CASE_LOC = new WhenCase.MatchBlock<Location>() {
        @Override
        public Location _case(WhenCase.EnumCase x) {
            // An enum case uses Locations.from on its whole identifier list.
            return Locations.from(x.identifiers);
        }

        @Override
        public Location _case(WhenCase.LiteralCase x) {
            // A literal case uses the location of its expression.
            return Locations.from(x.expr);
        }
    };
}
