package apex.jorje.semantic.common.iterator;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks two lists of the same length side by side, yielding the elements at each index as a pair.
 */
public final class EqualPairIterator<L, R> implements Iterator<Pair<L, R>> {
    private final Iterator<? extends L> left;
    private final Iterator<? extends R> right;

    private EqualPairIterator(List<? extends L> left, List<? extends R> right) {
        this.left = left.iterator();
        this.right = right.iterator();
    }

    /**
     * The pairs of the two lists; lists of different lengths are rejected at once.
     */
    public static <L, R> Iterable<Pair<L, R>> iterable(List<? extends L> left, List<? extends R> right) {
        // The lengths are checked when the iterable is made, not while it is walked, so a mismatch
        // fails at the call site.
        Preconditions.checkArgument(left.size() == right.size(),
            "lists of different lengths: %s and %s", left.size(), right.size());
        // Each call to iterator() starts a fresh walk from the first index.
        return () -> new EqualPairIterator<>(left, right);
    }

    @Override
    public boolean hasNext() {
        // Only the left side is asked. The equal sizes checked in iterable keep the right side in
        // step.
        return left.hasNext();
    }

    @Override
    public Pair<L, R> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return Pair.of(left.next(), right.next());
    }
}
