package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import java.util.Optional;

/**
 * Finds, in a code unit, the class node declaring a given (inner) type. {@link InnerUserClassVisitor}
 * fills it.
 */
public class InnerUserClassScope extends Scope {
    private final TypeInfo type;
    private UserClass userClass;

    public InnerUserClassScope(TypeInfo type) {
        this.type = type;
    }

    public Optional<UserClass> getUserClass() {
        // Empty when no visited class declares the type.
        return Optional.ofNullable(userClass);
    }

    void offer(UserClass node) {
        // Only the first equivalent class is kept; later offers change nothing, even if they also
        // match.
        if (userClass == null && TypeInfoEquivalence.isEquivalent(node.getDefiningType(), type)) {
            userClass = node;
        }
    }
}
