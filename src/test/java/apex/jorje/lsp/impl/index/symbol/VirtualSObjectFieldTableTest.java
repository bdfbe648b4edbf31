/*
 * Checks that a custom object's faux class, once compiled and indexed, reads back as an SObject
 * type with the expected field categories. The faux class is copied into a temporary workspace and
 * compiled as a trusted, file-based source with an empty namespace. Its single code unit is
 * inserted straight into the index, with no ServiceManager started. The symbol provider then
 * resolves Shipment__c, and each field is looked up by a name whose case may differ from the
 * declaration.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.api.telemetry.TelemetryHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.index.ApexIndexProvider;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.services.StandardCompilerService;
import apex.jorje.lsp.impl.symbols.ApexSymbolProvider;
import apex.jorje.lsp.impl.telemetry.StandardTelemetryHandler;
import apex.jorje.lsp.impl.telemetry.TelemetryFactory;
import apex.jorje.lsp.impl.workspace.ServerSetup;
import apex.jorje.lsp.impl.workspace.StandardApexDocumentService;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo.Category;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

/**
 * A custom object's faux class, indexed and read back as an SObject type: each field keeps the
 * category its declared type gives it, Id is the primary key, and names are found in any case.
 */
public class VirtualSObjectFieldTableTest {

    @Test
    public void fauxClassFieldsComeBackWithTheirCategories() throws Exception {
        Path root = Files.createTempDirectory("sobject-fields");
        // The copy is placed under the root the ServerSetup points to, at the faux class location
        // inside .sfdx.
        Path fauxClass = root.resolve(".sfdx/tools/sobjects/customObjects/Shipment__c.cls");
        Files.createDirectories(fauxClass.getParent());
        Files.copy(Paths.get(getClass().getClassLoader().getResource("sobject-faux-class/Shipment__c.cls").toURI()), fauxClass);
        ServerSetup setup = new ServerSetup();
        setup.setRootPath(root.toString());
        Injector injector = Guice.createInjector(new IndexModule(setup));

        // The body is read back from the copy, and its file URI string is used as the known name.
        SourceFile source = SourceFile.builder()
                .setBody(Files.readString(fauxClass))
                .setKnownName(fauxClass.toUri().toString())
                .setNamespace(Namespaces.create(""))
                .setFileBased(true)
                .setTrusted(true)
                .build();
        // There is only one source, so the code unit to insert is the first in the list.
        List<CodeUnit> units = injector.getInstance(ApexCompilerService.class).compile(List.of(source));
        injector.getInstance(IApexIndex.class).insertCodeUnit(units.get(0));

        // The first argument is passed as null. The type is found by name alone, after the index
        // insert above.
        TypeInfo shipment = injector.getInstance(CachingSymbolProvider.class).getSObjectType(null, "Shipment__c");
        assertThat(shipment.fields().all(), everyItem(instanceOf(SObjectFieldInfo.class)));
        // "ID" and "name" are written in a different case from the declared fields, so these
        // lookups also check case-insensitive access.
        assertThat(field(shipment, "ID").isPrimaryKey(), is(true));
        assertThat(field(shipment, "name").isPrimaryKey(), is(false));
        assertThat(field(shipment, "Id").getCategory(), is(Category.REGULAR));
        assertThat(field(shipment, "Weight__c").getCategory(), is(Category.REGULAR));
        // The lower-case account__c is the lookup field itself and stays REGULAR. Account__r is
        // the relationship through it and becomes a FOREIGN_KEY typed as Account.
        assertThat(field(shipment, "account__c").getCategory(), is(Category.REGULAR));
        assertThat(field(shipment, "Account__r").getCategory(), is(Category.FOREIGN_KEY));
        assertThat(field(shipment, "Account__r").getType().getApexName(), is("Account"));
        // Contacts__r is AGGREGATE, unlike the single Account__r relationship above.
        assertThat(field(shipment, "Contacts__r").getCategory(), is(Category.AGGREGATE));
        assertThat(field(shipment, "Labels__c").getCategory(), is(Category.REGULAR));
    }

    /**
     * Returns null when the name isn't found, so the caller's assertion then fails with a
     * NullPointerException. The cast throws if the field isn't an SObjectFieldInfo.
     */
    private static SObjectFieldInfo field(TypeInfo type, String name) {
        FieldInfo field = type.fields().get(name);
        return (SObjectFieldInfo) field;
    }

    /** The server module's bindings that the index and the symbol provider need. */
    private static final class IndexModule extends AbstractModule {
        private final ServerSetup setup;

        IndexModule(ServerSetup setup) {
            this.setup = setup;
        }

        @Override
        protected void configure() {
            install(new FactoryModuleBuilder()
                    .implement(TypeInfoConverter.class, TypeInfoConverter.class)
                    .build(ConverterFactory.class));
            // Only the bindings the index insert and the SObject lookup need. There are no
            // services to start and no language client.
            bind(IApexIndex.class).toProvider(ApexIndexProvider.class).in(Singleton.class);
            bind(ApexCompilerService.class).to(StandardCompilerService.class).in(Singleton.class);
            bind(CachingSymbolProvider.class).to(ApexSymbolProvider.class).in(Singleton.class);
            bind(ApexDocumentService.class).to(StandardApexDocumentService.class);
            bind(ServerSetup.class).toInstance(setup);
            bind(TelemetryHandler.class).to(StandardTelemetryHandler.class).in(Singleton.class);
            bind(TelemetryFactory.class).asEagerSingleton();
        }
    }
}
