/*
 * Replaces the normal bytecode for certain resolved method calls with hand-built sequences that
 * end in a runtime helper call. The calls covered are addError, Database.getQueryLocator on inline
 * SOQL, @future methods, System.Label lookups, calls on user generic interfaces, list relationship
 * tree-save methods and toString. Each nested interceptor pairs a shouldIntercept test with an
 * intercept that pushes operands through the Emitter in the exact order the chosen helper expects.
 * Most intercept bodies rely on facts their own shouldIntercept already checked, such as argument
 * count or a SOQL first argument. Two shared helpers walk a call's reference chain with the
 * visitor constants declared at the end: one to detect path expressions and one to clear emitLast
 * flags.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.BooleanScope;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.DatabaseEmitMethods;
import apex.jorje.semantic.bcl.ExceptionMethods;
import apex.jorje.semantic.bcl.ListEmitMethods;
import apex.jorje.semantic.bcl.ObjectEmitMethods;
import apex.jorje.semantic.bcl.SObjectEmitMethods;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.common.iterator.EqualPairIterator;
import apex.jorje.semantic.common.iterator.Pair;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.GenericCalledMethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodUtil;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.ReifiedTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.ExceptionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;

import com.google.common.base.Equivalence;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Holds only static helpers, visitor constants and nested interceptors; the private constructor
 * stops anyone from creating an instance.
 */
final class MethodCallInterceptors {

    private MethodCallInterceptors() {}

    /**
     * Runs the IS_PATH_EXPRESSION visitor over the expression, starting from false. An expression
     * with no VariableExpression inside keeps that false result.
     */
    private static boolean isPathExpression(Expression expression) {
        return BooleanScope.evaluate(expression, IS_PATH_EXPRESSION, false);
    }

    /**
     * Clears emitLast on every context of this reference, then on every VariableExpression in its
     * dotted expression. The visitor calls back into this method for each such node's own
     * reference, so this method and MARK_EMIT_LAST_AS_FALSE recurse together down the whole
     * qualifier chain.
     */
    private static void markEmitLastAsFalse(ReferenceContext reference) {
        for (VariableVisitor.Context context : reference.getContexts()) {
            context.emitLast = false;
        }

        reference.getDottedExpression().traverse(MARK_EMIT_LAST_AS_FALSE, NoopScope.get());
    }

    /**
     * Handles built-in addError calls. It leaves alone the two-argument forms that name a field
     * explicitly, either (String, String) or (SObjectField, String), when the receiver is bare or
     * an SObject; those go through the regular call path.
     */
    static class AddError implements MethodCallInterceptor {

        @Override
        public boolean shouldIntercept(MethodCallExpression methodCall) {
            // Calls get() on the resolved method without an isPresent check, so it needs a call
            // whose method was resolved.
            MethodInfo method = methodCall.getMethod().get();
            return method.getGenerated() == Generated.BUILT_IN &&
                    Objects.equals(method.getName(), "addError") &&
                    !isAddErrorExplicitFieldParam(methodCall);
        }

        @Override
        public void intercept(MethodCallExpression methodCall, Emitter emitter) {
            ReferenceContext reference = methodCall.getReferenceContext();
            Location loc = methodCall.getLoc();
            Expression dottedExpression = reference.getDottedExpression();
            // When the receiver is bare or an SObject, the receiver is emitted and then a null is
            // pushed in the slot the helper expects. Otherwise no null is pushed; instead emitLast
            // is cleared along the whole reference chain before the reference is emitted.
            if (isReferenceDottedMethodOrSingleFieldOrSobject(reference, dottedExpression, methodCall)) {
                methodCall.emitReferenceExpression(emitter);
                // ACONST_NULL
                emitter.emit(loc, 1);
            } else {
                MethodCallInterceptors.markEmitLastAsFalse(reference);
                methodCall.emitReferenceExpression(emitter);
            }

            // The first argument is the error message. An exception argument is turned into its
            // message through ExceptionMethods.getMessage, and any other type is converted to
            // String. For example, addError(someException) passes that exception's message text.
            List<Expression> inputParameters = methodCall.getInputParameters();
            inputParameters.get(0).emit(emitter);
            TypeInfo firstParameterType = inputParameters.get(0).getType();
            if (ExceptionTypeInfoUtil.isException(emitter.getType(), firstParameterType)) {
                emitter.emit(loc, ExceptionMethods.getMessage(firstParameterType));
            } else {
                TypeConversion.emit(loc, emitter, firstParameterType, TypeInfos.STRING);
            }

            // With exactly two arguments, the second is emitted as is and ADD_ERROR_TWO is called.
            // Any other count pushes only the first argument and calls ADD_ERROR_ONE.
            if (inputParameters.size() == 2) {
                inputParameters.get(1).emit(emitter);
                emitter.emit(loc, SObjectEmitMethods.ADD_ERROR_TWO);
            } else {
                emitter.emit(loc, SObjectEmitMethods.ADD_ERROR_ONE);
            }
        }

