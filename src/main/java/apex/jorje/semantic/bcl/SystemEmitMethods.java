/*
 * Holds ready-made descriptors for static calls into a runtime class, so bytecode emitters can
 * refer to each call by constant instead of assembling it at every call site. Each descriptor is
 * built once, during class initialization, through the same AsmMethod builder chain: invokeStatic,
 * the owning class's internal name, the method name, and a signature whose leading type is the
 * result (VOID when nothing comes back) followed by the parameter types in push order. Every
 * descriptor except COMPARE_OBJECTS names SYSTEM_CLASS_REF as its owner. COMPARE_OBJECTS names a
 * second class held in a private constant. All fields are static final and nothing here reassigns
 * them.
 */
package apex.jorje.semantic.bcl;

import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfos;

/** Static methods on the runtime System class that generated code invokes. */
public final class SystemEmitMethods {
    /**
     * Written in the slash-separated internal form that bytecode owner references use, not the
     * dotted Java form; changing it retargets every descriptor below except COMPARE_OBJECTS.
     */
    public static final String SYSTEM_CLASS_REF = "com/salesforce/api/System";
    /**
     * The same name with a trailing slash, usable as a prefix: appending a simple name such as Foo
     * yields the reference string followed by /Foo.
     */
    public static final String SYSTEM_CLASS_PACKAGE = SYSTEM_CLASS_REF + "/";

    /**
     * One INTEGER argument and a VOID result, so the call site pushes a single value and nothing
     * is left on the stack afterwards.
     */
    public static final AsmMethod STATEMENT_EXECUTED =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("statementExecuted")
                    .setSignature(TypeInfos.VOID, TypeInfos.INTEGER)
                    .build();

    /**
     * No arguments and a VOID result, so it can be emitted as a bare static call with no stack
     * setup and no value to discard.
     */
    public static final AsmMethod SETUP_TEST_LIMITS =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("setupTestLimits")
                    .setSignature(TypeInfos.VOID)
                    .build();

    /**
     * Takes one BOOLEAN and returns nothing; the flag has to be on the stack just before the call.
     */
    public static final AsmMethod ENSURE_TEST_CONTEXT =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("ensureTestContext")
                    .setSignature(TypeInfos.VOID, TypeInfos.BOOLEAN)
                    .build();

    /**
     * Argument order follows the signature: the STRING value is pushed first, then the INTEGER,
     * because JVM call arguments are consumed left to right.
     */
    public static final AsmMethod ADDITIONAL_CODE_LOCATION_COVERED =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("additionalCodeLocationCovered")
                    .setSignature(TypeInfos.VOID, TypeInfos.STRING, TypeInfos.INTEGER)
                    .build();

    /**
     * The descriptor declares a VOID result, so to the bytecode verifier this call returns
     * normally; the code emitted after the call must still leave the method's stack and control
     * flow valid.
     */
    public static final AsmMethod THROW_DIVIDE_BY_ZERO_EXCEPTION =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("throwDivideByZeroException")
                    .setSignature(TypeInfos.VOID)
                    .build();

    /**
     * Two STRING arguments produce an INTEGER result, which stays on the stack for the caller to
     * test or store.
     */
    public static final AsmMethod COMPARE_STRINGS =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("compareStrings")
                    .setSignature(TypeInfos.INTEGER, TypeInfos.STRING, TypeInfos.STRING)
                    .build();

    /**
     * Takes the value as a plain OBJECT, so any reference can be passed without a cast; the
     * BOOLEAN result is left for a branch.
     */
    public static final AsmMethod IS_CATCHABLE_EXCEPTION =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("isCatchableException")
                    .setSignature(TypeInfos.BOOLEAN, TypeInfos.OBJECT)
                    .build();

    /**
     * Static with the object as its explicit argument, so the emitter passes the value rather than
     * calling a method on it; the result comes back typed as OBJECT and needs a cast before use as
     * anything narrower.
     */
    public static final AsmMethod CLONE_OBJECT =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("clone")
                    .setSignature(TypeInfos.OBJECT, TypeInfos.OBJECT)
                    .build();

    public static final AsmMethod CHECK_FINAL =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("checkFinal")
                    .setSignature(TypeInfos.VOID, TypeInfos.OBJECT)
                    .build();

    /**
     * The target type is supplied as a STRING argument rather than as a class reference, so the
     * value is pushed first and the type name second.
     */
    public static final AsmMethod INSTANCE_OF =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("instanceOf")
                    .setSignature(TypeInfos.BOOLEAN, TypeInfos.OBJECT, TypeInfos.STRING)
                    .build();

