package apex.jorje.semantic.symbol.type;

/**
 * Every Apex keyword modifier. Each field is a static, non-null ModifierTypeInfo, because the
 * index reads them all by reflection to parse stored modifier strings.
 */
public final class ModifierTypeInfos {
    /**
     * Each Apex name is the keyword exactly as written in source, case included (testMethod,
     * webService).
     */
    public static final ModifierTypeInfo PUBLIC = create("public");
    public static final ModifierTypeInfo PRIVATE = create("private");
    public static final ModifierTypeInfo PROTECTED = create("protected");
    public static final ModifierTypeInfo GLOBAL = create("global");
    public static final ModifierTypeInfo STATIC = create("static");
    public static final ModifierTypeInfo FINAL = create("final");
    public static final ModifierTypeInfo ABSTRACT = create("abstract");
    public static final ModifierTypeInfo VIRTUAL = create("virtual");
    public static final ModifierTypeInfo OVERRIDE = create("override");
    public static final ModifierTypeInfo TRANSIENT = create("transient");
    public static final ModifierTypeInfo TEST_METHOD = create("testMethod");
    public static final ModifierTypeInfo WEB_SERVICE = create("webService");
    /**
     * The sharing keywords are two words in source; their bytecode names are single words so a
     * space-separated modifier string still parses back.
     */
    public static final ModifierTypeInfo WITH_SHARING = create("with sharing", "withSharing");
    public static final ModifierTypeInfo WITHOUT_SHARING = create("without sharing", "withoutSharing");
    public static final ModifierTypeInfo INHERITED_SHARING = create("inherited sharing", "inheritedSharing");

    private ModifierTypeInfos() {
    }

    /**
     * For single-word keywords, the Apex name and the bytecode name are the same string.
     */
    private static ModifierTypeInfo create(String keyword) {
        return create(keyword, keyword);
    }

    /**
     * Uses build rather than buildResolved, because ModifierTypeInfo.build fills the resolved
     * defaults itself.
     */
    private static ModifierTypeInfo create(String apexName, String bytecodeName) {
        return ModifierTypeInfo.builder().setApexName(apexName).setBytecodeName(bytecodeName).build();
    }
}
