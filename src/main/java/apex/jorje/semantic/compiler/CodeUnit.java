/*
 * Carries one source file through the compile lifecycle: parse builds the AST node, traverse,
 * validate and additionalValidate run visitors over it, and emit produces output and then drops
 * the node, keeping only its defining type and output. Every step routes failures into this unit's
 * own Errors. Compilation exceptions and stack overflows mark the unit invalid, while other
 * exceptions are rethrown only when no error has been recorded yet. getType and getOutput read
 * from the node while it exists and from the saved fields after emit. References are set by the
 * references pass and can be cleared, and reading them outside that window fails.
 */
package apex.jorje.semantic.compiler;

import apex.jorje.parser.impl.HiddenToken;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.ast.visitor.reference.ExternalDependency;
import apex.jorje.semantic.common.IdeCalled;
import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.parser.ParserOutput;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.exception.CompilationException;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ExecutionError;

import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents an apex file to be parsed and compiled
 */

public class CodeUnit {
    /**
     * Caps how many characters of the source body are included in log messages for unexpected
     * errors.
     */
    @VisibleForTesting
    static final int MAX_CLASS_LENGTH = 10_000;

    private static final Logger LOGGER = Logger.getLogger(CodeUnit.class.getName());

    // Configuration
    private final ParserEngine parser;
    private final Errors errors;
    /**
     * The logger can be injected; the public constructor supplies the class-wide LOGGER.
     */
    private final Logger logger;
    private final AstNodes nodeFactory;
    private final SourceFile source;

    // For emit
    private Compilation node;

    // For references
    private List<ExternalDependency> references;
    /**
     * Set together with references by the references pass; it stays null until then, and its
     * getter has no null check.
     */
    private Set<TypeInfo> referencesForErrorPropagation;

    // After emit
    private CompilationOutput compilationOutput;
    /**
     * Copied from the node during emit, when the node is dropped; before that, getType reads the
     * node directly.
     */
    private TypeInfo typeInfo;

    // After parse.
    private NavigableMap<Integer, HiddenToken> hiddenTokenMap;

    @SfdcCalled
    protected CodeUnit(ParserEngine parser, SourceFile source) {
        // Each unit gets its own fresh Errors, so error state is never shared between units.
        this(source, parser, Errors.createErrors(), AstNodes.get(), LOGGER);
    }

    //Useful for tests to cause perturbations in state to provoke error paths.
    @VisibleForTesting
    CodeUnit(SourceFile source, ParserEngine parser, Errors errors, AstNodes nodeFactory, Logger logger) {
        this.source = source;
        this.errors = errors;
        this.parser = parser;
        this.nodeFactory = nodeFactory;
        this.logger = logger;
    }

    @SfdcCalled
    public SourceFile getSourceFile() {
        return source;
    }

    @SfdcCalled
    public CompilationOutput getOutput() {
        // The node is null both before parse and after emit. Before parse this returns null; after
        // emit it returns the saved output, which is set only when emission ran without failing.
        if (node == null) {
            return compilationOutput;
        }

        return node.getOutput();
    }

    @SfdcCalled
    public Optional<CompilationOutput> getOutput(String bytecodeName) {
        // Check inner first in-case
        // outer class has same name
        CompilationOutput innerOutput = getOutput().getInnerOutputs().get(bytecodeName);
        // Inner outputs are checked first, by exact map key; only then is the unit's own bytecode
        // name compared, case-insensitively. So an inner output with the same name wins over the
        // outer class.
        if (innerOutput != null) {
            return Optional.of(innerOutput);
        }

        if (getType().getBytecodeName().equalsIgnoreCase(bytecodeName)) {
            return Optional.of(getOutput());
        }

        return Optional.empty();
    }

    public TypeInfo getType() {
        if (node == null) {
            return typeInfo;
        }

        return node.getDefiningType();
    }

    void parse(ParserEngine.HiddenTokenBehavior hiddenTokensBehavior) {
        // Defaults the SOQL parser type to NEW.
        parse(hiddenTokensBehavior, ParserEngine.SoqlParserType.NEW);
    }

    void parse(ParserEngine.HiddenTokenBehavior hiddenTokensBehavior, ParserEngine.SoqlParserType soqlParserType) {
        // Any failure from unexpected location prevents any further actions
        try {
            // Parse errors are recorded without stopping, and the node is still built from the
            // parser's unit, so a unit with syntax errors keeps a node.
            final ParserOutput output = parser.parse(source, hiddenTokensBehavior, soqlParserType);

            errors.addAll(output.getParseErrors());
            hiddenTokenMap = output.getHiddenTokenMap();
            node = nodeFactory.create(errors, source, null, output.getUnit());
        } catch (CompilationException x) {
            handleCompilationException(x);
        } catch (ExecutionError x) {
            //Handle a stack overflow wrapped in an ExecutionError, rethrow any other.
            if (!(x.getCause() instanceof StackOverflowError)) {
                throw x;
            }
            // A stack overflow wrapped in ExecutionError is recorded the same way as a direct
            // StackOverflowError; any other ExecutionError cause is rethrown above.
            errors.markInvalid(I18nSupport.getLabel("expression.too.long"));
        } catch (StackOverflowError x) {
            errors.markInvalid(I18nSupport.getLabel("expression.too.long"));
        } catch (Exception x) {
            // The log includes at most MAX_CLASS_LENGTH characters of the body; the exception is
            // rethrown only when nothing has been recorded in errors yet.
            logger.log(Level.INFO, "unexpected error during apex parsing:\n" + getTruncatedStringForLogging(), x);
            //if there is any errors we've already logged, don't let it stop us.
            if (errors.isEmpty()) {
                throw x;
            }
        }

        // Every failure path above leaves the node null, so it is replaced with
        // Compilation.INVALID; later passes can then call it without a null check.
        if (node == null) {
            node = Compilation.INVALID;
        }
    }

