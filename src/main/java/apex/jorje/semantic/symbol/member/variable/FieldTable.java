package apex.jorje.semantic.symbol.member.variable;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.common.base.Result;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Collection;

/**
 * The fields of a type, found by name regardless of case. Fields are added before resolve().
 */
public interface FieldTable {

    /** A resolved table without fields, shared by types that have none. */
    Initializer<FieldTable, TypeInfo> EMPTY = Initializers.ofInstance(new StandardFieldTable().resolve());

    /**
     * Whether a second field with the same name is refused depends on the implementation. Call
     * only before resolve().
     */
    Result<Void> add(FieldInfo field);

    /** The field with that name, ignoring case, or null. */
    FieldInfo get(String name);

    /** Freezes the table; idempotent, returns this table. */
    FieldTable resolve();

    boolean isResolved();

    /** The fields in the order they were added. */
    Collection<FieldInfo> all();
}