        /**
         * Returns true only when there are at least two arguments, the receiver passes the
         * bare-or-SObject test, and the first two argument types are (String, String) or
         * (SObjectField, String). It reads the first argument before checking the size, so the
         * call must have at least one argument.
         */
        private boolean isAddErrorExplicitFieldParam(MethodCallExpression method) {
            ReferenceContext reference = method.getReferenceContext();
            Expression dottedExpression = reference.getDottedExpression();
            List<Expression> inputParameters = method.getInputParameters();

            TypeInfo firstParameterType = inputParameters.get(0).getType();

            // A one-argument call, or a receiver that fails the bare-or-SObject test, is never
            // treated as the explicit-field form. Such calls stay intercepted.
            if (inputParameters.size() <= 1 || !isReferenceDottedMethodOrSingleFieldOrSobject(reference, dottedExpression, method)) {
                return false;
            }

            TypeInfo secondParameterType = inputParameters.get(1).getType();

            boolean isStringStringMethod =
                    TypeInfoEquivalence.isEquivalent(firstParameterType, TypeInfos.STRING) &&
                            TypeInfoEquivalence.isEquivalent(secondParameterType, TypeInfos.STRING);
            boolean isSobjectFieldStringMethod =
                    TypeInfoEquivalence.isEquivalent(firstParameterType, InternalTypeInfos.SCHEMA_SOBJECT_FIELD) &&
                            TypeInfoEquivalence.isEquivalent(secondParameterType, TypeInfos.STRING);

            return isStringStringMethod || isSobjectFieldStringMethod;
        }

        /**
         * True when the reference has no variables and its dotted expression is not a path, or
         * when the receiver's basic type is SOBJECT. For example, a.addError('x') on an SObject
         * variable a passes through the second clause even though a is a variable.
         */
        private boolean isReferenceDottedMethodOrSingleFieldOrSobject(ReferenceContext reference, Expression dottedExpression, MethodCallExpression method) {
            return (reference.getVariables().isEmpty() && !isPathExpression(dottedExpression)) ||
                    method.getReferenceType().getBasicType() == BasicType.SOBJECT;
        }
    }

    /**
     * Matches Database.getQueryLocator with exactly one parameter whose argument is an inline SOQL
     * expression.
     */
    static class GetQueryLocator implements MethodCallInterceptor {

        @Override
        public boolean shouldIntercept(MethodCallExpression methodCall) {
            MethodInfo method = methodCall.getMethod().get();
            return Objects.equals(method.getName(), "getQueryLocator") &&
                    method.getParameters().size() == 1 &&
                    TypeInfoEquivalence.isEquivalent(method.getDefiningType(), InternalTypeInfos.DATABASE) &&
                    ExpressionUtil.isSoqlExpression(methodCall.getInputParameters().get(0));
        }

