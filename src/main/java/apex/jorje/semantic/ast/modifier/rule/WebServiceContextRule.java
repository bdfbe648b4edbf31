/*
 * Checks the types in a webService member: each parameter type and the return type of a method,
 * and the type of a field. One shared visitor judges each type, and every rejected type adds its
 * own node error. The visitor rejects Java-backed types, maps, flow interviews, Visualforce
 * component types, and modifier or annotation types. A generic type is checked itself and then
 * combined with the result for its type arguments, so a map nested anywhere fails the whole type.
 */
package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.FlowInterviewTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.JavaTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;
import apex.jorje.services.I18nSupport;

/**
 * The check of the webService keyword: every type in the signature of a webService method, and
 * the type of a webService field, must map to the service description; maps do not.
 */
public final class WebServiceContextRule implements AnnotationContextRule {
    private static final WebServiceContextRule INSTANCE = new WebServiceContextRule();
    /**
     * The visitor is built once and reused for every check. The anonymous class has no fields, so
     * sharing it is harmless.
     */
    private static final TypeInfoVisitor<Boolean> VISITOR = createVisitor();

    private WebServiceContextRule() {
    }

    public static WebServiceContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        MethodInfo method = ContextRules.method(context);
        if (method != null) {
            // Each parameter type is checked on its own, so a method with two bad parameters gets
            // two errors.
            method.getParameterTypes().forEach(type -> check(context, type));
            check(context, method.getReturnType());
        }
        // Both the method lookup and the field lookup run, and whichever one is present gets
        // checked.
        FieldInfo field = ContextRules.field(context);
        if (field != null) {
            check(context, field.getType());
        }
    }

    private static void check(AnnotationContext context, TypeInfo type) {
        if (!type.accept(VISITOR)) {
            context.addNodeError(I18nSupport.getLabel("webservice.type.not.allowed", type.getApexName()));
        }
    }

    /**
     * Whether a type is allowed in a webService signature.
     */
    public static TypeInfoVisitor<Boolean> createVisitor() {
        return new TypeInfoVisitor.Default<Boolean>() {
            @Override
            protected Boolean _default(TypeInfo type) {
                BasicType basicType = type.getBasicType();
                // This basic-type test also rejects maps and flow interviews that reach the
                // fallback instead of a dedicated visit overload.
                return basicType != BasicType.JAVA && basicType != BasicType.MAP && basicType != BasicType.FLOW_INTERVIEW;
            }

            @Override
            public Boolean visit(GenericTypeInfo type) {
                // For List<Map<String,String>>, the list passes the map test, but its Map argument
                // fails the fallback, so the whole type is rejected.
                return type.getBasicType() != BasicType.MAP && type.andArguments(this);
            }

            @Override
            public Boolean visit(VfComponentTypeInfo type) {
                return false;
            }

            @Override
            public Boolean visit(FlowInterviewTypeInfo type) {
                return false;
            }

            @Override
            public Boolean visit(JavaTypeInfo type) {
                return false;
            }

            @Override
            public Boolean visit(ModifierOrAnnotationTypeInfo type) {
                return false;
            }
        };
    }
}
