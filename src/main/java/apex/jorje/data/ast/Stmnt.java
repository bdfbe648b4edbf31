/*
 * Represents every Apex statement kind as one of twenty final nested subclasses of a common base,
 * built through static factories that return the base type. Code that consumes statements calls
 * match with a MatchBlock, and each subclass hands itself to the overload for its own type, so the
 * visitor picks the case without casts. Every subclass gives value semantics: equals and hashCode
 * cover all of its fields, and toString prints them by name. Optional fields mark parts the source
 * may omit, and statements nested in fields form the tree.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.soql.FieldIdentifier;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An Apex statement. A DML statement's {@code runAsMode} is the {@code user} or {@code system} of
 * {@code insert as user x;}.
 */
public abstract class Stmnt {
    /**
     * Package-private, so only classes in this package can extend the base; with the nested
     * subclasses all final, the MatchBlock cases cover every subclass shown here.
     */
    Stmnt() {}

    /**
     * Each factory only forwards to the matching constructor but returns the base type, so callers
     * can build trees without naming the subclasses.
     */
    public static Stmnt _BlockStmnt(Location loc, List<Stmnt> stmnts) {
        return new BlockStmnt(loc, stmnts);
    }

    public static Stmnt _ExpressionStmnt(Location loc, Expr expr) {
        return new ExpressionStmnt(loc, expr);
    }

    /**
     * Takes the value as an Optional so the bare form needs no null; pass Optional.empty() for a
     * return without a value.
     */
    public static Stmnt _ReturnStmnt(Location loc, Optional<Expr> expr) {
        return new ReturnStmnt(loc, expr);
    }

    public static Stmnt _ThrowStmnt(Location loc, Expr expr) {
        return new ThrowStmnt(loc, expr);
    }

    public static Stmnt _BreakStmnt(Location loc) {
        return new BreakStmnt(loc);
    }

    public static Stmnt _ContinueStmnt(Location loc) {
        return new ContinueStmnt(loc);
    }

