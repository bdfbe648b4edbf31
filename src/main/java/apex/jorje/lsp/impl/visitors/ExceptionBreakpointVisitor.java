/*
 * Finds the classes of a unit that extend the built-in exception type by walking their superclass
 * chains, and records them in a map sorted by bytecode name.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the exception classes of a unit, inner ones included: each one's bytecode name mapped
 * to its Apex name, the label a debugger shows.
 */
public class ExceptionBreakpointVisitor extends AstVisitor<AdditionalPassScope> {
    /**
     * Caps how many ancestors are checked, so even a chain that loops or runs very deep ends with
     * false.
     */
    private static final int MAX_DEPTH = 64;

    private final Map<String, String> userDefinedExceptions = new TreeMap<>();

    public Map<String, String> getUserDefinedExceptions() {
        return userDefinedExceptions;
    }

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {
        TypeInfo type = node.getDefiningType();
        // visit returns true below, so inner classes are also visited and added.
        if (isException(type)) {
            userDefinedExceptions.put(type.getBytecodeName(), type.getApexName());
        }
        return true;
    }

    private static boolean isException(TypeInfo type) {
        TypeInfo current = type.parents().superType();
        // The walk starts at the superclass, so the type itself is never compared; a class counts
        // only when some ancestor is equivalent to the exception type.
        for (int depth = 0; current != null && depth < MAX_DEPTH; depth++) {
            if (TypeInfoEquivalence.isEquivalent(current, TypeInfos.EXCEPTION)) {
                return true;
            }
            current = current.parents().superType();
        }
        return false;
    }
}
