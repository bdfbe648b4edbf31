/*
 * Wraps a Java class as a type whose names all come from the class itself: the private builder
 * fills the Apex name, bytecode name, descriptor and JAVA basic type, and create, the only way in
 * from outside, builds it through buildResolved. The class is kept for getJavaType, and accept
 * sends visitors to their JavaTypeInfo overload.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.naming.TypeNameFactory;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.base.Preconditions;

import org.objectweb.asm.Type;

/**
 * A type backed directly by a Java class, with basic type JAVA.
 */
public class JavaTypeInfo extends AbstractTypeInfo {
    private final Class<?> javaType;

    private JavaTypeInfo(Builder builder) {
        super(builder);
        javaType = builder.javaType;
    }

    public static JavaTypeInfo create(Class<?> javaType) {
        return new Builder(javaType).buildResolved();
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    private static class Builder extends AbstractTypeInfo.Builder<Builder, JavaTypeInfo> {
        private final Class<?> javaType;

        private Builder(Class<?> javaType) {
            // A null class fails here with a NullPointerException, before any name is read from
            // it.
            this.javaType = Preconditions.checkNotNull(javaType);
            // Class.getName gives the binary name, so String becomes java.lang.String.
            setApexName(javaType.getName());
            setBytecodeName(TypeNameFactory.toBytecodeName(javaType));
            // ASM descriptor form, e.g. Ljava/lang/String; for String.
            setTypeSignature(Type.getDescriptor(javaType));
            setBasicType(BasicType.JAVA);
        }

        @Override
        public JavaTypeInfo build() {
            return new JavaTypeInfo(this);
        }
    }
}
