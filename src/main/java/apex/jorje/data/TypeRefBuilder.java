package apex.jorje.data;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Builds a {@link TypeRef} from a type name as Apex writes it, e.g. {@code Outer.Inner},
 * {@code Map<String, List<Account>>} or {@code Foo[]}. Every identifier is synthetic, at
 * {@link Locations#NONE}.
 */
public final class TypeRefBuilder {
    /**
     * Spaces around each part are dropped, so "Outer . Inner" gives the parts Outer and Inner.
     */
    private static final Splitter DOT = Splitter.on('.').trimResults();

    private final String typeName;

    private TypeRefBuilder(String typeName) {
        this.typeName = typeName;
    }

    public static TypeRef type(String typeName) {
        return withNames(typeName).build();
    }

    public static TypeRefBuilder withNames(String typeName) {
        return new TypeRefBuilder(typeName);
    }

    /**
     * @throws IllegalArgumentException if the name is empty or its brackets do not pair up
     */
    public TypeRef build() {
        // Trimmed first, so surrounding space does not reach the bracket checks.
        return parse(typeName.trim());
    }

    private static TypeRef parse(String name) {
        Preconditions.checkArgument(!name.isEmpty(), "empty type name");
        // A trailing [] makes an array of whatever precedes it, so List<String>[] holds a List.
        if (name.endsWith("[]")) {
            // One trailing [] is peeled per call, so Foo[][] is an array of an array of Foo.
            return TypeRefs.newArrayTypeRef(parse(name.substring(0, name.length() - 2).trim()));
        }
        // The first < opens the outer arguments: Map<String, List<Account>> gives Map with
        // "String, List<Account>".
        int open = name.indexOf('<');
        if (open < 0) {
            // A plain name gets an empty argument list.
            return TypeRefs.newClassTypeRef(names(name), ImmutableList.of());
        }
        // Text after the closing > other than [] is refused, as in List<String>x.
        Preconditions.checkArgument(name.endsWith(">"), "unbalanced type arguments in %s", name);
        return TypeRefs.newClassTypeRef(
                names(name.substring(0, open).trim()),
                typeArguments(name.substring(open + 1, name.length() - 1), name));
    }

    private static List<Identifier> names(String dottedName) {
        ImmutableList.Builder<Identifier> names = ImmutableList.builder();
        for (String part : DOT.split(dottedName)) {
            // A leading, trailing or doubled dot leaves an empty part, as in "Outer..Inner", and
            // is refused.
            Preconditions.checkArgument(!part.isEmpty(), "empty name part in %s", dottedName);
            names.add(Identifiers.newIdentifier(part));
        }
        return names.build();
    }

    /**
     * Splits the text between the outer angle brackets at the commas that are not nested inside
     * another argument's brackets: {@code String, List<Account>} gives two arguments.
     */
    private static List<TypeRef> typeArguments(String arguments, String name) {
        ImmutableList.Builder<TypeRef> result = ImmutableList.builder();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < arguments.length(); i++) {
            char c = arguments.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
                // A > with no open < before it, as in "String>, Integer<", is caught here rather
                // than at the end.
                Preconditions.checkArgument(depth >= 0, "unbalanced type arguments in %s", name);
            } else if (c == ',' && depth == 0) {
                // Each argument is parsed in full, so nested arguments and arrays recurse.
                result.add(parse(arguments.substring(start, i).trim()));
                start = i + 1;
            }
        }
        // A < left open, as in Map<List<String, X>, is refused before the last argument is parsed.
        Preconditions.checkArgument(depth == 0, "unbalanced type arguments in %s", name);
        // The text after the last top-level comma is the final argument; Map<String,> and Foo<>
        // fail the empty-name check.
        return result.add(parse(arguments.substring(start).trim())).build();
    }
}
