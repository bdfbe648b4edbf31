/*
 * Decides whether a type counts as deprecated for one package. A type counts when it carries the
 * deprecated annotation and its code unit's package id equals the id given at construction;
 * Objects.equals makes two null ids match.
 */
package apex.jorje.semantic.ast.modifier.rule;

import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import java.util.Objects;

public class IsTypeDeprecated extends TypeInfoVisitor.Default<Boolean> {
  private final String allPackageId;

  public IsTypeDeprecated(String allPackageId) {
    this.allPackageId = allPackageId;
  }

  @Override
  protected Boolean _default(TypeInfo type) {
    // deprecated only counts when the type belongs to the same package
    return type.getModifiers().has(AnnotationTypeInfos.DEPRECATED)
        && Objects.equals(allPackageId, type.getCodeUnitDetails().getAllPackageId());
  }

  @Override
  public Boolean visit(GenericTypeInfo type) {
    // A generic type also counts when orArguments, run with this same visitor, reports a
    // deprecated type argument.
    return _default(type) || type.orArguments(this);
  }
}
