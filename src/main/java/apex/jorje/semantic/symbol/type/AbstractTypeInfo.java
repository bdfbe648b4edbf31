/*
 * Holds the state that every concrete type descriptor shares: names, namespace, modifiers, unit
 * and basic kind, enclosing type, and the parent, field, method, virtual-method and code-unit
 * tables. The nested fluent Builder gathers these values in one of three ways: one setter at a
 * time, from a source compilation unit through setViaSource, or with fallback values from
 * setResolvedDefaults. A subclass's build then passes the builder to this constructor, which
 * interns the name strings and copies the rest. Each table is held as an Initializer that is given
 * the finished type itself, so a table can be produced after construction and can refer back to
 * its own type.
 */
package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.common.base.WeakStringInterner;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.MultipleFieldTable;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;
import apex.jorje.semantic.symbol.type.naming.TypeNameFactory;
import apex.jorje.semantic.symbol.type.naming.TypeNameProvider;
import apex.jorje.semantic.symbol.type.naming.TypeNameUtil;
import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.parent.ParentTableFactory;
import apex.jorje.semantic.symbol.type.parent.StandardParentTable;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Equivalence;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MoreLists;

import java.util.List;

public abstract class AbstractTypeInfo implements TypeInfo {
    /**
     * One equivalence is shared by all instances, and each type wraps itself with it once at
     * construction.
     */
    private static final Equivalence<TypeInfo> TYPE_INFO_WRAPPER = new TypeInfoEquivalence();

    private final String apexName;
    private final String bytecodeMethodName;
    private final String bytecodeName;
    private final String typeSignature;
    private final TypeInfo enclosingType;
    private final Namespace namespace;
    private final ModifierGroup modifiers;
    private final BasicType basicType;
    private final UnitType unitType;
    private final boolean resolved;

    /**
     * These are stored as initializers rather than tables, so each one is obtained only when
     * requested and receives this type as its argument.
     */
    private final Initializer<ParentTable, TypeInfo> parents;
    private final Initializer<FieldTable, TypeInfo> fields;
    private final Initializer<MethodTable, TypeInfo> methods;
    private final Initializer<MethodTable, TypeInfo> virtualMethods;
    private final Initializer<CodeUnitDetails, TypeInfo> codeUnit;

    private final Equivalence.Wrapper<TypeInfo> typeComparator;

    public AbstractTypeInfo(Builder<? extends Builder, ? extends AbstractTypeInfo> builder) {
        // Names pass through the shared weak interner, so types that repeat a name can share one
        // string instance.
        apexName = WeakStringInterner.get().intern(builder.apexName);
        bytecodeName = WeakStringInterner.get().intern(builder.bytecodeName);
        // With no separate bytecode method name set, this falls back to the bytecode name that was
        // interned on the line above.
        bytecodeMethodName = WeakStringInterner.get().intern(MoreObjects.firstNonNull(builder.bytecodeMethodName,
                                                                                      bytecodeName));
        // The builder derives the signature from its bytecode name when none was set explicitly,
        // so the bytecode name must be set before build runs.
        typeSignature = WeakStringInterner.get().intern(builder.getTypeSignature());
        resolved = builder.resolved;
        enclosingType = builder.enclosingType;
        namespace = builder.namespace;
        modifiers = builder.modifiers;
        parents = builder.parents;
        methods = builder.methods;
        // If there are no virtual methods, assume it's the same table as the methods,
        // and thus, skip recalculating it.
        virtualMethods = MoreObjects.firstNonNull(builder.virtualMethods, methods);
        fields = builder.fields;
        unitType = builder.unitType;
        basicType = builder.basicType;
        codeUnit = builder.codeUnit;
        typeComparator = TYPE_INFO_WRAPPER.wrap(this);
        // Verify non null fields
        assert (apexName != null) : "no apex name defined";
        // These checks run only when assertions are enabled. The enclosing type, modifiers, code
        // unit and virtual methods are not checked, and a null enclosing type is expected for
        // top-level types, as setViaSource without one passes.
        assert (bytecodeName != null) : "no bytecode name defined";
        assert (unitType != null) : "no unit type defined";
        assert (basicType != null) : "no basic type defined";
        assert (namespace != null) : "no namespace defined";
        assert (parents != null) : "no parents defined";
        assert (methods != null) : "no methods defined";
        assert (fields != null) : "no fields defined";
    }

