/*
 * Extracts the optional extends clause of a compilation unit by matching on its kind, through a
 * stateless singleton handed out by get(). Only the class case can give a present value; each
 * other case returns Optional.empty() rather than null, so callers never need a null check.
 */
package apex.jorje.semantic.symbol.type.details;

import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.TypeRef;

import java.util.Optional;

/**
 * The super class a class declares; every other unit has none (an interface's extended interface
 * counts as an interface, see InterfaceTypeRefsMatcher).
 */
final class SuperTypeRefMatcher implements CompilationUnit.MatchBlock<Optional<TypeRef>> {
    private static final SuperTypeRefMatcher INSTANCE = new SuperTypeRefMatcher();

    private SuperTypeRefMatcher() {
    }

    static CompilationUnit.MatchBlock<Optional<TypeRef>> get() {
        return INSTANCE;
    }

    @Override
    public Optional<TypeRef> _case(CompilationUnit.TriggerDeclUnit x) {
        return Optional.empty();
    }

    @Override
    public Optional<TypeRef> _case(CompilationUnit.AnonymousBlockUnit x) {
        return Optional.empty();
    }

    @Override
    public Optional<TypeRef> _case(CompilationUnit.EnumDeclUnit x) {
        return Optional.empty();
    }

    @Override
    public Optional<TypeRef> _case(CompilationUnit.ClassDeclUnit x) {
        // Passed through as is, so it is empty when the class declares no extends clause; an empty
        // result therefore does not tell a class from the other kinds of unit.
        return x.body.superClass;
    }

    @Override
    public Optional<TypeRef> _case(CompilationUnit.InterfaceDeclUnit x) {
        return Optional.empty();
    }

    @Override
    public Optional<TypeRef> _case(CompilationUnit.InvalidDeclUnit x) {
        return Optional.empty();
    }
}
