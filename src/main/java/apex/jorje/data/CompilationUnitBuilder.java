package apex.jorje.data;

import apex.jorje.data.ast.ClassDecl;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.InterfaceDecl;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Builds minimal units with nothing but a name: no modifiers, supertypes or members. The name is
 * synthetic, at {@link Locations#NONE}.
 */
public final class CompilationUnitBuilder {
    /**
     * Every trigger has a target; an empty one is on Account.
     */
    private static final String TRIGGER_TARGET = "Account";

    private CompilationUnitBuilder() {}

    /**
     * Every synthetic name is at NONE, so two units built with the same name have equal
     * identifiers.
     */
    public static CompilationUnit emptyClass(String name) {
        return CompilationUnit._ClassDeclUnit(ClassDecl._ClassDecl(
            ImmutableList.of(),
            Identifiers.newIdentifier(name),
            Optional.empty(),
            Optional.empty(),
            ImmutableList.of(),
            ImmutableList.of()));
    }

    /**
     * A trigger on {@value #TRIGGER_TARGET} with no usages and no members.
     */
    public static CompilationUnit emptyTrigger(String name) {
        // The target is a one-part name; the two empty lists are the usages and the members.
        return CompilationUnit._TriggerDeclUnit(
            Identifiers.newIdentifier(name),
            ImmutableList.of(Identifiers.newIdentifier(TRIGGER_TARGET)),
            ImmutableList.of(),
            ImmutableList.of());
    }

    public static CompilationUnit emptyInterface(String name) {
        // Like emptyClass, with everything but the name left empty.
        return CompilationUnit._InterfaceDeclUnit(InterfaceDecl._InterfaceDecl(
            ImmutableList.of(),
            Identifiers.newIdentifier(name),
            Optional.empty(),
            Optional.empty(),
            ImmutableList.of()));
    }
}