    @Override
    public BasicType getBasicType() {
        return basicType;
    }

    @Override
    public String getBytecodeMethodName() {
        return bytecodeMethodName;
    }

    @Override
    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    public UnitType getUnitType() {
        return unitType;
    }

    @Override
    public MethodTable methods() {
        // The initializer receives this fully constructed type, so a reified table can be computed
        // from it on the first call.
        return methods.get(this);
    }

    @Override
    public MethodTable virtualMethods() {
        // This is the methods table itself when the builder supplied no virtual-methods
        // initializer.
        return virtualMethods.get(this);
    }

    @Override
    public FieldTable fields() {
        return fields.get(this);
    }

    @Override
    public ParentTable parents() {
        return parents.get(this);
    }

    @Override
    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public List<TypeInfo> getTypeArguments() {
        // A plain type has no type arguments; GenericTypeInfo overrides this to return its own.
        return ImmutableList.of();
    }

    @Override
    public TypeInfo getEnclosingType() {
        // Null for a type that is not nested in another.
        return enclosingType;
    }

    @Override
    public Equivalence.Wrapper<TypeInfo> getEquivalenceWrapper() {
        return typeComparator;
    }

    @Override
    public boolean isResolved() {
        return resolved;
    }

    @Override
    public CodeUnitDetails getCodeUnitDetails() {
        return codeUnit.get(this);
    }

    @Override
    public String getApexName() {
        return apexName;
    }

    @Override
    public String toString() {
        return getApexName();
    }

    /**
     * B is the concrete builder type, so chained setters return it, and T is the type it builds.
     * Implementing TypeNameProvider lets the naming utilities read the apex and bytecode names
     * while the type is still being built.
     */
    public static abstract class Builder<B extends Builder, T extends AbstractTypeInfo> implements TypeNameProvider {
        private String apexName;
        private String bytecodeName;
        private String bytecodeMethodName;
        private BasicType basicType;
        private Initializer<FieldTable, TypeInfo> fields;
        private Initializer<MethodTable, TypeInfo> methods;
        private Initializer<MethodTable, TypeInfo> virtualMethods;
        private Initializer<ParentTable, TypeInfo> parents;
        private Initializer<CodeUnitDetails, TypeInfo> codeUnit;

        private Namespace namespace;
        private UnitType unitType;
        private ModifierGroup modifiers;
        /**
         * Built types are resolved unless setResolved(false) is called.
         */
        private boolean resolved = true;
        private TypeInfo enclosingType;
        private String typeSignature;

        @SfdcCalled
        protected Builder() {
            // By default the code-unit details describe a type that has no source; setViaSource
            // and the setCodeUnitDetails overloads replace them.
            setCodeUnitDetails(t -> CodeUnitDetailsProvider.NonSourceCodeUnitDetails.builder(t).build());
        }

        public abstract T build();

        /**
         * Fills each required value that is still unset with a fallback before building, so a type
         * can be built from little more than its names.
         */
        public T buildResolved() {
            setResolvedDefaults();
            return build();
        }

        public B setResolved(boolean resolved) {
            this.resolved = resolved;
            return (B) this;
        }

        public B setCodeUnitDetails(CodeUnitDetails codeUnit) {
            // A fixed details object is wrapped as an initializer so every path ends in the one
            // overload that stores it.
            return setCodeUnitDetails(Initializers.ofInstance(codeUnit));
        }

        public B setCodeUnitDetails(Initializer<CodeUnitDetails, TypeInfo> codeUnit) {
            this.codeUnit = Initializers.memoize(codeUnit);
            return (B) this;
        }

        public B setViaSource(SourceFile source, CompilationUnit compilationUnit) {
            return setViaSource(source, null, compilationUnit);
        }

