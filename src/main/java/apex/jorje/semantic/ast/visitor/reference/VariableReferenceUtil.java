/*
 * Turns one variable access into a reference on the visitor. Null variables, locals and variables
 * without a defining type are dropped. The rest get a ReferenceInfo holding the variable, the
 * foreign-key and last flags, and the visitor's editability answer. That info is passed with the
 * defining type and the chosen location to checkAndAddVariableRelationship.
 */
package apex.jorje.semantic.ast.visitor.reference;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.ReferenceContext;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;

/**
 * Records a variable access as a reference to the type that defines the variable; a store into an
 * editable field counts as an edit of its type.
 */
public final class VariableReferenceUtil {
    private static final VariableReferenceUtil INSTANCE = new VariableReferenceUtil();

    private VariableReferenceUtil() {
    }

    public static VariableReferenceUtil get() {
        return INSTANCE;
    }

    public void variableVisit(ReferenceVisitor visitor, Variable variable, ReferenceContext context,
                              ReferenceType referenceType, boolean referencedViaForeignKey, boolean isLast) {
        // Locals never leave their unit.
        if (variable == null || variable instanceof LocalInfo || variable.getDefiningType() == null) {
            // A null variable or one with no defining type has nothing to attach a reference to,
            // so it is dropped the same way.
            return;
        }
        // isEditable gets true only for a STORE access, and its answer becomes the DML operation,
        // so a read and a store of the same field can differ in that part alone.
        ReferenceInfo info = ReferenceInfo.builder()
                .setVariable(variable)
                .setReferencedViaForeignKey(referencedViaForeignKey)
                .setLast(isLast)
                .setDmlOperation(visitor.isEditable(variable, referenceType == ReferenceType.STORE))
                .build();
        visitor.checkAndAddVariableRelationship(variable.getDefiningType(), locationOf(context, variable), info);
    }

    /**
     * Prefers the location of the expression in the context; when the context, its expression or
     * that location is null, it falls back to the variable's own location.
     */
    private static Location locationOf(ReferenceContext context, Variable variable) {
        Expression expression = context == null ? null : context.getExpression();
        Location loc = expression == null ? null : expression.getLoc();
        return loc != null ? loc : variable.getLoc();
    }
}
