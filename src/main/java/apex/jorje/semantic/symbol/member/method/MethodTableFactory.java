package apex.jorje.semantic.symbol.member.method;

import java.util.Arrays;
import java.util.List;

/**
 * Builds resolved method tables. A duplicate signature is a programming error in the table
 * definition, so it throws.
 */
public final class MethodTableFactory {
    private MethodTableFactory() {
    }

    public static MethodTable newMethodTable(MethodInfo... methods) {
        // With no methods this yields an empty, resolved table.
        return newMethodTable(new StandardMethodTable(), Arrays.asList(methods));
    }

    /** Adds the methods to the given table and resolves it. */
    public static MethodTable newMethodTable(MethodTable table, List<MethodInfo> methods) {
        // Every add must happen before resolve(). The first duplicate throws and leaves the
        // earlier methods in the caller's table.
        for (MethodInfo method : methods) {
            table.addNoDuplicatesAllowed(method).throwIfError();
        }
        return table.resolve();
    }
}