        public B setViaSource(SourceFile source, TypeInfo enclosingType, CompilationUnit compilationUnit) {
            // A source-built type derives all of these from the compilation unit, so any earlier
            // setting would be silently overwritten. These checks fail fast with
            // IllegalStateException instead.
            Preconditions.checkState(unitType == null, "UnitType should be unset");
            Preconditions.checkState(fields == null, "Fields should be unset");
            Preconditions.checkState(methods == null, "Methods should be unset");
            Preconditions.checkState(virtualMethods == null, "VirtualMethods should be unset");
            Preconditions.checkState(parents == null, "Parents should be unset");
            Preconditions.checkState(modifiers == null, "Modifiers should be unset");
            Preconditions.checkState(namespace == null, "Namespace should be unset");

            final FieldTable fields;
            // Triggers get a StandardFieldTable, and every other unit kind gets a
            // MultipleFieldTable.
            switch (compilationUnit.match(UnitType.TO_UNIT_TYPE)) {
                case TRIGGER:
                    fields = new StandardFieldTable();
                    break;
                default:
                    fields = new MultipleFieldTable();
                    break;
            }

            // The unit type, namespace and enclosing type are stored before the names are built
            // below, because the name factory reads those fields.
            setUnitType(compilationUnit.match(UnitType.TO_UNIT_TYPE));
            setFields(fields);
            setMethods(new StandardMethodTable());
            setVirtualMethods(new StandardMethodTable());
            setParents(new StandardParentTable());
            setModifiers(compilationUnit.match(ModifiersMatchBlock.get()));
            setNamespace(source.getNamespace());
            setEnclosingType(enclosingType);
            CodeUnitDetails codeUnit = new CodeUnitDetailsProvider.SourceCodeUnitDetails(source, compilationUnit);
            setCodeUnitDetails(codeUnit);
            // The names come last because they combine the namespace, enclosing type and unit type
            // set just above with the simple name taken from the code unit.
            apexName = TypeNameFactory.createApexName(namespace, enclosingType, unitType, codeUnit.getName());
            bytecodeName =
                    TypeNameFactory.createBytecodeName(namespace, enclosingType, unitType, codeUnit.getName());
            // A type built from source is always an apex object.
            basicType = BasicType.APEX_OBJECT;
            return (B) this;
        }

        public B setEnclosingType(TypeInfo enclosingType) {
            this.enclosingType = enclosingType;
            return (B) this;
        }

        @VisibleForTesting
        public B setEnclosingType(TypeInfo enclosingType, String name) {
            this.enclosingType = enclosingType;
            apexName = TypeNameFactory.createApexName(namespace, enclosingType, unitType, name);
            bytecodeName =
                    TypeNameFactory.createBytecodeName(namespace, enclosingType, unitType, name);
            return (B) this;
        }

        public B setModifiers(ModifierGroup modifiers) {
            this.modifiers = modifiers;
            return (B) this;
        }

        B setNameViaClass(Class<?> clazz) {
            // The apex name is only the simple class name, while the bytecode name is derived from
            // the class.
            this.bytecodeName = TypeNameFactory.toBytecodeName(clazz);
            this.apexName = clazz.getSimpleName();
            return (B) this;
        }

        /**
         * Sets a bytecode method name that differs from the bytecode name; defaults to the bytecode name.
         */
        B setBytecodeMethodName(String bytecodeMethodName) {
            this.bytecodeMethodName = bytecodeMethodName;
            return (B) this;
        }

        public B setBasicType(BasicType basicType) {
            this.basicType = basicType;
            return (B) this;
        }

        public B setApexBytecodeName(String apexBytecodeName) {
            // One string serves as both names. The cast is needed because B is bounded by the raw
            // Builder, whose setBytecodeName returns the erased type.
            return (B) setApexName(apexBytecodeName).setBytecodeName(apexBytecodeName);
        }

        public B setParents(Initializer<ParentTable, TypeInfo> parents) {
            this.parents = Initializers.memoize(parents);
            return (B) this;
        }

        public B setParents(ParentTable parents) {
            return setParents(Initializers.ofInstance(parents));
        }

