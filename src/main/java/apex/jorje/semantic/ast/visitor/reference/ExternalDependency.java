package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.data.Location;

/**
 * An edge from a code unit to something outside it: another type, or a named non-Apex artefact.
 */
public interface ExternalDependency {
    /** Where the unit makes the reference. */
    Location getLoc();

    <R> R accept(ExternalDependencyVisitor<R> visitor);

    /**
     * One method per kind of dependency.
     */
    interface ExternalDependencyVisitor<R> {
        /**
         * Adding a kind of dependency adds a method here, which every visitor must then implement.
         */
        R visit(TypedExternalDependency dependency);

        R visit(UntypedExternalDependency dependency);
    }
}
