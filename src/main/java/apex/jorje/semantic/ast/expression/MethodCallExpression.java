/*
 * Represents one method call in the Apex syntax tree. The last dotted name is the method
 * identifier, and the names before it form the receiver reference. validate checks the receiver
 * and then the arguments, and resolves the method from the name and argument types. It then runs
 * visibility, API-version, built-in and static/abstract context checks, and sets this node's type
 * from the resolved return type. emit reads method.get(), so it is only usable after validate has
 * resolved a method; otherwise it throws NoSuchElementException. It either hands off to an
 * interceptor or emits the receiver, any implicit this, the converted arguments and an invoke
 * chosen by the receiver's kind, then finishCall settles the stack.
 */
package apex.jorje.semantic.ast.expression;

import apex.common.base.Result;
import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr.MethodCallExpr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.MethodCallInterceptors.AddError;
import apex.jorje.semantic.ast.expression.MethodCallInterceptors.GetQueryLocator;
import apex.jorje.semantic.ast.expression.MethodCallInterceptors.GetQueryLocatorWithAccess;
import apex.jorje.semantic.ast.expression.MethodCallInterceptors.IsFuture;
import apex.jorje.semantic.ast.expression.MethodCallInterceptors.IsUserGenericInterface;
import apex.jorje.semantic.ast.expression.MethodCallInterceptors.ModifyTreeSaveRelationship;
import apex.jorje.semantic.ast.expression.MethodCallInterceptors.QueryTreeSaveRelationship;
import apex.jorje.semantic.ast.expression.MethodCallInterceptors.SystemLabelGetOrCheckTranslation;
import apex.jorje.semantic.ast.expression.MethodCallInterceptors.ToString;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.SObjectEmitMethods;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.bcl.validators.BuiltInMethodValidator;
import apex.jorje.semantic.common.I18nSupplierWithMethodSignature;
import apex.jorje.semantic.common.iterator.Pair;
import apex.jorje.semantic.common.util.VersionUtil;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodUtil;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.variable.VariableEmitLoadVisitor;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.WrapperTypeInfos;
import apex.jorje.semantic.symbol.type.common.ExceptionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;
import apex.jorje.semantic.symbol.visibility.MethodCallVisibility;
import apex.jorje.semantic.symbol.visibility.VisibleApiVersionUtil;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.Version;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Optional;

import static apex.jorje.data.Locations.NONE;
import static apex.jorje.semantic.ast.expression.EmptyReferenceExpression.isEmptyReference;
import static apex.jorje.semantic.bcl.SystemEmitMethods.CONVERT;
import static apex.jorje.semantic.common.iterator.EqualPairIterator.iterable;
import static apex.jorje.semantic.symbol.member.Member.Type.METHOD;
import static apex.jorje.semantic.symbol.member.method.signature.SignatureFactory.create;
import static apex.jorje.semantic.symbol.type.ModifierTypeInfos.ABSTRACT;
import static apex.jorje.semantic.symbol.type.ModifierTypeInfos.STATIC;
import static apex.jorje.semantic.symbol.type.TypeInfoEquivalence.isEquivalent;
import static apex.jorje.semantic.symbol.type.TypeInfos.INTEGER;
import static apex.jorje.semantic.symbol.type.TypeInfos.OBJECT;
import static apex.jorje.semantic.symbol.type.TypeInfos.VOID;
import static apex.jorje.semantic.symbol.type.common.TypeInfoUtil.getRealType;
import static apex.jorje.semantic.symbol.type.common.TypeInfoUtil.isFastCallType;
import static apex.jorje.semantic.symbol.visibility.Visibility.ReferencedFromTestMethod.fromBoolean;
import static com.google.common.collect.MoreLists.removeLast;

public class MethodCallExpression extends Expression implements ShortCircuitable {

    /**
     * Order matters: emit uses the first interceptor whose shouldIntercept is true, calls
     * finishCall and returns, so an earlier entry wins over a later one and no receiver or
     * argument code is emitted by this class for that call.
     */
    private static final List<MethodCallInterceptor> INTERCEPTORS = ImmutableList
            .of(
                    new AddError(),
                    new GetQueryLocator(),
                    new GetQueryLocatorWithAccess(),
                    new IsFuture(),
                    new IsUserGenericInterface(),
                    new ModifyTreeSaveRelationship(),
                    new QueryTreeSaveRelationship(),
                    new SystemLabelGetOrCheckTranslation(),
                    new ToString());

