/*
 * Keeps two separate standard tables and sends each method to one of them by its static modifier,
 * so a single signature can be held once as static and once as instance. Lookups in STATICS mode
 * search only the static table, and every other mode searches the other table. get and remove try
 * the non-static table before the static one. resolve and isResolved cover both tables, and all
 * lists the non-static methods before the statics.
 */
package apex.jorje.semantic.symbol.member.method;

import apex.common.base.Result;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * A table that may hold one signature twice, once as a static method and once as an instance
 * method (as SObject's getSObjectType does). Statics and the other methods live in two separate
 * tables.
 */
public class MultipleMethodTable extends MemoizingMethodTable {
    private final MethodTable statics = new StandardMethodTable();
    private final MethodTable others = new StandardMethodTable();

    @Override
    public Result<MethodInfo> getApproximate(TypeInfo referencingType, String name, List<TypeInfo> parameterTypes, MethodLookupMode mode) {
        // Constructors are never added as statics, so the CONSTRUCTORS and INSTANCE modes both
        // search the non-static table.
        return (mode == MethodLookupMode.STATICS ? statics : others).getApproximate(referencingType, name, parameterTypes, mode);
    }

    /** Instance methods and constructors are asked first, then statics. */
    @Override
    public MethodInfo get(Signature signature) {
        MethodInfo method = others.get(signature);
        return method != null ? method : statics.get(signature);
    }

    @Override
    public MethodInfo remove(Signature signature) {
        // Only one entry is removed per call: when a signature sits in both tables, the first call
        // removes the instance method and a second call removes the static one.
        MethodInfo method = others.remove(signature);
        return method != null ? method : statics.remove(signature);
    }

    @Override
    public Result<Void> addNoDuplicatesAllowed(MethodInfo method) {
        // The duplicate check runs only inside the chosen table, so a static and an instance
        // method with the same signature are both accepted.
        return tableFor(method).addNoDuplicatesAllowed(method);
    }

    @Override
    public Result<Void> addDuplicatesAllowed(MethodInfo method) {
        return tableFor(method).addDuplicatesAllowed(method);
    }

    @Override
    public MethodTable resolve() {
        statics.resolve();
        others.resolve();
        return this;
    }

    @Override
    public boolean isResolved() {
        // Both tables must be resolved; resolve() resolves both, statics first.
        return others.isResolved() && statics.isResolved();
    }

    @Override
    public Collection<MethodInfo> all() {
        // A signature held in both tables appears twice, the non-static entry first.
        return ImmutableList.<MethodInfo>builder().addAll(others.all()).addAll(statics.all()).build();
    }

    private MethodTable tableFor(MethodInfo method) {
        return method.getModifiers().has(ModifierTypeInfos.STATIC) ? statics : others;
    }
}
