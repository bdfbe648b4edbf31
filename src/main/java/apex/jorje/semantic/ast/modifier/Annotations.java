/*
 * Finds the standard annotation types by Apex name, ignoring case, and binds annotations and their
 * parameters to them. The name table is built on first use by reading the public static
 * StandardAnnotationTypeInfo constants of AnnotationTypeInfos. resolve turns an unresolved
 * annotation into one built with its type. createParameters binds the parsed key-value and unkeyed
 * string parameters to properties by name, ignoring case, converts their values through VALUE, and
 * then appends defaults for properties that were not written.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Locations;
import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.semantic.symbol.type.AnnotationProperty;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;
import apex.jorje.services.Version;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Resolves annotations against the standard annotation types of {@link AnnotationTypeInfos}.
 */
public final class Annotations {
    private Annotations() {
    }

    /**
     * The annotation bound to the standard annotation its name denotes (the Apex name, matched
     * ignoring case), with its parameters bound to the properties and the missing
     * defaults added. An annotation already resolved, or naming no known annotation, is returned
     * as it is.
     */
    public static Annotation resolve(Annotation annotation) {
        // Resolved annotations pass through unchanged, so ModifierGroup.resolve can map every
        // annotation through here without rebuilding the ones already bound.
        if (annotation.isResolved()) {
            return annotation;
        }
        StandardAnnotationTypeInfo type = find(annotation.getName());
        // An unknown name leaves the annotation unresolved; ModifierNode's rule pass skips
        // unresolved annotations.
        return type == null ? annotation : new Annotation(annotation.getSource(), type);
    }

    /**
     * The standard annotation of the given name, ignoring case, or null.
     */
    static StandardAnnotationTypeInfo find(String name) {
        // Lower-casing with Locale.ROOT matches the keys built by load, so "IsTest" and "ISTEST"
        // find the same entry whatever the default locale's case rules are.
        return ByName.TYPES.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A resolved annotation already carries its type, so only unresolved ones need the name
     * lookup; this lets ModifierGroup.get match both kinds.
     */
    static StandardAnnotationTypeInfo find(Annotation annotation) {
        return annotation.isResolved() ? annotation.getType() : find(annotation.getName());
    }

    /**
     * Written parameters come first, in source order, then defaults. Written duplicates are all
     * kept. When type is null, every parameter stays unbound and no defaults are added.
     */
    static ImmutableList<AnnotationParameter> createParameters(Annotation annotation,
                                                               List<apex.jorje.data.ast.AnnotationParameter> written,
                                                               StandardAnnotationTypeInfo type) {
        ImmutableList.Builder<AnnotationParameter> parameters = ImmutableList.builder();
        Set<String> names = new HashSet<>();
        for (apex.jorje.data.ast.AnnotationParameter parameter : written) {
            AnnotationParameter bound = parameter.match(new apex.jorje.data.ast.AnnotationParameter.MatchBlock<AnnotationParameter>() {
                @Override
                public AnnotationParameter _case(apex.jorje.data.ast.AnnotationParameter.AnnotationKeyValue x) {
                    // The key keeps the case it was written in, while findProperty matches it
                    // ignoring case.
                    String name = x.key.getValue();
                    return new AnnotationParameter(annotation, findProperty(type, name), name, x.loc, x.value.match(VALUE), false);
                }

                @Override
                public AnnotationParameter _case(apex.jorje.data.ast.AnnotationParameter.AnnotationString x) {
                    // an unkeyed string is the value of the "value" property
                    return new AnnotationParameter(annotation, findProperty(type, "value"), "value", x.loc, x.value, false);
                }
            });
            // Lower-cased so that a parameter written as "VALUE" still suppresses the default of a
            // property named "value".
            names.add(bound.getName().toLowerCase(Locale.ROOT));
            parameters.add(bound);
        }
        if (type != null) {
            for (AnnotationProperty property : type.getProperties()) {
                if (property.hasDefaultValue() && !names.contains(property.getName().toLowerCase(Locale.ROOT))) {
                    // Defaults are taken for Version.CURRENT; a property with no default value for
                    // that version gets no default parameter.
                    Object value = property.getDefaultValue().get(Version.CURRENT);
                    if (value != null) {
                        // Default parameters have no source position, so they get Locations.NONE.
                        // Their isDefault flag lets callers such as StandardAnnotationsUtil tell
                        // them apart from written ones.
                        parameters.add(new AnnotationParameter(annotation, property, property.getName(),
                                                               Locations.NONE, value, true));
                    }
                }
            }
        }
        return parameters.build();
    }

    /**
     * This is a linear scan that returns the first property whose name matches ignoring case. It
     * returns null for an unresolved type or an unknown key, and ModifierNode then skips property
     * rules for that parameter.
     */
    private static AnnotationProperty findProperty(StandardAnnotationTypeInfo type, String name) {
        if (type != null) {
            for (AnnotationProperty property : type.getProperties()) {
                if (property.getName().equalsIgnoreCase(name)) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Turns the parsed literal into the Object stored in AnnotationParameter: Boolean.TRUE,
     * Boolean.FALSE or the raw string. Integers stay strings here, and getIntegerValue parses them
     * later.
     */
    private static final AnnotationValue.MatchBlock<Object> VALUE = new AnnotationValue.MatchBlock<Object>() {
        @Override
        public Object _case(AnnotationValue.TrueAnnotationValue x) {
            return Boolean.TRUE;
        }

        @Override
        public Object _case(AnnotationValue.FalseAnnotationValue x) {
            return Boolean.FALSE;
        }

        @Override
        public Object _case(AnnotationValue.StringAnnotationValue x) {
            return x.value;
        }
    };

    /**
     * The standard annotations by lower-cased Apex name, read once from the constants.
     */
    private static final class ByName {
        /**
         * The holder class is initialized by the JVM once, on the first read of TYPES, so the
         * reflection scan runs only when a lookup is first needed.
         */
        static final Map<String, StandardAnnotationTypeInfo> TYPES = load();

        private static Map<String, StandardAnnotationTypeInfo> load() {
            Map<String, StandardAnnotationTypeInfo> types = new HashMap<>();
            for (Field field : AnnotationTypeInfos.class.getFields()) {
                // Only static fields declared exactly as StandardAnnotationTypeInfo are taken; the
                // == comparison is on the declared field type, so fields declared with any other
                // type are skipped.
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == StandardAnnotationTypeInfo.class) {
                    try {
                        StandardAnnotationTypeInfo type = (StandardAnnotationTypeInfo) field.get(null);
                        types.put(type.getApexName().toLowerCase(Locale.ROOT), type);
                    } catch (IllegalAccessException e) {
                        // Thrown during static initialization, this surfaces as an
                        // ExceptionInInitializerError on the first lookup.
                        throw new IllegalStateException(e);
                    }
                }
            }
            // The finished map is immutable, so later lookups cannot change it.
            return ImmutableMap.copyOf(types);
        }
    }
}
