package apex.jorje.semantic.ast.visitor;

import apex.common.base.Result;
import apex.common.base.VoidResult;
import apex.jorje.semantic.ast.compilation.AnonymousClass;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.compiler.ValidationSettings;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The scope of the validation pass. It keeps the nested local-variable scopes of the code being
 * validated (a node that owns a {@link LocalVariableScope} gets its locals filled here), the method
 * and types being validated, and whether the current code runs without an instance.
 */
public class ValidationScope extends Scope {
    private final SymbolResolver symbols;
    private final Errors errors;
    private final ValidationSettings settings;
    /**
     * Pushes go to the head, so iteration runs from the innermost scope outward.
     */
    private final Deque<LocalFrame> locals = new ArrayDeque<>();
    private final Deque<Method> methods = new ArrayDeque<>();
    private final Deque<TypeInfo> types = new ArrayDeque<>();
    private final Deque<Boolean> staticContexts = new ArrayDeque<>();

    public ValidationScope(SymbolResolver symbols, Errors errors, ValidationSettings settings) {
        this.symbols = symbols;
        this.errors = errors;
        this.settings = settings;
        // The resolver asks this scope for the static context, and the answer follows the stacks
        // as the walk moves.
        symbols.setStaticContext(this::isStaticContext);
    }

    public SymbolResolver getSymbols() {
        return symbols;
    }

    public Errors getErrors() {
        return errors;
    }

    /**
     * True inside a test method, or anywhere in a test class or a class nested in one.
     */
    public boolean isTestMethod() {
        Method method = getCurrentMethod();
        if (method != null && method.getMethodInfo().getModifiers().isTest()) {
            return true;
        }
        // Every enclosing type is checked, not just the innermost, so a class nested in a test
        // class counts too.
        return types.stream().anyMatch(type -> type.getModifiers().isTest());
    }

    /**
     * True inside a static method, a static initializer or the declaration of a static field or
     * property.
     */
    public boolean isStaticContext() {
        // Outside any method, field, property or field declaration, the context is not static.
        return !staticContexts.isEmpty() && staticContexts.peek();
    }

    /** The method being validated, or null outside methods. */
    public Method getCurrentMethod() {
        return methods.peek();
    }

    /**
     * Declares a local in the innermost local scope. A local of the same name, ignoring case, in that
     * scope or an enclosing one of the same method is an error.
     */
    public Result<Void> addLocal(LocalInfo local) {
        // A local declared before any scope is open gets a fresh scope, marked as a method
        // boundary.
        if (locals.isEmpty()) {
            openLocals(new LocalVariableScope(), true);
        }
        // The boundary frame is checked, and then the search stops. Locals of code around an
        // anonymous class or trigger never count as duplicates.
        for (LocalFrame frame : locals) {
            if (frame.scope.get(local.getName()) != null) {
                return VoidResult.error(I18nSupport.getLabel("variable.already.exists", local.getName()));
            }
            if (frame.methodBoundary) {
                break;
            }
        }
        return locals.peek().scope.add(local);
    }

    /** The visible local of that name, innermost first, ignoring case; null if none. */
    public LocalInfo getLocal(String name) {
        // Unlike addLocal, the lookup crosses method boundaries, so code in an anonymous class can
        // see locals declared around it.
        for (LocalFrame frame : locals) {
            LocalInfo local = frame.scope.get(name);
            if (local != null) {
                return local;
            }
        }
        return null;
    }

    private void openLocals(LocalVariableScope scope, boolean methodBoundary) {
        locals.push(new LocalFrame(scope, methodBoundary));
    }

    private void closeLocals() {
        locals.pop();
    }

    @Override
    public void push(UserClass node) {
        types.push(node.getDefiningType());
    }

    @Override
    public void pop(UserClass node) {
        types.pop();
    }

    @Override
    public void push(UserInterface node) {
        types.push(node.getDefiningType());
    }

    @Override
    public void pop(UserInterface node) {
        types.pop();
    }

    @Override
    public void push(UserEnum node) {
        types.push(node.getDefiningType());
    }

    @Override
    public void pop(UserEnum node) {
        types.pop();
    }

    @Override
    public void push(UserTrigger node) {
        types.push(node.getDefiningType());
        // Trigger code gets a boundary frame of its own, so its locals are checked for duplicates
        // only among themselves.
        openLocals(new LocalVariableScope(), true);
    }

