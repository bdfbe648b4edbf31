/*
 * Models the root of a parse tree as a closed sum type. Static factories each build one of six
 * final variants and return it typed as CompilationUnit. Callers branch on the variant by passing
 * a MatchBlock to match, which calls back the _case overload for the concrete class. Each variant
 * defines value equality over its own fields only, and none of them stores a location.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * The root of a parsed source: what the parser returns for a whole file or anonymous block.
 */
public abstract class CompilationUnit {
    /**
     * This constructor is package-private, so only classes in this package can extend
     * CompilationUnit. A new variant therefore needs a factory here, a _case in MatchBlock and a
     * branch in every implementation of it.
     */
    CompilationUnit() {}

    /**
     * Each factory forwards its arguments unchanged and returns the base type, so callers can hold
     * any kind of unit without naming the variant.
     */
    public static CompilationUnit _TriggerDeclUnit(Identifier name, List<Identifier> target, List<TriggerUsage> usages,
            List<BlockMember> members) {
        return new TriggerDeclUnit(name, target, usages, members);
    }

    public static CompilationUnit _AnonymousBlockUnit(List<BlockMember> members) {
        return new AnonymousBlockUnit(members);
    }

    public static CompilationUnit _EnumDeclUnit(EnumDecl body) {
        return new EnumDeclUnit(body);
    }

    public static CompilationUnit _ClassDeclUnit(ClassDecl body) {
        return new ClassDeclUnit(body);
    }

    public static CompilationUnit _InterfaceDeclUnit(InterfaceDecl body) {
        return new InterfaceDeclUnit(body);
    }

    public static CompilationUnit _InvalidDeclUnit() {
        return new InvalidDeclUnit();
    }

    /**
     * Returns whatever the chosen case returns, including null if that case returns null.
     */
    public abstract <R> R match(MatchBlock<R> b);

    /**
     * A visitor with one overload per variant and no fallback, so every implementation must handle
     * all six kinds. The overload is chosen at compile time inside each variant's match, so no
     * instanceof chain or cast is needed.
     */
    public interface MatchBlock<R> {
        R _case(TriggerDeclUnit x);

        R _case(AnonymousBlockUnit x);

        R _case(EnumDeclUnit x);

        R _case(ClassDeclUnit x);

        R _case(InterfaceDeclUnit x);

        R _case(InvalidDeclUnit x);
    }

    /**
     * {@code trigger Name on Target (before insert, ...) { ... }}. The target is the sObject name
     * as written, split at its dots.
     */
    public static final class TriggerDeclUnit extends CompilationUnit {
        public final Identifier name;
        public final List<Identifier> target;
        public final List<TriggerUsage> usages;
        public final List<BlockMember> members;

        public TriggerDeclUnit(Identifier name, List<Identifier> target, List<TriggerUsage> usages,
                List<BlockMember> members) {
            this.name = name;
            this.target = target;
            this.usages = usages;
            this.members = members;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // Inside this class, this has static type TriggerDeclUnit, which selects that
            // overload. Each sibling variant repeats this line to reach its own case.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // A unit of any other variant fails this test, so units of different kinds are never
            // equal even when their member lists match.
            if (!(o instanceof TriggerDeclUnit)) {
                return false;
            }
            TriggerDeclUnit that = (TriggerDeclUnit) o;
            // The four lists are compared in order. Usages given in a different order, or members
            // reordered, make the units unequal.
            return Objects.equals(name, that.name)
                && Objects.equals(target, that.target)
                && Objects.equals(usages, that.usages)
                && Objects.equals(members, that.members);
        }

        @Override
        public int hashCode() {
            // Mixing in the class literal separates the hashes of the variants. Lists held by
            // reference mean that changing one after construction changes this value.
            return Objects.hash(TriggerDeclUnit.class, name, target, usages, members);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("target", target)
                .add("usages", usages)
                .add("members", members)
                .toString();
        }
    }

    /**
     * Anonymous Apex: statements and declarations without an enclosing type.
     */
    public static final class AnonymousBlockUnit extends CompilationUnit {
        public final List<BlockMember> members;

        public AnonymousBlockUnit(List<BlockMember> members) {
            this.members = members;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // This variant has no location field, so equality rests on the members list and on
            // what its elements compare.
            return o instanceof AnonymousBlockUnit && Objects.equals(members, ((AnonymousBlockUnit) o).members);
        }

        @Override
        public int hashCode() {
            // Because the class literal is hashed first, even an empty members list yields a hash
            // specific to this variant.
            return Objects.hash(AnonymousBlockUnit.class, members);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("members", members).toString();
        }
    }

    /**
     * A top-level enum.
     */
    public static final class EnumDeclUnit extends CompilationUnit {
        /**
         * The unit only wraps the declaration, so its equality and hash delegate to EnumDecl.
         */
        public final EnumDecl body;

        public EnumDeclUnit(EnumDecl body) {
            this.body = body;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // An enum unit and a class unit never compare equal, because each test checks its own
            // wrapper class.
            return o instanceof EnumDeclUnit && Objects.equals(body, ((EnumDeclUnit) o).body);
        }

        @Override
        public int hashCode() {
            return Objects.hash(EnumDeclUnit.class, body);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("body", body).toString();
        }
    }

    /**
     * A top-level class.
     */
    public static final class ClassDeclUnit extends CompilationUnit {
        /**
         * Equality and hash delegate to ClassDecl, the same way EnumDeclUnit delegates to its
         * body.
         */
        public final ClassDecl body;

        public ClassDeclUnit(ClassDecl body) {
            this.body = body;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ClassDeclUnit && Objects.equals(body, ((ClassDeclUnit) o).body);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ClassDeclUnit.class, body);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("body", body).toString();
        }
    }

    /**
     * A top-level interface.
     */
    public static final class InterfaceDeclUnit extends CompilationUnit {
        /**
         * Wraps an interface declaration, and its equality and hash delegate to InterfaceDecl.
         */
        public final InterfaceDecl body;

        public InterfaceDeclUnit(InterfaceDecl body) {
            this.body = body;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof InterfaceDeclUnit && Objects.equals(body, ((InterfaceDeclUnit) o).body);
        }

        @Override
        public int hashCode() {
            return Objects.hash(InterfaceDeclUnit.class, body);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("body", body).toString();
        }
    }

    /**
     * A source in which no declaration could be recognized.
     */
    public static final class InvalidDeclUnit extends CompilationUnit {
        /**
         * This variant has no fields, so every instance equals every other one.
         */
        public InvalidDeclUnit() {}

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Any two invalid units compare equal, so a fresh _InvalidDeclUnit() matches one
            // produced elsewhere.
            return o instanceof InvalidDeclUnit;
        }

        @Override
        public int hashCode() {
            // Only the class literal is hashed, so all invalid units share one hash value within a
            // run.
            return Objects.hash(InvalidDeclUnit.class);
        }

        @Override
        public String toString() {
            // With no fields added, the helper prints just the simple class name with empty
            // braces: InvalidDeclUnit{}.
            return MoreObjects.toStringHelper(this).toString();
        }
    }
}
