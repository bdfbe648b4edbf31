/*
 * Handles only static reference expressions. The leading names that no resolved variable accounts
 * for are looked up as a type from the node's defining type. A concrete sObject result is added to
 * the visitor with empty reference info, walking its type arguments.
 */
package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.data.Identifier;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;

import java.util.List;

/**
 * Records the sObject type a reference starts with when it names one statically, as
 * {@code Account.Name} or {@code Schema.Account.SObjectType} do.
 */
public final class SObjectReferenceUtil {
    private static final SObjectReferenceUtil INSTANCE = new SObjectReferenceUtil();

    private SObjectReferenceUtil() {
    }

    public static SObjectReferenceUtil get() {
        return INSTANCE;
    }

    public void addSObjectTypeIfStaticReference(ReferenceExpression node, ReferenceVisitor visitor) {
        if (node.getContext() != IdentifierContext.STATIC) {
            return;
        }
        // The names before the resolved variables qualify the type.
        List<Identifier> names = node.getNames();
        // For Account.Name with one resolved variable, names has two entries, so typeNameCount is
        // 1 and only Account is looked up; zero or less means every name is a variable and there
        // is no type prefix.
        int typeNameCount = names.size() - node.getVariables().size();
        if (typeNameCount <= 0) {
            return;
        }
        TypeInfo type = visitor.getSymbols()
                .lookupTypeInfoIdentifiers(node.getDefiningType(), names.subList(0, typeNameCount), ReferenceType.NONE);
        // A null lookup result or a type that isn't a concrete sObject records nothing.
        if (type != null && SObjectTypeInfoUtil.isConcreteSObject(type)) {
            visitor.addReferenceWalkingTypeArguments(type, node.getLoc(), ReferenceInfo.empty());
        }
    }
}
