package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * Tells whether the method call at an offset sits in a class that itself declares a method with
 * the new signature, so a bare call renamed there would bind to that class's method.
 * {@link MethodNameConflictVisitor} fills it.
 */
public class MethodNameConflictScope extends Scope {
    private final Signature newSignature;
    private final int offset;
    /**
     * Stack of the classes enclosing the current node, innermost on top.
     */
    private final Deque<UserClass> classes = new ArrayDeque<>();
    private UserClass innerClassHavingConflict;

    public MethodNameConflictScope(Signature newSignature, int offset) {
        this.newSignature = newSignature;
        this.offset = offset;
    }

    public Optional<UserClass> getInnerClassHavingConflict() {
        return Optional.ofNullable(innerClassHavingConflict);
    }

    void enterClass(UserClass node) {
        classes.push(node);
    }

    void leaveClass() {
        classes.pop();
    }

    int getOffset() {
        return offset;
    }

    /**
     * Called for the call whose name holds the offset.
     */
    void reference() {
        // Only the innermost class is checked, since a bare call binds to that class's method
        // first.
        UserClass enclosing = classes.peek();
        // Once a conflict is found, later calls leave it unchanged.
        if (innerClassHavingConflict == null && enclosing != null && enclosing.getDefiningType().methods().all().stream()
                .anyMatch(method -> SignatureEquivalence.isEquivalent(method.getSignature(), newSignature))) {
            innerClassHavingConflict = enclosing;
        }
    }
}
