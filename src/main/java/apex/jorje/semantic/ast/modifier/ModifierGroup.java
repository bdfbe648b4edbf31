/*
 * Holds one declaration's keyword modifiers and annotations as immutable lists, assembled through
 * the mutable Builder. The Builder takes either ModifierTypeInfo constants, which get no location,
 * or parsed modifiers. DeclaredModifier maps each parsed modifier to its ModifierTypeInfos
 * constant, or to an unresolved Annotation. The queries has, not, none and get all compare types
 * through isSame. resolve returns a group whose annotations have been passed through
 * Annotations.resolve. copy and build move lists between group and builder by copying them, so
 * neither side changes the other afterwards.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The keyword modifiers and the annotations of one declaration, immutable. Keyword modifiers are
 * matched by type; annotations by their standard annotation type, or by name ignoring case while
 * they are unresolved.
 */
public final class ModifierGroup {
    private final ImmutableList<Modifier> modifiers;
    private final ImmutableList<Annotation> annotations;

    /**
     * ImmutableList.copyOf snapshots the lists and rejects null elements. It also materializes the
     * lazy Lists.transform view that resolve passes in.
     */
    private ModifierGroup(List<Modifier> modifiers, List<Annotation> annotations) {
        this.modifiers = ImmutableList.copyOf(modifiers);
        this.annotations = ImmutableList.copyOf(annotations);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The keyword modifiers, in the order they were written.
     */
    public List<Modifier> getModifiers() {
        return modifiers;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    /**
     * Annotation types are found through get, which also matches unresolved annotations by name.
     * Every other type is looked for only among the keyword modifiers.
     */
    public boolean has(ModifierOrAnnotationTypeInfo type) {
        if (type instanceof StandardAnnotationTypeInfo) {
            return get((StandardAnnotationTypeInfo) type) != null;
        }
        for (Modifier modifier : modifiers) {
            if (isSame(modifier.getType(), type)) {
                return true;
            }
        }
        return false;
    }

    public boolean not(ModifierOrAnnotationTypeInfo type) {
        return !has(type);
    }

    /**
     * True when none of the given modifiers or annotations is present.
     */
    public boolean none(ModifierOrAnnotationTypeInfo... types) {
        // With no types given, the loop never runs and the result is true.
        for (ModifierOrAnnotationTypeInfo type : types) {
            if (has(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first annotation of the given type, or null.
     */
    public Annotation get(StandardAnnotationTypeInfo type) {
        // The scan is in written order, so with repeated annotations the first one wins.
        // Annotations whose name denotes no standard type give null from find and are skipped.
        for (Annotation annotation : annotations) {
            StandardAnnotationTypeInfo annotationType = Annotations.find(annotation);
            if (annotationType != null && isSame(annotationType, type)) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * A test class or method: the testMethod keyword or the IsTest annotation.
     */
    public boolean isTest() {
        // The group counts as a test declaration if either marker is present; the two checks are
        // independent.
        return has(ModifierTypeInfos.TEST_METHOD) || has(AnnotationTypeInfos.IS_TEST);
    }

    /**
     * A builder holding the same modifiers and annotations.
     */
    public Builder copy() {
        // The builder starts with fresh lists and addAll copies the elements in, so edits to the
        // builder never reach this immutable group.
        Builder builder = builder();
        builder.modifiers.addAll(modifiers);
        builder.annotations.addAll(annotations);
        return builder;
    }

    /**
     * The group with every annotation resolved; this group when they all are.
     */
    public ModifierGroup resolve() {
        // An empty group, or one whose annotations are all resolved, yields this same instance
        // instead of a new group.
        boolean resolved = true;
        for (Annotation annotation : annotations) {
            resolved &= annotation.isResolved();
        }
        // The transform view is copied by the constructor, so Annotations.resolve runs exactly
        // once per annotation here. Annotations that are already resolved come back unchanged.
        return resolved ? this : new ModifierGroup(modifiers, Lists.transform(annotations, Annotations::resolve));
    }

    private static boolean isSame(ModifierOrAnnotationTypeInfo a, ModifierOrAnnotationTypeInfo b) {
        // Identical objects match at once. Otherwise the two must have the same runtime class and
        // the same Apex name ignoring case, so a modifier and an annotation sharing a name still
        // differ by class.
        return a == b || (a.getClass() == b.getClass() && a.getApexName().equalsIgnoreCase(b.getApexName()));
    }

    @Override
    public String toString() {
        // Annotations are shown by name only, which keeps the output short for both resolved and
        // unresolved ones.
        return MoreObjects.toStringHelper(this)
            .add("modifiers", modifiers)
            .add("annotations", Lists.transform(annotations, Annotation::getName))
            .toString();
    }

    /**
     * The builder is mutable, and each add method returns it for chaining. Order of addition is
     * kept in both lists. It can keep being used after build, because build only snapshots it.
     */
    public static final class Builder {
        private final List<Modifier> modifiers = Lists.newArrayList();
        private final List<Annotation> annotations = Lists.newArrayList();

        private Builder() {
        }

        /**
         * The varargs are copied through ImmutableList.copyOf, so a null entry fails here with an
         * exception.
         */
        public Builder addModifiers(ModifierTypeInfo... types) {
            return addModifierTypes(ImmutableList.copyOf(types));
        }

        public Builder addModifierTypes(List<ModifierTypeInfo> types) {
            for (ModifierTypeInfo type : types) {
                // These modifiers were not written in source, so they get Locations.NONE, and
                // ModifierNode.earlier ignores them when it finds the node's position.
                modifiers.add(new Modifier(type, Locations.NONE));
            }
            return this;
        }

        /**
         * Adds the modifiers of a declaration as parsed: keywords with their locations, and
         * annotations unresolved.
         */
        public Builder addModifiers(List<apex.jorje.data.ast.Modifier> declared) {
            for (apex.jorje.data.ast.Modifier modifier : declared) {
                // Each parsed modifier is dispatched by its variant to one _case of
                // DeclaredModifier, which adds it to this builder.
                modifier.match(new DeclaredModifier(this));
            }
            return this;
        }

        private Builder addModifier(Modifier modifier) {
            modifiers.add(modifier);
            return this;
        }

        public Builder addAnnotation(Annotation annotation) {
            annotations.add(annotation);
            return this;
        }

        public Builder addAnnotationAndResolve(apex.jorje.data.ast.Modifier.Annotation annotation) {
            // Unlike addModifiers, this resolves the annotation right away. If its name is
            // unknown, it is added unresolved.
            return addAnnotation(Annotations.resolve(new Annotation(annotation)));
        }

        /**
         * The keyword modifiers added so far.
         */
        public List<Modifier> getModifiers() {
            // A copy is returned, so callers can read the modifiers without changing the builder.
            return ImmutableList.copyOf(modifiers);
        }

        public ModifierGroup build() {
            return new ModifierGroup(modifiers, annotations);
        }
    }

    /**
     * Adds one parsed modifier to a builder.
     */
    private static final class DeclaredModifier implements apex.jorje.data.ast.Modifier.MatchBlock<Builder> {
        /**
         * Every _case returns this same builder, so the result of match is the builder itself, and
         * addModifiers ignores it.
         */
        private final Builder builder;

        DeclaredModifier(Builder builder) {
            this.builder = builder;
        }

        private Builder add(ModifierTypeInfo type, Location loc) {
            return builder.addModifier(new Modifier(type, loc));
        }

        /**
         * The keyword cases differ only in the ModifierTypeInfos constant they add. Because each
         * maps to a single constant, ModifierNode can spot repeated keywords by identity.
         */
        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.PublicModifier x) {
            return add(ModifierTypeInfos.PUBLIC, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.PrivateModifier x) {
            return add(ModifierTypeInfos.PRIVATE, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.ProtectedModifier x) {
            return add(ModifierTypeInfos.PROTECTED, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.GlobalModifier x) {
            return add(ModifierTypeInfos.GLOBAL, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.StaticModifier x) {
            return add(ModifierTypeInfos.STATIC, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.FinalModifier x) {
            return add(ModifierTypeInfos.FINAL, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.AbstractModifier x) {
            return add(ModifierTypeInfos.ABSTRACT, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.VirtualModifier x) {
            return add(ModifierTypeInfos.VIRTUAL, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.OverrideModifier x) {
            return add(ModifierTypeInfos.OVERRIDE, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.TransientModifier x) {
            return add(ModifierTypeInfos.TRANSIENT, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.TestMethodModifier x) {
            return add(ModifierTypeInfos.TEST_METHOD, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.WebServiceModifier x) {
            return add(ModifierTypeInfos.WEB_SERVICE, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.WithSharingModifier x) {
            return add(ModifierTypeInfos.WITH_SHARING, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.WithoutSharingModifier x) {
            return add(ModifierTypeInfos.WITHOUT_SHARING, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.InheritedSharingModifier x) {
            return add(ModifierTypeInfos.INHERITED_SHARING, x.loc);
        }

        @Override
        public Builder _case(apex.jorje.data.ast.Modifier.Annotation x) {
            // Parsed annotations are added unresolved, without a lookup; ModifierNode resolves the
            // whole group right after build.
            return builder.addAnnotation(new Annotation(x));
        }
    }
}
