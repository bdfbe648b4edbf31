/*
 * Holds one parsed method or constructor declaration in five public final fields. The factory
 * forwards to the constructor, and equals, hashCode and toString are built over every field.
 * Nothing here checks the inputs, so nulls and odd combinations are stored as given. Equality
 * compares the modifier and parameter lists element by element in order, so the same modifiers
 * written in another order make two declarations unequal.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A method or constructor declaration. The type is absent for a constructor; a {@code void} method
 * has a type named {@code void}. The statement is absent for a method without a body (abstract or
 * interface methods).
 */
public final class MethodDecl {
    public final List<Modifier> modifiers;
    public final Optional<TypeRef> type;
    public final Identifier name;
    public final List<ParameterRef> parameters;
    public final Optional<Stmnt> stmnt;

    public MethodDecl(List<Modifier> modifiers, Optional<TypeRef> type, Identifier name, List<ParameterRef> parameters,
            Optional<Stmnt> stmnt) {
        this.modifiers = modifiers;
        this.type = type;
        this.name = name;
        this.parameters = parameters;
        this.stmnt = stmnt;
    }

    public static MethodDecl _MethodDecl(List<Modifier> modifiers, Optional<TypeRef> type, Identifier name,
            List<ParameterRef> parameters, Optional<Stmnt> stmnt) {
        return new MethodDecl(modifiers, type, name, parameters, stmnt);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodDecl)) {
            return false;
        }
        MethodDecl that = (MethodDecl) o;
        // Each Modifier compares its Location too, so two otherwise identical declarations from
        // different places in the source are not equal. Two empty Optionals are equal, so two
        // constructors compare on their remaining fields.
        return Objects.equals(modifiers, that.modifiers)
            && Objects.equals(type, that.type)
            && Objects.equals(name, that.name)
            && Objects.equals(parameters, that.parameters)
            && Objects.equals(stmnt, that.stmnt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(MethodDecl.class, modifiers, type, name, parameters, stmnt);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("modifiers", modifiers)
            .add("type", type)
            .add("name", name)
            .add("parameters", parameters)
            .add("stmnt", stmnt)
            .toString();
    }
}
