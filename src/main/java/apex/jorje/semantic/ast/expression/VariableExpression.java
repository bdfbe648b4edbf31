/*
 * Resolves and compiles a simple name at the end of a possibly dotted chain, either read or
 * assigned. Validation first validates the reference built from the leading names, then resolves
 * the last name. An empty reference resolves it unqualified: a local first, then fields up the
 * enclosing types. Otherwise it resolves against the reference's type: static or instance fields,
 * SObject fields, or the SObjectType token. Visibility is then checked, and the variable and its
 * type are stored. Emission branches on the kind of that stored variable: a local slot, SObject
 * get/put by field name, a property accessor, or a plain field instruction. Stack shuffles let a
 * store consume a value that is already pushed.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;
import org.objectweb.asm.Opcodes;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.SObjectMethods;
import apex.jorje.semantic.symbol.member.variable.VariableEmitLoadVisitor;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.visibility.Visibility;
import apex.jorje.services.I18nSupport;

import com.google.common.base.Equivalence;
import com.google.common.collect.Iterables;
import com.google.common.collect.MoreLists;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import static apex.jorje.semantic.symbol.type.common.TypeInfoUtil.getRealType;
import static apex.jorje.semantic.symbol.visibility.Visibility.ReferencedFromTestMethod.fromBoolean;

/**
 * One variable read or written at the end of a name chain, {@code x} in {@code a.b.x}: a local, a
 * field, a property, an enum value or an SObject field. The names before it form its reference.
 */
public class VariableExpression extends Expression implements ShortCircuitable, StoreTarget {

    /**
     * The schema token name allowed after an SObject type name; resolveQualified matches it
     * ignoring case.
     */
    private static final String SOBJECT_TYPE = "SObjectType";
    /**
     * Static helper that reads a field by name, taking an SObject and a String and returning
     * Object.
     */
    private static final AsmMethod SOBJECT_GET = sObjectMethod("get", TypeInfos.OBJECT, TypeInfos.SOBJECT, TypeInfos.STRING);
    /**
     * Writes a field by name, taking an SObject, a String and an Object; its Object result is
     * discarded by emitStore with POP.
     */
    static final AsmMethod SOBJECT_PUT =
            sObjectMethod("put", TypeInfos.OBJECT, TypeInfos.SOBJECT, TypeInfos.STRING, TypeInfos.OBJECT);

    /**
     * The last identifier of the chain; all earlier names go into the reference.
     */
    private final Identifier name;
    private final ReferenceType referenceType;
    /**
     * Built from the leading names and any dotted expression; with neither, it is an empty
     * reference and the name resolves unqualified.
     */
    private final ReferenceContext reference;
    private final VariableVisitor.Context context;
    /**
     * Bound right after the loaded value in emit; getShortCircuitLabel exposes it so jumps can
     * target the point after the read.
     */
    private final LazyLabel shortCircuitLabel;
    /**
     * Null until validate or createDeclaration sets it; every emit path reads it, so emit needs it
     * set.
     */
    private Variable variable;

    private VariableExpression(AstNode definingNode, Expr.VariableExpr expr, ReferenceType referenceType) {
        super(definingNode);
        this.referenceType = referenceType;
        // The names are non-empty here because both factories return INVALID otherwise; e.g. names
        // a, b, x give name x and reference names a, b.
        this.name = Iterables.getLast(expr.names);
        this.reference = ReferenceExpression.create(
                this, referenceType, expr.dottedExpr, expr.isSafeNav, MoreLists.removeLast(expr.names), null);
        this.context = new VariableVisitor.Context();
        this.shortCircuitLabel = new LazyLabel();
    }

    /** The read form; a name-less input gives INVALID. */
    public static Expression createLoad(AstNode definingNode, Expr.VariableExpr expr) {
        return expr.names.isEmpty() ? Expression.INVALID : new VariableExpression(definingNode, expr, ReferenceType.LOAD);
    }

    /**
     * A field's name at its declaration, already resolved to the field, so that the walks that
     * collect a field's uses also find its declaration.
     */
    public static VariableExpression createDeclaration(AstNode definingNode, Identifier name, Variable field) {
        // A VariableExpr with no dotted expression, just this one name and no safe navigation, so
        // the reference is empty.
        VariableExpression expression = new VariableExpression(definingNode,
                new Expr.VariableExpr(java.util.Optional.empty(), java.util.List.of(name), false), ReferenceType.STORE);
        // Setting the variable and type up front leaves this node resolved without validation.
        expression.variable = field;
        expression.setType(field.getType());
        return expression;
    }

