/*
 * Wraps the ModifierGroup of one declaration. The group is built from the parsed modifiers and
 * resolved as soon as the node is created. The node's location is the earliest real location among
 * its keywords and annotations, and Locations.NONE when none has one. The first validation pass
 * writes its errors into Errors, and the second pass reads them back through isInvalid, so the
 * annotation-rule pass depends on running after the keyword pass. Traversal visits the annotations
 * as children, and emit writes nothing.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.property.rule.AnnotationPropertyRuleGroup;
import apex.jorje.semantic.ast.modifier.rule.AnnotationContext;
import apex.jorje.semantic.ast.modifier.rule.AnnotationRuleGroup;
import apex.jorje.semantic.ast.modifier.rule.WebServiceContextRule;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The node of a declaration's modifiers and annotations. Validation has two parts: the checks of
 * the modifiers among themselves ({@link #validate(SymbolResolver, ValidationScope)}), and the
 * rules of each annotation against the declaration, which its owner runs with the context that
 * carries the declaration's symbol ({@link #validate(AnnotationContext)}).
 */
public class ModifierNode implements AstNode {
    /**
     * At most one of these may be present; more are reported together in a single error.
     */
    private static final List<ModifierTypeInfo> ACCESS = ImmutableList.of(
        ModifierTypeInfos.GLOBAL, ModifierTypeInfos.PUBLIC, ModifierTypeInfos.PROTECTED, ModifierTypeInfos.PRIVATE);
    private static final List<ModifierTypeInfo> SHARING = ImmutableList.of(
        ModifierTypeInfos.WITH_SHARING, ModifierTypeInfos.WITHOUT_SHARING, ModifierTypeInfos.INHERITED_SHARING);
    /**
     * Each pair is checked on its own, so abstract, virtual and final written together give three
     * conflict errors, one for each pair.
     */
    private static final List<List<ModifierTypeInfo>> CONFLICTS = ImmutableList.of(
        ImmutableList.of(ModifierTypeInfos.ABSTRACT, ModifierTypeInfos.VIRTUAL),
        ImmutableList.of(ModifierTypeInfos.ABSTRACT, ModifierTypeInfos.FINAL),
        ImmutableList.of(ModifierTypeInfos.ABSTRACT, ModifierTypeInfos.STATIC),
        ImmutableList.of(ModifierTypeInfos.VIRTUAL, ModifierTypeInfos.FINAL));

    private final AstNode owner;
    private final ModifierGroup modifiers;
    private final Location loc;

    public ModifierNode(AstNode owner, List<apex.jorje.data.ast.Modifier> declared) {
        this.owner = Preconditions.checkNotNull(owner);
        // Resolving here means the annotations already carry their types when either validation
        // pass runs.
        this.modifiers = ModifierGroup.builder().addModifiers(declared).build().resolve();
        this.loc = firstLocation(modifiers);
    }

    /**
     * Keywords are scanned before annotations, and the search starts from Locations.NONE, which
     * stays the result when nothing has a real location.
     */
    private static Location firstLocation(ModifierGroup modifiers) {
        Location first = Locations.NONE;
        for (Modifier modifier : modifiers.getModifiers()) {
            first = earlier(first, modifier.getLoc());
        }
        for (Annotation annotation : modifiers.getAnnotations()) {
            first = earlier(first, annotation.getLoc());
        }
        return first;
    }

    private static Location earlier(Location current, Location candidate) {
        if (!Locations.isReal(candidate)) {
            return current;
        }
        // A real candidate replaces NONE. After that, only a strictly smaller start index wins.
        // For example, keywords at indexes 10 and 3 give 3, and on a tie the item seen first is
        // kept.
        return !Locations.isReal(current) || candidate.getStartIndex() < current.getStartIndex() ? candidate : current;
    }

    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public TypeInfo getDefiningType() {
        // The modifiers have no type of their own, so the answer comes from the declaration that
        // owns them.
        return owner.getDefiningType();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // Annotations are traversed only when the visitor accepts this node, but visitEnd is
        // always called.
        if (visitor.visit(this, scope)) {
            for (Annotation annotation : modifiers.getAnnotations()) {
                annotation.traverse(visitor, scope);
            }
        }
        visitor.visitEnd(this, scope);
    }

