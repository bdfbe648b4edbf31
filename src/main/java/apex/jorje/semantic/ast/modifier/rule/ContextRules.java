/*
 * The context rules use these helpers to narrow a context to its method or field by the context's
 * runtime class and to read annotation properties as booleans. The checks report signature errors
 * on the declaration node, not on its modifiers. The two type sets decide which parameter types
 * FutureContextRule accepts.
 */
package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.Annotation;
import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Shared reads of the context rules.
 */
final class ContextRules {
    /**
     * FutureContextRule accepts enums by their unit type, since they are not in this set.
     */
    static final Set<BasicType> PRIMITIVES = Sets.immutableEnumSet(
        BasicType.STRING, BasicType.ID, BasicType.BLOB, BasicType.BOOLEAN, BasicType.DECIMAL, BasicType.CURRENCY,
        BasicType.DOUBLE, BasicType.INTEGER, BasicType.LONG, BasicType.DATE, BasicType.DATE_TIME, BasicType.TIME);
    /**
     * For these containers, storability is decided by their type arguments, not by the container
     * itself.
     */
    static final Set<BasicType> COLLECTIONS = Sets.immutableEnumSet(BasicType.LIST, BasicType.SET, BasicType.MAP);

    private ContextRules() {
    }

    /**
     * The annotated method, or null when the declaration is not a method or constructor.
     */
    static MethodInfo method(AnnotationContext context) {
        // Constructors also have a MethodContext, so they pass here too, and checks that must
        // exempt them test isConstructor.
        return context instanceof MethodContext ? ((MethodContext) context).getMethodInfo() : null;
    }

    /**
     * The annotated field or property, or null.
     */
    static FieldInfo field(AnnotationContext context) {
        return context instanceof FieldContext ? ((FieldContext) context).getFieldInfo() : null;
    }

    static boolean isVoid(TypeInfo type) {
        return type.getBasicType() == BasicType.VOID;
    }

    static boolean isTypeElement(Element element) {
        return element == Element.CLASS || element == Element.INTERFACE || element == Element.ENUM;
    }

    /**
     * The written or defaulted value of a property of an annotation of the group, or null.
     */
    static AnnotationParameter parameter(ModifierGroup modifiers, StandardAnnotationTypeInfo type, String property) {
        Annotation annotation = modifiers.get(type);
        return annotation == null ? null : annotation.getParameter(property);
    }

    static boolean isTrue(ModifierGroup modifiers, StandardAnnotationTypeInfo type, String property) {
        AnnotationParameter parameter = parameter(modifiers, type, property);
        // Boolean.parseBoolean ignores case and gives false for null or any other text: "TRUE" is
        // true, and "yes" is false.
        return parameter != null && Boolean.parseBoolean(parameter.getValueAsString());
    }

    /**
     * Reports when the method has parameters.
     */
    static void checkNoParameters(AnnotationContext context, MethodInfo method, StandardAnnotationTypeInfo annotation) {
        // Reported on the node, so the error points at the method signature.
        if (!method.getParameterTypes().isEmpty()) {
            context.addNodeError(I18nSupport.getLabel("annotation.method.parameters.not.allowed", annotation.getApexName()));
        }
    }

    /**
     * Reports when the method returns a value.
     */
    static void checkReturnsVoid(AnnotationContext context, MethodInfo method, StandardAnnotationTypeInfo annotation) {
        // Constructors have no declared result, so their return type is never checked.
        if (!method.isConstructor() && !isVoid(method.getReturnType())) {
            context.addNodeError(I18nSupport.getLabel("annotation.method.must.return.void", annotation.getApexName()));
        }
    }
}
