package apex.jorje.semantic.compiler;

/**
 * The server's hook for the earlier versions of a source; the compiler only stores and hands it on.
 */
public interface OldVersionProvider {
}
