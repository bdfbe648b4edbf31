package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.type.naming.TypeNameProvider;
import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.base.Equivalence;

import java.util.List;

/**
 * A type known to the compiler: its names, kind, modifiers and its lazily built member and parent
 * tables. Compare types with {@link TypeInfoEquivalence}, not with equals.
 */
public interface TypeInfo extends TypeNameProvider {
    String getBytecodeMethodName();

    Namespace getNamespace();

    UnitType getUnitType();

    BasicType getBasicType();

    ModifierGroup getModifiers();

    List<TypeInfo> getTypeArguments();

    /**
     * @return the type this one is declared in, or null for a top-level type
     */
    TypeInfo getEnclosingType();

    boolean isResolved();

    CodeUnitDetails getCodeUnitDetails();

    ParentTable parents();

    FieldTable fields();

    MethodTable methods();

    MethodTable virtualMethods();

    /**
     * Guava's wrapper has equals and hashCode that follow its equivalence, so it can key maps and
     * sets where the type itself should not.
     */
    Equivalence.Wrapper<TypeInfo> getEquivalenceWrapper();

    <T> T accept(TypeInfoVisitor<T> visitor);
}
