/*
 * Creates a TypeInfoConverter for a given resource file.
 */
package apex.jorje.lsp.api.index.converter;

import apex.jorje.lsp.api.db.interfaces.IApexResourceFile;
import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;

public interface ConverterFactory {
  TypeInfoConverter createTypeInfoConverter(IApexResourceFile resourceFile);
}
