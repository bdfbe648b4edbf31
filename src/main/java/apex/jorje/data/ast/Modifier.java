/*
 * Models every modifier a declaration can carry as a closed family of final subclasses under one
 * abstract base, each built through a static factory that returns the base type. Callers branch on
 * the kind with match, which hands the node to the MatchBlock overload for its own class. Adding a
 * kind therefore means adding a factory, a subclass and a _case overload, which every MatchBlock
 * must then implement. Every kind stores the Location it was written at, and only Annotation holds
 * more. Equality always includes that location, so equal-looking modifiers from different places
 * are unequal.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * A modifier of a declaration: a keyword such as {@code public} or {@code with sharing}, or an
 * annotation.
 */
public abstract class Modifier {
    /**
     * The package-private constructor stops code outside this package from adding kinds, which is
     * what lets MatchBlock name every possible case.
     */
    Modifier() {}

    /**
     * Each factory only calls the matching constructor and widens the result to Modifier, so a
     * caller must use match or a cast to reach the concrete class.
     */
    public static Modifier _PublicModifier(Location loc) {
        return new PublicModifier(loc);
    }

    public static Modifier _PrivateModifier(Location loc) {
        return new PrivateModifier(loc);
    }

    public static Modifier _ProtectedModifier(Location loc) {
        return new ProtectedModifier(loc);
    }

    public static Modifier _GlobalModifier(Location loc) {
        return new GlobalModifier(loc);
    }

    public static Modifier _StaticModifier(Location loc) {
        return new StaticModifier(loc);
    }

    public static Modifier _FinalModifier(Location loc) {
        return new FinalModifier(loc);
    }

    public static Modifier _AbstractModifier(Location loc) {
        return new AbstractModifier(loc);
    }

    public static Modifier _VirtualModifier(Location loc) {
        return new VirtualModifier(loc);
    }

    public static Modifier _OverrideModifier(Location loc) {
        return new OverrideModifier(loc);
    }

    public static Modifier _TransientModifier(Location loc) {
        return new TransientModifier(loc);
    }

    public static Modifier _TestMethodModifier(Location loc) {
        return new TestMethodModifier(loc);
    }

    public static Modifier _WebServiceModifier(Location loc) {
        return new WebServiceModifier(loc);
    }

    /**
     * The three sharing forms are separate classes rather than one class with a flag, so a
     * MatchBlock handles each mode in its own _case.
     */
    public static Modifier _WithSharingModifier(Location loc) {
        return new WithSharingModifier(loc);
    }

    public static Modifier _WithoutSharingModifier(Location loc) {
        return new WithoutSharingModifier(loc);
    }

    public static Modifier _InheritedSharingModifier(Location loc) {
        return new InheritedSharingModifier(loc);
    }

    /**
     * The parameters list is stored as given, without a copy, so later changes to the caller's
     * list show up in this node and in its equals and hashCode.
     */
    public static Modifier _Annotation(Location loc, Identifier name, List<AnnotationParameter> parameters) {
        return new Annotation(loc, name, parameters);
    }

    /**
     * Each subclass implements this as b._case(this). Inside a final subclass the static type of
     * this is that subclass, so overload resolution picks the matching _case at compile time, with
     * no instanceof chain.
     */
    public abstract <R> R match(MatchBlock<R> b);

    /**
     * Sixteen overloads, one per subclass declared below; match returns whatever the chosen
     * overload returns.
     */
    public interface MatchBlock<R> {
        R _case(PublicModifier x);

        R _case(PrivateModifier x);

        R _case(ProtectedModifier x);

        R _case(GlobalModifier x);

        R _case(StaticModifier x);

        R _case(FinalModifier x);

        R _case(AbstractModifier x);

        R _case(VirtualModifier x);

        R _case(OverrideModifier x);

        R _case(TransientModifier x);

        R _case(TestMethodModifier x);

        R _case(WebServiceModifier x);

        R _case(WithSharingModifier x);

        R _case(WithoutSharingModifier x);

        R _case(InheritedSharingModifier x);

        R _case(Annotation x);
    }

    /**
     * {@code public}
     */
    public static final class PublicModifier extends Modifier {
        /**
         * Where the keyword was written; it is the only state, so it alone separates two public
         * modifiers.
         */
        public final Location loc;

        public PublicModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // Calls the PublicModifier overload; pointing this at another overload would route
            // public modifiers to the wrong case without any compile error.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // instanceof is false for null and for every other kind, and because the class is
            // final no subclass can match either. A public and a private modifier at the same
            // Location are therefore unequal.
            return o instanceof PublicModifier && Objects.equals(loc, ((PublicModifier) o).loc);
        }

        @Override
        public int hashCode() {
            // The Class object joins the hash so kinds sharing a Location tend to land in
            // different buckets. Class does not override hashCode, so these values are not stable
            // across JVM runs.
            return Objects.hash(PublicModifier.class, loc);
        }

        @Override
        public String toString() {
            // The helper prints the simple class name before the fields, e.g.
            // PublicModifier{loc=...}. Every keyword kind prints only loc, so that name is what
            // tells them apart in output.
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code private}
     */
    public static final class PrivateModifier extends Modifier {
        public final Location loc;

