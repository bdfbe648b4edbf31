/*
 * Gives a compilation unit's name by matching on its kind. Triggers carry the name on the unit
 * itself, while enums, classes and interfaces carry it on their body; a stateless shared instance
 * serves all callers.
 */
package apex.jorje.semantic.symbol.type.details;

import apex.jorje.data.ast.CompilationUnit;

/**
 * The declared name of a compilation unit. Anonymous blocks and invalid units declare none and get
 * a fixed name.
 */
final class NameMatcher implements CompilationUnit.MatchBlock<String> {
    /**
     * These names are fixed, so every anonymous block shares one name and every invalid unit
     * shares the other.
     */
    private static final String ANONYMOUS_NAME = "anonymous";
    private static final String INVALID_NAME = "invalid";

    private static final NameMatcher INSTANCE = new NameMatcher();

    private NameMatcher() {
    }

    static CompilationUnit.MatchBlock<String> get() {
        return INSTANCE;
    }

    @Override
    public String _case(CompilationUnit.TriggerDeclUnit x) {
        // Read from the unit, not from a body as for the declared types below.
        return x.name.getValue();
    }

    @Override
    public String _case(CompilationUnit.AnonymousBlockUnit x) {
        return ANONYMOUS_NAME;
    }

    @Override
    public String _case(CompilationUnit.EnumDeclUnit x) {
        return x.body.name.getValue();
    }

    @Override
    public String _case(CompilationUnit.ClassDeclUnit x) {
        return x.body.name.getValue();
    }

    @Override
    public String _case(CompilationUnit.InterfaceDeclUnit x) {
        return x.body.name.getValue();
    }

    @Override
    public String _case(CompilationUnit.InvalidDeclUnit x) {
        return INVALID_NAME;
    }
}
