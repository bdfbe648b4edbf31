package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.symbol.resolver.Distance;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.visibility.Visibility;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;

import static apex.jorje.semantic.symbol.visibility.Visibility.ReferencedFromTestMethod.fromBoolean;

/**
 * Checks shared by the expressions that name a type or take values of a known type: resolving a
 * written type, with its "unknown type" and visibility errors, and the assignability of a value.
 */
final class ExpressionChecks {

    private ExpressionChecks() {
    }

    /**
     * The type the reference denotes from the node's defining type; null after an error located at
     * the reference when it does not resolve or is not visible there.
     */
    static TypeInfo resolveType(AstNode node, TypeRef typeRef, SymbolResolver symbols, ValidationScope scope) {
        // The lookup is made from the node's defining type, so names resolve as seen from the code
        // that writes them.
        TypeInfo type = symbols.lookupTypeInfo(node.getDefiningType(), typeRef);
        if (type == null || !type.isResolved()) {
            // The error sits at the written reference, and its text shows the reference as
            // written.
            markInvalid(node, Locations.from(typeRef), scope, I18nSupport.getLabel("invalid.unresolved.type", print(typeRef)));
            return null;
        }
        // Only types compiled from Apex source carry access modifiers worth checking.
        if (type.getCodeUnitDetails() != null && type.getCodeUnitDetails().isApexSourceBased()
                && !Visibility.isTypeVisible(symbols.getAccessEvaluator(), node.getDefiningType(), type,
                        fromBoolean(scope.isTestMethod()), Visibility.CheckGenericTypeArguments.YES)) {
            // Generic type arguments are checked too, so a hidden type inside List<...> also
            // fails. Whether the reference is in a test method is passed on because visibility
            // depends on it.
            markInvalid(node, Locations.from(typeRef), scope, I18nSupport.getLabel("type.not.visible", print(typeRef)));
            return null;
        }
        return type;
    }

    /**
     * Reports, on the value, that it cannot be assigned to the target type. True when it can.
     */
    static boolean checkAssignable(AstNode node, Expression value, TypeInfo targetType, ValidationScope scope) {
        // Assignability is judged from the node's defining type.
        if (Distance.get().canAssign(node.getDefiningType(), value.getType(), targetType)) {
            return true;
        }
        // The error sits at the value. The message gives the value's type first, then the target
        // type.
        markInvalid(node, value.getLoc(), scope,
                I18nSupport.getLabel("illegal.assignment", value.getType(), targetType));
        return false;
    }

    /** The reference as written, e.g. {@code Map<Id, Account>}. */
    static String print(TypeRef typeRef) {
        return PrinterUtil.get().getFactory().typeRefPrinter().print(typeRef, PrintContexts.standard());
    }

    /** Marks the node invalid with an error at the given place rather than at the node. */
    static void markInvalid(AstNode node, Location loc, ValidationScope scope, String message) {
        // The node is marked invalid without a message. The message travels in the exception,
        // which carries its own location.
        scope.getErrors().markInvalid(node);
        // When loc is not a real source location, the error falls back to the node's location.
        scope.getErrors().markInvalid(new SemanticException(Locations.isReal(loc) ? loc : node.getLoc(), message));
    }
}
