/*
 * Answers a go-to-definition request by compiling the open document with a visitor that watches
 * for AST nodes whose source range contains the cursor offset. provideDefinition looks up the
 * document, turns the cursor position into a character offset, runs the compiler with a
 * LocalSymbolVisitor, and returns the one location the visitor holds afterwards, if any. Each
 * visitEnd handler checks the offset against a node or one of its type-name sites and, on a hit,
 * overwrites the visitor's single location field, so the most recent hit in traversal order wins.
 * A hit on a member declared in the current document maps straight to a range in that document.
 * Members in other "file" URIs, and all types, are resolved through the injected
 * MemberDefinitionLocator.
 */
package apex.jorje.lsp.impl.definition;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.lsp.api.definition.DefinitionStrategy;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.search.MemberDefinitionLocator;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.telemetry.TelemetryData;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.ParentTableUtil;
import apex.jorje.lsp.impl.utils.ParentTableVisitor;
import apex.jorje.lsp.impl.utils.TypeUsageSiteProcessor;
import apex.jorje.lsp.impl.utils.TypeUsageSiteUtil;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NewListInitExpression;
import apex.jorje.semantic.ast.expression.NewListLiteralExpression;
import apex.jorje.semantic.ast.expression.NewMapInitExpression;
import apex.jorje.semantic.ast.expression.NewMapLiteralExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.NewSetInitExpression;
import apex.jorje.semantic.ast.expression.NewSetLiteralExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.statement.WhenCases;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A definition strategy that only uses what the compiler resolves while walking the AST of the
 * requested document.
 */
public class StandardSymbolsDefinitionStrategy implements DefinitionStrategy {
    private static final Logger logger = LoggerFactory.getLogger(StandardSymbolsDefinitionStrategy.class);

    private final ApexCompilerService compilerService;
    private final ApexDocumentService documentService;
    private final MemberDefinitionLocator definitionLocator;
    /**
     * Taken from TelemetryFactory rather than injected, and only used to report failures in
     * provideDefinition.
     */
    private final TelemetryHandler telemetryHandler;

    /**
     * Guice supplies the three services; the telemetry handler is fetched here, so every instance
     * shares whatever the factory returns.
     */
    @Inject
    public StandardSymbolsDefinitionStrategy(ApexCompilerService compilerService,
                                             ApexDocumentService documentService,
                                             MemberDefinitionLocator definitionLocator) {
        this.compilerService = compilerService;
        this.documentService = documentService;
        this.definitionLocator = definitionLocator;
        this.telemetryHandler = TelemetryFactory.getTelemetryHandler();
    }

    /**
     * Returns a mutable list with zero or one element: empty when the document service has no
     * document for the URI, when no node holds the offset, or when a BadLocationException is
     * caught.
     */
    @Override
    public List<? extends Location> provideDefinition(TextDocumentPositionParams params) {
        String docUriString =
            params.getTextDocument()
                .getUri();

        // URI.create throws IllegalArgumentException on a malformed URI string; that exception is
        // not caught here and leaves this method.
        Optional<Document> optDoc =
            documentService.retrieve(URI.create(docUriString));

        List<Location> items = Lists.newArrayList();

        // Created for every request but only filled and sent when a BadLocationException occurs.
        TelemetryData telemetryData = new TelemetryData("StandardSymbolsDefinitionStrategy");
        optDoc.ifPresent(doc -> {
            // A fresh visitor is built for each request because it stores the selection offset and
            // the result as instance state.
            try {
                // extract symbol info location from compiled ast
                LocalSymbolVisitor localSymbolVisitor =
                    new LocalSymbolVisitor(definitionLocator,
                                           doc,
                                           Locations.getOffset(doc,
                                                               params.getPosition()));
                // The compiler drives the visitor through the whole AST; the location is read only
                // after compile returns, so it reflects the last hit.
                compilerService.compile(doc,
                                        localSymbolVisitor);
                localSymbolVisitor.getLocation()
                    .ifPresent(items::add);

            } catch (BadLocationException ble) {
                // The same title is used for the log entry and the telemetry error, and the
                // returned list stays empty in this case.
                String errorTitle = "Encountered a bad location while providing definition";
                logger.error(errorTitle,
                             ble);
                telemetryData.addError(errorTitle,
                                       ble);
                telemetryHandler.send(telemetryData);
            }
        });

        // On an error or with no document, the empty list from above is returned rather than null.
        return items;
    }

