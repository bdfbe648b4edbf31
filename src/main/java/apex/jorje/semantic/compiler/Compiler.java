package apex.jorje.semantic.compiler;

import java.util.List;

/**
 * Compiles its input into code units.
 */
public interface Compiler {
    /**
     * Each returned unit carries its own error list, which ErrorPropagator reads and extends.
     */
    List<CodeUnit> compile();
}
