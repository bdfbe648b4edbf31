/*
 * Records a compiler MethodInfo as a method of a given type in the index database, with its source
 * location, name, modifiers, parameters, constructor and test flags, and return type id.
 */
package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.Modifier;
import apex.jorje.semantic.symbol.member.method.MethodInfo;

import java.util.List;

public final class MethodConverter {

    private final TypeIdConverter idConverter;
    private final ParameterConverter parameterConverter;

    public MethodConverter(TypeIdConverter idConverter, ParameterConverter parameterConverter) {
        this.idConverter = idConverter;
        this.parameterConverter = parameterConverter;
    }

    public void addMethod(MethodInfo methodInfo, IApexType definingType) {
        IApexMethod method = idConverter.getIndex().getDb().createApexMethod(definingType, methodInfo.getLoc());
        method.setMethodName(methodInfo.getName());

        List<Modifier> modifiers = methodInfo.getModifiers().copy().getModifiers();
        method.setModifiers(TypeInfoConverter.stringifyModifiers(modifiers));

        // The method record has to exist before this loop because each parameter is created
        // against it; parameters are added in the order getParameters yields them.
        for (Parameter parameter : methodInfo.getParameters()) {
            parameterConverter.addParameter(parameter, method);
        }

        if (methodInfo.isConstructor()) {
            method.setIsConstructor();
        }

        // The test flag is read from the method's modifier info directly, not from the stringified
        // modifiers.
        if (methodInfo.getModifiers().isTest()) {
            method.setIsTest();
        }

        IApexTypeId returnType = idConverter.getOrCreateTypeId(methodInfo.getReturnType());

        method.setReturnType(returnType);
    }

}
