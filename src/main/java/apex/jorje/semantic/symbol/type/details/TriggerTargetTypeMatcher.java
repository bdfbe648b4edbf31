/*
 * Gives the target of a trigger as a type reference by matching on the compilation unit's kind,
 * through a stateless shared instance. Every non-trigger case returns null rather than an empty
 * value, so callers must check for null before use.
 */
package apex.jorje.semantic.symbol.type.details;

import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.symbol.type.reference.TypeReference;

import com.google.common.collect.ImmutableList;

/**
 * The sObject a trigger is declared on; null for every other unit.
 */
final class TriggerTargetTypeMatcher implements CompilationUnit.MatchBlock<TypeReference> {
    private static final TriggerTargetTypeMatcher INSTANCE = new TriggerTargetTypeMatcher();

    private TriggerTargetTypeMatcher() {
    }

    static CompilationUnit.MatchBlock<TypeReference> get() {
        return INSTANCE;
    }

    @Override
    public TypeReference _case(CompilationUnit.TriggerDeclUnit x) {
        // Wraps the target names in a class type ref with no type arguments, so the target
        // resolves like a plainly written type name; each call builds a new reference.
        return TypeReference.of(TypeRefs.newClassTypeRef(x.target, ImmutableList.of()));
    }

    @Override
    public TypeReference _case(CompilationUnit.AnonymousBlockUnit x) {
        return null;
    }

    @Override
    public TypeReference _case(CompilationUnit.EnumDeclUnit x) {
        return null;
    }

    @Override
    public TypeReference _case(CompilationUnit.ClassDeclUnit x) {
        return null;
    }

    @Override
    public TypeReference _case(CompilationUnit.InterfaceDeclUnit x) {
        return null;
    }

    @Override
    public TypeReference _case(CompilationUnit.InvalidDeclUnit x) {
        return null;
    }
}
