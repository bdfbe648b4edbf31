package apex.jorje.lsp.impl.symbols;

import apex.jorje.semantic.common.TestStandardTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * The two hidden base types of Apex code, complete with their members, as the prelude writes them
 * into the index: System.ApexBaseClass (the constructor, toString, equals, hashCode) and
 * System.ApexBaseException (the exception constructors and methods).
 */
public final class ApexStandardTypeInfos {
    /**
     * These hold the very instances of TestStandardTypeInfos, so identity comparisons with either
     * hold.
     */
    public static final TypeInfo APEX_OBJECT = TestStandardTypeInfos.APEX_OBJECT;
    public static final TypeInfo APEX_EXCEPTION = TestStandardTypeInfos.APEX_EXCEPTION;

    private ApexStandardTypeInfos() {
    }
}
