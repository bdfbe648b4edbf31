package apex.jorje.semantic.symbol.type;

import apex.jorje.data.ast.CompilationUnit;

/**
 * The kind of unit a type is declared as. The constant names are stored in the index and read
 * back with valueOf, so they must not change.
 */
public enum UnitType {
    CLASS,
    INTERFACE,
    ENUM,
    /**
     * Triggers and anonymous blocks get kinds of their own, although neither is declared as a
     * class.
     */
    TRIGGER,
    ANONYMOUS;

    /**
     * An invalid unit is treated as a class, the kind its placeholder type is built as.
     */
    public static final CompilationUnit.MatchBlock<UnitType> TO_UNIT_TYPE = new CompilationUnit.MatchBlock<UnitType>() {
        @Override
        public UnitType _case(CompilationUnit.TriggerDeclUnit x) {
            return TRIGGER;
        }

        @Override
        public UnitType _case(CompilationUnit.AnonymousBlockUnit x) {
            return ANONYMOUS;
        }

        @Override
        public UnitType _case(CompilationUnit.EnumDeclUnit x) {
            return ENUM;
        }

        @Override
        public UnitType _case(CompilationUnit.ClassDeclUnit x) {
            return CLASS;
        }

        @Override
        public UnitType _case(CompilationUnit.InterfaceDeclUnit x) {
            return INTERFACE;
        }

        // Same answer as a class declaration, so the unit type alone cannot tell an invalid unit
        // from a class.
        @Override
        public UnitType _case(CompilationUnit.InvalidDeclUnit x) {
            return CLASS;
        }
    };
}
