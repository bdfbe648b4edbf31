/*
 * Reads the parent interface refs off a compilation unit by matching on its kind, through one
 * stateless instance handed out by get(). Each case returns an immutable list, and units that
 * cannot declare interfaces give an empty list rather than null, so callers can always iterate the
 * result.
 */
package apex.jorje.semantic.symbol.type.details;

import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.TypeRef;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The interfaces a class implements, or the one an interface extends; empty for other units.
 */
final class InterfaceTypeRefsMatcher implements CompilationUnit.MatchBlock<List<TypeRef>> {
    /**
     * One shared instance is enough because the matcher holds no state.
     */
    private static final InterfaceTypeRefsMatcher INSTANCE = new InterfaceTypeRefsMatcher();

    private InterfaceTypeRefsMatcher() {
    }

    static CompilationUnit.MatchBlock<List<TypeRef>> get() {
        return INSTANCE;
    }

    @Override
    public List<TypeRef> _case(CompilationUnit.TriggerDeclUnit x) {
        return ImmutableList.of();
    }

    @Override
    public List<TypeRef> _case(CompilationUnit.AnonymousBlockUnit x) {
        return ImmutableList.of();
    }

    @Override
    public List<TypeRef> _case(CompilationUnit.EnumDeclUnit x) {
        return ImmutableList.of();
    }

    @Override
    public List<TypeRef> _case(CompilationUnit.ClassDeclUnit x) {
        // Wrapped with copyOf so the result is an immutable list whatever list type the AST holds.
        return ImmutableList.copyOf(x.body.interfaces);
    }

    @Override
    public List<TypeRef> _case(CompilationUnit.InterfaceDeclUnit x) {
        // An interface extends at most one interface here, so the optional becomes a list of zero
        // or one entries.
        return x.body.superInterface.map(ImmutableList::of).orElse(ImmutableList.of());
    }

    @Override
    public List<TypeRef> _case(CompilationUnit.InvalidDeclUnit x) {
        return ImmutableList.of();
    }
}