        @Override
        public void intercept(MethodCallExpression methodCall, Emitter emitter) {
            List<Expression> inputParameters = methodCall.getInputParameters();
            MethodInfo method = methodCall.getMethod().get();
            // The SOQL argument is not emitted as a normal value; only its bind expression is
            // pushed. The order is receiver, then bind expression, then profiling type, to match
            // GET_QUERY_LOCATOR_WITH_STRING_MAP.
            SoqlExpression soqlExpression = ExpressionUtil.getSoqlExpression(inputParameters.get(0));
            methodCall.emitReferenceExpression(emitter);
            soqlExpression.getBindExpression().emit(emitter);
            method.getProfilingType().emit(emitter, methodCall);
            emitter.emit(methodCall.getLoc(), DatabaseEmitMethods.GET_QUERY_LOCATOR_WITH_STRING_MAP);
        }
    }

    /**
     * Matches the two-parameter Database.getQueryLocator whose first argument is inline SOQL. The
     * second argument must be either of type System.AccessLevel or a literal null.
     */
    static class GetQueryLocatorWithAccess implements MethodCallInterceptor {

        @Override
        public boolean shouldIntercept(MethodCallExpression methodCall) {
            MethodInfo method = methodCall.getMethod().get();
            // The access-level argument is read only when the method has two parameters; otherwise
            // it is null. Because && binds tighter than ||, the tail reads as (non-null and
            // AccessLevel-typed) or (a null literal). The earlier size check fails first for other
            // counts, so the null is never inspected.
            Expression accessLevelExpression = method.getParameters().size() == 2 ? methodCall.getInputParameters().get(1) : null;

            return Objects.equals(method.getName(), "getQueryLocator") &&
                    method.getParameters().size() == 2 &&
                    TypeInfoEquivalence.isEquivalent(method.getDefiningType(), InternalTypeInfos.DATABASE) &&
                    ExpressionUtil.isSoqlExpression(methodCall.getInputParameters().get(0)) &&
                    (accessLevelExpression  != null &&
                            TypeInfoEquivalence.isEquivalent(accessLevelExpression.getType(), InternalTypeInfos.SYSTEM_ACCESSLEVEL) ||
                            (ExpressionUtil.isLiteralExpression(accessLevelExpression) &&
                            ExpressionUtil.getLiteralExpression(accessLevelExpression).getLiteralType() == LiteralType.NULL));
        }

        @Override
        public void intercept(MethodCallExpression methodCall, Emitter emitter) {
            List<Expression> inputParameters = methodCall.getInputParameters();
            MethodInfo method = methodCall.getMethod().get();
            SoqlExpression soqlExpression = ExpressionUtil.getSoqlExpression(inputParameters.get(0));
            // Same stack layout as the one-argument form, except that the access-level value sits
            // between the bind expression and the profiling type.
            Expression accessLevelExpression = methodCall.getInputParameters().get(1);
            methodCall.emitReferenceExpression(emitter);
            soqlExpression.getBindExpression().emit(emitter);
            accessLevelExpression.emit(emitter);
            method.getProfilingType().emit(emitter, methodCall);
            emitter.emit(methodCall.getLoc(), DatabaseEmitMethods.GET_QUERY_LOCATOR_WITH_STRING_MAP_ACCESSLEVEL);
        }
    }

    static class IsFuture implements MethodCallInterceptor {

        /**
         * Builds an object list holding the call's argument values. For each argument paired with
         * its emit-signature parameter type, the list is duplicated (89) so that one reference
         * survives addNoReturn. The argument is then emitted, converted to that parameter type,
         * and added to the list.
         */
        private void emitParameterValues(MethodCallExpression methodCall, Emitter emitter) {
            MethodInfo method = methodCall.getMethod().get();

            // Construct args list (NEW, DUP, constructor call).
            emitter.emitType(methodCall.getLoc(), 187, ReifiedTypeInfos.OBJECT_LIST);
            emitter.emit(methodCall.getLoc(), 89);
            emitter.emit(methodCall.getLoc(), ObjectEmitMethods.constructor(ReifiedTypeInfos.OBJECT_LIST));
            for (Pair<Expression, TypeInfo> pair : EqualPairIterator.iterable(methodCall.getInputParameters(),
                    method.getEmitSignature().getParameterTypes())) {
                emitter.emit(methodCall.getLoc(), 89);
                pair.getLeft().emit(emitter);
                TypeConversion.emit(methodCall.getLoc(), emitter, pair.getLeft().getType(), pair.getRight());
                emitter.emit(methodCall.getLoc(), ListEmitMethods.addNoReturn(ReifiedTypeInfos.OBJECT_LIST));
            }
        }

