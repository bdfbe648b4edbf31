/*
 * Pairs one referenced type with the location and ReferenceInfo of the reference, and accept
 * routes it to the visitor's typed overload. The ReferenceInfo has no getter here and is read only
 * by toString.
 */
package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A reference to a type, with how it is referenced.
 */
public final class TypedExternalDependency implements ExternalDependency {
    private final TypeInfo typeInfo;
    private final Location loc;
    private final ReferenceInfo referenceInfo;

    private TypedExternalDependency(TypeInfo typeInfo, Location loc, ReferenceInfo referenceInfo) {
        this.typeInfo = typeInfo;
        this.loc = loc;
        this.referenceInfo = referenceInfo;
    }

    public static TypedExternalDependency create(TypeInfo typeInfo, Location loc, ReferenceInfo referenceInfo) {
        return new TypedExternalDependency(typeInfo, loc, referenceInfo);
    }

    public TypeInfo getTypeInfo() {
        return typeInfo;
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
        // Joins the type's Apex name, ReferenceInfo's own toString and the location, separated by
        // a space and " at ".
        return typeInfo.getApexName() + " " + referenceInfo + " at " + loc;
    }
}
