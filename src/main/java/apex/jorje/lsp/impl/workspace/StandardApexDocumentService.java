/*
 * Holds document texts and their namespaces in concurrent maps keyed by a standardized URI string,
 * so differently written URIs for the same file share one entry. retrieve serves a stored text
 * first and otherwise rereads the file from disk on every call, without caching it.
 * retrieveNamespace goes through a chain of sources: a stored namespace, then an SObject file
 * name, then the sfdx project for the file, ending in an empty string when none applies. A
 * separate concurrent set marks URIs to be treated as faux classes.
 */
package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.clients.VSCode;
import apex.jorje.lsp.impl.document.StandardDocument;
import apex.jorje.lsp.impl.utils.SfdxProjects;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the stored texts by URI. A stored text wins; otherwise an Apex class or trigger is read
 * from disk on each retrieve. Other URIs (temporary anonymous-code copies, in-memory sources) are
 * served only while stored.
 */
@Singleton
public class StandardApexDocumentService implements ApexDocumentService {

    private static final Logger logger = LoggerFactory.getLogger(StandardApexDocumentService.class);

    /**
     * Fetched through a provider so each namespace lookup sees the current root path.
     */
    private final Provider<ServerSetup> serverSetupProvider;
    private final SfdxProjects sfdxProjects;
    /**
     * Each stored entry pairs a document with a namespace that may be null.
     */
    private final Map<String, StoredDocument> documents = new ConcurrentHashMap<>();
    /**
     * URIs are added here and never removed by this class.
     */
    private final Set<String> fauxClasses = Sets.newConcurrentHashSet();

    @Inject
    public StandardApexDocumentService(Provider<ServerSetup> serverSetupProvider, SfdxProjects sfdxProjects) {
        this.serverSetupProvider = serverSetupProvider;
        this.sfdxProjects = sfdxProjects;
    }

    @Override
    public Optional<Document> retrieve(URI uri) {
        // A stored entry is returned even when a newer copy exists on disk.
        StoredDocument stored = documents.get(key(uri));
        if (stored != null) {
            return Optional.of(stored.document);
        }
        return readFromDisk(uri);
    }

    @Override
    public void store(URI uri, String source) {
        // Replaces any earlier entry, and its null namespace drops whatever namespace that entry
        // carried.
        documents.put(key(uri), new StoredDocument(StandardDocument.create(uri, source), null));
    }

    @Override
    public void store(URI uri, String source, String namespace) {
        documents.put(key(uri), new StoredDocument(StandardDocument.create(uri, source), namespace));
    }

    @Override
    public void store(URI uri, String source, int version) {
        // compute swaps the entry in one atomic step and carries over the old namespace. After
        // store(uri, src, "ns") followed by store(uri, src2, 3), the namespace is still "ns".
        documents.compute(key(uri), (key, old) ->
            new StoredDocument(StandardDocument.create(uri, source, version), old == null ? null : old.namespace));
    }

    @Override
    public void remove(URI uri) {
        documents.remove(key(uri));
    }

    @Override
    public void addFauxClass(URI uri) {
        fauxClasses.add(key(uri));
    }

    @Override
    public boolean isFauxClass(URI uri) {
        // A URI counts as a faux class when it was registered here or when the sfdx project helper
        // reports it as an SObject.
        return fauxClasses.contains(key(uri)) || sfdxProjects.isSObject(uri.toString());
    }

    @Override
    public String retrieveNamespace(URI uri) {
        // A stored null namespace does not end the search; it falls through to the file-based
        // sources below.
        StoredDocument stored = documents.get(key(uri));
        if (stored != null && stored.namespace != null) {
            return stored.namespace;
        }
        // Non-file URIs have no path to resolve a namespace from, so they get an empty string.
        Optional<Path> path = toPath(uri);
        if (!path.isPresent()) {
            return "";
        }
        if (sfdxProjects.isSObject(uri.toString())) {
            return SfdxProjects.getNamespaceForSObject(path.get().getFileName().toString());
        }
        // Without a root path no project lookup is tried. The check reads the current setup on
        // every call.
        if (serverSetupProvider.get().getRootPath() == null) {
            return "";
        }
        return sfdxProjects.constructSfdxProject()
            .map(project -> sfdxProjects.getNamespaceForFile(path.get(), project))
            .orElse("");
    }

    private Optional<Document> readFromDisk(URI uri) {
        Optional<Path> path = toPath(uri);
        // Only file URIs naming an existing regular file ending in .cls or .trigger, in any case,
        // are read. Anything else yields an empty result.
        if (!path.isPresent() || !isApexSource(path.get()) || !Files.isRegularFile(path.get())) {
            return Optional.empty();
        }
        try {
            // Bytes are decoded as UTF-8. A read failure is logged and turned into an empty result
            // instead of being thrown.
            String source = new String(Files.readAllBytes(path.get()), StandardCharsets.UTF_8);
            return Optional.of(StandardDocument.create(uri, source));
        } catch (IOException e) {
            logger.warn("Unable to read {}", uri, e);
            return Optional.empty();
        }
    }

    private static boolean isApexSource(Path path) {
        // getFileName is null for a root path, and the empty name then fails both suffix tests.
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase();
        return name.endsWith(".cls") || name.endsWith(".trigger");
    }

    private static Optional<Path> toPath(URI uri) {
        // Paths.get only accepts file URIs with a usable form; a RuntimeException it throws
        // becomes an empty result here.
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return Optional.empty();
        }
        try {
            return Optional.of(Paths.get(uri));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Store, remove, lookup and the faux-class set all use this key, so a URI matches the same
     * entry however it is written.
     */
    private static String key(URI uri) {
        return VSCode.standardizeUri(uri.toString());
    }

    /**
     * Immutable pair of a document and its namespace; a new store replaces the whole pair.
     */
    private static final class StoredDocument {
        private final Document document;
        private final String namespace;

        private StoredDocument(Document document, String namespace) {
            this.document = document;
            this.namespace = namespace;
        }
    }
}
