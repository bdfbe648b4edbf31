package apex.jorje.semantic.common.util;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.services.Version;

/**
 * Finds the API version a node is compiled at: the version of the code unit that defines it.
 */
public final class VersionUtil {
    private VersionUtil() {
    }

    public static Version get(AstNode node) {
        // The node must have a defining type with code unit details. The version is that unit's,
        // not one of the node's own.
        return node.getDefiningType().getCodeUnitDetails().getVersion();
    }
}
