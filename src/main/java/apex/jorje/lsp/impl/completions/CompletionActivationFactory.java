package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.completions.triggers.TriggerValidationBasedCompletionActivationStrategy;

import org.eclipse.lsp4j.Position;

/**
 * Creates the strategies that decide whether, and with what, completion applies at a position.
 * Implemented by Guice's assisted inject.
 */
public interface CompletionActivationFactory {

    /**
     * Each call builds a new strategy bound to this document and position. Guice supplies the
     * other constructor arguments.
     */
    StringCompletionActivationStrategy createStringBasedStrategy(Document document, Position position);

    PrefixCompletionActivationStrategy createPrefixBasedStrategy(Document document, Position position);

    /**
     * The strategy's analyze() compiles the whole document, unlike the other two.
     */
    TriggerValidationBasedCompletionActivationStrategy createTriggerValidationBasedStrategy(Document document,
                                                                                         Position position);
}
