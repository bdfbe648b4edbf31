/*
 * Wraps each source file of the input in a code unit, hands the units to a stage processor that
 * drives them up to a requested compiler stage, and keeps the resulting list for lookups, error
 * collection and reference maps. While a run is in progress the same object acts as the compiler
 * service: attachSource and attachCodeUnit add units mid-run, and attached sources are brought up
 * to the processor's current stage before returning. It also holds per-compiler caches that all
 * units share: the canonical generic type maps and the web service, remote action and deprecation
 * visitors. compile may run once per instance, and the list-based accessors need it to have run
 * first.
 */
package apex.jorje.semantic.compiler;

import apex.jorje.semantic.ast.modifier.rule.IsTypeDeprecated;
import apex.jorje.semantic.ast.modifier.rule.RemoteActionContextRule;
import apex.jorje.semantic.ast.modifier.rule.WebServiceContextRule;
import apex.jorje.semantic.ast.visitor.reference.ExternalDependency;
import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;
import apex.jorje.services.exception.CompilationException;

import com.google.common.base.Equivalence;
import com.google.common.collect.MoreLists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Compiles a set of Apex source files into code units.
 */

public class ApexCompiler implements Compiler, CompilerService {
    // Configuration
    private final CompilationInput input;
    /**
     * originalParser parses the initial source files and additionalParser parses sources attached
     * later; the builder sets both to the NAMED parser, and only setParserType changes
     * originalParser.
     */
    private final ParserEngine originalParser;
    private final ParserEngine additionalParser;
    private final CompilerContext compilerContext;
    private final CompilerStageProcessor processor;
    /**
     * Created empty here and returned by reference through the getter, so every user of this
     * compiler shares the same map.
     */
    private final Map<Equivalence.Wrapper<TypeInfo>, GenericTypeInfo> canonicalGenerics;
    private final Map<Equivalence.Wrapper<TypeInfo>, GenericTypeInfo> canonicalGenericsForQueryResultList;
    private final TypeInfoVisitor<Boolean> webServiceVisitor;
    private final TypeInfoVisitor<Boolean> remoteActionParameterVisitor;
    private final TypeInfoVisitor<Boolean> remoteActionReturnVisitor;
    /**
     * Keyed by the type's all-package id and filled lazily by getIsDeprecatedVisitor, so one
     * visitor exists per package id.
     */
    private final Map<String, TypeInfoVisitor<Boolean>> isDeprecatedVisitor;
    private final ParserEngine.HiddenTokenBehavior hiddenTokenBehavior;
    private final ValidationSettings validationSettings;

    /**
     * Null until compile runs; then holds the initial units in input order, followed by any units
     * attached during the run.
     */
    private List<CodeUnit> allUnits;

    private ApexCompiler(Builder builder) {
        input = builder.input;
        originalParser = builder.parser;
        additionalParser = builder.additionalParser;
        hiddenTokenBehavior = builder.hiddenTokenBehavior;
        validationSettings = builder.validationSettings;

        canonicalGenerics = new HashMap<>();
        canonicalGenericsForQueryResultList = new HashMap<>();
        webServiceVisitor = WebServiceContextRule.createVisitor();
        // Both remote action visitors are built from the input's access evaluator, so the input
        // must be non-null at construction.
        remoteActionParameterVisitor = RemoteActionContextRule.createParameterVisitor(input.getAccessEvaluator());
        remoteActionReturnVisitor = RemoteActionContextRule.createReturnVisitor(input.getAccessEvaluator());
        // The context receives this compiler, and the processor is built on that context, so the
        // context must exist before the processor.
        compilerContext = new CompilerContext(this);
        processor = new CompilerStageProcessor(compilerContext);
        isDeprecatedVisitor = new HashMap<>();
    }

    public static Builder builder() {
        return new Builder();
    }

    public CompilationInput getInput() {
        return input;
    }

    public CompilerContext getCompilerContext() {
        return compilerContext;
    }

    /**
     * Compiles the input specified when this compiler was created by traversing
     * the ast (if it was parsed successfully) using all added
     * {@link AstVisitor visitors}.
     */
    @Override
    public List<CodeUnit> compile() {
        // Runs every stage up to and including EMIT.
        return compile(CompilerStage.EMIT);
    }

