package apex.jorje.semantic.common;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * Test method table for System.BusinessHours: global static calendar arithmetic over the business
 * hours record given by its Id.
 */
public final class BusinessHoursMethods {
    /**
     * The applied type becomes every entry's defining type. add and addGmt move a DateTime forward
     * by a Long number of milliseconds, diff measures between two DateTimes, isWithin and
     * nextStartDate test one DateTime.
     */
    static final Initializer<MethodTable, TypeInfo> METHODS =
            Initializers.memoize(type -> MethodTableFactory.newMethodTable(
                    getStaticBuilder(type).setReturnType(TypeInfos.DATE_TIME).setName("add")
                            .setNamedParameterTypes(TypeInfos.ID, TypeInfos.DATE_TIME, TypeInfos.LONG)
                            .build(),
                    getStaticBuilder(type).setReturnType(TypeInfos.DATE_TIME).setName("addGmt")
                            .setNamedParameterTypes(TypeInfos.ID, TypeInfos.DATE_TIME, TypeInfos.LONG)
                            .build(),
                    getStaticBuilder(type).setReturnType(TypeInfos.LONG).setName("diff")
                            .setNamedParameterTypes(TypeInfos.ID, TypeInfos.DATE_TIME, TypeInfos.DATE_TIME)
                            .build(),
                    getStaticBuilder(type).setReturnType(TypeInfos.BOOLEAN).setName("isWithin")
                            .setNamedParameterTypes(TypeInfos.ID, TypeInfos.DATE_TIME)
                            .build(),
                    getStaticBuilder(type).setReturnType(TypeInfos.DATE_TIME).setName("nextStartDate")
                            .setNamedParameterTypes(TypeInfos.ID, TypeInfos.DATE_TIME)
                            .build()
            ));

    private BusinessHoursMethods() {
    }

    /**
     * Every entry is built in, global static, and defined on the applied type. The Id argument
     * comes first in each parameter list, as in add(Id, DateTime, Long).
     */
    private static StandardMethodInfoBuilder getStaticBuilder(TypeInfo type) {
        return StandardMethodInfo.builder().setGenerated(Generated.BUILT_IN).setDefiningType(type)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }
}
