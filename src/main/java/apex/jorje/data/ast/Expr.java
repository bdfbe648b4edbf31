/*
 * Models every Apex expression as a closed sum type. Static factories each build one of twenty-six
 * final variants and return it typed as Expr. Consumers branch through match with a MatchBlock, or
 * with MatchBlockWithDefault when only a few kinds matter. Each variant keeps its parts in public
 * final fields exactly as passed, so a tree is built bottom-up and no field is reassigned.
 * Equality, hashing and printing are defined per variant over that variant's own fields.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.Search;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An Apex expression. Variants without a {@code loc} field take their location from their parts
 * (see {@code Locations.from(Expr)}).
 */
public abstract class Expr {
    /**
     * This constructor is package-private, so every subclass must live in this package, and
     * MatchBlock's case list can stay complete. Adding a variant means a new factory, a _case in
     * MatchBlock, an override in MatchBlockWithDefault and a branch in every direct MatchBlock
     * implementation.
     */
    Expr() {}

    /**
     * Every factory returns the base type and forwards its arguments straight to the constructor,
     * so parser code can assign any of them to an Expr without naming the variant.
     */
    public static Expr _AssignmentExpr(Expr left, AssignmentOp op, Expr right) {
        return new AssignmentExpr(left, op, right);
    }

    /**
     * The arguments are taken in source order, condition then the two branches, and are stored
     * unchanged.
     */
    public static Expr _TernaryExpr(Expr condition, Expr trueExpr, Expr falseExpr) {
        return new TernaryExpr(condition, trueExpr, falseExpr);
    }

    public static Expr _NullCoalescingExpr(Expr left, Expr right) {
        return new NullCoalescingExpr(left, right);
    }

    public static Expr _BinaryExpr(Expr left, BinaryOp op, Expr right) {
        return new BinaryExpr(left, op, right);
    }

    /**
     * Unlike the binary forms above, this factory takes a location, and the node stores it as a
     * field that takes part in equality.
     */
    public static Expr _CastExpr(Location loc, TypeRef type, Expr expr) {
        return new CastExpr(loc, type, expr);
    }

    /**
     * The expression comes first and the type second, the reverse of _CastExpr's type then expr.
     */
    public static Expr _InstanceOf(Expr expr, TypeRef type) {
        return new InstanceOf(expr, type);
    }

    public static Expr _BooleanExpr(Expr left, BooleanOp op, Expr right) {
        return new BooleanExpr(left, op, right);
    }

    public static Expr _TriggerVariableExpr(Location loc, Identifier variable) {
        return new TriggerVariableExpr(loc, variable);
    }

    public static Expr _PackageVersionExpr(Location loc, VersionRef version) {
        return new PackageVersionExpr(loc, version);
    }

    public static Expr _PrefixExpr(Location loc, PrefixOp op, Expr expr) {
        return new PrefixExpr(loc, op, expr);
    }

    public static Expr _PostfixExpr(Location loc, Expr expr, PostfixOp op) {
        return new PostfixExpr(loc, expr, op);
    }

    /**
     * Both arguments are full expressions. For a[i + 1], the index is a BinaryExpr and expr is the
     * node for a.
     */
    public static Expr _ArrayExpr(Expr expr, Expr index) {
        return new ArrayExpr(expr, index);
    }

    /**
     * isSafeNav marks the ?. form. The same receiver and names built with and without it give
     * unequal nodes.
     */
    public static Expr _VariableExpr(Optional<Expr> dottedExpr, List<Identifier> names, boolean isSafeNav) {
        return new VariableExpr(dottedExpr, names, isSafeNav);
    }

    /**
     * Same receiver and names shape as _VariableExpr, plus the argument list. The last name is the
     * method being called.
     */
    public static Expr _MethodCallExpr(Optional<Expr> dottedExpr, List<Identifier> names, List<Expr> inputParameters,
            boolean isSafeNav) {
        return new MethodCallExpr(dottedExpr, names, inputParameters, isSafeNav);
    }

    public static Expr _JavaMethodCallExpr(Location loc, List<Identifier> names, List<Expr> inputParameters) {
        return new JavaMethodCallExpr(loc, names, inputParameters);
    }

    public static Expr _JavaVariableExpr(Location loc, List<Identifier> names) {
        return new JavaVariableExpr(loc, names);
    }

