/*
 * Turns Apex symbols (namespaces, trigger variables, type ids, methods, fields and locals) into
 * LSP completion items, each built with CompletionItemBuilder. Every item's sortText starts with
 * one of the group prefixes below, so a client that orders by sortText groups items by prefix and
 * then orders them by label. The TypeInfo entry point picks static or instance methods and fields
 * according to the IdentifierContext and filters them by visibility from the referencing type. It
 * then hands each member to the FieldInfo or MethodInfo overloads, which add the symbol text as
 * detail and the documentation supplied by the caller. dedup collapses items that share a label,
 * and callers apply it to lists merged from several sources.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.services.DocumentationService;
import apex.jorje.lsp.impl.services.StandardDocumentationService;
import apex.jorje.lsp.impl.utils.NamesCompletionStrategies;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.visibility.Visibility;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

// List of methods to transform Apex entities so that they can be suggested as completion items.
public class CompletionItemTransformer {
    /**
     * Group prefixes are zero-padded to two digits so that string order matches numeric order:
     * "03/" sorts before "10/", whereas "3/" would sort after "10/". The slash separates the group
     * from the label, so items within a group sort by label.
     */
    public static final String LOCALS_SORT_PREFIX = "03/";
    static final String FIELDS_SORT_PREFIX = "04/";
    static final String METHODS_SORT_PREFIX = "05/";
    static final String SYSTEM_FIELDS_SORT_PREFIX = "06/";
    static final String SYSTEM_METHODS_SORT_PREFIX = "07/";
    static final String SYSTEM_TYPE_SORT_PREFIX = "08/";
    static final String NAMESPACE_SORT_PREFIX = "09/";
    static final String KEYWORD_SORT_PREFIX = "10/";
    static final String OPERATOR_SORT_PREFIX = "11/";

    /**
     * Namespaces are shown with the Module kind and empty documentation, and they insert their own
     * name.
     */
    static List<CompletionItem> transformNamespaces(List<String> namespaces) {
        return namespaces
            .stream()
            .map(
                namespace ->
                    new CompletionItemBuilder(namespace)
                        .kind(CompletionItemKind.Module)
                        .insertText(namespace)
                        .sortText(NAMESPACE_SORT_PREFIX + namespace)
                        .documentation("")
                        .build()
            )
            .collect(Collectors.toList());
    }

    /**
     * Trigger variables reuse the field kind and the field sort group but carry no documentation.
     */
    public static List<CompletionItem> transformTriggerVariables(List<String> fields) {
        return fields
            .stream()
            .map(
                field ->
                    new CompletionItemBuilder(field)
                        .kind(CompletionItemKind.Field)
                        .insertText(field)
                        .sortText(FIELDS_SORT_PREFIX + field)
                        .build()
            )
            .collect(Collectors.toList());
    }

    /**
     * Maps each type id through the private overload, keeping the input order.
     */
    public static List<CompletionItem> transform(String prefix, List<IApexTypeId> typeIds) {
        return typeIds.stream().map(t -> transform(prefix, t)).collect(Collectors.toList());
    }

    /**
     * The label drops the qualifier the user has already typed. With prefix "Foo.Ba" and type
     * "Foo.Bar", memberIndex is 3 and the label becomes "Bar". With prefix "System.Str" the
     * stripped prefix "Str" has no dot, so the label stays whole.
     */
    private static CompletionItem transform(String prefix, IApexTypeId typeId) {
        // Strip the System namespace from both the type name and the typed prefix
        String label = typeId.getApexName().replaceFirst("^System\\.", "");

        // The index is measured on the typed prefix and then applied to the type name. A result of
        // -1 (no dot) or 0 (leading dot) leaves the label unchanged.
        int memberIndex = prefix.replaceFirst("^System\\.", "").lastIndexOf(".");
        // The length check keeps the label from becoming empty when the type name ends exactly at
        // the cut point.
        if (memberIndex > 0 && label.length() > memberIndex + 1) {
            label = label.substring(memberIndex + 1);
        }

        return new CompletionItemBuilder(label)
            .kind(CompletionItemKind.Class)
            .insertText(label)
            .sortText(SYSTEM_TYPE_SORT_PREFIX + label)
            .documentation("")
            .build();
    }

    /**
     * Builds method items first and then field items, both chosen by identifierContext. A null
     * context, or a context not listed in the switches, yields an empty list.
     */
    public static List<CompletionItem> transform(
        TypeInfo typeInfo,
        TypeInfo referencingType,
        IdentifierContext identifierContext,
        DocumentationService documentation
    ) {
        List<CompletionItem> items = Lists.newArrayList();
        if ("System.Page".equals(typeInfo.getApexName())) {
            return items; // System.Page gets no suggestions
        }
        if (identifierContext != null) {
            switch (identifierContext) {
                // After an expression value, only instance methods from the virtual method table
                // are offered. The false flag tells the visibility check that the member is not a
                // property.
                case OBJECT:
                    items.addAll(
                        typeInfo
                            .virtualMethods()
                            .getInstance()
                            .stream()
                            .filter(m -> !NamesCompletionStrategies.isFilteredOutMethod(m, typeInfo))
                            .filter(
                                m ->
                                    Visibility.isMemberVisibleThroughModifiers(
                                        new TestAccessEvaluator(),
                                        referencingType,
                                        m.getDefiningType(),
                                        m.getModifiers(),
                                        false
                                    )
                            )
                            .map(m -> transform(m, documentation.getDocumentation(m)))
                            .collect(Collectors.toList())
                    );
                    break;
                // After a type name, only static methods are offered.
                case STATIC:
                    items.addAll(
                        typeInfo
                            .methods()
                            .getStatics()
                            .stream()
                            .filter(m -> !NamesCompletionStrategies.isFilteredOutMethod(m, typeInfo))
                            .filter(
                                m ->
                                    Visibility.isMemberVisibleThroughModifiers(
                                        new TestAccessEvaluator(),
                                        referencingType,
                                        m.getDefiningType(),
                                        m.getModifiers(),
                                        false
                                    )
                            )
                            .map(m -> transform(m, documentation.getDocumentation(m)))
                            .collect(Collectors.toList())
                    );
                    break;
                // With no qualifier, static and instance methods are both added, with statics
                // first in the list. The display order still comes from sortText.
                case NONE:
                    items.addAll(
                        typeInfo
                            .methods()
                            .getStatics()
                            .stream()
                            .filter(m -> !NamesCompletionStrategies.isFilteredOutMethod(m, typeInfo))
                            .filter(
                                m ->
                                    Visibility.isMemberVisibleThroughModifiers(
                                        new TestAccessEvaluator(),
                                        referencingType,
                                        m.getDefiningType(),
                                        m.getModifiers(),
                                        false
                                    )
                            )
                            .map(m -> transform(m, documentation.getDocumentation(m)))
                            .collect(Collectors.toList())
                    );

                    items.addAll(
                        typeInfo
                            .virtualMethods()
                            .getInstance()
                            .stream()
                            .filter(m -> !NamesCompletionStrategies.isFilteredOutMethod(m, typeInfo))
                            .filter(
                                m ->
                                    Visibility.isMemberVisibleThroughModifiers(
                                        new TestAccessEvaluator(),
                                        referencingType,
                                        m.getDefiningType(),
                                        m.getModifiers(),
                                        false
                                    )
                            )
                            .map(m -> transform(m, documentation.getDocumentation(m)))
                            .collect(Collectors.toList())
                    );
                    break;
                default:
                    break;
            }

            // Fields are added after methods in a second pass that uses the same context.
            switch (identifierContext) {
                case OBJECT:
                    // Instance fields are collected up the superclass chain. Methods do not need
                    // this walk, because the virtual method table already covers them.
                    addNonStaticFields(items, typeInfo, referencingType, documentation);
                    break;
                // Only static fields of this type itself are offered. The property flag lets the
                // visibility check treat properties apart from plain fields.
                case STATIC:
                    items.addAll(
                        typeInfo
                            .fields()
                            .all()
                            .stream()
                            .filter(f -> isStatic(f))
                            .filter(
                                f ->
                                    Visibility.isMemberVisibleThroughModifiers(
                                        new TestAccessEvaluator(),
                                        referencingType,
                                        f.getDefiningType(),
                                        f.getModifiers(),
                                        f.getMemberType() == Member.Type.PROPERTY
                                    )
                            )
                            .map(m -> transform(m, documentation.getDocumentation(m)))
                            .collect(Collectors.toList())
                    );
                    break;
                // With no qualifier, every field is offered without any static or visibility
                // filter.
                case NONE:
                    items.addAll(
                        typeInfo
                            .fields()
                            .all()
                            .stream()
                            .map(m -> transform(m, documentation.getDocumentation(m)))
                            .collect(Collectors.toList())
                    );
                    break;
                default:
                    break;
            }
        }

        return items;
    }

    /**
     * Properties and plain fields get different kinds, but both use the system-fields sort group.
     */
    static CompletionItem transform(FieldInfo f, MarkupContent doc) {
        CompletionItemKind kind =
            f.getMemberType() == Member.Type.PROPERTY ? CompletionItemKind.Property : CompletionItemKind.Field;
        return transform(f, SYSTEM_FIELDS_SORT_PREFIX, kind, doc);
    }

    /**
     * No insert text is set here, unlike for methods.
     */
    static CompletionItem transform(FieldInfo f, String systemFieldsSortPrefix, CompletionItemKind kind, MarkupContent doc) {
        String label = f.getName();
        return new CompletionItemBuilder(label)
            .kind(kind)
            .sortText(systemFieldsSortPrefix + label)
            .detail(StandardDocumentationService.getSymbolText(Either.forRight(f)))
            .documentation(doc)
            .build();
    }

    static CompletionItem transform(MethodInfo m, MarkupContent doc) {
        return transform(m, SYSTEM_METHODS_SORT_PREFIX, doc);
    }

    /**
     * Two forms of the signature are built. For parameters named index and element, the label is
     * "add(index, element)" and the snippet is "add(${1:index}, ${2:element})", so the client
     * steps through numbered tab stops starting at 1. A method with no parameters gives "name()"
     * in both forms.
     */
    static CompletionItem transform(MethodInfo m, String systemMethodsSortPrefix, MarkupContent doc) {
        String parameterNames = m
            .getParameters()
            .stream()
            .map(p -> p.getName().getValue())
            .collect(Collectors.joining(", "));
        String label = new StringBuilder(m.getCanonicalName())
            .append("(")
            .append(parameterNames)
            .append(")")
            .toString();
        String insertTextParams = IntStream
            .range(0, m.getParameters().size())
            .mapToObj(i -> "${" + (i + 1) + ":" + m.getParameters().get(i).getName() + "}")
            .collect(Collectors.joining(", "));
        String insertText = new StringBuilder(m.getCanonicalName())
            .append("(")
            .append(insertTextParams)
            .append(")")
            .toString();
        return transform(m, systemMethodsSortPrefix, label, insertText, doc);
    }

    /**
     * Builds a declaration snippet rather than a call. The label and the insert text both start
     * with the return type and list "Type name" pairs. The trailing "{${0}}" puts the final cursor
     * inside the new body. This path uses the user-methods sort group, not the system one.
     */
    static CompletionItem transformMethodDeclaration(MethodInfo m, MarkupContent doc) {
        String parameters = m
            .getParameters()
            .stream()
            .map(p -> p.getType() + " " + p.getName().getValue())
            .collect(Collectors.joining(", "));

        String label = new StringBuilder(m.getReturnType().getApexName())
            .append(" ")
            .append(m.getCanonicalName())
            .append("(")
            .append(parameters)
            .append(")")
            .toString();

        String insertText = new StringBuilder(m.getReturnType().getApexName())
            .append(" ")
            .append(m.getCanonicalName())
            .append("(")
            .append(parameters)
            .append(") {${0}}")
            .toString();

        return transform(m, METHODS_SORT_PREFIX, label, insertText, doc);
    }

    /**
     * The Snippet format is what makes the client read ${n} as tab stops instead of literal text.
     */
    static CompletionItem transform(
        MethodInfo m,
        String systemMethodsSortPrefix,
        String label,
        String insertText,
        MarkupContent doc
    ) {
        return new CompletionItemBuilder(label)
            .kind(CompletionItemKind.Method)
            .sortText(systemMethodsSortPrefix + label)
            .insertText(insertText)
            .insertTextFormat(InsertTextFormat.Snippet)
            .detail(StandardDocumentationService.getSymbolText(Either.forRight(m)))
            .documentation(doc)
            .build();
    }

    /**
     * Locals get the lowest sort prefix of the groups here, with symbol text as detail and no
     * documentation.
     */
    static CompletionItem transform(LocalInfo l) {
        String label = l.getName();
        return new CompletionItemBuilder(label)
            .kind(CompletionItemKind.Variable)
            .sortText(LOCALS_SORT_PREFIX + label)
            .detail(StandardDocumentationService.getSymbolText(Either.forRight(l)))
            .build();
    }

    /**
     * Items are collected into a TreeSet keyed by label. Because TreeSet.add does not replace an
     * existing entry, the first item with a given label wins, and the result comes back ordered by
     * label rather than in input order. A null label throws NullPointerException from the
     * comparator.
     */
    static List<CompletionItem> dedup(List<CompletionItem> items) {
        return items
            .stream()
            .collect(
                Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(CompletionItem::getLabel))),
                    ArrayList::new
                )
            );
    }

    /**
     * A field counts as static only when its modifiers contain STATIC.
     */
    private static boolean isStatic(FieldInfo fieldInfo) {
        return fieldInfo.getModifiers().has(ModifierTypeInfos.STATIC);
    }

    private static boolean isStatic(MethodInfo methodInfo) {
        return methodInfo.getModifiers().has(ModifierTypeInfos.STATIC);
    }

    /**
     * Starts at typeInfo and follows superType() until it returns null, adding non-static fields
     * that are visible from referencingType at each level. A field redeclared in a subclass can
     * therefore appear once per level.
     */
    private static void addNonStaticFields(
        List<CompletionItem> items,
        TypeInfo typeInfo,
        TypeInfo referencingType,
        DocumentationService documentation
    ) {
        TypeInfo typeToProcess = typeInfo;
        while (typeToProcess != null) {
            // The loop variable is reassigned, so the lambda needs this effectively final copy of
            // the level being processed.
            TypeInfo definingType = typeToProcess;
            items.addAll(
                typeToProcess
                    .fields()
                    .all()
                    .stream()
                    .filter(f -> !isStatic(f))
                    .filter(
                        f ->
                            Visibility.isMemberVisibleThroughModifiers(
                                new TestAccessEvaluator(),
                                referencingType,
                                definingType,
                                f.getModifiers(),
                                f.getMemberType() == Member.Type.PROPERTY
                            )
                    )
                    .map(f -> transform(f, documentation.getDocumentation(f)))
                    .collect(Collectors.toList())
            );
            typeToProcess = typeToProcess.parents().superType();
        }
    }

    /**
     * Adds the non-static fields of typeInfo whose names are not in excludedFields, which must not
     * be null. Visibility is checked with typeInfo as both the referencing and the defining type,
     * that is, as seen from inside the type itself.
     */
    static void addObjectFields(
        final List<CompletionItem> items,
        final TypeInfo typeInfo,
        final Set<String> excludedFields,
        final DocumentationService documentation
    ) {
        items.addAll(
            typeInfo
                .fields()
                .all()
                .stream()
                .filter(f -> !isStatic(f))
                .filter(f -> !excludedFields.contains(f.getName()))
                .filter(
                    f ->
                        Visibility.isMemberVisibleThroughModifiers(
                            new TestAccessEvaluator(),
                            typeInfo,
                            typeInfo,
                            f.getModifiers(),
                            f.getMemberType() == Member.Type.PROPERTY
                        )
                )
                .map(m -> transform(m, documentation.getDocumentation(m)))
                .collect(Collectors.toList())
        );
    }
}
