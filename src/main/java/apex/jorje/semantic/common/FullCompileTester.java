/*
 * Drives an Apex compile inside tests. Callers queue source bodies and adjust parser, validation
 * and query settings through chained setters, then call one assert method. That method builds an
 * ApexCompiler from the queued sources and the shared symbol provider and access evaluator,
 * compiles to a stage, and checks the error list with Hamcrest matchers. Each completed compile
 * clears the queued sources, while settings persist. The success path can also pass each code
 * unit's emitted bytes to the ASM bytecode verifier.
 */
package apex.jorje.semantic.common;

import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilationInput;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.ValidationSettings;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;
import apex.jorje.semantic.compiler.sfdc.QueryValidator;
import apex.jorje.semantic.matchers.ErrorMatchers;
import apex.jorje.services.Version;
import apex.jorje.services.exception.CompilationException;
import apex.jorje.tools.bytecodeVerifier.AsmBytecodeVerifier;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreLists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class FullCompileTester {

  /**
   * Filled by the add methods and TestSourceFile.build, and emptied after each completed compile
   * in buildCompiler.
   */
  private final List<SourceFile> sources = new ArrayList<>();
  private final TestSymbolProvider symbolProvider;
  private final TestAccessEvaluator accessEvaluator;
  private QueryValidator queryValidator;
  private AstVisitor<AdditionalPassScope> additionalPass;
  /**
   * With ANONYMOUS, buildApexCompiler asserts that exactly one source is queued.
   */
  private ParserEngine.Type parserType = ParserEngine.Type.NAMED;
  private ParserEngine.HiddenTokenBehavior hiddenTokenBehavior;
  private ValidationSettings validationSettings;
  private AsmBytecodeVerifier verifier;

  /**
   * Defaults are a no-op query validator, no additional pass, ignored hidden tokens and server
   * compile settings.
   */
  public FullCompileTester() {
    symbolProvider = new TestSymbolProvider();
    accessEvaluator = new TestAccessEvaluator();
    queryValidator = new TestQueryValidators.Noop();
    additionalPass = null;
    hiddenTokenBehavior = ParserEngine.HiddenTokenBehavior.IGNORE;
    validationSettings = ValidationSettings.getServerCompileSettings();
    verifier = new AsmBytecodeVerifier();
  }

  /**
   * Stays in effect for all later compiles on this tester, since nothing in this class sets the
   * type back to NAMED.
   */
  public FullCompileTester setAnonymous() {
    this.parserType = ParserEngine.Type.ANONYMOUS;
    return this;
  }

  public FullCompileTester setAdditionalPass(AstVisitor<AdditionalPassScope> additionalPass) {
    this.additionalPass = additionalPass;
    return this;
  }

  /**
   * Only the Error validator type is accepted here, and it replaces the no-op default for every
   * later compile.
   */
  public FullCompileTester setQueryValidator(TestQueryValidators.Error queryValidator) {
    this.queryValidator = queryValidator;
    return this;
  }

  public FullCompileTester setValidationSettings(ValidationSettings validationSettings) {
    this.validationSettings = validationSettings;
    return this;
  }

  public FullCompileTester setHiddenTokenBehavior(
      ParserEngine.HiddenTokenBehavior hiddenTokenBehavior) {
    this.hiddenTokenBehavior = hiddenTokenBehavior;
    return this;
  }

  public TestAccessEvaluator getAccessEvaluator() {
    return accessEvaluator;
  }

  public TestSymbolProvider getSymbolProvider() {
    return symbolProvider;
  }

  /**
   * The returned builder queues its source only when build is called, so an abandoned builder adds
   * nothing.
   */
  public TestSourceFile startSource(String code) {
    return new TestSourceFile(code);
  }

  /**
   * Non-static so that build can append to the enclosing tester's sources list.
   */
  public class TestSourceFile {

    private final SourceFile.Builder builder;

    private TestSourceFile(String body) {
      builder = SourceFile.builder().setBody(body);
    }

    public TestSourceFile setVersion(Version version) {
      builder.setVersion(version);
      return this;
    }

    public TestSourceFile setTrusted(boolean isTrusted) {
      builder.setTrusted(isTrusted);
      return this;
    }

    public TestSourceFile setFileBased(boolean isFileBased) {
      builder.setFileBased(isFileBased);
      return this;
    }

    public TestSourceFile setNamespace(Namespace namespace) {
      builder.setNamespace(namespace);
      return this;
    }

    public TestSourceFile setAllPackageId(String allPackageId) {
      builder.setAllPackageId(allPackageId);
      return this;
    }

    /**
     * Returns the enclosing tester so a chain can go on to add more sources or assert.
     */
    public FullCompileTester build() {
      FullCompileTester.this.sources.add(builder.build());
      return FullCompileTester.this;
    }
  }

  public FullCompileTester addSources(String code) {
    sources.add(SourceFile.builder().setBody(code).build());
    return this;
  }

  public FullCompileTester addSourceFiles(SourceFile code) {
    sources.add(code);
    return this;
  }

  /**
   * Wraps the array as a list and delegates to the list overload.
   */
  public FullCompileTester addSourceFiles(SourceFile... codes) {
    return addSourceFiles(MoreLists.asImmutableList(codes));
  }

  public FullCompileTester addSourceFiles(List<SourceFile> codes) {
    sources.addAll(codes);
    return this;
  }

  /**
   * An empty array reaches the list overload and trips its non-empty assertion when assertions are
   * enabled.
   */
  public FullCompileTester addSources(String... codes) {
    addSources(MoreLists.asImmutableList(codes));
    return this;
  }

  public FullCompileTester addSources(List<String> codes) {
    assert !codes.isEmpty()
        : "sources was empty and if you want to test something should be non empty";
    // Each body becomes a SourceFile with only its body set, leaving version, namespace and the
    // other builder fields at their defaults.
    sources.addAll(codes.stream().map((code) -> SourceFile.builder().setBody(code).build()).collect(Collectors.toList()));
    return this;
  }

  public void assertSuccess() {
    compileAndAssertSuccess();
  }

  public ApexCompiler assertFailures(String failure) {
    ImmutableList<String> failures = ImmutableList.of(failure);
    return assertFailures(failures);
  }

  public ApexCompiler assertFailures(String... failures) {
    return assertFailures(MoreLists.asImmutableList(failures));
  }

  /**
   * Compiles through EMIT and requires at least one error before ErrorMatchers.containsErrors
   * checks the given messages. The compiler is returned so callers can inspect it further.
   */
  public ApexCompiler assertFailures(List<String> failures) {
    ApexCompiler compiler = buildCompiler(CompilerStage.EMIT);
    MatcherAssert.assertThat(
        "compile should NOT have been successful", compiler.getErrors(), Matchers.not(Matchers.empty()));
    MatcherAssert.assertThat(compiler.getErrors(),
        ErrorMatchers.containsErrors(failures));
    return compiler;
  }

  /**
   * Matchers.contains needs the errors to match these matchers one to one, in order and with the
   * same count; one extra or missing error fails the check.
   */
  @SafeVarargs
  public final void assertFailures(Matcher<CompilationException>... failures) {
    ApexCompiler compiler = buildCompiler(CompilerStage.EMIT);
    MatcherAssert.assertThat(
        "compile should NOT have been successful", compiler.getErrors(), Matchers.not(Matchers.empty()));
    MatcherAssert.assertThat(compiler.getErrors(), Matchers.contains(failures));
  }

  public void assertExceptions(CompilationException... failures) {
    assertExceptions(MoreLists.asImmutableList(failures));
  }

  /**
   * Matchers.is compares with equals, so the error list must equal the given list element by
   * element.
   */
  private void assertExceptions(List<CompilationException> failures) {
    ApexCompiler compiler = buildCompiler(CompilerStage.EMIT);
    MatcherAssert.assertThat(compiler.getErrors(), Matchers.is(failures));
  }

  /**
   * Compiles through EMIT and also verifies the bytecode.
   */
  public ApexCompiler compileAndAssertSuccess() {
    return compileAndAssertSuccess(CompilerStage.EMIT, true);
  }

  public ApexCompiler compileAndAssertSuccessNoBytecodeVerification() {
    return compileAndAssertSuccess(CompilerStage.EMIT, false);
  }

  /**
   * Fails unless the error list is empty. When shouldVerify is true, each code unit's output bytes
   * go to the verifier.
   */
  public ApexCompiler compileAndAssertSuccess(CompilerStage stage, boolean shouldVerify) {
    ApexCompiler compiler = buildCompiler(stage);
    MatcherAssert.assertThat(
        "compile should have been successful", compiler.getErrors(), Matchers.empty());

    if (shouldVerify) {
      for (CodeUnit unit : compiler.getCodeUnits()) {
        CompilationOutput co = unit.getOutput();
        verifier.verify(co.getBytes());
      }
    }
    return compiler;
  }

  /**
   * The clear comes after compile so that compile sees the queued sources, and the next assertion
   * then needs newly added ones.
   */
  private ApexCompiler buildCompiler(CompilerStage stage) {
    ApexCompiler compiler = buildApexCompiler();
    compiler.compile(stage);
    sources.clear();
    return compiler;
  }

  private ApexCompiler buildApexCompiler() {
    // Both checks run only when the JVM has assertions enabled.
    assert parserType == ParserEngine.Type.NAMED || sources.size() == 1 : "only one anonymous source is allowed";
    assert !sources.isEmpty() : "sources was empty and if you want to test something should be non empty";

    // The same symbol provider and access evaluator instances serve every compile, so setup done
    // through their getters carries over.
    CompilationInput input =
        new CompilationInput(
            sources,
            symbolProvider,
            accessEvaluator,
            queryValidator,
            additionalPass,
            NoopCompilerProgressCallback.get());

    return ApexCompiler.builder()
        .setInput(input)
        .setParserType(parserType)
        .setHiddenTokenBehavior(hiddenTokenBehavior)
        .setValidationSettings(validationSettings)
        .build();
  }
}
