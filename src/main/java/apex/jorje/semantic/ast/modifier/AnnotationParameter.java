package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AnnotationProperty;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

/**
 * One {@code name=value} pair of an annotation, bound to its property once the annotation is
 * resolved. A parameter filled in from the property's default is marked {@link #isDefault()} and
 * has no real location.
 */
public class AnnotationParameter implements AstNode {
    private final Annotation annotation;
    private final AnnotationProperty property;
    private final String name;
    private final Location loc;
    private final Object value;
    private final boolean isDefault;

    /**
     * @param property the bound property, or null while unresolved or when no property has the name
     * @param value a Boolean, an Integer or a String
     */
    AnnotationParameter(Annotation annotation, AnnotationProperty property, String name, Location loc, Object value,
                        boolean isDefault) {
        this.annotation = annotation;
        this.property = property;
        // Name, location and value are required, so a default carries Locations.NONE rather than
        // null. The annotation and the property are not checked here, and the property stays null
        // when the parameter is unbound.
        this.name = Preconditions.checkNotNull(name);
        this.loc = Preconditions.checkNotNull(loc);
        this.value = Preconditions.checkNotNull(value);
        this.isDefault = isDefault;
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    public AnnotationProperty getProperty() {
        return property;
    }

    /**
     * The property name as written, or the property's own name for a default.
     */
    public String getName() {
        return name;
    }

    /**
     * The type of the annotation, or null while it is unresolved.
     */
    public TypeInfo getAnnotationType() {
        return annotation.getType();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getValueAsString() {
        return String.valueOf(value);
    }

    public String getStringValue() {
        return getValueAsString();
    }

    /**
     * The value as an integer, or null when it is not one.
     */
    public Integer getIntegerValue() {
        // An Integer is returned as it is; anything else is trimmed and parsed as a decimal int.
        // For example, " 42 " gives 42, while "4.2", "true" or "3000000000" (beyond int range)
        // give null.
        return value instanceof Integer ? (Integer) value : Ints.tryParse(getValueAsString().trim());
    }

    /**
     * Whether the value can be read as the given property type: a boolean is true or false in any
     * case, an integer is a decimal number, and a string is any quoted text.
     */
    boolean hasValueOfType(AnnotationProperty.Type type) {
        switch (type) {
            case BOOLEAN:
                // Text is compared ignoring case but not trimmed, so "TRUE" passes and " true"
                // does not, unlike the integer case.
                return value instanceof Boolean
                    || "true".equalsIgnoreCase(getValueAsString()) || "false".equalsIgnoreCase(getValueAsString());
            case INTEGER:
                return getIntegerValue() != null;
            // Any other type needs a String value, so a true or false literal never satisfies a
            // string property.
            default:
                return value instanceof String;
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * A parameter belongs to the modifiers of its declaration and has no type of its own.
     */
    @Override
    public TypeInfo getDefiningType() {
        // Callers must not ask a parameter for its defining type; it always throws.
        throw new UnexpectedCodePathException("an annotation parameter has no defining type");
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // A parameter has no children, so whatever visit returns, visitEnd always follows.
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    /**
     * Nothing to do alone: the annotation checks its parameters, since it knows the siblings and
     * the required properties, and the property rules need the annotated declaration.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
    }

    @Override
    public void emit(Emitter emitter) {
        // Nothing to write: the member that owns the modifiers writes them as its access flags.
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("name", name)
            .add("value", value)
            .add("default", isDefault)
            .toString();
    }
}
