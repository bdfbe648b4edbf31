/*
 * Describes a stored method parameter, with a readable and writable name, argument type id and
 * modifier.
 */
package apex.jorje.lsp.api.db.interfaces;

public interface IApexMethodParameter extends IApexNode {
  String getName();
  void setName(String name);
  IApexTypeId getArgumentTypeId();
  void setArgumentTypeId(IApexTypeId argumentTypeId);
  String getModifier();
  void setModifier(String modifier);
}