        public PrivateModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Two PrivateModifier nodes are equal only when their Location values are equal,
            // including when both are null, because Objects.equals returns true for two nulls.
            return o instanceof PrivateModifier && Objects.equals(loc, ((PrivateModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(PrivateModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code protected}
     */
    public static final class ProtectedModifier extends Modifier {
        public final Location loc;

        public ProtectedModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProtectedModifier && Objects.equals(loc, ((ProtectedModifier) o).loc);
        }

        @Override
        public int hashCode() {
            // Consistent with equals: the same two inputs, class and loc, feed both, so equal
            // nodes always hash alike.
            return Objects.hash(ProtectedModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code global}
     */
    public static final class GlobalModifier extends Modifier {
        public final Location loc;

        public GlobalModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // Routes to the GlobalModifier overload; a MatchBlock that shares logic across access
            // keywords must still implement each overload separately.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GlobalModifier && Objects.equals(loc, ((GlobalModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(GlobalModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code static}
     */
    public static final class StaticModifier extends Modifier {
        public final Location loc;

        public StaticModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // The overload chosen is fixed by this class, not by the runtime type of b, so every
            // MatchBlock implementation receives static modifiers through the same entry point.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StaticModifier && Objects.equals(loc, ((StaticModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(StaticModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code final}
     */
    public static final class FinalModifier extends Modifier {
        /**
         * May be null if the factory received null; equals, hashCode and toString all tolerate
         * that through Objects and the helper.
         */
        public final Location loc;

        public FinalModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FinalModifier && Objects.equals(loc, ((FinalModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(FinalModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code abstract}
     */
    public static final class AbstractModifier extends Modifier {
        public final Location loc;

        public AbstractModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Two abstract modifiers are equal exactly when their locations are; the keyword needs
            // no comparison because the class already fixes it.
            return o instanceof AbstractModifier && Objects.equals(loc, ((AbstractModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(AbstractModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code virtual}
     */
    public static final class VirtualModifier extends Modifier {
        public final Location loc;

        public VirtualModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof VirtualModifier && Objects.equals(loc, ((VirtualModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(VirtualModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code override}
     */
    public static final class OverrideModifier extends Modifier {
        public final Location loc;

        public OverrideModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OverrideModifier && Objects.equals(loc, ((OverrideModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(OverrideModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code transient}
     */
    public static final class TransientModifier extends Modifier {
        public final Location loc;

        public TransientModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TransientModifier && Objects.equals(loc, ((TransientModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(TransientModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code testMethod}
     */
    public static final class TestMethodModifier extends Modifier {
        public final Location loc;

        public TestMethodModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TestMethodModifier && Objects.equals(loc, ((TestMethodModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(TestMethodModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code webService}
     */
    public static final class WebServiceModifier extends Modifier {
        public final Location loc;

        public WebServiceModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof WebServiceModifier && Objects.equals(loc, ((WebServiceModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(WebServiceModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code with sharing}
     */
    public static final class WithSharingModifier extends Modifier {
        public final Location loc;

        public WithSharingModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // A with sharing and a without sharing modifier at the same location are unequal,
            // since the instanceof test fails across the two classes.
            return o instanceof WithSharingModifier && Objects.equals(loc, ((WithSharingModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(WithSharingModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code without sharing}
     */
    public static final class WithoutSharingModifier extends Modifier {
        public final Location loc;

        public WithoutSharingModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof WithoutSharingModifier && Objects.equals(loc, ((WithoutSharingModifier) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(WithoutSharingModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code inherited sharing}
     */
    public static final class InheritedSharingModifier extends Modifier {
        public final Location loc;

        public InheritedSharingModifier(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof InheritedSharingModifier && Objects.equals(loc, ((InheritedSharingModifier) o).loc);
        }

        @Override
        public int hashCode() {
            // Hashes InheritedSharingModifier.class with loc, so the three sharing kinds give
            // different hashes for one location unless their Class hash codes happen to combine to
            // the same value.
            return Objects.hash(InheritedSharingModifier.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * An annotation, e.g. {@code @AuraEnabled(cacheable=true)}; the name is as written, without the
     * {@code @}.
     */
    public static final class Annotation extends Modifier {
        public final Location loc;
        /**
         * The annotation name as an Identifier, written without the @; comparing names goes
         * through Identifier's own equals.
         */
        public final Identifier name;
        /**
         * Arguments in written order. List equality is order-sensitive, so two annotations match
         * only when their argument lists agree position by position.
         */
        public final List<AnnotationParameter> parameters;

        public Annotation(Location loc, Identifier name, List<AnnotationParameter> parameters) {
            this.loc = loc;
            this.name = name;
            this.parameters = parameters;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // This is the only case whose node carries data past its location, so a MatchBlock's
            // Annotation overload is where name and parameters are read.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Annotation)) {
                return false;
            }
            Annotation that = (Annotation) o;
            // Location, name and parameters must all match; to compare annotations regardless of
            // where they appear, compare name and parameters directly.
            return Objects.equals(loc, that.loc)
                && Objects.equals(name, that.name)
                && Objects.equals(parameters, that.parameters);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields equals compares, plus the class, keeping hashCode
            // consistent with equals.
            return Objects.hash(Annotation.class, loc, name, parameters);
        }

        @Override
        public String toString() {
            // Prints loc, name and parameters in that order via each field's own toString.
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("name", name)
                .add("parameters", parameters)
                .toString();
        }
    }
}
