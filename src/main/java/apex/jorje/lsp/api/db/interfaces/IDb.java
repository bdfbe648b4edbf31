/*
 * Describes a database session. It can be opened, closed, committed and rolled back, and it has
 * factory methods that create each kind of stored record. Most of these records are tied to a
 * parent record such as a resource file, type or method. The two createApexReference overloads
 * take a span either as explicit start and end line and column or as a Location.
 */
package apex.jorje.lsp.api.db.interfaces;

import apex.jorje.data.Location;

public interface IDb extends IApexNode {
    IDb getDb();
    void open();
    void close();
    void commit();
    void rollback();
    boolean isDbEmpty();

    IApexClassInterfaceJunction createApexClassInterfaceJunction(IApexResourceFile resourceFile, IApexTypeId typeId, IApexTypeId interfaceTypeId);
    IApexField createApexField(IApexType apexType);
    IApexMethod createApexMethod(IApexType apexType, Location location);
    IApexMethodParameter createApexMethodParameter(IApexMethod apexMethod);
    IApexReference createApexReference(IApexResourceFile apexResourceFile, String symbolName, int startLine, int startColumn, int endLine, int endColumn);
    IApexReference createApexReference(IApexResourceFile apexResourceFile, String symbolName, Location location);
    IApexResourceFile createApexResourceFile();
    IApexType createApexType(IApexResourceFile apexResourceFile);
    IApexTypeId createApexTypeId(String apexName, String localName);
    ISObjectField createSObjectField(IApexType apexType);
}
