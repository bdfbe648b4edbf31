/*
 * Collects a method's values through chained setters, each returning the builder, and build()
 * checks them and creates a StandardMethodInfo. Parameters come either as ready Parameter objects
 * or as bare types that build() turns into param0, param1 and so on. Of the two, the last one set
 * wins. The builder can be reused, since build() does not clear its fields.
 */
package apex.jorje.semantic.symbol.member.method;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.ProfilingType;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.bcl.validators.BuiltInMethodValidator;
import apex.jorje.semantic.bcl.validators.JavaSfdcOnlyAnnotation;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureFactory;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/**
 * Fluent builder of StandardMethodInfo; setters may be called in any order. Defaults: no source
 * location, user generated, returns void, "<init>" as the name of a constructor, no validators, no DML
 * operation and no profiling.
 */
public class StandardMethodInfoBuilder {
    /**
     * Default for methods with no source position.
     */
    private Location loc = Locations.NONE;
    private Generated generated = Generated.USER;
    private TypeInfo definingType;
    private ModifierGroup modifiers;
    private TypeInfo returnType = TypeInfos.VOID;
    private String name;
    private List<Parameter> parameters = ImmutableList.of();
    /**
     * Null means the explicit parameters are used. When it is non-null, it takes precedence at
     * build().
     */
    private List<TypeInfo> namedParameterTypes;
    /**
     * Null leaves StandardMethodInfo to derive the emit signature from name, return type and
     * parameter types.
     */
    private Signature emitSignature;
    private List<BuiltInMethodValidator> validators = ImmutableList.of();
    /**
     * Null means the method is not restricted to internal callers.
     */
    private JavaSfdcOnlyAnnotation javaSfdcOnlyAnnotation;
    private boolean duckTyped;
    private boolean constructor;
    private DmlOperation dmlOperation = DmlOperation.NONE;
    private ProfilingType profilingType = ProfilingType.NONE;

    StandardMethodInfoBuilder() {
    }

    public StandardMethodInfoBuilder setLoc(Location loc) {
        this.loc = loc;
        return this;
    }

    public StandardMethodInfoBuilder setGenerated(Generated generated) {
        this.generated = generated;
        return this;
    }

    public StandardMethodInfoBuilder setDefiningType(TypeInfo definingType) {
        this.definingType = definingType;
        return this;
    }

    public StandardMethodInfoBuilder setModifiers(ModifierGroup modifiers) {
        this.modifiers = modifiers;
        return this;
    }

    public StandardMethodInfoBuilder setReturnType(TypeInfo returnType) {
        this.returnType = returnType;
        return this;
    }

    public StandardMethodInfoBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /** Parameters named param0, param1, ... of the given types, created at build(). */
    public StandardMethodInfoBuilder setNamedParameterTypes(TypeInfo... types) {
        // Guava's copyOf rejects null elements. parameters is left as is, but build() ignores it
        // while this list is set.
        this.namedParameterTypes = ImmutableList.copyOf(types);
        return this;
    }

    public StandardMethodInfoBuilder setParameters(Parameter... parameters) {
        return setParameters(Arrays.asList(parameters));
    }

    public StandardMethodInfoBuilder setParameters(List<Parameter> parameters) {
        this.parameters = ImmutableList.copyOf(parameters);
        // Clearing the named types makes these explicit parameters win over an earlier
        // setNamedParameterTypes.
        this.namedParameterTypes = null;
        return this;
    }

    /** The bytecode signature: the first type is the return type, the rest the parameter types. */
    public StandardMethodInfoBuilder setEmitSignature(String name, TypeInfo... returnTypeThenParameterTypes) {
        // At least the return type is required. For example, ("foo", OBJECT, STRING) gives Object
        // foo(String) with no defining type.
        Preconditions.checkArgument(returnTypeThenParameterTypes.length > 0, "an emit signature needs a return type");
        this.emitSignature = SignatureFactory.create(name, returnTypeThenParameterTypes[0],
            Arrays.copyOfRange(returnTypeThenParameterTypes, 1, returnTypeThenParameterTypes.length));
        return this;
    }

    public StandardMethodInfoBuilder setValidators(BuiltInMethodValidator... validators) {
        this.validators = ImmutableList.copyOf(validators);
        return this;
    }

    public StandardMethodInfoBuilder setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation javaSfdcOnlyAnnotation) {
        this.javaSfdcOnlyAnnotation = javaSfdcOnlyAnnotation;
        return this;
    }

    /**
     * There is no setter that turns duck typing off again.
     */
    public StandardMethodInfoBuilder setDuckTyped() {
        this.duckTyped = true;
        return this;
    }

    public StandardMethodInfoBuilder setConstructor() {
        return setConstructor(true);
    }

    public StandardMethodInfoBuilder setConstructor(boolean constructor) {
        this.constructor = constructor;
        return this;
    }

    public StandardMethodInfoBuilder setDmlOperation(DmlOperation dmlOperation) {
        this.dmlOperation = dmlOperation;
        return this;
    }

    public StandardMethodInfoBuilder setProfilingType(ProfilingType profilingType) {
        this.profilingType = profilingType;
        return this;
    }

    public MethodInfo build() {
        Preconditions.checkNotNull(definingType, "a method needs a defining type");
        Preconditions.checkNotNull(modifiers, "a method needs modifiers");
        // An explicit name wins even for a constructor. A constructor without a name gets
        // "<init>", and any other method without a name fails the check below.
        String methodName = name != null ? name : constructor ? SignatureUtil.CONSTRUCTOR_NAME : null;
        Preconditions.checkNotNull(methodName, "a method needs a name");
        // Named parameters are created here, so they take whatever defining type is set by then,
        // whatever the order of the setters.
        return new StandardMethodInfo(loc, generated, definingType, modifiers, returnType, methodName,
            namedParameterTypes != null ? createNamedParameters() : parameters, emitSignature, validators,
            javaSfdcOnlyAnnotation, duckTyped, constructor, dmlOperation, profilingType);
    }

    private List<Parameter> createNamedParameters() {
        ImmutableList.Builder<Parameter> builder = ImmutableList.builder();
        // The index becomes the suffix, so types [String, Integer] give param0 of type String and
        // param1 of type Integer.
        for (int i = 0; i < namedParameterTypes.size(); i++) {
            builder.add(Parameter.builder()
                .setDefiningType(definingType)
                .setName("param" + i)
                .setType(namedParameterTypes.get(i))
                .build());
        }
        return builder.build();
    }
}
