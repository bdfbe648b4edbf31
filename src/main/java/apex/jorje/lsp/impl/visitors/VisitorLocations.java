package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;

/**
 * Offset tests shared by the visitors of this package.
 */
final class VisitorLocations {

    private VisitorLocations() {
    }

    /**
     * Whether a real location holds the offset, both ends included.
     */
    static boolean contains(Location loc, int offset) {
        // Example: a location 10..14 holds offsets 10 through 14, while 15 misses.
        return loc != null && Locations.isReal(loc) && offset >= loc.getStartIndex() && offset <= loc.getEndIndex();
    }
}
