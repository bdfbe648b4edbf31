/*
 * Builds field and property completion items for the class being completed by passing a per-class
 * callback to NamesCompletionStrategies, which does the shared document lookup, compilation and
 * activation checks. The callback adds the compiled type's own static fields first. It then walks
 * up the superclass chain and adds each non-static field that passes the modifier visibility
 * check, as seen from the compiled type. Each item is tagged Property or Field and gets the fields
 * sort prefix plus whatever text the documentation service returns for it.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.services.DocumentationService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.utils.NamesCompletionStrategies;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.visibility.Visibility;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.TextDocumentPositionParams;

/**
 * Offers the field and property names of the class being edited and of its enclosing inner classes:
 * its static fields, then the instance fields visible from it, its own and inherited ones.
 */
@Singleton
public class FieldNamesCompletionStrategy implements CompletionStrategy {
    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;
    private final CompletionActivationFactory factory;
    private final DocumentationService documentation;

    @Inject
    public FieldNamesCompletionStrategy(ApexCompilerService compilerService,
                                        ApexDocumentService documentService,
                                        CompletionActivationFactory factory,
                                        DocumentationService documentation) {
        this.compilerService = compilerService;
        this.documentService = documentService;
        this.factory = factory;
        this.documentation = documentation;
    }

    @Override
    public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {
        return NamesCompletionStrategies.provideCompletions(params, documentService, compilerService, factory,
            this::processClass);
    }

    /**
     * Appends to the caller's list and never checks for duplicates, so the order of items is
     * statics first, then instance fields from the nearest type up to the root.
     */
    private void processClass(TypeInfo compiledType, List<CompletionItem> items) {
        // Static fields are read only from the compiled type itself; the superclass walk below
        // filters statics out, so inherited statics never appear.
        compiledType.fields().all().stream()
            .filter(f -> f.getModifiers().has(ModifierTypeInfos.STATIC))
            .forEach(f -> items.add(transform(f)));
        // The walk starts at the compiled type itself, so its own instance fields are included; it
        // stops when superType() returns null past the top of the chain.
        for (TypeInfo type = compiledType; type != null; type = type.parents().superType()) {
            // Effectively final copy of the loop variable so the lambda below can capture it.
            TypeInfo definingType = type;
            type.fields().all().stream()
                .filter(f -> !f.getModifiers().has(ModifierTypeInfos.STATIC))
                .filter(f -> Visibility.isMemberVisibleThroughModifiers(new TestAccessEvaluator(), compiledType,
                    definingType, f.getModifiers(), isProperty(f)))
                .forEach(f -> items.add(transform(f)));
        }
    }

    /**
     * The kind follows the member type, so a property and a plain field with the same modifiers
     * show up as different completion kinds.
     */
    private CompletionItem transform(FieldInfo f) {
        CompletionItemKind kind = isProperty(f) ? CompletionItemKind.Property : CompletionItemKind.Field;
        return CompletionItemTransformer.transform(f, CompletionItemTransformer.FIELDS_SORT_PREFIX, kind,
            documentation.getDocumentation(f));
    }

    /**
     * Property-ness comes from the member type, not from the modifiers.
     */
    private static boolean isProperty(FieldInfo f) {
        return f.getMemberType() == Member.Type.PROPERTY;
    }
}
