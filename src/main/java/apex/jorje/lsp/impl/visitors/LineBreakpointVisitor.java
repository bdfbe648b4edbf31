/*
 * Walks a compiled code unit and, for each statement kind overridden below, records the line the
 * statement sits on, grouped by the bytecode name of the type that defines it. Because
 * defaultVisit and every statement visit return true, the walk reaches statements nested in
 * methods, blocks, loop bodies and inner types, and a compound statement records its own line as
 * well as its children's. Lines pile up in one map for the life of the instance, so walking a
 * second unit with the same visitor merges its lines into the first. Callers read the map through
 * getLineNumberMapping once the walk is over.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.statement.BreakStatement;
import apex.jorje.semantic.ast.statement.ContinueStatement;
import apex.jorje.semantic.ast.statement.DmlDeleteStatement;
import apex.jorje.semantic.ast.statement.DmlInsertStatement;
import apex.jorje.semantic.ast.statement.DmlMergeStatement;
import apex.jorje.semantic.ast.statement.DmlUndeleteStatement;
import apex.jorje.semantic.ast.statement.DmlUpdateStatement;
import apex.jorje.semantic.ast.statement.DmlUpsertStatement;
import apex.jorje.semantic.ast.statement.DoLoopStatement;
import apex.jorje.semantic.ast.statement.ExpressionStatement;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.IfBlockStatement;
import apex.jorje.semantic.ast.statement.ReturnStatement;
import apex.jorje.semantic.ast.statement.RunAsBlockStatement;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.statement.SwitchStatement;
import apex.jorje.semantic.ast.statement.ThrowStatement;
import apex.jorje.semantic.ast.statement.VariableDeclarationStatements;
import apex.jorje.semantic.ast.statement.WhileLoopStatement;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects the lines a debugger can stop on: for each type of the unit, keyed by its bytecode name,
 * the sorted lines of its executable statements.
 */
public class LineBreakpointVisitor extends AstVisitor<AdditionalPassScope> {
    private final Map<String, TreeSet<Integer>> lineNumberMapping = new TreeMap<>();

    /**
     * Hands out the live map rather than a copy, so later walks or changes by the caller show
     * through.
     */
    public Map<String, TreeSet<Integer>> getLineNumberMapping() {
        return lineNumberMapping;
    }

    /**
     * Returning true for nodes with no specific override, such as methods and blocks, makes the
     * walk descend into them; without it, statements inside method bodies would never be visited.
     */
    @Override
    protected boolean defaultVisit() {
        return true;
    }

    @Override public boolean visit(BreakStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(ContinueStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(DmlDeleteStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(DmlInsertStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(DmlMergeStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(DmlUndeleteStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(DmlUpdateStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(DmlUpsertStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(DoLoopStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(ExpressionStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(ForEachStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(ForLoopStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(IfBlockStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(ReturnStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(RunAsBlockStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(SwitchStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(ThrowStatement node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(VariableDeclarationStatements node, AdditionalPassScope scope) { return add(node); }
    @Override public boolean visit(WhileLoopStatement node, AdditionalPassScope scope) { return add(node); }

    private boolean add(Statement node) {
        Location loc = node.getLoc();
        TypeInfo type = node.getDefiningType();
        if (Locations.isReal(loc) && type != null) {
            // computeIfAbsent creates the set on the first line seen for a type and reuses it for
            // every later line.
            lineNumberMapping.computeIfAbsent(type.getBytecodeName(), key -> new TreeSet<>()).add(loc.getLine());
        }
        return true;
    }
}
