/*
 * Holds the list iterator type as a constant built when the class loads: it is backed by
 * java.util.ListIterator, takes one type argument T and takes its methods from
 * ListIteratorMethods. Its parent table, Object plus System.Iterator, comes from a memoized
 * initializer.
 */
package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializers;
import apex.jorje.semantic.bcl.ListIteratorMethods;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.type.parent.ParentTableFactory;

import com.google.common.collect.ImmutableList;

import java.util.ListIterator;

/**
 * Standard types backed by runtime Java classes.
 */
public final class WrapperTypeInfos {
    /**
     * The iterator a list returns; it implements System.Iterator and its next() returns T.
     */
    public static final WrapperTypeInfo SYSTEM_LIST_ITERATOR = WrapperTypeInfo.builder()
            .setJavaType(ListIterator.class)
            .setTypeArguments(ArgumentTypeInfos.T)
            .setBytecodeName("System/ListIterator")
            .setApexName("System.ListIterator")
            .setNamespace(Namespaces.SYSTEM)
            .setUnitType(UnitType.CLASS)
            .setMethods(ListIteratorMethods.METHODS)
            .setParents(Initializers.memoize(type -> ParentTableFactory.create(TypeInfos.OBJECT,
                    ImmutableList.of(InternalTypeInfos.SYSTEM_ITERATOR))))
            .buildResolved();

    /**
     * Private, so the class is never instantiated and its constant is only read statically.
     */
    private WrapperTypeInfos() {
    }
}
