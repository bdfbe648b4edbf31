/*
 * Checks the Apex index against real compiler output. Each test opens a fresh index in its own
 * temporary folder through a Guice injector. It compiles Apex sources to the REFERENCES stage and
 * stores each code unit's type info, then reads types, members and type relations back while
 * holding the database read lock. Removing a file's entries goes through delete, which holds the
 * write lock around the removal, and closeIndex takes the write lock before closing and then
 * removes the folder. The four sources form a small hierarchy, so parent, child, interface and
 * implementor links can be checked from both ends.
 */
package apex.jorje.lsp.impl.db.nddb;

import apex.jorje.lsp.api.db.interfaces.IApexField;
import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexMethod;
import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.common.TestQueryValidators;
import apex.jorje.semantic.common.TestSymbolProvider;
import apex.jorje.semantic.compiler.ApexCompiler;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilationInput;
import apex.jorje.semantic.compiler.CompilerStage;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.ProvisionException;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.testng.Assert.expectThrows;

/**
 * The index stores what the compiler found in a file, replaces it when the file is indexed again
 * and forgets it when the file is deleted.
 */
public class NdApexIndexTest {
    /**
     * The base class: its constructor and virtual area give Circle something to call through super
     * and to override.
     */
    private static final String SHAPE = "public virtual class Shape {\n"
        + "    public String name;\n"
        + "    public Shape(String name) { this.name = name; }\n"
        + "    public virtual Decimal area() { return 0; }\n"
        + "}";
    private static final String MEASURABLE = "public interface Measurable {\n"
        + "    Decimal perimeter();\n"
        + "}";
    /**
     * Circle both extends Shape and implements Measurable, so it should show up as Shape's child
     * and as Measurable's implementor. radius is its only field, which is why getFields().get(0)
     * is expected to be radius.
     */
    private static final String CIRCLE = "public class Circle extends Shape implements Measurable {\n"
        + "    public Decimal radius;\n"
        + "    public Circle(Decimal radius) { super('circle'); this.radius = radius; }\n"
        + "    public override Decimal area() { return 3 * radius * radius; }\n"
        + "    public Decimal perimeter() { return 6 * radius; }\n"
        + "}";
    /**
     * Each test method sits on its own line, and hasArea is on the third line of this source, the
     * line its stored location is checked against.
     */
    private static final String CIRCLE_TEST = "@isTest\n"
        + "private class CircleTest {\n"
        + "    @isTest static void hasArea() { Decimal a = new Circle(1).area(); }\n"
        + "    @isTest static void hasPerimeter() { Decimal p = new Circle(1).perimeter(); }\n"
        + "}";

    /**
     * Set anew for every test, and every file URI is built under it by uri, so stored names never
     * collide across tests.
     */
    private Path root;
    private IApexIndex index;

    @BeforeMethod
    public void openIndex() throws Exception {
        // A new directory per test method means no stored entries carry over from an earlier test.
        root = Files.createTempDirectory("ndindex");
        index = open(root);
    }

