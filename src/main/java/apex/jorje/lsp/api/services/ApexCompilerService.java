package apex.jorje.lsp.api.services;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.List;

/**
 * Compiles documents and source files for the server, up to the stage before emit, with the other
 * workspace types served by the symbol provider.
 */
public interface ApexCompilerService {

    /**
     * Other workspace types the document references come from the symbol provider, not from their
     * files.
     */
    CodeUnit compile(Document document);

    /**
     * Compiles the document and runs the visitor as the additional pass.
     */
    CodeUnit compile(Document document, AstVisitor<AdditionalPassScope> visitor);

    /**
     * Compiles the document under the given namespace.
     */
    CodeUnit compile(Document document, String namespace);

    List<CodeUnit> compile(List<SourceFile> sourceFiles);

    List<CodeUnit> compile(List<Document> documents, ParserEngine.HiddenTokenBehavior hiddenTokenBehavior);

    /**
     * @return a resolver usable outside a compile
     */
    SymbolResolver getSymbolResolver();

    /**
     * Lets the types of a unit compiled during the indexer's startup serve the following compiles.
     */
    void cacheCodeUnitForIndexerStartup(CodeUnit codeUnit);

    /**
     * Drops the units kept by cacheCodeUnitForIndexerStartup, so later compiles no longer see
     * them.
     */
    void clearIndexerStartupCache();

    void clearCache();
}
