package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Modifier;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AnnotationProperty;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An annotation as written, such as {@code @IsTest(SeeAllData=true)}. Once resolved it knows its
 * standard annotation type, and its parameters are bound to the type's properties, with the
 * defaults of the properties that were not written added.
 */
public class Annotation implements AstNode {
    private final Modifier.Annotation source;
    private final StandardAnnotationTypeInfo type;
    private final ImmutableList<AnnotationParameter> parameters;

    public Annotation(Modifier.Annotation x) {
        // Built with no type, so the annotation stays unresolved and validation reports it as
        // unknown.
        this(x, null);
    }

    Annotation(Modifier.Annotation x, StandardAnnotationTypeInfo type) {
        this.source = x;
        this.type = type;
        this.parameters = Annotations.createParameters(this, x.parameters, type);
    }

    Modifier.Annotation getSource() {
        return source;
    }

    /**
     * The name as written, without the {@code @}.
     */
    public String getName() {
        return source.name.getValue();
    }

    public boolean isResolved() {
        return type != null;
    }

    /**
     * The annotation type, or null while the annotation is unresolved or names no known annotation.
     */
    public StandardAnnotationTypeInfo getType() {
        return type;
    }

    public List<AnnotationParameter> getParameters() {
        return parameters;
    }

    /**
     * The parameter of the given property name, matched ignoring case, written or defaulted; null
     * when absent.
     */
    public AnnotationParameter getParameter(String name) {
        for (AnnotationParameter parameter : parameters) {
            // Case is ignored, so SeeAllData and seealldata find the same parameter; the first
            // match in list order wins.
            if (parameter.getName().equalsIgnoreCase(name)) {
                return parameter;
            }
        }
        return null;
    }

    @Override
    public Location getLoc() {
        return source.loc;
    }

    /**
     * An annotation is a value of the modifiers of its declaration and has no type of its own.
     */
    @Override
    public TypeInfo getDefiningType() {
        // Always throws; no caller may ask an annotation for a defining type.
        throw new UnexpectedCodePathException("an annotation has no defining type");
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Parameters are visited only when visit returns true; visitEnd always runs.
        if (visitor.visit(this, scope)) {
            for (AnnotationParameter parameter : parameters) {
                parameter.traverse(visitor, scope);
            }
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        validate(scope.getErrors());
    }

    /**
     * Reports an unknown annotation, unknown or repeated properties, values of the wrong type and
     * missing required properties.
     */
    void validate(Errors errors) {
        // With no type there are no properties to check against, so one error is reported and the
        // other checks are skipped.
        if (!isResolved()) {
            errors.markInvalid(this, I18nSupport.getLabel("annotation.unknown", getName()));
            return;
        }
        Set<String> seen = Sets.newHashSet();
        for (AnnotationParameter parameter : parameters) {
            // Defaults were not written in the source, so only written parameters are checked.
            if (parameter.isDefault()) {
                continue;
            }
            // An unknown property is reported each time it appears and never as a duplicate,
            // because this check comes first.
            if (parameter.getProperty() == null) {
                errors.markInvalid(parameter, I18nSupport.getLabel("annotation.property.unknown", parameter.getName(), type.getApexName()));
            } else if (!seen.add(parameter.getName().toLowerCase(Locale.ROOT))) {
                errors.markInvalid(parameter, I18nSupport.getLabel("annotation.property.duplicate", parameter.getName(), type.getApexName()));
            } else if (!parameter.hasValueOfType(parameter.getProperty().getType())) {
                errors.markInvalid(parameter, I18nSupport.getLabel("annotation.property.bad.type", parameter.getName(), type.getApexName(),
                                                                   parameter.getProperty().getType().name().toLowerCase(Locale.ROOT)));
            }
        }
        for (AnnotationProperty property : type.getProperties()) {
            // getParameter also finds defaulted parameters, so a required property is reported
            // only when it is neither written nor defaulted.
            if (property.isRequired() && getParameter(property.getName()) == null) {
                errors.markInvalid(this, I18nSupport.getLabel("annotation.property.required", type.getApexName(), property.getName()));
            }
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Nothing to write: the member that owns the modifiers writes them as its access flags.
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("name", getName())
            .add("resolved", isResolved())
            .add("parameters", parameters)
            .toString();
    }
}
