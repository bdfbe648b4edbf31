package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.ast.context.Emitter;
import org.objectweb.asm.Opcodes;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.ObjectEmitMethods;
import apex.jorje.semantic.bcl.ListEmitMethods;
import apex.jorje.semantic.ast.TypeConversion;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;
import apex.jorje.services.I18nSupport;

import java.util.Optional;

/**
 * The part the list, set and map creations share: the written collection type, resolved during
 * validation, and the checks of initial values and elements against it.
 */
abstract class NewCollectionExpression extends Expression {

    private final Location loc;
    private final TypeRef typeRef;
    private TypeInfo typeInfo;

    NewCollectionExpression(AstNode definingNode, Expr.NewExpr expr, TypeRef typeRef) {
        super(definingNode);
        this.loc = expr.loc;
        this.typeRef = typeRef;
        // Starts unresolved, so getTypeInfo never returns null. It changes only when
        // resolveCollectionType succeeds.
        this.typeInfo = UnresolvedTypeInfoFactory.get();
    }

    /**
     * Resolves the written type, which must be a collection of the given kind; null after an error.
     */
    TypeInfo resolveCollectionType(SymbolResolver symbols, ValidationScope scope, BasicType kind) {
        TypeInfo type = ExpressionChecks.resolveType(this, typeRef, symbols, scope);
        // resolveType has already reported the failure.
        if (type == null) {
            return null;
        }
        // The wrong collection kind is rejected, and so is a type with no type arguments.
        if (type.getBasicType() != kind || type.getTypeArguments().isEmpty()) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("invalid.collection.type", kind, type));
            return null;
        }
        typeInfo = type;
        return type;
    }

    /** Reports, on the element, that it cannot be held by the collection. True when it can. */
    boolean checkElement(Expression element, TypeInfo elementType, AstNode owner, ValidationScope scope) {
        // The error is recorded against owner at the element's location, so a map entry, not the
        // whole map, is marked.
        if (Distance.get().canAssign(getDefiningType(), element.getType(), elementType)) {
            return true;
        }
        ExpressionChecks.markInvalid(owner, element.getLoc(), scope,
                I18nSupport.getLabel("collection.element.type.mismatch", element.getType(), typeInfo));
        return false;
    }

    /**
     * The optional value a list or set starts from: a list or set whose elements fit, or, for a
     * list, its initial size. A map starts from a map that can be assigned to it or, for keys of
     * Id or String, from a list of SObjects that fit its values.
     */
    boolean checkInitialValue(Optional<Expression> initial, TypeInfo type, ValidationScope scope) {
        if (!initial.isPresent()) {
            return true;
        }
        TypeInfo valueType = initial.get().getType();
        Distance distance = Distance.get();
        boolean valid;
        if (CollectionTypeInfoUtil.isMap(type)) {
            TypeInfo keyType = CollectionTypeInfoUtil.getKeyType(type);
            // With Id or String keys, a map may also start from an SObject list. For example,
            // Map<Id, Account> accepts a List<Account>, but Map<Integer, Account> does not.
            boolean keyFromRecord = keyType.getBasicType() == BasicType.ID || keyType.getBasicType() == BasicType.STRING;
            valid = distance.canAssign(getDefiningType(), valueType, type)
                    || keyFromRecord && SObjectTypeInfoUtil.isSObjectList(valueType)
                    && distance.canAssign(getDefiningType(), CollectionTypeInfoUtil.getElementType(valueType),
                            CollectionTypeInfoUtil.getValueType(type));
        } else {
            // && binds tighter than ||. A list accepts an Integer size, and any list or set
            // accepts a typed collection whose elements fit. So new List<String>(5) passes, while
            // new Set<String>(5) does not.
            valid = CollectionTypeInfoUtil.isList(type) && valueType.getBasicType() == BasicType.INTEGER
                    || CollectionTypeInfoUtil.isCollection(valueType) && !valueType.getTypeArguments().isEmpty()
                    && distance.canAssign(getDefiningType(), CollectionTypeInfoUtil.getElementType(valueType),
                            CollectionTypeInfoUtil.getElementType(type));
        }
        if (!valid) {
            ExpressionChecks.markInvalid(this, initial.get().getLoc(), scope,
                    I18nSupport.getLabel("invalid.collection.initializer", valueType, type));
        }
        return valid;
    }

    /** Creates the collection, handing the initial value, when there is one, to its constructor. */
    void emitNew(Emitter emitter, Optional<Expression> initial) {
        // NEW then DUP: the constructor consumes one reference and the other is left as the
        // result.
        emitter.emitType(loc, Opcodes.NEW, getType());
        emitter.emit(loc, Opcodes.DUP);
        if (initial.isPresent()) {
            initial.get().emit(emitter);
            // The constructor signature uses the initial value's static type, for example
            // void(Integer) for a sized list.
            emitter.emit(loc, AsmMethod.builder()
                    .invokeSpecial()
                    .setDefiningTypeAsBytecodeName(getType())
                    .setFunction("<init>")
                    .setSignature(TypeInfos.VOID, initial.get().getType())
                    .build());
        } else {
            emitter.emit(loc, ObjectEmitMethods.constructor(getType()));
        }
    }

    /** Adds a value to the list or set on the stack, which stays there. */
    void emitAdd(Emitter emitter, Expression value) {
        // DUP keeps the collection on the stack for the next add. Unlike map put, no POP follows
        // the add.
        emitter.emit(loc, Opcodes.DUP);
        value.emit(emitter);
        // The value is converted to the element type before it is added.
        TypeConversion.emit(loc, emitter, value.getType(), CollectionTypeInfoUtil.getElementType(getType()));
        emitter.emit(loc, ListEmitMethods.addNoReturn(getType()));
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public TypeRef getTypeRef() {
        return typeRef;
    }

    /**
     * The collection type as written, resolved; equal to getType() once validation succeeds, and
     * the unresolved type until the written type resolves.
     */
    public TypeInfo getTypeInfo() {
        return typeInfo;
    }
}
