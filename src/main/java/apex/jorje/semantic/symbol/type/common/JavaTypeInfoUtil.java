package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Primitives;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Two-way table between Java classes and the built-in Apex types that stand for them. Not final,
 * so tests can hand Distance a different table.
 */
public class JavaTypeInfoUtil {
    /**
     * Built eagerly; the constructor reads TypeInfos, so loading this class also loads TypeInfos.
     */
    private static final JavaTypeInfoUtil INSTANCE = new JavaTypeInfoUtil();

    /**
     * How a Java type is used: void only has an Apex counterpart as a return type.
     */
    public enum TypeUsage {
        AS_PARAMETER,
        AS_RETURN_TYPE
    }

    private final Map<Class<?>, TypeInfo> javaToApex;
    private final Map<BasicType, Class<?>> apexToJava;

    protected JavaTypeInfoUtil() {
        // Keys are boxed classes only; fromJavaType boxes first, so int.class finds INTEGER.
        javaToApex = ImmutableMap.<Class<?>, TypeInfo>builder()
            .put(Object.class, TypeInfos.OBJECT)
            .put(String.class, TypeInfos.STRING)
            .put(Integer.class, TypeInfos.INTEGER)
            .put(Long.class, TypeInfos.LONG)
            .put(Double.class, TypeInfos.DOUBLE)
            .put(BigDecimal.class, TypeInfos.DECIMAL)
            .put(Boolean.class, TypeInfos.BOOLEAN)
            .put(LocalDate.class, TypeInfos.DATE)
            .put(Instant.class, TypeInfos.DATE_TIME)
            .put(LocalTime.class, TypeInfos.TIME)
            .build();
        ImmutableMap.Builder<BasicType, Class<?>> reverse = ImmutableMap.builder();
        // The reverse map is keyed by basic type. Each scalar above has a distinct basic type; a
        // repeated one would make build() throw.
        javaToApex.forEach((clazz, type) -> reverse.put(type.getBasicType(), clazz));
        // Collections map one way only: List, Set and Map give Java interfaces, but no Java class
        // maps back to them.
        apexToJava = reverse
            .put(BasicType.LIST, List.class)
            .put(BasicType.SET, Set.class)
            .put(BasicType.MAP, Map.class)
            .build();
    }

    public static JavaTypeInfoUtil get() {
        return INSTANCE;
    }

    /**
     * @return the Apex type for the (boxed) class, or null when there is none
     */
    public TypeInfo fromJavaType(Class<?> javaType, TypeUsage usage) {
        Class<?> boxed = getBoxedType(javaType);
        // Both void.class and Void.class box to Void. Void has an Apex type only as a return type;
        // as a parameter it gives null.
        if (boxed == Void.class) {
            return usage == TypeUsage.AS_RETURN_TYPE ? TypeInfos.VOID : null;
        }
        return javaToApex.get(boxed);
    }

    /**
     * Primitive classes give their wrapper class; any other class is returned as it is.
     */
    public Class<?> getBoxedType(Class<?> javaType) {
        return Primitives.wrap(javaType);
    }

    /**
     * @return the Java class that holds values of the Apex type, or null when there is none
     */
    public Class<?> fromApexType(TypeInfo type) {
        // Goes by basic type, so any list, reified or not, gives List.class. A basic type without
        // an entry, such as Id's, gives null.
        return apexToJava.get(type.getBasicType());
    }
}
