/*
 * Renames one local variable or parameter inside the current document and checks the new name
 * first. Each reference location the reference search finds in this unit becomes a replacement by
 * the new name. The same request supplies both the document URI for the edits and the name being
 * checked. The conflict check walks the unit's syntax tree once. A scope records every declaration
 * together with the chain of blocks around it. The renamed declaration is then compared with each
 * declaration that already uses the new name.
 */
package apex.jorje.lsp.impl.rename;

import apex.common.base.Result;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.ReferenceLocationsUtil;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Renames a local variable or a parameter within the file that declares it.
 */
public class LocalRenameHandler implements RenameHandler {

    /**
     * The local being renamed; its name and the start offset of its location pick out its
     * declaration among those the conflict check collects.
     */
    private final LocalInfo local;
    private final CodeUnit codeUnit;
    private final RenameParams renameParams;

    LocalRenameHandler(LocalInfo local, CodeUnit codeUnit, RenameParams renameParams) {
        this.local = local;
        this.codeUnit = codeUnit;
        this.renameParams = renameParams;
    }

    @Override
    public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
        URI uri = URI.create(renameParams.getTextDocument().getUri());
        // All locations come from the reference search over this one unit, so every edit targets
        // the request's document; each replaces that range with the new name.
        List<TextEdit> edits = ReferenceLocationsUtil.getVariableReferenceLocations(codeUnit, local).stream()
            .map(loc -> new TextEdit(Locations.from(uri, loc).getRange(), renameParams.getNewName()))
            .collect(Collectors.toList());
        // A single document edit whose identifier has a null version, so no specific document
        // version is claimed.
        return ImmutableList.of(Either.forLeft(new TextDocumentEdit(
            new VersionedTextDocumentIdentifier(renameParams.getTextDocument().getUri(), null), edits)));
    }

    @Override
    public Optional<String> canBeRenamed() {
        // An empty result raises no objection, so no check on the local itself happens before
        // renaming.
        return Optional.empty();
    }

    @Override
    public Optional<String> isIdentifierNameInvalid() {
        // The new name is checked under the variable rules in the context of the local's defining
        // type, and the validator's error text is passed back unchanged.
        Result<Void> result = IdentifierValidator.get()
            .validate(local.getDefiningType(), renameParams.getNewName(), IdentifierValidator.Type.VARIABLE, false, false);
        return result.hasError() ? Optional.of(result.getError()) : Optional.empty();
    }

    /**
     * Another local or parameter of the new name, ignoring case, conflicts when the compiler would
     * refuse both in the same method: in the same block, or in an enclosing block before the
     * renamed one, or in a nested block after it.
     */
    @Override
    public Optional<String> getConflictError() {
        String newName = renameParams.getNewName();
        // A change of case only cannot clash, since every comparison below ignores case; without a
        // syntax tree there is nothing to compare against.
        if (newName.equalsIgnoreCase(local.getName()) || codeUnit.getNode() == null) {
            return Optional.empty();
        }
        DeclarationScope scope = new DeclarationScope();
        // Returning true from the default visit lets the traversal reach every node, so the
        // scope's push and pop callbacks run for all methods, blocks, loops and catch clauses.
        codeUnit.getNode().traverse(new AstVisitor<DeclarationScope>() {
            @Override
            protected boolean defaultVisit() {
                return true;
            }
        }, scope);
        // The renamed declaration is matched by name and by the start offset of the local's
        // location, which tells apart locals of the same name in other methods or blocks.
        Optional<Declaration> renamed = scope.declarations.stream()
            .filter(d -> d.name.equalsIgnoreCase(local.getName()) && d.start == local.getLoc().getStartIndex())
            .findFirst();
        // If no recorded declaration matches the local, no conflict is reported.
        if (!renamed.isPresent()) {
            return Optional.empty();
        }
        // The renamed declaration cannot be among these, because an equal name was already handled
        // by the case-only check.
        boolean conflict = scope.declarations.stream()
            .filter(d -> d.name.equalsIgnoreCase(newName))
            .anyMatch(d -> conflicts(renamed.get(), d));
        return conflict ? Optional.of(I18nSupport.getLabel("variable.already.exists", newName)) : Optional.empty();
    }

    /**
     * Example: a method body declares a, then opens a nested block that declares b. Renaming b to
     * a finds a's chain to be a shorter prefix of b's with an earlier start, so this is a
     * conflict. An a in a sibling block shares no prefix, so it passes.
     */
    private static boolean conflicts(Declaration renamed, Declaration other) {
        if (isPrefix(other.scopes, renamed.scopes)) {
            return other.scopes.size() == renamed.scopes.size() || other.start < renamed.start;
        }
        // Otherwise the other declaration must sit in a block nested inside the renamed one's, and
        // it clashes only when it starts after the renamed declaration.
        return isPrefix(renamed.scopes, other.scopes) && renamed.start < other.start;
    }

    private static boolean isPrefix(List<AstNode> prefix, List<AstNode> scopes) {
        // An empty chain never counts as a prefix, so declarations recorded outside any method
        // never conflict with anything.
        if (prefix.isEmpty() || prefix.size() > scopes.size()) {
            return false;
        }
        for (int i = 0; i < prefix.size(); i++) {
            // Blocks are compared by node identity, because every chain holds the same tree nodes
            // the traversal visited.
            if (prefix.get(i) != scopes.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A recorded local or parameter: its name, the start offset of its name's location, and a copy
     * of the enclosing chain taken when it was declared.
     */
    private static final class Declaration {
        private final String name;
        private final int start;
        private final List<AstNode> scopes;

        Declaration(String name, int start, List<AstNode> scopes) {
            this.name = name;
            this.start = start;
            this.scopes = scopes;
        }
    }

    /**
     * Records every local and parameter with the chain of blocks that hold it, outermost first.
     */
    private static final class DeclarationScope extends Scope {
        /**
         * The open methods, blocks, loops and catch clauses, outermost first; every push has a
         * matching pop, so the deque follows the traversal's current nesting.
         */
        private final Deque<AstNode> scopes = new ArrayDeque<>();
        private final List<Declaration> declarations = new ArrayList<>();

        private void open(AstNode node) {
            scopes.addLast(node);
        }

        private void close() {
            scopes.pollLast();
        }

        private void declare(LocalInfo local) {
            // Locals without a name or a location are skipped, because they could not be matched
            // by offset.
            if (local != null && local.getName() != null && local.getLoc() != null) {
                // The chain is copied because the deque keeps changing as the traversal moves on.
                declarations.add(new Declaration(local.getName(), local.getLoc().getStartIndex(), new ArrayList<>(scopes)));
            }
        }

        @Override
        public void push(Method node) {
            // The method opens the outermost scope and its parameters are recorded inside it, so a
            // parameter acts as an enclosing declaration for every local in the body.
            open(node);
            for (Parameter parameter : node.getMethodInfo().getParameters()) {
                declarations.add(new Declaration(parameter.getName().getValue(),
                    parameter.getName().getLoc().getStartIndex(), new ArrayList<>(scopes)));
            }
        }

        @Override
        public void pop(Method node) {
            close();
        }

        @Override
        public void push(BlockStatement node) {
            open(node);
        }

        @Override
        public void pop(BlockStatement node) {
            close();
        }

        @Override
        public void push(ForLoopStatement node) {
            // Loops open their own scope, so declarations visited inside a loop are kept apart
            // from sibling code.
            open(node);
        }

        @Override
        public void pop(ForLoopStatement node) {
            close();
        }

        @Override
        public void push(ForEachStatement node) {
            open(node);
        }

        @Override
        public void pop(ForEachStatement node) {
            close();
        }

        @Override
        public void push(CatchBlockStatement node) {
            // The scope opens before the catch variable is recorded, so that variable belongs to
            // the catch block and not to the code around the try.
            open(node);
            declare(node.getVariable());
        }

        @Override
        public void pop(CatchBlockStatement node) {
            close();
        }

        @Override
        public void push(VariableDeclaration node) {
            // Plain declarations open no scope; they belong to whatever block is currently open.
            declare(node.getLocalInfo());
        }
    }
}
