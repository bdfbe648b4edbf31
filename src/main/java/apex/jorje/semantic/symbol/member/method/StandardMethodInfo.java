/*
 * Holds the values a builder collected and derives the call details from them on each request.
 * getAsmMethodBuilder combines getInvocationType, the defining type's bytecode name, the canonical
 * name and the emit signature, which is either the builder's or one derived from the name, return
 * type and current parameter types. A profiling type adds a trailing String parameter to that
 * descriptor. canonicalName is the only mutable state and is read only when the call is built.
 */
package apex.jorje.semantic.symbol.member.method;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.ProfilingType;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.bcl.validators.BuiltInMethodValidator;
import apex.jorje.semantic.bcl.validators.JavaSfdcOnlyAnnotation;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureFactory;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.visibility.VisibilityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A method as the builder describes it. The signature, parameter types, emit signature,
 * invocation type and bytecode call are derived from the builder's fields on request, because
 * parameter types of source methods may be resolved after the method is built.
 */
public class StandardMethodInfo implements MethodInfo {
    private final Generated generated;
    private final TypeInfo definingType;
    private final ModifierGroup modifiers;
    private final TypeInfo returnType;
    private final String name;
    private final List<Parameter> parameters;
    private final Signature emitSignature;
    private final List<BuiltInMethodValidator> validators;
    private final JavaSfdcOnlyAnnotation javaSfdcOnlyAnnotation;
    private final boolean duckTyped;
    private final boolean constructor;
    private final DmlOperation dmlOperation;
    private final ProfilingType profilingType;
    private final Location loc;
    /**
     * The only non-final field. It changes the function name in getAsmMethodBuilder but not
     * getSignature, which always uses name.
     */
    private String canonicalName;

    /**
     * Package-private: the builder checks that definingType, modifiers and name are non-null
     * before it calls this. Parameters are stored as passed.
     */
    StandardMethodInfo(Location loc, Generated generated, TypeInfo definingType, ModifierGroup modifiers, TypeInfo returnType,
                       String name, List<Parameter> parameters, Signature emitSignature,
                       List<BuiltInMethodValidator> validators, JavaSfdcOnlyAnnotation javaSfdcOnlyAnnotation,
                       boolean duckTyped, boolean constructor, DmlOperation dmlOperation, ProfilingType profilingType) {
        this.loc = loc;
        this.generated = generated;
        this.definingType = definingType;
        this.modifiers = modifiers;
        this.returnType = returnType;
        this.name = name;
        // Starts equal to the name, which is "<init>" for a constructor built without a name.
        this.canonicalName = name;
        this.parameters = parameters;
        this.emitSignature = emitSignature;
        this.validators = validators;
        this.javaSfdcOnlyAnnotation = javaSfdcOnlyAnnotation;
        this.duckTyped = duckTyped;
        this.constructor = constructor;
        this.dmlOperation = dmlOperation;
        this.profilingType = profilingType;
    }

