package apex.jorje.semantic.symbol.type;

/**
 * The standard kind: classes, interfaces, enums and triggers from source or from the index, and
 * standard library types.
 */
public interface StandardTypeInfo extends TypeInfo {
}
