package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.type.parent.StandardParentTable;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * The modifier kind: keyword modifiers and annotations, compared by Apex name.
 */
public abstract class ModifierOrAnnotationTypeInfo extends AbstractTypeInfo {
    protected ModifierOrAnnotationTypeInfo(AbstractTypeInfo.Builder<?, ?> builder) {
        super(builder);
    }

    /**
     * Fills what buildResolved would, except the modifier group: the modifier groups are built
     * from these constants, so reading them here would close an initialisation cycle.
     */
    static void setKeywordDefaults(AbstractTypeInfo.Builder<?, ?> builder) {
        // Unit type CLASS and basic type APEX_OBJECT, with empty tables in the empty namespace,
        // make a modifier look like a class with no members or parents.
        builder.setFields(FieldTable.EMPTY)
                .setMethods(StandardMethodTable.EMPTY)
                .setParents(StandardParentTable.EMPTY)
                .setUnitType(UnitType.CLASS)
                .setNamespace(Namespaces.EMPTY)
                .setBasicType(BasicType.APEX_OBJECT);
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        // Neither subclass overrides this, so visitors see one case for both keyword modifiers and
        // annotations.
        return visitor.visit(this);
    }
}
