/*
 * Holds one planned indexer step as a set of final fields fixed by the constructor: the source,
 * its namespace, the resource file, whether the source is trusted and the stored path, plus the
 * operation and source group read through getters. Callers can read the step at any point without
 * it changing.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;

import java.net.URI;

/**
 * One planned indexer step for one source. A DELETE has no source URI or namespace: it names the
 * indexed resource by its stored path.
 */
public final class ApexIndexerOperationForUri {
    public final URI sourceUri;
    public final String namespace;
    public final IApexResourceFile apexResourceFile;
    /**
     * Stored as passed in and not derived from the source group, so it can differ from what
     * SourceGroupEnum.isGroupTrusted would return for the same group.
     */
    public final boolean isTrustedSource;
    public final String apexResourceFilePath;
    private final ApexIndexerOperationEnum operation;
    private final SourceGroupEnum sourceGroup;

    public ApexIndexerOperationForUri(URI sourceUri, String namespace, IApexResourceFile apexResourceFile,
            ApexIndexerOperationEnum operation, SourceGroupEnum sourceGroup, boolean isTrustedSource,
            String apexResourceFilePath) {
        this.sourceUri = sourceUri;
        this.namespace = namespace;
        this.apexResourceFile = apexResourceFile;
        this.operation = operation;
        this.sourceGroup = sourceGroup;
        this.isTrustedSource = isTrustedSource;
        this.apexResourceFilePath = apexResourceFilePath;
    }

    public ApexIndexerOperationEnum getOperation() {
        return operation;
    }

    public SourceGroupEnum getSourceGroup() {
        return sourceGroup;
    }

    /**
     * True for DELETE, UPDATE and CREATE, and also for a null operation; false only for NO_CHANGE.
     */
    public boolean requiresChange() {
        return operation != ApexIndexerOperationEnum.NO_CHANGE;
    }
}