    /**
     * Reports repeated or conflicting keywords, more than one access or sharing modifier, and
     * unknown, malformed or repeated annotations.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        Errors errors = scope.getErrors();
        // Types are compared by identity, which works because DeclaredModifier adds a single
        // constant per keyword. For example, "static static static" reports two duplicates.
        Set<ModifierTypeInfo> seen = Sets.newIdentityHashSet();
        for (Modifier modifier : modifiers.getModifiers()) {
            if (!seen.add(modifier.getType())) {
                errors.markInvalid(this, I18nSupport.getLabel("modifier.duplicate", name(modifier.getType())));
            }
        }
        // These checks go through has, so "public public" counts once here and is reported only as
        // a duplicate.
        checkAtMostOne(errors, ACCESS, "modifier.access.multiple");
        checkAtMostOne(errors, SHARING, "modifier.sharing.multiple");
        for (List<ModifierTypeInfo> conflict : CONFLICTS) {
            if (modifiers.has(conflict.get(0)) && modifiers.has(conflict.get(1))) {
                errors.markInvalid(this, I18nSupport.getLabel("modifier.conflict", name(conflict.get(0)), name(conflict.get(1))));
            }
        }
        // Only resolved annotations take part in the duplicate check. Each repeat after the first
        // is marked on that annotation's own node.
        Set<StandardAnnotationTypeInfo> annotationTypes = Sets.newIdentityHashSet();
        for (Annotation annotation : modifiers.getAnnotations()) {
            // Each annotation's own checks run first. The second pass later skips any annotation
            // they marked invalid.
            annotation.validate(errors);
            if (annotation.isResolved() && !annotationTypes.add(annotation.getType())) {
                errors.markInvalid(annotation, I18nSupport.getLabel("annotation.duplicate", annotation.getType().getApexName()));
            }
        }
    }

    private void checkAtMostOne(Errors errors, List<ModifierTypeInfo> exclusive, String label) {
        // Present types are listed in the constant's order and joined with ", ", so global and
        // private together give "global, private".
        List<ModifierTypeInfo> present = exclusive.stream().filter(modifiers::has).collect(Collectors.toList());
        if (present.size() > 1) {
            errors.markInvalid(this, I18nSupport.getLabel(label, present.stream().map(ModifierNode::name).collect(Collectors.joining(", "))));
        }
    }

    private static String name(ModifierTypeInfo type) {
        return type.getApexName();
    }

    /**
     * Runs the rule group of each known annotation that passed its own checks, then the rules of
     * its properties, and the signature check of the webService keyword.
     */
    public void validate(AnnotationContext context) {
        Errors errors = context.getErrors();
        for (Annotation annotation : modifiers.getAnnotations()) {
            // Unresolved annotations, and annotations marked invalid in the first pass, get no
            // rule checks.
            if (!annotation.isResolved() || errors.isInvalid(annotation)) {
                continue;
            }
            // The error count is taken before the rule group runs. If the group adds any error,
            // the property rules of that annotation are skipped.
            int errorCount = errors.get().size();
            AnnotationRuleGroup ruleGroup = annotation.getType().getRuleGroup();
            if (ruleGroup != null) {
                ruleGroup.validate(context, modifiers);
            }
            if (errors.get().size() != errorCount) {
                continue;
            }
            for (AnnotationParameter parameter : annotation.getParameters()) {
                // Property rules run only for bound parameters that are not marked invalid and
                // whose value fits the property type. For example, a BOOLEAN property holding
                // "yes" is skipped.
                if (parameter.getProperty() != null && !errors.isInvalid(parameter)
                    && parameter.hasValueOfType(parameter.getProperty().getType())) {
                    AnnotationPropertyRuleGroup propertyRules = parameter.getProperty().getRules();
                    if (propertyRules != null) {
                        propertyRules.validate(context, parameter);
                    }
                }
            }
        }
        // The webService check depends only on the keyword, so it runs whatever the annotations'
        // results were.
        if (modifiers.has(ModifierTypeInfos.WEB_SERVICE)) {
            WebServiceContextRule.get().validate(context, modifiers);
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Nothing to write: the member that owns the modifiers writes them as its access flags.
    }
}
