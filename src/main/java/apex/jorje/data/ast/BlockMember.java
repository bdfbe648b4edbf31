/*
 * Models one member of a class, interface, trigger or anonymous block as a closed set of eight
 * cases, each a thin immutable wrapper around a single declaration or statement. Code that walks
 * members passes a MatchBlock to match, which calls the overload for the member's concrete class,
 * so the compiler makes every MatchBlock handle all eight. Static and instance statement blocks
 * wrap the same Stmnt type and differ only in their class, which is how equality, hashing and
 * matching tell them apart.
 */
package apex.jorje.data.ast;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * One member of a class, interface, trigger or anonymous block.
 */
public abstract class BlockMember {
    /**
     * Package-private, so no subclass can be added outside this package, and the eight MatchBlock
     * overloads stay the full set of cases a caller must handle.
     */
    BlockMember() {}

    /**
     * Each factory returns the base type, so callers hold a BlockMember and reach the wrapped node
     * through match or a cast.
     */
    public static BlockMember _FieldMember(VariableDecls variableDecls) {
        return new FieldMember(variableDecls);
    }

    public static BlockMember _PropertyMember(PropertyDecl propertyDecl) {
        return new PropertyMember(propertyDecl);
    }

    public static BlockMember _MethodMember(MethodDecl methodDecl) {
        return new MethodMember(methodDecl);
    }

    public static BlockMember _StmntBlockMember(Stmnt stmnt) {
        return new StmntBlockMember(stmnt);
    }

    /**
     * Takes the same Stmnt type as _StmntBlockMember; the choice of factory alone marks a block as
     * static.
     */
    public static BlockMember _StaticStmntBlockMember(Stmnt stmnt) {
        return new StaticStmntBlockMember(stmnt);
    }

    public static BlockMember _InnerClassMember(ClassDecl body) {
        return new InnerClassMember(body);
    }

    public static BlockMember _InnerInterfaceMember(InterfaceDecl body) {
        return new InnerInterfaceMember(body);
    }

    public static BlockMember _InnerEnumMember(EnumDecl body) {
        return new InnerEnumMember(body);
    }

    /**
     * Each subclass implements this by passing itself, so the call resolves to the _case overload
     * for its own class with no instanceof chain.
     */
    public abstract <R> R match(MatchBlock<R> b);

    /**
     * Adding a member case means adding an overload here, which every implementation must then
     * supply, and a subclass whose match calls it.
     */
    public interface MatchBlock<R> {
        R _case(FieldMember x);

        R _case(PropertyMember x);

        R _case(MethodMember x);

        R _case(StmntBlockMember x);

        R _case(StaticStmntBlockMember x);

        R _case(InnerClassMember x);

        R _case(InnerInterfaceMember x);

        R _case(InnerEnumMember x);
    }

    /**
     * A field declaration.
     */
    public static final class FieldMember extends BlockMember {
        public final VariableDecls variableDecls;

        public FieldMember(VariableDecls variableDecls) {
            this.variableDecls = variableDecls;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Equality defers to the inner node's equals: two field members match when their
            // VariableDecls are equal, and instanceof rejects null and every other case.
            return o instanceof FieldMember && Objects.equals(variableDecls, ((FieldMember) o).variableDecls);
        }

        @Override
        public int hashCode() {
            // Hashing the wrapper class along with the node keeps a FieldMember hash apart from
            // other cases, and still agrees with equals since equal members share both parts.
            return Objects.hash(FieldMember.class, variableDecls);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("variableDecls", variableDecls).toString();
        }
    }

    /**
     * A property declaration.
     */
    public static final class PropertyMember extends BlockMember {
        public final PropertyDecl propertyDecl;

        public PropertyMember(PropertyDecl propertyDecl) {
            this.propertyDecl = propertyDecl;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PropertyMember && Objects.equals(propertyDecl, ((PropertyMember) o).propertyDecl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(PropertyMember.class, propertyDecl);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("propertyDecl", propertyDecl).toString();
        }
    }

    /**
     * A method or constructor declaration.
     */
    public static final class MethodMember extends BlockMember {
        public final MethodDecl methodDecl;

        public MethodMember(MethodDecl methodDecl) {
            this.methodDecl = methodDecl;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MethodMember && Objects.equals(methodDecl, ((MethodMember) o).methodDecl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(MethodMember.class, methodDecl);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("methodDecl", methodDecl).toString();
        }
    }

    /**
     * An instance initializer {@code { ... }}; in a trigger or anonymous block, the statements of
     * the body.
     */
    public static final class StmntBlockMember extends BlockMember {
        public final Stmnt stmnt;

        public StmntBlockMember(Stmnt stmnt) {
            this.stmnt = stmnt;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Because instanceof checks this final class, an instance block and a static block
            // wrapping an equal Stmnt are unequal.
            return o instanceof StmntBlockMember && Objects.equals(stmnt, ((StmntBlockMember) o).stmnt);
        }

        @Override
        public int hashCode() {
            // The class term is what separates this hash from StaticStmntBlockMember's for the
            // same statement, since the two hold the same field type.
            return Objects.hash(StmntBlockMember.class, stmnt);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("stmnt", stmnt).toString();
        }
    }

    /**
     * {@code static { ... }}.
     */
    public static final class StaticStmntBlockMember extends BlockMember {
        public final Stmnt stmnt;

        public StaticStmntBlockMember(Stmnt stmnt) {
            this.stmnt = stmnt;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Mirrors StmntBlockMember.equals: only another static block with an equal statement
            // matches.
            return o instanceof StaticStmntBlockMember && Objects.equals(stmnt, ((StaticStmntBlockMember) o).stmnt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(StaticStmntBlockMember.class, stmnt);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("stmnt", stmnt).toString();
        }
    }

    /**
     * An inner class.
     */
    public static final class InnerClassMember extends BlockMember {
        public final ClassDecl body;

        public InnerClassMember(ClassDecl body) {
            this.body = body;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Defers to ClassDecl equality, so two inner classes compare by their whole
            // declaration, whatever that equality covers.
            return o instanceof InnerClassMember && Objects.equals(body, ((InnerClassMember) o).body);
        }

        @Override
        public int hashCode() {
            return Objects.hash(InnerClassMember.class, body);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("body", body).toString();
        }
    }

    /**
     * An inner interface.
     */
    public static final class InnerInterfaceMember extends BlockMember {
        public final InterfaceDecl body;

        public InnerInterfaceMember(InterfaceDecl body) {
            this.body = body;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Inner interfaces and inner classes are never equal to each other, even if the
            // declarations look alike, because instanceof checks the exact final class.
            return o instanceof InnerInterfaceMember && Objects.equals(body, ((InnerInterfaceMember) o).body);
        }

        @Override
        public int hashCode() {
            return Objects.hash(InnerInterfaceMember.class, body);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("body", body).toString();
        }
    }

    /**
     * An inner enum.
     */
    public static final class InnerEnumMember extends BlockMember {
        public final EnumDecl body;

        public InnerEnumMember(EnumDecl body) {
            this.body = body;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // As with the other cases, null and other member kinds give false, and a null body
            // equals only another null body.
            return o instanceof InnerEnumMember && Objects.equals(body, ((InnerEnumMember) o).body);
        }

        @Override
        public int hashCode() {
            return Objects.hash(InnerEnumMember.class, body);
        }

        @Override
        public String toString() {
            // Lists only the wrapped field, under the name body; the nested declaration's own
            // toString supplies the detail.
            return MoreObjects.toStringHelper(this).add("body", body).toString();
        }
    }
}