        /**
         * Builds a second list, parallel to the values list, holding each declared parameter's
         * Apex type name as a string. It uses the same duplicate-then-add pattern, so the list
         * reference stays on the stack when the method returns.
         */
        private void emitParameterTypes(MethodCallExpression methodCall, Emitter emitter) {
            MethodInfo method = methodCall.getMethod().get();

            // Construct list of the parameter types, the types are represented by their Apex names.
            emitter.emitType(methodCall.getLoc(), 187, ReifiedTypeInfos.OBJECT_LIST);
            emitter.emit(methodCall.getLoc(), 89);
            emitter.emit(methodCall.getLoc(), ObjectEmitMethods.constructor(ReifiedTypeInfos.OBJECT_LIST));
            for (Parameter parameter : method.getParameters()) {
                emitter.emit(methodCall.getLoc(), 89);
                emitter.push(methodCall.getLoc(), parameter.getType().getApexName());
                emitter.emit(methodCall.getLoc(), ListEmitMethods.addNoReturn(ReifiedTypeInfos.OBJECT_LIST));
            }
        }

        @Override
        public boolean shouldIntercept(MethodCallExpression methodCall) {
            MethodInfo method = methodCall.getMethod().get();
            // Matches only on the FUTURE annotation; the method name and arguments are not
            // checked.
            return method.getModifiers().has(AnnotationTypeInfos.FUTURE);
        }

        @Override
        public void intercept(MethodCallExpression methodCall, Emitter emitter) {
            // Schedule the asynchronous call.
            MethodInfo method = methodCall.getMethod().get();
            TypeInfo definingType = method.getDefiningType();
            UnitType unitType = definingType.getUnitType();
            // Anonymous and trigger units have no class to schedule against. The call is replaced
            // by a helper that throws an async exception with a message such as "No enclosing
            // class for method: doWork", and nothing else is pushed.
            if (unitType == UnitType.ANONYMOUS || unitType == UnitType.TRIGGER) {
                emitter.push(methodCall.getLoc(), "No enclosing class for method: " + method.getName());
                emitter.emit(methodCall.getLoc(), SystemEmitMethods.THROW_ASYNC_EXCEPTION);
                return;
            }

            // The stack is built in this order for SCHEDULE_FUTURE: class bytecode name, method
            // name, limits, delay, values list, types list.
            emitter.push(methodCall.getLoc(), definingType.getBytecodeName());
            emitter.push(methodCall.getLoc(), method.getName());

            AnnotationParameter limit = method.getModifiers().get(AnnotationTypeInfos.FUTURE).getParameter("limits");
            // A missing "limits" parameter pushes null rather than a string.
            emitter.push(methodCall.getLoc(), limit == null ? null : limit.getStringValue());

            AnnotationParameter delay = method.getModifiers().get(AnnotationTypeInfos.FUTURE).getParameter("delay");
            // A missing "delay" parameter becomes 0. The int is then boxed, so @future(delay=5)
            // reaches the helper as an Integer holding 5.
            emitter.push(methodCall.getLoc(), delay == null ? 0 : delay.getIntegerValue().intValue());
            emitter.box(TypeInfos.INTEGER);

            emitParameterValues(methodCall, emitter);
            emitParameterTypes(methodCall, emitter);

            emitter.emit(methodCall.getLoc(), SystemEmitMethods.SCHEDULE_FUTURE);
        }
    }

    /**
     * Matches built-in System.Label get or translationExists calls that have two or three
     * arguments.
     */
    static class SystemLabelGetOrCheckTranslation implements MethodCallInterceptor {

        @Override
        public boolean shouldIntercept(MethodCallExpression methodCall) {
            MethodInfo method = methodCall.getMethod().get();
            List<Expression> inputParameters = methodCall.getInputParameters();

            return method.getGenerated() == Generated.BUILT_IN &&
                    (method.getName().equals("get") || method.getName().equals("translationExists")) &&
                    (inputParameters.size() == 2 || inputParameters.size() == 3) &&
                    TypeInfoEquivalence.isEquivalent(method.getDefiningType(), InternalTypeInfos.SYSTEM_LABEL);
        }

