/*
 * Maps a compiler TypeInfo to an IApexTypeId in the index by namespace, Apex name and bytecode
 * name, and exposes the index so the other converters can reach its database.
 */
package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

public final class TypeIdConverter {

    private final IApexIndex index;

    public TypeIdConverter(IApexIndex index) {
        this.index = index;
    }

    public IApexIndex getIndex() {
        return index;
    }

    /**
     * Both visitor branches make the same call: a GenericTypeInfo such as List<Contact> is looked
     * up by the generic's own names rather than by its type arguments, and every other kind of
     * type goes through _default.
     */
    IApexTypeId getOrCreateTypeId(TypeInfo typeInfo) {
        return typeInfo.accept(new TypeInfoVisitor.Default<IApexTypeId>() {
            @Override
            protected IApexTypeId _default(TypeInfo type) {
                return index.getOrCreateApexTypeId(
                        type.getNamespace(),
                        type.getApexName(),
                        type.getBytecodeName());
            }

            @Override
            public IApexTypeId visit(GenericTypeInfo type) {
                return index.getOrCreateApexTypeId(
                        type.getNamespace(),
                        type.getApexName(),
                        type.getBytecodeName());
            }
        });
    }
}
