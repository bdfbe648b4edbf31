/*
 * Classifies a for-each loop target into the kind of code used to iterate it. Each kind records
 * whether it is query based, which makes validation apply SObject rules to the loop variable.
 * createListCreatorEnum tests the target in a fixed order and returns the first kind that matches.
 */
package apex.jorje.semantic.ast.statement;

import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.ExpressionUtil;
import apex.jorje.semantic.common.util.VersionUtil;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.services.Version;

public enum ListCreator {
  SET(false),
  SOQL_EXPRESSION(true),
  DATABASE_QUERY(true),
  SYSTEM_DATABASE_QUERY(true),
  GET_SOBJECTS(true),
  AGGREGATE_FIELD(true),
  LIST_OR_ITERABLE(false); // standard list or iterable

  private final boolean isQueryBased;

  ListCreator(boolean isQueryBased) {
    this.isQueryBased = isQueryBased;
  }

  static ListCreator createListCreatorEnum(
      Expression expression, ListCreatorVisitors listCreatorVisitors) {
    if (CollectionTypeInfoUtil.isSet(expression.getType())) {
      // from v25.2 on, sets are iterated directly
      return VersionUtil.get(expression).isGreaterThanOrEqual(Version.V252)
          ? LIST_OR_ITERABLE
          : SET;
    } else if (ExpressionUtil.isSoqlExpression(expression)) {
      return SOQL_EXPRESSION;
    } else if (listCreatorVisitors.isDatabaseQuery(expression)) {
      return DATABASE_QUERY;
    } else if (listCreatorVisitors.isSystemDatabaseQuery(expression)) {
      // A System database query whose expression version is later than COMPILER_RELEASE is handled
      // as DATABASE_QUERY; otherwise it keeps its own kind.
      return listCreatorVisitors.getExpressionVersion(expression).isGreaterThan(Version.COMPILER_RELEASE) ?
          DATABASE_QUERY : SYSTEM_DATABASE_QUERY;
    } else if (listCreatorVisitors.isGetSObjects(expression)) {
      return GET_SOBJECTS;
    } else if (listCreatorVisitors.isAggregateField(expression)) {
      return AGGREGATE_FIELD;
    }
    // Any target that matched no rule, including plain lists and Iterable implementations, is
    // iterated directly.
    return LIST_OR_ITERABLE;
  }

  boolean isQueryBased() {
    return isQueryBased;
  }
}