        @Override
        public void intercept(MethodCallExpression methodCall, Emitter emitter) {
            MethodInfo methodInfo = methodCall.getMethod().get();
            // No receiver is emitted. Each argument is pushed and converted to its emit-signature
            // parameter type, in order, and the helper takes them straight from the stack.
            for (Pair<Expression, TypeInfo> pair : EqualPairIterator.iterable(methodCall.getInputParameters(),
                    methodInfo.getEmitSignature().getParameterTypes())) {
                pair.getLeft().emit(emitter);
                TypeConversion.emit(methodCall.getLoc(), emitter, pair.getLeft().getType(), pair.getRight());
            }

            // The helper is chosen by the method's declared parameter count, not by the argument
            // list. With three parameters the name picks GET_TRANSLATED_LABEL or
            // TRANSLATION_EXISTS. With two parameters the name is not checked and
            // GET_TRANSLATED_LABEL_DEFAULT_LANGUAGE is emitted.
            int inputParametersSize = methodInfo.getParameters().size();
            if (inputParametersSize == 3) {
                if (methodInfo.getName().equals("get")) {
                    emitter.emit(methodCall.getLoc(), SystemEmitMethods.GET_TRANSLATED_LABEL);
                } else if (methodInfo.getName().equals("translationExists")) {
                    emitter.emit(methodCall.getLoc(), SystemEmitMethods.TRANSLATION_EXISTS);
                }
            } else if (inputParametersSize == 2) {
                emitter.emit(methodCall.getLoc(), SystemEmitMethods.GET_TRANSLATED_LABEL_DEFAULT_LANGUAGE);
            }
        }
    }

    /**
     * Routes calls on methods defined by a user generic interface through a proxy method when the
     * emitter's proxy table has one.
     */
    static class IsUserGenericInterface implements MethodCallInterceptor {

        @Override
        public boolean shouldIntercept(MethodCallExpression methodCall) {
            return GenericTypeInfoUtil.isUserGenericInterface(methodCall.getMethod().get().getDefiningType());
        }

        @Override
        public void intercept(MethodCallExpression methodCall, Emitter emitter) {
            MethodInfo method = methodCall.getMethod().get();
            // The wrapped method serves both as the key for the proxy lookup and as the fallback
            // call target when no proxy is found.
            MethodInfo genericMethod = new GenericCalledMethodInfo(method);
            methodCall.emitReferenceExpression(emitter);

            // The lookup is keyed by call location, calling type, receiver type and wrapped
            // method. A null result selects the fallback at the emit below.
            MethodInfo proxy = emitter.getProxyMethodTable().get(
                    methodCall.getLoc(),
                    methodCall.getDefiningType(),
                    methodCall.getReferenceType(),
                    genericMethod
            );

            // For non static method calls:
            // Push the implicit reference type on to the stack.  For non-static methods, and
            // in the qualifier context, the implicit reference is already on the stack.
            if (methodCall.getReferenceContext().getContext() == IdentifierContext.NONE &&
                    !method.getModifiers().has(ModifierTypeInfos.STATIC)) {
                // ALOAD 0
                emitter.emitVar(methodCall.getLoc(), 25, 0);
            }

            // Arguments are emitted only after the receiver and any implicit this reference, so
            // they end up above it on the stack.
            methodCall.emitParameters(emitter);

            // If we have a proxy method from the table, actually call it,
            // otherwise we will just call the method on the extended class
            emitter.emit(methodCall.getLoc(), proxy != null ? proxy.getAsmMethod() : genericMethod.getAsmMethod());

            // convertReturnType runs only when the wrapped method returns non-void.
            // convertReturnTypeIfNecessary runs every time afterwards.
            if (MethodUtil.returnsNonVoid(genericMethod)) {
                methodCall.convertReturnType(emitter);
            }

            methodCall.convertReturnTypeIfNecessary(emitter);
        }

    }

