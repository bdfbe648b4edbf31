/*
 * Models an interface compilation unit: its type info, modifiers and class body, checked together
 * and emitted as one class file. The type info gets member tables from callbacks that build them
 * from the body when first requested. Validation forces both tables first, then checks the
 * modifiers and body. It then rejects any field, property, constructor or non-callable method.
 * emit writes the interface's class, then its inner types, and keeps both results in output.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.Emit;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.modifier.rule.DeclarationContext;
import apex.jorje.semantic.ast.modifier.rule.Element;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.MultipleFieldTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

/**
 * An interface: abstract method declarations only, and at most one extended interface. Its
 * methods are public (global in a global interface) and abstract.
 */
public class UserInterface extends Compilation {
    private final CompilationUnit.InterfaceDeclUnit unit;
    private final TypeInfo type;
    private final ModifierNode modifierNode;
    private final ClassBody body;
    private CompilationOutput output;

    public UserInterface(Errors errors, SourceFile source, AstNode definingType, CompilationUnit.InterfaceDeclUnit unit) {
        this.unit = unit;
        // The table callbacks read body when they run, not here. body is only assigned further
        // down this constructor.
        this.type = StandardTypeInfoImpl.builder()
            .setViaSource(source, AstNodes.getDefiningType(definingType), unit)
            .setMethods(type -> createMethodTable(errors))
            .setFields(type -> createFieldTable(errors))
            .build();
        this.modifierNode = new ModifierNode(this, unit.body.modifiers);
        this.body = new ClassBody(errors, source, this, unit.body.members, false);
    }

    /**
     * The member tables are built from the member nodes when first asked for, once their
     * signatures are resolved.
     */
    private MethodTable createMethodTable(Errors errors) {
        return body.createMethodTable(errors, ImmutableList.of());
    }

    private FieldTable createFieldTable(Errors errors) {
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
        scope.push(this);
        try {
            // When visit returns false the modifiers and body are skipped, but visitEnd still
            // runs. The finally block pops the scope even if the visitor throws.
            if (visitor.visit(this, scope)) {
                modifierNode.traverse(visitor, scope);
                body.traverse(visitor, scope);
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * Validates the modifiers and members; an interface declares nothing but methods, and no
     * constructor.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Builds the member tables, reporting duplicate members, unless a lookup already did.
        type.fields();
        // Table building happens here, before the scope is pushed and the members are validated.
        type.methods();
        scope.push(this);
        try {
            // Modifiers are validated twice. The second call checks them against the rules for an
            // interface element at this code unit's version.
            modifierNode.validate(symbols, scope);
            modifierNode.validate(new DeclarationContext(symbols, scope.getErrors(),
                type.getCodeUnitDetails().getVersion(), Element.INTERFACE, type, this, modifierNode));
            body.validate(symbols, scope);
            for (AstNode member : body.getMembers()) {
                // A method must be callable and not a constructor. Fields and properties are never
                // allowed. Any other kind of member passes this check.
                boolean allowed = member instanceof Method
                    ? ((Method) member).isCallable() && !((Method) member).getMethodInfo().isConstructor()
                    : !(member instanceof Field || member instanceof Property);
                if (!allowed) {
                    // Each offending member is marked on its own, and the loop continues, so every
                    // one is reported.
                    scope.getErrors().markInvalid(member, I18nSupport.getLabel("interface.member.not.allowed", type.getApexName()));
                }
            }
        } finally {
            scope.pop(this);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Emit.NOOP gives the class no instance initializer to run at the start of its
        // constructors.
        emitter.startClass(type, ClassBody.access(type), Emit.NOOP);
        body.emit(emitter);
        // The interface's own class is ended and its bytes taken before the inner types are
        // emitted.
        byte[] bytes = emitter.endClass();
        output = new CompilationOutput(type, bytes, body.emitInner(emitter));
    }

    /** The class file and those of the inner types, once emitted; null before. */
    @Override
    public CompilationOutput getOutput() {
        // Stays null until emit has run.
        return output;
    }

    @Override
    public String toString() {
        return type.getApexName();
    }
}
