/*
 * Defines the standard annotation types the compiler recognises, each as a public static
 * StandardAnnotationTypeInfo built through StandardAnnotationTypeInfo.builder(). Each one gets an
 * Apex name, a bytecode name, optional typed properties with their own
 * AnnotationPropertyRuleGroup, and a Supplier whose get() builds an AnnotationRuleGroup of hard
 * rules, soft rules and an optional context rule, naming the annotation itself as its modifier.
 * The suppliers read static fields only when get() runs. That lets a rule group refer to the
 * annotation being declared, and to annotations declared further down such as
 * NAMESPACE_ACCESSIBLE, PRIVATE_API and ALLOW_CERTIFIED_APEX. It also means get() must not run
 * before class initialisation has assigned those fields, or the reads yield null. String constants
 * hold property names and allowed-value sets that several annotations share.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.ast.modifier.property.rule.AnnotationPropertyRuleGroup;
import apex.jorje.semantic.ast.modifier.property.rule.AnnotationPropertyRules;
import apex.jorje.semantic.ast.modifier.rule.AnnotationRuleGroup;
import apex.jorje.semantic.ast.modifier.rule.AnnotationRules;
import apex.jorje.semantic.ast.modifier.rule.AuraEnabledContextRule;
import apex.jorje.semantic.ast.modifier.rule.Element;
import apex.jorje.semantic.ast.modifier.rule.FutureContextRule;
import apex.jorje.semantic.ast.modifier.rule.HttpRequestContextRule;
import apex.jorje.semantic.ast.modifier.rule.InvocableContextRule;
import apex.jorje.semantic.ast.modifier.rule.NamespaceAccessiblePropertyContextRule;
import apex.jorje.semantic.ast.modifier.rule.NamespaceGuardContextRule;
import apex.jorje.semantic.ast.modifier.rule.ReadOnlyContextRule;
import apex.jorje.semantic.ast.modifier.rule.RemoteActionContextRule;
import apex.jorje.semantic.ast.modifier.rule.RestResourceContextRule;
import apex.jorje.semantic.ast.modifier.rule.SfdcOnlyContextRule;
import apex.jorje.semantic.ast.modifier.rule.TestContextRule;
import apex.jorje.semantic.ast.modifier.rule.TestSetupContextRule;
import apex.jorje.semantic.compiler.sfdc.PlaceholderOrgPerm;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.Version;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Contains all the standard annotation types that we know about in Apex.
 */
public final class AnnotationTypeInfos {
    /**
     * The private constructor means the class is never instantiated; every member is static and
     * read directly.
     */
    private AnnotationTypeInfos() {}

    /**
     * Property name used by IS_TEST for a boolean that defaults to false and carries a hard
     * minVersion rule at Version.V174.
     */
    public static final String SEE_ALL_DATA = "seeAllData";
    /**
     * Property name used by IS_TEST for a boolean that defaults to false, with hard rules for
     * Version.V208 and Element.CLASS only.
     */
    public static final String IS_PARALLEL = "isParallel";
    /**
     * AuraEnabled boolean property, default false, restricted to Element.METHOD. The SCOPE
     * property names this one as its required sibling, with the expected value "true".
     */
    public static final String CACHEABLE = "cacheable";
    /**
     * AuraEnabled boolean property, default false, with the same methods-only hard rule as
     * CACHEABLE.
     */
    public static final String CONTINUATION = "continuation";

    /**
     * InvocableMethod property typed STRING, with no property rules attached.
     */
    public static final String CATEGORY = "category";
    /**
     * InvocableMethod STRING property bounded by maxVersion at Version.V222. That is the opposite
     * direction from CONFIGURATION_EDITOR, which starts with minVersion at Version.V224.
     */
    public static final String CONFIGURATION = "configuration";
    /**
     * InvocableMethod STRING property with a hard minVersion of Version.V224 and a soft
     * validConfigurationEditorName check.
     */
    public static final String CONFIGURATION_EDITOR = "configurationEditor";
    /**
     * Boolean property, default false, declared with the same shape on both IS_TEST and
     * TEST_SETUP, and without property rules on either.
     */
    public static final String ON_INSTALL = "onInstall";

    /**
     * Boolean property name, default false, used by both REMOTE_ACTION and FUTURE.
     * INVOCABLE_CALLOUT holds the same string for INVOCABLE_METHOD's callout property.
     */
    public static final String CALLOUT = "callout";

    /**
     * FUTURE integer property defaulting to 0. Its soft rules bound it from 0 to
     * TimeUnit.MINUTES.toSeconds(15), which is 15 × 60 = 900. So delay = 900 sits exactly on the
     * upper bound, while 901 lies above it.
     */
    public static final String DELAY = "delay";
    /**
     * FUTURE property whose accepted values are the strings in FUTURE_LIMIT_OPTIONS. Its builder
     * sets no type, unlike DELAY (INTEGER) and CALLOUT (BOOLEAN).
     */
    public static final String LIMITS = "limits";

    public static final String MODE = "mode";
    /**
     * READ_ONLY string property, checked against READ_ONLY_USE_REPLICA_VALUES and gated by a hard
     * minVersion of Version.V226.
     */
    public static final String USE_REPLICA = "useReplica";

    /**
     * AuraEnabled boolean, default false, allowed on fields and properties only. It has three hard
     * rules: allowedElements, permGuarded with PlaceholderOrgPerm.FLOW_COMPLEX_LIT_TRANSLATION,
     * and minVersion at Version.V236.
     */
    public static final String TRANSLATABLE = "translatable";
    /**
     * AuraEnabled STRING property with four hard rules: minVersion at Version.V238, SCOPE_GLOBAL
     * as the only valid string, methods only, and the sibling CACHEABLE expected as "true".
     */
    public static final String SCOPE = "scope";
    /**
     * Sole member of the set handed to validStrings for the AuraEnabled SCOPE property.
     */
    public static final String SCOPE_GLOBAL = "global";
    /**
     * InvocableMethod STRING property with a hard minVersion of Version.V238 and a soft
     * validIconName check.
     */
    public static final String ICON_NAME = "iconName";
    /**
     * InvocableMethod STRING property with a hard minVersion of Version.V248 and a soft
     * validateCapabilityType check.
     */
    public static final String CAPABILITY_TYPE = "capabilityType";

