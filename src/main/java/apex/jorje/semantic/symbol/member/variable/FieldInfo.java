package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A field or property of a type.
 */
public interface FieldInfo extends Variable {

    /** The type the value has in bytecode. */
    TypeInfo getEmitType();

    /** The field's name in bytecode. */
    String getBytecodeName();
}
