/**
 * The data tree the parser builds from Apex source, before any semantic analysis.
 *
 * <p>Sum types are abstract classes whose variants are nested {@code public static final} classes;
 * they are taken apart with {@code match} and a {@code MatchBlock} that has one {@code _case} per
 * variant. Each variant also has a static factory {@code _Variant(...)} that returns the base type.
 * Types with a single shape are final classes with a {@code _Name(...)} factory, and types whose
 * values carry no data are enums.
 *
 * <p>Fields are public and final. Lists are immutable and optional parts are {@link
 * java.util.Optional}s: trees are cached and shared between compilations, so nothing may change
 * them. After the parser recovers from a syntax error a field or list element may be null, which
 * is why the constructors accept nulls.
 */
package apex.jorje.data.ast;
