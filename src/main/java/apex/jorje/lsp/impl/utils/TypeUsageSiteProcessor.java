package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Receives each place where a type name is written.
 */
public interface TypeUsageSiteProcessor {
    /**
     * @param refName the name as written, e.g. "Outer.Inner"
     * @param apexType the type it denotes
     * @param location where the name is written
     */
    void processSite(String refName, TypeInfo apexType, Location location);
}
