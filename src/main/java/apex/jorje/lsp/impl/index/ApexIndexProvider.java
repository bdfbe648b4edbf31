/*
 * Supplies IApexIndex instances to Guice: it keeps the server setup provider, converter factory
 * and SFDX project helper it is injected with, and get hands all three to a new NdApexIndex.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.impl.db.nddb.NdApexIndex;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class ApexIndexProvider implements Provider<IApexIndex> {

    private final Provider<ServerSetup> rootPathProvider;
    private final ConverterFactory converterFactory;
    private final SfdxProjects sfdxProjectUtil;

    @Inject
    public ApexIndexProvider(Provider<ServerSetup> rootPathProvider, ConverterFactory converterFactory,
            SfdxProjects sfdxProjectUtil) {
        this.rootPathProvider = rootPathProvider;
        this.converterFactory = converterFactory;
        this.sfdxProjectUtil = sfdxProjectUtil;
    }

    @Override
    public IApexIndex get() {
        return new NdApexIndex(rootPathProvider, converterFactory, sfdxProjectUtil);
    }

}
