/*
 * Builds the field table of one indexed type on request, reading the type's fields from the index
 * under its read lock. Each indexed field becomes a FieldInfo whose type is resolved through
 * Lookups and whose modifiers come from Modifiers.toModifierGroup. SObject types get SObject field
 * infos, which carry category and primary-key flag, inside a VirtualSObjectFieldTable; every other
 * type gets standard field infos in a StandardFieldTable. The finished table is then resolved
 * before it is returned.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.Initializer;
import apex.jorje.lsp.api.db.interfaces.IApexField;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.ISObjectField;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Provider;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * Lazily initializes {@link FieldTable} from a {@link IApexType} the first time
 * it is needed
 * <p>
 * The type's data is read while holding its read lock
 */
final class VirtualFieldTableInitializer implements Initializer<FieldTable, TypeInfo> {
    private final SymbolResolver symbolResolver;
    private final Provider<IApexIndex> apexIndexProvider;
    private final IApexType apexType;

    VirtualFieldTableInitializer(SymbolResolver symbolResolver,
                                 Provider<IApexIndex> apexIndexProvider,
                                 IApexType apexType) {
        this.symbolResolver = symbolResolver;
        this.apexIndexProvider = apexIndexProvider;
        this.apexType = apexType;
    }

    /**
     * Each add result goes through throwIfError, so a field the table rejects stops the build
     * before resolve runs, rather than leaving a partial table.
     */
    private static FieldTable create(FieldTable table, Iterable<FieldInfo> fields) {
        for (FieldInfo field : fields) {
            table.add(field).throwIfError();
        }
        return table.resolve();
    }

    private FieldInfo buildFieldInfo(IApexField field,
                                     TypeInfo type) {
        // Field types are looked up relative to the defining type, by both Apex name and bytecode
        // name.
        return StandardFieldInfo.builder()
                .setDefiningType(type)
                .setName(field.getFieldName())
                .setType(Lookups.lookupByApexName(
                        symbolResolver,
                        type,
                        field.getType().getApexName(),
                        field.getType().getBytecodeName()
                ))
                .setModifiers(Modifiers.toModifierGroup(field.getModifiers()))
                .build();
    }

    /**
     * Only called for SObject types; the casts assume that every field of such a type is an
     * ISObjectField.
     */
    private FieldInfo buildSObjectFieldInfo(IApexField field, TypeInfo type) {
        return SObjectFieldInfo.builder().setDefiningType(type)
                .setName(field.getFieldName())
                .setType(Lookups.lookupByApexName(symbolResolver,
                        type,
                        field.getType().getApexName(),
                        field.getType().getBytecodeName()))
                .setModifiers(Modifiers.toModifierGroup(field.getModifiers()))
                .setCategory(SObjectFieldInfo.Category.valueOf(((ISObjectField) field).getCategory()))
                .setPrimaryKey(((ISObjectField) field).isPrimaryKey())
                .build();
    }

    @Override
    public FieldTable get(TypeInfo type) {
        // The lock is released by try-with-resources once the table is built, so the field reads
        // and type lookups all see one consistent state of the type.
        try (IReader reader = apexType.acquireReadLock()) {
            // Read once so the choice of builder for each field and the choice of table always
            // agree.
            final boolean isSObject = apexType.isSObject();
            List<IApexField> fields = apexType.getFields();
            List<FieldInfo> fieldInfos = fields.stream()
                    .map(f -> isSObject ? buildSObjectFieldInfo(f, type) : buildFieldInfo(f, type))
                    .collect(Collectors.toList());
            FieldTable fieldTable = isSObject ? new VirtualSObjectFieldTable() : new StandardFieldTable();
            return create(fieldTable, fieldInfos);
        }
    }
}
