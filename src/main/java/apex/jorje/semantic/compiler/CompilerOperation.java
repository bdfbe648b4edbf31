package apex.jorje.semantic.compiler;

/**
 * The work of one compiler stage on one code unit.
 */
interface CompilerOperation {
    /**
     * Expects the unit to be at the stage just before the one that holds this operation.
     */
    void invoke(CompilerContext context, CodeUnit codeUnit);
}
