package apex.jorje.semantic.symbol.type;

import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Modifier;
import apex.jorje.semantic.ast.modifier.ModifierGroup;

import java.util.List;

/**
 * Turns the modifiers and annotations declared on a compilation unit into the type's modifier
 * group. Triggers, anonymous blocks and invalid units declare none and get an empty group.
 */
final class ModifiersMatchBlock implements CompilationUnit.MatchBlock<ModifierGroup> {
    /**
     * Holds no state, so one shared instance serves every compilation unit.
     */
    private static final ModifiersMatchBlock INSTANCE = new ModifiersMatchBlock();

    private ModifiersMatchBlock() {
    }

    static CompilationUnit.MatchBlock<ModifierGroup> get() {
        return INSTANCE;
    }

    @Override
    public ModifierGroup _case(CompilationUnit.TriggerDeclUnit x) {
        // The empty list still goes through toGroup, so this group is built and resolved the same
        // way as a declared one.
        return toGroup(List.of());
    }

    @Override
    public ModifierGroup _case(CompilationUnit.AnonymousBlockUnit x) {
        return toGroup(List.of());
    }

    @Override
    public ModifierGroup _case(CompilationUnit.EnumDeclUnit x) {
        // Enums, classes and interfaces all take their modifiers from the declaration body.
        return toGroup(x.body.modifiers);
    }

    @Override
    public ModifierGroup _case(CompilationUnit.ClassDeclUnit x) {
        return toGroup(x.body.modifiers);
    }

    @Override
    public ModifierGroup _case(CompilationUnit.InterfaceDeclUnit x) {
        return toGroup(x.body.modifiers);
    }

    @Override
    public ModifierGroup _case(CompilationUnit.InvalidDeclUnit x) {
        return toGroup(List.of());
    }

    /**
     * Keywords keep their locations; annotations are resolved against the built-in ones.
     */
    private static ModifierGroup toGroup(List<Modifier> modifiers) {
        return ModifierGroup.builder().addModifiers(modifiers).build().resolve();
    }
}
