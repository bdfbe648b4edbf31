/*
 * Collects the declaration of one variable and each of its uses in a code unit by walking the tree
 * once with an anonymous visitor. Uses come from VariableExpression nodes and from the trailing
 * names of ReferenceExpression nodes. A LinkedHashSet drops locations found twice. Locations that
 * are not real are then filtered out, and the rest are sorted by start index.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.variable.Variable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Finds where a local variable or parameter is declared and used within one code unit.
 */
public final class ReferenceLocationsUtil {

    private ReferenceLocationsUtil() {
    }

    /**
     * The declaration and every use of the variable, once each, in source order. A local is
     * recognized by its name and its declaration's location, since every scope that sees it may
     * hold its own copy.
     */
    public static List<Location> getVariableReferenceLocations(CodeUnit codeUnit, Variable variable) {
        Set<Location> locations = new LinkedHashSet<>();
        // The declaration is added only when it has a real place in the source.
        if (Locations.isReal(variable.getLoc())) {
            locations.add(variable.getLoc());
        }
        codeUnit.getNode().traverse(new AstVisitor<NoopScope>() {
            @Override
            protected boolean defaultVisit() {
                return true;
            }

            @Override
            public void visitEnd(VariableExpression node, NoopScope scope) {
                if (isSame(node.getVariable(), variable)) {
                    // The name's location is preferred, so the range covers only the identifier
                    // and not a larger expression.
                    locations.add(node.getName() != null ? node.getName().getLoc() : node.getLoc());
                }
            }

            @Override
            public void visitEnd(ReferenceExpression node, NoopScope scope) {
                // The trailing names pair one-to-one with the resolved variables.
                List<Identifier> names = node.getNames();
                List<Variable> variables = node.getVariables();
                // Leading names with no resolved variable are skipped. For example, names [a, b,
                // c] with variables [vb, vc] give offset 1, so vb pairs with b. When there are
                // more variables than names the offset is negative and the loop does not run.
                int offset = names.size() - variables.size();
                for (int i = 0; i < variables.size() && offset >= 0; i++) {
                    if (isSame(variables.get(i), variable)) {
                        locations.add(names.get(offset + i).getLoc());
                    }
                }
            }
        }, NoopScope.get());
        List<Location> result = new ArrayList<>();
        for (Location location : locations) {
            if (Locations.isReal(location)) {
                result.add(location);
            }
        }
        // Sorting is needed because the set keeps traversal order, not source order.
        result.sort(Comparator.comparingInt(Location::getStartIndex));
        return result;
    }

    /**
     * Identity matches any variable. Otherwise both must be locals with the same name (ignoring
     * case), an equal declaration location and an equal defining type, so a non-local matches only
     * itself.
     */
    private static boolean isSame(Variable candidate, Variable variable) {
        if (candidate == variable) {
            return true;
        }
        return candidate != null
                && candidate.getMemberType() == Member.Type.LOCAL
                && variable.getMemberType() == Member.Type.LOCAL
                && candidate.getName() != null
                && candidate.getName().equalsIgnoreCase(variable.getName())
                && Objects.equals(candidate.getLoc(), variable.getLoc())
                && Objects.equals(candidate.getDefiningType(), variable.getDefiningType());
    }
}
