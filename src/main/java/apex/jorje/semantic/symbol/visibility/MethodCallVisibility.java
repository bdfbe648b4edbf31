/*
 * Decides whether a resolved method may be called from the referencing type by running five
 * independent rules over the method's modifiers and its defining type. Every rule runs even after
 * one fails, so a caller can report all reasons at once, and the messages follow the fixed order
 * of the checks.
 */
package apex.jorje.semantic.symbol.visibility;

import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Runs the visibility checks of a resolved method call and gives one message per failed check;
 * an empty list means the call may be made.
 */
public final class MethodCallVisibility {
    private MethodCallVisibility() {
    }

    public static List<String> calculate(TypeInfo referencingType,
                                         AccessEvaluator accessEvaluator,
                                         Visibility.ReferencedFromTestMethod referencedFromTestMethod,
                                         MethodInfo method) {
        // The rules judge the method's defining type, whose modifiers several checks combine with
        // the method's own.
        TypeInfo definingType = method.getDefiningType();
        ModifierGroup modifiers = method.getModifiers();
        ImmutableList.Builder<String> errors = ImmutableList.builder();

        if (!Visibility.isMemberVisibleThroughModifiers(accessEvaluator, referencingType, definingType, modifiers, referencedFromTestMethod)) {
            // The method itself is the label argument, so the message text names it.
            errors.add(I18nSupport.getLabel("method.not.visible", method));
        }
        if (!VisibilityUtil.isMemberSfdcOnlyVisible(accessEvaluator, referencingType, definingType, modifiers, method.getJavaSfdcOnlyAnnotation())) {
            errors.add(I18nSupport.getLabel("method.internal.only", method));
        }
        if (!VisibilityUtil.isMethodPrivateApiVisible(accessEvaluator, modifiers, definingType.getModifiers())) {
            errors.add(I18nSupport.getLabel("method.requires.private.api", method));
        }
        if (!VisibilityUtil.isMethodAllowCertifiedApexVisible(referencingType, accessEvaluator, modifiers, definingType.getModifiers())) {
            errors.add(I18nSupport.getLabel("method.requires.certified.apex", method));
        }
        // Unlike the checks above, this one also takes the method's source location.
        if (!PackageVersionVisibility.isPackageVersionVisible(accessEvaluator, referencingType, definingType, method.getLoc())) {
            errors.add(I18nSupport.getLabel("method.not.in.package.version", method));
        }
        // Returns an immutable list, empty when all five checks pass.
        return errors.build();
    }
}
