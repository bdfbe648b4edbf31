package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.FlowInterviewTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.InternalTypeInfo;
import apex.jorje.semantic.symbol.type.JavaTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;
import apex.jorje.services.I18nSupport;

/**
 * The parameters and the return value of a RemoteAction method travel as serialized data, so
 * each must be a type the page can send or receive.
 */
public final class RemoteActionContextRule implements AnnotationContextRule {
    private static final RemoteActionContextRule INSTANCE = new RemoteActionContextRule();

    private RemoteActionContextRule() {
    }

    public static RemoteActionContextRule get() {
        return INSTANCE;
    }

    @Override
    public void validate(AnnotationContext context, ModifierGroup modifiers) {
        MethodInfo method = ContextRules.method(context);
        // Elements that are not methods have no signature to check.
        if (method == null) {
            return;
        }
        AccessEvaluator accessEvaluator = context.getSymbols().getAccessEvaluator();
        // One parameter visitor serves every parameter. Each failing parameter adds its own error,
        // so two bad parameters give two errors.
        TypeInfoVisitor<Boolean> parameterVisitor = createParameterVisitor(accessEvaluator);
        for (TypeInfo type : method.getParameterTypes()) {
            if (!type.accept(parameterVisitor)) {
                context.addNodeError(I18nSupport.getLabel("annotation.remote.action.parameter.type", type.getApexName()));
            }
        }
        TypeInfo returnType = method.getReturnType();
        // The return visitor differs from the parameter one: it accepts global Visualforce
        // components and refuses types that only have a deserializer.
        if (!returnType.accept(createReturnVisitor(accessEvaluator))) {
            context.addNodeError(I18nSupport.getLabel("annotation.remote.action.return.type", returnType.getApexName()));
        }
    }

    /**
     * Whether a type may be a RemoteAction parameter: it must be deserializable from the request.
     */
    public static TypeInfoVisitor<Boolean> createParameterVisitor(AccessEvaluator accessEvaluator) {
        return new RemoteActionTypeVisitor(accessEvaluator, true);
    }

    /**
     * Whether a type may be a RemoteAction return type: it must be serializable to the response.
     */
    public static TypeInfoVisitor<Boolean> createReturnVisitor(AccessEvaluator accessEvaluator) {
        return new RemoteActionTypeVisitor(accessEvaluator, false);
    }

    private static final class RemoteActionTypeVisitor extends TypeInfoVisitor.Default<Boolean> {
        private final AccessEvaluator accessEvaluator;
        /**
         * Chooses the direction: true for data coming in as a parameter, false for data going out
         * as a return value.
         */
        private final boolean isParameter;

        RemoteActionTypeVisitor(AccessEvaluator accessEvaluator, boolean isParameter) {
            this.accessEvaluator = accessEvaluator;
            this.isParameter = isParameter;
        }

        /**
         * User types, sObjects and primitives are plain data.
         */
        @Override
        protected Boolean _default(TypeInfo type) {
            // Anything not backed by Java passes as plain data.
            return type.getBasicType() != BasicType.JAVA;
        }

        @Override
        public Boolean visit(GenericTypeInfo type) {
            // Judged by its type arguments through this same visitor, so the parameter or return
            // direction carries into nested types.
            return type.andArguments(this);
        }

        /**
         * A built-in type qualifies when it is plain data or when it is declared to support remote
         * actions; a parameter may also be one that has a deserializer.
         */
        @Override
        public Boolean visit(InternalTypeInfo type) {
            BasicType basicType = type.getBasicType();
            // Primitives, Object, SObject and void always pass, whatever the direction.
            if (ContextRules.PRIMITIVES.contains(basicType) || basicType == BasicType.OBJECT
                || basicType == BasicType.SOBJECT || basicType == BasicType.VOID) {
                return true;
            }
            // A deserializer only reads incoming data, so it qualifies a parameter but never a
            // return type.
            return accessEvaluator.hasRemoteAction(type) || (isParameter && accessEvaluator.hasConnectDeserializer(type));
        }

        @Override
        public Boolean visit(VfComponentTypeInfo type) {
            // A component can only be sent out, never received, and only when it is global.
            return !isParameter && accessEvaluator.isGlobalComponent(type);
        }

        @Override
        public Boolean visit(FlowInterviewTypeInfo type) {
            // Flow interviews, Java types and modifier or annotation types never qualify in either
            // direction.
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
    }
}
