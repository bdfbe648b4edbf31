package apex.jorje.tools.bytecodeVerifier;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.CheckClassAdapter;

/**
 * Checks emitted class bytes with ASM's checking adapter: the structure of the class and the
 * data flow of each method. Types are not loaded, so classes of the runtime need not be present.
 */
public class AsmBytecodeVerifier {

    /**
     * @throws IllegalArgumentException or IllegalStateException, with the reason, when the bytes
     *     are invalid
     */
    public void verify(byte[] classBytes) {
        // The writer recomputes nothing, so stack sizes and frames are checked as emitted; true
        // adds the data flow check of each method.
        new ClassReader(classBytes).accept(new CheckClassAdapter(new ClassWriter(0), true), 0);
    }
}
