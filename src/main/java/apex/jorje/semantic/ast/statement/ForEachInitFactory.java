package apex.jorje.semantic.ast.statement;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.ForControl;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.VariableExpression;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Builds the loop variable of {@code for (Type name : collection)}: its declaration and the store
 * that assigns each element to it.
 */
final class ForEachInitFactory {
    /**
     * Holds only a static factory and is never instantiated.
     */
    private ForEachInitFactory() {
    }

    static ForEachVariable create(AstNode owner, ForControl.EnhancedForControl forControl) {
        // One declarator with no modifiers and no initializer. The variable gets its value only
        // from the store run on each pass.
        VariableDecls decls = VariableDecls._VariableDecls(ImmutableList.of(), forControl.type,
                ImmutableList.of(VariableDecl._VariableDecl(forControl.init.name, Optional.empty())));
        VariableDeclarationStatements declaration =
                new VariableDeclarationStatements(owner, new Stmnt.VariableDeclStmnt(decls));
        // Names the same identifier as the declaration. createStore makes it take the value on top
        // of the stack.
        Expr.VariableExpr store = new Expr.VariableExpr(Optional.empty(), ImmutableList.of(forControl.init.name), false);
        return new ForEachVariable(declaration, VariableExpression.createStore(owner, store));
    }

    /**
     * The loop variable's declaration and the expression that stores the value on top of the stack
     * into it.
     */
    static final class ForEachVariable {
        public final VariableDeclarationStatements declaration;
        public final Expression expression;

        private ForEachVariable(VariableDeclarationStatements declaration, Expression expression) {
            this.declaration = declaration;
            this.expression = expression;
        }
    }
}