    @Override
    public void pop(UserTrigger node) {
        // Pops undo the pushes in reverse order so that every stack stays matched to the walk.
        closeLocals();
        types.pop();
    }

    @Override
    public void push(AnonymousClass node) {
        types.push(node.getDefiningType());
        // A boundary frame keeps duplicate checks inside the class, while lookups still reach the
        // locals around it.
        openLocals(new LocalVariableScope(), true);
    }

    @Override
    public void pop(AnonymousClass node) {
        closeLocals();
        types.pop();
    }

    /**
     * Opens the method's own local scope and declares its parameters there; a repeated parameter
     * name is reported on the method.
     */
    @Override
    public void push(Method node) {
        methods.push(node);
        // This marks the context static until pop, for static methods only.
        staticContexts.push(node.getMethodInfo().getModifiers().has(ModifierTypeInfos.STATIC));
        // The method's own scope object is filled, so its locals remain on the node after the
        // walk.
        openLocals(node.getLocals(), true);
        for (Parameter parameter : node.getMethodInfo().getParameters()) {
            LocalInfo local = new LocalInfo(node.getDefiningType(), parameter.getName().getValue(), parameter.getType(),
                                            parameter.getModifierInfo(), parameter.getName().getLoc());
            // Parameters go through addLocal, so a repeated name that differs only in case is
            // caught too. After an error, the remaining parameters are still added.
            Result<Void> added = addLocal(local);
            if (added.hasError()) {
                errors.markInvalid(node, added.getError());
            }
        }
    }

    @Override
    public void pop(Method node) {
        // This runs in reverse order of push.
        closeLocals();
        staticContexts.pop();
        methods.pop();
    }

    @Override
    public void push(Field node) {
        staticContexts.push(node.getFieldInfo().getModifiers().has(ModifierTypeInfos.STATIC));
    }

    @Override
    public void pop(Field node) {
        staticContexts.pop();
    }

    @Override
    public void push(Property node) {
        staticContexts.push(node.getFieldInfo().getModifiers().has(ModifierTypeInfos.STATIC));
    }

    @Override
    public void pop(Property node) {
        staticContexts.pop();
    }

    /**
     * A field initializer runs in the static initializer when its field, found by the location of
     * its name, is static.
     */
    @Override
    public void push(FieldDeclaration node) {
        // If no field shares the declaration's location, the initializer counts as not static.
        staticContexts.push(node.getDefiningType().fields().all().stream()
            .anyMatch(field -> node.getLoc().equals(field.getLoc()) && field.getModifiers().has(ModifierTypeInfos.STATIC)));
    }

    @Override
    public void pop(FieldDeclaration node) {
        staticContexts.pop();
    }

    @Override
    public void push(BlockStatement node) {
        // Blocks and for-each loops fill a scope the node owns, so those locals are kept on the
        // node.
        openLocals(node.getLocals(), false);
    }

    @Override
    public void pop(BlockStatement node) {
        closeLocals();
    }

    @Override
    public void push(ForLoopStatement node) {
        // This is a fresh scope, so its locals are dropped when the loop is popped.
        openLocals(new LocalVariableScope(), false);
    }

    @Override
    public void pop(ForLoopStatement node) {
        closeLocals();
    }

    @Override
    public void push(ForEachStatement node) {
        openLocals(node.getLocals(), false);
    }

    @Override
    public void pop(ForEachStatement node) {
        closeLocals();
    }

    @Override
    public void push(CatchBlockStatement node) {
        // This is a fresh scope, so its locals are dropped when the catch block is popped.
        openLocals(new LocalVariableScope(), false);
    }

    @Override
    public void pop(CatchBlockStatement node) {
        closeLocals();
    }

    @Override
    public void push(TypeWhenBlock node) {
        // This is a fresh scope, so its locals are dropped when the when block is popped.
        openLocals(new LocalVariableScope(), false);
    }

    @Override
    public void pop(TypeWhenBlock node) {
        closeLocals();
    }

    /**
     * This is one local scope plus whether it starts a method or type body. addLocal stops its
     * duplicate search after the first boundary frame.
     */
    private static final class LocalFrame {
        final LocalVariableScope scope;
        final boolean methodBoundary;

        LocalFrame(LocalVariableScope scope, boolean methodBoundary) {
            this.scope = scope;
            this.methodBoundary = methodBoundary;
        }
    }
}
