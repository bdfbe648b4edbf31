package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.impl.clients.VSCode;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a file to the files to re-index after it changes. Keys are standardized URIs, so the URI of
 * a change notification finds what a compiled source's known name recorded.
 */
public class StandardDependentCompilationTracker implements DependentCompilationTracker {

    private final Map<String, Set<String>> dependents = new ConcurrentHashMap<>();

    @Override
    public void add(String uri, Collection<String> dependentUris) {
        String key = VSCode.standardizeUri(uri);
        Set<String> set = dependents.computeIfAbsent(key, k -> Sets.newConcurrentHashSet());
        for (String dependent : dependentUris) {
            // The comparison uses standardized forms, so a file never becomes its own dependent.
            // Dependents are stored as given, not standardized.
            if (!VSCode.standardizeUri(dependent).equals(key)) {
                set.add(dependent);
            }
        }
    }

    @Override
    public List<String> removeForIndexing(String uri) {
        // Removing the entry means a change triggers its dependents once; the next compile has to
        // add them again. The result is a copy, and it is empty when nothing was recorded.
        Set<String> removed = dependents.remove(VSCode.standardizeUri(uri));
        return removed == null ? ImmutableList.of() : ImmutableList.copyOf(removed);
    }
}
