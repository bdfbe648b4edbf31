/*
 * Validation checks Java access, loads the class named by every identifier but the last, and looks
 * up a public field named by the last. The field is accepted only if it is static, and its type,
 * mapped to Apex, becomes the node's type. Emission reads the field with GETSTATIC and boxes a
 * primitive value. The static helpers are shared with JavaMethodCallExpression for the access
 * check, class loading, type mapping, name joining and boxing.
 */
package apex.jorje.semantic.ast.expression;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.JavaTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.JavaTypeInfoUtil;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.Iterables;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * {@code java:a.b.C.FIELD}: a public static field of a Java class, for trusted code only.
 */
public class JavaVariableExpression extends Expression {

    private final Location loc;
    private final List<Identifier> names;
    /**
     * Empty until validation finds a static field. emit reads it with get(), so it depends on a
     * successful validate.
     */
    private Optional<Field> field;

    public JavaVariableExpression(AstNode definingNode, Expr.JavaVariableExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.names = expr.names;
        this.field = Optional.empty();
    }

    public List<Identifier> getNames() {
        return names;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            visitor.visit(this, scope);
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        try {
            // isAllowed has already marked the node invalid with its message.
            if (!isAllowed(this, symbols, scope)) {
                return;
            }
            Class<?> owner = loadOwner(names);
            String name = Iterables.getLast(names).getValue();
            try {
                // getField finds only public fields, inherited ones included, and throws
                // NoSuchFieldException if there is none. A missing field and a non-static field
                // both fall through to the same error below.
                Field found = owner == null ? null : owner.getField(name);
                if (found != null && Modifier.isStatic(found.getModifiers())) {
                    field = Optional.of(found);
                    setType(toTypeInfo(found.getType()));
                    return;
                }
            } catch (NoSuchFieldException e) {
                // reported below
            }
            // The message shows the full dotted path. For example, names java, lang, Math, X give
            // "java.lang.Math.X".
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.java.member", join(names)));
        } finally {
            scope.pop(this);
        }
    }

    /** Java access needs a trusted unit or internal access; reports the error otherwise. */
    static boolean isAllowed(Expression node, SymbolResolver symbols, ValidationScope scope) {
        // Either condition is enough: the defining unit reports isTrusted, or the access evaluator
        // has internal access. The error is marked on the given node, so the caller only has to
        // return.
        if (node.getDefiningType().getCodeUnitDetails().isTrusted()
                || symbols.getAccessEvaluator().hasInternalSfdc()) {
            return true;
        }
        scope.getErrors().markInvalid(node, I18nSupport.getLabel("invalid.java.access"));
        return false;
    }

    /** The class named by all names but the last, or null when it does not load. */
    static Class<?> loadOwner(List<Identifier> names) {
        // A single name has no class part. For example, [Foo] gives null.
        if (names.size() < 2) {
            return null;
        }
        try {
            // With false as the second argument, the class is loaded without running its static
            // initializers. For example, names java, lang, Math, PI load "java.lang.Math" through
            // this class's loader.
            return Class.forName(join(names.subList(0, names.size() - 1)), false,
                    JavaVariableExpression.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The Apex type of a Java value: the matching Apex scalar when there is one. */
    static TypeInfo toTypeInfo(Class<?> javaType) {
        // The lookup uses the return-type mapping. A Java class with no matching Apex scalar is
        // wrapped as a JavaTypeInfo instead.
        TypeInfo apexType = JavaTypeInfoUtil.get().fromJavaType(javaType, JavaTypeInfoUtil.TypeUsage.AS_RETURN_TYPE);
        return apexType != null ? apexType : JavaTypeInfo.create(javaType);
    }

    static String join(List<Identifier> names) {
        // Joins the identifier values with dots. For example, java, lang, Math gives
        // "java.lang.Math".
        return names.stream().map(Identifier::getValue).collect(Collectors.joining("."));
    }

    @Override
    public void emit(Emitter emitter) {
        Field javaField = field.get();
        // The owner's internal name and the field's JVM descriptor come straight from the
        // reflected Field.
        emitter.getMethodStack().peek().getMethodVisitor().visitFieldInsn(Opcodes.GETSTATIC,
                Type.getInternalName(javaField.getDeclaringClass()), javaField.getName(),
                Type.getDescriptor(javaField.getType()));
        boxIfPrimitive(emitter, javaField.getType(), getType());
    }

    /** Boxes a primitive Java value into its Apex scalar. */
    static void boxIfPrimitive(Emitter emitter, Class<?> javaType, TypeInfo apexType) {
        // void.class counts as primitive in Java but carries no value, so it is excluded.
        // Reference values are already objects and stay as they are.
        if (javaType.isPrimitive() && javaType != void.class) {
            emitter.box(apexType);
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