    public static Expr _SuperMethodCallExpr(Location loc, List<Expr> inputParameters) {
        return new SuperMethodCallExpr(loc, inputParameters);
    }

    public static Expr _SuperVariableExpr(Location loc) {
        return new SuperVariableExpr(loc);
    }

    public static Expr _ThisMethodCallExpr(Location loc, List<Expr> inputParameters) {
        return new ThisMethodCallExpr(loc, inputParameters);
    }

    public static Expr _ThisVariableExpr(Location loc) {
        return new ThisVariableExpr(loc);
    }

    public static Expr _ClassRefExpr(Location loc, TypeRef type) {
        return new ClassRefExpr(loc, type);
    }

    /**
     * The caller must pass a literal whose Java class suits type, as LiteralType describes. The
     * value is stored as passed, including null for a null literal.
     */
    public static Expr _LiteralExpr(Location loc, LiteralType type, Object literal) {
        return new LiteralExpr(loc, type, literal);
    }

    public static Expr _NewExpr(Location loc, NewObject creator) {
        return new NewExpr(loc, creator);
    }

    public static Expr _NestedExpr(Expr expr) {
        return new NestedExpr(expr);
    }

    /**
     * The raw text and its parsed Query are stored side by side, and both take part in equality
     * and printing.
     */
    public static Expr _SoqlExpr(Location loc, String rawQuery, Query query) {
        return new SoqlExpr(loc, rawQuery, query);
    }

    public static Expr _SoslExpr(Location loc, String rawQuery, Search search) {
        return new SoslExpr(loc, rawQuery, search);
    }

    /**
     * Double dispatch: each variant overrides this with b._case(this), so the call reaches the
     * overload for the concrete class and returns its result unchanged.
     */
    public abstract <R> R match(MatchBlock<R> b);

    /**
     * One overload per variant and no fallback, so a direct implementation must cover all
     * twenty-six cases and fails to compile if one is missing.
     */
    public interface MatchBlock<R> {
        R _case(AssignmentExpr x);

        R _case(TernaryExpr x);

        R _case(NullCoalescingExpr x);

        R _case(BinaryExpr x);

        R _case(CastExpr x);

        R _case(InstanceOf x);

        R _case(BooleanExpr x);

        R _case(TriggerVariableExpr x);

        R _case(PackageVersionExpr x);

        R _case(PrefixExpr x);

        R _case(PostfixExpr x);

        R _case(ArrayExpr x);

        R _case(VariableExpr x);

        R _case(MethodCallExpr x);

        R _case(JavaMethodCallExpr x);

        R _case(JavaVariableExpr x);

        R _case(SuperMethodCallExpr x);

        R _case(SuperVariableExpr x);

        R _case(ThisMethodCallExpr x);

        R _case(ThisVariableExpr x);

        R _case(ClassRefExpr x);

        R _case(LiteralExpr x);

        R _case(NewExpr x);

        R _case(NestedExpr x);

        R _case(SoqlExpr x);

        R _case(SoslExpr x);
    }

    /**
     * A MatchBlock whose every case falls back to {@link #_default}; override only the cases that
     * differ.
     */
    public abstract static class MatchBlockWithDefault<R> implements MatchBlock<R> {
        /**
         * Every override here forwards to _default with the node upcast to Expr. A subclass sees
         * the concrete type only in the cases it overrides itself.
         */
        @Override
        public R _case(AssignmentExpr x) {
            return _default(x);
        }

        @Override
        public R _case(TernaryExpr x) {
            return _default(x);
        }

        @Override
        public R _case(NullCoalescingExpr x) {
            return _default(x);
        }

        @Override
        public R _case(BinaryExpr x) {
            return _default(x);
        }

        @Override
        public R _case(CastExpr x) {
            return _default(x);
        }

        @Override
        public R _case(InstanceOf x) {
            return _default(x);
        }

        @Override
        public R _case(BooleanExpr x) {
            return _default(x);
        }

        @Override
        public R _case(TriggerVariableExpr x) {
            return _default(x);
        }

        @Override
        public R _case(PackageVersionExpr x) {
            return _default(x);
        }

        @Override
        public R _case(PrefixExpr x) {
            return _default(x);
        }

        @Override
        public R _case(PostfixExpr x) {
            return _default(x);
        }

        @Override
        public R _case(ArrayExpr x) {
            return _default(x);
        }

