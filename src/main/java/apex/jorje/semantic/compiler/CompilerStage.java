package apex.jorje.semantic.compiler;

/**
 * The stages a code unit goes through, in order. Each stage but WAITING holds the one operation
 * that brings a unit to it from the stage before.
 */
public enum CompilerStage {
    /**
     * Constant order is the stage order. getNext and getPrevious step by ordinal, so inserting or
     * moving a constant changes which stage follows which. WAITING holds no operation.
     */
    WAITING(null),
    PARSE(new CompilerOperations.ParseOperation()),
    SYMBOLS(new CompilerOperations.SymbolsOperation()),
    PARENT(new CompilerOperations.ParentOperation()),
    MEMBER_RESOLVE(new CompilerOperations.MemberResolveOperation()),
    POST_TYPE_RESOLVE(new CompilerOperations.PostTypeResolveOperation()),
    VALIDATE(new CompilerOperations.ValidateOperation()),
    ADDITIONAL_VALIDATE(new CompilerOperations.AdditionalValidateOperation()),
    REFERENCES(new CompilerOperations.ReferencesOperation()),
    EMIT(new CompilerOperations.EmitOperation());

    private final CompilerOperation operation;

    CompilerStage(CompilerOperation operation) {
        this.operation = operation;
    }

    /** The stage after this one; EMIT has none. */
    public CompilerStage getNext() {
        // Called on EMIT, this throws ArrayIndexOutOfBoundsException.
        return values()[ordinal() + 1];
    }

    /** The stage before this one; WAITING has none. */
    public CompilerStage getPrevious() {
        // Called on WAITING, this throws ArrayIndexOutOfBoundsException.
        return values()[ordinal() - 1];
    }

    CompilerOperation getOperation() {
        return operation;
    }
}
