/*
 * Turns the type references in member signatures into types. void is recognized by its name; any
 * other reference is looked up relative to the referencing type. A failed lookup is reported at
 * the reference's location and replaced by the unresolved placeholder, so callers can carry on.
 */
package apex.jorje.semantic.ast.member;

import apex.jorje.data.Locations;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfoFactory;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;

/**
 * Resolves the types written in member signatures, reporting the ones that don't resolve.
 */
final class MemberTypes {
    private MemberTypes() {
    }

    static boolean isVoid(TypeRef typeRef) {
        // Only a single name with no type arguments matches, ignoring case: VOID and void count,
        // while a qualified or generic name does not.
        return typeRef.getNames().size() == 1 && typeRef.getTypeArguments().isEmpty()
            && "void".equalsIgnoreCase(typeRef.getNames().get(0).getValue());
    }

    /**
     * The resolved type, or the unresolved placeholder after an error at the type reference.
     */
    static TypeInfo resolve(SymbolResolver symbols, Errors errors, TypeInfo referencingType, TypeRef typeRef) {
        if (isVoid(typeRef)) {
            return TypeInfos.VOID;
        }
        TypeInfo type = symbols.lookupTypeInfo(referencingType, typeRef);
        // A missing type and a found but unresolved one are reported the same way.
        if (type == null || !type.isResolved()) {
            errors.markInvalid(new SemanticException(Locations.from(typeRef),
                I18nSupport.getLabel("invalid.unresolved.type", name(typeRef))));
            return UnresolvedTypeInfoFactory.get();
        }
        return type;
    }

    static String name(TypeRef typeRef) {
        // The reference is printed back in standard form for use in error messages.
        return PrinterUtil.get().getFactory().typeRefPrinter().print(typeRef, PrintContexts.standard());
    }
}
