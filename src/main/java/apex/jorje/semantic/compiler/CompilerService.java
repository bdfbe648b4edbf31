package apex.jorje.semantic.compiler;

import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.base.Equivalence;

import java.util.Map;

/**
 * What the symbol resolver asks of the running compile: units and sources loaded on demand, and
 * the caches and visitors shared by every unit of the compile.
 */
public interface CompilerService {
    TypeInfo attachCodeUnit(SymbolResolver symbolResolver, CodeUnit codeUnit);

    TypeInfo attachSource(SymbolResolver symbolResolver, SourceFile sourceFile, String fullNameLower);

    /** One canonical instance per reified generic type of this compile. */
    Map<Equivalence.Wrapper<TypeInfo>, GenericTypeInfo> getCanonicalGenerics();

    /**
     * Kept apart from getCanonicalGenerics, so a query result list never shares an instance with
     * an equivalent plain generic.
     */
    Map<Equivalence.Wrapper<TypeInfo>, GenericTypeInfo> getCanonicalGenericsForQueryResultList();

    TypeInfoVisitor<Boolean> getWebServiceVisitor();

    TypeInfoVisitor<Boolean> getRemoteActionParameterVisitor();

    TypeInfoVisitor<Boolean> getRemoteActionReturnVisitor();

    /**
     * Takes the type, so unlike the other visitors this one is asked for per type.
     */
    TypeInfoVisitor<Boolean> getIsDeprecatedVisitor(TypeInfo type);

    /** The unit defining the type's top-level type, or null. */
    CodeUnit getCodeUnit(TypeInfo typeInfo);
}
