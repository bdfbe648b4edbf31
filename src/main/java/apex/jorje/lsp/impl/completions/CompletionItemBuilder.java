/*
 * Fluent builder for an LSP CompletionItem. The label is fixed in the constructor, and each setter
 * stores one field and returns the builder so calls can be chained. build() copies every stored
 * field into a new CompletionItem, and fields never set are passed on as null.
 */
package apex.jorje.lsp.impl.completions;

import java.util.List;

import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class CompletionItemBuilder {

    private final String label;
    private CompletionItemKind kind;
    private String detail;
    private Either<String, MarkupContent> documentation;
    private String sortText;
    private String filterText;
    private String insertText;
    private TextEdit textEdit;
    private List<TextEdit> additionalTextEdits;
    private Command command;
    private Object data;
    private InsertTextFormat insertTextFormat;

    public CompletionItemBuilder(String label) {
        this.label = label;
    }

    public CompletionItemBuilder kind(CompletionItemKind kind) {
        this.kind = kind;
        return this;
    }

    public CompletionItemBuilder detail(String detail) {
        this.detail = detail;
        return this;
    }

    /**
     * Plain text is stored as the left alternative and MarkupContent, in the next overload, as the
     * right. Whichever overload is called last wins.
     */
    public CompletionItemBuilder documentation(String documentation) {
        this.documentation = Either.forLeft(documentation);
        return this;
    }

    public CompletionItemBuilder documentation(MarkupContent documentation) {
        this.documentation = Either.forRight(documentation);
        return this;
    }

    public CompletionItemBuilder sortText(String sortText) {
        this.sortText = sortText;
        return this;
    }

    public CompletionItemBuilder filterText(String filterText) {
        this.filterText = filterText;
        return this;
    }

    public CompletionItemBuilder insertText(String insertText) {
        this.insertText = insertText;
        return this;
    }

    public CompletionItemBuilder insertTextFormat(InsertTextFormat insertTextFormat) {
        this.insertTextFormat = insertTextFormat;
        return this;
    }

    public CompletionItemBuilder textEdit(TextEdit textEdit) {
        this.textEdit = textEdit;
        return this;
    }

    /**
     * The list is kept as given and handed to the item in build(), not copied.
     */
    public CompletionItemBuilder additionalTextEdits(List<TextEdit> additionalTextEdits) {
        this.additionalTextEdits = additionalTextEdits;
        return this;
    }

    public CompletionItemBuilder command(Command command) {
        this.command = command;
        return this;
    }

    public CompletionItemBuilder data(Object data) {
        this.data = data;
        return this;
    }

    /**
     * Can be called more than once; each call makes a new item, but any list or object field is
     * the same reference in every item.
     */
    public CompletionItem build() {
        CompletionItem item = new CompletionItem();
        item.setLabel(label);
        item.setKind(kind);
        item.setDetail(detail);
        item.setDocumentation(documentation);
        item.setSortText(sortText);
        item.setFilterText(filterText);
        item.setInsertText(insertText);
        // The stored TextEdit is always wrapped as the plain TextEdit alternative of the Either,
        // even if textEdit() was never called, and the builder has no way to set the other
        // alternative.
        item.setTextEdit(Either.forLeft(textEdit));
        item.setAdditionalTextEdits(additionalTextEdits);
        item.setCommand(command);
        item.setData(data);
        item.setInsertTextFormat(insertTextFormat);
        return item;
    }
}