        @Override
        public R _case(VariableExpr x) {
            return _default(x);
        }

        @Override
        public R _case(MethodCallExpr x) {
            return _default(x);
        }

        @Override
        public R _case(JavaMethodCallExpr x) {
            return _default(x);
        }

        @Override
        public R _case(JavaVariableExpr x) {
            return _default(x);
        }

        @Override
        public R _case(SuperMethodCallExpr x) {
            return _default(x);
        }

        @Override
        public R _case(SuperVariableExpr x) {
            return _default(x);
        }

        @Override
        public R _case(ThisMethodCallExpr x) {
            return _default(x);
        }

        @Override
        public R _case(ThisVariableExpr x) {
            return _default(x);
        }

        @Override
        public R _case(ClassRefExpr x) {
            return _default(x);
        }

        @Override
        public R _case(LiteralExpr x) {
            return _default(x);
        }

        @Override
        public R _case(NewExpr x) {
            return _default(x);
        }

        @Override
        public R _case(NestedExpr x) {
            return _default(x);
        }

        @Override
        public R _case(SoqlExpr x) {
            return _default(x);
        }

        @Override
        public R _case(SoslExpr x) {
            return _default(x);
        }

        /**
         * Receives the node typed as Expr. A subclass that needs the node's fields must cast it or
         * run a second match.
         */
        protected abstract R _default(Expr x);
    }

    /**
     * {@code left = right}, or a compound assignment such as {@code left += right}.
     */
    public static final class AssignmentExpr extends Expr {
        /**
         * The left side is itself an Expr, so a.b = c stores a VariableExpr here, and chained
         * assignments nest to the right through right.
         */
        public final Expr left;
        public final AssignmentOp op;
        public final Expr right;

        public AssignmentExpr(Expr left, AssignmentOp op, Expr right) {
            this.left = left;
            this.op = op;
            this.right = right;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // Here this has static type AssignmentExpr, which picks that MatchBlock overload. The
            // same line in each variant below selects that variant's own case.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // The instanceof test rejects null and, because the class is final, any other node
            // kind.
            if (!(o instanceof AssignmentExpr)) {
                return false;
            }
            AssignmentExpr that = (AssignmentExpr) o;
            // Objects.equals treats two null fields as equal, so partly built nodes still compare
            // without a NullPointerException. Because there is no location field, a = b at two
            // places is equal if the children are equal.
            return Objects.equals(left, that.left)
                && Objects.equals(op, that.op)
                && Objects.equals(right, that.right);
        }

        @Override
        public int hashCode() {
            // Leading with the class literal separates nodes of different kinds that hold equal
            // children. Since Class hashes by identity, the value is only stable within one JVM
            // run.
            return Objects.hash(AssignmentExpr.class, left, op, right);
        }

        @Override
        public String toString() {
            // Guava's helper prints, for example, AssignmentExpr{left=..., op=..., right=...}, and
            // calls each child's own toString, so printing recurses through the whole subtree.
            return MoreObjects.toStringHelper(this).add("left", left).add("op", op).add("right", right).toString();
        }
    }

    /**
     * {@code condition ? trueExpr : falseExpr}.
     */
    public static final class TernaryExpr extends Expr {
        public final Expr condition;
        public final Expr trueExpr;
        public final Expr falseExpr;

        /**
         * There is no location field. The node's position can only come from its three children.
         */
        public TernaryExpr(Expr condition, Expr trueExpr, Expr falseExpr) {
            this.condition = condition;
            this.trueExpr = trueExpr;
            this.falseExpr = falseExpr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TernaryExpr)) {
                return false;
            }
            TernaryExpr that = (TernaryExpr) o;
            // All three parts must match. The same condition with its branches swapped gives an
            // unequal node.
            return Objects.equals(condition, that.condition)
                && Objects.equals(trueExpr, that.trueExpr)
                && Objects.equals(falseExpr, that.falseExpr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(TernaryExpr.class, condition, trueExpr, falseExpr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("condition", condition)
                .add("trueExpr", trueExpr)
                .add("falseExpr", falseExpr)
                .toString();
        }
    }

    /**
     * {@code left ?? right}.
     */
    public static final class NullCoalescingExpr extends Expr {
        public final Expr left;
        public final Expr right;

