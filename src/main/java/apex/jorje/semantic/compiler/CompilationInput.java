/*
 * Bundles the fixed inputs of one compile: the source files and the host-supplied collaborators
 * that supply symbols, judge access and report progress. Each value is set once in the constructor
 * and read back through getters; the compiler context reads the progress callback and
 * additional-pass visitor, and the standard resolver reads the symbol provider and access
 * evaluator. Only the source list is copied; every other reference is kept exactly as passed.
 */
package apex.jorje.semantic.compiler;

import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.CompilerProgressCallback;
import apex.jorje.semantic.compiler.sfdc.QueryValidator;
import apex.jorje.semantic.compiler.sfdc.SymbolProvider;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * What a compile works on: the sources and the host's providers. The additional-pass visitor may
 * be null.
 */
public class CompilationInput {
    private final List<SourceFile> sourceFiles;
    private final SymbolProvider symbolProvider;
    private final AccessEvaluator accessEvaluator;
    private final QueryValidator queryValidator;
    private final AstVisitor<AdditionalPassScope> additionalPassVisitor;
    private final CompilerProgressCallback compilerProgressCallback;

    public CompilationInput(List<SourceFile> sourceFiles, SymbolProvider symbolProvider,
                            AccessEvaluator accessEvaluator, QueryValidator queryValidator,
                            AstVisitor<AdditionalPassScope> additionalPassVisitor,
                            CompilerProgressCallback compilerProgressCallback) {
        // ImmutableList.copyOf snapshots the caller's list, so later changes to it do not reach
        // the compile and the returned list cannot be modified; a null list or a null entry throws
        // NullPointerException.
        this.sourceFiles = ImmutableList.copyOf(sourceFiles);
        this.symbolProvider = symbolProvider;
        this.accessEvaluator = accessEvaluator;
        this.queryValidator = queryValidator;
        this.additionalPassVisitor = additionalPassVisitor;
        this.compilerProgressCallback = compilerProgressCallback;
    }

    public List<SourceFile> getSourceFiles() {
        return sourceFiles;
    }

    public SymbolProvider getSymbolProvider() {
        return symbolProvider;
    }

    public AccessEvaluator getAccessEvaluator() {
        return accessEvaluator;
    }

    public AstVisitor<AdditionalPassScope> getAdditionalPassVisitor() {
        return additionalPassVisitor;
    }

    public CompilerProgressCallback getCompilerProgressCallback() {
        return compilerProgressCallback;
    }
}
