package apex.jorje.semantic.symbol.type.naming;

/**
 * The three names of a type: the name Apex code uses, the internal bytecode name and the JVM type
 * signature. {@link TypeNameUtil} builds generic names from it.
 */
public interface TypeNameProvider {
    String getApexName();

    String getBytecodeName();

    /**
     * A JVM descriptor; TypeNameUtil builds one from a bytecode name without its type arguments.
     */
    String getTypeSignature();
}
