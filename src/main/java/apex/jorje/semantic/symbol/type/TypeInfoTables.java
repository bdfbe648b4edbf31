package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.naming.TypeNameProvider;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Indexes the type constants of a holder class (such as a table of test types) by bytecode name.
 */
public final class TypeInfoTables {
    private TypeInfoTables() {
    }

    /**
     * Reads every static field of the holder whose value is of the value type and maps its exact
     * bytecode name to it; a later field wins over an earlier one with the same name.
     */
    public static <T> Map<String, T> bytecodeNameMap(Class<?> holder, Class<T> valueType) {
        Map<String, T> map = new LinkedHashMap<>();
        for (Field field : holder.getDeclaredFields()) {
            // Instance fields have no value to read without an object, and synthetic fields are
            // not declared in source, so both are skipped.
            if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            Object value = read(field);
            // Both checks are needed: the value must be of the requested type for the cast, and a
            // TypeNameProvider to supply a bytecode name. Null values fail isInstance and are
            // skipped.
            if (valueType.isInstance(value) && value instanceof TypeNameProvider) {
                map.put(((TypeNameProvider) value).getBytecodeName(), valueType.cast(value));
            }
        }
        // Guava's ImmutableMap keeps insertion order, so entries follow the order returned by
        // getDeclaredFields.
        return ImmutableMap.copyOf(map);
    }

    private static Object read(Field field) {
        try {
            // Lets private static constants be read as well as public ones.
            field.setAccessible(true);
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot read " + field, e);
        }
    }
}
