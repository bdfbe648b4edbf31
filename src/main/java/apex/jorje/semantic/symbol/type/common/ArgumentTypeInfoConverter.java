package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

import com.google.common.base.Equivalence;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Replaces the type parameters of an unreified type (T, K, V) by the arguments of a reified one,
 * e.g. List&lt;T&gt; becomes List&lt;String&gt; when reifying List&lt;String&gt;.
 */
public final class ArgumentTypeInfoConverter {
    private ArgumentTypeInfoConverter() {
    }

    /**
     * Pairs each type parameter of the root with the target's argument at the same position.
     */
    public static Map<Equivalence.Wrapper<TypeInfo>, TypeInfo> getResolutionMap(GenericTypeInfo target,
        TypeInfo rootUnreified) {
        List<TypeInfo> parameters = rootUnreified.getTypeArguments();
        List<TypeInfo> arguments = target.getTypeArguments();
        // Entries keep the order of the parameters.
        Map<Equivalence.Wrapper<TypeInfo>, TypeInfo> map = new LinkedHashMap<>();
        // Pairing stops at the shorter list: with parameters [K, V] and arguments [String], only K
        // maps to String, and V is left for convertType to keep as it is.
        for (int i = 0, s = Math.min(parameters.size(), arguments.size()); i < s; i++) {
            // Keyed by equivalence wrapper, so lookups find a parameter by equivalence, not by
            // identity.
            map.put(parameters.get(i).getEquivalenceWrapper(), arguments.get(i));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Converts the type; when the result is the target type itself (e.g. List&lt;T&gt; while
     * reifying List&lt;String&gt;), the target instance is returned, keeping its own flags.
     */
    public static TypeInfo convertTypeWithPeelingIfNecessary(Map<Equivalence.Wrapper<TypeInfo>, TypeInfo> map,
        TypeInfo type, Optional<GenericTypeInfo> target) {
        TypeInfo converted = convertType(map, type);
        // Only a type that actually changed is swapped for the target; an unchanged type that is
        // already equivalent to the target is returned as it is.
        if (target.isPresent() && converted != type && TypeInfoEquivalence.isEquivalent(converted, target.get())) {
            return target.get();
        }
        return converted;
    }

    /**
     * Parameters whose type needs no conversion are kept; the others are rebuilt with the same name.
     */
    public static List<Parameter> convertParameters(Map<Equivalence.Wrapper<TypeInfo>, TypeInfo> map,
        List<Parameter> parameters) {
        ImmutableList.Builder<Parameter> converted = ImmutableList.builder();
        for (Parameter parameter : parameters) {
            TypeInfo type = convertType(map, parameter.getType());
            // An unchanged type is the same instance, and the original parameter is then reused.
            converted.add(type == parameter.getType() ? parameter : Parameter.builder()
                .setName(parameter.getName().getValue())
                .setType(type)
                .build());
        }
        return converted.build();
    }

    /**
     * Type parameters are looked up in the map (unknown ones stay); types with type arguments are
     * rebuilt from their root when any argument changes; other types are returned unchanged.
     */
    public static TypeInfo convertType(Map<Equivalence.Wrapper<TypeInfo>, TypeInfo> map, TypeInfo type) {
        if (type instanceof ArgumentTypeInfo) {
            // A parameter missing from the map stays as it is, so a partial map converts only what
            // it knows.
            TypeInfo resolved = map.get(type.getEquivalenceWrapper());
            return resolved != null ? resolved : type;
        }
        List<TypeInfo> arguments = type.getTypeArguments();
        // A type with no arguments has nothing to replace.
        if (arguments.isEmpty()) {
            return type;
        }
        ImmutableList.Builder<TypeInfo> convertedArguments = ImmutableList.builder();
        boolean changed = false;
        for (TypeInfo argument : arguments) {
            TypeInfo converted = convertType(map, argument);
            // Converted instances differ from their input only when something below them was
            // replaced.
            changed |= converted != argument;
            convertedArguments.add(converted);
        }
        // Rebuilt from the root only when an argument changed. For example, with T mapped to
        // String, Map<K, List<T>> becomes Map<K, List<String>> built on the Map root.
        return changed
            ? GenericTypeInfoFactory.create(GenericTypeInfoUtil.getRootType(type),
                convertedArguments.build().toArray(new TypeInfo[0]))
            : type;
    }
}
