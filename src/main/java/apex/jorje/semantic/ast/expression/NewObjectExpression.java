/*
 * Creates an object with the new operator. Validation checks the arguments, resolves the type, and
 * then reaches one of three outcomes: a new SObject with no arguments, a class relying on its
 * implicit no-argument constructor, or a constructor found by lookup and checked for visibility,
 * which is stored in constructor. Emit creates the instance and passes that stored constructor,
 * empty in the first two cases, and the arguments to the shared constructor call routine.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import apex.common.base.Result;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.visibility.MethodCallVisibility;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static apex.jorje.semantic.symbol.visibility.Visibility.ReferencedFromTestMethod.fromBoolean;

/**
 * {@code new Foo(args)}: an instance of a class through a visible constructor that takes the
 * arguments. An SObject is made empty with {@code new Account()}, without a constructor.
 */
public class NewObjectExpression extends Expression {

    private final Location loc;
    private final TypeRef typeRef;
    private final List<Expression> inputParameters;
    /**
     * Mutable: set during validation and read by emit.
     */
    private Optional<MethodInfo> constructor;

    public NewObjectExpression(AstNode definingNode, Expr.NewExpr expr, NewObject.NewStandard creator) {
        super(definingNode);
        this.loc = expr.loc;
        this.typeRef = creator.type;
        this.inputParameters = AstNodes.get().createExpressions(this, creator.inputParameters);
        this.constructor = Optional.empty();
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
            ImmutableList.Builder<TypeInfo> builder = ImmutableList.builder();
            for (Expression parameter : inputParameters) {
                parameter.validate(symbols, scope);
                // Types are collected even from arguments that failed, but the invalid check below
                // returns before they are used.
                builder.add(parameter.getType());
            }
            List<TypeInfo> parameterTypes = builder.build();
            TypeInfo type = ExpressionChecks.resolveType(this, typeRef, symbols, scope);
            if (type == null || scope.getErrors().isInvalid(inputParameters)) {
                scope.getErrors().markInvalid(this);
                return;
            }
            // Only an empty argument list takes this path; an SObject with arguments goes on to
            // the constructor lookup.
            if (type.getBasicType() == BasicType.SOBJECT && parameterTypes.isEmpty()) {
                setType(type);
                return;
            }
            // Interfaces and abstract types are rejected whatever the arguments.
            if (type.getUnitType() == UnitType.INTERFACE || type.getModifiers().has(ModifierTypeInfos.ABSTRACT)) {
                scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.new.abstract", type));
                return;
            }
            // Looked up as a static member of the type under the constructor name, with the
            // argument types collected above.
            Result<MethodInfo> result = symbols.lookupMethodInfo(getDefiningType(), IdentifierContext.STATIC, type,
                    SignatureUtil.CONSTRUCTOR_NAME, parameterTypes);
            // A class that declares no constructor at all has the implicit one without parameters.
            if (!result.hasResult() && !result.hasError() && parameterTypes.isEmpty()
                    && type.getUnitType() == UnitType.CLASS
                    && type.methods().getUserConstructors().isEmpty()
                    && type.methods().getSystemConstructors().isEmpty()) {
                setType(type);
                return;
            }
            // The message names the wanted signature: for type Foo and arguments of Integer and
            // String it reads Foo(Integer, String), and Foo() with no arguments.
            boolean notFound = scope.getErrors().addIfError(this, result, () -> I18nSupport.getLabel(
                    "invalid.constructor.not.found",
                    type.getApexName() + parameterTypes.stream().map(TypeInfo::getApexName)
                            .collect(Collectors.joining(", ", "(", ")"))));
            if (notFound) {
                return;
            }
            // Whether the call sits in a test method is passed along as one of the inputs to the
            // visibility check.
            List<String> visibilityErrors = MethodCallVisibility.calculate(getDefiningType(),
                    symbols.getAccessEvaluator(), fromBoolean(scope.isTestMethod()), result.get());
            if (!visibilityErrors.isEmpty()) {
                scope.getErrors().markInvalid(this, visibilityErrors);
                return;
            }
            // The constructor is bound only after every check passed.
            constructor = Optional.of(result.get());
            setType(type);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        emitter.emitType(loc, Opcodes.NEW, getType());
        // NEW then DUP leaves two references: one for the constructor call, one that remains as
        // the expression's value.
        emitter.emit(loc, Opcodes.DUP);
        ThisMethodCallExpression.emitConstructorCall(loc, emitter, getType(), constructor, inputParameters);
        // Used as a statement, the reference is not needed and is dropped.
        if (isTopLevel()) {
            emitter.emit(loc, Opcodes.POP);
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /** The constructor called; empty until validation binds one, and for a new empty SObject. */
    public Optional<MethodInfo> getConstructor() {
        return constructor;
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }

    public List<Expression> getInputParameters() {
        return inputParameters;
    }
}
