package apex.jorje.lsp.impl.index.symbol;

import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the type names stored in the index back into type infos.
 */
final class Lookups {

    private Lookups() {
    }

    /**
     * Resolves a stored Apex name such as "Foo.Inner", "Database.SaveResult" or
     * "Map&lt;String,List&lt;Account&gt;&gt;" as the referencing type sees it, then by bytecode name among
     * the compiled types. Never null: a name that resolves to nothing gives an unresolved type of
     * that name.
     */
    static TypeInfo lookupByApexName(SymbolResolver symbols, TypeInfo referencingType, String apexName,
                                     String bytecodeName) {
        TypeRef typeRef = new TypeNameReader(apexName).read();
        TypeInfo type = typeRef == null ? null : symbols.lookupTypeInfo(referencingType, typeRef);
        // The bytecode name is tried only when the Apex name gave nothing resolved and a bytecode
        // name exists.
        if ((type == null || !type.isResolved()) && bytecodeName != null && !bytecodeName.isEmpty()) {
            TypeInfo byBytecodeName = symbols.get(bytecodeName);
            // A miss by bytecode name keeps the unresolved result from the Apex name.
            type = byBytecodeName != null ? byBytecodeName : type;
        }
        if (type != null && type.isResolved()) {
            return type;
        }
        return StandardTypeInfoImpl.builder()
                .setApexName(apexName)
                .setBytecodeName(bytecodeName)
                .setResolved(false)
                .buildResolved();
    }

    /**
     * Reads a type name: dotted identifiers, optional type arguments in angle brackets, optional
     * array brackets. Gives null for text that is not such a name.
     */
    private static final class TypeNameReader {
        private final String text;
        private int pos;

        TypeNameReader(String text) {
            // Null reads as empty text, which fails at the first identifier, so read gives null.
            this.text = text == null ? "" : text;
        }

        TypeRef read() {
            try {
                TypeRef typeRef = readType();
                skipSpaces();
                // Leftover text such as "Foo Bar" makes the whole name invalid.
                return pos == text.length() ? typeRef : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        private TypeRef readType() {
            List<Identifier> names = new ArrayList<>();
            names.add(Identifiers.newIdentifier(readIdentifier()));
            while (consume('.')) {
                names.add(Identifiers.newIdentifier(readIdentifier()));
            }
            List<TypeRef> arguments = new ArrayList<>();
            if (consume('<')) {
                do {
                    // Each argument is a full type name, so "Map<String,List<Account>>" nests one
                    // level per bracket.
                    arguments.add(readType());
                } while (consume(','));
                if (!consume('>')) {
                    throw new IllegalArgumentException(text);
                }
            }
            TypeRef typeRef = TypeRefs.newClassTypeRef(names, arguments);
            // Each "[]" wraps once, so "Foo[][]" is an array of arrays of Foo.
            while (consume('[')) {
                if (!consume(']')) {
                    throw new IllegalArgumentException(text);
                }
                typeRef = TypeRefs.newArrayTypeRef(typeRef);
            }
            return typeRef;
        }

        private String readIdentifier() {
            skipSpaces();
            int start = pos;
            while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException(text);
            }
            return text.substring(start, pos);
        }

        private boolean consume(char c) {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