    /**
     * SfdcOnly has a BOOLEAN "value" property defaulting to true, the only defaultValue(true) in
     * this class. It requires internal visibility and spans seven element kinds, with
     * SfdcOnlyContextRule as its context rule.
     */
    public static final StandardAnnotationTypeInfo SFDC_ONLY =
        StandardAnnotationTypeInfo.builder()
            .setApexName("SfdcOnly")
            .setBytecodeName("sfdcOnly")
            .setProperties(AnnotationProperty.builder()
                               .setName("value")
                               .setType(AnnotationProperty.Type.BOOLEAN)
                               .defaultValue(true)
                               .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                // The group is built inside get() rather than eagerly. The body names SFDC_ONLY
                // itself, which holds null until this initializer completes.
                @Override
                public AnnotationRuleGroup get() {
                    // The two hard rules are internalVisible() and allowedElements over CLASS,
                    // INTERFACE, ENUM, METHOD, CONSTRUCTOR, FIELD and PROPERTY. LOCAL, PARAMETER
                    // and TRIGGER are not in that list.
                    return AnnotationRuleGroup.builder()
                        .setModifier(SFDC_ONLY)
                        .addHardRules(AnnotationRules.internalVisible(),
                                      AnnotationRules.allowedElements(Element.CLASS, Element.INTERFACE, Element.ENUM,
                                                                      Element.METHOD, Element.CONSTRUCTOR, Element.FIELD,
                                                                      Element.PROPERTY))
                        .setContextRule(SfdcOnlyContextRule.get())
                        .build();
                }
        }).build();

    /**
     * Deprecated has no properties and no context rule. It allows the same seven element kinds as
     * SFDC_ONLY but has no internalVisible rule.
     */
    public static final StandardAnnotationTypeInfo DEPRECATED =
        StandardAnnotationTypeInfo.builder()
            .setApexName("Deprecated")
            .setBytecodeName("deprecated")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // The second hard rule wraps disallowedModifiers(ABSTRACT, WEB_SERVICE) in
                    // elementSpecific scoped to Element.METHOD. Other element kinds are therefore
                    // matched only by allowedElements.
                    return AnnotationRuleGroup.builder()
                        .setModifier(DEPRECATED)
                        .addHardRules(AnnotationRules.allowedElements(Element.CLASS, Element.INTERFACE, Element.ENUM,
                                                                      Element.METHOD, Element.CONSTRUCTOR, Element.FIELD,
                                                                      Element.PROPERTY),
                                      AnnotationRules.elementSpecific(
                                          AnnotationRules.disallowedModifiers(ModifierTypeInfos.ABSTRACT,
                                                                              ModifierTypeInfos.WEB_SERVICE),
                                          Element.METHOD))
                        .build();
                }
            })
            .build();

    /**
     * AuraEnabled is allowed on methods, fields and properties. It declares four properties:
     * cacheable, continuation, scope and translatable, each with its own element and version
     * rules.
     */
    public static final StandardAnnotationTypeInfo AURA_ENABLED =
        StandardAnnotationTypeInfo.builder()
            .setApexName("AuraEnabled")
            .setBytecodeName("auraEnabled")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // There are four soft rules. GLOBAL or PUBLIC is required on fields and
                    // methods, and on properties only under minVersioned at Version.V222. STATIC
                    // is rejected on fields, and NAMESPACE_ACCESSIBLE is rejected outright.
                    // NAMESPACE_ACCESSIBLE is declared far below, so this supplier reads it only
                    // once get() is called.
                    return AnnotationRuleGroup.builder()
                        .setModifier(AURA_ENABLED)
                        .addHardRules(AnnotationRules.allowedElements(Element.METHOD, Element.FIELD, Element.PROPERTY))
                        .addSoftRules(AnnotationRules.elementSpecific(AnnotationRules.requiredAnyModifier(ModifierTypeInfos.GLOBAL,
                                                                                                          ModifierTypeInfos.PUBLIC),
                                                                      Element.FIELD, Element.METHOD),
                                      AnnotationRules.minVersioned(AnnotationRules.elementSpecific(AnnotationRules.requiredAnyModifier(ModifierTypeInfos.GLOBAL,
                                                                                                                                       ModifierTypeInfos.PUBLIC),
                                                                                                   Element.PROPERTY), Version.V222),
                                      AnnotationRules.elementSpecific(AnnotationRules.disallowedModifiers(ModifierTypeInfos.STATIC),
                                                                      Element.FIELD),
                                      AnnotationRules.disallowedModifiers(NAMESPACE_ACCESSIBLE))
                        .setContextRule(AuraEnabledContextRule.get())
                        .build();
                }
            })
            .setProperties(AnnotationProperty.builder()
                                .setName(CACHEABLE)
                                .setType(AnnotationProperty.Type.BOOLEAN)
                                .defaultValue(false)
                                .setRules(AnnotationPropertyRuleGroup.builder()
                                              .addHardRules(AnnotationPropertyRules.allowedElements(Element.METHOD))
                                              .build())
                                .build(),
                            AnnotationProperty.builder()
                                .setName(CONTINUATION)
                                .setType(AnnotationProperty.Type.BOOLEAN)
                                .defaultValue(false)
                                .setRules(AnnotationPropertyRuleGroup.builder()
                                              .addHardRules(AnnotationPropertyRules.allowedElements(Element.METHOD))
                                              .build())
                                .build(),
                            AnnotationProperty.builder()
                                .setName(SCOPE)
                                .setType(AnnotationProperty.Type.STRING)
                                .setRules(AnnotationPropertyRuleGroup.builder()
                                              .addHardRules(AnnotationPropertyRules.minVersion(Version.V238),
                                                  AnnotationPropertyRules.validStrings(ImmutableSet.of(SCOPE_GLOBAL)),
                                                  AnnotationPropertyRules.allowedElements(Element.METHOD),
                                                  AnnotationPropertyRules.validSiblingParameters(ImmutableMap.of(CACHEABLE, String.valueOf(Boolean.TRUE))))
                                              .build())
                                .build(),
                            AnnotationProperty.builder()
                                .setName(TRANSLATABLE)
                                .setType(AnnotationProperty.Type.BOOLEAN)
                                .defaultValue(false)
                                .setRules(AnnotationPropertyRuleGroup.builder()
                                              .addHardRules(AnnotationPropertyRules.allowedElements(Element.FIELD, Element.PROPERTY),
                                                            AnnotationPropertyRules.permGuarded(PlaceholderOrgPerm.FLOW_COMPLEX_LIT_TRANSLATION),
                                                            AnnotationPropertyRules.minVersion(Version.V236))
                                              .build())
                                .build())
            .build();

    /**
     * Two accepted strings for READ_ONLY's useReplica property. ImmutableSet means callers cannot
     * change this public set.
     */
    public static final Set<String> READ_ONLY_USE_REPLICA_VALUES = ImmutableSet.of("never", "preferred");

    /**
     * ReadOnly is for methods only, with one optional STRING property (useReplica) and
     * ReadOnlyContextRule as its context rule.
     */
    public static final StandardAnnotationTypeInfo READ_ONLY =
        StandardAnnotationTypeInfo.builder()
            .setApexName("ReadOnly")
            .setBytecodeName("readOnly")
            .setProperties(AnnotationProperty.builder()
                               .setName(USE_REPLICA)
                               .setType(AnnotationProperty.Type.STRING)
                               .setRules(AnnotationPropertyRuleGroup.builder()
                                             .addHardRules(AnnotationPropertyRules.validStrings(READ_ONLY_USE_REPLICA_VALUES),
                                                           AnnotationPropertyRules.minVersion(Version.V226))
                                             .build())
                               .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // A single hard rule, allowedElements(METHOD); no soft rules are registered.
                    return AnnotationRuleGroup.builder()
                        .setModifier(READ_ONLY)
                        .addHardRules(AnnotationRules.allowedElements(Element.METHOD))
                        .setContextRule(ReadOnlyContextRule.get())
                        .build();
                }
            })
            .build();

    /**
     * HiddenFromDoc is a marker with no properties and no context rule. It has internalVisible
     * plus the same seven-kind allowedElements list as SFDC_ONLY.
     */
    public static final StandardAnnotationTypeInfo HIDDEN_FROM_DOC =
        StandardAnnotationTypeInfo.builder()
            .setApexName("HiddenFromDoc")
            .setBytecodeName("hiddenFromDoc")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                        .setModifier(HIDDEN_FROM_DOC)
                        .addHardRules(AnnotationRules.internalVisible(),
                                      AnnotationRules.allowedElements(Element.CLASS, Element.INTERFACE, Element.ENUM,
                                                                      Element.METHOD, Element.CONSTRUCTOR, Element.FIELD,
                                                                      Element.PROPERTY))
                        .build();
                }
            })
            .build();

    /**
     * UseConnectSerializer and USE_CONNECT_DESERIALIZER below have identical rule groups,
     * internalVisible and classes only, and differ only in their names.
     */
    public static final StandardAnnotationTypeInfo USE_CONNECT_SERIALIZER =
        StandardAnnotationTypeInfo.builder()
            .setApexName("UseConnectSerializer")
            .setBytecodeName("useConnectSerializer")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // No soft rules and no context rule; both hard rules must hold for the
                    // annotation to be accepted on a class.
                    return AnnotationRuleGroup.builder()
                        .setModifier(USE_CONNECT_SERIALIZER)
                        .addHardRules(AnnotationRules.internalVisible(),
                                      AnnotationRules.allowedElements(Element.CLASS))
                        .build();
                }
            })
            .build();

    public static final StandardAnnotationTypeInfo USE_CONNECT_DESERIALIZER =
        StandardAnnotationTypeInfo.builder()
            .setApexName("UseConnectDeserializer")
            .setBytecodeName("useConnectDeserializer")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                        .setModifier(USE_CONNECT_DESERIALIZER)
                        .addHardRules(AnnotationRules.internalVisible(),
                                      AnnotationRules.allowedElements(Element.CLASS))
                        .build();
                }
            })
            .build();

    /**
     * The property names of VISIBLE_API_VERSION are public constants, so the builder below and any
     * reader of the annotation share one spelling.
     */
    public static final String MIN_API_VERSION_NAME = "minApiVersion";
    public static final String MAX_API_VERSION_NAME = "maxApiVersion";
    /**
     * VisibleApiVersion has two optional INTEGER properties, minApiVersion and maxApiVersion, each
     * checked by validApiVersion. Nothing here relates the two values to each other.
     */
    public static final StandardAnnotationTypeInfo VISIBLE_API_VERSION =
        StandardAnnotationTypeInfo.builder()
            .setApexName("VisibleApiVersion")
            .setBytecodeName("visibleApiVersion")
            .setProperties(AnnotationProperty.builder()
                               .setName(MIN_API_VERSION_NAME)
                               .setType(AnnotationProperty.Type.INTEGER)
                               .setRules(AnnotationPropertyRuleGroup.builder()
                                             .addHardRules(AnnotationPropertyRules.validApiVersion())
                                             .build())
                               .build(),
                           AnnotationProperty.builder()
                               .setName(MAX_API_VERSION_NAME)
                               .setType(AnnotationProperty.Type.INTEGER)
                               .setRules(AnnotationPropertyRuleGroup.builder()
                                             .addHardRules(AnnotationPropertyRules.validApiVersion())
                                             .build())
                               .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // The same internalVisible plus seven-kind hard rules as SFDC_ONLY and
                    // HIDDEN_FROM_DOC, without a context rule.
                    return AnnotationRuleGroup.builder()
                        .setModifier(VISIBLE_API_VERSION)
                        .addHardRules(AnnotationRules.internalVisible(),
                                      AnnotationRules.allowedElements(Element.CLASS, Element.INTERFACE, Element.ENUM,
                                                                      Element.METHOD, Element.CONSTRUCTOR, Element.FIELD,
                                                                      Element.PROPERTY))
                        .build();
                }
            })
            .build();

    /**
     * RemoteAction has one boolean property, callout, defaulting to false. Its rule group mixes an
     * inline permission check with the AnnotationRules factories.
     */
    public static final StandardAnnotationTypeInfo REMOTE_ACTION =
        StandardAnnotationTypeInfo.builder()
            .setApexName("RemoteAction")
            .setBytecodeName("remoteAction")
            .setProperties(AnnotationProperty.builder()
                               .setName(CALLOUT)
                               .setType(AnnotationProperty.Type.BOOLEAN)
                               .defaultValue(false)
                               .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // The first hard rule is a lambda over (context, modifiers, name) that ignores
                    // modifiers and name. It consults the access evaluator from
                    // context.getSymbols() instead. The soft rules then require STATIC and GLOBAL
                    // or PUBLIC on methods, plus Version.V170 or later.
                    return AnnotationRuleGroup.builder()
                        .setModifier(REMOTE_ACTION)
                        .addHardRules((context, modifiers, name) -> {
                                // When hasRemoteActionPerm() is false, the lambda records an error
                                // on the current node through context.addNodeError; it throws
                                // nothing.
                                if (!context.getSymbols().getAccessEvaluator().hasRemoteActionPerm()) {
                                    // The message is taken from the label key
                                    // "annotation.not.supported", with REMOTE_ACTION passed as its
                                    // argument.
                                    context.addNodeError(I18nSupport.getLabel("annotation.not.supported", REMOTE_ACTION));
                                }
                            },
                            AnnotationRules.allowedElements(Element.METHOD, Element.PROPERTY, Element.FIELD, Element.CLASS, Element.LOCAL))
                        .addSoftRules(AnnotationRules.elementSpecific(AnnotationRules.requiredModifiers(ModifierTypeInfos.STATIC), Element.METHOD),
                                      AnnotationRules.elementSpecific(AnnotationRules.requiredAnyModifier(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.PUBLIC), Element.METHOD),
                                      AnnotationRules.minVersion(Version.V170))
                        .setContextRule(RemoteActionContextRule.get())
                        .build();
                }
            })
            .build();

    /**
     * IsTest uses the Apex name IsTest but the bytecode name testMethod. It has three boolean
     * properties defaulting to false: seeAllData from V174, isParallel from V208 on classes only,
     * and onInstall without rules.
     */
    public static final StandardAnnotationTypeInfo IS_TEST =
        StandardAnnotationTypeInfo.builder()
            .setApexName("IsTest")
            .setBytecodeName("testMethod")
            .setProperties(AnnotationProperty.builder()
                               .setName(SEE_ALL_DATA)
                               .setType(AnnotationProperty.Type.BOOLEAN)
                               .defaultValue(false)
                               .setRules(AnnotationPropertyRuleGroup.builder()
                                             .addHardRules(AnnotationPropertyRules.minVersion(Version.V174))
                                             .build())
                               .build(),
                           AnnotationProperty.builder()
                               .setName(IS_PARALLEL)
                               .setType(AnnotationProperty.Type.BOOLEAN)
                               .defaultValue(false)
                               .setRules(AnnotationPropertyRuleGroup.builder()
                                             .addHardRules(AnnotationPropertyRules.minVersion(Version.V208),
                                                 AnnotationPropertyRules.allowedElements(Element.CLASS))
                                  .build())
                               .build(),
                           AnnotationProperty.builder()
                               .setName(ON_INSTALL)
                               .setType(AnnotationProperty.Type.BOOLEAN)
                               .defaultValue(false)
                               .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // The hard rules allow classes and methods, and only when top level. The soft
                    // rules require STATIC on methods and reject VIRTUAL or ABSTRACT on classes.
                    // From Version.V184, a method's defining type must itself carry IS_TEST. The
                    // nesting elementSpecific(minVersioned(definingType(...))) scopes that last
                    // check to methods.
                    return AnnotationRuleGroup.builder()
                        .setModifier(IS_TEST)
                        .addHardRules(AnnotationRules.allowedElements(Element.CLASS, Element.METHOD),
                                      AnnotationRules.requiredTopLevel())
                        .addSoftRules(AnnotationRules.elementSpecific(AnnotationRules.requiredModifiers(ModifierTypeInfos.STATIC), Element.METHOD),
                                      AnnotationRules.elementSpecific(AnnotationRules.disallowedModifiers(ModifierTypeInfos.VIRTUAL,
                                                                                                          ModifierTypeInfos.ABSTRACT),
                                                                      Element.CLASS),
                            AnnotationRules.elementSpecific(AnnotationRules.minVersioned(
                            AnnotationRules.definingType(AnnotationRules.requiredModifiers(IS_TEST)),
                            Version.V184), Element.METHOD))

                        .setContextRule(TestContextRule.get())
                        .build();
                }
            })
            .build();

    /**
     * Twelve strings accepted for FUTURE's limits property. Of these, only "HEAP501MB" carries an
     * extra check, permGuardedString with PlaceholderOrgPerm.HEAP_LIMIT_501MB.
     */
    public static final Set<String> FUTURE_LIMIT_OPTIONS = ImmutableSet.of("HEAP501MB",
                                                                           "STATEMENTS2M",
                                                                           "2xHeap",
                                                                           "3xHeap",
                                                                           "2xCpu",
                                                                           "3xCpu",
                                                                           "2xSoql",
                                                                           "3xSoql",
                                                                           "2xDml",
                                                                           "3xDml",
                                                                           "2xDmlRows",
                                                                           "3xDmlRows");

    /**
     * Future declares delay, limits and callout. Both delay and limits have
     * permGuarded(ENHANCED_FUTURES) as a hard rule, with their value checks as soft rules. Callout
     * has no rules.
     */
    public static final StandardAnnotationTypeInfo FUTURE =
        StandardAnnotationTypeInfo.builder()
            .setApexName("Future")
            .setBytecodeName("future")
            .setProperties(AnnotationProperty.builder()
                               .setName(DELAY)
                               .setType(AnnotationProperty.Type.INTEGER)
                               .defaultValue(0)
                               .setRules(AnnotationPropertyRuleGroup.builder()
                                             .addHardRules(AnnotationPropertyRules.permGuarded(PlaceholderOrgPerm.ENHANCED_FUTURES))
                                             .addSoftRules(AnnotationPropertyRules.greaterThanOrEqual(0),
                                                           AnnotationPropertyRules.lessThanOrEqual((int) TimeUnit.MINUTES.toSeconds(15)))
                                             .build())
                               .build(),
                           AnnotationProperty.builder()
                               .setName(LIMITS)
                               .setRules(AnnotationPropertyRuleGroup.builder()
                                             .addHardRules(AnnotationPropertyRules.permGuarded(PlaceholderOrgPerm.ENHANCED_FUTURES))
                                             .addSoftRules(AnnotationPropertyRules.validStrings(FUTURE_LIMIT_OPTIONS),
                                                           AnnotationPropertyRules.permGuardedString("HEAP501MB", PlaceholderOrgPerm.HEAP_LIMIT_501MB))
                                             .build())
                               .build(),
                           AnnotationProperty.builder()
                               .setName(CALLOUT)
                               .setType(AnnotationProperty.Type.BOOLEAN)
                               .defaultValue(false)
                               .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // Methods only. The soft rules require STATIC and reject a pairing with
                    // ModifierTypeInfos.TEST_METHOD or IS_TEST. IS_TEST is declared above and is
                    // read here at get() time.
                    return AnnotationRuleGroup.builder()
                        .setModifier(FUTURE)
                        .addHardRules(AnnotationRules.allowedElements(Element.METHOD))
                        .addSoftRules(AnnotationRules.requiredModifiers(ModifierTypeInfos.STATIC),
                                      AnnotationRules.disallowedModifiers(ModifierTypeInfos.TEST_METHOD, IS_TEST))
                        .setContextRule(FutureContextRule.get())
                        .build();
                }
            })
            .build();

    /**
     * TestSetup has a single onInstall boolean, declared with the same shape as IS_TEST's
     * onInstall.
     */
    public static final StandardAnnotationTypeInfo TEST_SETUP =
        StandardAnnotationTypeInfo.builder()
            .setApexName("TestSetup")
            .setBytecodeName("testSetup")
            .setProperties(AnnotationProperty.builder()
                               .setName(ON_INSTALL)
                               .setType(AnnotationProperty.Type.BOOLEAN)
                               .defaultValue(false)
                               .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // The hard rules allow top-level methods only. The soft rules require the
                    // defining type to carry IS_TEST and the method to be STATIC, reject
                    // TEST_METHOD or IS_TEST on the method, and require Version.V176. Unlike
                    // IS_TEST's own defining-type check, this one is not wrapped in minVersioned.
                    return AnnotationRuleGroup.builder()
                        .setModifier(TEST_SETUP)
                        .addHardRules(AnnotationRules.allowedElements(Element.METHOD),
                                      AnnotationRules.requiredTopLevel())
                        .addSoftRules(AnnotationRules.definingType(AnnotationRules.requiredModifiers(IS_TEST)),
                                      AnnotationRules.requiredModifiers(ModifierTypeInfos.STATIC),
                                      AnnotationRules.disallowedModifiers(ModifierTypeInfos.TEST_METHOD, IS_TEST),

                                      AnnotationRules.minVersion(Version.V176)
                        )
                        .setContextRule(TestSetupContextRule.get())
                        .build();
                }
            })
            .build();

    // @InvocableMethod
    public static final String INVOCABLE_DESCRIPTION = "description";
    /**
     * Used by both INVOCABLE_METHOD and INVOCABLE_VARIABLE, as is INVOCABLE_DESCRIPTION; neither
     * builder sets a type for description or label.
     */
    public static final String INVOCABLE_LABEL = "label";
    /**
     * Same string as CALLOUT. It names InvocableMethod's BOOLEAN callout property, which has no
     * default and needs Version.V230.
     */
    public static final String INVOCABLE_CALLOUT = "callout";
    /**
     * Same string as CAPABILITY_TYPE; the INVOCABLE_METHOD builder itself names that property
     * through CAPABILITY_TYPE.
     */
    public static final String INVOCABLE_CAPABILITYTYPE = "capabilityType";
    /**
     * InvocableMethod declares eight properties. The version gates are configuration up to V222,
     * configurationEditor from V224, callout from V230, iconName from V238 and capabilityType from
     * V248. Description, label and category carry no rules.
     */
    public static final StandardAnnotationTypeInfo INVOCABLE_METHOD =
        StandardAnnotationTypeInfo.builder()
            .setApexName("InvocableMethod")
            .setBytecodeName("invocableMethod")
            .setProperties(
                AnnotationProperty.builder()
                    .setName(INVOCABLE_DESCRIPTION)
                    .build(),
                AnnotationProperty.builder()
                    .setName(INVOCABLE_LABEL)
                    .build(),
                AnnotationProperty.builder()
                    .setName(CATEGORY)
                    .setType(AnnotationProperty.Type.STRING)
                    .build(),
                AnnotationProperty.builder()
                    .setName(CONFIGURATION)
                    .setType(AnnotationProperty.Type.STRING)
                    .setRules(AnnotationPropertyRuleGroup.builder()
                        .addHardRules(AnnotationPropertyRules.maxVersion(Version.V222))
                        .build()).build(),
                AnnotationProperty.builder()
                    .setName(INVOCABLE_CALLOUT)
                    .setType(AnnotationProperty.Type.BOOLEAN)
                    .setRules(AnnotationPropertyRuleGroup.builder()
                        .addHardRules(AnnotationPropertyRules.minVersion(Version.V230))
                        .build()).build(),
                AnnotationProperty.builder()
                    .setName(CONFIGURATION_EDITOR)
                    .setType(AnnotationProperty.Type.STRING)
                    .setRules(AnnotationPropertyRuleGroup.builder()
                        .addHardRules(AnnotationPropertyRules.minVersion(Version.V224))
                        .addSoftRules(AnnotationPropertyRules.validConfigurationEditorName())
                        .build()).build(),
                AnnotationProperty.builder()
                    .setName(ICON_NAME)
                    .setType(AnnotationProperty.Type.STRING)
                    .setRules(AnnotationPropertyRuleGroup.builder()
                        .addHardRules(AnnotationPropertyRules.minVersion(Version.V238))
                        .addSoftRules(AnnotationPropertyRules.validIconName())
                        .build()).build(),
                AnnotationProperty.builder()
                    .setName(CAPABILITY_TYPE)
                    .setType(AnnotationProperty.Type.STRING)
                    .setRules(AnnotationPropertyRuleGroup.builder()
                        .addHardRules(AnnotationPropertyRules.minVersion(Version.V248))
                        .addSoftRules(AnnotationPropertyRules.validateCapabilityType())
                        .build()).build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // The hard rules allow methods only, in a defining type of UnitType.CLASS. The
                    // soft rules require STATIC, GLOBAL or PUBLIC, and Version.V194.
                    // InvocableContextRule.get() is also the context rule of INVOCABLE_VARIABLE.
                    return AnnotationRuleGroup.builder()
                        .setModifier(INVOCABLE_METHOD)
                        .addHardRules(AnnotationRules.allowedElements(Element.METHOD),
                            AnnotationRules.requiredDefiningType(UnitType.CLASS))
                        .addSoftRules(AnnotationRules.requiredModifiers(ModifierTypeInfos.STATIC),
                            AnnotationRules.requiredAnyModifier(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.PUBLIC),
                            AnnotationRules.minVersion(Version.V194))
                        .setContextRule(InvocableContextRule.get())
                        .build();
                }
            })
            .build();

    // @InvocableVariable
    public static final String INVOCABLE_VARIABLE_REQUIRED = "required";
    /**
     * The defaultValue STRING property needs Version.V250 and a field type among INTEGER, LONG,
     * DOUBLE, DECIMAL, BOOLEAN and STRING. Its soft rules add parameterCannotBeEmpty given
     * TypeInfos.STRING, a check that the value's data type matches the field, and sibling required
     * = "false" (String.valueOf(Boolean.FALSE)).
     */
    public static final String INVOCABLE_VARIABLE_DEFAULT_VALUE = "defaultValue";
    /**
     * The placeholderText STRING property is also gated at Version.V250. It adds TypeInfos.ID to
     * defaultValue's six field types and uses parameterCannotBeEmpty() with no argument.
     */
    public static final String INVOCABLE_VARIABLE_PLACEHOLDER_TEXT = "placeholderText";
    /**
     * InvocableVariable declares five properties. Description and label are untyped, required is a
     * BOOLEAN defaulting to false, and defaultValue and placeholderText are STRING properties
     * gated at Version.V250.
     */
    public static final StandardAnnotationTypeInfo INVOCABLE_VARIABLE =
        StandardAnnotationTypeInfo.builder()
            .setApexName("InvocableVariable")
            .setBytecodeName("invocableVariable")
            .setProperties(
                AnnotationProperty.builder()
                    .setName(INVOCABLE_DESCRIPTION)
                    .build(),
                AnnotationProperty.builder()
                    .setName(INVOCABLE_LABEL)
                    .build(),
                AnnotationProperty.builder()
                    .setName(INVOCABLE_VARIABLE_REQUIRED)
                    .setType(AnnotationProperty.Type.BOOLEAN)
                    .defaultValue(false)
                    .build(),
                    AnnotationProperty.builder()
                        .setName(INVOCABLE_VARIABLE_DEFAULT_VALUE)
                        .setType(AnnotationProperty.Type.STRING)
                        .setRules(AnnotationPropertyRuleGroup.builder()
                            .addHardRules(AnnotationPropertyRules.minVersion(Version.V250),
                                AnnotationPropertyRules.allowedFieldEmitTypes(TypeInfos.INTEGER, TypeInfos.LONG, TypeInfos.DOUBLE, TypeInfos.DECIMAL, TypeInfos.BOOLEAN, TypeInfos.STRING))
                            .addSoftRules(AnnotationPropertyRules.parameterCannotBeEmpty(TypeInfos.STRING),
                                AnnotationPropertyRules.validateParameterValueDataTypeMatchesField(),
                                AnnotationPropertyRules.validSiblingParameters(ImmutableMap.of(INVOCABLE_VARIABLE_REQUIRED, String.valueOf(Boolean.FALSE))))
                            .build()).build(),
                    AnnotationProperty.builder()
                        .setName(INVOCABLE_VARIABLE_PLACEHOLDER_TEXT)
                        .setType(AnnotationProperty.Type.STRING)
                        .setRules(AnnotationPropertyRuleGroup.builder()
                            .addHardRules(AnnotationPropertyRules.minVersion(Version.V250),
                                AnnotationPropertyRules.allowedFieldEmitTypes(TypeInfos.INTEGER, TypeInfos.LONG, TypeInfos.DOUBLE, TypeInfos.DECIMAL, TypeInfos.BOOLEAN, TypeInfos.STRING, TypeInfos.ID))
                            .addSoftRules(AnnotationPropertyRules.parameterCannotBeEmpty())
                            .build()).build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // Fields only. The soft rules reject STATIC and FINAL, require Version.V194
                    // and GLOBAL or PUBLIC, and through definingType reject a PRIVATE defining
                    // type.
                    return AnnotationRuleGroup.builder()
                        .setModifier(INVOCABLE_VARIABLE)
                        .addHardRules(AnnotationRules.allowedElements(Element.FIELD))
                        .addSoftRules(AnnotationRules.disallowedModifiers(ModifierTypeInfos.STATIC, ModifierTypeInfos.FINAL),
                                      AnnotationRules.minVersion(Version.V194),
                                      AnnotationRules.requiredAnyModifier(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.PUBLIC),
                                      AnnotationRules.definingType(AnnotationRules.disallowedModifiers(ModifierTypeInfos.PRIVATE)))
                        .setContextRule(InvocableContextRule.get())
                        .build();
                }
            })
            .build();

    /**
     * TestVisible has no properties, soft rules, context rule or internalVisible rule. It only
     * limits the annotation to eight element kinds, including LOCAL.
     */
    public static final StandardAnnotationTypeInfo TEST_VISIBLE =
        StandardAnnotationTypeInfo.builder()
            .setApexName("TestVisible")
            .setBytecodeName("testVisible")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                        .setModifier(TEST_VISIBLE)
                        .addHardRules(AnnotationRules.allowedElements(Element.CLASS, Element.METHOD, Element.FIELD,
                                                                      Element.PROPERTY, Element.CONSTRUCTOR, Element.INTERFACE,
                                                                      Element.ENUM, Element.LOCAL))
                        .build();
                }
            })
            .build();

    // @RestResource
    public static final String URL_MAPPING = "urlMapping";
    /**
     * RestResource has one property, urlMapping, built with setRequired(). It is allowed on
     * classes, enums, interfaces and methods.
     */
    public static final StandardAnnotationTypeInfo REST_RESOURCE =
        StandardAnnotationTypeInfo.builder()
            .setApexName("RestResource")
            .setBytecodeName("restResource")
            .setProperties(AnnotationProperty.builder()
                               .setName(URL_MAPPING)
                               .setRequired()
                               .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // The soft rules require GLOBAL and Version.V172;
                    // RestResourceContextRule.get() supplies the context rule.
                    return AnnotationRuleGroup.builder()
                        .setModifier(REST_RESOURCE)
                        .addHardRules(AnnotationRules.allowedElements(Element.CLASS, Element.ENUM, Element.INTERFACE, Element.METHOD))
                        .addSoftRules(AnnotationRules.requiredModifiers(ModifierTypeInfos.GLOBAL), AnnotationRules.minVersion(Version.V172))
                        .setContextRule(RestResourceContextRule.get())
                        .build();
                }
            })
            .build();

    /**
     * HttpDelete sets the pattern shared by all five HTTP_* constants. They are for methods only
     * and reject TEST_METHOD, IS_TEST and FUTURE. Each requires both GLOBAL and STATIC, and a
     * defining type carrying REST_RESOURCE.
     */
    public static final StandardAnnotationTypeInfo HTTP_DELETE =
        StandardAnnotationTypeInfo.builder()
            .setApexName("HttpDelete")
            .setBytecodeName("httpDelete")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // The context rule is made with new HttpRequestContextRule(HTTP_DELETE) on
                    // every get() call, rather than through a static get() as the other
                    // annotations do.
                    return AnnotationRuleGroup.builder()
                        .setModifier(HTTP_DELETE)
                        .addHardRules(AnnotationRules.allowedElements(Element.METHOD))
                        .addSoftRules(AnnotationRules.disallowedModifiers(ModifierTypeInfos.TEST_METHOD, IS_TEST, AnnotationTypeInfos.FUTURE),
                                      AnnotationRules.requiredModifiers(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.STATIC),
                                      AnnotationRules.definingType(AnnotationRules.requiredModifiers(REST_RESOURCE)))
                        .setContextRule(new HttpRequestContextRule(HTTP_DELETE))
                        .build();
                }
            })
            .build();

    /**
     * HttpGet uses the same rules as HTTP_DELETE. It is the only HTTP_* constant with a property,
     * a urlMapping built with doNotEmit().
     */
    public static final StandardAnnotationTypeInfo HTTP_GET =
        StandardAnnotationTypeInfo.builder()
            .setApexName("HttpGet")
            .setBytecodeName("httpGet")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                        .setModifier(HTTP_GET)
                        .addHardRules(AnnotationRules.allowedElements(Element.METHOD))
                        .addSoftRules(AnnotationRules.disallowedModifiers(ModifierTypeInfos.TEST_METHOD, IS_TEST, AnnotationTypeInfos.FUTURE),
                                      AnnotationRules.requiredModifiers(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.STATIC),
                                      AnnotationRules.definingType(AnnotationRules.requiredModifiers(REST_RESOURCE)))
                        .setContextRule(new HttpRequestContextRule(HTTP_GET))
                        .build();
                }
            })
            .setProperties(AnnotationProperty.builder().setName(URL_MAPPING).doNotEmit().build())
            .build();

    /**
     * HttpPut matches HTTP_DELETE's rules, with HTTP_PUT passed to its HttpRequestContextRule.
     */
    public static final StandardAnnotationTypeInfo HTTP_PUT =
        StandardAnnotationTypeInfo.builder()
            .setApexName("HttpPut")
            .setBytecodeName("httpPut")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                        .setModifier(HTTP_PUT)
                        .addHardRules(AnnotationRules.allowedElements(Element.METHOD))
                        .addSoftRules(AnnotationRules.disallowedModifiers(ModifierTypeInfos.TEST_METHOD, IS_TEST, AnnotationTypeInfos.FUTURE),
                                      AnnotationRules.requiredModifiers(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.STATIC),
                                      AnnotationRules.definingType(AnnotationRules.requiredModifiers(REST_RESOURCE)))
                        .setContextRule(new HttpRequestContextRule(HTTP_PUT))
                        .build();
                }
            })
            .build();

    /**
     * HttpPost matches HTTP_DELETE's rules, with HTTP_POST passed to its HttpRequestContextRule.
     */
    public static final StandardAnnotationTypeInfo HTTP_POST =
        StandardAnnotationTypeInfo.builder()
            .setApexName("HttpPost")
            .setBytecodeName("httpPost")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                        .setModifier(HTTP_POST)
                        .addHardRules(AnnotationRules.allowedElements(Element.METHOD))
                        .addSoftRules(AnnotationRules.disallowedModifiers(ModifierTypeInfos.TEST_METHOD, IS_TEST, AnnotationTypeInfos.FUTURE),
                                      AnnotationRules.requiredModifiers(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.STATIC),
                                      AnnotationRules.definingType(AnnotationRules.requiredModifiers(REST_RESOURCE)))
                        .setContextRule(new HttpRequestContextRule(HTTP_POST))
                        .build();
                }
            })
            .build();

    /**
     * HttpPatch matches HTTP_DELETE's rules, with HTTP_PATCH passed to its HttpRequestContextRule.
     */
    public static final StandardAnnotationTypeInfo HTTP_PATCH =
        StandardAnnotationTypeInfo.builder()
            .setApexName("HttpPatch")
            .setBytecodeName("httpPatch")
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                        .setModifier(HTTP_PATCH)
                        .addHardRules(AnnotationRules.allowedElements(Element.METHOD))
                        .addSoftRules(AnnotationRules.disallowedModifiers(ModifierTypeInfos.TEST_METHOD, IS_TEST, AnnotationTypeInfos.FUTURE),
                                      AnnotationRules.requiredModifiers(ModifierTypeInfos.GLOBAL, ModifierTypeInfos.STATIC),
                                      AnnotationRules.definingType(AnnotationRules.requiredModifiers(REST_RESOURCE)))
                        .setContextRule(new HttpRequestContextRule(HTTP_PATCH))
                        .build();
                }
            })
            .build();

    /**
     * PermGuard has a required "value" property and is the only annotation here that calls
     * forceEmitAnnotationString(). It requires internal visibility and spans the seven-kind
     * element list.
     */
    public static final StandardAnnotationTypeInfo PERM_GUARD =
        StandardAnnotationTypeInfo.builder()
            .setApexName("PermGuard")
            .setBytecodeName("permGuard")
            .setProperties(AnnotationProperty.builder()
                               .setName("value")
                               .setRequired()
                               .build())
            .forceEmitAnnotationString()
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                        .setModifier(PERM_GUARD)
                    .addHardRules(AnnotationRules.internalVisible(),
                                  AnnotationRules.allowedElements(Element.CLASS, Element.INTERFACE, Element.ENUM,
                                                                  Element.FIELD, Element.METHOD, Element.CONSTRUCTOR,
                                                                  Element.PROPERTY))
                        .build();
                }
            })
            .build();

    /**
     * NamespaceGuard has a required "value" property, and its bytecode name is spelled exactly
     * like its Apex name.
     */
    public static final StandardAnnotationTypeInfo NAMESPACE_GUARD =
        StandardAnnotationTypeInfo.builder()
            .setApexName("NamespaceGuard")
            .setBytecodeName("NamespaceGuard")
            .setProperties(AnnotationProperty.builder()
                               .setName("value")
                               .setRequired()
                               .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // Only hard rules are used: internal visibility, PUBLIC, classes only, and
                    // seven annotations that may not be combined with this one. PRIVATE_API and
                    // ALLOW_CERTIFIED_APEX are declared below, so their values are read when get()
                    // runs.
                    return AnnotationRuleGroup.builder()
                        .setModifier(NAMESPACE_GUARD)
                    .addHardRules(AnnotationRules.internalVisible(),
                                  AnnotationRules.requiredModifiers(ModifierTypeInfos.PUBLIC),
                                  AnnotationRules.allowedElements(Element.CLASS),
                                  AnnotationRules.disallowedModifiers(PERM_GUARD, IS_TEST, SFDC_ONLY, REST_RESOURCE,
                                                                      DEPRECATED, PRIVATE_API,
                                                                      ALLOW_CERTIFIED_APEX))
                        .setContextRule(NamespaceGuardContextRule.get())
                        .build();
                }
            })
            .build();

    /**
     * PrivateApi calls setNotBytecodeVisible(). It requires internal visibility and allows
     * classes, interfaces, methods and constructors, but not fields, properties or enums.
     */
    public static final StandardAnnotationTypeInfo PRIVATE_API =
        StandardAnnotationTypeInfo.builder()
            .setApexName("PrivateApi")
            .setBytecodeName("privateApi")
            .setNotBytecodeVisible()
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                        .setModifier(PRIVATE_API)
                            .addHardRules(AnnotationRules.internalVisible(),
                                          AnnotationRules.allowedElements(Element.CLASS, Element.INTERFACE,
                                                                          Element.METHOD, Element.CONSTRUCTOR))
                        .build();
                }
            })
            .build();

    /**
     * AllowCertifiedApex is configured the same way as PRIVATE_API; only the names differ.
     */
    public static final StandardAnnotationTypeInfo ALLOW_CERTIFIED_APEX =
        StandardAnnotationTypeInfo.builder()
            .setApexName("AllowCertifiedApex")
            .setBytecodeName("allowCertifiedApex")
            .setNotBytecodeVisible()
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                            .setModifier(ALLOW_CERTIFIED_APEX)
                            .addHardRules(AnnotationRules.internalVisible(),
                                    AnnotationRules.allowedElements(Element.CLASS, Element.INTERFACE,
                                            Element.METHOD, Element.CONSTRUCTOR))
                            .build();
                }
            })
            .build();

    /**
     * SuppressWarnings has an optional STRING "value". It lists ten element kinds and is the only
     * annotation here that allows PARAMETER and TRIGGER.
     */
    public static final StandardAnnotationTypeInfo SUPPRESS_WARNINGS =
        StandardAnnotationTypeInfo.builder()
            .setApexName("SuppressWarnings")
            .setBytecodeName("suppressWarnings")
            .setProperties(AnnotationProperty.builder()
                               .setName("value")
                               .setType(AnnotationProperty.Type.STRING)
                               .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    return AnnotationRuleGroup.builder()
                        .setModifier(SUPPRESS_WARNINGS)
                        .addHardRules(AnnotationRules.allowedElements(Element.FIELD, Element.PROPERTY, Element.LOCAL,
                                                                      Element.PARAMETER, Element.METHOD,
                                                                      Element.CONSTRUCTOR, Element.CLASS,
                                                                      Element.INTERFACE, Element.ENUM,
                                                                      Element.TRIGGER))
                        .build();
                }
            })
            .build();

    /**
     * NamespaceAccessible spans seven element kinds. Its soft rules require PUBLIC or PROTECTED
     * and Version.V214. From Version.V228 they also require NAMESPACE_ACCESSIBLE or GLOBAL on both
     * the defining and the enclosing type. AURA_ENABLED rejects being combined with this
     * annotation.
     */
    public static final StandardAnnotationTypeInfo NAMESPACE_ACCESSIBLE =
        StandardAnnotationTypeInfo.builder()
                                  .setApexName("NamespaceAccessible")
                                  .setBytecodeName("namespaceAccessible")
                                  .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                                      @Override
                                      public AnnotationRuleGroup get() {
                                          // The two minVersioned checks are identical apart from
                                          // definingType versus enclosingType, and both name
                                          // NAMESPACE_ACCESSIBLE itself, which is read at get()
                                          // time.
                                          return AnnotationRuleGroup.builder()
                                                                    .setModifier(NAMESPACE_ACCESSIBLE)
                                                                    .addHardRules(
                                                                        AnnotationRules.allowedElements(
                                                                            Element.FIELD, Element.METHOD, Element.CONSTRUCTOR,
                                                                            Element.CLASS, Element.INTERFACE, Element.ENUM,
                                                                            Element.PROPERTY))
                                                                    .addSoftRules(AnnotationRules.requiredAnyModifier(ModifierTypeInfos.PUBLIC, ModifierTypeInfos.PROTECTED),
                                                                                  AnnotationRules.minVersioned(
                                                                                      AnnotationRules.definingType(
                                                                                          AnnotationRules.requiredAnyModifier(NAMESPACE_ACCESSIBLE, ModifierTypeInfos.GLOBAL)),
                                                                                      Version.V228),
                                                                                  AnnotationRules.minVersioned(
                                                                                      AnnotationRules.enclosingType(
                                                                                          AnnotationRules.requiredAnyModifier(NAMESPACE_ACCESSIBLE, ModifierTypeInfos.GLOBAL)),
                                                                                      Version.V228),
                                                                                  AnnotationRules.minVersion(Version.V214))
                                                                    .setContextRule(NamespaceAccessiblePropertyContextRule.get())
                                                                    .build();
                                      }
                                  })
                                  .build();

    /**
     * Names the two JsonAccess properties. JSON_ACCESS builds both property names from
     * getParameterName(), so changing a string here renames the property.
     */
    public enum JsonSerializationControlParameter {
        SERIALIZABLE("serializable"),
        DESERIALIZABLE("deserializable");

        /**
         * Set once per constant by the constructor and returned unchanged by getParameterName().
         */
        private final String parameterName;

        JsonSerializationControlParameter(String parameterName) {
            this.parameterName = parameterName;
        }

        public String getParameterName() {
            return this.parameterName;
        }
    }

    /**
     * Four strings accepted by validStrings for both the serializable and deserializable
     * properties of JSON_ACCESS.
     */
    public static final Set<String> JSON_ACCESS_SERIALIZATION_CONTROL_VALUES = ImmutableSet.of("never", "samePackage", "sameNamespace", "always");
    /**
     * The Apex and bytecode names of JSON_ACCESS are public constants rather than inline literals
     * like the other annotations.
     */
    public static final String JSON_ACCESS_APEX_NAME = "JsonAccess";
    public static final String JSON_ACCESS_BYTECODE_NAME = "jsonAccess";

    /**
     * JsonAccess is for classes only and has two STRING properties with the same hard validStrings
     * rule. JsonAccessContextRule.get() supplies the context rule.
     */
    public static final StandardAnnotationTypeInfo JSON_ACCESS =
        StandardAnnotationTypeInfo.builder()
            .setApexName(JSON_ACCESS_APEX_NAME)
            .setBytecodeName(JSON_ACCESS_BYTECODE_NAME)
             // serializable, deserializable
            .setProperties(AnnotationProperty.builder()
                            .setName(JsonSerializationControlParameter.SERIALIZABLE.getParameterName())
                            .setType(AnnotationProperty.Type.STRING)
                            .setRules(AnnotationPropertyRuleGroup.builder()
                                          .addHardRules(AnnotationPropertyRules.validStrings(JSON_ACCESS_SERIALIZATION_CONTROL_VALUES))
                                          .build())
                            .build(),
                        AnnotationProperty.builder()
                            .setName(JsonSerializationControlParameter.DESERIALIZABLE.getParameterName())
                            .setRules(AnnotationPropertyRuleGroup.builder()
                                          .addHardRules(AnnotationPropertyRules.validStrings(JSON_ACCESS_SERIALIZATION_CONTROL_VALUES))
                                          .build())
                            .setType(AnnotationProperty.Type.STRING)
                            .build())
            .setRuleGroup(new Supplier<AnnotationRuleGroup>() {
                @Override
                public AnnotationRuleGroup get() {
                    // A single hard rule, allowedElements(CLASS); property values are checked by
                    // the property rule groups above, not here.
                    return AnnotationRuleGroup.builder()
                        .setModifier(JSON_ACCESS)
                        .addHardRules(AnnotationRules.allowedElements(Element.CLASS))
                        .setContextRule(JsonAccessContextRule.get())
                        .build();
                }
            })
            .build();

}
