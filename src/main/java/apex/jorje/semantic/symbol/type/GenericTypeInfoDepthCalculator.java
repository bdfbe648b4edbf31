package apex.jorje.semantic.symbol.type;

import java.util.List;

/**
 * Nesting depth of type arguments: [String] is 1, [List&lt;String&gt;] is 2, no arguments 0.
 */
final class GenericTypeInfoDepthCalculator {
    private GenericTypeInfoDepthCalculator() {
    }

    static int calculate(List<TypeInfo> typeArguments) {
        int deepest = 0;
        for (TypeInfo argument : typeArguments) {
            deepest = Math.max(deepest, calculate(argument.getTypeArguments()));
        }
        // Example: [Map<String, List<Id>>] gives 3. The deepest argument decides, and sibling
        // arguments do not add to it.
        return typeArguments.isEmpty() ? 0 : deepest + 1;
    }
}
