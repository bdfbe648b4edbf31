/*
 * Forwards every MethodInfo query to a wrapped method, so a subclass changes only the few answers
 * it overrides and inherits the rest. The wrapper owns no state of its own beyond the delegate.
 * Writes also go through, so the wrapper and the wrapped method share one canonical name.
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
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * Base of the method wrappers: every call goes to the wrapped method unless a subclass overrides
 * it.
 */
abstract class DelegatingMethodInfo implements MethodInfo {
    /**
     * Protected so that subclasses can reach the wrapped method directly, as
     * GenericCalledMethodInfo does when it looks up the unreified method.
     */
    protected final MethodInfo delegate;

    DelegatingMethodInfo(MethodInfo delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public TypeInfo getDefiningType() {
        return delegate.getDefiningType();
    }

    @Override
    public Type getMemberType() {
        return delegate.getMemberType();
    }

    @Override
    public Location getLoc() {
        return delegate.getLoc();
    }

    @Override
    public ModifierGroup getModifiers() {
        return delegate.getModifiers();
    }

    @Override
    public String getCanonicalName() {
        return delegate.getCanonicalName();
    }

    @Override
    public void setCanonicalName(String canonicalName) {
        // Writes through to the wrapped method, so the new name is seen by the delegate and by
        // every other wrapper around it.
        delegate.setCanonicalName(canonicalName);
    }

    @Override
    public Signature getSignature() {
        return delegate.getSignature();
    }

    @Override
    public Signature getEmitSignature() {
        return delegate.getEmitSignature();
    }

    @Override
    public List<Parameter> getParameters() {
        return delegate.getParameters();
    }

    @Override
    public List<TypeInfo> getParameterTypes() {
        return delegate.getParameterTypes();
    }

    @Override
    public TypeInfo getReturnType() {
        return delegate.getReturnType();
    }

    @Override
    public Generated getGenerated() {
        return delegate.getGenerated();
    }

    @Override
    public InvocationType getInvocationType() {
        return delegate.getInvocationType();
    }

    @Override
    public boolean isConstructor() {
        return delegate.isConstructor();
    }

    @Override
    public List<BuiltInMethodValidator> getValidators() {
        return delegate.getValidators();
    }

    @Override
    public AsmMethod getAsmMethod() {
        // Built from this object's own getAsmMethodBuilder rather than from
        // delegate.getAsmMethod(). A subclass that overrides only the builder therefore also
        // changes the built method. For example, GenericCalledMethodInfo swaps in its erased
        // signature, and that signature appears in getAsmMethod() as well.
        return getAsmMethodBuilder().build();
    }

    @Override
    public AsmMethod.Builder getAsmMethodBuilder() {
        return delegate.getAsmMethodBuilder();
    }

    @Override
    public ProfilingType getProfilingType() {
        return delegate.getProfilingType();
    }

    @Override
    public boolean isDuckTyped() {
        return delegate.isDuckTyped();
    }

    @Override
    public boolean needsReturnTypeConversion() {
        return delegate.needsReturnTypeConversion();
    }

    @Override
    public DmlOperation getDmlOperation() {
        return delegate.getDmlOperation();
    }

    @Override
    public JavaSfdcOnlyAnnotation getJavaSfdcOnlyAnnotation() {
        return delegate.getJavaSfdcOnlyAnnotation();
    }

    @Override
    public String toString() {
        // Passes the wrapper itself, not the delegate, so the description is built from this
        // object rather than from the wrapped method.
        return StandardMethodInfo.describe(this);
    }
}
