package apex.jorje.lsp.api.services;

import apex.jorje.semantic.symbol.member.Member;

import org.eclipse.lsp4j.MarkupContent;

/**
 * The documentation shown with a member in completions and hovers.
 */
public interface DocumentationService {

    /**
     * Markup content, so completions and hovers render the same text.
     */
    MarkupContent getDocumentation(Member member);
}
