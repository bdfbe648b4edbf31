package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.exception.Errors;

/**
 * The scope of the optional additional pass that runs after validation: the errors of the unit
 * walked.
 */
public class AdditionalPassScope extends Scope {
    /**
     * Kept as given: the pass reports through the same Errors object it was built with.
     */
    private final Errors errors;

    public AdditionalPassScope(Errors errors) {
        this.errors = errors;
    }

    public Errors getErrors() {
        return errors;
    }
}
