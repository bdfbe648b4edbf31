package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Location;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.completions.CompletionActivationFactory;
import apex.jorje.lsp.impl.completions.PrefixCompletionActivationStrategy;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import com.google.common.collect.Lists;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.collections.Sets;

/**
 * Provides a way to generate suggestions for providing completions for user defined classes as well as
 * any verbatim method name based completion settings.
 */
public class NamesCompletionStrategies {
    private static final Logger logger = LoggerFactory.getLogger(NamesCompletionStrategies.class);
    private static final TelemetryHandler telemetryHandler = TelemetryFactory.getTelemetryHandler();

    /**
     * Compiles the document and passes the defining type and the enclosing inner classes to the name processor
     * to collect completion items.
     *  @param params the parameters for completion providers
     * @param documentService the document service
     * @param compilerService the compiler service
     * @param factory factory for the prefix based completion activation strategy
     * @param processor the naming processor to process items from either the qualified names iterator or non-qualified names iterator
     * @return the deduped completion items
     */
    public static List<CompletionItem> provideCompletions(TextDocumentPositionParams params,
                                           ApexDocumentService documentService,
                                           ApexCompilerService compilerService,
                                           CompletionActivationFactory factory,
                                           NameProcessor processor) {

        final Optional<Document> optDoc = documentService.retrieve(URI.create(params.getTextDocument().getUri()));
        List<CompletionItem> items = Lists.newArrayList();

        TelemetryData telemetryData = new TelemetryData("NamesCompletionStrategies");

        optDoc.ifPresent((Document doc) -> {
            // Process qualified names for the appropriate prefix based provider.
            final PrefixCompletionActivationStrategy strategy =
                    factory.createPrefixBasedStrategy(doc, params.getPosition());
            // Compilation and inner-class collection run only when the prefix strategy allows
            // top-level suggestions; otherwise the result is empty.
            if (strategy.shouldSuggestTopLevel()) {
                CodeUnit codeUnit = compilerService.compile(doc);
                Compilation compilation = codeUnit.getNode();
                TypeInfo compiledType = compilation.getDefiningType();
                processor.processClass(compiledType, items);

                // Include ephemeral completions of inner classes for the user defined class in progress.
                try {
                    // The offset is absolute: the line's start offset plus the character column.
                    // For example, a line starting at offset 120 with column 8 gives 128, the unit
                    // used by Location indexes.
                    int lineOffset = doc.getLineOffset(params.getPosition().getLine());
                    int offset = lineOffset + params.getPosition().getCharacter();
                    final UserClassVisitor userClassVisitor = new UserClassVisitor(offset);
                    // The visitor fills its set during this extra pass, so the inner classes are
                    // read only after this call.
                    codeUnit.additionalValidate(userClassVisitor);
                    final Collection<UserClass> innerClasses = userClassVisitor.getInnerClasses();

                    // Ephemeral candidate qualified names -- this is guaranteed to be non null, but may be empty.
                    for (UserClass innerClass : innerClasses) {
                        processor.processClass(innerClass.getDefiningType(), items);
                    }
                } catch (BadLocationException ble) {
                    final String errorTitle = "Encountered a bad location while providing completion";
                    logger.error("Encountered a bad location while providing completion", ble);
                    telemetryData.addError(errorTitle, ble);
                    telemetryHandler.send(telemetryData);
                }
            }
        });

        // Dedup the list of completions.
        return dedup(items);
    }

    /**
     * A predicate that filters out all the implicit and ctor related methods.
     *
     * @param methodInfo the method info
     * @return whether the current method info represents the implicit init
     */
    public static boolean isImplicitInit(MethodInfo methodInfo) {
        String canonicalName = methodInfo.getCanonicalName();
        // <init> and <clinit> are the constructor and static initializer names, which cannot be
        // typed as calls.
        return Objects.equals(canonicalName, "<init>") || Objects.equals(canonicalName, "<clinit>");
    }

    /**
     * A predicate to filter the class prefixed by "System.ApexBaseClass".
     *
     * @param methodInfo the method info
     * @return whether the current method info represents the base class method
     */
    public static boolean isBaseMethod(MethodInfo methodInfo) {
        // The comparison ignores case, matching Apex's case-insensitive names.
        return methodInfo.getDefiningType().getApexName().equalsIgnoreCase("System.ApexBaseClass");
    }

