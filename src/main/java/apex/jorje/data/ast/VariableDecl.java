package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * One declarator of a declaration: a name with an optional initializer, e.g. {@code a = 1}. It is
 * also the loop variable of an enhanced for loop, where {@code expr} holds the collection.
 */
public final class VariableDecl {
    public final Identifier name;
    /**
     * Empty for a bare name, such as a in Integer a, b = 2; for b it holds 2.
     */
    public final Optional<Expr> expr;

    public VariableDecl(Identifier name, Optional<Expr> expr) {
        this.name = name;
        this.expr = expr;
    }

    public static VariableDecl _VariableDecl(Identifier name, Optional<Expr> expr) {
        return new VariableDecl(name, expr);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VariableDecl)) {
            return false;
        }
        VariableDecl that = (VariableDecl) o;
        return Objects.equals(name, that.name)
            && Objects.equals(expr, that.expr);
    }

    @Override
    public int hashCode() {
        // Mixing in the class makes a clash with another node type that has the same fields less
        // likely.
        return Objects.hash(VariableDecl.class, name, expr);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("expr", expr).toString();
    }
}
