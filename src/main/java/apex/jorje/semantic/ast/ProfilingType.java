package apex.jorje.semantic.ast;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.symbol.member.method.MethodInfo;

/**
 * The profiling argument a runtime call takes after its real arguments. SOQL and METHOD push one
 * String that describes the query or the called method; NONE, the default of ordinary methods,
 * pushes nothing.
 */
public enum ProfilingType {
    NONE {
        // Pushes nothing, so a call of this kind takes no profiling argument.
        @Override
        public void emit(Emitter emitter, Location loc, String description) {
        }
    },
    SOQL {
        @Override
        public void emit(Emitter emitter, Location loc, String query) {
            // Pushed after the real arguments, so the called runtime method has to take a trailing
            // String.
            emitter.push(loc, query);
        }
    },
    METHOD {
        @Override
        public void emit(Emitter emitter, Location loc, String method) {
            emitter.push(loc, method);
        }
    };

    /** Pushes the description of the given call: its receiver type and method name. */
    public void emit(Emitter emitter, MethodCallExpression call) {
        // A resolved method gives "Type.name", for example "Account.foo". An unresolved one falls
        // back to the name as written.
        String description = call.getMethod()
                .map(ProfilingType::describe)
                .orElse(call.getMethodName());
        emit(emitter, call.getLoc(), description);
    }

    public abstract void emit(Emitter emitter, Location loc, String description);

    private static String describe(MethodInfo method) {
        return method.getDefiningType().getApexName() + "." + method.getName();
    }
}
