/*
 * Builds an SObject TypeInfo from an indexed type id, so that indexed SObjects can be resolved
 * like compiled ones. The builder copies name, bytecode name, unit type, namespace and modifiers
 * under the type id's read lock. It also sets a fixed SObject metadata block, the shared parent
 * table and the standard SObject methods. Fields are left to a memoized
 * VirtualFieldTableInitializer. The constructor then creates a source-based VirtualCodeUnitDetails
 * whose SourceFile is named after the indexed file.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.Initializers;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.bcl.SObjectMethods;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AbstractTypeInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.CodeUnitDetails;
import apex.jorje.semantic.symbol.type.SObjectMetadata;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.inject.Provider;

import org.eclipse.jdt.internal.core.nd.IReader;

public class VirtualSObjectTypeInfo extends SObjectTypeInfo {
    private final VirtualCodeUnitDetails codeUnit;

    /**
     * Private, so instances come only from Builder.build, which sets uri and typeId before this
     * runs and still holds the read lock during the file reads below.
     */
    private VirtualSObjectTypeInfo(VirtualSObjectTypeInfo.Builder builder) {
        super(builder);
        metadata = builder.metadata;
        SourceFile sourceFile = new SourceFile.Builder().setKnownName(builder.uri)
                .setFileBased(builder.typeId.getType().getFile().isFileBased())
                .setTrusted(builder.typeId.getType().getFile().isFileBased()).build();
        // Passing this lets the code unit take its name and parents from the finished type.
        codeUnit = new VirtualCodeUnitDetails(this, sourceFile, true);
    }

    @Override
    public CodeUnitDetails getCodeUnitDetails() {
        return codeUnit;
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        // Calls the visitor's visit overload chosen for this class at compile time.
        return visitor.visit(this);
    }

    public static class Builder extends AbstractTypeInfo.Builder<VirtualSObjectTypeInfo.Builder, VirtualSObjectTypeInfo> {
        private final Provider<IApexIndex> apexIndexProvider;
        private final SymbolResolver symbolResolver;
        /**
         * The same metadata is used for every indexed SObject: all DML operations, triggerable,
         * not editable, not a platform event, and no union parent.
         */
        private final SObjectMetadata metadata = SObjectMetadata.builder()
                .setSupportedDml(DmlOperation.ALL)
                .setTriggerable(true)
                .setCustomEntitySObjectType(SObjectMetadata.CustomEntitySObjectType.OTHER)
                .setUnionParent(null)
                .setCustomizableSetupEntity(false)
                .setEditable(false)
                .setPlatformEvent(false)
                .build();
        private IApexTypeId typeId;
        private String uri;

        public Builder(SymbolResolver symbolResolver, Provider<IApexIndex> apexIndexProvider) {
            this.symbolResolver = symbolResolver;
            this.apexIndexProvider = apexIndexProvider;
        }

        /**
         * Must be called before build, since build dereferences typeId straight away.
         */
        public VirtualSObjectTypeInfo.Builder setApexTypeId(IApexTypeId typeId) {
            this.typeId = typeId;
            return this;
        }

        @Override
        public VirtualSObjectTypeInfo build() {
            try (IReader reader = typeId.acquireReadLock()) {
                    uri = typeId.getType().getFile().getFilename();
                    setApexName(typeId.getApexName());
                    setBytecodeName(typeId.getBytecodeName());
                    // Throws if the stored unit type string is not a UnitType constant name.
                    setUnitType(unitTypeFrom(typeId.getType().getUnitType()));
                    setNamespace(Namespaces.create(typeId.getApexNamespace()));
                    // Called after the namespace from the type id, with the namespace that
                    // SfdxProjects derives from the file name.
                    setNamespace(Namespaces.create(SfdxProjects.getNamespaceForSObject(uri)));
                    setModifiers(Modifiers.toModifierGroup(typeId.getType().getModifiers()));
                    setParents(SHARED_PARENT_TABLE);
                    // Wrapping the initializer defers reading fields from the index until the
                    // table is first needed.
                    setFields(Initializers.memoize(new VirtualFieldTableInitializer(symbolResolver,
                            apexIndexProvider,
                            typeId.getType())));
                    setMethods(SObjectMethods.get());
                    setBasicType(BasicType.SOBJECT);

            return new VirtualSObjectTypeInfo(this);
            }
        }

        private UnitType unitTypeFrom(String unitType) {
            // Enum valueOf throws IllegalArgumentException for unknown names and
            // NullPointerException for null.
            return UnitType.valueOf(unitType);
        }
    }
}
