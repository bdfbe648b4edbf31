package apex.jorje.lsp.api.symbols;

import apex.jorje.semantic.compiler.sfdc.SymbolProvider;

/**
 * The server's symbol provider: it serves the workspace and standard types from the index and keeps
 * the types it built until they are invalidated.
 */
public interface CachingSymbolProvider extends SymbolProvider {

    /**
     * Drops the cached type with that lower-case Apex name, so the next lookup reads the index.
     */
    void invalidate(String lowerCaseApexName);

    /**
     * Drops every cached type, so each following lookup reads the index again.
     */
    void invalidateAll();
}
