package apex.jorje.semantic.compiler.sfdc;

import apex.jorje.semantic.compiler.CodeUnit;

import java.util.Collection;

/** Allow users to get feedback from the compiler while it is actively compiling code */
public interface CompilerProgressCallback {
    /**
     * Called repeatedly while a code unit is being compiled, with a text description of the
     * current progress.
     */
    void reportProgress(CodeUnit codeUnit, String progress);

    /**
     * Registers a code unit whose progress will later be reported.
     */
    void addUnit(CodeUnit codeUnit);

    void addUnits(Collection<CodeUnit> codeUnits);
}
