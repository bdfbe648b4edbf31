/*
 * Adds one method parameter to the index database under its method, with its name, its modifiers
 * joined in lower case, and the type id of its declared type.
 */
package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexMethodParameter;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.Modifier;

import java.util.List;

public final class ParameterConverter {

    private final TypeIdConverter idConverter;

    public ParameterConverter(TypeIdConverter idConverter) {
        this.idConverter = idConverter;
    }

    void addParameter(Parameter parameter, IApexMethod method) {
        IApexMethodParameter methodParameter = idConverter.getIndex().getDb().createApexMethodParameter(method);

        // A null name leaves the parameter without a name instead of passing null to setName.
        String value = parameter.getName().getValue();
        if (value != null) {
            methodParameter.setName(value);
        }

        List<Modifier> modifiers = parameter.getModifierInfo().copy().getModifiers();
        methodParameter.setModifier(TypeInfoConverter.stringifyModifiers(modifiers));

        // Resolved through the same TypeIdConverter that fields and methods use, so every type
        // reference goes through one index lookup.
        IApexTypeId typeId = idConverter.getOrCreateTypeId(parameter.getType());
        methodParameter.setArgumentTypeId(typeId);
    }

}
