/*
 * Builds and implements the validation rules that check one annotation parameter against a
 * constraint, such as an integer bound, a set of allowed strings, a version range, an org
 * permission, or the kind and type of the annotated element. Each rule declares the property value
 * types it accepts through getAllowedTypes and checks a single parameter in validate. Failures are
 * reported through the context, either against the parameter with markInvalid or against the
 * context or node with addError or addNodeError. Apart from their final configuration fields the
 * rules hold no state, so one instance can be reused across validations. The two visitors at the
 * bottom tell rules whether they run inside an annotation parameter context and fetch the field
 * behind a field context.
 */
package apex.jorje.semantic.ast.modifier.property.rule;

import apex.jorje.data.Locations;
import apex.jorje.parser.impl.ApexParser;
import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.property.utils.InvocableMethodIconNameUtil;
import apex.jorje.semantic.ast.modifier.rule.AnnotationContext;
import apex.jorje.semantic.ast.modifier.rule.AnnotationParameterContext;
import apex.jorje.semantic.ast.modifier.rule.Element;
import apex.jorje.semantic.ast.modifier.rule.FieldContext;
import apex.jorje.semantic.ast.modifier.rule.MethodContext;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.PlaceholderOrgPerm;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.AnnotationProperty;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.visitor.AnnotationContextVisitor;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.Version;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MoreMaps;
import com.google.common.collect.MoreSets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public final class AnnotationPropertyRules {
    /**
     * Holds every constant of AnnotationProperty.Type, so returning it from getAllowedTypes puts
     * no restriction on the parameter's value type.
     */
    public static final ImmutableSet<AnnotationProperty.Type> ALL_TYPES_ALLOWED = ImmutableSet.copyOf(AnnotationProperty.Type.values());

    /**
     * Never instantiated; rules are obtained only through the static factory methods.
     */
    private AnnotationPropertyRules() {
    }

    public static AnnotationPropertyRule lessThanOrEqual(int value) {
        return new LessThanOrEqual(value);
    }

    public static AnnotationPropertyRule greaterThanOrEqual(int value) {
        return new GreaterThanOrEqual(value);
    }

    /**
     * The strings are wrapped by MoreSets.toImmutableCaseInsensitiveSet, so whether a value
     * matches in ValidStrings depends on that set's comparison and not on String.equals.
     */
    public static AnnotationPropertyRule validStrings(Set<String> values) {
        return new ValidStrings(MoreSets.toImmutableCaseInsensitiveSet(values));
    }

    /**
     * Each map entry names a sibling parameter of the same annotation and the value that sibling
     * must hold whenever this property is checked.
     */
    public static AnnotationPropertyRule validSiblingParameters(Map<String, String> requiredSiblingParams) {
        return new ValidSiblingParametersRule(MoreMaps.toImmutableMap(requiredSiblingParams));
    }

    /**
     * Blocks only the one given string value when the org lacks the permission; any other value of
     * the property passes.
     */
    public static AnnotationPropertyRule permGuardedString(String value, PlaceholderOrgPerm orgPerm) {
        return new PermGuardedString(value, orgPerm);
    }

    /**
     * Guards the whole property behind the permission, except when the written value matches the
     * property's default.
     */
    public static AnnotationPropertyRule permGuarded(PlaceholderOrgPerm orgPerm) {
        return new PermGuardedProperty(orgPerm);
    }

    public static AnnotationPropertyRule minVersion(Version version) {
        return new MinVersion(version);
    }

    public static AnnotationPropertyRule maxVersion(Version version) {
        return new MaxVersion(version);
    }

    /**
     * Elements are kept in a linked set in the given order; at least one element is required, as
     * the constructor asserts.
     */
    public static AnnotationPropertyRule allowedElements(Element... elements) {
        return new AllowedElementsRule(MoreSets.newLinkedHashSet(elements));
    }

    public static AnnotationPropertyRule validApiVersion() {
        return new ValidApiVersion();
    }

    /**
     * The wrapped rule runs only when the gate returns false, so a gate returning true switches
     * the check off for that org.
     */
    public static AnnotationPropertyRule gatedRule(AnnotationPropertyRule rule, Predicate<AccessEvaluator> gate) {
        return new GatedRule(rule, gate);
    }

    public static AnnotationPropertyRule notAllowed() {
        return new NotAllowedRule();
    }

    /**
     * Returns a shared instance; this rule has no configuration, so one object serves every
     * caller.
     */
    public static AnnotationPropertyRule validConfigurationEditorName() {
        return InvocableMethodConfigurationEditorRule.get();
    }

    public static AnnotationPropertyRule validIconName() {
        return InvocableMethodIconNameRule.get();
    }

    public static AnnotationPropertyRule validateCapabilityType() {
        return InvocableMethodCapabilityTypeRule.get();
    }

    /**
     * The field's emit type must be one of the listed types; the comparison uses TypeInfo equality
     * through the set.
     */
    public static AnnotationPropertyRule allowedFieldEmitTypes(TypeInfo... types) {
        return new AllowedFieldEmitTypesRule(MoreSets.newLinkedHashSet(types));
    }

    public static AnnotationPropertyRule validateParameterValueDataTypeMatchesField() {
        return new ValidateParameterValueDataTypeMatchesFieldRule();
    }

    /**
     * Fields whose emit type is listed here may leave the parameter empty.
     */
    public static AnnotationPropertyRule parameterCannotBeEmpty(TypeInfo... typesToIgnore) {
        return new ValidateParameterValueNotEmptyRule(MoreSets.newLinkedHashSet(typesToIgnore));
    }

    // Implementations
    private static class MinVersion implements AnnotationPropertyRule {
        private final Version version;

        private MinVersion(Version version) {
            this.version = version;
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.copyOf(AnnotationProperty.Type.values());
        }

        /**
         * The minimum is inclusive: when the current version equals the minimum, the check passes,
         * and it fails only when the current version is strictly lower.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            Version current = context.getVersion();
            // Only parameters whose location Locations.isReal accepts are checked, so a parameter
            // without a real source location never fails this rule.
            if (Locations.isReal(parameter.getLoc()) && current.isLessThan(this.version)) {
                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.min.version", parameter.getProperty().getName(), parameter.getAnnotationType(), this.version.getExternal()));
            }

        }
    }

    private static class MaxVersion implements AnnotationPropertyRule {
        private final Version version;

        private MaxVersion(Version version) {
            this.version = version;
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.copyOf(AnnotationProperty.Type.values());
        }

        /**
         * The maximum is inclusive: the error is reported only when the current version is
         * strictly greater than the stored version.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            Version current = context.getVersion();
            if (Locations.isReal(parameter.getLoc()) && current.isGreaterThan(this.version)) {
                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.max.version", parameter.getProperty().getName(), parameter.getAnnotationType(), this.version.getExternal()));
            }

        }
    }

    private static class PermGuardedProperty implements AnnotationPropertyRule {
        private final PlaceholderOrgPerm orgPerm;

        private PermGuardedProperty(PlaceholderOrgPerm orgPerm) {
            this.orgPerm = orgPerm;
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.copyOf(AnnotationProperty.Type.values());
        }

        /**
         * Writing the default value explicitly needs no permission: the default for the current
         * version is turned into a string and compared exactly, case-sensitive, with the written
         * value. Any other value, or any value of a property without a default, goes on to the
         * permission check.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            if (parameter.getProperty().hasDefaultValue()) {
                // The default is looked up per version, so the same written value can skip the
                // check on one version and be checked on another.
                String defaultValue = parameter.getProperty().getDefaultValue().get(context.getVersion()).toString();
                String value = parameter.getValueAsString();
                if (Objects.equals(defaultValue, value)) {
                    return;
                }
            }

            if (!context.getSymbols().getAccessEvaluator().hasPermission(this.orgPerm)) {
                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.not.supported", parameter.getProperty().getName(), parameter.getAnnotationType()));
            }

        }
    }

    /**
     * Fixes the accepted value type to STRING for its subclasses; the method is final so a
     * subclass cannot widen it.
     */
    private abstract static class StringRule implements AnnotationPropertyRule {
        private StringRule() {
        }

        public final Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.of(AnnotationProperty.Type.STRING);
        }
    }

    private static class ValidStrings extends StringRule {
        private final Set<String> values;

        private ValidStrings(Set<String> values) {
            this.values = values;
        }

        /**
         * Fails whenever the parameter's string is not in the configured set; the offending value
         * is included in the message.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            String actual = parameter.getStringValue();
            if (!this.values.contains(actual)) {
                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.bad.string.value", parameter.getProperty().getName(), parameter.getAnnotationType(), actual));
            }

        }
    }

    private static class PermGuardedString extends StringRule {
        private final String value;
        private final PlaceholderOrgPerm orgPerm;

        private PermGuardedString(String value, PlaceholderOrgPerm orgPerm) {
            this.value = value;
            this.orgPerm = orgPerm;
        }

        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            String actual = parameter.getStringValue();
            // Both conditions must hold to fail: the permission is missing and the value equals
            // the guarded one ignoring case. For a guarded value "X", a written "x" is rejected
            // without the permission and accepted with it.
            if (!context.getSymbols().getAccessEvaluator().hasPermission(this.orgPerm) && this.value.equalsIgnoreCase(actual)) {
                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.invalid.perm.value", parameter.getProperty().getName(), parameter.getAnnotationType(), actual));
            }

        }
    }

    private static class ValidSiblingParametersRule implements AnnotationPropertyRule {
        private final Map<String, String> requiredSiblingParams;

        private ValidSiblingParametersRule(Map<String, String> requiredSiblingParams) {
            this.requiredSiblingParams = requiredSiblingParams;
        }

        public final Set<AnnotationProperty.Type> getAllowedTypes() {
            return ALL_TYPES_ALLOWED;
        }

        /**
         * Each required sibling is checked separately, so several bad siblings produce several
         * errors on this parameter. A missing sibling counts as a failure, and values are compared
         * case-insensitively on their string form.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            this.requiredSiblingParams.forEach((siblingName, expectedValue) -> {
                AnnotationParameter siblingValue = parameter.getAnnotation().getParameter(siblingName);
                if (siblingValue == null || !siblingValue.getValueAsString().equalsIgnoreCase(expectedValue)) {
                    context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.sibling.invalid.value", siblingName, parameter.getProperty().getName(), parameter.getAnnotationType()));
                }

            });
        }
    }

    /**
     * Holds the bound shared by the inclusive comparison rules and limits them to INTEGER values.
     */
    private abstract static class IntegerRule implements AnnotationPropertyRule {
        private final int value;

        private IntegerRule(int value) {
            this.value = value;
        }

        int getValue() {
            return this.value;
        }

        public final Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.of(AnnotationProperty.Type.INTEGER);
        }
    }

    private static class ValidApiVersion implements AnnotationPropertyRule {
        private ValidApiVersion() {
        }

        public final Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.of(AnnotationProperty.Type.INTEGER);
        }

        /**
         * The integer is read as an internal version number; when Version.fromInternal returns
         * null for it, the parameter is marked invalid with the number in the message.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            int actual = parameter.getIntegerValue();
            Version version = Version.fromInternal(actual);
            if (version == null) {
                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.invalid.api.version", parameter.getProperty().getName(), parameter.getAnnotationType(), actual));
            }

        }
    }

    private static class LessThanOrEqual extends IntegerRule {
        private LessThanOrEqual(int value) {
            super(value);
        }

        /**
         * The bound is inclusive: with a bound of 10, a value of 10 passes and 11 is reported with
         * both numbers in the message.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            int actual = parameter.getIntegerValue();
            if (actual > this.getValue()) {
                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.less.than.or.equal", parameter.getProperty().getName(), parameter.getAnnotationType(), this.getValue(), actual));
            }

        }
    }

    private static class GreaterThanOrEqual extends IntegerRule {
        private GreaterThanOrEqual(int value) {
            super(value);
        }

        /**
         * The bound is inclusive: with a bound of 1, a value of 1 passes and 0 is reported.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            int actual = parameter.getIntegerValue();
            if (actual < this.getValue()) {
                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.greater.than.or.equal", parameter.getProperty().getName(), parameter.getAnnotationType(), this.getValue(), actual));
            }

        }
    }

    private static class NotAllowedRule implements AnnotationPropertyRule {
        private NotAllowedRule() {
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ALL_TYPES_ALLOWED;
        }

        /**
         * Rejects every use of the property, but, as in the version rules, only when the parameter
         * has a real source location.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            AnnotationProperty property = parameter.getProperty();
            if (Locations.isReal(parameter.getLoc())) {
                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.not.supported", property.getName(), parameter.getAnnotationType()));
            }

        }
    }

    private static class AllowedElementsRule implements AnnotationPropertyRule {
        private final Set<Element> elements;

        private AllowedElementsRule(Set<Element> elements) {
            // With assertions disabled an empty set is still accepted, and every explicit use of
            // the property would then be rejected.
            assert !elements.isEmpty() : "illegal allowed elements rule";

            this.elements = elements;
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ALL_TYPES_ALLOWED;
        }

        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            // Three conditions must all hold to report: the parameter was given rather than
            // defaulted, the check is not running inside an annotation parameter context, and the
            // annotated element is not in the allowed set. The error goes to the context through
            // addError, not to the parameter.
            if (!parameter.isDefault() && !(Boolean) context.accept(AnnotationPropertyRules.IS_ANNOTATION_PARAMETER_CONTEXT) && !this.elements.contains(context.getElement())) {
                context.addError(I18nSupport.getLabel("annotation.property.is.not.allowed", parameter.getProperty().getName(), parameter.getAnnotationType().getApexName(), context.getElement()));
            }

        }
    }

    private static class GatedRule implements AnnotationPropertyRule {
        private final AnnotationPropertyRule rule;
        private final Predicate<AccessEvaluator> gate;

        private GatedRule(AnnotationPropertyRule rule, Predicate<AccessEvaluator> gate) {
            this.rule = rule;
            this.gate = gate;
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ALL_TYPES_ALLOWED;
        }

        /**
         * Delegates to the wrapped rule only when the gate, tested against the org's access
         * evaluator, is false; otherwise the parameter passes unchecked.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            if (!this.gate.test(context.getSymbols().getAccessEvaluator())) {
                this.rule.validate(context, parameter);
            }

        }
    }

    private static class InvocableMethodConfigurationEditorRule implements AnnotationPropertyRule {
        private static final InvocableMethodConfigurationEditorRule INSTANCE = new InvocableMethodConfigurationEditorRule();

        public static InvocableMethodConfigurationEditorRule get() {
            return INSTANCE;
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ALL_TYPES_ALLOWED;
        }

        /**
         * A null or empty value is rejected before the evaluator is asked, so the existence check
         * only sees non-empty names.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            String value = parameter.getStringValue();
            if (Strings.isNullOrEmpty(value) || !context.getSymbols().getAccessEvaluator().doesLightningWebComponentExist(value)) {
                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.invalid.lightning.web.component.name", new Object[]{value}));
            }

        }
    }

    private static class InvocableMethodIconNameRule implements AnnotationPropertyRule {
        private static final InvocableMethodIconNameRule INSTANCE = new InvocableMethodIconNameRule();

        public static InvocableMethodIconNameRule get() {
            return INSTANCE;
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.of(AnnotationProperty.Type.STRING);
        }

        /**
         * Checks run in order and stop at the first failure: a missing value, then a badly
         * formatted icon name, then, only for versions strictly after V240, a static resource icon
         * that does not exist. Errors are attached to the node rather than to the parameter.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            String value = parameter.getStringValue();
            if (Strings.isNullOrEmpty(value)) {
                context.addNodeError(I18nSupport.getLabel("annotation.property.missing", "iconName"));
            } else if (!InvocableMethodIconNameUtil.isValidIconNameFormat(value)) {
                context.addNodeError(I18nSupport.getLabel("annotation.property.invalid.format", "iconName", AnnotationTypeInfos.INVOCABLE_METHOD));
            } else {
                Version current = context.getVersion();
                // On V240 and earlier a well-formatted static resource icon name is accepted
                // without checking that the resource exists.
                if (current.isGreaterThan(Version.V240)) {
                    if (InvocableMethodIconNameUtil.isIconStaticResource(value) && !context.getSymbols().getAccessEvaluator().doesStaticResourceExist(value)) {
                        context.addNodeError(I18nSupport.getLabel("annotation.property.invalid.static.resource.name", "iconName", value));
                        return;
                    }

                }
            }
        }
    }

    private static class InvocableMethodCapabilityTypeRule implements AnnotationPropertyRule {
        private static final InvocableMethodCapabilityTypeRule INSTANCE = new InvocableMethodCapabilityTypeRule();

        public static InvocableMethodCapabilityTypeRule get() {
            return INSTANCE;
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.of(AnnotationProperty.Type.STRING);
        }

        /**
         * Checks a missing value first, then the format, then the annotated method, and only then
         * asks the access evaluator to match the method against the capability metadata.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            String value = parameter.getStringValue();
            if (Strings.isNullOrEmpty(value)) {
                context.addNodeError(I18nSupport.getLabel("annotation.property.missing", "capabilityType"));
            } else if (!isValidCapabilityTypeNameFormat(value)) {
                context.addNodeError(I18nSupport.getLabel("annotation.property.invalid.format", "capabilityType", AnnotationTypeInfos.INVOCABLE_METHOD));
            } else {
                // Outside a method context the lookup throws UnexpectedCodePathException, so the
                // null branch below covers only a method context that carries no MethodInfo.
                MethodInfo methodInfo = this.getMethodOnWhichInvocableMethodIsApplied(context);
                if (methodInfo == null) {
                    context.addNodeError(I18nSupport.getLabel("annotation.property.invalid.method.info", "capabilityType"));
                } else {
                    List<String> validationResult = context.getSymbols().getAccessEvaluator().validateTypeWithCapabilityMetadata(methodInfo, value);
                    // Every message the evaluator returns is joined with a comma and newline into
                    // one node error; an empty list means the method matches.
                    if (validationResult.size() > 0) {
                        context.addNodeError(String.join(", \n", validationResult));
                    }

                }
            }
        }

        /**
         * Uses a visitor so that only a method context yields a result; any other context kind
         * throws instead of returning null.
         */
        private MethodInfo getMethodOnWhichInvocableMethodIsApplied(AnnotationContext context) {
            return (MethodInfo) context.accept(new AnnotationContextVisitor.Default<MethodInfo>() {
                protected MethodInfo _default(AnnotationContext _context) {
                    throw new UnexpectedCodePathException();
                }

                public MethodInfo visit(MethodContext _context) {
                    return _context.getMethodInfo();
                }
            });
        }

        private boolean isValidCapabilityTypeNameFormat(String value) {
            String[] result = value.split("://");
            return result.length == 2;
        }
    }

    private static class AllowedFieldEmitTypesRule implements AnnotationPropertyRule {
        private final Set<TypeInfo> typesToValidate;

        public AllowedFieldEmitTypesRule(Set<TypeInfo> types) {
            assert types != null : "illegal allowed basic types rule";

            this.typesToValidate = types;
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.of(AnnotationProperty.Type.STRING);
        }

        /**
         * Skipped inside an annotation parameter context; otherwise the context must be a field
         * context, because GET_FIELD_INFO throws for any other kind.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            if (!(Boolean) context.accept(AnnotationPropertyRules.IS_ANNOTATION_PARAMETER_CONTEXT)) {
                FieldInfo fieldInfo = (FieldInfo) context.accept(AnnotationPropertyRules.GET_FIELD_INFO);
                if (!this.typesToValidate.contains(fieldInfo.getEmitType())) {
                    context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.not.supported.for.type", parameter.getProperty().getName(), fieldInfo.getEmitType().getApexName()));
                }
            }

        }
    }

    private static class ValidateParameterValueDataTypeMatchesFieldRule implements AnnotationPropertyRule {
        public ValidateParameterValueDataTypeMatchesFieldRule() {
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.of(AnnotationProperty.Type.STRING);
        }

        /**
         * Null or empty values are skipped here, which also keeps the suffix checks below from
         * calling substring on an empty string. As in the other field rules, a non-field context
         * makes GET_FIELD_INFO throw.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            if (!(Boolean) context.accept(AnnotationPropertyRules.IS_ANNOTATION_PARAMETER_CONTEXT)) {
                String value = parameter.getStringValue();
                if (!Strings.isNullOrEmpty(value)) {
                    FieldInfo fieldInfo = (FieldInfo) context.accept(AnnotationPropertyRules.GET_FIELD_INFO);
                    boolean typeMatches = false;

                    try {
                        // The field's basic type chooses the parse. For example, a LONG field
                        // accepts "5L" only if the last character is L in either case and
                        // ApexParser.parseLong accepts the whole string, suffix included; "5"
                        // fails the suffix check before any parsing.
                        switch (fieldInfo.getEmitType().getBasicType()) {
                            case INTEGER:
                                typeMatches = ApexParser.parseInteger(value) != null;
                                break;
                            case LONG:
                                typeMatches = value.substring(value.length() - 1).equalsIgnoreCase("L") && ApexParser.parseLong(value) != null;
                                break;
                            case DOUBLE:
                                typeMatches = value.substring(value.length() - 1).equalsIgnoreCase("D") && ApexParser.parseDouble(value) != null;
                                break;
                            case DECIMAL:
                                // Decimal parsing receives the compiler version and the
                                // parameter's location along with the value.
                                typeMatches = ApexParser.createDecimal(context.getVersion(), parameter.getLoc(), value) != null;
                                break;
                            case BOOLEAN:
                                // Only "true" or "false", in any case, match a Boolean field;
                                // strings such as "1" or "yes" do not.
                                typeMatches = value.equalsIgnoreCase(Boolean.TRUE.toString()) || value.equalsIgnoreCase(Boolean.FALSE.toString());
                                break;
                            case STRING:
                                typeMatches = true;
                                break;
                            default:
                                // A basic type outside the listed cases is reported as
                                // unsupported; typeMatches stays false, so the mismatch error
                                // below is reported as well.
                                context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.not.supported.for.type", parameter.getProperty().getName(), fieldInfo.getEmitType().getApexName()));
                        }
                    } catch (NumberFormatException ignored) {
                        typeMatches = false;
                    }

                    if (!typeMatches) {
                        context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.type.mismatch", parameter.getProperty().getName(), fieldInfo.getName(), fieldInfo.getEmitType().getApexName()));
                    }
                }
            }

        }
    }

    private static class ValidateParameterValueNotEmptyRule implements AnnotationPropertyRule {
        private final Set<TypeInfo> ignoredTypes;

        public ValidateParameterValueNotEmptyRule(Set<TypeInfo> typesToIgnore) {
            assert typesToIgnore != null : "illegal allowed basic types rule";

            this.ignoredTypes = typesToIgnore;
        }

        public Set<AnnotationProperty.Type> getAllowedTypes() {
            return ImmutableSet.of(AnnotationProperty.Type.STRING);
        }

        /**
         * Skipped inside an annotation parameter context; otherwise a null or empty string is
         * rejected unless the field's emit type is one of the ignored types.
         */
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            if (!(Boolean) context.accept(AnnotationPropertyRules.IS_ANNOTATION_PARAMETER_CONTEXT)) {
                FieldInfo fieldInfo = (FieldInfo) context.accept(AnnotationPropertyRules.GET_FIELD_INFO);
                if (!this.ignoredTypes.contains(fieldInfo.getEmitType()) && Strings.isNullOrEmpty(parameter.getStringValue())) {
                    context.getErrors().markInvalid(parameter, I18nSupport.getLabel("annotation.property.cannot.be.empty", parameter.getProperty().getName()));
                }
            }

        }
    }

    /**
     * Returns true only for an annotation parameter context and false for every other context
     * kind; rules use it to skip element checks there.
     */
    private static final AnnotationContextVisitor<Boolean> IS_ANNOTATION_PARAMETER_CONTEXT = new AnnotationContextVisitor.Default<Boolean>() {
        protected Boolean _default(AnnotationContext _context) {
            return false;
        }

        public Boolean visit(AnnotationParameterContext _context) {
            return true;
        }
    };
    /**
     * Yields the FieldInfo of a field context and throws UnexpectedCodePathException for any other
     * kind, so callers must rule out other contexts before using it.
     */
    private static final AnnotationContextVisitor<FieldInfo> GET_FIELD_INFO = new AnnotationContextVisitor.Default<FieldInfo>() {
        protected FieldInfo _default(AnnotationContext _context) {
            throw new UnexpectedCodePathException();
        }

        public FieldInfo visit(FieldContext _context) {
            return _context.getFieldInfo();
        }
    };
}