    /**
     * Matches List-defined addToRelationship and markForDelete. Unlike most interceptors here, it
     * first checks that a method was resolved.
     */
    public static class ModifyTreeSaveRelationship implements MethodCallInterceptor {

        @Override
        public boolean shouldIntercept(MethodCallExpression methodCall) {
            return methodCall.getMethod().isPresent() &&
                    methodCall.getMethod().get().getDefiningType().getBasicType() ==
                            BasicType.LIST && (
                    methodCall.getMethod().get().getName().equals("addToRelationship")
                            || methodCall.getMethod().get().getName().equals("markForDelete")
            );
        }

        @Override
        public void intercept(MethodCallExpression methodCall, Emitter emitter) {
            ReferenceContext reference = methodCall.getReferenceContext();
            // emitLast is cleared along the receiver chain before the receiver is emitted. The
            // single argument is pushed next, followed by one of four helpers.
            MethodCallInterceptors.markEmitLastAsFalse(reference);
            methodCall.emitReferenceExpression(emitter);
            methodCall.getInputParameters().get(0).emit(emitter);

            AsmMethod modifyRelationship;
            AsmMethod modifyRelationshipList;
            // The name picks the helper pair: addToRelationship uses the ADD_TO_RELATIONSHIP
            // helpers, and markForDelete uses the MARK_FOR_DELETE helpers.
            if (methodCall.getMethod().get().getName().equals("addToRelationship")) {
                modifyRelationship = DatabaseEmitMethods.ADD_TO_RELATIONSHIP;
                modifyRelationshipList = DatabaseEmitMethods.ADD_TO_RELATIONSHIP_LIST;
            } else {
                modifyRelationship = DatabaseEmitMethods.MARK_FOR_DELETE;
                modifyRelationshipList = DatabaseEmitMethods.MARK_FOR_DELETE_LIST;
            }

            // The list or single variant is chosen from the argument's static type. For example,
            // passing a List argument to markForDelete emits MARK_FOR_DELETE_LIST.
            if (CollectionTypeInfoUtil.isList(methodCall.getInputParameters().get(0).getType())) {
                emitter.emit(methodCall.getLoc(), modifyRelationshipList);
            } else {
                emitter.emit(methodCall.getLoc(), modifyRelationship);
            }
        }
    }

    /**
     * Matches List-defined getAddedToRelationship and getMarkedForDeletion. Only the receiver is
     * pushed before the helper, because these calls take no arguments.
     */
    public static class QueryTreeSaveRelationship implements MethodCallInterceptor {

        @Override
        public boolean shouldIntercept(MethodCallExpression methodCall) {
            return methodCall.getMethod().isPresent() &&
                    methodCall.getMethod().get().getDefiningType().getBasicType() ==
                            BasicType.LIST && (
                    methodCall.getMethod().get().getName().equals("getAddedToRelationship")
                            || methodCall.getMethod().get().getName().equals("getMarkedForDeletion")
            );
        }

        @Override
        public void intercept(MethodCallExpression methodCall, Emitter emitter) {
            ReferenceContext reference = methodCall.getReferenceContext();
            // Same chain-wide emitLast clearing as the modify interceptor, applied before the
            // receiver is emitted.
            MethodCallInterceptors.markEmitLastAsFalse(reference);
            methodCall.emitReferenceExpression(emitter);
            AsmMethod queryMethod;
            if (methodCall.getMethod().get().getName().equals("getAddedToRelationship")) {
                queryMethod = DatabaseEmitMethods.GET_ADDED_TO_RELATIONSHIP;
            } else {
                queryMethod = DatabaseEmitMethods.GET_MARKED_FOR_DELETION;
            }
            emitter.emit(methodCall.getLoc(), queryMethod);
        }
    }

    /**
     * Replaces qualifying toString calls with one internal string conversion helper.
     */
    static class ToString implements MethodCallInterceptor {

