/*
 * Models a this(...) call and holds the constructor-call logic shared with super(...).
 * validateConstructorCall validates the arguments and confirms that the call sits in a
 * constructor. It then looks up a constructor of the target type by the argument types and checks
 * its visibility, returning the bound constructor or empty. An empty result means either an error
 * or the implicit constructor without parameters. emitConstructorCall turns that result into an
 * invokespecial on the instance that the caller has already pushed, so each node stores the result
 * in validate and passes it to emit.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.ObjectEmitMethods;
import apex.jorje.semantic.common.iterator.EqualPairIterator;
import apex.jorje.semantic.common.iterator.Pair;
import apex.common.base.Result;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.visibility.MethodCallVisibility;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static apex.jorje.semantic.symbol.visibility.Visibility.ReferencedFromTestMethod.fromBoolean;

/**
 * {@code this(...)}: a constructor calling another constructor of its own type.
 */
public class ThisMethodCallExpression extends Expression {

    private final Location loc;
    private final List<Expression> inputParameters;
    /**
     * Filled by validate; empty after an error or when the implicit constructor is meant.
     */
    private Optional<MethodInfo> method;

    public ThisMethodCallExpression(AstNode definingNode, Expr.ThisMethodCallExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.inputParameters = AstNodes.get().createExpressions(this, expr.inputParameters);
        this.method = Optional.empty();
    }

    public Optional<MethodInfo> getMethod() {
        return method;
    }

    public List<Expression> getInputParameters() {
        return inputParameters;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            for (Expression parameter : inputParameters) {
                parameter.traverse(visitor, scope);
            }
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // For this(...), the target is the node's own defining type.
        method = validateConstructorCall(this, "this", getDefiningType(), inputParameters, symbols, scope);
    }

    /**
     * Shared by {@code this(...)} and {@code super(...)}: validates the arguments, checks that the
     * call sits in a constructor, then binds a visible constructor of the target type. Sets the
     * node's type to void when it binds.
     */
    static Optional<MethodInfo> validateConstructorCall(Expression node, String keyword, TypeInfo targetType,
            List<Expression> inputParameters, SymbolResolver symbols, ValidationScope scope) {
        // Argument types are collected in argument order, so the lookup matches them by position.
        List<TypeInfo> parameterTypes = Lists.newArrayList();
        for (Expression parameter : inputParameters) {
            parameter.validate(symbols, scope);
            parameterTypes.add(parameter.getType());
        }
        // The check waits until every argument is validated, so the errors of all arguments are
        // reported, not just the first one's.
        if (scope.getErrors().isInvalid(inputParameters)) {
            scope.getErrors().markInvalid(node);
            return Optional.empty();
        }
        // A null current method, or one that is not a constructor, gives the context error. For
        // example, this() written inside an ordinary method fails here.
        Method current = scope.getCurrentMethod();
        if (current == null || !current.getMethodInfo().isConstructor()) {
            scope.getErrors().markInvalid(node, I18nSupport.getLabel("invalid.constructor.call.context", keyword));
            return Optional.empty();
        }
        // A null target, as for super(...) in a type without a super type, is reported with the
        // no-super-type label.
        if (targetType == null) {
            scope.getErrors().markInvalid(node, I18nSupport.getLabel("invalid.no.super.type", node.getDefiningType()));
            return Optional.empty();
        }
        // The lookup uses the constructor's reserved name and the argument types, from the
        // viewpoint of the calling type.
        Result<MethodInfo> result = symbols.lookupMethodInfo(node.getDefiningType(), IdentifierContext.STATIC,
                targetType, SignatureUtil.CONSTRUCTOR_NAME, parameterTypes);
        // A type that declares no constructor at all has the implicit one without parameters.
        if (!result.hasResult() && !result.hasError() && parameterTypes.isEmpty()
                && targetType.methods().getUserConstructors().isEmpty()
                && targetType.methods().getSystemConstructors().isEmpty()) {
            // Returning empty here, with no error, is what makes emitConstructorCall call the
            // implicit constructor. For example, super() in a subclass whose parent declares no
            // constructors finds no result and no error, has zero arguments and two empty
            // constructor lists, so the node is typed void.
            node.setType(TypeInfos.VOID);
            return Optional.empty();
        }
        // addIfError returns true when the lookup failed and records an error on the node. The
        // message is built lazily: target Foo with argument types Integer and String reads
        // Foo(Integer, String).
        boolean notFound = scope.getErrors().addIfError(node, result, () -> I18nSupport.getLabel(
                "invalid.constructor.not.found",
                targetType.getApexName() + parameterTypes.stream().map(TypeInfo::getApexName)
                        .collect(Collectors.joining(", ", "(", ")"))));
        if (notFound) {
            return Optional.empty();
        }
        // Visibility is judged from the calling type, with the scope's test-method flag passed
        // along.
        List<String> visibilityErrors = MethodCallVisibility.calculate(node.getDefiningType(),
                symbols.getAccessEvaluator(), fromBoolean(scope.isTestMethod()), result.get());
        if (!visibilityErrors.isEmpty()) {
            scope.getErrors().markInvalid(node, visibilityErrors);
            return Optional.empty();
        }
        // The node is typed void only on the two success paths; every failure path marks it
        // invalid instead.
        node.setType(TypeInfos.VOID);
        return Optional.of(result.get());
    }

    @Override
    public void emit(Emitter emitter) {
        // Pushes the instance under construction as the receiver, below the arguments that
        // emitConstructorCall pushes next.
        emitter.emitVar(loc, Opcodes.ALOAD, 0);
        emitConstructorCall(loc, emitter, getDefiningType(), method, inputParameters);
    }

    /**
     * Pushes the arguments, each converted to the constructor's emit signature, and calls the
     * constructor on the uninitialized object below them; without a bound constructor the implicit
     * one without parameters is called.
     */
    static void emitConstructorCall(Location loc, Emitter emitter, TypeInfo type, Optional<MethodInfo> constructor,
            List<Expression> arguments) {
        // With no bound constructor, no arguments are pushed and the no-argument constructor is
        // called: that of the type, or of java/lang/Object when the type is null.
        if (!constructor.isPresent()) {
            emitter.emit(loc, type == null ? ObjectEmitMethods.constructor("java/lang/Object")
                    : ObjectEmitMethods.constructor(type));
            return;
        }
        // These are the constructor's emit-signature types, and each argument is converted from
        // its validated type to the matching one, paired by position.
        List<TypeInfo> parameterTypes = constructor.get().getEmitSignature().getParameterTypes();
        for (Pair<Expression, TypeInfo> pair : EqualPairIterator.iterable(arguments, parameterTypes)) {
            pair.getLeft().emit(emitter);
            TypeConversion.emit(loc, emitter, pair.getLeft().getType(), pair.getRight());
        }
        // The descriptor is built from the same parameter list the arguments were converted to, so
        // the stack matches it, and the call returns void.
        emitter.emit(loc, AsmMethod.builder()
                .invokeSpecial()
                .setDefiningTypeAsBytecodeName(type)
                .setFunction(SignatureUtil.CONSTRUCTOR_NAME)
                .setSignature(TypeInfos.VOID, parameterTypes.toArray(new TypeInfo[0]))
                .build());
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
