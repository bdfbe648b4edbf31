package apex.jorje.semantic.symbol.member.method;

import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureFactory;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A generic method with its type variables replaced by the arguments of a reified type, such as
 * List&lt;String&gt;.add(String) made from List&lt;T&gt;.add(T). The call itself (emit signature,
 * canonical name, bytecode owner) stays the original's.
 */
public class ReifiedMethodInfo extends DelegatingMethodInfo {
    private final TypeInfo returnType;
    private final List<Parameter> parameters;
    private final TypeInfo definingType;

    public ReifiedMethodInfo(MethodInfo original, TypeInfo returnType, List<Parameter> parameters, TypeInfo definingType) {
        super(original);
        this.returnType = returnType;
        // The copy keeps later changes to the caller's list from reaching this method.
        this.parameters = ImmutableList.copyOf(parameters);
        this.definingType = definingType;
    }

    /** The method this copy was made from. */
    MethodInfo getOriginal() {
        // Returns the direct delegate only; getUnreifiedMethod loops through nested copies.
        return delegate;
    }

    @Override
    public TypeInfo getReturnType() {
        return returnType;
    }

    @Override
    public List<Parameter> getParameters() {
        return parameters;
    }

    @Override
    public List<TypeInfo> getParameterTypes() {
        // Rebuilt on every call from the reified parameters, not from the original's.
        return parameters.stream().map(Parameter::getType).collect(Collectors.toList());
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    @Override
    public Signature getSignature() {
        // The name comes from the original, but the defining, return and parameter types are the
        // reified ones, so lookups compare reified types.
        return SignatureFactory.create(getName(), definingType, returnType, getParameterTypes());
    }

    @Override
    public boolean needsReturnTypeConversion() {
        // Uses the original's emit signature against the reified return type. For example, an emit
        // return of Object with a reified return of String gives true.
        return StandardMethodInfo.needsReturnTypeConversion(getEmitSignature(), returnType);
    }
}
