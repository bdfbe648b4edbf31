package apex.jorje.semantic.exception;

import apex.jorje.data.Location;
import apex.jorje.services.exception.CompilationException;

/**
 * An error found after parsing, while the tree is resolved, validated or emitted.
 */
public class SemanticException extends CompilationException {
    /**
     * The location may be Locations.NONE for errors that belong to no node.
     */
    public SemanticException(Location loc, String message) {
        super(loc, message);
    }
}
