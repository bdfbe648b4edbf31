/*
 * Holds the shared modifiers and type of one declaration together with its declarators, and
 * compares, hashes and prints by all three fields.
 */
package apex.jorje.data.ast;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * A local variable or field declaration: modifiers, a type and one or more declarators, e.g.
 * {@code final Integer a, b = 2;}.
 */
public final class VariableDecls {
    public final List<Modifier> modifiers;
    public final TypeRef type;
    public final List<VariableDecl> decls;

    public VariableDecls(List<Modifier> modifiers, TypeRef type, List<VariableDecl> decls) {
        this.modifiers = modifiers;
        this.type = type;
        this.decls = decls;
    }

    public static VariableDecls _VariableDecls(List<Modifier> modifiers, TypeRef type, List<VariableDecl> decls) {
        return new VariableDecls(modifiers, type, decls);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VariableDecls)) {
            return false;
        }
        VariableDecls that = (VariableDecls) o;
        // Declarators compare in order, so a, b and b, a are different declarations; modifiers are
        // compared as a list too, so their order also counts.
        return Objects.equals(modifiers, that.modifiers)
            && Objects.equals(type, that.type)
            && Objects.equals(decls, that.decls);
    }

    @Override
    public int hashCode() {
        // The class object is mixed in so the hash differs from another node type whose fields are
        // equal.
        return Objects.hash(VariableDecls.class, modifiers, type, decls);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("modifiers", modifiers)
            .add("type", type)
            .add("decls", decls)
            .toString();
    }
}