    /**
     * Only one OBJECT argument, unlike INSTANCE_OF, because the type being tested is fixed by the
     * method itself.
     */
    public static final AsmMethod STRING_INSTANCE_OF_ID =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("stringInstanceOfId")
                    .setSignature(TypeInfos.BOOLEAN, TypeInfos.OBJECT)
                    .build();

    public static final AsmMethod THROW_LIST_INDEX_NULL =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("throwListIndexNull")
                    .setSignature(TypeInfos.VOID)
                    .build();

    /**
     * Result is typed OBJECT regardless of the requested type name passed as the second argument,
     * so a cast is needed before the value is used as a narrower type.
     */
    public static final AsmMethod CONVERT =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("convert")
                    .setSignature(TypeInfos.OBJECT, TypeInfos.OBJECT, TypeInfos.STRING)
                    .build();

    /**
     * The only descriptor whose result type comes from InternalTypeInfos rather than TypeInfos;
     * the STRING argument selects which type the returned token describes.
     */
    public static final AsmMethod GET_TYPE_TOKEN =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("getTypeToken")
                    .setSignature(InternalTypeInfos.SYSTEM_TYPE, TypeInfos.STRING)
                    .build();

    public static final AsmMethod SET_PROFILING_INFO =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("setProfilingInfo")
                    .setSignature(TypeInfos.VOID, TypeInfos.STRING, TypeInfos.STRING)
                    .build();

    /**
     * Returns a BOOLEAN, and POP_SYSTEM_MODE_INHERIT takes exactly one BOOLEAN, so the signatures
     * let the value from a push be carried to the matching pop.
     */
    public static final AsmMethod PUSH_SYSTEM_MODE_INHERIT =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("pushSystemModeInherit")
                    .setSignature(TypeInfos.BOOLEAN, TypeInfos.STRING)
                    .build();

    /**
     * Same shape as PUSH_SYSTEM_MODE_INHERIT, a STRING in and a BOOLEAN out, so it can pair with
     * the same pop descriptor.
     */
    public static final AsmMethod PUSH_SYSTEM_MODE_INHERIT_GLOBAL_WEBSERVICE =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("pushSystemModeInheritGlobalWebservice")
                    .setSignature(TypeInfos.BOOLEAN, TypeInfos.STRING)
                    .build();

    /**
     * Consumes the BOOLEAN that either push variant produces and returns nothing.
     */
    public static final AsmMethod POP_SYSTEM_MODE_INHERIT =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("popSystemModeInherit")
                    .setSignature(TypeInfos.VOID, TypeInfos.BOOLEAN)
                    .build();

    /**
     * Setup yields an OBJECT and RUN_AS_USER_CLEANUP takes one OBJECT, so the value returned here
     * can be held in a local and handed to the cleanup call.
     */
    public static final AsmMethod RUN_AS_USER_SETUP =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("runAsUserSetup")
                    .setSignature(TypeInfos.OBJECT, TypeInfos.SOBJECT)
                    .build();

    /**
     * Accepts the OBJECT produced by RUN_AS_USER_SETUP; it returns VOID, so nothing needs popping
     * after the call.
     */
    public static final AsmMethod RUN_AS_USER_CLEANUP =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("runAsUserCleanup")
                    .setSignature(TypeInfos.VOID, TypeInfos.OBJECT)
                    .build();

    /**
     * Mirrors the user-based pair: the OBJECT returned here fits the single OBJECT parameter of
     * RUN_AS_VERSION_CLEANUP.
     */
    public static final AsmMethod RUN_AS_VERSION_SETUP =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("runAsVersionSetup")
                    .setSignature(TypeInfos.OBJECT, TypeInfos.OBJECT)
                    .build();

    public static final AsmMethod RUN_AS_VERSION_CLEANUP =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("runAsVersionCleanup")
                    .setSignature(TypeInfos.VOID, TypeInfos.OBJECT)
                    .build();

    /**
     * Takes no arguments yet returns an OBJECT, so the caller must store or discard the result to
     * keep the stack balanced.
     */
    public static final AsmMethod REQUEST_VERSION_BYTECODE =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("requestVersionBytecode")
                    .setSignature(TypeInfos.OBJECT)
                    .build();

    /**
     * Two STRING arguments, pushed in signature order, produce an OBJECT result.
     */
    public static final AsmMethod GET_APEX_VERSION =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("getApexVersion")
                    .setSignature(TypeInfos.OBJECT, TypeInfos.STRING, TypeInfos.STRING)
                    .build();

    /**
     * Zero-argument, VOID counterpart of POP_TRANSPARENT_FRAME; both can be emitted as bare calls
     * with no stack effect.
     */
    public static final AsmMethod PUSH_TRANSPARENT_FRAME =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("pushTransparentFrame")
                    .setSignature(TypeInfos.VOID)
                    .build();