    /** The assignment-target form; a name-less input gives INVALID. */
    public static Expression createStore(AstNode definingNode, Expr.VariableExpr expr) {
        return expr.names.isEmpty() ? Expression.INVALID : new VariableExpression(definingNode, expr, ReferenceType.STORE);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Scope has no pop for this node type, so only the push is made.
        scope.push(this);
        // The reference expression is walked only when the visitor asks for children; visitEnd
        // runs either way.
        if (visitor.visit(this, scope)) {
            reference.getExpression().traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.push(this);
        // The receiver is validated first because resolveQualified reads its type.
        reference.getExpression().validate(symbols, scope);
        if (scope.getErrors().isInvalid(reference.getExpression())) {
            // No message of its own, so only the receiver's error is reported.
            scope.getErrors().markInvalid(this);
            return;
        }
        Variable found = EmptyReferenceExpression.isEmptyReference(reference)
                ? resolveUnqualified(scope)
                : resolveQualified(symbols, scope, reference.getType(this));
        if (found == null) {
            // The resolve methods have already marked the error.
            return;
        }
        // Visibility is checked only for non-SObject fields, so locals and SObject fields skip it;
        // whether the code is in a test method is passed to the check.
        if (found instanceof FieldInfo && !(found instanceof SObjectFieldInfo)
                && !Visibility.isMemberVisibleThroughModifiers(symbols.getAccessEvaluator(), getDefiningType(),
                        found.getDefiningType(), found.getModifiers(), fromBoolean(scope.isTestMethod()))) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("variable.not.visible", name.getValue()));
            return;
        }
        variable = found;
        // A schema token already has its type; any other variable has its declared one.
        if (!getType().isResolved()) {
            setType(getRealType(symbols, getDefiningType(), found.getType()));
        }
    }

    /**
     * A local first, then a field of the defining type or its super types, then one of an enclosing
     * type, whose instance fields an inner type cannot reach.
     */
    private Variable resolveUnqualified(ValidationScope scope) {
        // Locals shadow fields of the same name.
        LocalInfo local = scope.getLocal(name.getValue());
        if (local != null) {
            return local;
        }
        // True only for the first pass of the loop, the defining type itself.
        boolean ownType = true;
        for (TypeInfo type = getDefiningType(); type != null; type = type.getEnclosingType()) {
            FieldInfo field = lookupField(type, name.getValue());
            if (field != null) {
                boolean isStatic = field.getModifiers().has(ModifierTypeInfos.STATIC);
                // An instance field is refused from static code and from any enclosing type; e.g.
                // inner-class code naming an outer instance field gets
                // invalid.non.static.variable.context, while a static outer field is returned.
                if (!isStatic && (scope.isStaticContext() || !ownType)) {
                    scope.getErrors().markInvalid(this,
                            I18nSupport.getLabel("invalid.non.static.variable.context", name.getValue()));
                    return null;
                }
                return field;
            }
            ownType = false;
        }
        // Reached when neither a local nor a field of any enclosing type matched.
        scope.getErrors().markInvalid(this, I18nSupport.getLabel("variable.does.not.exist", name.getValue()));
        return null;
    }

    /**
     * A field of the receiver type: a static one after a type name, an instance one after a value.
     * A type-qualified SObject field, or {@code SObjectType}, names its schema token.
     */
    private Variable resolveQualified(SymbolResolver symbols, ValidationScope scope, TypeInfo receiverType) {
        // A STATIC context means the leading names denote a type, as in Account.Name, rather than
        // a value.
        boolean staticReference = reference.getContext() == IdentifierContext.STATIC;
        boolean sobjectType = receiverType.getBasicType() == BasicType.SOBJECT;
        FieldInfo field = lookupField(receiverType, name.getValue());
        // A real field named SObjectType takes precedence. Otherwise the token is built as a
        // global static SObject field on the receiver type. Its type is set here, so validate
        // keeps it.
        if (field == null && staticReference && sobjectType && SOBJECT_TYPE.equalsIgnoreCase(name.getValue())) {
            setType(getRealType(symbols, getDefiningType(), InternalTypeInfos.SCHEMA_SOBJECT_TYPE));
            return SObjectFieldInfo.builder()
                    .setDefiningType(receiverType)
                    .setName(SOBJECT_TYPE)
                    .setType(InternalTypeInfos.SCHEMA_SOBJECT_TYPE)
                    .setModifiers(ModifierGroups.GLOBAL_STATIC)
                    .build();
        }
        if (field == null) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("variable.does.not.exist", name.getValue()));
            return null;
        }
        boolean isStatic = field.getModifiers().has(ModifierTypeInfos.STATIC);
        // A type-qualified instance field is allowed only for SObject fields, where it names the
        // field's schema token; it is typed as that token instead of the field's value type.
        if (staticReference && !isStatic) {
            if (field instanceof SObjectFieldInfo) {
                setType(getRealType(symbols, getDefiningType(), InternalTypeInfos.SCHEMA_SOBJECT_FIELD));
                return field;
            }
            scope.getErrors().markInvalid(this,
                    I18nSupport.getLabel("invalid.non.static.variable.context", name.getValue()));
            return null;
        }
        // A static field reached through a value is refused.
        if (!staticReference && isStatic) {
            scope.getErrors().markInvalid(this,
                    I18nSupport.getLabel("invalid.static.variable.context", name.getValue()));
            return null;
        }
        return field;
    }

    /**
     * The field of that name, ignoring case, declared on the type or inherited from one of its
     * super types; null if none.
     */
    static FieldInfo lookupField(TypeInfo type, String name) {
        // The set of type equivalence wrappers stops the walk if super types loop back; otherwise
        // it ends at the first type with no super type.
        Set<Equivalence.Wrapper<TypeInfo>> seen = new HashSet<>();
        for (TypeInfo current = type; current != null && seen.add(current.getEquivalenceWrapper());
             current = current.parents().superType()) {
            // The nearest declaration wins, so a field on a subtype hides a super type field of
            // the same name.
            FieldInfo field = current.fields().get(name);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    @Override
    public void emit(Emitter emitter) {
        if (variable instanceof SObjectFieldInfo && reference.getContext() == IdentifierContext.STATIC) {
            // A schema token such as Account.Name or Account.SObjectType is made at run time from its name.
            emitter.push(getLoc(), reference.getType(this).getApexName() + "." + name.getValue());
            // CONVERT receives the Type.Name string and the erased token type name; CHECKCAST then
            // gives the result the expression's static type.
            emitter.push(getLoc(), TypeEraser.eraseBytecodeName(getType()));
            emitter.emit(getLoc(), SystemEmitMethods.CONVERT);
            emitter.emitType(getLoc(), Opcodes.CHECKCAST, getType());
            return;
        }
        if (referenceType == ReferenceType.STORE) {
            // The store form stores the value already on the stack: the target goes under it.
            emitTarget(emitter);
            // The stack holds the value, then the target. For an instance field, [value, owner] is
            // swapped to [owner, value]. For an SObject field, DUP2_X1 and POP2 turn [value,
            // owner, name] into [owner, name, value]. Size 0 needs no change. The value takes one
            // slot.
            int size = getTargetSize();
            if (size == 1) {
                emitter.emit(getLoc(), Opcodes.SWAP);
            } else if (size == 2) {
                emitter.emit(getLoc(), Opcodes.DUP2_X1);
                emitter.emit(getLoc(), Opcodes.POP2);
            }
            emitStore(emitter, false);
            return;
        }
        // A load pushes the target, reads through it, then binds the short-circuit label after the
        // value.
        emitTarget(emitter);
        emitLoadFromTarget(emitter, false);
        shortCircuitLabel.emit(emitter);
    }

    @Override
    public void emitTarget(Emitter emitter) {
        emitter.getVariableVisitors().push(new VariableEmitLoadVisitor(getLoc(), emitter));
        try {
            reference.getExpression().emit(emitter);
        } finally {
            emitter.getVariableVisitors().pop();
        }
        // An unqualified instance field or property needs a receiver, so `this` is loaded from
        // slot 0; locals and static members need no target.
        if (reference.getContext() == IdentifierContext.NONE && !(variable instanceof LocalInfo) && !isStatic()) {
            emitter.emitVar(getLoc(), Opcodes.ALOAD, 0);
        }
        if (variable instanceof SObjectFieldInfo) {
            // An SObject field adds its bytecode name as the second target slot, the key that get
            // and put take.
            emitter.push(getLoc(), ((FieldInfo) variable).getBytecodeName());
        }
    }

    @Override
    public void emitLoadFromTarget(Emitter emitter, boolean keepTarget) {
        // keepTarget leaves a copy of the target under the loaded value: DUP copies one slot, DUP2
        // copies the owner and name pair.
        if (keepTarget) {
            int size = getTargetSize();
            if (size > 0) {
                emitter.emit(getLoc(), size == 1 ? Opcodes.DUP : Opcodes.DUP2);
            }
        }
        if (variable instanceof LocalInfo) {
            // The slot comes from the local-variable table of the method currently being emitted.
            emitter.emitVar(getLoc(), Opcodes.ALOAD, emitter.getMethodStack().peek().getLocalVariables().get((LocalInfo) variable));
        } else if (variable instanceof SObjectFieldInfo) {
            emitter.emit(getLoc(), SOBJECT_GET);
            // get returns Object, so the value is converted or cast to the field's type.
            TypeConversion.emitOrCheckCast(getLoc(), emitter, TypeInfos.OBJECT, getType());
        } else if (accessor(emitter, true).isPresent()) {
            emitter.emit(getLoc(), accessor(emitter, true).get().getAsmMethod());
        } else {
            // Anything left is treated as a plain FieldInfo.
            emitter.emitField(getLoc(), isStatic() ? Opcodes.GETSTATIC : Opcodes.GETFIELD, (FieldInfo) variable);
        }
    }

    @Override
    public void emitStore(Emitter emitter, boolean keepValue) {
        if (keepValue) {
            // keepValue puts a copy of the value below the target: [owner, value] becomes [value,
            // owner, value] with DUP_X1, and [owner, name, value] becomes [value, owner, name,
            // value] with DUP_X2. The store then consumes the top and the copy remains.
            int size = getTargetSize();
            emitter.emit(getLoc(), size == 0 ? Opcodes.DUP : size == 1 ? Opcodes.DUP_X1 : Opcodes.DUP_X2);
        }
        if (variable instanceof LocalInfo) {
            emitter.emitVar(getLoc(), Opcodes.ASTORE, emitter.getMethodStack().peek().getLocalVariables().get((LocalInfo) variable));
        } else if (variable instanceof SObjectFieldInfo) {
            emitter.emit(getLoc(), SOBJECT_PUT);
            // put's Object result is dropped so the stack ends the same as for the other store
            // kinds.
            emitter.emit(getLoc(), Opcodes.POP);
        } else if (accessor(emitter, false).isPresent()) {
            emitter.emit(getLoc(), accessor(emitter, false).get().getAsmMethod());
        } else {
            emitter.emitField(getLoc(), isStatic() ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, (FieldInfo) variable);
        }
    }

    /** The property accessor a read or a write of the variable goes through, if any. */
    private Optional<MethodInfo> accessor(Emitter emitter, boolean read) {
        // Only a StandardFieldInfo can have an accessor; read selects the getter, and false
        // selects the setter.
        return variable instanceof StandardFieldInfo ? ((StandardFieldInfo) variable).getAccessor(emitter, read) : Optional.empty();
    }

    /** How many stack slots the target takes below the value: none, the owner, or owner and name. */
    private int getTargetSize() {
        // E.g. a local or static member takes 0 slots, an instance field or property 1 (owner),
        // and an SObject field 2 (owner and name).
        if (variable instanceof LocalInfo || isStatic()) {
            return 0;
        }
        return variable instanceof SObjectFieldInfo ? 2 : 1;
    }

    private boolean isStatic() {
        return variable.getModifiers().has(ModifierTypeInfos.STATIC);
    }

    @Override
    public Location getLoc() {
        // The location is the last name's, not the whole chain's.
        return name.getLoc();
    }

    private static AsmMethod sObjectMethod(String function, TypeInfo returnType, TypeInfo... parameterTypes) {
        return AsmMethod.builder()
                .invokeStatic()
                .setDefiningTypeName(SObjectMethods.SOBJECT_METHODS_CLASS_REF)
                .setFunction(function)
                .setSignature(returnType, parameterTypes)
                .build();
    }

    public Identifier getName() {
        return name;
    }

    /** The variable the name resolved to; null until validation resolves it. */
    public Variable getVariable() {
        return variable;
    }

    public ReferenceContext getReferenceContext() {
        return reference;
    }

    public VariableVisitor.Context getContext() {
        return context;
    }

    /** LOAD for a read, STORE for an assignment target. */
    public ReferenceType getReferenceType() {
        return referenceType;
    }

    @Override
    public LazyLabel getShortCircuitLabel() {
        return shortCircuitLabel;
    }
}