    // Signatures used to remap 'getDmlFields' to 'getDmlFieldNames'
    private static final Signature GET_DML_FIELDS = create("getDmlFields", VOID, INTEGER);
    /**
     * The replacement signature differs from GET_DML_FIELDS only in its name, so a remapped call
     * keeps the same parameter list.
     */
    private static final Signature GET_DML_FIELD_NAMES = create("getDmlFieldNames", VOID, INTEGER);

    /**
     * Argument expressions in source order; traverse, validate and emitParameters all walk them in
     * this order.
     */
    private final List<Expression> inputParameters;
    private final Identifier name;
    /**
     * Receiver built from every name but the last; its context and type drive method lookup, the
     * static checks and the choice of invoke in emit.
     */
    private final ReferenceContext reference;

    /**
     * Empty until validate resolves a method, and left empty when validation stops at invalid
     * operands or a failed lookup.
     */
    private Optional<MethodInfo> method;
    /**
     * Emitted by finishCall, so a short-circuit jump lands after any void placeholder is popped.
     */
    private final LazyLabel shortCircuitLabel;

    public MethodCallExpression(
            AstNode definingNode, MethodCallExpr expr) {
        super(definingNode);
        // For names a, b, foo the reference covers a.b and name becomes foo; with a single name
        // the list passed here is empty.
        this.reference = ReferenceExpression.create(
                this, ReferenceType.METHOD, expr.dottedExpr,
                expr.isSafeNav, removeLast(expr.names), null);
        this.name = Iterables.getLast(expr.names);
        this.inputParameters = AstNodes.get().createExpressions(this, expr.inputParameters);
        this.method = Optional.empty();
        this.shortCircuitLabel = new LazyLabel();
    }

    /**
     * Converts a System.ListIterator return type to System.Iterator for fast calls;
     * any other type is returned unchanged.
     */
    static TypeInfo convertReturnTypeForFastCall(TypeInfo type) {
        TypeInfo expectedTypeInfo = WrapperTypeInfos.SYSTEM_LIST_ITERATOR;
        // Only the root type is compared, so a ListIterator with any type argument is converted,
        // while a plain List or Iterator passes through unchanged.
        if (TypeInfoEquivalence.isEquivalent(GenericTypeInfoUtil.getRootType(type), expectedTypeInfo)) {
            return InternalTypeInfos.SYSTEM_ITERATOR;
        } else {
            return type;
        }
    }

    private static IdentifierContext calculateIdentifierContext(
            ReferenceContext reference,
            SymbolResolver symbols) {
        // An unqualified call made while the resolver is in a static context is looked up as
        // STATIC; any qualified call uses the reference's own context.
        return isEmptyReference(reference) && symbols.staticContext().get()
                ? IdentifierContext.STATIC
                : reference.getContext();
    }

    @VisibleForTesting
    static boolean shouldRemapGetDmlFields(String methodName, List<TypeInfo> parameterTypes, TypeInfo definingType, TypeInfo expressionType) {
        // V152.isGreaterThanOrEqual(version) holds for code units at V152 or below. For example,
        // such a unit calling getDmlFields with one Integer on an exception receiver is looked up
        // as getDmlFieldNames instead; at a newer version, or on a non-exception receiver, the
        // call is left alone.
        return Version.V152.isGreaterThanOrEqual(definingType.getCodeUnitDetails().getVersion())
               && ExceptionTypeInfoUtil.isException(expressionType)
               && SignatureEquivalence.isEquivalent(GET_DML_FIELDS.getName(), GET_DML_FIELDS.getParameterTypes(), methodName, parameterTypes);
    }

