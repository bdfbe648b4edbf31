package apex.jorje.semantic.common;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Test field tables for the internal types that TestStandardTypeInfos fills. Every field is
 * global static final and defined on the type the table is applied to.
 */
public final class TestFields {
    /**
     * The values of the TriggerOperation enum, one for each trigger event, each typed as the enum
     * itself.
     */
    static final Initializer<FieldTable, TypeInfo> TRIGGER_OPERATION_FIELDS = Initializers.memoize(type -> newFieldTable(
            type,
            type,
            ImmutableList.of("BEFORE_INSERT", "BEFORE_UPDATE", "BEFORE_DELETE", "AFTER_INSERT", "AFTER_UPDATE",
                    "AFTER_DELETE", "AFTER_UNDELETE")));

    /**
     * Sharing row causes, each a String constant.
     */
    static final Initializer<FieldTable, TypeInfo> ROW_CAUSE = Initializers.memoize(type -> newFieldTable(
            type,
            TypeInfos.STRING,
            ImmutableList.of("Manual", "Owner", "Rule", "ImplicitChild", "ImplicitParent", "Team")));

    /**
     * The standard fields of a record type: the Id primary key and the Name. Not memoized here, so
     * each type that sets it builds its own table.
     */
    static final Initializer<FieldTable, TypeInfo> RECORD_FIELDS = type -> {
        FieldTable fields = new StandardFieldTable();
        // Id is the primary key, typed as ID, and global final but not static.
        fields.add(SObjectFieldInfo.builder().setName("Id").setPrimaryKey(true)
                .setModifiers(ModifierGroups.GLOBAL_FINAL).setDefiningType(type).setType(TypeInfos.ID).build())
                .throwIfError();
        // Name has only the global modifier, so unlike Id it is not final.
        fields.add(SObjectFieldInfo.builder().setName("Name")
                .setModifiers(ModifierGroups.ONLY_GLOBAL).setDefiningType(type).setType(TypeInfos.STRING).build())
                .throwIfError();
        // Each call resolves a new table, so no two types share one.
        return fields.resolve();
    };

    private TestFields() {
    }

    /** The names are distinct, so no add fails; resolving freezes the table. */
    private static FieldTable newFieldTable(TypeInfo definingType, TypeInfo fieldType, List<String> names) {
        FieldTable fields = new StandardFieldTable();
        // The names must stay distinct. The seven trigger events give seven fields and the six row
        // causes give six.
        for (String name : names) {
            // Fields take fieldType, not the defining type: trigger operations are typed as the
            // enum itself and row causes as String.
            fields.add(StandardFieldInfo.builder()
                    .setName(name)
                    .setModifiers(ModifierGroups.GLOBAL_STATIC_FINAL)
                    .setDefiningType(definingType)
                    .setType(fieldType)
                    .build()).throwIfError();
        }
        return fields.resolve();
    }
}
