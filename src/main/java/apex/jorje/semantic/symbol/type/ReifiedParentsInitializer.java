/*
 * Computes the parent table of a reified generic type. It builds the same parameter-to-argument
 * map as the field initializer, then passes the root's super type and each immediate interface
 * through it and builds a new table from the results.
 */
package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.jorje.semantic.symbol.type.common.ArgumentTypeInfoConverter;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.parent.ParentTableFactory;

import com.google.common.base.Equivalence;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * Builds the parent table of a reified generic type from its root's parents, so that for example
 * Set&lt;String&gt; implements Iterable&lt;String&gt;.
 */
class ReifiedParentsInitializer implements Initializer<ParentTable, TypeInfo> {
    @Override
    public ParentTable get(TypeInfo inputType) {
        GenericTypeInfo type = GenericTypeInfoUtil.asGenericType(inputType);
        TypeInfo root = type.getRootUnreifiedType();
        Map<Equivalence.Wrapper<TypeInfo>, TypeInfo> resolution = ArgumentTypeInfoConverter.getResolutionMap(type, root);
        ParentTable parents = root.parents();
        // The root may have no super type; null is then passed on unchanged instead of being
        // converted.
        TypeInfo superType = parents.superType();
        ImmutableList.Builder<TypeInfo> interfaces = ImmutableList.builder();
        // Interfaces keep the root's order; Iterable<T> on Set becomes Iterable<String> for
        // Set<String>.
        for (TypeInfo interfaceType : parents.immediateInterfaces()) {
            interfaces.add(ArgumentTypeInfoConverter.convertType(resolution, interfaceType));
        }
        return ParentTableFactory.create(
            superType == null ? null : ArgumentTypeInfoConverter.convertType(resolution, superType),
            interfaces.build());
    }
}
