package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Identifier;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Walks a written type reference together with the type it resolved to, and reports every type
 * name in it. The outer name comes first, then its type arguments, left to right and depth first:
 * {@code Map<String, List<Foo>>} reports Map, String, List and Foo.
 */
public final class TypeUsageSiteUtil {

    private TypeUsageSiteUtil() {
    }

    public static void processTypeUsageSite(TypeRef typeRef, TypeInfo typeInfo, TypeUsageSiteProcessor processor) {
        if (typeRef == null || typeInfo == null) {
            return;
        }
        List<TypeInfo> typeArguments = typeInfo.getTypeArguments();
        if (typeRef instanceof TypeRefs.ArrayTypeRef) {
            // Foo[] stands for List<Foo>: only the element name is written.
            if (typeRef.getTypeArguments().size() == 1 && typeArguments.size() == 1) {
                processTypeUsageSite(typeRef.getTypeArguments().get(0), typeArguments.get(0), processor);
            }
            return;
        }
        processTypeUsageSite(typeRef.getNames(), typeInfo, processor);
        List<TypeRef> argumentRefs = typeRef.getTypeArguments();
        if (argumentRefs.size() == typeArguments.size()) {
            for (int i = 0; i < argumentRefs.size(); i++) {
                processTypeUsageSite(argumentRefs.get(i), typeArguments.get(i), processor);
            }
        }
    }

    /**
     * Reports a dotted type name, located from its first to its last identifier. A generic type is
     * reported as its root type, e.g. List for List&lt;Foo&gt;; unresolved types are not reported.
     */
    public static void processTypeUsageSite(List<Identifier> names, TypeInfo typeInfo, TypeUsageSiteProcessor processor) {
        if (names == null || names.isEmpty() || typeInfo == null || !typeInfo.isResolved()) {
            return;
        }
        String refName = names.stream().map(Identifier::getValue).collect(Collectors.joining("."));
        processor.processSite(refName, GenericTypeInfoUtil.getRootType(typeInfo), Locations.from(names));
    }
}
