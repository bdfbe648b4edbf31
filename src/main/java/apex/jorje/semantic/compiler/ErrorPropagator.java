package apex.jorje.semantic.compiler;

import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Marks the units that depend on a unit with errors as invalid too, so that no unit is accepted
 * while something it uses is broken.
 */
public final class ErrorPropagator {
    private static final ErrorPropagator INSTANCE = new ErrorPropagator();

    private ErrorPropagator() {
    }

    public static ErrorPropagator get() {
        return INSTANCE;
    }

    /**
     * Repeats until no unit changes, so a failure spreads through chains of dependents. In hammer
     * runs only the units that reference a unit with errors of its own are marked: propagated
     * failures do not spread further.
     */
    public void propagateErrors(List<CodeUnit> units, boolean isHammer) {
        // Seeded with the units that have errors of their own. Later rounds add the units marked
        // by propagation.
        List<CodeUnit> invalid = new ArrayList<>();
        for (CodeUnit unit : units) {
            if (!unit.getErrors().isEmpty()) {
                invalid.add(unit);
            }
        }

        boolean changed = true;
        while (changed) {
            changed = false;
            List<CodeUnit> newlyInvalid = new ArrayList<>();
            for (CodeUnit unit : units) {
                // A unit that already carries errors is not marked again.
                if (!unit.getErrors().isEmpty()) {
                    continue;
                }
                CodeUnit dependency = findInvalidDependency(unit, invalid);
                if (dependency != null) {
                    unit.getErrors().markInvalid(
                            I18nSupport.getLabel("dependent.class.invalid", dependency.getName(), unit.getName()));
                    newlyInvalid.add(unit);
                }
            }
            // In hammer runs changed stays false, so the loop body runs exactly once.
            if (!isHammer && !newlyInvalid.isEmpty()) {
                invalid.addAll(newlyInvalid);
                changed = true;
            }
        }
    }

    private static CodeUnit findInvalidDependency(CodeUnit unit, List<CodeUnit> invalid) {
        // A unit with no references for propagation is never marked.
        Set<TypeInfo> references = unit.getReferencesForErrorPropagation();
        if (references == null) {
            return null;
        }
        for (CodeUnit candidate : invalid) {
            TypeInfo type = candidate.getType();
            // Matches by identity: the reference must be the very TypeInfo instance of the invalid
            // unit. A unit is never its own dependency, and a unit without a type taints no one.
            if (type != null && candidate != unit && references.stream().anyMatch(r -> r == type)) {
                return candidate;
            }
        }
        return null;
    }
}
