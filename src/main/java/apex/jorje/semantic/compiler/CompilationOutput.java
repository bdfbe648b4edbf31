package apex.jorje.semantic.compiler;

import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The class file emitted for one type, with the outputs of its inner types keyed by bytecode name.
 */
public class CompilationOutput {
    private final TypeInfo type;
    private final byte[] bytes;
    private final Map<String, CompilationOutput> innerOutputs;

    public CompilationOutput(TypeInfo type, byte[] bytes, Map<String, CompilationOutput> innerOutputs) {
        this.type = type;
        // The array is kept, not copied, so a change to it by either side shows in this output.
        this.bytes = bytes;
        // Copied into an immutable map. A null key or value throws NullPointerException.
        this.innerOutputs = ImmutableMap.copyOf(innerOutputs);
    }

    public TypeInfo getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Map<String, CompilationOutput> getInnerOutputs() {
        return innerOutputs;
    }
}