    /**
     * Post-order AST visitor with one mutable result; because each handler runs in visitEnd, an
     * enclosing node's handler runs after its children's and can replace a hit found inside it.
     */
    final static class LocalSymbolVisitor
        extends AstVisitor<AdditionalPassScope> {
        private final MemberDefinitionLocator definitionLocator;
        private final Document doc;
        /**
         * Character offset of the cursor in the document; every range test in this class is
         * inclusive at both ends, so an offset just past a name's last character still counts as a
         * hit.
         */
        final int selectionOffset;
        /**
         * Starts empty and is replaced on each hit; most handlers assign it directly, while
         * type-usage hits go through setLocation.
         */
        private Optional<Location> location = Optional.empty();

        LocalSymbolVisitor(MemberDefinitionLocator definitionLocator,
                           Document doc,
                           int selectionOffset) {
            this.definitionLocator = definitionLocator;
            this.doc = doc;
            this.selectionOffset = selectionOffset;
        }

        /**
         * Returning true makes the traversal descend into every node kind that has no override
         * here.
         */
        @Override
        protected boolean defaultVisit() {
            return true;
        }

        /**
         * Descends into class members so expressions and declarations inside the class are
         * visited.
         */
        @Override
        public boolean visit(UserClass node, AdditionalPassScope scope) {
            return true;
        }

        /**
         * Type usages, including generic type info
         */
        @Override
        public void visitEnd(UserClass node, AdditionalPassScope scope) {
            // The default end handling runs before the parent table of the class is inspected.
            super.visitEnd(node,
                           scope);

            // Each type reference that ParentTableUtil reports for the class is tested against the
            // offset through SetTypeUsageLocation.
            ParentTableUtil.walkUserClassParentTable(node,
                                                     new FindParentTableSelectLocation(selectionOffset));
        }

        /**
         * Same as for classes, but for the parent table of an interface.
         */
        @Override
        public void visitEnd(UserInterface node, AdditionalPassScope scope) {
            super.visitEnd(node,
                           scope);

            ParentTableUtil.walkInterfaceParentTable(node,
                                                     new FindParentTableSelectLocation(selectionOffset));
        }

        @Override
        public void visitEnd(UserTrigger node, AdditionalPassScope scope) {
            super.visitEnd(node,
                           scope);
            // When the offset lies inside the range node.getLoc() reports, the handler returns
            // before the target-name test below.
            if (selectionOffset >= node.getLoc().getStartIndex() && node.getLoc().getEndIndex() >= selectionOffset) {
                return;
            }
            // Only the last identifier of the target name is tested; for a two-part name the
            // cursor must lie on the second part.
            List<Identifier> names = node.getTargetName();
            apex.jorje.data.Location location = Iterables.getLast(names).getLoc();

            if (selectionOffset >= location.getStartIndex() && location.getEndIndex() >= selectionOffset) {
                // The target type is resolved through the locator via from(TypeInfo), which may
                // store an empty result.
                this.setLocation(this.from(node.getTargetType()));
            }
        }

        @Override
        public void visitEnd(CastExpression castExpression, AdditionalPassScope scope) {
            super.visitEnd(castExpression,
                           scope);

            // Skips the cast when the expression or its resolved cast type is null.
            if (castExpression != null && castExpression.getCastType() != null) {
                // Passes the written type reference and the resolved type; the processor is called
                // once per name site and keeps the one that holds the offset.
                TypeUsageSiteUtil.processTypeUsageSite(castExpression.getTypeRef(),
                                                       castExpression.getCastType(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }
        }

        /**
         * Checks the type written after instanceof against the offset in the same way as a cast.
         */
        @Override
        public void visitEnd(InstanceOfExpression instanceExpression, AdditionalPassScope scope) {
            super.visitEnd(instanceExpression,
                           scope);

            if (instanceExpression != null) {
                TypeUsageSiteUtil.processTypeUsageSite(instanceExpression.getTypeRef(),
                                                       instanceExpression.getInstanceOfType(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }

        }

        @Override
        public void visitEnd(ReferenceExpression node, AdditionalPassScope scope) {
            super.visitEnd(node,
                           scope);

            // A reference without names has nothing to match, so it is skipped.
            if (!Iterables.isEmpty(node.getNames())) {

                int startIndex = node.getLoc().getStartIndex();
                int endIndex = node.getLoc().getEndIndex();

                // The whole expression must hold the offset before any of its names is examined.
                if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
                    // we have a hit on the location

                    List<Identifier> names = node.getNames();
                    List<Variable> variables = node.getVariables();

                    // The last variables.size() names belong to variables and the leading ones
                    // qualify a type; for names a.b.c with two variables, a is the type part and
                    // b, c are variable names.
                    List<Identifier> nonVariableNames = names.subList(0,
                                                                      names.size() - variables.size());
                    List<Identifier> variableNames = names.subList(nonVariableNames.size(),
                                                                   names.size());

                    // The leading type names are resolved against node.getType(), so a cursor on a
                    // type qualifier goes to the type.
                    if (!nonVariableNames.isEmpty()) {
                        TypeUsageSiteUtil.processTypeUsageSite(nonVariableNames,
                                                               node.getType(),
                                                               new SetTypeUsageLocation(selectionOffset));
                    }

                    // Finds the first variable name whose range holds the offset; its index
                    // selects the Variable at the same position, because both lists line up from
                    // the end of names.
                    IntStream.range(0,
                                    variableNames.size())
                        .filter(i -> selectionOffset >= variableNames.get(i)
                                .getLoc()
                                .getStartIndex() && variableNames.get(i)
                                    .getLoc()
                                    .getEndIndex() >= selectionOffset)
                        .findFirst()
                        .ifPresent(index -> {
                            // For the example above, a cursor on c gives index 1 and
                            // variables.get(1).
                            if (variables != null && !variables.isEmpty()) {
                                Variable variable = variables.get(index);
                                if (variable != null) {
                                    // The variable's defining type gives the source file, and the
                                    // variable's own location gives the range in that file.
                                    location = from(variable,
                                                    getSourceFile(variable.getDefiningType()),
                                                    variable.getLoc());
                                }
                            }
                        });
                }
            }
        }

        /**
         * Any offset inside the call's range, including its receiver and arguments, resolves to
         * the called method once this handler runs.
         */
        @Override
        public void visitEnd(MethodCallExpression node, AdditionalPassScope scope) {
            super.visitEnd(node,
                           scope);

            int startIndex = node.getLoc().getStartIndex();
            int endIndex = node.getLoc().getEndIndex();

            if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
                // An unresolved call leaves the current location untouched.
                Optional<MethodInfo> method = node.getMethod();
                if (method.isPresent()) {
                    location = from(method.get(),
                                    getSourceFile(method.get()
                                                      .getDefiningType()),
                                    method.get()
                                        .getLoc());
                }
            }
        }

        /**
         * Collection construction with an element count or initializer: the written type reference
         * is tested against the offset and the resolved type is used on a hit.
         */
        @Override
        public void visitEnd(NewListInitExpression listInit, AdditionalPassScope scope) {
            super.visitEnd(listInit,
                           scope);

            if (listInit != null) {
                TypeUsageSiteUtil.processTypeUsageSite(listInit.getTypeRef(),
                                                       listInit.getTypeInfo(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }
        }

        /**
         * Same as the list case, for map construction.
         */
        @Override
        public void visitEnd(NewMapInitExpression mapInit, AdditionalPassScope scope) {
            super.visitEnd(mapInit,
                           scope);

            if (mapInit != null) {
                TypeUsageSiteUtil.processTypeUsageSite(mapInit.getTypeRef(),
                                                       mapInit.getTypeInfo(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }
        }

        /**
         * Same as the list case, for set construction.
         */
        @Override
        public void visitEnd(NewSetInitExpression setInit, AdditionalPassScope scope) {
            super.visitEnd(setInit,
                           scope);

            if (setInit != null) {
                TypeUsageSiteUtil.processTypeUsageSite(setInit.getTypeRef(),
                                                       setInit.getTypeInfo(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }
        }

        /**
         * List literals are handled like list construction: the written type is the site tested.
         */
        @Override
        public void visitEnd(NewListLiteralExpression listInit, AdditionalPassScope scope) {
            super.visitEnd(listInit,
                           scope);

            if (listInit != null) {
                TypeUsageSiteUtil.processTypeUsageSite(listInit.getTypeRef(),
                                                       listInit.getTypeInfo(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }
        }

        /**
         * Set literals are handled like set construction.
         */
        @Override
        public void visitEnd(NewSetLiteralExpression setInit, AdditionalPassScope scope) {
            super.visitEnd(setInit,
                           scope);

            if (setInit != null) {
                TypeUsageSiteUtil.processTypeUsageSite(setInit.getTypeRef(),
                                                       setInit.getTypeInfo(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }
        }

        /**
         * Map literals are handled like map construction.
         */
        @Override
        public void visitEnd(NewMapLiteralExpression mapInit, AdditionalPassScope scope) {
            super.visitEnd(mapInit,
                           scope);

            if (mapInit != null) {
                TypeUsageSiteUtil.processTypeUsageSite(mapInit.getTypeRef(),
                                                       mapInit.getTypeInfo(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }
        }

        /**
         * Resolves the constructor of a {@link NewObjectExpression} when the selection is on its type name, e.g.
         * <p> {@code new Foo()}
         * <p> {@code new Foo(x, y, z)}
         */
        @Override
        public void visitEnd(NewObjectExpression node, AdditionalPassScope scope) {
            super.visitEnd(node,
                           scope);

            // With no resolved constructor the expression is ignored, even when the cursor is on
            // the type name.
            Optional<MethodInfo> constructor =
                node.getConstructor();

            if (constructor.isPresent()) {
                // The hit range runs from the first to the last name of the written type, so for
                // new Outer.Inner(x) only Outer.Inner counts, not the arguments; get(0) needs at
                // least one name.
                apex.jorje.data.Location range =
                    apex.jorje.data.Locations.from(node.getTypeRef()
                                                       .getNames()
                                                       .get(0)
                                                       .getLoc(),
                                                   Iterables.getLast(node.getTypeRef()
                                                                         .getNames())
                                                       .getLoc());

                int startIndex = range.getStartIndex();
                int endIndex = range.getEndIndex();

                if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
                    // A constructor without a meaningful position points
                    // to its defining type instead.

                    apex.jorje.data.Location constructorLoc = constructor.get()
                        .getLoc();
                    // Locations.NONE stands for "no position"; it is compared by equality, not by
                    // identity.
                    if (Objects.equals(constructorLoc,
                                       apex.jorje.data.Locations.NONE)) {
                        location = from(constructor.get()
                                            .getDefiningType());
                    } else {
                        // Otherwise the constructor is resolved like any member, with its defining
                        // type's source file.
                        location = from(constructor.get(),
                                        getSourceFile(constructor.get()
                                                          .getDefiningType()),
                                        constructorLoc);
                    }
                }
            }
        }

        /**
         * Variable references
         */
        @Override
        public void visitEnd(VariableExpression node, AdditionalPassScope scope) {
            super.visitEnd(node,
                           scope);

            int startIndex = node.getLoc().getStartIndex();
            int endIndex = node.getLoc().getEndIndex();
            // The whole variable expression must hold the offset.
            if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
                Variable variable = node.getVariable();
                // A variable that did not resolve leaves any earlier hit in place.
                if (variable != null) {
                    location = from(variable,
                                    getSourceFile(variable.getDefiningType()),
                                    variable.getLoc());
                }
            }
        }

        /**
         * Type used in a field declaration
         */
        @Override
        public void visitEnd(FieldDeclaration field, AdditionalPassScope scope) {
            super.visitEnd(field,
                           scope);

            // The type name written in the declaration is matched against the resolved type of the
            // field.
            if (field != null) {
                TypeUsageSiteUtil.processTypeUsageSite(field.getTypeNameUsed(),
                                                       field.getTypeInfoUsed(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }
        }

        @Override
        public void visitEnd(VariableDeclaration variable, AdditionalPassScope scope) {
            super.visitEnd(variable,
                           scope);

            // Local variable declarations are treated like field declarations: the declared type
            // is the only site tested.
            if (variable != null) {
                TypeUsageSiteUtil.processTypeUsageSite(variable.getTypeNameUsed(),
                                                       variable.getTypeInfoUsed(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }
        }

        @Override
        public void visitEnd(CatchBlockStatement catchStatement, AdditionalPassScope scope) {
            super.visitEnd(catchStatement,
                           scope);

            if (catchStatement != null) {
                // The caught type's resolved TypeInfo comes from the catch variable, not from the
                // type reference itself.
                TypeUsageSiteUtil.processTypeUsageSite(catchStatement.getTypeRef(),
                                                       catchStatement.getVariable()
                                                           .getType(),
                                                       new SetTypeUsageLocation(selectionOffset));

            }
        }

        /**
         * Parameter and return types of a method declaration
         */
        @Override
        public void visitEnd(Method node, AdditionalPassScope scope) {
            super.visitEnd(node,
                           scope);

            int startIndex = node.getLoc().getStartIndex();
            int endIndex = node.getLoc().getEndIndex();
            // Parameter and return types are checked only when the offset lies outside the range
            // node.getLoc() reports; inside it the handler returns at once.
            if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
                return;
            }

            MethodInfo methodInfo =
                node.getMethodInfo();

            // Each parameter's written type is tested separately, so a cursor on any parameter
            // type can hit.
            for (Parameter param : methodInfo.getParameters()) {
                TypeUsageSiteUtil.processTypeUsageSite(param.getTypeRef(),
                                                       param.getType(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }

            TypeRef returnTypeRef =
                node.getReturnTypeRef();
            // A return type reference with no names is skipped.
            if (!returnTypeRef.getNames()
                    .isEmpty()) {
                TypeUsageSiteUtil.processTypeUsageSite(returnTypeRef,
                                                       methodInfo.getReturnType(),
                                                       new SetTypeUsageLocation(selectionOffset));
            }

        }

        @Override
        public void visitEnd(SuperMethodCallExpression node, AdditionalPassScope scope) {
            // Unlike the other handlers, this one calls super.visit rather than super.visitEnd
            // before testing the range.
            super.visit(node,
                        scope);

            int startIndex = node.getLoc().getStartIndex();
            int endIndex = node.getLoc().getEndIndex();
            if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
                Optional<MethodInfo> method = node.getMethod();
                if (method.isPresent()) {
                    // a method without a location falls back to its defining type's location
                    apex.jorje.data.Location constructorLoc = method.get()
                        .getLoc();
                    // When the fallback applies, the member is still passed to from, so in the
                    // current file the result is the defining type's range.
                    if (Objects.equals(constructorLoc,
                                       apex.jorje.data.Locations.NONE)) {
                        constructorLoc = method.get()
                            .getDefiningType()
                            .getCodeUnitDetails()
                            .getLoc();
                    }
                    // The location is stored as the range of the super call whenever the method
                    // resolves, whichever location was chosen.
                    location = from(method.get(),
                                    getSourceFile(method.get()
                                                      .getDefiningType()),
                                    constructorLoc);
                }
            }
        }

        @Override
        public void visitEnd(ThisMethodCallExpression node, AdditionalPassScope scope) {
            // Mirrors the super-call handler but uses the method's own location without a
            // fallback.
            super.visit(node,
                        scope);

            int startIndex = node.getLoc().getStartIndex();
            int endIndex = node.getLoc().getEndIndex();
            if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
                Optional<MethodInfo> method = node.getMethod();
                if (method.isPresent()) {
                    // A method whose location is NONE gives an empty result when it lies in the
                    // current document.
                    location = from(method.get(),
                                    getSourceFile(method.get()
                                                      .getDefiningType()),
                                    method.get()
                                        .getLoc());
                }
            }
        }

        /**
         * No super call is made here; a hit resolves to the field the case names, with the source
         * file taken from node.getType().
         */
        @Override
        public void visitEnd(WhenCases.IdentifierCase node, AdditionalPassScope scope) {
            int startIndex = node.getLoc().getStartIndex();
            int endIndex = node.getLoc().getEndIndex();

            if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
                // node.getFieldInfo() is dereferenced twice, so the handler needs a non-null field
                // info for every case it hits.
                location = from(node.getFieldInfo(),
                                getSourceFile(node.getType()),
                                node.getFieldInfo()
                                    .getLoc());
            }
        }

        @Override
        public void visitEnd(TypeWhenBlock node, AdditionalPassScope scope) {
            super.visitEnd(node, scope);

            if (node != null) {
                // The type written in a when-type block is tested like any other type usage site.
                TypeUsageSiteUtil.processTypeUsageSite(node.getTypeRef(),
                                                       node.getType(),
                                                       new SetTypeUsageLocation(selectionOffset));

            }
        }

        /**
         * Returns the source of the type's code unit, or empty when getSource reports the type has
         * none by throwing UnsupportedOperationException.
         */
        Optional<SourceFile> getSourceFile(TypeInfo typeInfo) {
            try {
                return Optional.of(typeInfo.getCodeUnitDetails()
                                       .getSource());

            } catch (UnsupportedOperationException uoe) {
                // the type has no source file
                return Optional.empty();
            }
        }

        /**
         * Three outcomes: a range in the current document, a lookup delegated for another "file"
         * URI, or empty, which also covers a missing source, a null known name, or any other URI
         * scheme.
         */
        @com.google.common.annotations.VisibleForTesting
        Optional<Location> from(Member member,
                                Optional<SourceFile> optSourceFile,
                                apex.jorje.data.Location location) {
            if (optSourceFile.isPresent()) {
                SourceFile sourceFile = optSourceFile.get();
                // A source without a known name cannot be turned into a URI, so it yields empty.
                if (sourceFile.getKnownName() != null) {
                    URI uri = URI.create(sourceFile.getKnownName());

                    // The current-file test compares full source text, not URIs, so a source whose
                    // body equals the document text ignoring case counts as this document.
                    if (isDefinitionInCurrentFile(sourceFile)) {
                        if (Objects.equals(location,
                                           apex.jorje.data.Locations.NONE)) {
                            // A member in this document with no real position yields empty instead
                            // of a zero-length range.
                            return Optional.empty();
                        }

                        // The document's own URI is used, not the source's known name, so the
                        // result points at the open document.
                        return Optional.of(Locations.from(doc.getUri(),
                                                          location));

                    } else if (isDefinitionInAnotherFile(uri)) {
                        // The locator gets the member and the other file's URI and decides the
                        // final range itself.
                        return definitionLocator.locate(member,
                                                        uri);
                    }
                }
            }
            return Optional.empty();
        }


        @com.google.common.annotations.VisibleForTesting
        Optional<Location> from(TypeInfo info,
                                Optional<SourceFile> optSourceFile) {
            // Types are always delegated to the locator when a source exists; there is no
            // current-file shortcut as for members.
            if (optSourceFile.isPresent()) {
                String knownName =
                    optSourceFile.get()
                        .getKnownName();

                // URI.create throws NullPointerException when the known name is null.
                URI uri = URI.create(knownName);
                return definitionLocator.locate(info,
                                                uri);
            }

            return Optional.empty();
        }

        @com.google.common.annotations.VisibleForTesting
        Optional<Location> from(TypeInfo info) {
            // Convenience overload that looks up the type's source file first; it is the path used
            // by every type-usage hit.
            return from(info,
                        getSourceFile(info));
        }

        private boolean isDefinitionInAnotherFile(final URI uri) {
            // Scheme comparison ignores case; a relative URI has a null scheme and is never
            // treated as another file.
            return uri.getScheme() != null && uri.getScheme()
                .equalsIgnoreCase("file");
        }

        private boolean isDefinitionInCurrentFile(final SourceFile sourceFile) {
            // Whole-text comparison ignoring case, so it costs time proportional to the document
            // length on each call.
            return sourceFile.getBody()
                .equalsIgnoreCase(doc.getSource());
        }


        /**
         * Meaningful only after compile has finished walking the AST.
         */
        Optional<Location> getLocation() {
            return location;
        }

        private void setLocation(Optional<Location> selectedLocation) {
            // Unlike direct assignments, this may store an empty Optional, clearing an earlier hit
            // when a type at the offset does not resolve.
            this.location = selectedLocation;
        }

        /**
         * Non-static inner class, so each hit writes straight into the enclosing visitor's
         * location through setLocation.
         */
        private class SetTypeUsageLocation
            implements TypeUsageSiteProcessor {

            /**
             * Copy of the enclosing visitor's selection offset, passed in at construction.
             */
            private final int selectOffset;

            public SetTypeUsageLocation(int selectOffset) {
                this.selectOffset = selectOffset;
            }

            @Override
            public void processSite(String refName,
                                    TypeInfo apexType,
                                    apex.jorje.data.Location location) {
                // A node may report several name sites, for example a generic type and its type
                // arguments; each site holding the offset overwrites the result, so the last one
                // wins.
                if (selectOffset >= location.getStartIndex() && location.getEndIndex() >= selectOffset) {
                    // we have a hit on the location - but we can have multiple locations per node
                    setLocation(from(apexType));
                }
            }
        }

        /**
         * Adapts the parent-table walk to the same type-usage test used by the visitor handlers.
         */
        private class FindParentTableSelectLocation
            implements ParentTableVisitor {

            private final int selectOffset;

            public FindParentTableSelectLocation(int selectionOffset) {
                this.selectOffset = selectionOffset;
            }

            @Override
            public boolean visit(Compilation node) {
                // Returning true lets the walk continue into the compilation's type references.
                return true;
            }

            @Override
            public boolean visit(TypeRef typeRef,
                                 TypeInfo typeInfo) {
                // Each reference in the parent table is tested with a new SetTypeUsageLocation,
                // and returning true continues the walk over the remaining references.
                TypeUsageSiteUtil.processTypeUsageSite(typeRef,
                                                       typeInfo,
                                                       new SetTypeUsageLocation(selectOffset));
                return true;
            }
        }
    }
}
