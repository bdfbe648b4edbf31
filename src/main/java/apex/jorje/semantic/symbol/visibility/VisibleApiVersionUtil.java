/*
 * Checks whether a member marked with the version annotation is visible from the referencing
 * type's code unit. It returns an empty Result on success and an error Result with a label message
 * otherwise. The optional bounds are read through getIntegerValue and compared with the
 * referencing unit's external API version.
 */
package apex.jorje.semantic.symbol.visibility;

import apex.common.base.Result;
import apex.common.base.VoidResult;
import apex.jorje.semantic.ast.modifier.Annotation;
import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * Checks @VisibleApiVersion: a member carrying it is only visible to code units whose API
 * version lies within its minApiVersion and maxApiVersion, both inclusive and both optional.
 * Trusted code sees every version.
 */
public final class VisibleApiVersionUtil {
    private VisibleApiVersionUtil() {
    }

    public static Result<Void> checkApiVisible(AccessEvaluator accessEvaluator,
                                               TypeInfo referencingType,
                                               String memberName,
                                               ModifierGroup memberModifiers,
                                               Member.Type memberType) {
        // A member without the annotation, or a reference from trusted code, succeeds before the
        // annotation or the code unit version is read.
        if (!memberModifiers.has(AnnotationTypeInfos.VISIBLE_API_VERSION)
                || VisibilityUtil.isApexTrusted(accessEvaluator, referencingType)) {
            return VoidResult.of();
        }
        Annotation annotation = memberModifiers.get(AnnotationTypeInfos.VISIBLE_API_VERSION);
        // The version is a double and the bounds are Integers, so each comparison widens the
        // bound; e.g. version 52.0 with min 50 and max 52 passes, while 53.0 fails on max.
        double version = referencingType.getCodeUnitDetails().getVersion().getExternal();
        Integer min = getIntegerValue(annotation, AnnotationTypeInfos.MIN_API_VERSION_NAME);
        Integer max = getIntegerValue(annotation, AnnotationTypeInfos.MAX_API_VERSION_NAME);
        // A missing bound leaves that side open; with both bounds null the member is visible at
        // any version.
        if ((min != null && version < min) || (max != null && version > max)) {
            // The label gets the member kind's message name as {0}, the member name as {1} and the
            // version as {2}.
            return VoidResult.error(I18nSupport.getLabel("member.not.visible.api.version",
                memberType.getNameForMessage(), memberName, version));
        }
        return VoidResult.of();
    }

    private static Integer getIntegerValue(Annotation annotation, String propertyName) {
        AnnotationParameter parameter = annotation.getParameter(propertyName);
        // An absent parameter gives null, which means no bound on that side.
        return parameter == null ? null : parameter.getIntegerValue();
    }
}
