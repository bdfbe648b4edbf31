/*
 * Records a reference to an artefact known only by a string name, tagged with its kind and
 * location, and accept routes it to the visitor's untyped overload. The kind has no getter and
 * appears only in toString.
 */
package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.data.Location;

/**
 * A reference to a non-Apex artefact named by a string, such as a static resource.
 */
public final class UntypedExternalDependency implements ExternalDependency {
    private final DependencyType dependencyType;
    private final Location loc;
    private final String name;

    private UntypedExternalDependency(DependencyType dependencyType, Location loc, String name) {
        this.dependencyType = dependencyType;
        this.loc = loc;
        this.name = name;
    }

    /**
     * Stores its three arguments exactly as given, with no checks on the name or kind.
     */
    public static UntypedExternalDependency create(DependencyType dependencyType, Location loc, String name) {
        return new UntypedExternalDependency(dependencyType, loc, name);
    }

    public String getName() {
        return name;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public <R> R accept(ExternalDependencyVisitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // The kind prints as its constant name, so a static resource reference prints as
        // STATIC_RESOURCE_NAME, then the name, then " at " and the location.
        return dependencyType + " " + name + " at " + loc;
    }

    /**
     * The kinds of artefact a name can denote.
     */
    public enum DependencyType {
        LIGHTNING_WEB_COMPONENT_NAME,
        STATIC_RESOURCE_NAME,
        CAPABILITY_TYPE_NAME
    }
}