        /**
         * Lists thirteen common receiver types that match by direct lookup. Anything outside the
         * set must pass one of the assignability checks in shouldIntercept.
         */
        static final Set<Equivalence.Wrapper<TypeInfo>> TO_INTERCEPT =
                /* Copy the set into an immutable set for O(1) contains lookup */
                ImmutableSet.copyOf(
                        /* Add TypeInfoEquivalence so that we can invoke `contains` on ToString.TO_INTERCEPT with the
                           tempted type via its `equivalenceWrapper` property instead of going through linear `canAssign`
                           for each type in this Set. If the tempted type is known the `contains` method is O(1),
                           otherwise `canAssign` will resolve to true for types that aren't directly in this set. */
                        TypeInfoEquivalence.wrapAll(
                                /* Common types whose toString calls should be intercepted */
                                Sets.newHashSet(
                                        TypeInfos.OBJECT,
                                        TypeInfos.INTEGER,
                                        TypeInfos.LONG,
                                        TypeInfos.DOUBLE,
                                        TypeInfos.DECIMAL,
                                        TypeInfos.EXCEPTION,
                                        TypeInfos.BOOLEAN,
                                        TypeInfos.TIME,
                                        TypeInfos.DATE_TIME,
                                        TypeInfos.DATE,
                                        TypeInfos.ID,
                                        TypeInfos.SOBJECT,
                                        TypeInfos.STRING
                                )
                        )
                );

        @Override
        public boolean shouldIntercept(MethodCallExpression methodCall) {
            MethodInfo method = methodCall.getMethod().get();
            // Requires an instance toString that takes no parameters and returns String. The
            // receiver type must be in TO_INTERCEPT or assignable, through Distance.canAssign with
            // the method's defining type, to Exception, SObject, System.Iterator or Enum. For
            // example, a user exception subclass is not in the set but passes the Exception check.
            return Objects.equals(method.getName(), "toString") &&
                    method.getParameters().size() == 0 &&
                    TypeInfoEquivalence.isEquivalent(method.getReturnType(), TypeInfos.STRING) &&
                    method.getModifiers().not(ModifierTypeInfos.STATIC) &&
                    (
                            ToString.TO_INTERCEPT.contains(methodCall.getReferenceType().getEquivalenceWrapper()) ||
                                    Distance.get().canAssign(methodCall.getReferenceType(), method.getDefiningType(), TypeInfos.EXCEPTION) ||
                                    Distance.get().canAssign(methodCall.getReferenceType(), method.getDefiningType(), TypeInfos.SOBJECT) ||
                                    Distance.get().canAssign(methodCall.getReferenceType(), method.getDefiningType(), InternalTypeInfos.SYSTEM_ITERATOR) ||
                                    Distance.get().canAssign(methodCall.getReferenceType(), method.getDefiningType(), InternalTypeInfos.ENUM)
                    );
        }

        @Override
        public void intercept(MethodCallExpression methodCall, Emitter emitter) {
            // Only the receiver is emitted, and then TO_STRING_INTERNAL is called; the resolved
            // toString method itself is never invoked.
            AsmMethod toStringMethod = SystemEmitMethods.TO_STRING_INTERNAL;
            methodCall.emitReferenceExpression(emitter);
            emitter.emit(methodCall.getLoc(), toStringMethod);
        }
    }


    /**
     * At the end of each VariableExpression, sets the scope to true when that node's reference
     * context is not an empty reference and to false when it is.
     */
    private static final AstVisitor<BooleanScope> IS_PATH_EXPRESSION = new AstVisitor<BooleanScope>() {

        @Override
        public void visitEnd(VariableExpression node, BooleanScope scope) {
            scope.setValue(!EmptyReferenceExpression.isEmptyReference(node.getReferenceContext()));
        }
    };

    /**
     * At the end of each VariableExpression, clears its own emitLast flag and then recurses into
     * its reference context through markEmitLastAsFalse. This covers every qualifier in a chain
     * such as a.b.c.
     */
    private static final AstVisitor<NoopScope> MARK_EMIT_LAST_AS_FALSE = new AstVisitor<NoopScope>() {
        @Override
        public void visitEnd(VariableExpression node, NoopScope scope) {
            node.getContext().emitLast = false;
            MethodCallInterceptors.markEmitLastAsFalse(node.getReferenceContext());
        }
    };

}