    public static final AsmMethod POP_TRANSPARENT_FRAME =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("popTransparentFrame")
                    .setSignature(TypeInfos.VOID)
                    .build();

    public static final AsmMethod THROW_CAUSE_ALREADY_SET =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("throwCauseAlreadySet")
                    .setSignature(TypeInfos.VOID)
                    .build();

    /**
     * The OBJECT value is pushed first and the STRING second; no result is returned.
     */
    public static final AsmMethod VALIDATE_VARIABLE_TYPE_FOR_SELECT_LOOP =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("validateVariableTypeForSelectLoop")
                    .setSignature(TypeInfos.VOID, TypeInfos.OBJECT, TypeInfos.STRING)
                    .build();

    public static final AsmMethod REMOVE_KEEP_ALIVE_CURSOR =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("removeKeepAliveCursor")
                    .setSignature(TypeInfos.VOID, TypeInfos.OBJECT)
                    .build();

    /**
     * Static two-argument form: both operands are passed explicitly, so a null first operand is
     * handed over as an argument rather than used as a call target.
     */
    public static final AsmMethod EQUALS_METHOD =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("equals")
                    .setSignature(TypeInfos.BOOLEAN, TypeInfos.OBJECT, TypeInfos.OBJECT)
                    .build();

    /**
     * Static and taking the value as an argument, which leaves a null value as an ordinary
     * argument instead of a call target; the result is an INTEGER.
     */
    public static final AsmMethod HASH_CODE_METHOD =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("hashCode")
                    .setSignature(TypeInfos.INTEGER, TypeInfos.OBJECT)
                    .build();

    public static final AsmMethod THROW_NPE =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("throwNPE")
                    .setSignature(TypeInfos.VOID)
                    .build();

    public static final AsmMethod GET_EXTERNAL_LABEL =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("getExternalLabel")
                    .setSignature(TypeInfos.STRING, TypeInfos.STRING, TypeInfos.STRING)
                    .build();

    /**
     * Three STRING arguments, one more than GET_TRANSLATED_LABEL_DEFAULT_LANGUAGE, and a STRING
     * result.
     */
    public static final AsmMethod GET_TRANSLATED_LABEL =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("getTranslatedLabel")
                    .setSignature(
                            TypeInfos.STRING, TypeInfos.STRING, TypeInfos.STRING, TypeInfos.STRING)
                    .build();

    public static final AsmMethod GET_TRANSLATED_LABEL_DEFAULT_LANGUAGE =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("getTranslatedLabelDefaultLanguage")
                    .setSignature(TypeInfos.STRING, TypeInfos.STRING, TypeInfos.STRING)
                    .build();

    /**
     * Same three-STRING argument shape as GET_TRANSLATED_LABEL, but it returns a BOOLEAN instead
     * of the label.
     */
    public static final AsmMethod TRANSLATION_EXISTS =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("translationExists")
                    .setSignature(TypeInfos.BOOLEAN, TypeInfos.STRING, TypeInfos.STRING, TypeInfos.STRING)
                    .build();

    /**
     * The longest signature here, with six arguments: three STRING values, then an INTEGER, then
     * two LIST values, pushed in exactly that order.
     */
    public static final AsmMethod SCHEDULE_FUTURE =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("scheduleFuture")
                    .setSignature(
                            TypeInfos.VOID, TypeInfos.STRING, TypeInfos.STRING, TypeInfos.STRING, TypeInfos.INTEGER,
                            TypeInfos.LIST, TypeInfos.LIST)
                    .build();

    public static final AsmMethod THROW_ASYNC_EXCEPTION =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("throwAsyncException")
                    .setSignature(TypeInfos.VOID, TypeInfos.STRING)
                    .build();

    /**
     * Takes any OBJECT and returns a STRING.
     */
    public static final AsmMethod TO_STRING_INTERNAL =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(SYSTEM_CLASS_REF)
                    .setFunction("toStringInternal")
                    .setSignature(TypeInfos.STRING, TypeInfos.OBJECT)
                    .build();

    /**
     * Private, and used only by COMPARE_OBJECTS.
     */
    private static final String FAST_SYSTEM_CLASS_REF = "com/salesforce/api/fast/System";
    /**
     * The one descriptor whose owner is FAST_SYSTEM_CLASS_REF rather than SYSTEM_CLASS_REF; it
     * returns an INTEGER for two OBJECT operands.
     */
    public static final AsmMethod COMPARE_OBJECTS =
            AsmMethod.builder()
                    .invokeStatic()
                    .setDefiningTypeName(FAST_SYSTEM_CLASS_REF)
                    .setFunction("compareObjects")
                    .setSignature(TypeInfos.INTEGER, TypeInfos.OBJECT, TypeInfos.OBJECT)
                    .build();
}
