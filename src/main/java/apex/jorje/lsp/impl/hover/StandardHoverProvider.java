/*
 * Answers hover requests by compiling the requested document with a ReferenceSourceVisitor aimed
 * at the cursor offset and rendering what the visitor finds. The symbol is either a TypeInfo or a
 * Member; both get their signature text from StandardDocumentationService, and only members also
 * get documentation from DocumentationService. A missing document, no symbol at the cursor or a
 * position outside the text all yield the same empty hover.
 */
package apex.jorje.lsp.impl.hover;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.hover.HoverProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.services.DocumentationService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.services.StandardDocumentationService;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.visitors.ReferenceSourceVisitor;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Inject;

import java.net.URI;
import java.util.Optional;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.MarkupKind;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the signature of the symbol under the cursor in an Apex code block, followed by its
 * documentation comment. A hover with empty contents when there is no symbol there (the protocol
 * needs contents in every hover).
 */
public class StandardHoverProvider implements HoverProvider {

    private static final Logger logger = LoggerFactory.getLogger(StandardHoverProvider.class);

    private final ApexDocumentService documentService;
    private final ApexCompilerService compilerService;
    private final DocumentationService documentationService;

    @Inject
    public StandardHoverProvider(ApexDocumentService documentService, ApexCompilerService compilerService,
                                 DocumentationService documentationService) {
        this.documentService = documentService;
        this.compilerService = compilerService;
        this.documentationService = documentationService;
    }

    private static Hover empty() {
        // Markdown content with an empty string, returned in each no-result case.
        return new Hover(new MarkupContent(MarkupKind.MARKDOWN, ""));
    }

    @Override
    public Hover provideHover(TextDocumentPositionParams params) {
        Optional<Document> doc = documentService.retrieve(URI.create(params.getTextDocument().getUri()));
        if (!doc.isPresent()) {
            return empty();
        }
        try {
            // The cursor position becomes a character offset; a position outside the text throws
            // BadLocationException, caught below.
            ReferenceSourceVisitor visitor = new ReferenceSourceVisitor(Locations.getOffset(doc.get(), params.getPosition()));
            // The visitor records the symbol at the offset while the compiler walks the code.
            compilerService.compile(doc.get(), visitor);
            Optional<Either<TypeInfo, Member>> symbol = visitor.getSymbol();
            if (!symbol.isPresent()) {
                return empty();
            }
            StringBuilder text = new StringBuilder("```apex\n")
                .append(StandardDocumentationService.getSymbolText(symbol.get()))
                .append("\n```");
            // Only the Member side of the Either gets documentation; a type shows just its
            // signature.
            if (symbol.get().isRight()) {
                String documentation = documentationService.getDocumentation(symbol.get().getRight()).getValue();
                // A null or empty documentation value adds nothing, leaving the bare code block.
                if (documentation != null && !documentation.isEmpty()) {
                    text.append("\n\n").append(documentation);
                }
            }
            return new Hover(new MarkupContent(MarkupKind.MARKDOWN, text.toString()));
        } catch (BadLocationException ble) {
            // Logged as an error, and the client still gets the empty hover.
            logger.error("Encountered a bad location while providing hover", ble);
            return empty();
        }
    }
}
