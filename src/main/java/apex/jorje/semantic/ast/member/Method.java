package apex.jorje.semantic.ast.member;

import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.MethodDecl;
import apex.jorje.data.ast.ParameterRef;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.ConstructorPreamble;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.modifier.rule.MethodContext;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import org.objectweb.asm.Opcodes;

import java.util.List;
import java.util.Optional;

/**
 * A method or constructor, written or made by the compiler (property accessors, initializer
 * blocks, the implicit code of triggers and anonymous blocks, default constructors). Its
 * {@link MethodInfo} is provisional until {@link #resolve} resolves the signature types in the
 * member-resolve stage.
 */
public class Method implements AstNode {
    /**
     * Has no names. It is given for constructors and compiler-made code, whose return type is not
     * shown as written.
     */
    private static final TypeRef NO_TYPE_REF = TypeRefs.newClassTypeRef(ImmutableList.of(), ImmutableList.of());
    /**
     * A type ref that isVoid recognizes, so accessors and code blocks are void without resolution.
     */
    private static final TypeRef VOID_TYPE_REF =
        TypeRefs.newClassTypeRef(ImmutableList.of(Identifiers.newIdentifier("void")), ImmutableList.of());

    /**
     * Where the method comes from: only USER methods and DEFAULT_CONSTRUCTORs enter the method table.
     */
    enum Kind {
        USER, ACCESSOR, CODE_BLOCK, DEFAULT_CONSTRUCTOR
    }

    private final TypeInfo definingType;
    private final Kind kind;
    private final Identifier name;
    private final ModifierNode modifierNode;
    private final ModifierGroup modifiers;
    private final Optional<TypeRef> returnTypeRef;
    private final List<ParameterRef> parameterRefs;
    private final ConstructorPreamble preamble;
    private final BlockStatement body;
    private final LocalVariableScope locals = new LocalVariableScope();
    private MethodInfo methodInfo;
    private boolean resolved;

    /**
     * A written method or constructor (a constructor has no return type).
     */
    public Method(AstNode definingNode, MethodDecl decl) {
        this.definingType = definingNode.getDefiningType();
        this.kind = Kind.USER;
        this.name = decl.name;
        this.modifierNode = new ModifierNode(this, decl.modifiers);
        // Interface methods get implicit abstract and visibility; see interfaceModifiers.
        this.modifiers = definingType.getUnitType() == UnitType.INTERFACE
            ? interfaceModifiers(modifierNode.getModifiers(), definingType) : modifierNode.getModifiers();
        this.returnTypeRef = decl.type;
        this.parameterRefs = ImmutableList.copyOf(decl.parameters);
        // No return type means a constructor, and only constructors get a preamble.
        this.preamble = decl.type.isPresent() ? null : new ConstructorPreamble(this);
        // A missing statement leaves body null, as for abstract and interface methods.
        this.body = decl.stmnt.isPresent() ? BlockStatement.builder().setDefiningNode(this).setStmnt(decl.stmnt).build() : null;
        this.methodInfo = provisionalInfo();
    }

    private Method(AstNode definingNode, Kind kind, Identifier name, ModifierGroup modifiers,
                   Optional<TypeRef> returnTypeRef, List<ParameterRef> parameterRefs, Optional<Stmnt> body) {
        this.definingType = definingNode.getDefiningType();
        this.kind = kind;
        this.name = name;
        // Compiler-made methods have no ModifierNode, so validate skips the modifier checks for
        // them.
        this.modifierNode = null;
        this.modifiers = modifiers;
        this.returnTypeRef = returnTypeRef;
        this.parameterRefs = parameterRefs;
        this.preamble = returnTypeRef.isPresent() ? null : new ConstructorPreamble(this);
        this.body = body.isPresent() ? BlockStatement.builder().setDefiningNode(this).setStmnt(body).build() : null;
        this.methodInfo = provisionalInfo();
    }

    /**
     * A property accessor with its body: the getter returns the property type, the setter takes
     * it as the implicit parameter {@code value}.
     */
    static Method createAccessor(AstNode property, Identifier propertyName, ModifierGroup modifiers, TypeRef type,
                                 Location loc, boolean getter, Optional<Stmnt> body) {
        // Property Name gives the methods "get Name" and "set Name".
        Identifier name = Identifiers.newIdentifier(loc, (getter ? "get " : "set ") + propertyName.getValue());
        return getter
            ? new Method(property, Kind.ACCESSOR, name, modifiers, Optional.of(type), ImmutableList.of(), body)
            : new Method(property, Kind.ACCESSOR, name, modifiers, Optional.of(VOID_TYPE_REF),
                ImmutableList.of(ParameterRef._ParameterRef(ImmutableList.of(), type, Identifiers.newIdentifier(loc, "value"))),
                body);
    }