    /**
     * Compiles the input specified when this compiler was created by traversing
     * the ast (if it was parsed successfully) using all added
     * {@link AstVisitor visitors} until the specified {@link CompilerStage}.
     */
    public List<CodeUnit> compile(CompilerStage stage) {
        // Guards against a second compile on the same instance when assertions are on; without
        // them, the existing unit list would be replaced.
        assert allUnits == null;
        allUnits = new ArrayList<>(input.getSourceFiles().size());
        for (SourceFile sourceFile : input.getSourceFiles()) {
            // Every initial unit uses originalParser; units added later through attachSource use
            // additionalParser instead.
            allUnits.add(new CodeUnit(originalParser, sourceFile));
        }

        processor.addUnits(allUnits);
        processor.processToStage(stage);
        // After processing, the shared emitter must hold nothing. EmitOperation resets its code
        // unit in a finally block, and CodeUnit.emit clears the emitter when emission fails.
        compilerContext.getEmitter().assertEmpty();
        return allUnits;
    }

    @Override
    public TypeInfo attachCodeUnit(SymbolResolver symbolResolver, CodeUnit codeUnit) {
        // The unit is appended and its types are registered without running any stage on it, so it
        // must already carry output for the inner-output loop below.
        allUnits.add(codeUnit);
        symbolResolver.add(codeUnit.getType());
        // make sure we add inner output types to the table
        for (CompilationOutput innerOutput : codeUnit.getOutput().getInnerOutputs().values()) {
            symbolResolver.add(innerOutput.getType());
        }
        return codeUnit.getType();
    }

    @Override
    public TypeInfo attachSource(SymbolResolver symbolResolver, SourceFile sourceFile, String fullNameLower) {
        CodeUnit newCodeUnit = new CodeUnit(additionalParser, sourceFile);
        // The new unit goes both into allUnits, for lookups and errors, and into the processor, so
        // that it takes part in the stages.
        allUnits.add(newCodeUnit);
        processor.addUnit(newCodeUnit);

        CompilerStage currentStage = processor.getCurrentStage();
        // Re-running to the current stage advances only what lags behind, which brings the newly
        // added unit level with the others before its type is returned.
        processor.processToStage(currentStage);

        // Errors are propagated across units only once the run is at EMIT and every unit has been
        // emitted; the access evaluator's hammer flag is passed along.
        if (currentStage == CompilerStage.EMIT && processor.allUnitsEmitted()) {
            ErrorPropagator.get().propagateErrors(allUnits, input.getAccessEvaluator().isHammer());
        }

        // A name without '$' is a top-level type and is returned straight from the new unit; a
        // name such as "outer$inner" is looked up in the resolver, which the unit's processing has
        // filled.
        return (fullNameLower.lastIndexOf('$') == -1) ? newCodeUnit.getType() : symbolResolver.get(fullNameLower);
    }

    @Override
    public Map<Equivalence.Wrapper<TypeInfo>, GenericTypeInfo> getCanonicalGenerics() {
        return canonicalGenerics;
    }

    @Override
    public Map<Equivalence.Wrapper<TypeInfo>, GenericTypeInfo> getCanonicalGenericsForQueryResultList() {
        return canonicalGenericsForQueryResultList;
    }

    @Override
    public TypeInfoVisitor<Boolean> getWebServiceVisitor() {
        return webServiceVisitor;
    }

    @Override
    public TypeInfoVisitor<Boolean> getRemoteActionParameterVisitor() {
        return remoteActionParameterVisitor;
    }

    @Override
    public TypeInfoVisitor<Boolean> getRemoteActionReturnVisitor() {
        return remoteActionReturnVisitor;
    }

    @Override
    public TypeInfoVisitor<Boolean> getIsDeprecatedVisitor(TypeInfo type) {
        // The first request for a package id creates an IsTypeDeprecated visitor from that id;
        // later types with the same id reuse it.
        return isDeprecatedVisitor.computeIfAbsent(
                type.getCodeUnitDetails().getAllPackageId(),
                IsTypeDeprecated::new);
    }

