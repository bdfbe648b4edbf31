/*
 * Holds one parsed catch clause as a value. The constructor and the _CatchBlock factory store the
 * caught type, the variable name, the body statement and a location unchanged. equals, hashCode
 * and toString all cover those four fields, so two clauses with the same text but different
 * locations are unequal.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * {@code catch (Type variableName) { ... }}.
 */
public final class CatchBlock {
    public final Location loc;
    public final TypeRef type;
    public final Identifier variableName;
    public final Stmnt stmnt;

    public CatchBlock(Location loc, TypeRef type, Identifier variableName, Stmnt stmnt) {
        this.loc = loc;
        this.type = type;
        this.variableName = variableName;
        this.stmnt = stmnt;
    }

    public static CatchBlock _CatchBlock(Location loc, TypeRef type, Identifier variableName, Stmnt stmnt) {
        return new CatchBlock(loc, type, variableName, stmnt);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also rejects null, and because the class is final no subclass can
        // pass it.
        if (!(o instanceof CatchBlock)) {
            return false;
        }
        CatchBlock that = (CatchBlock) o;
        return Objects.equals(loc, that.loc)
            && Objects.equals(type, that.type)
            && Objects.equals(variableName, that.variableName)
            && Objects.equals(stmnt, that.stmnt);
    }

    @Override
    public int hashCode() {
        // The class literal is hashed first so that this hash differs from other node kinds with
        // equal fields. Class uses identity hashing, so the value is only stable within one JVM
        // run.
        return Objects.hash(CatchBlock.class, loc, type, variableName, stmnt);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("loc", loc)
            .add("type", type)
            .add("variableName", variableName)
            .add("stmnt", stmnt)
            .toString();
    }
}