    public static StandardMethodInfoBuilder builder() {
        return new StandardMethodInfoBuilder();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCanonicalName() {
        return canonicalName;
    }

    @Override
    public void setCanonicalName(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    @Override
    public Type getMemberType() {
        return Type.METHOD;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public Signature getSignature() {
        // Rebuilt on each call from the current parameter types, and it carries the defining type,
        // unlike a derived emit signature.
        return SignatureFactory.create(name, definingType, returnType, getParameterTypes());
    }

    @Override
    public Signature getEmitSignature() {
        // Without an explicit emit signature one is derived with no defining type: Integer
        // foo(String) gives name foo, return Integer and parameters [String].
        return emitSignature != null
            ? emitSignature
            : SignatureFactory.create(name, returnType, getParameterTypes().toArray(new TypeInfo[0]));
    }

    @Override
    public List<Parameter> getParameters() {
        return parameters;
    }

    @Override
    public List<TypeInfo> getParameterTypes() {
        return parameters.stream().map(Parameter::getType).collect(Collectors.toList());
    }

    @Override
    public TypeInfo getReturnType() {
        return returnType;
    }

    @Override
    public Generated getGenerated() {
        return generated;
    }

    @Override
    public InvocationType getInvocationType() {
        // The static check comes first, so a static method on an interface is still STATIC.
        if (modifiers.has(ModifierTypeInfos.STATIC)) {
            return InvocationType.STATIC;
        }
        if (definingType.getUnitType() == UnitType.INTERFACE) {
            return InvocationType.INTERFACE;
        }
        // Private methods that nothing can override are bound directly, like constructors.
        boolean isPrivate = VisibilityUtil.getHighestVisibilityModifier(modifiers) == ModifierTypeInfos.PRIVATE
            && modifiers.none(ModifierTypeInfos.VIRTUAL, ModifierTypeInfos.ABSTRACT, ModifierTypeInfos.OVERRIDE);
        // A private method with none of virtual, abstract or override gets SPECIAL. A private
        // virtual method gets VIRTUAL, and any constructor gets SPECIAL.
        return constructor || isPrivate ? InvocationType.SPECIAL : InvocationType.VIRTUAL;
    }

    @Override
    public boolean isConstructor() {
        return constructor;
    }

    @Override
    public List<BuiltInMethodValidator> getValidators() {
        return validators;
    }

    @Override
    public AsmMethod getAsmMethod() {
        // Builds a new AsmMethod on each call.
        return getAsmMethodBuilder().build();
    }

    /**
     * The descriptor comes from the emit signature; a method with a profiling type takes, after its
     * arguments, the String that {@link ProfilingType} pushes.
     */
    @Override
    public AsmMethod.Builder getAsmMethodBuilder() {
        AsmMethod.Builder builder = withInvocation(AsmMethod.builder(), getInvocationType())
            .setDefiningTypeAsBytecodeName(definingType)
            .setFunction(getCanonicalName());
        Signature signature = getEmitSignature();
        if (profilingType == ProfilingType.NONE) {
            return builder.setSignature(signature);
        }
        // A copy is needed because Signature holds its parameter types in an immutable list. For
        // example, emit signature void foo(Integer) with profiling becomes void (Integer, String).
        List<TypeInfo> parameterTypes = new ArrayList<>(signature.getParameterTypes());
        parameterTypes.add(TypeInfos.STRING);
        return builder.setSignature(signature.getReturnType(), parameterTypes.toArray(new TypeInfo[0]));
    }

    @Override
    public ProfilingType getProfilingType() {
        return profilingType;
    }

    @Override
    public boolean isDuckTyped() {
        return duckTyped;
    }

    @Override
    public boolean needsReturnTypeConversion() {
        // Compares against this method's own emit signature, explicit or derived.
        return needsReturnTypeConversion(getEmitSignature(), returnType);
    }

    @Override
    public DmlOperation getDmlOperation() {
        return dmlOperation;
    }

    @Override
    public JavaSfdcOnlyAnnotation getJavaSfdcOnlyAnnotation() {
        return javaSfdcOnlyAnnotation;
    }

    @Override
    public String toString() {
        return describe(this);
    }

    /** True when the bytecode call returns Object but the declared type is a narrower value. */
    static boolean needsReturnTypeConversion(Signature emitSignature, TypeInfo returnType) {
        // An emit return of Object with declared String gives true. Declared Object or void gives
        // false, since no value needs converting back.
        return TypeInfoEquivalence.isEquivalent(emitSignature.getReturnType(), TypeInfos.OBJECT)
            && !TypeInfoEquivalence.isEquivalent(returnType, TypeInfos.OBJECT)
            && !TypeInfoEquivalence.isEquivalent(returnType, TypeInfos.VOID);
    }

    /** Sets the builder's opcode kind; interface calls are dispatched like virtual ones. */
    static AsmMethod.Builder withInvocation(AsmMethod.Builder builder, InvocationType invocationType) {
        // INTERFACE, VIRTUAL and any other value fall to invokeVirtual.
        switch (invocationType) {
        case STATIC:
            return builder.invokeStatic();
        case SPECIAL:
            return builder.invokeSpecial();
        default:
            return builder.invokeVirtual();
        }
    }

    /** A readable form such as "void foo(String, Integer)", or "Foo(String)" for a constructor. */
    static String describe(MethodInfo method) {
        // A null parameter type prints as "null" instead of throwing.
        String parameterTypes = method.getParameterTypes().stream()
            .map(type -> type == null ? "null" : type.getApexName())
            .collect(Collectors.joining(", "));
        // A constructor shows its defining type's name and no return type, as in Foo(String). Any
        // other method shows its return type and name.
        String head = method.isConstructor()
            ? method.getDefiningType().getApexName()
            : method.getReturnType().getApexName() + " " + method.getName();
        return head + "(" + parameterTypes + ")";
    }
}
