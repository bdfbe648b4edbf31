package apex.jorje.semantic.ast.modifier;

import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;

/**
 * The modifier groups shared by built-in types, methods and fields.
 */
public final class ModifierGroups {
    /**
     * ModifierGroup is immutable, so one shared instance serves every built-in type, method and
     * field that uses it.
     */
    public static final ModifierGroup ONLY_GLOBAL = create(ModifierTypeInfos.GLOBAL);
    public static final ModifierGroup GLOBAL_STATIC = create(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.STATIC);
    public static final ModifierGroup GLOBAL_FINAL = create(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.FINAL);
    public static final ModifierGroup GLOBAL_VIRTUAL = create(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.VIRTUAL);
    public static final ModifierGroup GLOBAL_STATIC_FINAL =
        create(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.STATIC, ModifierTypeInfos.FINAL);

    /**
     * A type that resolves internally but that user code cannot name: it has no access wider than
     * private.
     */
    public static final ModifierGroup HIDDEN = create(ModifierTypeInfos.PRIVATE);

    /**
     * A synthetic instance field made for a statement while it executes, such as the external-id
     * field of an upsert.
     */
    public static final ModifierGroup STATEMENT_EXECUTED = create(ModifierTypeInfos.GLOBAL);

    private ModifierGroups() {
    }

    private static ModifierGroup create(ModifierTypeInfo... types) {
        // Every modifier made here carries Locations.NONE.
        return ModifierGroup.builder().addModifiers(types).build();
    }
}
