package apex.jorje.semantic.symbol.member.method;

import apex.jorje.semantic.ast.ProfilingType;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.bcl.validators.BuiltInMethodValidator;
import apex.jorje.semantic.bcl.validators.JavaSfdcOnlyAnnotation;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * Read-only description of a method, plus its canonical name, which a virtual table may align
 * with the overridden parent's.
 */
public interface MethodInfo extends Member {

    /** The name the method is emitted and slotted under: "<init>" for constructors. */
    String getCanonicalName();

    /**
     * Changes only the emitted function name; StandardMethodInfo still builds its signature from
     * the plain name.
     */
    void setCanonicalName(String canonicalName);

    Signature getSignature();

    /** The bytecode signature: its parameter types drive argument conversion. */
    Signature getEmitSignature();

    List<Parameter> getParameters();

    List<TypeInfo> getParameterTypes();

    TypeInfo getReturnType();

    Generated getGenerated();

    InvocationType getInvocationType();

    boolean isConstructor();

    List<BuiltInMethodValidator> getValidators();

    /**
     * StandardMethodInfo builds this from getAsmMethodBuilder, so each call returns a new object.
     */
    AsmMethod getAsmMethod();

    /** A fresh builder pre-filled with this method's call, for call sites that re-target it. */
    AsmMethod.Builder getAsmMethodBuilder();

    /** Never null. */
    ProfilingType getProfilingType();

    boolean isDuckTyped();

    /** True when the emitted call returns Object and the result must be converted back. */
    boolean needsReturnTypeConversion();

    /** Never null: NONE for a method that is no DML operation. */
    DmlOperation getDmlOperation();

    /** Null unless the method is restricted to internal callers. */
    JavaSfdcOnlyAnnotation getJavaSfdcOnlyAnnotation();
}