    @Override
    @SfdcCalled
    public CodeUnit getCodeUnit(TypeInfo typeInfo) {
        // Inner types are mapped to their top-level type first, because units are matched by their
        // top-level type by identity. A linear scan returns null when no unit defines that type.
        TypeInfo topLevelType = TypeInfoUtil.getTopLevel(typeInfo);
        for (CodeUnit unit : allUnits) {
            if (unit.getType() == topLevelType) {
                return unit;
            }
        }
        return null;
    }

    @SfdcCalled
    public List<CodeUnit> getCodeUnits() {
        return allUnits;
    }

    public List<CompilationOutput> compileThrowErrors() {
        // Compiles to EMIT, then throws the first recorded error; otherwise returns each unit's
        // output in unit order as an immutable list. Since it calls compile, it cannot follow an
        // earlier compile on the same instance.
        List<CodeUnit> units = compile();
        throwErrorsIfAny();

        return units.stream().map(CodeUnit::getOutput).collect(MoreLists.toImmutableList(units.size()));
    }

    public List<CompilationException> getErrors() {
        // The total is computed first so that the immutable list is presized; with no units,
        // reduce yields nothing and the size is 0. For example, units with 2, 0 and 1 errors give
        // a size of 3, and the list keeps unit order, then each unit's own order.
        int size = allUnits.stream()
                .mapToInt(u -> u.getErrors().get().size())
                .reduce((x, y) -> x + y)
                .orElse(0);

        return allUnits.stream()
                .map(u -> u.getErrors().get())
                .flatMap(Collection::stream)
                .collect(MoreLists.toImmutableList(size));
    }

    @SfdcCalled
    public void throwErrorsIfAny() {
        List<CompilationException> errors = getErrors();
        if (!errors.isEmpty()) {
            // Only the first error is thrown; the rest stay available through getErrors.
            throw errors.get(0);
        }
    }

    public Map<String, List<ExternalDependency>> getReferences() {
        // CodeUnit.getReferences fails when references were never set or were cleared, so this
        // needs the references pass to have run on every unit. Collectors.toMap throws
        // IllegalStateException if two units share an Apex name.
        return allUnits.stream()
                .filter(u -> !u.getReferences().isEmpty())
                .collect(Collectors.toMap(u -> u.getType().getApexName(), CodeUnit::getReferences));
    }

    ParserEngine.HiddenTokenBehavior getHiddenTokenBehavior() {
        return hiddenTokenBehavior;
    }

    ValidationSettings getValidationSettings() {
        return validationSettings;
    }

    public static class Builder {
        private final ParserEngine additionalParser;
        private CompilationInput input;
        private ParserEngine parser;
        private ParserEngine.HiddenTokenBehavior hiddenTokenBehavior;
        private ValidationSettings validationSettings;

        private Builder() {
            // additionalParser is fixed at construction, and parser starts as the same engine
            // until setParserType replaces it.
            additionalParser = ParserEngine.get(ParserEngine.Type.NAMED);
            parser = additionalParser;
            hiddenTokenBehavior = ParserEngine.HiddenTokenBehavior.IGNORE;
            validationSettings = ValidationSettings.getServerCompileSettings();
        }

        public ApexCompiler build() {
            // With assertions off, a missing input instead fails in the constructor, on
            // input.getAccessEvaluator().
            assert input != null : "Cannot build compiler without inputs";

            return new ApexCompiler(this);
        }

        public Builder setInput(CompilationInput input) {
            this.input = input;
            return this;
        }

        public Builder setParserType(ParserEngine.Type parserType) {
            // Affects only the parser used for the initial source files; attached sources keep the
            // NAMED parser.
            parser = ParserEngine.get(parserType);
            return this;
        }

        public Builder setHiddenTokenBehavior(ParserEngine.HiddenTokenBehavior hiddenTokenBehavior) {
            this.hiddenTokenBehavior = hiddenTokenBehavior;
            return this;
        }

        public Builder setValidationSettings(ValidationSettings validationSettings) {
            this.validationSettings = validationSettings;
            return this;
        }
    }
}
