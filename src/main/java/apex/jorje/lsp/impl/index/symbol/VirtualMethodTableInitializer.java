/*
 * Builds the method table of one indexed type on request, reading its methods from the index under
 * the type's read lock. Each indexed method becomes a StandardMethodInfo with its return type,
 * parameter types and modifiers filled in. Return and parameter types are resolved through
 * Lookups, relative to the defining type. The method infos are passed as an array to
 * MethodTableFactory.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.Initializer;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexMethodParameter;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTableFactory;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;
import com.google.inject.Provider;

import java.util.List;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * Lazily initializes {@link MethodTable} from a {@link IApexType} the first time
 * it is needed
 * <p>
 * The type's data is read while holding its read lock
 */
final class VirtualMethodTableInitializer implements Initializer<MethodTable, TypeInfo> {
    private final Provider<IApexIndex> apexIndexProvider;
    private final IApexType apexType;
    private final SymbolResolver symbolResolver;

    VirtualMethodTableInitializer(SymbolResolver symbolResolver,
                                  Provider<IApexIndex> apexIndexProvider,
                                  IApexType apexType) {
        this.symbolResolver = symbolResolver;
        this.apexIndexProvider = apexIndexProvider;
        this.apexType = apexType;
    }

    /**
     * Constructors are kept in the same list and marked through setConstructor instead of being
     * handled apart from other methods.
     */
    private MethodInfo buildMethodInfo(IApexMethod method, TypeInfo type) {
        return StandardMethodInfo.builder()
                .setDefiningType(type)
                .setName(method.getMethodName())
                .setReturnType(Lookups.lookupByApexName(symbolResolver,
                        type,
                        method.getReturnType().getApexName(),
                        method.getReturnType().getBytecodeName()))
                .setConstructor(method.isConstructor())
                .setParameters(toNamedParameters(method, type))
                .setModifiers(Modifiers.toModifierGroup(method.getModifiers()))
                .build();
    }

    @Override
    public MethodTable get(TypeInfo type) {
        // Holding the read lock keeps the method list and every lookup done for it consistent;
        // try-with-resources releases the lock when the table is returned.
        try (IReader reader = apexType.acquireReadLock()) {
            List<IApexMethod> methods = apexType.getMethods();
            // A type with no indexed methods gives an empty array, and so a table with no methods.
            return MethodTableFactory.newMethodTable(methods
                    .stream()
                    .map(m -> buildMethodInfo(m, type))
                    .toArray(MethodInfo[]::new));
        }
    }

    /**
     * Parameters keep the index's order, which the built method relies on for its signature.
     */
    private ImmutableList<Parameter> toNamedParameters(IApexMethod method, TypeInfo type) {
        ImmutableList.Builder<Parameter> builder = ImmutableList.builder();
        for (IApexMethodParameter methodParameter : method.getParameters()) {
            // Each parameter's type is resolved by Apex and bytecode name, relative to the
            // defining type, just as return types are.
            builder.add(Parameter.builder()
                    .setDefiningType(type)
                    .setName(methodParameter.getName())
                    .setType(Lookups.lookupByApexName(symbolResolver,
                            type,
                            methodParameter.getArgumentTypeId().getApexName(),
                            methodParameter.getArgumentTypeId().getBytecodeName()))
                    .build());
        }
        return builder.build();
    }
}