    /**
     * Code that runs outside any written method: a static or instance initializer block, or the
     * statements of a trigger or an anonymous block. It is located at its block, so that the
     * locals of the block are found by position.
     */
    public static Method createCodeBlock(AstNode definingNode, String name, boolean isStatic, Stmnt block) {
        ModifierGroup modifiers = isStatic
            ? ModifierGroup.builder().addModifiers(ModifierTypeInfos.PRIVATE, ModifierTypeInfos.STATIC).build()
            : ModifierGroup.builder().addModifiers(ModifierTypeInfos.PRIVATE).build();
        return new Method(definingNode, Kind.CODE_BLOCK, Identifiers.newIdentifier(Locations.from(block), name), modifiers,
            Optional.of(VOID_TYPE_REF), ImmutableList.of(), Optional.of(block));
    }

    /**
     * The no-argument constructor of a class that declares none.
     */
    public static Method createDefaultConstructor(AstNode definingNode, ModifierGroup modifiers) {
        // With no return type the method gets a preamble, so emit writes code for it even though
        // it has no body.
        return new Method(definingNode, Kind.DEFAULT_CONSTRUCTOR, Identifiers.newIdentifier(SignatureUtil.CONSTRUCTOR_NAME),
            modifiers, Optional.empty(), ImmutableList.of(), Optional.empty());
    }

    /**
     * Interface methods are abstract and as visible as their interface.
     */
    private static ModifierGroup interfaceModifiers(ModifierGroup written, TypeInfo definingType) {
        ModifierGroup.Builder builder = written.copy().addModifiers(ModifierTypeInfos.ABSTRACT);
        // An explicit access modifier is kept. Otherwise the method is GLOBAL in a global
        // interface and PUBLIC in any other.
        if (written.none(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.PUBLIC, ModifierTypeInfos.PROTECTED, ModifierTypeInfos.PRIVATE)) {
            builder.addModifiers(definingType.getModifiers().has(ModifierTypeInfos.GLOBAL) ? ModifierTypeInfos.GLOBAL : ModifierTypeInfos.PUBLIC);
        }
        return builder.build();
    }

    private MethodInfo provisionalInfo() {
        // Void is known without resolution. Every other return type, and every parameter type,
        // stays unresolved until resolve.
        return buildInfo(returnTypeRef.isPresent() && MemberTypes.isVoid(returnTypeRef.get())
            ? TypeInfos.VOID : UnresolvedTypeInfoFactory.get(), parameters(null, null));
    }

    private List<Parameter> parameters(SymbolResolver symbols, Errors errors) {
        ImmutableList.Builder<Parameter> parameters = ImmutableList.builder();
        for (ParameterRef ref : parameterRefs) {
            ModifierGroup parameterModifiers = ModifierGroup.builder().addModifiers(ref.modifiers).build().resolve();
            parameters.add(Parameter.builder()
                .setDefiningType(definingType)
                .setName(ref.name)
                .setTypeRef(ref.type)
                .setModifiers(parameterModifiers)
                .setType(symbols == null ? UnresolvedTypeInfoFactory.get() : MemberTypes.resolve(symbols, errors, definingType, ref.type))
                .build());
        }
        return parameters.build();
    }

    private MethodInfo buildInfo(TypeInfo returnType, List<Parameter> parameters) {
        // A constructor is named CONSTRUCTOR_NAME whatever name was written.
        boolean constructor = !returnTypeRef.isPresent();
        return StandardMethodInfo.builder()
            .setLoc(name.getLoc())
            .setGenerated(kind == Kind.USER ? Generated.USER : Generated.COMPILER_GENERATED)
            .setDefiningType(definingType)
            .setModifiers(modifiers)
            .setName(constructor ? SignatureUtil.CONSTRUCTOR_NAME : name.getValue())
            .setConstructor(constructor)
            .setReturnType(returnType)
            .setParameters(parameters)
            .build();
    }

    /**
     * Member-resolve stage: resolves the return and parameter types, reporting unknown types, and
     * builds the final MethodInfo. Runs once.
     */
    public MethodInfo resolve(SymbolResolver symbols, Errors errors) {
        if (!resolved) {
            // The flag is set before the work, so a repeated call returns the same MethodInfo.
            resolved = true;
            TypeInfo returnType = returnTypeRef.isPresent()
                ? MemberTypes.resolve(symbols, errors, definingType, returnTypeRef.get())
                : TypeInfos.VOID;
            methodInfo = buildInfo(returnType, parameters(symbols, errors));
        }
        return methodInfo;
    }

