package apex.jorje.semantic.compiler.sfdc;

/**
 * The host's check of the inline SOQL and SOSL queries of a compilation; the compiler takes it
 * with the rest of its input and hands it to the query expressions.
 */
public interface QueryValidator {
}