    /**
     * Builds the index the way the server wires it, with ServerSetup pointing at the given folder.
     * The failure test passes a folder where storage can't be created, and Guice then reports the
     * error as a ProvisionException from getInstance.
     */
    private static IApexIndex open(Path root) {
        ServerSetup setup = new ServerSetup();
        setup.setRootPath(root.toString());
        return Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ServerSetup.class).toInstance(setup);
                // The assisted-inject factory lets the index create TypeInfoConverter instances
                // through ConverterFactory, and here TypeInfoConverter itself is the
                // implementation.
                install(new FactoryModuleBuilder()
                    .implement(TypeInfoConverter.class, TypeInfoConverter.class)
                    .build(ConverterFactory.class));
                bind(IApexIndex.class).to(NdApexIndex.class).in(Singleton.class);
            }
        }).getInstance(IApexIndex.class);
    }

    @AfterMethod
    public void closeIndex() throws Exception {
        // The database closes only under its write lock.
        index.getDb().acquireWriteLock();
        index.getDb().close();
        // ALLOW_INSECURE lets Guava delete recursively on file systems without secure directory
        // streams, where the default option would refuse.
        MoreFiles.deleteRecursively(root, RecursiveDeleteOption.ALLOW_INSECURE);
    }

    @Test
    public void storedTypeReadsBackWithItsMembersAndParents() {
        // All four files compile in one run, so Circle can resolve Shape and Measurable whatever
        // order Map.of yields.
        insert(Map.of("Shape", SHAPE, "Measurable", MEASURABLE, "Circle", CIRCLE, "CircleTest", CIRCLE_TEST));
        // Every lookup, and every getter on the objects it returns, runs inside this block, and
        // closing the IReader releases the read lock.
        try (IReader ignored = index.getDb().acquireReadLock()) {
            IApexTypeId circleId = index.findExactTypeId("Circle");
            IApexType circle = circleId.getType();
            assertThat(circle.getUnitType(), is("CLASS"));
            assertThat(circle.getModifiers(), is("public"));
            // Filenames are stored as file URIs, the same form uri builds, so an exact string
            // comparison works.
            assertThat(circle.getFile().getFilename(), is(uri("Circle")));
            // hasItems rather than contains, because the method list also holds the constructor,
            // as the isConstructor lookup below relies on.
            assertThat(methodNames(circle), hasItems("area", "perimeter"));
            IApexMethod area = circle.getMethods().stream()
                .filter(m -> m.getMethodName().equals("area")).findFirst().get();
            assertThat(area.getReturnType().getApexName(), is("Decimal"));
            // Modifiers come back as one space-separated string in source order.
            assertThat(area.getModifiers(), is("public override"));
            IApexMethod constructor = circle.getMethods().stream()
                .filter(IApexMethod::isConstructor).findFirst().get();
            assertThat(constructor.getParameters().get(0).getName(), is("radius"));
            assertThat(constructor.getParameters().get(0).getArgumentTypeId().getApexName(), is("Decimal"));
            IApexField radius = circle.getFields().get(0);
            assertThat(radius.getFieldName(), is("radius"));
            assertThat(radius.getType().getApexName(), is("Decimal"));

            // Relations are read from both ends: Circle's parent and interfaces here, then Shape's
            // children and Measurable's implementors.
            assertThat(circleId.getParent().getApexName(), is("Shape"));
            assertThat(names(circleId.getInterfaces()), contains("Measurable"));
            assertThat(names(index.findExactTypeId("Shape").getChildren()), contains("Circle"));
            assertThat(names(index.findExactTypeId("Measurable").getImplementors()), contains("Circle"));
            // A partial name: "Circ" must return Circle and CircleTest and nothing else.
            assertThat(names(index.fuzzyFindTypeIds("Circ")), containsInAnyOrder("Circle", "CircleTest"));

            // Only the two @isTest methods are expected, so Circle's area and perimeter must not
            // count as tests.
            List<? extends IApexMethod> tests = index.getTestMethods();
            assertThat(tests.stream().map(IApexMethod::getMethodName).collect(Collectors.toList()),
                containsInAnyOrder("hasArea", "hasPerimeter"));
            IApexMethod hasArea = tests.stream().filter(m -> m.getMethodName().equals("hasArea")).findFirst().get();
            assertThat(hasArea.getDefiningType().getTypeId().getApexName(), is("CircleTest"));
            assertThat(hasArea.getLocation().getLine(), is(3));
        }
    }

    @Test
    public void aStorageFolderThatCannotBeMadeFailsWithTheFileError() throws Exception {
        Path blocked = Files.createDirectories(root.resolve("blocked"));
        Files.createFile(blocked.resolve(".sfdx"));
        ProvisionException failure = expectThrows(ProvisionException.class, () -> open(blocked));
        // The IOException sits two causes deep: the ProvisionException wraps an error that in turn
        // wraps the IOException.
        assertThat(failure.getCause().getCause(), instanceOf(IOException.class));
    }

    @Test
    public void reindexedFileReplacesItsTypes() {
        insert(Map.of("Shape", SHAPE));
        // The file's old entries are removed before it is indexed again. The new body renames area
        // to describe and turns every Decimal into String.
        delete("Shape");
        insert(Map.of("Shape", SHAPE.replace("area", "describe").replace("Decimal", "String")));
        try (IReader ignored = index.getDb().acquireReadLock()) {
            // Exactly one resource file for the URI shows the second insert did not leave a
            // duplicate beside the first.
            assertThat(index.fuzzyFindResourceFiles(uri("Shape")).size(), is(1));
            IApexType shape = index.findExactTypeId("Shape").getType();
            assertThat(methodNames(shape), hasItems("describe"));
            assertThat(methodNames(shape), not(hasItems("area")));
        }
    }

    @Test
    public void deletedFileTakesItsTypesAlong() {
        insert(Map.of("Shape", SHAPE, "Measurable", MEASURABLE, "Circle", CIRCLE, "CircleTest", CIRCLE_TEST));
        // CircleTest is removed too, because its test methods would otherwise still appear in
        // getTestMethods.
        delete("Circle");
        delete("CircleTest");
        try (IReader ignored = index.getDb().acquireReadLock()) {
            // The id for Circle can still be looked up, but the type it named is gone, so getType
            // returns null.
            assertThat(index.findExactTypeId("Circle").getType(), nullValue());
            assertThat(index.findResourceFile(uri("Circle")), nullValue());
            assertThat(index.findExactTypeId("Shape").getChildren(), empty());
            assertThat(index.findExactTypeId("Measurable").getImplementors(), empty());
            assertThat(index.getTestMethods(), empty());
            // Shape's own file is untouched and still points to its URI, so delete removed only
            // the named files.
            assertThat(index.findExactTypeId("Shape").getType().getFile().getFilename(), is(uri("Shape")));
        }
    }

    /**
     * Keys are names turned into file URIs by uri, and values are source bodies. The null is the
     * additional-pass slot that ApexCompilerTest fills with a visitor.
     */
    private void insert(Map<String, String> sources) {
        List<SourceFile> files = sources.entrySet().stream()
            .map(e -> SourceFile.builder().setBody(e.getValue()).setKnownName(uri(e.getKey())).build())
            .collect(Collectors.toList());
        ApexCompiler compiler = ApexCompiler.builder()
            .setInput(new CompilationInput(files, new TestSymbolProvider(), new TestAccessEvaluator(),
                new TestQueryValidators.Noop(), null, NoopCompilerProgressCallback.get()))
            .build();
        compiler.compile(CompilerStage.REFERENCES);
        for (CodeUnit unit : compiler.getCodeUnits()) {
            index.insertTypeInfo(unit, unit.getType());
        }
    }

    /** Deletes a file's entries as the indexer does before it indexes the file again. */
    private void delete(String name) {
        // The lock is taken before the try, so the finally releases only a lock that was actually
        // acquired.
        index.getDb().acquireWriteLock();
        try {
            // Every resource file returned for the URI is deleted, not just the first.
            index.fuzzyFindResourceFiles(uri(name)).forEach(IApexResourceFile::delete);
        } finally {
            index.getDb().releaseWriteLock();
        }
    }

    private String uri(String name) {
        // For the name Shape this gives the URI of Shape.cls inside this test's root folder.
        return root.resolve(name + ".cls").toUri().toString();
    }

    private static List<String> methodNames(IApexType type) {
        return type.getMethods().stream().map(IApexMethod::getMethodName).collect(Collectors.toList());
    }

    private static List<String> names(List<IApexTypeId> ids) {
        return ids.stream().map(IApexTypeId::getApexName).collect(Collectors.toList());
    }
}
