package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.Version;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Factories of the structural rules that modifier and annotation rule groups are built from. A
 * rule reports at the declaration's modifiers, naming the checked modifier.
 */
public final class AnnotationRules {
    private AnnotationRules() {
    }

    /**
     * Only trusted code, or code compiled with internal access, may use the modifier.
     */
    public static AnnotationRule internalVisible() {
        // Passes when either the code unit is trusted or the access evaluator grants internal
        // access. It reports only when neither holds.
        return (context, modifiers, modifier) -> {
            AccessEvaluator accessEvaluator = context.getSymbols().getAccessEvaluator();
            if (!context.getDefiningType().getCodeUnitDetails().isTrusted() && !accessEvaluator.hasInternalSfdc()) {
                context.addError(I18nSupport.getLabel("annotation.internal.only", name(modifier)));
            }
        };
    }

    /**
     * The declaration kind must be one of those listed, so with no kinds listed every use is an
     * error. The message shows the kind through Element.toString, for example "method".
     */
    public static AnnotationRule allowedElements(Element... elements) {
        Set<Element> allowed = Sets.immutableEnumSet(Arrays.asList(elements));
        return (context, modifiers, modifier) -> {
            if (!allowed.contains(context.getElement())) {
                context.addError(I18nSupport.getLabel("annotation.not.allowed.on", name(modifier), context.getElement()));
            }
        };
    }

    /**
     * Applies the rule only on the given kinds of declaration.
     */
    public static AnnotationRule elementSpecific(AnnotationRule rule, Element... elements) {
        // With no kinds listed, the wrapped rule never runs.
        Set<Element> applicable = Sets.immutableEnumSet(Arrays.asList(elements));
        return (context, modifiers, modifier) -> {
            if (applicable.contains(context.getElement())) {
                rule.validate(context, modifiers, modifier);
            }
        };
    }

    /**
     * Each listed modifier or annotation present alongside the checked one is an error.
     */
    public static AnnotationRule disallowedModifiers(ModifierOrAnnotationTypeInfo... disallowed) {
        // One error per listed modifier that is present, so two conflicts give two errors.
        List<ModifierOrAnnotationTypeInfo> types = ImmutableList.copyOf(disallowed);
        return (context, modifiers, modifier) -> {
            for (ModifierOrAnnotationTypeInfo type : types) {
                if (modifiers.has(type)) {
                    context.addError(I18nSupport.getLabel("modifier.not.allowed.with", name(modifier), name(type)));
                }
            }
        };
    }

    /**
     * Each listed modifier or annotation must be present.
     */
    public static AnnotationRule requiredModifiers(ModifierOrAnnotationTypeInfo... required) {
        // One error per missing modifier, as in disallowedModifiers.
        List<ModifierOrAnnotationTypeInfo> types = ImmutableList.copyOf(required);
        return (context, modifiers, modifier) -> {
            for (ModifierOrAnnotationTypeInfo type : types) {
                if (modifiers.not(type)) {
                    context.addError(I18nSupport.getLabel("modifier.required", name(modifier), name(type)));
                }
            }
        };
    }

    /**
     * At least one of the listed modifiers or annotations must be present.
     */
    public static AnnotationRule requiredAnyModifier(ModifierOrAnnotationTypeInfo... required) {
        List<ModifierOrAnnotationTypeInfo> types = ImmutableList.copyOf(required);
        // The names are joined once, when the rule is made, for example "a, b", and reused in
        // every message.
        String names = types.stream().map(AnnotationRules::name).collect(Collectors.joining(", "));
        return (context, modifiers, modifier) -> {
            if (modifiers.none(required)) {
                context.addError(I18nSupport.getLabel("modifier.required.any", name(modifier), names));
            }
        };
    }

    /**
     * The complement of minVersioned: a code version equal to the given one passes here and counts
     * as reached there.
     */
    public static AnnotationRule minVersion(Version version) {
        return (context, modifiers, modifier) -> {
            if (context.getVersion().isLessThan(version)) {
                context.addError(I18nSupport.getLabel("annotation.min.version", name(modifier), version.getExternal()));
            }
        };
    }

    /**
     * Applies the rule only when the code version is at least the given one.
     */
    public static AnnotationRule minVersioned(AnnotationRule rule, Version version) {
        return (context, modifiers, modifier) -> {
            if (!context.getVersion().isLessThan(version)) {
                rule.validate(context, modifiers, modifier);
            }
        };
    }

    /**
     * Applies the rule to the modifiers of the type the declaration sits in.
     */
    public static AnnotationRule definingType(AnnotationRule rule) {
        // Only the modifier set is swapped. Errors still go to the declaration's modifiers, and
        // messages name the checked modifier.
        return (context, modifiers, modifier) -> rule.validate(context, context.getDefiningType().getModifiers(), modifier);
    }

    /**
     * Applies the rule to the modifiers of the type enclosing the defining type, if there is one.
     */
    public static AnnotationRule enclosingType(AnnotationRule rule) {
        return (context, modifiers, modifier) -> {
            // A top-level defining type has no enclosing type. The rule is then skipped and
            // nothing is reported.
            TypeInfo enclosingType = context.getDefiningType().getEnclosingType();
            if (enclosingType != null) {
                rule.validate(context, enclosingType.getModifiers(), modifier);
            }
        };
    }

    /**
     * The declaration must be, or sit in, a top-level type.
     */
    public static AnnotationRule requiredTopLevel() {
        // For a type declaration the defining type is the type itself, so this rejects inner types
        // as well as members of inner types.
        return (context, modifiers, modifier) -> {
            if (context.getDefiningType().getEnclosingType() != null) {
                context.addError(I18nSupport.getLabel("annotation.top.level.only", name(modifier)));
            }
        };
    }

    /**
     * The declaration must sit in a type of the given kind.
     */
    public static AnnotationRule requiredDefiningType(UnitType unitType) {
        return (context, modifiers, modifier) -> {
            if (context.getDefiningType().getUnitType() != unitType) {
                // The kind is shown in lower case, for example "enum" for UnitType.ENUM.
                context.addError(I18nSupport.getLabel("annotation.defining.type", name(modifier), unitType.name().toLowerCase(Locale.ROOT)));
            }
        };
    }

    static String name(ModifierOrAnnotationTypeInfo modifier) {
        return modifier.getApexName();
    }
}