        public NullCoalescingExpr(Expr left, Expr right) {
            // Both operands are stored unevaluated. Which one is used at run time is not decided
            // here.
            this.left = left;
            this.right = right;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NullCoalescingExpr)) {
                return false;
            }
            NullCoalescingExpr that = (NullCoalescingExpr) o;
            // There is no location field, so two a ?? b nodes are equal exactly when their two
            // children are equal.
            return Objects.equals(left, that.left)
                && Objects.equals(right, that.right);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NullCoalescingExpr.class, left, right);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("left", left).add("right", right).toString();
        }
    }

    /**
     * An arithmetic, shift or bitwise operation, e.g. {@code a + b}.
     */
    public static final class BinaryExpr extends Expr {
        public final Expr left;
        public final BinaryOp op;
        public final Expr right;

        /**
         * Operator precedence is fixed by the shape of the tree, not by a field. a + b * c arrives
         * with a BinaryExpr for b * c as right.
         */
        public BinaryExpr(Expr left, BinaryOp op, Expr right) {
            this.left = left;
            this.op = op;
            this.right = right;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BinaryExpr)) {
                return false;
            }
            BinaryExpr that = (BinaryExpr) o;
            // a + b and a - b with equal children differ only in op, which is compared here like
            // the operands.
            return Objects.equals(left, that.left)
                && Objects.equals(op, that.op)
                && Objects.equals(right, that.right);
        }

        @Override
        public int hashCode() {
            return Objects.hash(BinaryExpr.class, left, op, right);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("left", left).add("op", op).add("right", right).toString();
        }
    }

    /**
     * {@code (Type) expr}.
     */
    public static final class CastExpr extends Expr {
        /**
         * Unlike BinaryExpr, this variant stores its own position, so the location takes part in
         * equality and hashing.
         */
        public final Location loc;
        public final TypeRef type;
        public final Expr expr;

        public CastExpr(Location loc, TypeRef type, Expr expr) {
            this.loc = loc;
            this.type = type;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CastExpr)) {
                return false;
            }
            CastExpr that = (CastExpr) o;
            // Because loc is compared, two casts of the same type and operand at different places
            // are unequal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(type, that.type)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(CastExpr.class, loc, type, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("type", type).add("expr", expr).toString();
        }
    }

    /**
     * {@code expr instanceof Type}.
     */
    public static final class InstanceOf extends Expr {
        public final Expr expr;
        public final TypeRef type;

        /**
         * Stores no location, so equality rests on the operand and the type alone.
         */
        public InstanceOf(Expr expr, TypeRef type) {
            this.expr = expr;
            this.type = type;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof InstanceOf)) {
                return false;
            }
            InstanceOf that = (InstanceOf) o;
            // x instanceof A and x instanceof B differ only in type, and y instanceof A differs
            // only in expr.
            return Objects.equals(expr, that.expr)
                && Objects.equals(type, that.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(InstanceOf.class, expr, type);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("expr", expr).add("type", type).toString();
        }
    }

    /**
     * A comparison or logical operation, e.g. {@code a == b} or {@code a && b}.
     */
    public static final class BooleanExpr extends Expr {
        public final Expr left;
        /**
         * BooleanOp is the enum in this package whose toString gives the Apex symbol, so for a < b
         * the printed node shows op=<.
         */
        public final BooleanOp op;
        public final Expr right;

        public BooleanExpr(Expr left, BooleanOp op, Expr right) {
            this.left = left;
            this.op = op;
            this.right = right;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BooleanExpr)) {
                return false;
            }
            BooleanExpr that = (BooleanExpr) o;
            // Enum constants compare by identity, so DOUBLE_EQUAL and TRIPLE_EQUAL with equal
            // operands make unequal nodes. So do NOT_EQUAL and ALT_NOT_EQUAL, the != and <>
            // spellings.
            return Objects.equals(left, that.left)
                && Objects.equals(op, that.op)
                && Objects.equals(right, that.right);
        }

        @Override
        public int hashCode() {
            return Objects.hash(BooleanExpr.class, left, op, right);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("left", left).add("op", op).add("right", right).toString();
        }
    }

    /**
     * {@code Trigger.variable}, e.g. {@code Trigger.new}.
     */
    public static final class TriggerVariableExpr extends Expr {
        public final Location loc;
        public final Identifier variable;

        /**
         * Only the name after the prefix is held as an Identifier, and the location is stored with
         * it.
         */
        public TriggerVariableExpr(Location loc, Identifier variable) {
            this.loc = loc;
            this.variable = variable;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TriggerVariableExpr)) {
                return false;
            }
            TriggerVariableExpr that = (TriggerVariableExpr) o;
            // Two references to the same trigger variable at different places are unequal, because
            // loc is compared.
            return Objects.equals(loc, that.loc)
                && Objects.equals(variable, that.variable);
        }

        @Override
        public int hashCode() {
            return Objects.hash(TriggerVariableExpr.class, loc, variable);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("variable", variable).toString();
        }
    }

    /**
     * {@code Package.Version.Request} or {@code Package.Version.1.2}.
     */
    public static final class PackageVersionExpr extends Expr {
        public final Location loc;
        public final VersionRef version;

        /**
         * The version part is a VersionRef, and this node adds only the location.
         */
        public PackageVersionExpr(Location loc, VersionRef version) {
            this.loc = loc;
            this.version = version;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PackageVersionExpr)) {
                return false;
            }
            PackageVersionExpr that = (PackageVersionExpr) o;
            // Equality covers the location and the version together, so the same version written
            // twice gives unequal nodes.
            return Objects.equals(loc, that.loc)
                && Objects.equals(version, that.version);
        }

        @Override
        public int hashCode() {
            return Objects.hash(PackageVersionExpr.class, loc, version);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("version", version).toString();
        }
    }

    /**
     * {@code op expr}, e.g. {@code -x}, {@code !b} or {@code ++i}.
     */
    public static final class PrefixExpr extends Expr {
        public final Location loc;
        public final PrefixOp op;
        public final Expr expr;

        /**
         * The argument order is loc, op, expr, following the source order of operator then
         * operand.
         */
        public PrefixExpr(Location loc, PrefixOp op, Expr expr) {
            this.loc = loc;
            this.op = op;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PrefixExpr)) {
                return false;
            }
            PrefixExpr that = (PrefixExpr) o;
            // -x and !x with the same operand and location differ only in op.
            return Objects.equals(loc, that.loc)
                && Objects.equals(op, that.op)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(PrefixExpr.class, loc, op, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("op", op).add("expr", expr).toString();
        }
    }

    /**
     * {@code expr op}, e.g. {@code i++}.
     */
    public static final class PostfixExpr extends Expr {
        public final Location loc;
        public final Expr expr;
        public final PostfixOp op;

        /**
         * The argument order is loc, expr, op, the reverse of PrefixExpr's loc, op, expr, again
         * following source order.
         */
        public PostfixExpr(Location loc, Expr expr, PostfixOp op) {
            this.loc = loc;
            this.expr = expr;
            this.op = op;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PostfixExpr)) {
                return false;
            }
            PostfixExpr that = (PostfixExpr) o;
            // i++ and ++i build different variants, so they never compare equal, even with equal
            // parts.
            return Objects.equals(loc, that.loc)
                && Objects.equals(expr, that.expr)
                && Objects.equals(op, that.op);
        }

        @Override
        public int hashCode() {
            return Objects.hash(PostfixExpr.class, loc, expr, op);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("expr", expr).add("op", op).toString();
        }
    }

    /**
     * {@code expr[index]}.
     */
    public static final class ArrayExpr extends Expr {
        public final Expr expr;
        public final Expr index;

        /**
         * There is no location field. Nested indexing such as a[i][j] builds an ArrayExpr whose
         * expr is the ArrayExpr for a[i].
         */
        public ArrayExpr(Expr expr, Expr index) {
            this.expr = expr;
            this.index = index;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ArrayExpr)) {
                return false;
            }
            ArrayExpr that = (ArrayExpr) o;
            // Both the indexed expression and the index must be equal, so a[0] and a[1] differ
            // only in index.
            return Objects.equals(expr, that.expr)
                && Objects.equals(index, that.index);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ArrayExpr.class, expr, index);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("expr", expr).add("index", index).toString();
        }
    }

    /**
     * A dotted name, e.g. {@code a.b.c}, optionally after a receiver that is not a plain name, e.g.
     * {@code foo().b} or {@code foo()?.b}. The names are never empty.
     */
    public static final class VariableExpr extends Expr {
        public final Optional<Expr> dottedExpr;
        public final List<Identifier> names;
        public final boolean isSafeNav;

        /**
         * names is stored as passed. The constructor checks neither that it is non-empty nor that
         * dottedExpr and isSafeNav agree, so callers keep those rules.
         */
        public VariableExpr(Optional<Expr> dottedExpr, List<Identifier> names, boolean isSafeNav) {
            this.dottedExpr = dottedExpr;
            this.names = names;
            this.isSafeNav = isSafeNav;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof VariableExpr)) {
                return false;
            }
            VariableExpr that = (VariableExpr) o;
            // isSafeNav is a primitive boolean compared with ==, so a.b and a?.b with equal parts
            // are unequal.
            return Objects.equals(dottedExpr, that.dottedExpr)
                && Objects.equals(names, that.names)
                && isSafeNav == that.isSafeNav;
        }

        @Override
        public int hashCode() {
            // Objects.hash autoboxes the boolean, and Boolean contributes the fixed hash values
            // 1231 for true and 1237 for false.
            return Objects.hash(VariableExpr.class, dottedExpr, names, isSafeNav);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("dottedExpr", dottedExpr)
                .add("names", names)
                .add("isSafeNav", isSafeNav)
                .toString();
        }
    }

    /**
     * A method call, e.g. {@code a.b.c(x)} or {@code foo()?.c(x)}. The last name is the method and
     * the names before it qualify it; the names are never empty.
     */
    public static final class MethodCallExpr extends Expr {
        public final Optional<Expr> dottedExpr;
        public final List<Identifier> names;
        public final List<Expr> inputParameters;
        public final boolean isSafeNav;

        /**
         * The arguments are kept in call order, alongside the same receiver, names and
         * safe-navigation flag as VariableExpr.
         */
        public MethodCallExpr(Optional<Expr> dottedExpr, List<Identifier> names, List<Expr> inputParameters,
                boolean isSafeNav) {
            this.dottedExpr = dottedExpr;
            this.names = names;
            this.inputParameters = inputParameters;
            this.isSafeNav = isSafeNav;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MethodCallExpr)) {
                return false;
            }
            MethodCallExpr that = (MethodCallExpr) o;
            // List equality is order-sensitive, so f(a, b) and f(b, a) are unequal nodes. A call
            // and a plain variable with the same names are also unequal, because they are
            // different variants.
            return Objects.equals(dottedExpr, that.dottedExpr)
                && Objects.equals(names, that.names)
                && Objects.equals(inputParameters, that.inputParameters)
                && isSafeNav == that.isSafeNav;
        }

        @Override
        public int hashCode() {
            return Objects.hash(MethodCallExpr.class, dottedExpr, names, inputParameters, isSafeNav);
        }

        @Override
        public String toString() {
            // The printed form includes every argument subtree, so a call with nested calls prints
            // them all inline.
            return MoreObjects.toStringHelper(this)
                .add("dottedExpr", dottedExpr)
                .add("names", names)
                .add("inputParameters", inputParameters)
                .add("isSafeNav", isSafeNav)
                .toString();
        }
    }

    /**
     * {@code java:a.b.c(x)}.
     */
    public static final class JavaMethodCallExpr extends Expr {
        public final Location loc;
        public final List<Identifier> names;
        public final List<Expr> inputParameters;

        /**
         * Unlike MethodCallExpr, this variant stores a location and has no receiver or
         * safe-navigation flag, only the names and the arguments.
         */
        public JavaMethodCallExpr(Location loc, List<Identifier> names, List<Expr> inputParameters) {
            this.loc = loc;
            this.names = names;
            this.inputParameters = inputParameters;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof JavaMethodCallExpr)) {
                return false;
            }
            JavaMethodCallExpr that = (JavaMethodCallExpr) o;
            // Location, names and arguments all take part, so the same call at two places gives
            // unequal nodes.
            return Objects.equals(loc, that.loc)
                && Objects.equals(names, that.names)
                && Objects.equals(inputParameters, that.inputParameters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(JavaMethodCallExpr.class, loc, names, inputParameters);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("names", names)
                .add("inputParameters", inputParameters)
                .toString();
        }
    }

    /**
     * {@code java:a.b.c}.
     */
    public static final class JavaVariableExpr extends Expr {
        public final Location loc;
        public final List<Identifier> names;

        /**
         * The variable form of JavaMethodCallExpr, with the same location and names but no
         * argument list.
         */
        public JavaVariableExpr(Location loc, List<Identifier> names) {
            this.loc = loc;
            this.names = names;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof JavaVariableExpr)) {
                return false;
            }
            JavaVariableExpr that = (JavaVariableExpr) o;
            // Names compare in order, so a.b and b.a are unequal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(names, that.names);
        }

        @Override
        public int hashCode() {
            return Objects.hash(JavaVariableExpr.class, loc, names);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("names", names).toString();
        }
    }

    /**
     * {@code super(x)}, a call of the superclass constructor.
     */
    public static final class SuperMethodCallExpr extends Expr {
        public final Location loc;
        public final List<Expr> inputParameters;

        /**
         * Stores only the location and the argument list, so super() and super(x) differ only in
         * inputParameters.
         */
        public SuperMethodCallExpr(Location loc, List<Expr> inputParameters) {
            this.loc = loc;
            this.inputParameters = inputParameters;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SuperMethodCallExpr)) {
                return false;
            }
            SuperMethodCallExpr that = (SuperMethodCallExpr) o;
            // The location is compared, so equal super calls in two constructors are unequal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(inputParameters, that.inputParameters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(SuperMethodCallExpr.class, loc, inputParameters);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("inputParameters", inputParameters).toString();
        }
    }

    /**
     * {@code super} used as a receiver, as in {@code super.foo()}.
     */
    public static final class SuperVariableExpr extends Expr {
        public final Location loc;

        /**
         * Stores only the location. Any member access after super is held by the enclosing node,
         * not here.
         */
        public SuperVariableExpr(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // With loc as the only field, two super receivers are equal only at equal locations.
            return o instanceof SuperVariableExpr && Objects.equals(loc, ((SuperVariableExpr) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(SuperVariableExpr.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code this(x)}, a call of another constructor of the same class.
     */
    public static final class ThisMethodCallExpr extends Expr {
        public final Location loc;
        public final List<Expr> inputParameters;

        /**
         * Same shape as SuperMethodCallExpr, with a location and the arguments in call order.
         */
        public ThisMethodCallExpr(Location loc, List<Expr> inputParameters) {
            this.loc = loc;
            this.inputParameters = inputParameters;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ThisMethodCallExpr)) {
                return false;
            }
            ThisMethodCallExpr that = (ThisMethodCallExpr) o;
            // A this(...) call and a super(...) call never compare equal, because each test checks
            // its own class.
            return Objects.equals(loc, that.loc)
                && Objects.equals(inputParameters, that.inputParameters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ThisMethodCallExpr.class, loc, inputParameters);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("inputParameters", inputParameters).toString();
        }
    }

    /**
     * {@code this}.
     */
    public static final class ThisVariableExpr extends Expr {
        public final Location loc;

        /**
         * Stores only the location, so equality depends entirely on it.
         */
        public ThisVariableExpr(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Two this nodes are equal only when their locations are equal.
            return o instanceof ThisVariableExpr && Objects.equals(loc, ((ThisVariableExpr) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ThisVariableExpr.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code Type.class}.
     */
    public static final class ClassRefExpr extends Expr {
        public final Location loc;
        public final TypeRef type;

        /**
         * The referenced type is a TypeRef, and the location is stored beside it.
         */
        public ClassRefExpr(Location loc, TypeRef type) {
            this.loc = loc;
            this.type = type;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ClassRefExpr)) {
                return false;
            }
            ClassRefExpr that = (ClassRefExpr) o;
            // Foo.class written at two places gives unequal nodes, because loc is compared.
            return Objects.equals(loc, that.loc)
                && Objects.equals(type, that.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ClassRefExpr.class, loc, type);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("type", type).toString();
        }
    }

    /**
     * A literal. The Java type of {@code literal} follows {@link LiteralType}; it is null for
     * {@code null}.
     */
    public static final class LiteralExpr extends Expr {
        public final Location loc;
        public final LiteralType type;
        /**
         * The field is typed Object, so equality relies on the stored value's own equals.
         * Objects.equals and Objects.hash both accept null.
         */
        public final Object literal;

        public LiteralExpr(Location loc, LiteralType type, Object literal) {
            this.loc = loc;
            this.type = type;
            this.literal = literal;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof LiteralExpr)) {
                return false;
            }
            LiteralExpr that = (LiteralExpr) o;
            // Values compare by their own class and equals:
            // Integer.valueOf(1).equals(Long.valueOf(1)) is false. So equal literals need values
            // of a consistent Java class as well as equal type and location.
            return Objects.equals(loc, that.loc)
                && Objects.equals(type, that.type)
                && Objects.equals(literal, that.literal);
        }

        @Override
        public int hashCode() {
            // hashCode uses the value's own hashCode, so a mutable literal object would change
            // this node's hash if it changed.
            return Objects.hash(LiteralExpr.class, loc, type, literal);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("type", type)
                .add("literal", literal)
                .toString();
        }
    }

    /**
     * {@code new ...}; the creator says what is created.
     */
    public static final class NewExpr extends Expr {
        public final Location loc;
        /**
         * The creator describes everything about what is built; this node adds only the location.
         */
        public final NewObject creator;

        public NewExpr(Location loc, NewObject creator) {
            this.loc = loc;
            this.creator = creator;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NewExpr)) {
                return false;
            }
            NewExpr that = (NewExpr) o;
            // Equality covers the location and the creator, so identical new expressions at
            // different places are unequal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(creator, that.creator);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NewExpr.class, loc, creator);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("creator", creator).toString();
        }
    }

    /**
     * {@code (expr)}.
     */
    public static final class NestedExpr extends Expr {
        /**
         * Parentheses are kept as their own node with no location, so (a) and a are unequal, and
         * ((a)) nests two of these.
         */
        public final Expr expr;

        public NestedExpr(Expr expr) {
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // With one child and no location, two nested nodes are equal exactly when their inner
            // expressions are equal.
            return o instanceof NestedExpr && Objects.equals(expr, ((NestedExpr) o).expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(NestedExpr.class, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("expr", expr).toString();
        }
    }

    /**
     * An inline SOQL query, {@code [SELECT ...]}. The location spans the text between the brackets,
     * and the raw query is that text, so source index {@code i} is
     * {@code rawQuery.charAt(i - loc.getStartIndex())}.
     */
    public static final class SoqlExpr extends Expr {
        public final Location loc;
        public final String rawQuery;
        public final Query query;

        public SoqlExpr(Location loc, String rawQuery, Query query) {
            this.loc = loc;
            // Worked example: if loc starts at 120, source index 125 is rawQuery.charAt(5). A
            // source index outside the location gives an offset outside the string, and charAt
            // then throws StringIndexOutOfBoundsException.
            this.rawQuery = rawQuery;
            this.query = query;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SoqlExpr)) {
                return false;
            }
            SoqlExpr that = (SoqlExpr) o;
            // rawQuery is compared as well as query, so two queries whose raw text differs are
            // unequal even if their parsed forms match.
            return Objects.equals(loc, that.loc)
                && Objects.equals(rawQuery, that.rawQuery)
                && Objects.equals(query, that.query);
        }

        @Override
        public int hashCode() {
            return Objects.hash(SoqlExpr.class, loc, rawQuery, query);
        }

        @Override
        public String toString() {
            // The raw text and the parsed query are printed together, so each query appears twice
            // in the output, in two forms.
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("rawQuery", rawQuery)
                .add("query", query)
                .toString();
        }
    }

    /**
     * An inline SOSL search, {@code [FIND ...]}. The location spans the text between the brackets,
     * and the raw query is that text, so source index {@code i} is
     * {@code rawQuery.charAt(i - loc.getStartIndex())}.
     */
    public static final class SoslExpr extends Expr {
        public final Location loc;
        public final String rawQuery;
        public final Search search;

        public SoslExpr(Location loc, String rawQuery, Search search) {
            this.loc = loc;
            // The same index rule as SoqlExpr applies: with loc starting at 40, source index 40 is
            // rawQuery.charAt(0), and the last index in the location maps to the last character.
            this.rawQuery = rawQuery;
            this.search = search;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SoslExpr)) {
                return false;
            }
            SoslExpr that = (SoslExpr) o;
            // As with SoqlExpr, the raw text takes part in equality, so searches that differ only
            // in their raw text compare unequal.
            return Objects.equals(loc, that.loc)
                && Objects.equals(rawQuery, that.rawQuery)
                && Objects.equals(search, that.search);
        }

        @Override
        public int hashCode() {
            // The hash covers the location, the raw text and the parsed search, so changing any
            // one of them changes it.
            return Objects.hash(SoslExpr.class, loc, rawQuery, search);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("rawQuery", rawQuery)
                .add("search", search)
                .toString();
        }
    }
}