    /**
     * runAsMode is passed through unchanged; an empty Optional stands for a statement with no
     * run-as clause and is compared like any other field.
     */
    public static Stmnt _DmlInsertStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr) {
        return new DmlInsertStmnt(loc, runAsMode, expr);
    }

    public static Stmnt _DmlUpdateStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr) {
        return new DmlUpdateStmnt(loc, runAsMode, expr);
    }

    /**
     * Upsert alone takes a trailing optional field identifier, left empty when no field follows
     * the expression.
     */
    public static Stmnt _DmlUpsertStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr,
            Optional<FieldIdentifier> id) {
        return new DmlUpsertStmnt(loc, runAsMode, expr, id);
    }

    public static Stmnt _DmlDeleteStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr) {
        return new DmlDeleteStmnt(loc, runAsMode, expr);
    }

    public static Stmnt _DmlUndeleteStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr) {
        return new DmlUndeleteStmnt(loc, runAsMode, expr);
    }

    /**
     * Merge is the only statement factory taking two expressions.
     */
    public static Stmnt _DmlMergeStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr1, Expr expr2) {
        return new DmlMergeStmnt(loc, runAsMode, expr1, expr2);
    }

    /**
     * Arguments follow source order, condition before body, while the do-loop factory takes the
     * body first, matching do { ... } while (condition).
     */
    public static Stmnt _WhileLoop(Location loc, Expr condition, Optional<Stmnt> stmnt) {
        return new WhileLoop(loc, condition, stmnt);
    }

    public static Stmnt _DoLoop(Location loc, Stmnt stmnt, Expr condition) {
        return new DoLoop(loc, stmnt, condition);
    }

    /**
     * One of the two factories that take no Location, so the node built here records no position
     * of its own.
     */
    public static Stmnt _IfElseBlock(List<IfBlock> ifBlocks, Optional<ElseBlock> elseBlock) {
        return new IfElseBlock(ifBlocks, elseBlock);
    }

    /**
     * The parameter list comes before the body, as in the written call.
     */
    public static Stmnt _RunAsBlock(Location loc, List<Expr> inputParameters, Stmnt stmnt) {
        return new RunAsBlock(loc, inputParameters, stmnt);
    }

    /**
     * Catch blocks arrive as a list and the finally block as an Optional, so the factory accepts
     * any count of catches with or without a finally.
     */
    public static Stmnt _TryCatchFinallyBlock(Location loc, Stmnt tryBlock, List<CatchBlock> catchBlocks,
            Optional<FinallyBlock> finallyBlock) {
        return new TryCatchFinallyBlock(loc, tryBlock, catchBlocks, finallyBlock);
    }

    /**
     * Takes no Location either; the declarations object becomes the node's only field.
     */
    public static Stmnt _VariableDeclStmnt(VariableDecls variableDecls) {
        return new VariableDeclStmnt(variableDecls);
    }

    /**
     * The ForControl argument carries the loop header; this one factory serves both loop forms.
     */
    public static Stmnt _ForLoop(Location loc, ForControl forControl, Optional<Stmnt> stmnt) {
        return new ForLoop(loc, forControl, stmnt);
    }

    /**
     * When blocks are passed in source order and kept in that order.
     */
    public static Stmnt _SwitchStmnt(Location loc, Expr expr, List<WhenBlock> whenBlocks) {
        return new SwitchStmnt(loc, expr, whenBlocks);
    }

    /**
     * Double dispatch: each subclass implements this by calling b._case(this), and because this
     * has the subclass's static type, Java overload resolution picks the matching case at compile
     * time; R is whatever the visitor computes, for example String for a visitor that renders
     * text.
     */
    public abstract <R> R match(MatchBlock<R> b);

    /**
     * A visitor must implement all twenty cases; adding a statement kind means adding a subclass,
     * a factory and a case here, after which every concrete implementation fails to compile until
     * it handles the new kind.
     */
    public interface MatchBlock<R> {
        R _case(BlockStmnt x);

        R _case(ExpressionStmnt x);

        R _case(ReturnStmnt x);

        R _case(ThrowStmnt x);

        R _case(BreakStmnt x);

        R _case(ContinueStmnt x);

        R _case(DmlInsertStmnt x);

        R _case(DmlUpdateStmnt x);

        R _case(DmlUpsertStmnt x);

        R _case(DmlDeleteStmnt x);

        R _case(DmlUndeleteStmnt x);

        R _case(DmlMergeStmnt x);

        R _case(WhileLoop x);

        R _case(DoLoop x);

        R _case(IfElseBlock x);

        R _case(RunAsBlock x);

        R _case(TryCatchFinallyBlock x);

        R _case(VariableDeclStmnt x);

        R _case(ForLoop x);

        R _case(SwitchStmnt x);
    }

    /**
     * {@code { ... }}.
     */
    public static final class BlockStmnt extends Stmnt {
        /**
         * Every node with a loc compares and hashes it, so two blocks with the same statements at
         * different source positions are unequal.
         */
        public final Location loc;
        /**
         * Statements in source order; an empty list is the empty block, and List equality is
         * order-sensitive.
         */
        public final List<Stmnt> stmnts;

        public BlockStmnt(Location loc, List<Stmnt> stmnts) {
            this.loc = loc;
            this.stmnts = stmnts;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // Calls the BlockStmnt overload; the visitor decides whether to recurse into stmnts.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BlockStmnt)) {
                return false;
            }
            BlockStmnt that = (BlockStmnt) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(stmnts, that.stmnts);
        }

        @Override
        public int hashCode() {
            return Objects.hash(BlockStmnt.class, loc, stmnts);
        }

        @Override
        public String toString() {
            // Guava's helper prints the simple class name and each named field, e.g.
            // BlockStmnt{loc=..., stmnts=[...]}.
            return MoreObjects.toStringHelper(this).add("loc", loc).add("stmnts", stmnts).toString();
        }
    }

    /**
     * {@code expr;}.
     */
    public static final class ExpressionStmnt extends Stmnt {
        public final Location loc;
        /**
         * The expression evaluated for its effect, such as a method call or an assignment.
         */
        public final Expr expr;

        public ExpressionStmnt(Location loc, Expr expr) {
            this.loc = loc;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ExpressionStmnt)) {
                return false;
            }
            ExpressionStmnt that = (ExpressionStmnt) o;
            // Field order here matches hashCode; both must change together when a field is added.
            return Objects.equals(loc, that.loc)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ExpressionStmnt.class, loc, expr);
        }

        @Override
        public String toString() {
            // Prints only loc and expr; the statement kind shows through the class name the helper
            // prepends.
            return MoreObjects.toStringHelper(this).add("loc", loc).add("expr", expr).toString();
        }
    }

    /**
     * {@code return;} or {@code return expr;}.
     */
    public static final class ReturnStmnt extends Stmnt {
        public final Location loc;
        /**
         * An empty Optional is the bare form; Optional.equals makes two bare returns at the same
         * loc equal.
         */
        public final Optional<Expr> expr;

        public ReturnStmnt(Location loc, Optional<Expr> expr) {
            this.loc = loc;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ReturnStmnt)) {
                return false;
            }
            ReturnStmnt that = (ReturnStmnt) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ReturnStmnt.class, loc, expr);
        }

        @Override
        public String toString() {
            // An absent value prints as Optional.empty, a present one as Optional[...] around the
            // expression's own string.
            return MoreObjects.toStringHelper(this).add("loc", loc).add("expr", expr).toString();
        }
    }

    /**
     * {@code throw expr;}.
     */
    public static final class ThrowStmnt extends Stmnt {
        public final Location loc;
        /**
         * Required, unlike the return node's optional expression, because a throw always names
         * what it throws.
         */
        public final Expr expr;

        public ThrowStmnt(Location loc, Expr expr) {
            this.loc = loc;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ThrowStmnt)) {
                return false;
            }
            ThrowStmnt that = (ThrowStmnt) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            // Including the class literal keeps this hash apart from an ExpressionStmnt with the
            // same loc and expr, which equals already rejects through the instanceof test.
            return Objects.hash(ThrowStmnt.class, loc, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).add("expr", expr).toString();
        }
    }

    /**
     * {@code break;}.
     */
    public static final class BreakStmnt extends Stmnt {
        /**
         * The position is the only field, so two break statements are equal exactly when their
         * locations are.
         */
        public final Location loc;

        public BreakStmnt(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // The instanceof test also rejects null before the cast, and it rejects a
            // ContinueStmnt even at the same location.
            return o instanceof BreakStmnt && Objects.equals(loc, ((BreakStmnt) o).loc);
        }

        @Override
        public int hashCode() {
            // Hashing the class as well gives a break and a continue at the same location
            // different hash inputs, matching their inequality.
            return Objects.hash(BreakStmnt.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code continue;}.
     */
    public static final class ContinueStmnt extends Stmnt {
        public final Location loc;

        public ContinueStmnt(Location loc) {
            this.loc = loc;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            // Same one-expression form as the break node's equals, testing type and location
            // together.
            return o instanceof ContinueStmnt && Objects.equals(loc, ((ContinueStmnt) o).loc);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ContinueStmnt.class, loc);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("loc", loc).toString();
        }
    }

    /**
     * {@code insert expr;}.
     */
    public static final class DmlInsertStmnt extends Stmnt {
        public final Location loc;
        /**
         * Compared like any other field, so an insert with a run-as clause and one without,
         * otherwise identical, are unequal nodes.
         */
        public final Optional<Identifier> runAsMode;
        public final Expr expr;

        public DmlInsertStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr) {
            this.loc = loc;
            this.runAsMode = runAsMode;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DmlInsertStmnt)) {
                return false;
            }
            DmlInsertStmnt that = (DmlInsertStmnt) o;
            // A DmlUpdateStmnt with identical fields still fails the instanceof test, so the DML
            // kind is part of a node's identity.
            return Objects.equals(loc, that.loc)
                && Objects.equals(runAsMode, that.runAsMode)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            // Class literal first, then fields in declaration order, matching the fields equals
            // checks.
            return Objects.hash(DmlInsertStmnt.class, loc, runAsMode, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("runAsMode", runAsMode)
                .add("expr", expr)
                .toString();
        }
    }

    /**
     * {@code update expr;}.
     */
    public static final class DmlUpdateStmnt extends Stmnt {
        public final Location loc;
        /**
         * Shares the exact field set of the insert, delete and undelete nodes; only the class
         * tells them apart in match, equals and hashCode.
         */
        public final Optional<Identifier> runAsMode;
        public final Expr expr;

        public DmlUpdateStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr) {
            this.loc = loc;
            this.runAsMode = runAsMode;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DmlUpdateStmnt)) {
                return false;
            }
            DmlUpdateStmnt that = (DmlUpdateStmnt) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(runAsMode, that.runAsMode)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(DmlUpdateStmnt.class, loc, runAsMode, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("runAsMode", runAsMode)
                .add("expr", expr)
                .toString();
        }
    }

    /**
     * {@code upsert expr;} or {@code upsert expr External_Id__c;}.
     */
    public static final class DmlUpsertStmnt extends Stmnt {
        public final Location loc;
        public final Optional<Identifier> runAsMode;
        public final Expr expr;
        /**
         * Empty for the plain upsert form; a present id is compared too, so upserts keyed on
         * different fields differ.
         */
        public final Optional<FieldIdentifier> id;

        public DmlUpsertStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr, Optional<FieldIdentifier> id) {
            this.loc = loc;
            this.runAsMode = runAsMode;
            this.expr = expr;
            this.id = id;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DmlUpsertStmnt)) {
                return false;
            }
            DmlUpsertStmnt that = (DmlUpsertStmnt) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(runAsMode, that.runAsMode)
                && Objects.equals(expr, that.expr)
                && Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            // Adds id to the hash so upserts differing only in their key field get different hash
            // inputs.
            return Objects.hash(DmlUpsertStmnt.class, loc, runAsMode, expr, id);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("runAsMode", runAsMode)
                .add("expr", expr)
                .add("id", id)
                .toString();
        }
    }

    /**
     * {@code delete expr;}.
     */
    public static final class DmlDeleteStmnt extends Stmnt {
        public final Location loc;
        public final Optional<Identifier> runAsMode;
        public final Expr expr;

        public DmlDeleteStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr) {
            this.loc = loc;
            this.runAsMode = runAsMode;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DmlDeleteStmnt)) {
                return false;
            }
            DmlDeleteStmnt that = (DmlDeleteStmnt) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(runAsMode, that.runAsMode)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            // A different class literal from the other single-expression DML nodes, which share
            // these exact field types.
            return Objects.hash(DmlDeleteStmnt.class, loc, runAsMode, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("runAsMode", runAsMode)
                .add("expr", expr)
                .toString();
        }
    }

    /**
     * {@code undelete expr;}.
     */
    public static final class DmlUndeleteStmnt extends Stmnt {
        public final Location loc;
        public final Optional<Identifier> runAsMode;
        public final Expr expr;

        public DmlUndeleteStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr) {
            this.loc = loc;
            this.runAsMode = runAsMode;
            this.expr = expr;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // Dispatches to the undelete case; a visitor that treats all single-expression DML
            // alike still needs this separate overload.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DmlUndeleteStmnt)) {
                return false;
            }
            DmlUndeleteStmnt that = (DmlUndeleteStmnt) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(runAsMode, that.runAsMode)
                && Objects.equals(expr, that.expr);
        }

        @Override
        public int hashCode() {
            return Objects.hash(DmlUndeleteStmnt.class, loc, runAsMode, expr);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("runAsMode", runAsMode)
                .add("expr", expr)
                .toString();
        }
    }

    /**
     * {@code merge expr1 expr2;}.
     */
    public static final class DmlMergeStmnt extends Stmnt {
        public final Location loc;
        public final Optional<Identifier> runAsMode;
        public final Expr expr1;
        public final Expr expr2;

        public DmlMergeStmnt(Location loc, Optional<Identifier> runAsMode, Expr expr1, Expr expr2) {
            this.loc = loc;
            this.runAsMode = runAsMode;
            this.expr1 = expr1;
            this.expr2 = expr2;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // Calls the merge case, the one DML case with two operand fields to walk.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DmlMergeStmnt)) {
                return false;
            }
            DmlMergeStmnt that = (DmlMergeStmnt) o;
            // Operands are compared positionally, so a merge with its two operands swapped, at the
            // same location, is a different node.
            return Objects.equals(loc, that.loc)
                && Objects.equals(runAsMode, that.runAsMode)
                && Objects.equals(expr1, that.expr1)
                && Objects.equals(expr2, that.expr2);
        }

        @Override
        public int hashCode() {
            return Objects.hash(DmlMergeStmnt.class, loc, runAsMode, expr1, expr2);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("runAsMode", runAsMode)
                .add("expr1", expr1)
                .add("expr2", expr2)
                .toString();
        }
    }

    /**
     * {@code while (condition) stmnt}; the body is absent for {@code while (condition);}.
     */
    public static final class WhileLoop extends Stmnt {
        public final Location loc;
        /**
         * Tested before each pass through the body, unlike the do loop's condition, which follows
         * it.
         */
        public final Expr condition;
        /**
         * Empty when the loop has no body; a while with an empty block body instead holds a
         * present BlockStmnt with no statements, and the two are unequal.
         */
        public final Optional<Stmnt> stmnt;

        public WhileLoop(Location loc, Expr condition, Optional<Stmnt> stmnt) {
            this.loc = loc;
            this.condition = condition;
            this.stmnt = stmnt;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof WhileLoop)) {
                return false;
            }
            WhileLoop that = (WhileLoop) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(condition, that.condition)
                && Objects.equals(stmnt, that.stmnt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(WhileLoop.class, loc, condition, stmnt);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("condition", condition)
                .add("stmnt", stmnt)
                .toString();
        }
    }

    /**
     * {@code do { ... } while (condition);}.
     */
    public static final class DoLoop extends Stmnt {
        public final Location loc;
        /**
         * Required rather than Optional, unlike the while and for bodies, since a do loop always
         * has a body before its while.
         */
        public final Stmnt stmnt;
        public final Expr condition;

        public DoLoop(Location loc, Stmnt stmnt, Expr condition) {
            this.loc = loc;
            this.stmnt = stmnt;
            this.condition = condition;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DoLoop)) {
                return false;
            }
            DoLoop that = (DoLoop) o;
            // Compares body before condition, the order the fields are declared in; the order
            // affects only where && stops, not the result.
            return Objects.equals(loc, that.loc)
                && Objects.equals(stmnt, that.stmnt)
                && Objects.equals(condition, that.condition);
        }

        @Override
        public int hashCode() {
            return Objects.hash(DoLoop.class, loc, stmnt, condition);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("stmnt", stmnt)
                .add("condition", condition)
                .toString();
        }
    }

    /**
     * {@code if (...) ... else if (...) ... else ...}. The if blocks are never empty: the first is
     * the {@code if}, the others the {@code else if}s.
     */
    public static final class IfElseBlock extends Stmnt {
        /**
         * Branch order matters: List equality is positional, so reordering else-if branches gives
         * an unequal node even with the same conditions.
         */
        public final List<IfBlock> ifBlocks;
        /**
         * Empty when the chain ends without a plain else; else-if branches never land here, since
         * they go in ifBlocks.
         */
        public final Optional<ElseBlock> elseBlock;

        public IfElseBlock(List<IfBlock> ifBlocks, Optional<ElseBlock> elseBlock) {
            this.ifBlocks = ifBlocks;
            this.elseBlock = elseBlock;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // Sends the whole chain to one case; the visitor walks ifBlocks in order itself.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IfElseBlock)) {
                return false;
            }
            IfElseBlock that = (IfElseBlock) o;
            // With no loc field, equality rests only on the branches, so identical chains at
            // different positions compare equal, unlike most statement nodes.
            return Objects.equals(ifBlocks, that.ifBlocks)
                && Objects.equals(elseBlock, that.elseBlock);
        }

        @Override
        public int hashCode() {
            return Objects.hash(IfElseBlock.class, ifBlocks, elseBlock);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("ifBlocks", ifBlocks).add("elseBlock", elseBlock).toString();
        }
    }

    /**
     * {@code System.runAs(user) { ... }}.
     */
    public static final class RunAsBlock extends Stmnt {
        public final Location loc;
        /**
         * Arguments of the call in order, compared positionally; the list type allows it to be
         * empty.
         */
        public final List<Expr> inputParameters;
        /**
         * The block that follows the call; it is required here, unlike loop bodies.
         */
        public final Stmnt stmnt;

        public RunAsBlock(Location loc, List<Expr> inputParameters, Stmnt stmnt) {
            this.loc = loc;
            this.inputParameters = inputParameters;
            this.stmnt = stmnt;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RunAsBlock)) {
                return false;
            }
            RunAsBlock that = (RunAsBlock) o;
            // Equal only when location, every argument in order and the body all match.
            return Objects.equals(loc, that.loc)
                && Objects.equals(inputParameters, that.inputParameters)
                && Objects.equals(stmnt, that.stmnt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(RunAsBlock.class, loc, inputParameters, stmnt);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("inputParameters", inputParameters)
                .add("stmnt", stmnt)
                .toString();
        }
    }

    /**
     * {@code try { ... } catch (...) { ... } finally { ... }}.
     */
    public static final class TryCatchFinallyBlock extends Stmnt {
        public final Location loc;
        /**
         * The protected body, held as a general Stmnt rather than as a BlockStmnt.
         */
        public final Stmnt tryBlock;
        /**
         * Catch clauses in source order, compared positionally; the list type allows it to be
         * empty.
         */
        public final List<CatchBlock> catchBlocks;
        /**
         * Empty when the statement has no finally clause.
         */
        public final Optional<FinallyBlock> finallyBlock;

        public TryCatchFinallyBlock(Location loc, Stmnt tryBlock, List<CatchBlock> catchBlocks,
                Optional<FinallyBlock> finallyBlock) {
            this.loc = loc;
            this.tryBlock = tryBlock;
            this.catchBlocks = catchBlocks;
            this.finallyBlock = finallyBlock;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TryCatchFinallyBlock)) {
                return false;
            }
            TryCatchFinallyBlock that = (TryCatchFinallyBlock) o;
            // Compares try body, catches and finally in one chain; && stops at the first mismatch,
            // starting with loc.
            return Objects.equals(loc, that.loc)
                && Objects.equals(tryBlock, that.tryBlock)
                && Objects.equals(catchBlocks, that.catchBlocks)
                && Objects.equals(finallyBlock, that.finallyBlock);
        }

        @Override
        public int hashCode() {
            return Objects.hash(TryCatchFinallyBlock.class, loc, tryBlock, catchBlocks, finallyBlock);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("tryBlock", tryBlock)
                .add("catchBlocks", catchBlocks)
                .add("finallyBlock", finallyBlock)
                .toString();
        }
    }

    /**
     * A local variable declaration, e.g. {@code Integer a, b = 2;}.
     */
    public static final class VariableDeclStmnt extends Stmnt {
        /**
         * The node's only field; the statement adds no position of its own, so equality is decided
         * entirely by the declarations object's equals.
         */
        public final VariableDecls variableDecls;

        public VariableDeclStmnt(VariableDecls variableDecls) {
            this.variableDecls = variableDecls;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof VariableDeclStmnt)) {
                return false;
            }
            VariableDeclStmnt that = (VariableDeclStmnt) o;
            return Objects.equals(variableDecls, that.variableDecls);
        }

        @Override
        public int hashCode() {
            return Objects.hash(VariableDeclStmnt.class, variableDecls);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("variableDecls", variableDecls).toString();
        }
    }

    /**
     * {@code for (control) stmnt}, either form; the body is absent for {@code for (...);}.
     */
    public static final class ForLoop extends Stmnt {
        public final Location loc;
        /**
         * Holds whichever loop header was written; the loop node itself does not distinguish the
         * two forms, so a visitor must inspect forControl.
         */
        public final ForControl forControl;
        /**
         * Empty for a loop with no body, as with the while node.
         */
        public final Optional<Stmnt> stmnt;

        public ForLoop(Location loc, ForControl forControl, Optional<Stmnt> stmnt) {
            this.loc = loc;
            this.forControl = forControl;
            this.stmnt = stmnt;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ForLoop)) {
                return false;
            }
            ForLoop that = (ForLoop) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(forControl, that.forControl)
                && Objects.equals(stmnt, that.stmnt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ForLoop.class, loc, forControl, stmnt);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("forControl", forControl)
                .add("stmnt", stmnt)
                .toString();
        }
    }

    /**
     * {@code switch on expr { when ... }}.
     */
    public static final class SwitchStmnt extends Stmnt {
        public final Location loc;
        public final Expr expr;
        /**
         * When clauses in source order; the list is compared positionally, and the list type
         * allows it to be empty.
         */
        public final List<WhenBlock> whenBlocks;

        public SwitchStmnt(Location loc, Expr expr, List<WhenBlock> whenBlocks) {
            this.loc = loc;
            this.expr = expr;
            this.whenBlocks = whenBlocks;
        }

        @Override
        public <R> R match(MatchBlock<R> b) {
            // Hands the whole switch to one case; iterating whenBlocks in order is left to the
            // visitor.
            return b._case(this);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SwitchStmnt)) {
                return false;
            }
            SwitchStmnt that = (SwitchStmnt) o;
            return Objects.equals(loc, that.loc)
                && Objects.equals(expr, that.expr)
                && Objects.equals(whenBlocks, that.whenBlocks);
        }

        @Override
        public int hashCode() {
            // Covers expr and every when clause, so both hash and equality depend on each branch.
            return Objects.hash(SwitchStmnt.class, loc, expr, whenBlocks);
        }

        @Override
        public String toString() {
            // Prints the full nested tree, so the output grows with the size of every when block.
            return MoreObjects.toStringHelper(this)
                .add("loc", loc)
                .add("expr", expr)
                .add("whenBlocks", whenBlocks)
                .toString();
        }
    }
}
