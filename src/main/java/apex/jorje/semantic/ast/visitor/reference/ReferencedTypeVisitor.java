package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.semantic.symbol.type.FlowInterviewTypeInfo;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.StandardTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * Whether a referenced type counts as an external dependency: types built from Apex source,
 * sObjects, pages' components and flows do; built-in, primitive, type-argument and unresolved
 * types don't. A generic type counts as its root type.
 */
public final class ReferencedTypeVisitor extends TypeInfoVisitor.Default<Boolean> {
    /**
     * Holds no state, so one instance serves every caller.
     */
    private static final ReferencedTypeVisitor INSTANCE = new ReferencedTypeVisitor();

    private ReferencedTypeVisitor() {
    }

    public static ReferencedTypeVisitor get() {
        return INSTANCE;
    }

    @Override
    protected Boolean _default(TypeInfo type) {
        // Any kind of type without its own visit method here is not counted as a dependency.
        return false;
    }

    @Override
    public Boolean visit(StandardTypeInfo type) {
        // Counts only when the type is resolved and its code-unit details exist and report an Apex
        // source base; null details mean it does not count.
        return type.isResolved()
                && type.getCodeUnitDetails() != null
                && type.getCodeUnitDetails().isApexSourceBased();
    }

    @Override
    public Boolean visit(SObjectTypeInfo type) {
        return type.isResolved();
    }

    @Override
    public Boolean visit(VfComponentTypeInfo type) {
        return type.isResolved();
    }

    @Override
    public Boolean visit(FlowInterviewTypeInfo type) {
        return type.isResolved();
    }
}
