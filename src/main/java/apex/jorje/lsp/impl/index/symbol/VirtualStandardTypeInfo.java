/*
 * Builds a compiler TypeInfo for an Apex type from one index type id. The Builder reads the id
 * under the index read lock and copies name, namespace, unit type, modifiers and parents from the
 * stored type. When the id has no stored type, it makes an empty global virtual class instead. It
 * then registers the result in TypeInfoCache and creates its virtual methods. Parent, interface
 * and enclosing types come from that cache or are built recursively with a fresh Builder, and the
 * enclosing type is resolved only when first requested.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.Initializers;
import apex.common.base.MoreStrings;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.ast.compilation.VirtualMethodsCreator;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AbstractTypeInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.CodeUnitDetails;
import apex.jorje.semantic.symbol.type.StandardTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.parent.StandardParentTable;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.internal.core.nd.IReader;

public class VirtualStandardTypeInfo extends AbstractTypeInfo implements StandardTypeInfo {

    /**
     * Built once in the constructor; its source file is null when the builder has no URI, which
     * happens when the id has no stored type.
     */
    private final VirtualCodeUnitDetails codeUnit;
    private final IApexTypeId typeId;
    private final Builder builder;
    /**
     * Filled by getEnclosingType and stays null until a non-null enclosing type is found.
     */
    private TypeInfo enclosingType;

    private VirtualStandardTypeInfo(Builder builder) {
        // super(builder) copies what build() set on the builder, so build() must finish filling
        // the builder before constructing; the builder itself is kept for building the enclosing
        // type later.
        super(builder);
        this.builder = builder;
        this.typeId = builder.typeId;
        // A SourceFile is made only for a known URI, and both its file-based and trusted flags
        // come from whether the stored file is file based.
        SourceFile sourceFile = builder.uri != null ? (
            new SourceFile.Builder()
                .setKnownName(builder.uri)
                .setNamespace(builder.namespace)
                .setFileBased(typeId.getType().getFile().isFileBased())
                .setTrusted(builder.typeId.getType().getFile().isFileBased())
                .build()) : null;
        // The code unit records whether the URI is workspace source, as decided by isSourceBased.
        this.codeUnit = new VirtualCodeUnitDetails(this, sourceFile, isSourceBased(builder.uri, builder.apexIndexProvider.get()));
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> typeInfoVisitor) {
        return typeInfoVisitor.visit(this);
    }

    public IApexTypeId getTypeId() {
        return typeId;
    }

    @Override
    public TypeInfo getEnclosingType() {
        // Only a found enclosing type is remembered; when there is none, every call reads the
        // index again under the lock.
        if (enclosingType != null) {
            return enclosingType;
        }

        // The id's read lock is held while its enclosing id and name are read and while any
        // enclosing type is built.
        try (IReader ignored = typeId.acquireReadLock()) {
            IApexTypeId enclosingTypeId = typeId.getEnclosingType();
            if (enclosingTypeId != null) {
                String apexName = enclosingTypeId.getApexName().toString().toLowerCase();
                // The cache is queried by lower-cased Apex name, so a type already built under any
                // casing of the name is reused instead of being rebuilt.
                TypeInfo typeInfo = TypeInfoCache.getTypeInfo(apexName);
                enclosingType = typeInfo != null ? typeInfo : builder.createEnclosingType(enclosingTypeId);
            } else {
                enclosingType = null;
            }
            return enclosingType;
        }

    }

    @Override
    public CodeUnitDetails getCodeUnitDetails() {
        return codeUnit;
    }

    private boolean isSourceBased(String uri, IApexIndex apexIndexProvider) {
        // A file URI outside the tools storage path counts as source
        return MoreStrings.startsWith(uri, "file:///")
            && !uri.contains(apexIndexProvider.getToolsStoragePath().toString());
    }

    /**
     * Collects type data for one index id; setApexTypeId must be called before build(), which
     * dereferences the id without a null check.
     */
    public static class Builder extends AbstractTypeInfo.Builder<Builder, VirtualStandardTypeInfo> {
        private final SymbolResolver symbolResolver;
        private final Provider<IApexIndex> apexIndexProvider;
        private IApexTypeId typeId;
        /**
         * uri and namespace are filled in by build() and read by the constructor rather than set
         * by callers.
         */
        private String uri;
        private Namespace namespace;

        public Builder(SymbolResolver symbolResolver, Provider<IApexIndex> apexIndexProvider) {
            this.symbolResolver = symbolResolver;
            this.apexIndexProvider = apexIndexProvider;
        }

        public Builder setApexTypeId(IApexTypeId typeId) {
            this.typeId = typeId;
            return this;
        }

        @Override
        public VirtualStandardTypeInfo build() {
            VirtualStandardTypeInfo retVal;
            IApexIndex db = apexIndexProvider.get();
            // The whole conversion runs under the database read lock, including any parents and
            // interfaces that createParentTable builds recursively.
            try (IReader ignored = db.getDb().acquireReadLock()) {
                    IApexType apexType = typeId.getType();
                    String apexName = typeId.getApexName().toString().toLowerCase();
                    // A null stored type gives a placeholder: a virtual global class of basic type
                    // APEX_OBJECT with no URI, no super type or interfaces, and empty field and
                    // method tables.
                    if (apexType != null) {
                        uri = typeId.getType().getFile().getFilename();
                        namespace = Namespaces.create(typeId.getApexNamespace());
                        setApexName(typeId.getApexName());
                        setBytecodeName(typeId.getBytecodeName());
                        setUnitType(unitTypeFrom(typeId.getType().getUnitType()));
                        setNamespace(namespace);
                        setModifiers(Modifiers.toModifierGroup(typeId.getType().getModifiers()));
                        setParents(createParentTable());
                        // Fields and methods are passed as initializers wrapped by
                        // Initializers.memoize rather than as finished tables, so the stored
                        // members are not read here.
                        setFields(Initializers.memoize(new VirtualFieldTableInitializer(symbolResolver, apexIndexProvider, typeId.getType())));
                        setMethods(Initializers.memoize(new VirtualMethodTableInitializer(symbolResolver, apexIndexProvider, typeId.getType())));
                        setVirtualMethods(new StandardMethodTable());
                    } else {
                        uri = null;
                        setApexName(typeId.getApexName());
                        setBytecodeName(typeId.getBytecodeName());
                        setUnitType(UnitType.CLASS);
                        setModifiers(Modifiers.toModifierGroup("virtual global"));
                        ParentTable emptyTable = new StandardParentTable();
                        // The placeholder's parent table gets no super type and an empty interface
                        // list.
                        emptyTable.resolveSuperTypes(null);
                        emptyTable.resolveInterfaces(Collections.emptyList());
                        setParents(emptyTable);
                        setBasicType(BasicType.APEX_OBJECT);
                        setFields(new StandardFieldTable());
                        setMethods(new StandardMethodTable());
                    }

                    retVal = new VirtualStandardTypeInfo(this);

                    // Registering before virtual methods are created means any cache lookup by
                    // this name during that step returns this instance instead of starting another
                    // build.
                    TypeInfoCache.addTypeInfo(retVal);

                    Multimap<TypeInfo, CompilationException> errorsMap = ArrayListMultimap.create();
                    VirtualMethodsCreator.create(errorsMap, symbolResolver, retVal);

                    return retVal;
            }
        }

        /**
         * Returns null for a null id; otherwise it builds with this builder's resolver and index
         * provider without consulting the cache, which is why getEnclosingType checks the cache
         * first.
         */
        private TypeInfo createEnclosingType(IApexTypeId enclosingTypeId) {
            return  enclosingTypeId != null
                ?
                new Builder(symbolResolver, apexIndexProvider).setApexTypeId(enclosingTypeId).buildResolved()
                : null;
        }

        Provider<IApexIndex> getApexIndexProvider() {
            return apexIndexProvider;
        }

        /**
         * A missing parent id gives a null super type; each interface id becomes one entry, in the
         * order the index returns them.
         */
        private ParentTable createParentTable() {
            ParentTable parentTable = new StandardParentTable();
            IApexTypeId parent = typeId.getParent();
            TypeInfo parentTypeInfo = null;
            if (parent != null) {
                parentTypeInfo = getOrCreateTypeInfo(parent);
            }
            parentTable.resolveSuperTypes(parentTypeInfo);

            List<IApexTypeId> interfaces = typeId.getInterfaces();
            List<TypeInfo> interfaceTypeInfos = new ArrayList<>();
            for (IApexTypeId interfaceId : interfaces) {
                interfaceTypeInfos.add(getOrCreateTypeInfo(interfaceId));
            }

            parentTable.resolveInterfaces(interfaceTypeInfos);

            return parentTable;
        }

        /**
         * Checking the cache first means a parent or interface shared by many types is built once
         * while it stays cached.
         */
        private TypeInfo getOrCreateTypeInfo(IApexTypeId typeId) {
            String apexName = typeId.getApexName().toString().toLowerCase();
            TypeInfo existingTypeInfo = TypeInfoCache.getTypeInfo(apexName);
            return existingTypeInfo != null
                ? existingTypeInfo
                : (new Builder(symbolResolver, apexIndexProvider).setApexTypeId(typeId)).buildResolved();
        }

        /**
         * Enum valueOf is exact and case-sensitive: a stored value of CLASS maps, while class or
         * an unknown name throws IllegalArgumentException.
         */
        private UnitType unitTypeFrom(String unitType) {
            return UnitType.valueOf(unitType);
        }
    }
}
