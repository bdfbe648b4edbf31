/*
 * Describes the static and instance methods that the semantic layer recognises on the built-in
 * String type, as signature records with no method bodies. The one table, METHODS, comes from a
 * lambda that passes a long list of StandardMethodInfo records to
 * MethodTableFactory.newMethodTable. Each record starts from one of two private helpers,
 * getStaticBuilder or getInstanceBuilder. These fix the shared parts: built-in origin, String as
 * the defining type, and global static or global-only modifiers. The entry then chains its own
 * return type, name and parameter types (and sometimes an annotation, emit signature or validator)
 * before calling build(). The class keeps no mutable state and cannot be instantiated.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.bcl.validators.AddErrorValidator;
import apex.jorje.semantic.bcl.validators.JavaSfdcOnlyAnnotation;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ReifiedTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * Static and instance methods of the built-in Apex String type.
 */
public final class StringMethods {
    /**
     * Uses the slash-separated internal-name form of JVM class references rather than a dotted
     * Java name. It names a class in a different package from this one, so
     * StringMethods.class.getName() would not produce it.
     */
    public static final String STRING_CLASS_REF = "com/salesforce/api/interop/apex/bcl/StringMethods";

    /**
     * The lambda never reads its TypeInfo argument obj, so the table it builds has the same
     * content for any argument, and the Initializers.memoize wrapper decides whether that content
     * is reused. The static entries, valueOf through isNotEmpty, all come before the instance
     * entries, which start at length. Entries that share a name are overloads told apart only by
     * parameter types; for example, valueOf has seven, keyed by DECIMAL, DOUBLE, INTEGER, LONG,
     * DATE, DATE_TIME and OBJECT. join declares SYSTEM_ITERABLE and STRING parameters, but
     * setEmitSignature records join(OBJECT, STRING) returning STRING as its emitted form.
     */
    public static final Initializer<MethodTable, TypeInfo> METHODS = Initializers.memoize(
            obj -> MethodTableFactory
                    .newMethodTable(
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("valueOf")
                                    .setNamedParameterTypes(TypeInfos.DECIMAL)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("valueOf")
                                    .setNamedParameterTypes(TypeInfos.DOUBLE)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("valueOf")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("valueOf")
                                    .setNamedParameterTypes(TypeInfos.LONG)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("valueOf")
                                    .setNamedParameterTypes(TypeInfos.DATE)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("valueOf")
                                    .setNamedParameterTypes(TypeInfos.DATE_TIME)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("valueOfGmt")
                                    .setNamedParameterTypes(TypeInfos.DATE_TIME)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("valueOf")
                                    .setNamedParameterTypes(TypeInfos.OBJECT)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("valueOfId")
                                    .setNamedParameterTypes(TypeInfos.ID)
                                    .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("valueOfString")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("append")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING)
                                    .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("fromCharArray")
                                    .setNamedParameterTypes(ReifiedTypeInfos.INTEGER_LIST)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("format")
                                    .setNamedParameterTypes(TypeInfos.STRING, ReifiedTypeInfos.OBJECT_LIST)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("escapeSingleQuotes")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("join")
                                    .setNamedParameterTypes(InternalTypeInfos.SYSTEM_ITERABLE, TypeInfos.STRING)
                                    .setEmitSignature("join", TypeInfos.STRING, TypeInfos.OBJECT, TypeInfos.STRING)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("getCommonPrefix")
                                    .setNamedParameterTypes(ReifiedTypeInfos.STRING_LIST)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isBlank")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isEmpty")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isNotBlank")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getStaticBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isNotEmpty")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.INTEGER)
                                    .setName("length")
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.INTEGER)
                                    .setName("indexOf")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.INTEGER)
                                    .setName("indexOf")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.INTEGER)
                                    .setName("lastIndexOf")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("toLowerCase")
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("toUpperCase")
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("toLowerCase")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("toUpperCase")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.INTEGER)
                                    .setName("compareTo")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("trim")
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("equals")
                                    .setNamedParameterTypes(TypeInfos.OBJECT)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("equalsIgnoreCase")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("substring")
                                    .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("substring")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("startsWith")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("endsWith")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("contains")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(ReifiedTypeInfos.STRING_LIST)
                                    .setName("split")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(ReifiedTypeInfos.STRING_LIST)
                                    .setName("split")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder().setReturnType(ReifiedTypeInfos.INTEGER_LIST)
                                    .setName("getChars")
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.INTEGER)
                                    .setName("charAt")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("replaceAll")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("replaceFirst")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("replace")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("stringValue")
                                    .setJavaSfdcOnlyAnnotation(JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("abbreviate")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("abbreviate")
                                    .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("capitalize")
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("center")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.STRING)
                                    .setName("center")
                                    .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("containsNone")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("containsOnly")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder().setReturnType(TypeInfos.BOOLEAN)
                                    .setName("containsAny")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("containsIgnoreCase")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("containsWhitespace")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("countMatches")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("deleteWhitespace")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("difference")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("endsWithIgnoreCase")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("getLevenshteinDistance")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("getLevenshteinDistance")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("indexOfAny")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("indexOfAnyBut")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("indexOfDifference")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("indexOfIgnoreCase")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("indexOfIgnoreCase")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isAllLowerCase")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isAllUpperCase")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isAlpha")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isAlphanumeric")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isAlphanumericSpace")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isAlphaSpace")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isAsciiPrintable")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isNumeric")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isNumericSpace")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("isWhitespace")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("lastIndexOf")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("lastIndexOfIgnoreCase")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("lastIndexOfIgnoreCase")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("left")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("leftPad")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("leftPad")
                                    .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("mid")
                                    .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("normalizeSpace")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("overlay")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.INTEGER, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("remove")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("removeEnd")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("removeEndIgnoreCase")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("removeStart")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("removeStartIgnoreCase")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("repeat")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("repeat")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("reverse")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("right")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("rightPad")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("rightPad")
                                    .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(ReifiedTypeInfos.STRING_LIST)
                                    .setName("splitByCharacterType")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(ReifiedTypeInfos.STRING_LIST)
                                    .setName("splitByCharacterTypeCamelCase")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.BOOLEAN)
                                    .setName("startsWithIgnoreCase")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("substringAfter")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("substringAfterLast")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("substringBefore")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("substringBeforeLast")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("substringBetween")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("substringBetween")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.STRING)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("swapCase")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("uncapitalize")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("escapeUnicode")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("escapeJava")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("escapeCsv")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("escapeEcmaScript")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("escapeHtml3")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("escapeHtml4")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("escapeXml")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("unescapeUnicode")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("unescapeJava")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("unescapeCsv")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("unescapeEcmaScript")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("unescapeHtml3")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("unescapeHtml4")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("unescapeXml")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("stripHtmlTags")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("codePointAt")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("codePointBefore")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("codePointCount")
                                    .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("offsetByCodePoints")
                                    .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("indexOfChar")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("indexOfChar")
                                    .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("lastIndexOfChar")
                                    .setNamedParameterTypes(TypeInfos.INTEGER, TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("lastIndexOfChar")
                                    .setNamedParameterTypes(TypeInfos.INTEGER)
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.INTEGER)
                                    .setName("hashCode")
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.VOID)
                                    .setName("addError")
                                    .setNamedParameterTypes(TypeInfos.STRING)
                                    .setValidators(AddErrorValidator.get())
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.VOID)
                                    .setName("addError")
                                    .setNamedParameterTypes(TypeInfos.STRING, TypeInfos.BOOLEAN)
                                    .setValidators(AddErrorValidator.get())
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.VOID)
                                    .setName("addError")
                                    .setNamedParameterTypes(TypeInfos.EXCEPTION)
                                    .setValidators(AddErrorValidator.get())
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.VOID)
                                    .setName("addError")
                                    .setNamedParameterTypes(TypeInfos.EXCEPTION, TypeInfos.BOOLEAN)
                                    .setValidators(AddErrorValidator.get())
                                    .build(),
                            getInstanceBuilder()
                                    .setReturnType(TypeInfos.STRING)
                                    .setName("toString")
                                    .build()));

    /**
     * Private and empty, and the class is final. The class is therefore used only through its
     * static members, METHODS and STRING_CLASS_REF.
     */
    private StringMethods() {
    }

    /**
     * Presets the parts shared by every static String entry: Generated.BUILT_IN as the origin,
     * TypeInfos.STRING as the defining type, and ModifierGroups.GLOBAL_STATIC as the modifiers. It
     * sets no return type, name or parameters; each caller in METHODS chains those and then
     * build(). Only the twenty entries from valueOf(DECIMAL) to isNotEmpty call it. Among them,
     * valueOfId, valueOfString and append also add JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING.
     */
    private static StandardMethodInfoBuilder getStaticBuilder() {
        // The setters chain on the builder that StandardMethodInfo.builder() returns, and that
        // chain is handed back to the caller. Editing any setter here therefore changes all twenty
        // static entries at once, not just one.
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.STRING)
                .setModifiers(ModifierGroups.GLOBAL_STATIC);
    }

    /**
     * Matches getStaticBuilder except that it uses ModifierGroups.ONLY_GLOBAL in place of
     * GLOBAL_STATIC. Within this table, that modifier group is the only thing that separates an
     * instance entry such as length or trim from a static one such as valueOf or isBlank.
     */
    private static StandardMethodInfoBuilder getInstanceBuilder() {
        // Every entry from length through toString chains its own setters onto this result, so
        // editing a setter here changes all instance entries together. Examples are the four
        // addError overloads, which return VOID and are the only entries given
        // AddErrorValidator.get(), and stringValue, the one instance entry marked with
        // JavaSfdcOnlyAnnotation.DEFAULT_ALLOW_TESTING.
        return StandardMethodInfo.builder()
                .setGenerated(Generated.BUILT_IN)
                .setDefiningType(TypeInfos.STRING)
                .setModifiers(ModifierGroups.ONLY_GLOBAL);
    }
}
