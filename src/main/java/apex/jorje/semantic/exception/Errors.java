package apex.jorje.semantic.exception;

import apex.common.base.Result;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The errors of one code unit, in the order they were found, and the nodes marked invalid. A node
 * can be marked invalid without a message, when an error already reported on one of its parts is
 * the cause, so {@link #isEmpty()} counts messages only.
 */
public final class Errors {
    private final List<CompilationException> errors;
    private final Set<AstNode> invalidNodes;

    private Errors() {
        this.errors = new ArrayList<>();
        // Nodes are compared by identity, so two equal but distinct nodes are flagged separately.
        this.invalidNodes = Sets.newIdentityHashSet();
    }

    public static Errors createErrors() {
        return new Errors();
    }

    public void addAll(Collection<? extends CompilationException> exceptions) {
        errors.addAll(exceptions);
    }

    /**
     * Records an error that belongs to the unit as a whole rather than to a node.
     */
    public void markInvalid(String message) {
        // Carries Locations.NONE and flags no node.
        errors.add(new SemanticException(Locations.NONE, message));
    }

    public void markInvalid(CompilationException exception) {
        // Adds the error as given and flags no node.
        errors.add(exception);
    }

    /**
     * Flags the node without a message; a null node, left by a failed parse, is ignored.
     */
    public void markInvalid(AstNode node) {
        if (node != null) {
            invalidNodes.add(node);
        }
    }

    public void markInvalid(AstNode node, String message) {
        // A null node is not flagged, but the message is still added, at Locations.NONE.
        markInvalid(node);
        errors.add(new SemanticException(locationOf(node), message));
    }

    public void markInvalid(AstNode node, List<String> messages) {
        // An empty list adds nothing and leaves the node unflagged.
        for (String message : messages) {
            markInvalid(node, message);
        }
    }

    public boolean isInvalid(AstNode node) {
        return node != null && invalidNodes.contains(node);
    }

    public boolean isInvalid(AstNode... nodes) {
        // With no nodes the answer is false.
        return isInvalid(Arrays.asList(nodes));
    }

    public boolean isInvalid(Collection<? extends AstNode> nodes) {
        for (AstNode node : nodes) {
            if (isInvalid(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the node invalid when the result is an error, with its message, or when it holds no
     * value, with the supplied message. Returns whether an error was added.
     */
    public <T> boolean addIfError(AstNode node, Result<T> result, Supplier<String> messageIfAbsent) {
        // An error result wins over absence, so only its own message is added, never the supplied
        // one.
        if (result.hasError()) {
            markInvalid(node, result.getError());
            return true;
        }
        if (result.absent()) {
            markInvalid(node, messageIfAbsent.get());
            return true;
        }
        return false;
    }

    /**
     * Marks the node invalid, with the error at the given location, when the result is an error.
     * An absent result is a success here. Returns whether an error was added.
     */
    public boolean addIfError(AstNode node, Location loc, Result<?> result) {
        if (!result.hasError()) {
            return false;
        }
        // A null node is skipped here, but the error is still recorded at loc.
        markInvalid(node);
        errors.add(new SemanticException(loc, result.getError()));
        return true;
    }

    public boolean isEmpty() {
        // Ignores flagged nodes, so a unit with only flagged nodes counts as empty.
        return errors.isEmpty();
    }

    /**
     * A copy of the errors, in the order they were added.
     */
    public List<CompilationException> get() {
        // A snapshot: errors added later are not in the returned list.
        return ImmutableList.copyOf(errors);
    }

    private static Location locationOf(AstNode node) {
        return node != null ? node.getLoc() : Locations.NONE;
    }
}
