/*
 * Computes the field table of a reified generic type. It finds the root unreified type, maps the
 * root's type parameters to this type's actual arguments, and copies each root field with its name
 * and modifiers unchanged, its type passed through that map, and the reified type as its defining
 * type. The input must be a type asGenericType accepts.
 */
package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.type.common.ArgumentTypeInfoConverter;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;

import com.google.common.base.Equivalence;

import java.util.Map;

/**
 * Builds the field table of a reified generic type from its root's fields, with type parameters
 * replaced by the actual arguments (see ReifiedMethodsInitializer).
 */
class ReifiedFieldsInitializer implements Initializer<FieldTable, TypeInfo> {
    @Override
    public FieldTable get(TypeInfo inputType) {
        GenericTypeInfo type = GenericTypeInfoUtil.asGenericType(inputType);
        TypeInfo root = type.getRootUnreifiedType();
        // Keys are equivalence wrappers, so a field type matches a parameter by type equivalence
        // rather than by equals.
        Map<Equivalence.Wrapper<TypeInfo>, TypeInfo> resolution = ArgumentTypeInfoConverter.getResolutionMap(type, root);
        FieldTable fields = new StandardFieldTable();
        for (FieldInfo field : root.fields().all()) {
            fields.add(StandardFieldInfo.builder()
                .setName(field.getName())
                .setModifiers(field.getModifiers())
                .setDefiningType(type)
                .setType(ArgumentTypeInfoConverter.convertType(resolution, field.getType()))
                .build());
        }
        // The table is resolved once, after every field has been added.
        return fields.resolve();
    }
}
