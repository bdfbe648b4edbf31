/*
 * Walks a user class or interface and gives a ParentTableVisitor the declaration first, then each
 * parent written in source paired with the type it resolved to. The walk stops as soon as the
 * visitor returns false. The written parents come from the code unit details, and the resolved
 * ones from the type's parent table.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.parent.ParentTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Pairs the parents a class or interface names in source with the types they resolved to.
 */
public final class ParentTableUtil {

    private ParentTableUtil() {
    }

    /**
     * Visits the class, then its super class, then its interfaces in declaration order.
     */
    public static void walkUserClassParentTable(UserClass node, ParentTableVisitor visitor) {
        TypeInfo type = node.getDefiningType();
        // The visitor sees the declaration even when the defining type is null; only the parent
        // walk is skipped then. The cast selects the Compilation overload of visit.
        if (!visitor.visit((Compilation) node) || type == null) {
            return;
        }
        ParentTable parents = type.parents();
        Optional<TypeRef> superTypeRef = type.getCodeUnitDetails().getSuperTypeRef();
        // The super class is skipped, without stopping the walk, when either the written reference
        // or the resolved type is missing; the interfaces are still visited.
        if (superTypeRef.isPresent() && parents.superType() != null
                && !visitor.visit(superTypeRef.get(), parents.superType())) {
            return;
        }
        walkInterfaces(type, visitor);
    }

    /**
     * Visits the interface, then the interfaces it extends.
     */
    public static void walkInterfaceParentTable(UserInterface node, ParentTableVisitor visitor) {
        TypeInfo type = node.getDefiningType();
        if (!visitor.visit((Compilation) node) || type == null) {
            return;
        }
        walkInterfaces(type, visitor);
    }

    private static void walkInterfaces(TypeInfo type, ParentTableVisitor visitor) {
        List<TypeRef> interfaceRefs = type.getCodeUnitDetails().getInterfaceTypeRefs();
        List<TypeInfo> interfaces = new ArrayList<>(type.parents().immediateInterfaces());
        // Written and resolved interfaces are paired by position and cut to the shorter list. For
        // example, three written references and two resolved types visit only the first two pairs.
        for (int i = 0; i < Math.min(interfaceRefs.size(), interfaces.size()); i++) {
            if (!visitor.visit(interfaceRefs.get(i), interfaces.get(i))) {
                return;
            }
        }
    }
}
