/*
 * Validates all arguments, checks Java access, loads the owner class from every name but the last,
 * and selects a method. The method must have the last name, be static, match the argument count
 * and accept the argument types. Its return type, mapped to Apex, becomes the node's type. The
 * static helpers come from JavaVariableExpression. Emission converts each argument to its
 * parameter type, calls the method with INVOKESTATIC and boxes a primitive result. It reads method
 * with get(), so it requires a validation that found a method.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.JavaTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.Iterables;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;

/**
 * {@code java:a.b.C.method(args)}: a public static method of a Java class, for trusted code only.
 */
public class JavaMethodCallExpression extends Expression {

    private final Location loc;
    private final List<Identifier> names;
    private final List<Expression> inputParameters;
    /**
     * Empty until validate finds a match. It is read only by emit.
     */
    private Optional<Method> method;

    public JavaMethodCallExpression(AstNode definingNode, Expr.JavaMethodCallExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.names = expr.names;
        // The arguments are created as children of this node.
        this.inputParameters = AstNodes.get().createExpressions(this, expr.inputParameters);
        this.method = Optional.empty();
    }

    public List<Identifier> getNames() {
        return names;
    }

    public List<Expression> getInputParameters() {
        return inputParameters;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                for (Expression parameter : inputParameters) {
                    parameter.traverse(visitor, scope);
                }
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            // Every argument is validated before the check below, so errors in all of them are
            // reported, not just the first.
            for (Expression parameter : inputParameters) {
                parameter.validate(symbols, scope);
            }
            // Stops before the method search, because accepts reads the argument types, which
            // invalid arguments do not have.
            if (scope.getErrors().isInvalid(inputParameters)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            // No extra mark is needed: isAllowed has already reported the error and marked the
            // node.
            if (!JavaVariableExpression.isAllowed(this, symbols, scope)) {
                return;
            }
            // loadOwner returns null for a single name or a class that does not load. findMethod
            // then yields empty, and the node gets the invalid-member error.
            method = findMethod(JavaVariableExpression.loadOwner(names));
            if (method.isPresent()) {
                setType(JavaVariableExpression.toTypeInfo(method.get().getReturnType()));
            } else {
                scope.getErrors().markInvalid(this,
                        I18nSupport.getLabel("invalid.java.member", JavaVariableExpression.join(names)));
            }
        } finally {
            scope.pop(this);
        }
    }

    /** The first public static method with the last name whose parameters take the arguments. */
    private Optional<Method> findMethod(Class<?> owner) {
        if (owner == null) {
            return Optional.empty();
        }
        String name = Iterables.getLast(names).getValue();
        // getMethods lists only public methods, inherited ones included. The first candidate that
        // passes every test is taken.
        for (Method candidate : owner.getMethods()) {
            if (candidate.getName().equals(name) && Modifier.isStatic(candidate.getModifiers())
                    && candidate.getParameterCount() == inputParameters.size() && accepts(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Each argument's Apex type must be assignable, from the defining type, to the Java parameter
     * type wrapped as a JavaTypeInfo. For example, for method(int, String), both arguments must
     * pass, and the first failure rejects the method.
     */
    private boolean accepts(Method candidate) {
        Class<?>[] parameterTypes = candidate.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            TypeInfo argumentType = inputParameters.get(i).getType();
            if (!Distance.get().canAssign(getDefiningType(), argumentType, JavaTypeInfo.create(parameterTypes[i]))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void emit(Emitter emitter) {
        Method javaMethod = method.get();
        Class<?>[] parameterTypes = javaMethod.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            Expression argument = inputParameters.get(i);
            // The parameter type is mapped to Apex the same way return types are, so
            // TypeConversion converts between two Apex types.
            TypeInfo parameterType = JavaVariableExpression.toTypeInfo(parameterTypes[i]);
            argument.emit(emitter);
            TypeConversion.emit(loc, emitter, argument.getType(), parameterType);
            // Apex values on the stack are boxed, so a primitive parameter must be unboxed to
            // match the method descriptor.
            if (parameterTypes[i].isPrimitive()) {
                emitter.unbox(parameterType);
            }
        }
        // The last argument flags an interface owner, which JVM calls to static methods declared
        // on interfaces require.
        emitter.getMethodStack().peek().getMethodVisitor().visitMethodInsn(Opcodes.INVOKESTATIC,
                Type.getInternalName(javaMethod.getDeclaringClass()), javaMethod.getName(),
                Type.getMethodDescriptor(javaMethod), javaMethod.getDeclaringClass().isInterface());
        // Returns from void or non-primitive methods are left as they are. A primitive result is
        // boxed into the node's Apex type.
        JavaVariableExpression.boxIfPrimitive(emitter, javaMethod.getReturnType(), getType());
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
