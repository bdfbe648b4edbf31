package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Tells whether a field reference at an offset, renamed to a bare new name, would bind to
 * something else there: a local or parameter of that name in scope, or a field or property of that
 * name in the innermost class around the reference. {@link FieldNameConflictVisitor} fills it.
 */
public class FieldNameConflictScope extends Scope {
    private final String newName;
    private final int offset;
    /**
     * There is one set of lower-cased local names per open block, method or loop, innermost on
     * top.
     */
    private final Deque<Set<String>> frames = new ArrayDeque<>();
    /**
     * This holds the classes around the current node, innermost on top. Only the top one is
     * checked for members.
     */
    private final Deque<TypeInfo> types = new ArrayDeque<>();
    private AstNode nodeHavingConflict;

    public FieldNameConflictScope(String newName, int offset) {
        // The new name is lower-cased once, and declared names are lower-cased the same way in
        // declare, so matching ignores case as Apex names do.
        this.newName = newName.toLowerCase(Locale.ROOT);
        this.offset = offset;
    }

    /**
     * The reference at the offset, when a bare new name there would bind to another symbol.
     */
    public Optional<AstNode> getNodeHavingConflict() {
        return Optional.ofNullable(nodeHavingConflict);
    }

    void enterType(TypeInfo type) {
        types.push(type);
    }

    void leaveType() {
        types.pop();
    }

    void openFrame() {
        frames.push(new HashSet<>());
    }

    void closeFrame() {
        frames.pop();
    }

    void declare(String name) {
        // Names declared while no frame is open, at class level, are dropped. Members are found
        // through the type instead.
        if (!frames.isEmpty() && name != null) {
            frames.peek().add(name.toLowerCase(Locale.ROOT));
        }
    }

    int getOffset() {
        return offset;
    }

    /**
     * Called for the reference whose name holds the offset; the first (innermost) one counts.
     */
    void reference(AstNode node) {
        // Only the first reported reference is kept. Since references are checked in visitEnd, an
        // inner one is reported before the expressions around it.
        if (nodeHavingConflict == null && (isLocal() || isMemberOfEnclosingType())) {
            nodeHavingConflict = node;
        }
    }

    private boolean isLocal() {
        // Every open frame counts, not just the innermost, because locals of outer blocks stay in
        // scope.
        return frames.stream().anyMatch(frame -> frame.contains(newName));
    }

    private boolean isMemberOfEnclosingType() {
        TypeInfo type = types.peek();
        // This is true only when a class is open. Member names are compared to the new name
        // ignoring case.
        return type != null && type.fields().all().stream()
                .map(Member::getName)
                .anyMatch(newName::equalsIgnoreCase);
    }
}