    <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        try {
            // Needs parse to have run, and emit not to have run yet, since emit sets the node to
            // null.
            node.traverse(visitor, scope);
        } catch (CompilationException x) {
            handleCompilationException(x);
        } catch (StackOverflowError x) {
            errors.markInvalid(I18nSupport.getLabel("expression.too.long"));
        } catch (Exception x) {
            logger.log(Level.INFO, "unexpected error during apex " + visitor.getClass().getSimpleName() + ":\n" + getTruncatedStringForLogging(), x);
            //if there is any errors we've already logged, don't let it stop us.
            if (errors.isEmpty()) {
                throw x;
            }
        }
    }

    void validate(SymbolResolver symbols, ValidationSettings settings) {
        try {
            // Each call builds a new ValidationScope over the same symbols, writing into this
            // unit's errors.
            node.validate(symbols, new ValidationScope(symbols, errors, settings));
        } catch (CompilationException x) {
            handleCompilationException(x);
        } catch (StackOverflowError x) {
            errors.markInvalid(I18nSupport.getLabel("expression.too.long"));
        } catch (Exception x) {
            //if there is any errors we've already logged, don't let it stop us.
            if (errors.isEmpty()) {
                throw x;
            }
        }
    }

    void emit(Emitter emitter) {
        // Only emit this compilation if there are no errors
        if (errors.isEmpty()) {
            try {
                node.emit(emitter);
                compilationOutput = node.getOutput();
            } catch (CompilationException x) {
                // Clearing the emitter on any failure discards partially emitted state, so it does
                // not leak into the next unit; ApexCompiler checks that the emitter is empty when
                // the run ends.
                emitter.clear();
                handleCompilationException(x);
            } catch (StackOverflowError x) {
                emitter.clear();
                errors.markInvalid(I18nSupport.getLabel("expression.too.long"));
            } catch (Exception x) {
                emitter.clear();
                logger.log(Level.INFO, "unexpected error during apex emit:\n" + getTruncatedStringForLogging(), x);
                //if there is any errors we've already logged, don't let it stop us.
                if (errors.isEmpty()) {
                    throw x;
                }
            }
        }

        // The node is released whether or not emission ran, keeping its defining type so getType
        // keeps working afterwards.
        if (node != null) {
            this.typeInfo = node.getDefiningType();
            // Mark node as garbage collectable, keeping its defining type and the emitted output.
            node = null;
        }
    }

    public void additionalValidate(AstVisitor<AdditionalPassScope> visitor) {
        try {
            // Uses a fresh AdditionalPassScope that writes into this unit's errors.
            node.traverse(visitor, new AdditionalPassScope(errors));
        } catch (CompilationException x) {
            handleCompilationException(x);
        } catch (StackOverflowError x) {
            errors.markInvalid(I18nSupport.getLabel("expression.too.long"));
        } catch (Exception x) {
            logger.log(Level.INFO, "unexpected error during apex additional validate:\n" + getTruncatedStringForLogging(), x);
            //if there is any errors we've already logged, don't let it stop us.
            if (errors.isEmpty()) {
                throw x;
            }
        }
    }

    private void handleCompilationException(CompilationException x) {
        // The node is marked invalid once; the exception itself is recorded only if errors are
        // still empty after the node has been marked.
        if (!errors.isInvalid(node)) {
            errors.markInvalid(node);
        }

        if (errors.isEmpty()) {
            errors.markInvalid(x);
        }
    }

    private String getTruncatedStringForLogging() {
        String classBody = getSourceFile().getBody();
        // For a 12,000-character body, this yields "Class body hit character limit 10000 "
        // followed by the first 10,000 characters; bodies of 10,000 characters or fewer are logged
        // whole.
        String truncatedBody =
                classBody.length()
                        > MAX_CLASS_LENGTH ?
                        "Class body hit character limit " + MAX_CLASS_LENGTH + " " + classBody.substring(0, MAX_CLASS_LENGTH) : classBody;

        return truncatedBody;
    }

    public Errors getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return Objects.toString(source);
    }

    @SfdcCalled
    public List<ExternalDependency> getReferences() {
        Preconditions.checkNotNull(references, "Code unit references not yet resolved or already cleared!");

        return references;
    }

    public void setReferences(List<ExternalDependency> references) {
        // Null is rejected, so references can be emptied only through clearReferences.
        Preconditions.checkNotNull(references);
        this.references = references;
    }

    /**
     * Clear the set of code unit references so they may be garbage collected.
     */
    @SfdcCalled
    public void clearReferences() {
        references = null;
    }

    @SfdcCalled
    @IdeCalled
    public Compilation getNode() {
        return node;
    }

    @SfdcCalled
    public String getName() {
        TypeInfo type = getType();

        // Uses the resolved type's name when one exists; otherwise, as before parse or when the
        // type is unresolved, it falls back to the source file's known name.
        return (type != null && type.isResolved()) ? type.getCodeUnitDetails().getName() : source.getKnownName();
    }

    @SfdcCalled
    public Namespace getNamespace() {
        return source.getNamespace();
    }

    @SfdcCalled
    public Set<TypeInfo> getReferencesForErrorPropagation() {
        return referencesForErrorPropagation;
    }

    void setReferencesForErrorPropagation(Set<TypeInfo> referencesForErrorPropagation) {
        this.referencesForErrorPropagation = referencesForErrorPropagation;
    }

    @IdeCalled
    public NavigableMap<Integer, HiddenToken> getHiddenTokenMap() {
        return hiddenTokenMap;
    }
}
