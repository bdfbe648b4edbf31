package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Identifier;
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
        // A null reference or type reports nothing for the whole subtree.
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
        // The outer names are reported before the arguments, which keeps the order promised above.
        processTypeUsageSite(typeRef.getNames(), typeInfo, processor);
        List<TypeRef> argumentRefs = typeRef.getTypeArguments();
        // Arguments are paired by position only when the counts agree. On a mismatch every
        // argument is skipped, but the outer name has already been reported.
        if (argumentRefs.size() == typeArguments.size()) {
            for (int i = 0; i < argumentRefs.size(); i++) {
                processTypeUsageSite(argumentRefs.get(i), typeArguments.get(i), processor);
            }
        }
    }

    /**
     * Reports each name of a dotted type name at its own location: the last name as the type, each
     * one before it as the type that encloses the next, e.g. Outer for Outer.Inner. Names before a
     * top-level type (a namespace) are not reported. A generic type is reported as its root type,
     * e.g. List for List&lt;Foo&gt;; unresolved types are not reported.
     */
    public static void processTypeUsageSite(List<Identifier> names, TypeInfo typeInfo, TypeUsageSiteProcessor processor) {
        if (names == null || typeInfo == null || !typeInfo.isResolved()) {
            return;
        }
        // The root type is taken so that List<Foo> is reported as List and its enclosing types can
        // be walked.
        TypeInfo type = GenericTypeInfoUtil.getRootType(typeInfo);
        // The walk runs from the last name leftwards, one enclosing type per step. For
        // ns.Outer.Inner it reports Inner, then Outer. It stops when Outer has no enclosing type,
        // so ns is never reported.
        for (int i = names.size() - 1; i >= 0 && type != null; i--, type = type.getEnclosingType()) {
            // refName is the written prefix up to and including this name, e.g. "ns.Outer" for
            // Outer.
            String refName = names.subList(0, i + 1).stream().map(Identifier::getValue).collect(Collectors.joining("."));
            processor.processSite(refName, type, names.get(i).getLoc());
        }
    }
}