    /**
     * Whether the method belongs in its type's method table, so that calls can bind to it.
     */
    public boolean isCallable() {
        return kind == Kind.USER || kind == Kind.DEFAULT_CONSTRUCTOR;
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    /**
     * The return type as written; a type ref with no names for constructors and compiler-made code.
     */
    public TypeRef getReturnTypeRef() {
        // Only written methods expose their return type. Accessors and code blocks get NO_TYPE_REF
        // even though they have one.
        return kind == Kind.USER && returnTypeRef.isPresent() ? returnTypeRef.get() : NO_TYPE_REF;
    }

    public BlockStatement getBody() {
        return body;
    }

    public LocalVariableScope getLocals() {
        return locals;
    }

    public Location getBodyLocation() {
        return body == null ? Locations.NONE : body.getLoc();
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        scope.push(this);
        try {
            if (visitor.visit(this, scope)) {
                if (modifierNode != null) {
                    modifierNode.traverse(visitor, scope);
                }
                if (preamble != null) {
                    preamble.traverse(visitor, scope);
                }
                if (body != null) {
                    body.traverse(visitor, scope);
                }
            }
            visitor.visitEnd(this, scope);
        } finally {
            scope.pop(this);
        }
    }

    /**
     * Validates the modifiers and the body, then checks the declaration: an abstract method only
     * in an abstract class and without a body, a body for every other method outside interfaces,
     * and no way for a non-void body to end without returning.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        Errors errors = scope.getErrors();
        scope.push(this);
        try {
            if (modifierNode != null) {
                modifierNode.validate(symbols, scope);
                modifierNode.validate(new MethodContext(symbols, errors, definingType.getCodeUnitDetails().getVersion(),
                    methodInfo, this, modifierNode));
            }
            if (preamble != null) {
                preamble.validate(symbols, scope);
            }
            if (body != null) {
                body.validate(symbols, scope);
            }
        } finally {
            scope.pop(this);
        }
        // Declaration checks apply only to written methods. Compiler-made code sets its own body
        // and modifiers.
        if (kind == Kind.USER) {
            checkDeclaration(errors);
        }
        // The missing-return check is skipped when the body is invalid or the return type
        // unresolved, so earlier errors don't cascade into it.
        if (body != null && !errors.isInvalid(body) && methodInfo.getReturnType().isResolved()
            && methodInfo.getReturnType() != TypeInfos.VOID && body.canCompleteNormally()) {
            errors.markInvalid(this, I18nSupport.getLabel("method.missing.return", name.getValue()));
        }
    }

    private void checkDeclaration(Errors errors) {
        boolean isAbstract = modifiers.has(ModifierTypeInfos.ABSTRACT);
        UnitType unitType = definingType.getUnitType();
        // In an interface, only a body is an error, since interfaceModifiers has already made the
        // method abstract.
        if (unitType == UnitType.INTERFACE) {
            if (body != null) {
                errors.markInvalid(this, I18nSupport.getLabel("method.interface.body", name.getValue()));
            }
            return;
        }
        // Abstract needs an abstract class; enums, triggers and other unit types reject it.
        if (isAbstract && (unitType != UnitType.CLASS || definingType.getModifiers().not(ModifierTypeInfos.ABSTRACT))) {
            errors.markInvalid(this, I18nSupport.getLabel("method.abstract.in.concrete.class", name.getValue(),
                definingType.getApexName()));
        } else if (isAbstract && body != null) {
            errors.markInvalid(this, I18nSupport.getLabel("method.abstract.body", name.getValue()));
        } else if (!isAbstract && body == null) {
            errors.markInvalid(this, I18nSupport.getLabel("method.missing.body", name.getValue()));
        }
    }

    /**
     * Writes the method into the current class: an abstract method without code, otherwise the
     * constructor preamble and the body, then a return when the method is void. A code block
     * is named without the angle brackets the JVM reserves.
     */
    @Override
    public void emit(Emitter emitter) {
        // A code block's name loses every '<', '>' and space, since the JVM does not allow angle
        // brackets in ordinary method names.
        String function = kind == Kind.CODE_BLOCK ? name.getValue().replaceAll("[<> ]", "") : methodInfo.getCanonicalName();
        String descriptor = methodInfo.getAsmMethod().getDescriptor();
        int access = access(methodInfo.getModifiers());
        // No body and no preamble means an abstract or interface method. A default constructor has
        // a preamble, so it gets code.
        if (body == null && preamble == null) {
            emitter.getClassWriter().visitMethod(access | Opcodes.ACC_ABSTRACT, function, descriptor, null, null).visitEnd();
            return;
        }
        emitter.startMethod(access, function, descriptor, ImmutableList.copyOf(locals.all()));
        emitBody(emitter);
        emitter.endMethod();
    }

    /** The preamble and the body in the current method, ending with a return when void. */
    private void emitBody(Emitter emitter) {
        if (preamble != null) {
            preamble.emit(emitter);
        }
        if (body != null) {
            body.emit(emitter);
        }
        // The RETURN is added only when void and the end is reachable. A non-void body must return
        // on every path, as validate checks.
        if (methodInfo.getReturnType() == TypeInfos.VOID && (body == null || body.canCompleteNormally())) {
            emitter.emit(getBodyLocation(), Opcodes.RETURN);
        }
    }

    /**
     * The JVM access flags: public, so that inner and outer types reach each other's members as
     * the language allows, and static when static.
     */
    static int access(ModifierGroup modifiers) {
        // Never private or protected at JVM level: the language's visibility is checked during
        // validation, not by the JVM.
        return Opcodes.ACC_PUBLIC | (modifiers.has(ModifierTypeInfos.STATIC) ? Opcodes.ACC_STATIC : 0);
    }

    @Override
    public String toString() {
        return methodInfo.toString();
    }
}