    /**
     * A predicate to filter the Object methods.
     *
     * @param methodInfo the method info
     * @return whether the current method info represents the Object
     */
    public static boolean isObjectMethod(MethodInfo methodInfo) {
        return methodInfo.getDefiningType().getApexName().equalsIgnoreCase("Object");
    }

    /**
     * A special predicate to filter the 'clone' method on types other than SObjects.
     *
     * @param methodInfo the method info
     * @param definingType the defining type to check against SObjectTypeInfo
     * @return whether the current method info represents the clone method on a non-SObject type
     */
    public static boolean isCloneMethod(MethodInfo methodInfo, TypeInfo definingType) {
        // clone stays available on SObject types and is filtered out everywhere else.
        return methodInfo.getCanonicalName().equalsIgnoreCase("clone") && !(definingType instanceof SObjectTypeInfo);
    }

    /**
     * A predicate to filter whether the method should be filtered out of completions.
     * @param methodInfo the method info to check.
     * @param definingType the type to use for predicate matching.
     * @return whether or not the method info should be filtered out when completions are suggested.
     */
    public static boolean isFilteredOutMethod(MethodInfo methodInfo, TypeInfo definingType) {
        return isImplicitInit(methodInfo)
                || isBaseMethod(methodInfo)
                || isObjectMethod(methodInfo)
                || isCloneMethod(methodInfo, definingType);
    }

    /**
     * Determines whether or not the given method can be "overridden" (i.e. virtual or abstract modifiers)
     * @param methodInfo A methodInfo object to check
     * @return True if a completion option should add the "override" modifier to the secondary edit text edits
     */
    public static boolean isOverridableMethod(MethodInfo methodInfo) {
        return methodInfo.getModifiers().has(ModifierTypeInfos.VIRTUAL) || methodInfo.getModifiers().has(ModifierTypeInfos.ABSTRACT);
    }

    /**
     * Dedups a list of completion items through streams using a comparing collection -- the comparator deduping is
     * done on the label, so of items with the same label only the first one is kept.
     *
     * @param items the items list
     * @return a list that has been deduped
     */
    private static List<CompletionItem> dedup(List<CompletionItem> items) {
        // TreeSet keeps the first element of any equal-label group, so the processing order
        // decides which item survives. A null label would make the comparator throw.
        return items
                .stream()
                .collect(
                        Collectors.collectingAndThen(
                                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(CompletionItem::getLabel))),
                                ArrayList::new));
    }

    /**
     * The name processor for a given class name. There are different implementations for handling this for qualified
     * names or non-qualified names.
     */
    public interface NameProcessor {

        /**
         * Process the type information with the completion items for a given name.
         *
         * @param type the type information
         * @param items the list of completion items
         */
        void processClass(TypeInfo type, List<CompletionItem> items);
    }

    /**
     * A mini-visitor that visits {@link UserClass} declarations -- this is leveraged for providing completions for
     * user-defined classes that are currently being edited.
     */
    private static final class UserClassVisitor extends AstVisitor<AdditionalPassScope> {
        final Set<UserClass> userClasses = Sets.newHashSet();
        private final int activationOffset;

        UserClassVisitor(int activationOffset) {
            this.activationOffset = activationOffset;
        }

        /**
         * Returns the non-top-level classes
         *
         * @return list of inner classes
         */
        public Collection<UserClass> getInnerClasses() {
            return userClasses;
        }

        @Override
        protected boolean defaultVisit() {
            // Returning true makes the visitor descend into every node, so nested classes at any
            // depth are reached.
            return true;
        }

        @Override
        public void visitEnd(UserClass node, AdditionalPassScope scope) {
            super.visitEnd(node, scope);

            // Apply the completion activation filter to make sure it works for valid inner classes.
            if (isActivationWithinNodeContext(node.getBodyLoc()) && !TypeInfoUtil.isTopLevel(node.getDefiningType())) {
                userClasses.add(node);
            }
        }

        /**
         * Returns whether or not the given activation offset lies within a given source location that is associated
         * with an AST node.
         *
         * @param loc the source location with the start and stop index.
         * @return true if the offset is contained by the source location, false otherwise.
         */
        private boolean isActivationWithinNodeContext(Location loc) {
            final int startIndex = loc.getStartIndex();
            final int endIndex = loc.getEndIndex();

            // Both bounds are inclusive, so a cursor right on the opening or closing index still
            // counts as inside.
            return activationOffset >= startIndex && endIndex >= activationOffset;
        }
    }
}
