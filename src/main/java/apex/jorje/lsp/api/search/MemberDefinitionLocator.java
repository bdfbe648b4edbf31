package apex.jorje.lsp.api.search;

import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.net.URI;
import java.util.Optional;

import org.eclipse.lsp4j.Location;

/**
 * Finds the declaration of a member or a type in the file at a URI.
 */
public interface MemberDefinitionLocator {

    /**
     * Empty when the file at the URI holds no declaration of the member; the type overload works
     * the same way.
     */
    Optional<Location> locate(Member member, URI uri);

    Optional<Location> locate(TypeInfo type, URI uri);
}
