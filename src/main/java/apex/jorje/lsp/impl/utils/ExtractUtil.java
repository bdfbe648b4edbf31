package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Locations;
import apex.jorje.parser.impl.ApexLexer;
import apex.jorje.parser.impl.ApexParser;
import apex.jorje.parser.impl.CaseInsensitiveReaderStream;
import apex.jorje.semantic.ast.expression.AssignmentExpression;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.SoqlExpression;
import apex.jorje.semantic.ast.expression.SoslExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.SuperVariableExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisVariableExpression;
import apex.jorje.semantic.ast.expression.TriggerVariableExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;

import org.antlr.runtime.CommonTokenStream;

/**
 * The rules that decide whether a selected expression can be extracted, and the parser that reads
 * the selected text again.
 */
public final class ExtractUtil {

    private ExtractUtil() {
    }

    /**
     * An expression can be extracted to a variable when it has a real place in the source and a
     * resolved value type, and is neither an assignment nor a whole statement.
     */
    public static boolean canExtract(Expression node) {
        // NOOP, INVALID and nodes without a real location have no source text to cut out.
        if (node == null || node == Expression.NOOP || node == Expression.INVALID
            || node.getLoc() == null || node.getLoc() == Locations.NONE) {
            return false;
        }
        TypeInfo type = node.getType();
        // A void value cannot initialize a variable. An assignment or a whole statement would
        // change meaning if it were moved into a declaration.
        return type != null
            && type.isResolved()
            && !TypeInfoEquivalence.isEquivalent(type, TypeInfos.VOID)
            && !(node instanceof AssignmentExpression)
            && !node.isTopLevel();
    }

    /**
     * An expression can become a constant when its value doesn't depend on the object or the
     * method it is in: it reads no variable, calls no instance method and holds no query.
     */
    public static boolean canExtractConstant(Expression node) {
        ConstantVisitor visitor = new ConstantVisitor();
        // An empty anonymous Scope is enough, because the visitor reads no scope state.
        node.traverse(visitor, new Scope() {
        });
        // The flag starts true and only a rejected node clears it, so a tree with none of them
        // counts as constant.
        return visitor.constant;
    }

    /**
     * @return a parser over the source, whose rules read it (e.g. {@code expression()})
     */
    public static ApexParser parse(String source) {
        ApexLexer lexer = new ApexLexer(CaseInsensitiveReaderStream.create(source));
        ApexParser parser = new ApexParser(new CommonTokenStream(lexer));
        // The parser is returned without running any rule; the caller chooses which rule reads the
        // text.
        parser.setNewSoqlParserEnabled(true);
        return parser;
    }

    private static final class ConstantVisitor extends AstVisitor<Scope> {
        private boolean constant = true;

        @Override
        protected boolean defaultVisit() {
            // Once something is rejected, returning the flag stops descending into further
            // children.
            return constant;
        }

        /**
         * Clears the flag for good and skips this node's children.
         */
        private boolean reject() {
            constant = false;
            return false;
        }

        @Override
        public boolean visit(VariableExpression node, Scope scope) {
            return reject();
        }

        @Override
        public boolean visit(ThisVariableExpression node, Scope scope) {
            return reject();
        }

        @Override
        public boolean visit(SuperVariableExpression node, Scope scope) {
            return reject();
        }

        @Override
        public boolean visit(TriggerVariableExpression node, Scope scope) {
            return reject();
        }

        @Override
        public boolean visit(ThisMethodCallExpression node, Scope scope) {
            return reject();
        }

        @Override
        public boolean visit(SuperMethodCallExpression node, Scope scope) {
            return reject();
        }

        @Override
        public boolean visit(SoqlExpression node, Scope scope) {
            return reject();
        }

        @Override
        public boolean visit(SoslExpression node, Scope scope) {
            return reject();
        }

        @Override
        public boolean visit(MethodCallExpression node, Scope scope) {
            // A call whose method did not resolve counts as non-static and is rejected. A static
            // call descends into its arguments, which must be constant too.
            boolean isStatic = node.getMethod().map(method -> method.getModifiers().has(ModifierTypeInfos.STATIC)).orElse(false);
            return isStatic ? defaultVisit() : reject();
        }
    }
}
