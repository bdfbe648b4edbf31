package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.naming.TypeEraser;
import apex.jorje.semantic.symbol.visibility.Visibility;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static apex.jorje.semantic.symbol.type.common.TypeInfoUtil.getRealType;
import static apex.jorje.semantic.symbol.visibility.Visibility.ReferencedFromTestMethod.fromBoolean;

/**
 * The receiver chain {@code dotted.a.b} in front of a call or a variable. Validation resolves the
 * names in order: a local, a field of the current type (or of its super or enclosing types), a type
 * name (a static reference such as {@code Account.Name} or {@code MyClass.staticField}), then the
 * fields along the chain. The trailing names become the variables; the leading names that named a
 * type are type qualifiers. {@link #getType()} is the type those qualifiers denote (the receiver
 * type when the chain starts with a value); {@link #getType(Expression)} is the receiver type.
 */
public class ReferenceExpression extends Expression implements ReferenceContext {
    /**
     * Compared without regard to case wherever the schema token name is matched.
     */
    private static final String SOBJECT_TYPE = "SObjectType";

    private final ReferenceType referenceType;
    private final Expression dottedExpression;
    private final boolean isSafeNav;
    private final List<Identifier> names;
    private final Variable specialStatic;
    private final Location loc;
    private final List<Variable> variables;
    private final List<VariableVisitor.Context> contexts;
    /**
     * Starts as OBJECT; validate sets STATIC while the chain stands at a type name, and sets
     * OBJECT again after the first field.
     */
    private IdentifierContext context;
    /**
     * Stays null until validation resolves the chain; until then getType(Expression) falls back to
     * getType().
     */
    private TypeInfo receiverType;

    private ReferenceExpression(AstNode owner, ReferenceType referenceType, Optional<Expr> dottedExpr,
                                boolean isSafeNav, List<Identifier> names, Variable specialStatic) {
        super(owner);
        this.referenceType = referenceType;
        // NOOP stands for no dotted expression, and the rest of the class tests for it by
        // identity, never for null.
        this.dottedExpression = dottedExpr.isPresent() ? AstNodes.get().create(this, dottedExpr.get()) : Expression.NOOP;
        this.isSafeNav = isSafeNav;
        this.names = ImmutableList.copyOf(names);
        this.specialStatic = specialStatic;
        // The span runs from the dotted expression, or from the first name when that has no real
        // location, to the last name; with no names it is the dotted location or NONE.
        this.loc = calculateLoc(dottedExpr, names);
        this.variables = new ArrayList<>();
        this.contexts = new ArrayList<>();
        this.context = IdentifierContext.OBJECT;
    }

    /**
     * The reference of a call or variable. Without a dotted expression, names or special static
     * the reference is empty.
     *
     * @param specialStatic a variable resolved by the owner that stands for the whole chain, or null
     */
    public static ReferenceContext create(AstNode owner, ReferenceType referenceType, Optional<Expr> dottedExpr,
                                          boolean isSafeNav, List<Identifier> names, Variable specialStatic) {
        // With nothing to resolve, an EmptyReferenceExpression is returned, so a
        // ReferenceExpression always has at least one of the three.
        if (!dottedExpr.isPresent() && names.isEmpty() && specialStatic == null) {
            return new EmptyReferenceExpression(owner);
        }
        return new ReferenceExpression(owner, referenceType, dottedExpr, isSafeNav, names, specialStatic);
    }

