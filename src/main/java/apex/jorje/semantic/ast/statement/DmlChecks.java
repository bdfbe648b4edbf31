package apex.jorje.semantic.ast.statement;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;
import apex.jorje.services.I18nSupport;

import java.util.Locale;

/**
 * The operand checks the DML statements share, and the runtime call each of them makes.
 */
final class DmlChecks {
    private DmlChecks() {
    }

    static boolean isSObjectOrList(TypeInfo type) {
        return type.getBasicType() == BasicType.SOBJECT || SObjectTypeInfoUtil.isSObjectList(type);
    }

    static boolean isIdOrList(TypeInfo type) {
        // && binds tighter than ||, so this means an ID, or a list whose element is ID, such as
        // List<Id>.
        return type.getBasicType() == BasicType.ID
                || CollectionTypeInfoUtil.isList(type)
                && CollectionTypeInfoUtil.getElementType(type).getBasicType() == BasicType.ID;
    }

    /**
     * The record type a DML operand works on: the operand's type, or its element type for a list.
     */
    static TypeInfo getEntityType(TypeInfo type) {
        // Anything that is not a list comes back unchanged; a set is not unwrapped.
        return CollectionTypeInfoUtil.isList(type) ? CollectionTypeInfoUtil.getElementType(type) : type;
    }

    /**
     * Marks the statement invalid when its operand is, or when the operand is neither an SObject
     * nor a list of SObjects. Returns whether the operand passed.
     */
    static boolean checkOperand(AstNode statement, Expression operand, ValidationScope scope) {
        // An operand already invalid marks the statement without a new message, so one fault is
        // not reported twice.
        if (scope.getErrors().isInvalid(operand)) {
            scope.getErrors().markInvalid(statement);
            return false;
        }
        if (!isSObjectOrList(operand.getType())) {
            scope.getErrors().markInvalid(statement,
                    I18nSupport.getLabel("dml.requires.sobject", operand.getType()));
            return false;
        }
        return true;
    }

    /**
     * The static runtime Database call of a DML statement, named after the operation; it takes the
     * operands the statement pushes and returns nothing.
     */
    static AsmMethod method(DmlOperation operation, TypeInfo... parameterTypes) {
        // DmlOperation.DELETE gives the function "delete". Locale.ROOT keeps the lowercasing the
        // same under any default locale.
        return AsmMethod.builder()
                .invokeStatic()
                .setDefiningTypeAsBytecodeName(InternalTypeInfos.DATABASE)
                .setFunction(operation.name().toLowerCase(Locale.ROOT))
                .setSignature(TypeInfos.VOID, parameterTypes)
                .build();
    }
}
