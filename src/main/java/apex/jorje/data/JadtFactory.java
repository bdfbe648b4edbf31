package apex.jorje.data;

import apex.jorje.data.ast.Modifier;

import com.google.common.collect.ImmutableList;

/**
 * Builds synthetic data tree nodes for code that has no source to parse.
 */
public final class JadtFactory {
    private JadtFactory() {}

    /**
     * An annotation with the given name, as written without the {@code @}, and no parameters, at
     * {@link Locations#NONE}.
     */
    public static Modifier.Annotation annotationKeyValues(String name) {
        // The empty list is the parameter list; no parameters are added here.
        return new Modifier.Annotation(Locations.NONE, Identifiers.newIdentifier(name), ImmutableList.of());
    }
}
