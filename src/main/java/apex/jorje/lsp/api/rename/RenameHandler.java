package apex.jorje.lsp.api.rename;

import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Renames one kind of symbol. The checks return the message to show when the rename is refused.
 */
public interface RenameHandler {

    /**
     * An empty Optional means the check passed; a present value is the message that refuses the
     * rename.
     */
    Optional<String> canBeRenamed();

    /**
     * Same convention, applied to the requested new name.
     */
    Optional<String> isIdentifierNameInvalid();

    Optional<String> getConflictError();

    /**
     * @return one edit per file that declares or uses the symbol
     */
    List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges();
}
