/*
 * Turns a compiler FieldInfo into a field record in the index database, attached to its owning
 * type. addField picks an SObject or a plain Apex field, copies the name, the lower-cased
 * modifiers and the member type, and resolves the field's type through the shared TypeIdConverter.
 * SObject fields also get a primary-key flag and a category that is derived from the field's type
 * name.
 */
package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.api.db.interfaces.IApexField;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.db.nddb.NdSObjectField;
import apex.jorje.semantic.ast.modifier.Modifier;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableSet;

import java.util.List;

final class FieldConverter {

    private final TypeIdConverter idConverter;

    private static final String ID_FIELD_NAME = "id";

    /**
     * Type names, compared in lower case, that count as plain values; any other type name is
     * treated as a reference to another object.
     */
    private static final ImmutableSet<String> predefinedApexTypes = ImmutableSet
            .of(
                    "blob",
                    "boolean",
                    "date",
                    "datetime",
                    "decimal",
                    "double",
                    "id",
                    "integer",
                    "long",
                    "object",
                    "sobject",
                    "string",
                    "time",
                    "location", "address");

    FieldConverter(TypeIdConverter idConverter) {
        this.idConverter = idConverter;
    }

    void addField(FieldInfo fieldInfo, IApexType owner, boolean isSObject) {
        IApexField field = isSObject ? idConverter.getIndex().getDb().createSObjectField(owner)
                : idConverter.getIndex().getDb().createApexField(owner);
        field.setFieldName(fieldInfo.getName());

        List<Modifier> modifiers = fieldInfo.getModifiers().copy().getModifiers();

        field.setModifiers(TypeInfoConverter.stringifyModifiers(modifiers));
        field.setMemberType(fieldInfo.getMemberType().toString());

        IApexTypeId type = idConverter.getOrCreateTypeId(fieldInfo.getType());
        // The cast depends on createSObjectField returning an NdSObjectField; plain Apex fields
        // skip both flags.
        if (isSObject) {
            ((NdSObjectField) field).setIsPrimaryKey(isPrimaryKey(fieldInfo));
            ((NdSObjectField) field).setCatgory(getCategory(fieldInfo).getValue());
        }

        field.setType(type);
    }

    /**
     * The match ignores case, so "Id" and "ID" both mark the primary key.
     */
    private boolean isPrimaryKey(FieldInfo field) {
        return field.getName().equalsIgnoreCase(ID_FIELD_NAME);
    }

    private boolean isPredefinedFieldType(String fieldType) {
        return predefinedApexTypes.contains(fieldType.toLowerCase());
    }

    /**
     * True only for a generic with exactly one type argument whose unreified type is named list,
     * e.g. List<Contact>; Map<String, Contact> fails the size check.
     */
    private boolean isPossibleAggregateList(TypeInfo fieldType) {
        return (fieldType.getTypeArguments().size() == 1) && (fieldType instanceof GenericTypeInfo)
                && ((GenericTypeInfo) fieldType).getUnreifiedType().getApexName().equalsIgnoreCase("list");
    }

    // todo: consider recursive descent to handle cases of maps of lists
    private String getListTypeParameter(TypeInfo fieldType) {
        return fieldType.getTypeArguments().get(0).getApexName();
    }

    /**
     * Traced examples: Integer gives REGULAR and Account gives FOREIGN_KEY; List<String> gives
     * REGULAR because string is predefined, while List<Contact> gives AGGREGATE. A Map goes to the
     * second branch and is classified by its own type name.
     */
    private SObjectFieldInfo.Category getCategory(FieldInfo field) {
        final TypeInfo fieldType = field.getType();
        if (isPossibleAggregateList(fieldType)) {
            final String targetType = getListTypeParameter(fieldType);
            return isPredefinedFieldType(targetType) ? SObjectFieldInfo.Category.REGULAR : SObjectFieldInfo.Category.AGGREGATE;
        } else {
            return isPredefinedFieldType(fieldType.getApexName()) ? SObjectFieldInfo.Category.REGULAR : SObjectFieldInfo.Category.FOREIGN_KEY;
        }

    }

}
