/*
 * Builds a refactor code action that moves a selected expression into a constant named v1. The
 * action is offered only when ExtractUtil allows both extraction and constant extraction. It has
 * two edits: a declaration inserted just below the enclosing type's first line, and a replacement
 * of the expression's text with the constant name. The declaration is re-parsed from the source
 * between the scope's node offsets and typed with the expression's Apex type name. It is private
 * static final, or private final inside an inner type. A parse or location failure gives no action
 * and is sent as telemetry.
 */
package apex.jorje.lsp.impl.codeActions;

import apex.jorje.data.Identifiers;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.TypeRefBuilder;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.Modifier;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.CodeActionsUtil;
import apex.jorje.lsp.impl.utils.ExtractUtil;
import apex.jorje.lsp.impl.visitors.CodeActionScope;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Responsible for extracting expressions to constants. */
public class ExtractConstantHandler implements ExtractHandler {
  private static final Logger logger = LoggerFactory.getLogger(ExtractConstantHandler.class);
  private static final String EXTRACT_CONSTANT_KEY = "extract.constant";
  /**
   * Every extraction uses this same name, both in the declaration and in the replacement text.
   */
  private static final String CONSTANT_NAME = "v1";
  private static final List<Modifier> NEW_STATEMENT_MODIFIERS =
      ImmutableList.of(
          Modifier._PrivateModifier(Locations.NONE),
          Modifier._StaticModifier(Locations.NONE),
          Modifier._FinalModifier(Locations.NONE));
  /**
   * Used inside an inner type, where static is left out.
   */
  private static final List<Modifier> INNER_CLASS_STATEMENT_MODIFIERS =
      ImmutableList.of(
          Modifier._PrivateModifier(Locations.NONE),
          Modifier._FinalModifier(Locations.NONE));
  private final Expression node;
  private final CodeActionScope scope;
  private final TelemetryHandler telemetryHandler;

  public ExtractConstantHandler(Expression node, CodeActionScope scope) {
    this.node = node;
    this.scope = scope;
    this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
  }

  @Override
  public Optional<CodeAction> getCodeAction() {
    final String TELEMETRY_TITLE = "ExtractConstantHandler";
    TelemetryData telemetryData = new TelemetryData(TELEMETRY_TITLE);
    // Both checks must pass before any edits are built. Otherwise the method falls through to an
    // empty result.
    if (ExtractUtil.canExtract(node) && ExtractUtil.canExtractConstant(node)) {
      try {
        // The kind becomes refactor.extract.constant. The declaration edit comes first in the
        // list, followed by the replacement.
        return CodeActionsUtil.buildCodeAction(
            EXTRACT_CONSTANT_KEY,
            CodeActionKind.RefactorExtract + ".constant",
            node,
            ImmutableList.of(getNewStatementTextEdit(), getModifiedExpressionTextEdit()));
      } catch (BadLocationException | RecognitionException e) {
        final String ERROR_TITLE = "Exception thrown while getting extract constant code action";
        logger.error(ERROR_TITLE, e);
        telemetryData.addError(ERROR_TITLE, e);
        telemetryHandler.send(telemetryData);
      }
    }
    // Reached when the extract checks fail or when building an edit throws.
    return Optional.empty();
  }

  private TextEdit getNewStatementTextEdit() throws RecognitionException {
    Stmnt.VariableDeclStmnt declarationStatement = getNewVariableDeclaration();
    // The line of the defining type's location is used both as the insertion line and, minus one,
    // to read the indent.
    Location parentClassLoc = node.getDefiningType().getCodeUnitDetails().getLoc();
    String declarationStatementText =
        getNewExpressionStatementIndent(scope.getSource(), parentClassLoc)
            + PrinterUtil.get()
                .getFactory()
                .stmntPrinter()
                .print(declarationStatement, PrintContexts.standard())
            + "\n";
    return new TextEdit(
        new Range(
            new Position(parentClassLoc.getLine(), 0), new Position(parentClassLoc.getLine(), 0)),
        declarationStatementText);
  }

  private Stmnt.VariableDeclStmnt getNewVariableDeclaration() throws RecognitionException {
    // The expression is re-parsed from the source text between the node's start offset and its
    // exclusive end offset, rather than reused from the semantic node.
    Expr baseExpression =
        ExtractUtil.parse(
                scope
                    .getSource()
                    .substring(scope.getNodeStartOffset(), scope.getNodeEndOffset()))
            .expression();
    VariableDecl variableDecl =
        VariableDecl._VariableDecl(Identifiers.newIdentifier(CONSTANT_NAME), Optional.of(baseExpression));
    // The printer needs a VariableDeclStmnt, so the general Stmnt that the factory returns is cast
    // to it.
    return (Stmnt.VariableDeclStmnt) Stmnt._VariableDeclStmnt(
        VariableDecls._VariableDecls(
            getModifiers(), TypeRefBuilder.type(node.getType().getApexName()), ImmutableList.of(variableDecl)));
  }

  private String getNewExpressionStatementIndent(String source, Location parentLoc) {
    String indexing = "";
    int parentLine = parentLoc.getLine() - 1;
    // If the source is blank, the indent is the empty string.
    if (StringUtils.isNotBlank(source)) {
      // The CRLF pattern comes first so that a Windows line ending counts as one break and not
      // two.
      String[] textLines = source.split("\\r\\n|\\r|\\n");
      // The location line is 1-based, so subtracting one gives the array index of the class's own
      // line.
      String lineText = textLines[parentLine];
      // The limit of 2 splits only at the first letter, so parts[0] is the leading text before it.
      // For "    public class A {" the indent is four spaces plus one tab, and for a line that
      // starts with a letter it is just the tab.
      String[] parts = lineText.split("[A-Za-z]", 2);
      indexing = parts[0] + "	";
    }
    return indexing;
  }

  private TextEdit getModifiedExpressionTextEdit() throws BadLocationException {
    // Replaces exactly the extracted expression's range with the constant name. The range is built
    // from the node's offsets, line and column in the open document.
    return new TextEdit(
        apex.jorje.lsp.impl.utils.Locations.Ranges.from(
            scope.getDocument(),
            scope.getNodeStartOffset(),
            scope.getNodeEndOffset(),
            node.getLoc().getLine(),
            scope.getNodeColumn()),
        CONSTANT_NAME);
  }

  private List<Modifier> getModifiers() {
    // If the scope holds no node, the top-level modifiers with static are chosen.
    return scope.getNode().map(astNode -> TypeInfoUtil.isInnerType(astNode.getDefiningType())).orElse(false)
        ? INNER_CLASS_STATEMENT_MODIFIERS
        : NEW_STATEMENT_MODIFIERS;
  }
}