    private static Location calculateLoc(Optional<Expr> dottedExpr, List<Identifier> names) {
        Optional<Location> dottedLoc = dottedExpr.map(Locations::from).filter(Locations::isReal);
        if (names.isEmpty()) {
            return dottedLoc.orElse(Locations.NONE);
        }
        return Locations.from(dottedLoc.orElse(names.get(0).getLoc()), Iterables.getLast(names).getLoc());
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Only the dotted expression is a child node; the names are resolved in validate, not
        // traversed.
        if (visitor.visit(this, scope)) {
            dottedExpression.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Both lists are refilled on every validation, so validating twice doesn't duplicate
        // entries.
        variables.clear();
        contexts.clear();
        if (dottedExpression != Expression.NOOP) {
            dottedExpression.validate(symbols, scope);
            // An invalid or unresolved dotted value stops resolution with no further message.
            if (scope.getErrors().isInvalid(dottedExpression) || !dottedExpression.getType().isResolved()) {
                scope.getErrors().markInvalid(this);
                return;
            }
        }
        // A special static stands for the whole chain: no names are looked up and variables stays
        // empty.
        if (specialStatic != null) {
            context = IdentifierContext.OBJECT;
            receiverType = specialStatic.getType();
            setType(receiverType);
            return;
        }

        TypeInfo current;
        TypeInfo qualifier = null;
        int next = 0;
        if (dottedExpression != Expression.NOOP) {
            // After a dotted value every name is an instance field, starting from the type
            // ReferenceExpressionUtil derives from that value.
            boolean peel = ReferenceExpressionUtil.shouldPeelType(referenceType, names, dottedExpression).isPeelable();
            current = ReferenceExpressionUtil.getStartType(getDefiningType(), peel, dottedExpression);
            context = IdentifierContext.OBJECT;
        } else {
            Identifier first = names.get(0);
            // A local or field is tried before any type name, so it hides a type of the same name.
            Variable variable = lookupUnqualified(scope, first.getValue());
            if (variable != null) {
                // checkUnqualified has already reported the error; returning leaves this node
                // without a type.
                if (!checkUnqualified(symbols, scope, variable)) {
                    return;
                }
                addVariable(variable);
                current = getRealType(symbols, getDefiningType(), variable.getType());
                context = IdentifierContext.OBJECT;
                next = 1;
            } else {
                // The longest prefix naming a resolved type wins: for a.b.c it tries a.b.c, then
                // a.b, then a. The names from next on are fields of that type; if all names form
                // the type, none remain.
                for (int end = names.size(); end > 0 && qualifier == null; end--) {
                    TypeInfo type = symbols.lookupTypeInfoIdentifiers(getDefiningType(), names.subList(0, end), referenceType);
                    if (type != null && type.isResolved()) {
                        qualifier = type;
                        next = end;
                    }
                }
                if (qualifier == null) {
                    // The message names only the first identifier, whichever prefixes were tried.
                    scope.getErrors().markInvalid(this, I18nSupport.getLabel("variable.does.not.exist", first.getValue()));
                    return;
                }
                current = qualifier;
                context = IdentifierContext.STATIC;
            }
        }

        for (Identifier name : names.subList(next, names.size())) {
            Variable field = lookupQualified(symbols, scope, current, name);
            // lookupQualified has already reported why; resolution stops with no type set.
            if (field == null) {
                return;
            }
            addVariable(field);
            // After a type, an SObject field becomes a schema token: SObjectType gives the SObject
            // type token and any other field a field token. After a value, the field's declared
            // type applies.
            current = context == IdentifierContext.STATIC && field instanceof SObjectFieldInfo
                    ? (isSObjectTypeToken(field) ? InternalTypeInfos.SCHEMA_SOBJECT_TYPE : InternalTypeInfos.SCHEMA_SOBJECT_FIELD)
                    : field.getType();
            current = getRealType(symbols, getDefiningType(), current);
            // From here on the chain is a value, so later names must be instance fields.
            context = IdentifierContext.OBJECT;
        }
        if (!current.isResolved()) {
            // A variable whose declared type didn't resolve: its declaration reported that already.
            scope.getErrors().markInvalid(this);
            return;
        }
        receiverType = current;
        // After a type qualifier the node's type is the qualifier, e.g. MyClass for
        // MyClass.staticField, while receiverType is the field's type.
        setType(qualifier != null ? qualifier : current);
    }

    private void addVariable(Variable variable) {
        variables.add(variable);
        contexts.add(new VariableVisitor.Context());
    }

    /**
     * A local, or a field of the type, its super types or its enclosing types, named without a
     * qualifier; null when there is none. Locals come first, innermost scope first.
     */
    private Variable lookupUnqualified(ValidationScope scope, String name) {
        // A local hides a field of the same name, innermost scope first.
        LocalInfo local = scope.getLocal(name);
        if (local != null) {
            return local;
        }
        // Enclosing types are searched outward from the defining type; the first one holding the
        // field wins.
        for (TypeInfo type = getDefiningType(); type != null; type = type.getEnclosingType()) {
            FieldInfo field = VariableExpression.lookupField(type, name);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /**
     * An instance field found without a qualifier needs an instance of its own type: it can't be
     * used from a static context or from an inner type.
     */
    private boolean checkUnqualified(SymbolResolver symbols, ValidationScope scope, Variable variable) {
        if (variable instanceof LocalInfo) {
            return true;
        }
        // An unqualified instance field fails in a static context, or when its type is neither the
        // defining type nor one of its super types, as for a field of an enclosing type.
        if (!isStatic(variable) && (scope.isStaticContext() || !isOwnOrInherited(variable.getDefiningType()))) {
            scope.getErrors().markInvalid(this,
                    I18nSupport.getLabel("invalid.non.static.variable.context", variable.getName()));
            return false;
        }
        return checkVisible(symbols, scope, variable);
    }

    /**
     * The field named after a receiver: a static field after a type, an instance field after a
     * value; after an SObject type, an SObject field or SObjectType names a schema token. Reports
     * the error and returns null when it does not exist or can't be used.
     */
    private Variable lookupQualified(SymbolResolver symbols, ValidationScope scope, TypeInfo type, Identifier name) {
        boolean staticReference = context == IdentifierContext.STATIC;
        FieldInfo field = VariableExpression.lookupField(type, name.getValue());
        // The SObjectType field is made only when the SObject type has no real field of that name;
        // it is global static, so the checks below and isSObjectTypeToken accept it.
        if (field == null && staticReference && type.getBasicType() == BasicType.SOBJECT
                && SOBJECT_TYPE.equalsIgnoreCase(name.getValue())) {
            return SObjectFieldInfo.builder()
                    .setDefiningType(type)
                    .setName(SOBJECT_TYPE)
                    .setType(InternalTypeInfos.SCHEMA_SOBJECT_TYPE)
                    .setModifiers(ModifierGroups.GLOBAL_STATIC)
                    .build();
        }
        if (field == null) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("variable.does.not.exist", name.getValue()));
            return null;
        }
        boolean isStatic = isStatic(field);
        // SObject fields may follow a type without being static, because they resolve to schema
        // tokens.
        if (staticReference && !isStatic && !(field instanceof SObjectFieldInfo)) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.non.static.variable.context", field.getName()));
            return null;
        }
        // A static field can't be reached through a value.
        if (!staticReference && isStatic) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.static.variable.context", field.getName()));
            return null;
        }
        return checkVisible(symbols, scope, field) ? field : null;
    }

    private boolean checkVisible(SymbolResolver symbols, ValidationScope scope, Variable variable) {
        // SObject fields skip the modifier visibility check.
        if (variable instanceof SObjectFieldInfo
                || Visibility.isMemberVisibleThroughModifiers(symbols.getAccessEvaluator(), getDefiningType(),
                        variable.getDefiningType(), variable.getModifiers(), fromBoolean(scope.isTestMethod()))) {
            return true;
        }
        scope.getErrors().markInvalid(this, I18nSupport.getLabel("variable.not.visible", variable.getName()));
        return false;
    }

    private static boolean isSObjectTypeToken(Variable variable) {
        // The static check keeps an instance field that happens to be named SObjectType from being
        // taken for the token.
        return SOBJECT_TYPE.equalsIgnoreCase(variable.getName()) && isStatic(variable);
    }

    private static boolean isStatic(Variable variable) {
        return variable.getModifiers().has(ModifierTypeInfos.STATIC);
    }

    private boolean isOwnOrInherited(TypeInfo owner) {
        // Only the super type chain is walked, not enclosing types.
        for (TypeInfo current = getDefiningType(); current != null; current = current.parents().superType()) {
            if (TypeInfoEquivalence.isEquivalent(current, owner)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void emit(Emitter emitter) {
        dottedExpression.emit(emitter);
        // Under a short-circuiting owner, a null receiver jumps to the owner's label; the test
        // consumes the copy and leaves the null on the stack. Without such an owner no null test
        // is emitted.
        if (isSafeNav && getDefiningNode() instanceof ShortCircuitable) {
            emitter.emit(loc, Opcodes.DUP);
            emitter.emitJump(loc, Opcodes.IFNULL, ((ShortCircuitable) getDefiningNode()).getShortCircuitLabel().get());
        }
        // Variables are emitted through the visitor on top of the emitter's stack.
        VariableVisitor<Void, VariableVisitor.Context> visitor = emitter.getVariableVisitors().peek();
        if (specialStatic != null) {
            specialStatic.accept(visitor, new VariableVisitor.Context());
            return;
        }
        for (int i = 0; i < variables.size(); i++) {
            Variable variable = variables.get(i);
            // Fewer variables than names means the leading names were a type. For Account.Name the
            // string "Account.Name" and the erased token type are pushed, and the CONVERT result
            // is cast to the token type.
            if (i == 0 && dottedExpression == Expression.NOOP && variables.size() < names.size()
                    && variable instanceof SObjectFieldInfo) {
                // A schema token such as Account.Name after the type is made at run time from its name.
                TypeInfo token = isSObjectTypeToken(variable)
                        ? InternalTypeInfos.SCHEMA_SOBJECT_TYPE : InternalTypeInfos.SCHEMA_SOBJECT_FIELD;
                emitter.push(loc, getType().getApexName() + "." + variable.getName());
                emitter.push(loc, TypeEraser.eraseBytecodeName(token));
                emitter.emit(loc, SystemEmitMethods.CONVERT);
                emitter.emitType(loc, Opcodes.CHECKCAST, token);
                continue;
            }
            // An unqualified instance field is read from 'this'.
            if (i == 0 && dottedExpression == Expression.NOOP && variables.size() == names.size()
                    && !(variable instanceof LocalInfo) && !isStatic(variable)) {
                // Equal counts mean the first name was a variable rather than a type; static
                // fields and locals need no receiver.
                emitter.emitVar(loc, Opcodes.ALOAD, 0);
            }
            // Each variable uses the context recorded for it during validation, at the same index.
            variable.accept(visitor, contexts.get(i));
        }
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public Expression getExpression() {
        return this;
    }

    @Override
    public IdentifierContext getContext() {
        return context;
    }

    @Override
    public Expression getDottedExpression() {
        return dottedExpression;
    }

    /** The receiver type: the type the chain ends at. */
    @Override
    public TypeInfo getType(Expression owner) {
        return receiverType != null ? receiverType : getType();
    }

    @Override
    public Iterable<VariableVisitor.Context> getContexts() {
        // A read-only view; validate refills the underlying list.
        return Collections.unmodifiableList(contexts);
    }

    @Override
    public List<Variable> getVariables() {
        return Collections.unmodifiableList(variables);
    }

    public List<Identifier> getNames() {
        return names;
    }

    public ReferenceType getReferenceType() {
        return referenceType;
    }

    /** The variable that stands for the whole chain, or null. */
    public Variable getSpecialStatic() {
        return specialStatic;
    }

    public boolean isSafeNav() {
        return isSafeNav;
    }
}
