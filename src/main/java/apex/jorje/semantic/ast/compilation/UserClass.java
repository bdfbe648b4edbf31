/*
 * Turns a parsed class declaration into its semantic node and carries it through the traverse,
 * validate and emit phases. The constructor builds the TypeInfo first, giving it factories for its
 * method and field tables. It then builds the modifiers, the body, the compiler-made members and
 * the bridge creator, each owned by this node. The method table combines the declared members with
 * the generated constructors from generatedMethods. Emit writes this class and its inner types
 * into output, which getOutput returns afterwards.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.member.bridge.BridgeMethodCreator;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.modifier.rule.DeclarationContext;
import apex.jorje.semantic.ast.modifier.rule.Element;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.MultipleFieldTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;

/**
 * A class, top-level or inner. Its children, in order: the modifiers, the members in source
 * order (inner types among them), then the compiler-made members: {@link UserClassMethods},
 * {@link UserExceptionMethods} for a class named as an exception, and the
 * {@link BridgeMethodCreator}.
 */
public class UserClass extends Compilation {
    /**
     * The parsed declaration; its body supplies the name, modifiers and members, and the whole
     * unit gives the location.
     */
    private final CompilationUnit.ClassDeclUnit unit;
    private final TypeInfo type;
    private final ModifierNode modifierNode;
    private final ClassBody body;
    private final UserClassMethods classMethods;
    private final UserExceptionMethods exceptionMethods;
    private final BridgeMethodCreator bridges;
    /**
     * Set only by emit.
     */
    private CompilationOutput output;

    /**
     * The order of steps matters. Type comes first because the member nodes take their defining
     * type from this node. The body must exist before classMethods, which asks whether any
     * constructor is declared.
     */
    public UserClass(Errors errors, SourceFile source, AstNode definingType, CompilationUnit.ClassDeclUnit unit) {
        this.unit = unit;
        // The table lambdas capture errors and run only when the tables are first requested. They
        // read body, classMethods and exceptionMethods, so no table may be requested before this
        // constructor has finished.
        this.type = StandardTypeInfoImpl.builder()
            .setViaSource(source, AstNodes.getDefiningType(definingType), unit)
            .setMethods(type -> createMethodTable(errors))
            .setFields(type -> createFieldTable(errors))
            .build();
        this.modifierNode = new ModifierNode(this, unit.body.modifiers);
        this.body = new ClassBody(errors, source, this, unit.body.members, false);
        // A default constructor is made only when the body declares no constructor.
        this.classMethods = new UserClassMethods(this, !body.declaresConstructor());
        // The name test ignores case under Locale.ROOT. "MyException" and "myEXCEPTION" both
        // match, but "ExceptionHandler" does not.
        this.exceptionMethods = unit.body.name.getValue().toLowerCase(Locale.ROOT).endsWith("exception")
            ? new UserExceptionMethods(this) : null;
        this.bridges = new BridgeMethodCreator(this);
    }

    /**
     * Lists the default constructor first, if there is one, then the exception constructors. The
     * result is empty for a class that declares constructors and has no exception-style name.
     */
    private List<MethodInfo> generatedMethods() {
        ImmutableList.Builder<MethodInfo> generated = ImmutableList.builder();
        classMethods.getDefaultConstructor().ifPresent(method -> generated.add(method.getMethodInfo()));
        if (exceptionMethods != null) {
            generated.addAll(exceptionMethods.getConstructors());
        }
        return generated.build();
    }

    public ModifierNode getModifiers() {
        return modifierNode;
    }

    /**
     * From the class name to the end of its last member.
     */
    public Location getBodyLoc() {
        return body.span(getLoc());
    }

    /**
     * The member tables are built from the member nodes when first asked for, once their
     * signatures are resolved.
     */
    private MethodTable createMethodTable(Errors errors) {
        return body.createMethodTable(errors, generatedMethods());
    }

    private FieldTable createFieldTable(Errors errors) {
        // Fields are collected into a fresh MultipleFieldTable for this type.
        return body.createFieldTable(errors, type, new MultipleFieldTable());
    }

    @Override
    public Location getLoc() {
        return Locations.from(unit);
    }

    @Override
    public TypeInfo getDefiningType() {
        return type;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The children are visited in the same order that validate and emit use. visitEnd runs
        // even when visit returns false and the children are skipped.
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                modifierNode.traverse(visitor, scope);
                body.traverse(visitor, scope);
                classMethods.traverse(visitor, scope);
                if (exceptionMethods != null) {
                    exceptionMethods.traverse(visitor, scope);
                }
                bridges.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * Validates the modifiers and members, then checks that a class that isn't abstract
     * implements every method of its interfaces.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Builds the member tables, reporting duplicate members, unless a lookup already did.
        type.fields();
        type.methods();
        scope.push(this);
        try {
            // The first call runs the node's own checks. The second checks the modifiers against
            // the rules for a class, using the code unit's version.
            modifierNode.validate(symbols, scope);
            modifierNode.validate(new DeclarationContext(symbols, scope.getErrors(),
                type.getCodeUnitDetails().getVersion(), Element.CLASS, type, this, modifierNode));
            body.validate(symbols, scope);
            classMethods.validate(symbols, scope);
            if (exceptionMethods != null) {
                exceptionMethods.validate(symbols, scope);
            }
            bridges.validate(symbols, scope);
            // Interface coverage is checked last, after the members and generated methods have
            // been validated.
            checkInterfacesImplemented(scope.getErrors());
        } finally {
            scope.pop(this);
        }
    }

    private void checkInterfacesImplemented(Errors errors) {
        // Abstract classes may leave interface methods out. If the parents or virtual methods
        // aren't resolved, the check is skipped rather than run on incomplete tables.
        if (type.getModifiers().has(ModifierTypeInfos.ABSTRACT) || !type.parents().isResolved()
            || !type.virtualMethods().isResolved()) {
            return;
        }
        for (TypeInfo interfaceType : type.parents().allInterfaces()) {
            for (MethodInfo method : interfaceType.methods().getInstance()) {
                if (type.virtualMethods().get(method.getSignature()) == null) {
                    errors.markInvalid(this, I18nSupport.getLabel("class.must.implement.interface.method",
                        type.getApexName(), method, interfaceType.getApexName()));
                }
            }
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // The class is started with access derived from the type, and the body supplies the
        // initializer.
        emitter.startClass(type, ClassBody.access(type), body.initializer(false));
        body.emit(emitter);
        classMethods.emit(emitter);
        if (exceptionMethods != null) {
            exceptionMethods.emit(emitter);
        }
        bridges.emit(emitter);
        // This class's bytes are finished before body.emitInner emits the inner types on the same
        // emitter.
        byte[] bytes = emitter.endClass();
        output = new CompilationOutput(type, bytes, body.emitInner(emitter));
    }

    /** The class file and those of the inner types, once emitted; null before. */
    @Override
    public CompilationOutput getOutput() {
        return output;
    }

    @Override
    public String toString() {
        return type.getApexName();
    }
}