        public B setParents(TypeInfo superType) {
            // A supertype given alone gets an empty interface list.
            return setParents(superType, ImmutableList.of());
        }

        public B setParents(TypeInfo superType, TypeInfo... interfaces) {
            return setParents(superType, MoreLists.asImmutableList(interfaces));
        }

        public B setParents(TypeInfo superType, List<TypeInfo> interfaces) {
            // Every parent overload ends here: the factory builds a table, which is wrapped as an
            // initializer and stored.
            return setParents(ParentTableFactory.create(superType, interfaces));
        }

        public B setFields(Initializer<FieldTable, TypeInfo> fields) {
            // Every field overload ends here, so each stored fields value has been passed through
            // Initializers.memoize.
            this.fields = Initializers.memoize(fields);
            return (B) this;
        }

        public B setFields(FieldTable fields) {
            return setFields(Initializers.ofInstance(fields));
        }

        public B setUnitType(UnitType unitType) {
            this.unitType = unitType;
            return (B) this;
        }

        Namespace getNamespace() {
            return namespace;
        }

        public B setNamespace(Namespace namespace) {
            this.namespace = namespace;
            return (B) this;
        }

        public B setMethods(MethodTable methods) {
            return setMethods(Initializers.ofInstance(methods));
        }

        public B setMethods(Initializer<MethodTable, TypeInfo> methods) {
            // Both method overloads end here, and the value stored is the memoized form of the
            // initializer.
            this.methods = Initializers.memoize(methods);
            return (B) this;
        }

        public B setVirtualMethods(MethodTable virtualMethods) {
            return setVirtualMethods(Initializers.ofInstance(virtualMethods));
        }

        public B setVirtualMethods(Initializer<MethodTable, TypeInfo> virtualMethods) {
            // When this is never called, the constructor falls back to the methods table.
            this.virtualMethods = Initializers.memoize(virtualMethods);
            return (B) this;
        }

        /**
         * Only null values are replaced, so anything set earlier wins. The fallbacks are empty
         * tables, CLASS, the empty namespace, GLOBAL_FINAL modifiers and APEX_OBJECT. Virtual
         * methods are left unset because the constructor then reuses the methods table.
         */
        B setResolvedDefaults() {
            fields = MoreObjects.firstNonNull(fields, FieldTable.EMPTY);
            methods = MoreObjects.firstNonNull(methods, StandardMethodTable.EMPTY);
            parents = MoreObjects.firstNonNull(parents, StandardParentTable.EMPTY);
            unitType = MoreObjects.firstNonNull(unitType, UnitType.CLASS);
            namespace = MoreObjects.firstNonNull(namespace, Namespaces.EMPTY);
            modifiers = MoreObjects.firstNonNull(modifiers, ModifierGroups.GLOBAL_FINAL);
            basicType = MoreObjects.firstNonNull(basicType, BasicType.APEX_OBJECT);
            return (B) this;
        }

        @Override
        public String getApexName() {
            return apexName;
        }

        @Override
        public String getBytecodeName() {
            return bytecodeName;
        }

        @Override
        public String getTypeSignature() {
            // The signature is derived from the bytecode name on the first call and then cached,
            // so a later setBytecodeName does not change a signature that was already derived.
            return typeSignature == null ?
                    (typeSignature = TypeNameUtil.createTypeSignature(getBytecodeName())) :
                    typeSignature;
        }

        public B setApexName(String apexName) {
            this.apexName = apexName;
            return (B) this;
        }

        /**
         * An explicit signature skips the derivation from the bytecode name.
         */
        B setTypeSignature(String typeSignature) {
            this.typeSignature = typeSignature;
            return (B) this;
        }

        public B setBytecodeName(String bytecodeName) {
            this.bytecodeName = bytecodeName;
            return (B) this;
        }
    }

    @Override
    public String getBytecodeName() {
        return bytecodeName;
    }

    @Override
    public String getTypeSignature() {
        // Fixed at construction from the builder's signature, explicit or derived.
        return typeSignature;
    }
}
