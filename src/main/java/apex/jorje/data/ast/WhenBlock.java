/*
 * Represents the blocks of a switch statement as a closed sum type with three shapes: a type test
 * that binds a name, a list of value cases, and the else block. Each shape keeps its source
 * location and the statement to run, and takes part in equality through both. Consumers dispatch
 * with match, whose MatchBlock has one _case per shape; there is no side-effect-only _switch here,
 * so a caller that needs no result still returns a value.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * One block of a switch statement.
 */
public abstract class WhenBlock {
    /**
     * Package-private, so code outside this package cannot add a shape that match would not
     * dispatch.
     */
    WhenBlock() {}

    /**
     * Factories return the base type so callers hold the sum type, not a concrete shape.
     */
    public static WhenBlock _TypeWhen(Location loc, TypeRef typeRef, Identifier name, Stmnt stmnt) {
        return new TypeWhen(loc, typeRef, name, stmnt);
    }

    public static WhenBlock _ValueWhen(Location loc, List<WhenCase> whenCases, Stmnt stmnt) {
        return new ValueWhen(loc, whenCases, stmnt);
    }

    public static WhenBlock _ElseWhen(Location loc, Stmnt stmnt) {
        return new ElseWhen(loc, stmnt);
    }

    public abstract <R> R match(MatchBlock<R> b);

    public interface MatchBlock<R> {
        R _case(TypeWhen x);

        R _case(ValueWhen x);

        R _case(ElseWhen x);
    }

    /**
     * {@code when Account a { ... }}: matches by sObject type and binds the name.
     */
    public static final class TypeWhen extends WhenBlock {
        public final Location loc;
        /**
         * Type tested against the switch value; name is the variable bound to it inside stmnt.
         */
        public final TypeRef typeRef;
        public final Identifier name;
        public final Stmnt stmnt;

        public TypeWhen(Location loc, TypeRef typeRef, Identifier name, Stmnt stmnt) {
            this.loc = loc;
            this.typeRef = typeRef;
            this.name = name;
            this.stmnt = stmnt;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TypeWhen)) {
                return false;
            }
            TypeWhen that = (TypeWhen) o;
            // Location takes part in equality, so the same when block written at two places in the
            // source compares unequal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(typeRef, that.typeRef)
                && Objects.equals(name, that.name)
                && Objects.equals(stmnt, that.stmnt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(TypeWhen.class, loc, typeRef, name, stmnt);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("typeRef", typeRef)
                .add("name", name)
                .add("stmnt", stmnt)
                .toString();
        }
    }

    /**
     * {@code when v1, v2 { ... }}.
     */
    public static final class ValueWhen extends WhenBlock {
        public final Location loc;
        /**
         * The values of this block in source order, each an EnumCase or a LiteralCase.
         */
        public final List<WhenCase> whenCases;
        public final Stmnt stmnt;

        public ValueWhen(Location loc, List<WhenCase> whenCases, Stmnt stmnt) {
            this.loc = loc;
            this.whenCases = whenCases;
            this.stmnt = stmnt;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ValueWhen)) {
                return false;
            }
            ValueWhen that = (ValueWhen) o;
            // Case order counts: when 1, 2 and when 2, 1 are unequal because List.equals compares
            // element by element.
            return Objects.equals(loc, that.loc)
                && Objects.equals(whenCases, that.whenCases)
                && Objects.equals(stmnt, that.stmnt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ValueWhen.class, loc, whenCases, stmnt);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("whenCases", whenCases)
                .add("stmnt", stmnt)
                .toString();
        }
    }

    /**
     * {@code when else { ... }}.
     */
    public static final class ElseWhen extends WhenBlock {
        public final Location loc;
        public final Stmnt stmnt;

        public ElseWhen(Location loc, Stmnt stmnt) {
            this.loc = loc;
            this.stmnt = stmnt;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ElseWhen)) {
                return false;
            }
            ElseWhen that = (ElseWhen) o;
            // Only location and statement are compared: two else blocks with the same body at the
            // same place are equal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(stmnt, that.stmnt);
        }

        @Override
        public int hashCode() {
            // Hashing the class keeps an ElseWhen apart from the other shapes even where their
            // shared fields match; Class hashes by identity, so the value can change between JVM
            // runs.
            return Objects.hash(ElseWhen.class, loc, stmnt);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("stmnt", stmnt).toString();
        }
    }
}