    public Identifier getNameUsed() {
        return name;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Children are visited only when visit returns true, the receiver before the arguments,
        // but visitEnd is called either way.
        if (visitor.visit(this, scope)) {
            reference.getExpression().traverse(visitor, scope);
            for (Expression actualParameter : inputParameters) {
                actualParameter.traverse(visitor, scope);
            }
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Do reference, then parameters
        reference.getExpression().validate(symbols, scope);
        // Argument types are gathered in order so they can be matched against candidate signatures
        // in lookupMethodInfo.
        ImmutableList.Builder<TypeInfo> builder = ImmutableList.builder();
        for (Expression expression : inputParameters) {
            expression.validate(symbols, scope);
            builder.add(expression.getType());
        }
        List<TypeInfo> inputParameterTypes = builder.build();
        Errors errors = scope.getErrors();
        // An invalid receiver or argument has already reported its own error, so this node is only
        // marked invalid; method stays empty and no type is set.
        if (errors.isInvalid(inputParameters) || errors.isInvalid(reference.getExpression())) {
            errors.markInvalid(this);
            return;
        }
        boolean shouldRemapGetDmlFields = shouldRemapGetDmlFields(
                name.getValue(),
                inputParameterTypes,
                this.getDefiningType(),
                this.getReferenceType());
        String methodName;
        List<TypeInfo> parameterTypes;
        // When remapping, the actual argument types are replaced by the replacement signature's
        // parameter types for both the lookup and the not-found message.
        if (shouldRemapGetDmlFields) {
            methodName = GET_DML_FIELD_NAMES.getName();
            parameterTypes = GET_DML_FIELD_NAMES.getParameterTypes();
        } else {
            methodName = name.getValue();
            parameterTypes = inputParameterTypes;
        }
        final Result<MethodInfo> result = symbols.lookupMethodInfo(
                this.getDefiningType(),
                calculateIdentifierContext(reference, symbols),
                this.getReferenceType(),
                methodName,
                parameterTypes);
        // addIfError returns true when the lookup failed, after recording a not-found message
        // built from the looked-up name, VOID and the looked-up parameter types.
        boolean notFoundMethod = scope.getErrors().addIfError(
                this,
                result,
                I18nSupplierWithMethodSignature.create(
                        "invalid.method.not.found",
                        null,
                        methodName,
                        VOID,
                        parameterTypes,
                        this.getReferenceType()));
        if (notFoundMethod) {
            return;
        }
        method = Optional.of(result.get());
        // Visibility depends on whether the call sits inside a test method; any returned messages
        // mark this node invalid and end validation.
        List<String> visibilityErrors = MethodCallVisibility.calculate(
                getDefiningType(),
                symbols.getAccessEvaluator(),
                fromBoolean(scope.isTestMethod()),
                method.get());

        if (!visibilityErrors.isEmpty()) {
            scope.getErrors().markInvalid(this, visibilityErrors);
            return;
        }

        // The API-version check does not return early; the built-in validators below still run
        // whatever it reports.
        scope.getErrors().addIfError(
                this,
                getLoc(),
                VisibleApiVersionUtil.checkApiVisible(
                        symbols.getAccessEvaluator(),
                        getDefiningType(),
                        method.get().getName(),
                        method.get().getModifiers(),
                        METHOD));

        // Each validator attached to the resolved method checks this particular call site.
        for (BuiltInMethodValidator validator : method.get().getValidators()) {
            validator.validate(symbols, scope, this);
        }

        // Stops before the context checks and before a type is set if the visibility, API-version
        // or validator steps marked this node invalid.
        if (scope.getErrors().isInvalid(this)) {
            return;
        }

        calculateAdditionalErrors(symbols, scope);
        // The declared return type is resolved against the defining type through getRealType
        // rather than used as written.
        setType(getRealType(symbols, getDefiningType(), method.get().getReturnType()));
    }

    @Override
    public void emit(Emitter emitter) {
        // The current setting is saved so it can be restored at the end of emit; calls to debug
        // defined on System are emitted with locations suppressed.
        boolean originalSuppressLocation = emitter.getSuppressLocation();
        if (method.get().getName().equalsIgnoreCase("debug") && isEquivalent(InternalTypeInfos.SYSTEM, method.get().getDefiningType())) {
            emitter.setSuppressLocation(true);
        }

        for (MethodCallInterceptor interceptor : INTERCEPTORS) {
            if (interceptor.shouldIntercept(this)) {
                interceptor.intercept(this, emitter);
                finishCall(emitter);
                return;
            }
        }

        emitReferenceExpression(emitter);
        // A proxy found for this location, caller, receiver type and method takes priority over
        // every other invoke form below.
        final MethodInfo proxy = emitter.getProxyMethodTable().get(getLoc(), this.getDefiningType(), this.getReferenceType(), method.get());

        // An unqualified instance call has no receiver on the stack, so local slot 0 is loaded as
        // the receiver before the arguments.
        if (this.reference.getContext() == IdentifierContext.NONE
                && !method.get().getModifiers().has(STATIC)) {
            emitter.emitVar(name.getLoc(), Opcodes.ALOAD, 0);
        }

        emitParameters(emitter);
        // After invoking the proxy, the result is converted from Object to the declared return
        // type only when the method asks for it.
        if (proxy != null) {
            emitter.emit(name.getLoc(), proxy.getAsmMethod());
            convertReturnTypeIfNecessary(emitter);
        } else if (isFastCallType(this.getReferenceType())) {
            emitter.emit(name.getLoc(), method.get()
                    .getAsmMethodBuilder()
                    .setDefiningTypeAsBytecodeMethodName(GenericTypeInfoUtil.getRootType(method.get().getDefiningType()))
                    .build());
            // Push the return type for the iterator method, if using fastcalls.
            if (!isTopLevel()
                    && MethodUtil.returnsNonVoid(method.get())
                    && !isEquivalent(method.get().getReturnType(), OBJECT)
                    && !method.get().isDuckTyped()) {
                TypeInfo convertedType = convertReturnTypeForFastCall(method.get().getReturnType());
                String bytecodeName = TypeEraser.eraseBytecodeName(convertedType);
                emitter.push(NONE, bytecodeName);
                emitter.emit(NONE, CONVERT);
            }
        } else if (ExpressionUtil.isSuperVariableExpression(reference.getDottedExpression())) {
            // The stack holds the receiver plus one value per argument, so a call super.m(a, b)
            // pops three values. Null is then pushed only when an enclosing expression expects a
            // value, and finishCall is skipped.
            if (method.get().getModifiers().has(ABSTRACT)) {
                // The error is reported in 'calculateAdditionalErrors'; discard the operands
                // instead of calling the abstract method.
                emitter.emit(name.getLoc(), Opcodes.POP); // the 'this' argument loaded above
                for (int i = 0; i < getInputParameters().size(); i++) {
                    emitter.emit(name.getLoc(), Opcodes.POP); // all the stuff pushed onto the stack for parameters
                }

                if (!isTopLevel() && MethodUtil.returnsNonVoid(method.get())) { // and finally, push null
                    emitter.emit(name.getLoc(), Opcodes.ACONST_NULL);
                }
                return;
            }
            // A non-abstract super call uses invokespecial with the receiver type as owner, so the
            // parent's implementation runs rather than an override.
            emitter.emit(
                    name.getLoc(),
                    method.get()
                            .getAsmMethodBuilder()
                            .setDefiningTypeAsBytecodeName(this.getReferenceType())
                            .invokeSpecial()
                            .build());
        } else if (this.getReferenceType().getBasicType() == BasicType.OBJECT) {
            // On an Object receiver, equals and hashCode go to the system helpers; every other
            // method uses its own bytecode method.
            if (!emitSpecialHashCodeOrEqualsIfNecessary(emitter)) {
                emitter.emit(name.getLoc(), method.get().getAsmMethod());
            }
        } else if (this.getReferenceType().getBasicType().isApexObject()) {
            // Profiling code is emitted before the invoke. Instance methods take the receiver type
            // as owner, static methods keep their declared owner, and the result may then be
            // converted from Object.
            method.get().getProfilingType().emit(emitter, this);
            AsmMethod asmMethod = !method.get().getModifiers().has(STATIC)
                    ? method.get()
                    .getAsmMethodBuilder()
                    .setDefiningTypeAsBytecodeMethodName(this.getReferenceType())
                    .build()
                    : method.get().getAsmMethod();
            emitter.emit(name.getLoc(), asmMethod);
            convertReturnTypeIfNecessary(emitter);
        } else if (this.getReferenceType().getBasicType() == BasicType.JAVA) {
            emitter.emit(name.getLoc(), method.get().getAsmMethod());
        } else if (this.getReferenceType().getBasicType() == BasicType.SOBJECT) {
            if (!emitSpecialHashCodeOrEqualsIfNecessary(emitter)) {
                // SObject methods are mapped to static helpers. When the helper's return type
                // differs from the declared one, a conversion or cast bridges the two.
                AsmMethod asmMethod = SObjectEmitMethods.mapToStatic(method.get());
                emitter.emit(name.getLoc(), asmMethod);

                if (!isEquivalent(asmMethod.signature.getReturnType(), method.get().getReturnType())) {
                    TypeConversion.emitOrCheckCast(
                            name.getLoc(),
                            emitter,
                            asmMethod.signature.getReturnType(),
                            method.get().getReturnType());
                }
            }
        } else if (this.getReferenceType().getBasicType() == BasicType.STRING
                // Id.EQUALS is special!
                || this.getReferenceType().getBasicType() == BasicType.ID
                && method.get().getName().equalsIgnoreCase("equals")
                || !emitSpecialHashCodeOrEqualsIfNecessary(emitter)) {

            // && binds tighter than ||, so this branch runs for a String receiver, for equals on
            // an Id, or when the helper call in the last operand emitted nothing. For any other
            // type, equals and hashCode are emitted by that operand and this branch is skipped.
            // For String the helper is never tried, because || stops at the first true operand.
            method.get().getProfilingType().emit(emitter, this);
            new BuiltInMethodMapper().emit(name.getLoc(), emitter, method.get());
        }
        // Each path except the abstract super call reaches finishCall here.
        finishCall(emitter);
        emitter.setSuppressLocation(originalSuppressLocation);
    }

    private boolean emitSpecialHashCodeOrEqualsIfNecessary(
            Emitter emitter) {
        // The match is on the name only, ignoring case and parameter types.
        if (method.get().getName().equalsIgnoreCase("equals")) {
            emitter.emit(name.getLoc(), SystemEmitMethods.EQUALS_METHOD);
            return true;
        }
        if (method.get().getName().equalsIgnoreCase("hashCode")) {
            emitter.emit(name.getLoc(), SystemEmitMethods.HASH_CODE_METHOD);
            return true;
        }
        return false;
    }

    /**
     * The four checks do not return early, so one call can collect several messages. The abstract
     * super check only applies to code after V172. The others flag a static method reached through
     * an object, an instance method reached through a type name, and an unqualified instance call
     * from a static context.
     */
    private void calculateAdditionalErrors(SymbolResolver symbols, ValidationScope scope) {
        if (method.get().getModifiers().has(ABSTRACT)
                && ExpressionUtil.isSuperVariableExpression(reference.getDottedExpression())
                && VersionUtil.get(this).isGreaterThan(Version.V172)) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.abstract.method.call", method.get(), getReferenceType()));
        }
        if (method.get().getModifiers().has(STATIC) && reference.getContext() == IdentifierContext.OBJECT) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.static.method.context", method.get(), getReferenceType()));
        }
        if (!method.get().getModifiers().has(STATIC) && reference.getContext() == IdentifierContext.STATIC) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.non.static.method.context", method.get(), getReferenceType()));
        }
        if (!method.get().getModifiers().has(STATIC) && symbols.staticContext().get()
                && reference.getContext() == IdentifierContext.NONE) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.non.static.method.context", method.get(), getReferenceType()));
        }
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    public String getMethodName() {
        return name.getValue();
    }

    void convertReturnTypeIfNecessary(Emitter emitter) {
        // The conversion runs only when the resolved method flags it, casting or unboxing the raw
        // Object result to the declared return type.
        if (method.get().needsReturnTypeConversion()) {
            convertReturnType(emitter);
        }
    }

    void convertReturnType(Emitter emitter) {
        TypeConversion.emit(name.getLoc(), emitter, TypeInfos.OBJECT, method.get().getReturnType());
    }

    private void finishCall(Emitter emitter) {
        // A void call used as a statement with no short-circuit label leaves nothing to clean up.
        // Otherwise a void placeholder is popped, the label is placed, and a top-level call pops
        // once more. For example, a non-void call used as a statement places the label and then
        // pops its value.
        boolean hasVoidReturn = MethodUtil.returnsVoid(method.get());

        if (hasVoidReturn && !shortCircuitLabel.isPresent() && isTopLevel()) {
            // There's no value to pop in this case.
            return;
        }

        // If it returns void, POP the <void> type off the stack.
        if (hasVoidReturn) {
            emitter.emit(name.getLoc(), Opcodes.POP);
        }

        // Label must be before the POP.
        shortCircuitLabel.emit(emitter);

        // Statement finishers
        if (isTopLevel()) {
            // If it is top level, POP it since nothing happens.
            emitter.emit(name.getLoc(), Opcodes.POP);
        }
    }

    void emitParameters(Emitter emitter) {
        // Arguments are paired with the emit signature's parameter types. Each is emitted and then
        // converted from its own static type to the parameter type, for example an Integer
        // argument passed to an Object parameter.
        for (Pair<Expression, TypeInfo> pair : iterable(inputParameters, method.get().getEmitSignature().getParameterTypes())) {
            pair.getLeft().emit(emitter);
            TypeConversion.emit(name.getLoc(), emitter, pair.getLeft().getType(), pair.getRight());
        }
    }

    public Optional<MethodInfo> getMethod() {
        return method;
    }

    public List<Expression> getInputParameters() {
        return inputParameters;
    }

    public void emitReferenceExpression(Emitter emitter) {
        try {
            // The load visitor applies only while the receiver is emitted; the finally block pops
            // it even if emission throws, keeping the visitor stack balanced.
            emitter.getVariableVisitors().push(new VariableEmitLoadVisitor(this, emitter));
            reference.getExpression().emit(emitter);
        } finally {
            emitter.getVariableVisitors().pop();
        }
    }

    public ReferenceContext getReferenceContext() {
        return reference;
    }

    public TypeInfo getReferenceType() {
        // Computed from the reference context on each call rather than stored on this node.
        return reference.getType(this);
    }

    @Override
    public LazyLabel getShortCircuitLabel() {
        return shortCircuitLabel;
    }
}
