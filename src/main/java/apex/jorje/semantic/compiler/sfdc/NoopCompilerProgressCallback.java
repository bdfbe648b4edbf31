/*
 * Progress callback that discards every report and unit, for callers that want no compiler
 * feedback. Because it holds no state, get() hands out one shared instance.
 */
package apex.jorje.semantic.compiler.sfdc;

import apex.jorje.semantic.compiler.CodeUnit;

import java.util.Collection;

public class NoopCompilerProgressCallback implements CompilerProgressCallback {
    private static final CompilerProgressCallback INSTANCE = new NoopCompilerProgressCallback();

    public static CompilerProgressCallback get() {
        return INSTANCE;
    }

    @Override
    public void reportProgress(CodeUnit codeUnit, String progress) {}

    @Override
    public void addUnit(CodeUnit codeUnit) {}

    @Override
    public void addUnits(Collection<CodeUnit> codeUnits) {}
}
