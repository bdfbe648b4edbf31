/*
 * Checks and compiles a read of one of a fixed set of trigger context variables. Validation
 * lowercases the written name and maps it to a type, and reports any unknown name. Record lists
 * and Id-keyed maps are built on the target SObject, found by walking out to the enclosing
 * trigger. The flags are Boolean, the size is an Integer, and the operation type is its own
 * internal type. Emission turns the same lowercased name into a getter name through a fixed table.
 * It then calls that static getter, using the type set during validation as the call's signature.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.bcl.AsmMethod;
import com.google.common.collect.ImmutableMap;
import java.util.Map;
import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.reference.TypeReference;
import apex.jorje.services.I18nSupport;

import java.util.Locale;

/**
 * {@code Trigger.new}, {@code Trigger.oldMap}, {@code Trigger.isInsert}, ... The record variables
 * are typed by the target SObject of the enclosing trigger; outside a trigger they hold SObjects.
 */
public class TriggerVariableExpression extends Expression {

    /**
     * Maps each lowercased name accepted by getVariableType to its getter suffix; for example,
     * isinsert becomes getIsInsert. This table and the switch below must keep the same thirteen
     * names.
     */
    private static final Map<String, String> GETTER_NAMES = ImmutableMap.<String, String>builder()
            .put("new", "New").put("old", "Old").put("newmap", "NewMap").put("oldmap", "OldMap")
            .put("isinsert", "IsInsert").put("isupdate", "IsUpdate").put("isdelete", "IsDelete")
            .put("isundelete", "IsUndelete").put("isbefore", "IsBefore").put("isafter", "IsAfter")
            .put("isexecuting", "IsExecuting").put("size", "Size").put("operationtype", "OperationType")
            .build();

    private final Location loc;
    private final Identifier variable;

    public TriggerVariableExpression(AstNode definingNode, Expr.TriggerVariableExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.variable = expr.variable;
    }

    public Identifier getVariable() {
        return variable;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The node is pushed for the visit so visitors find it in the scope; the finally pops it
        // even when a visitor throws.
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
            // Null means the name is not one of the known trigger variables.
            TypeInfo type = getVariableType(symbols);
            if (type == null) {
                scope.getErrors().markInvalid(this,
                        I18nSupport.getLabel("invalid.trigger.variable", variable.getValue()));
            } else {
                setType(type);
            }
        } finally {
            scope.pop(this);
        }
    }

    private TypeInfo getVariableType(SymbolResolver symbols) {
        // Lowercasing with Locale.ROOT makes the match case-insensitive whatever the default
        // locale is, so Trigger.NEW and Trigger.new resolve alike.
        switch (variable.getValue().toLowerCase(Locale.ROOT)) {
            case "new":
            case "old":
                // For example, Trigger.new inside a trigger on Account becomes List<Account>, and
                // outside any trigger it becomes List<SObject>.
                return GenericTypeInfoFactory.createList(getTargetType(symbols));
            case "newmap":
            case "oldmap":
                // Keys are Id and values are the target SObject, e.g. Map<Id, Account> in an
                // Account trigger.
                return GenericTypeInfoFactory.createMap(TypeInfos.ID, getTargetType(symbols));
            case "isinsert":
            case "isupdate":
            case "isdelete":
            case "isundelete":
            case "isbefore":
            case "isafter":
            case "isexecuting":
                return TypeInfos.BOOLEAN;
            case "size":
                return TypeInfos.INTEGER;
            case "operationtype":
                return InternalTypeInfos.SYSTEM_TRIGGER_OPERATION;
            default:
                return null;
        }
    }

    /** The SObject of the trigger around this expression, or SObject when there is none. */
    private TypeInfo getTargetType(SymbolResolver symbols) {
        // Walks outward through enclosing types, so code in a type nested inside a trigger still
        // finds that trigger; the first TRIGGER unit met decides.
        for (TypeInfo type = getDefiningType(); type != null; type = type.getEnclosingType()) {
            if (type.getUnitType() == UnitType.TRIGGER) {
                TypeReference target = type.getCodeUnitDetails().getTriggerType();
                TypeInfo targetType = target == null ? null : symbols.lookupTypeInfoIdentifiers(
                        getDefiningType(), target.getTypeRef().getNames(), ReferenceType.NONE);
                // A missing or unresolved target falls back to SObject instead of failing; the
                // lookup is made relative to the defining type.
                return targetType != null && targetType.isResolved() ? targetType : TypeInfos.SOBJECT;
            }
        }
        return TypeInfos.SOBJECT;
    }

    @Override
    public void emit(Emitter emitter) {
        // Each trigger variable is read from the runtime's trigger context through its getter.
        emitter.emit(loc, AsmMethod.builder()
                .invokeStatic()
                .setDefiningTypeAsBytecodeName(InternalTypeInfos.TRIGGER)
                .setFunction("get" + GETTER_NAMES.get(variable.getValue().toLowerCase(Locale.ROOT)))
                .setSignature(getType())
                .build());
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
