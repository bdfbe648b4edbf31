package apex.jorje.lsp.api.workspace;

import java.util.Collection;
import java.util.List;

/**
 * Remembers which files must be re-indexed when another file changes, e.g. the files a rename
 * touched together with the file defining the renamed member.
 */
public interface DependentCompilationTracker {

    /**
     * Records that {@code dependentUris} must be re-indexed once {@code uri} changes.
     */
    void add(String uri, Collection<String> dependentUris);

    /**
     * @return the files recorded for {@code uri}, which are forgotten; empty when there are none
     */
    List<String> removeForIndexing(String uri);
}
