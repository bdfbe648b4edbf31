/*
 * Builds tables of built-in method signatures, each a function from a defining type to a
 * MethodTable passed through memoize. Every entry starts from globalStatic or globalVirtual, which
 * mark the method as built-in, record the defining type and pick a global static or global virtual
 * modifier group; the lambda then adds return type, name and parameter types and calls build. The
 * defining type comes from the caller, so one table shape can be attached to whatever type a test
 * supplies, and the iterable table also reads that type's type arguments.
 */
package apex.jorje.semantic.common;

import static apex.common.base.Initializers.memoize;
import static apex.common.collect.MoreIterables.getFirst;
import static apex.jorje.semantic.symbol.member.method.MethodTableFactory.newMethodTable;
import static apex.jorje.semantic.symbol.type.GenericTypeInfoFactory.createList;
import static apex.jorje.semantic.symbol.type.GenericTypeInfoFactory.createMap;
import static apex.jorje.semantic.symbol.type.InternalTypeInfos.DATABASE_QUERY_LOCATOR;
import static apex.jorje.semantic.symbol.type.InternalTypeInfos.DATABASE_SAVE_RESULT;
import static apex.jorje.semantic.symbol.type.InternalTypeInfos.SCHEMA_DESCRIBE_FIELD_RESULT;
import static apex.jorje.semantic.symbol.type.InternalTypeInfos.SCHEMA_SOBJECT_FIELD;
import static apex.jorje.semantic.symbol.type.InternalTypeInfos.SYSTEM_ACCESSLEVEL;
import static apex.jorje.semantic.symbol.type.InternalTypeInfos.SYSTEM_ITERATOR;
import static apex.jorje.semantic.symbol.type.InternalTypeInfos.SYSTEM_SCHEDULABLE_CONTEXT;
import static apex.jorje.semantic.symbol.type.ReifiedTypeInfos.SOBJECT_LIST;
import static apex.jorje.semantic.symbol.type.ReifiedTypeInfos.SOBJECT_QUERY_RESULT_LIST;
import static apex.jorje.semantic.symbol.type.TypeInfos.BOOLEAN;
import static apex.jorje.semantic.symbol.type.TypeInfos.EXCEPTION;
import static apex.jorje.semantic.symbol.type.TypeInfos.INTEGER;
import static apex.jorje.semantic.symbol.type.TypeInfos.LIST;
import static apex.jorje.semantic.symbol.type.TypeInfos.OBJECT;
import static apex.jorje.semantic.symbol.type.TypeInfos.SOBJECT;
import static apex.jorje.semantic.symbol.type.TypeInfos.STRING;
import static apex.jorje.semantic.symbol.type.TypeInfos.VOID;

import apex.common.base.Initializer;
import apex.jorje.semantic.ast.ProfilingType;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfos;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Static-only holder; the tables have package visibility, so only code in this package reads them,
 * while globalStatic is public.
 */
public final class TestMethods {
  private TestMethods() {
  }

  /**
   * All entries are static and return DATABASE_SAVE_RESULT except query and getQueryLocator. The
   * write calls carry a DmlOperation and the read calls a SOQL profiling type instead. Overloads
   * share a name and differ in parameters, so one name can map to several entries: "upsert"
   * appears three times, with (SObject), (SObject, Boolean) and (SObject, SObject field), and
   * "insert" and "getQueryLocator" twice each.
   */
  static final Initializer<MethodTable, TypeInfo> DATABASE_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalStatic(type)
                      .setReturnType(DATABASE_SAVE_RESULT)
                      .setName("delete")
                      .setNamedParameterTypes(SOBJECT)
                      .setDmlOperation(DmlOperation.DELETE)
                      .build(),
                  globalStatic(type)
                      .setReturnType(DATABASE_SAVE_RESULT)
                      .setName("insert")
                      .setNamedParameterTypes(SOBJECT)
                      .setDmlOperation(DmlOperation.INSERT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(DATABASE_SAVE_RESULT)
                      .setName("insert")
                      .setNamedParameterTypes(SOBJECT, BOOLEAN)
                      .setDmlOperation(DmlOperation.INSERT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(DATABASE_SAVE_RESULT)
                      .setName("undelete")
                      .setNamedParameterTypes(SOBJECT)
                      .setDmlOperation(DmlOperation.UNDELETE)
                      .build(),
                  globalStatic(type)
                      .setReturnType(DATABASE_SAVE_RESULT)
                      .setName("update")
                      .setNamedParameterTypes(SOBJECT)
                      .setDmlOperation(DmlOperation.UPDATE)
                      .build(),
                  globalStatic(type)
                      .setReturnType(DATABASE_SAVE_RESULT)
                      .setName("upsert")
                      .setNamedParameterTypes(SOBJECT)
                      .setDmlOperation(DmlOperation.UPSERT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(DATABASE_SAVE_RESULT)
                      .setName("upsert")
                      .setNamedParameterTypes(SOBJECT, BOOLEAN)
                      .setDmlOperation(DmlOperation.UPSERT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(DATABASE_SAVE_RESULT)
                      .setName("upsert")
                      .setNamedParameterTypes(SOBJECT, SCHEMA_SOBJECT_FIELD)
                      .setDmlOperation(DmlOperation.UPSERT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(SOBJECT_QUERY_RESULT_LIST)
                      .setName("query")
                      .setNamedParameterTypes(STRING)
                      .setProfilingType(ProfilingType.SOQL)
                      .build(),
                  globalStatic(type)
                      .setReturnType(DATABASE_QUERY_LOCATOR)
                      .setName("getQueryLocator")
                      .setNamedParameterTypes(SOBJECT_LIST)
                      .setProfilingType(ProfilingType.SOQL)
                      .build(),
                  globalStatic(type)
                      .setReturnType(DATABASE_QUERY_LOCATOR)
                      .setName("getQueryLocator")
                      .setNamedParameterTypes(SOBJECT_LIST, SYSTEM_ACCESSLEVEL)
                      .setProfilingType(ProfilingType.SOQL)
                      .build()));

  /**
   * Static entries whose parameters are Object or Boolean; "assert", "assertEquals" and
   * "assertNotEquals" each come in two overloads, the longer one adding a trailing Object
   * parameter, e.g. assertEquals(Object, Object) and assertEquals(Object, Object, Object).
   * throwOnlyValidForDml is the one entry in this table with no parameters.
   */
  static final Initializer<MethodTable, TypeInfo> SYSTEM_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalStatic(type)
                      .setReturnType(BOOLEAN)
                      .setName("identityEquals")
                      .setNamedParameterTypes(OBJECT, OBJECT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(INTEGER)
                      .setName("identityHashCode")
                      .setNamedParameterTypes(OBJECT)
                      .build(),
                  globalStatic(type).setReturnType(VOID).setName("throwOnlyValidForDml").build(),
                  globalStatic(type)
                      .setReturnType(STRING)
                      .setName("getExceptionStackTraceString")
                      .setNamedParameterTypes(OBJECT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(INTEGER)
                      .setName("getExceptionLineNumber")
                      .setNamedParameterTypes(OBJECT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(VOID)
                      .setName("debug")
                      .setNamedParameterTypes(OBJECT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(VOID)
                      .setName("assert")
                      .setNamedParameterTypes(BOOLEAN)
                      .build(),
                  globalStatic(type)
                      .setReturnType(VOID)
                      .setName("assert")
                      .setNamedParameterTypes(BOOLEAN, OBJECT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(VOID)
                      .setName("assertEquals")
                      .setNamedParameterTypes(OBJECT, OBJECT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(VOID)
                      .setName("assertEquals")
                      .setNamedParameterTypes(OBJECT, OBJECT, OBJECT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(VOID)
                      .setName("assertNotEquals")
                      .setNamedParameterTypes(OBJECT, OBJECT)
                      .build(),
                  globalStatic(type)
                      .setReturnType(VOID)
                      .setName("assertNotEquals")
                      .setNamedParameterTypes(OBJECT, OBJECT, OBJECT)
                      .build()));

  /**
   * A single virtual getName with no parameters, returning String.
   */
  static final Initializer<MethodTable, TypeInfo> SYSTEM_TYPE_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalVirtual(type).setReturnType(STRING).setName("getName").build()));

  /**
   * A parameterless constructor named "<init>", built with setConstructor and no return type, plus
   * virtual toString, equals(Object) and hashCode.
   */
  static final Initializer<MethodTable, TypeInfo> APEX_OBJECT_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalVirtual(type).setConstructor().setName("<init>").build(),
                  globalVirtual(type).setReturnType(STRING).setName("toString").build(),
                  globalVirtual(type)
                      .setReturnType(BOOLEAN)
                      .setName("equals")
                      .setNamedParameterTypes(OBJECT)
                      .build(),
                  globalVirtual(type).setReturnType(INTEGER).setName("hashCode").build()));

  /**
   * Four "<init>" constructors, taking nothing, (String), (Exception) and (String, Exception),
   * followed by getTypeName, initCause, getCause and the same toString, equals and hashCode that
   * the object table lists. initCause and getCause both use EXCEPTION, so the cause type is the
   * base exception whatever defining type is passed in.
   */
  static final Initializer<MethodTable, TypeInfo> APEX_EXCEPTION_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalVirtual(type).setName("<init>").setConstructor().build(),
                  globalVirtual(type)
                      .setName("<init>")
                      .setNamedParameterTypes(STRING)
                      .setConstructor()
                      .build(),
                  globalVirtual(type)
                      .setName("<init>")
                      .setNamedParameterTypes(EXCEPTION)
                      .setConstructor()
                      .build(),
                  globalVirtual(type)
                      .setName("<init>")
                      .setNamedParameterTypes(STRING, EXCEPTION)
                      .setConstructor()
                      .build(),
                  globalVirtual(type).setReturnType(STRING).setName("getTypeName").build(),
                  globalVirtual(type)
                      .setReturnType(VOID)
                      .setName("initCause")
                      .setNamedParameterTypes(EXCEPTION)
                      .build(),
                  globalVirtual(type).setReturnType(EXCEPTION).setName("getCause").build(),
                  globalVirtual(type).setReturnType(STRING).setName("toString").build(),
                  globalVirtual(type)
                      .setReturnType(BOOLEAN)
                      .setName("equals")
                      .setNamedParameterTypes(OBJECT)
                      .build(),
                  globalVirtual(type).setReturnType(INTEGER).setName("hashCode").build()));

  /**
   * One virtual execute that takes SYSTEM_SCHEDULABLE_CONTEXT and returns void.
   */
  static final Initializer<MethodTable, TypeInfo> SYSTEM_SCHEDULABLE_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalVirtual(type)
                      .setReturnType(VOID)
                      .setName("execute")
                      .setNamedParameterTypes(SYSTEM_SCHEDULABLE_CONTEXT)
                      .build()));

  /**
   * Two static void entries; the second takes the plain LIST type, not one made with createList as
   * the callout table does, followed by a Boolean.
   */
  static final Initializer<MethodTable, TypeInfo> SYSTEM_SCHEMA_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalStatic(type)
                      .setReturnType(VOID)
                      .setName("describeDataCategoryGroups")
                      .setNamedParameterTypes(STRING)
                      .build(),
                  globalStatic(type)
                      .setReturnType(VOID)
                      .setName("describeDataCategoryGroupStructures")
                      .setNamedParameterTypes(LIST, BOOLEAN)
                      .build()));

  /**
   * The one table whose content depends on the supplied type beyond naming it as definer:
   * iterator's return type is SYSTEM_ITERATOR instantiated with the first of that type's type
   * arguments. For a defining type built with the arguments [Integer], iterator returns the
   * iterator type over Integer.
   */
  static final Initializer<MethodTable, TypeInfo> SYSTEM_ITERABLE_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalVirtual(type)
                      .setReturnType(
                          GenericTypeInfoFactory.create(
                              SYSTEM_ITERATOR, getFirst(type.getTypeArguments())))
                      .setName("iterator")
                      .build()));

  /**
   * next returns the placeholder T itself rather than a concrete argument, unlike the iterable
   * table, which substitutes from the defining type; hasNext returns Boolean, and the last three
   * entries match the object table's toString, equals and hashCode.
   */
  static final Initializer<MethodTable, TypeInfo> SYSTEM_ITERATOR_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalVirtual(type).setReturnType(BOOLEAN).setName("hasNext").build(),
                  globalVirtual(type).setReturnType(ArgumentTypeInfos.T).setName("next").build(),
                  globalVirtual(type).setReturnType(STRING).setName("toString").build(),
                  globalVirtual(type)
                      .setReturnType(BOOLEAN)
                      .setName("equals")
                      .setNamedParameterTypes(OBJECT)
                      .build(),
                  globalVirtual(type).setReturnType(INTEGER).setName("hashCode").build()));

  /**
   * compare takes two T placeholders and returns Integer, leaving the compared type unsubstituted
   * as the iterator table does.
   */
  static final Initializer<MethodTable, TypeInfo> SYSTEM_COMPARATOR_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalVirtual(type)
                      .setReturnType(INTEGER)
                      .setNamedParameterTypes(ArgumentTypeInfos.T, ArgumentTypeInfos.T)
                      .setName("compare")
                      .build()));

  /**
   * invoke is static with four parameters: Object, Object, a map from String to Object, and a list
   * of String, the last two made with createMap and createList.
   */
  static final Initializer<MethodTable, TypeInfo> WEB_SERVICE_CALLOUT_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalStatic(type)
                      .setReturnType(VOID)
                      .setName("invoke")
                      .setNamedParameterTypes(
                          OBJECT, OBJECT, createMap(STRING, OBJECT), createList(STRING))
                      .build()));

  /**
   * One virtual getDescribe with no parameters, returning SCHEMA_DESCRIBE_FIELD_RESULT.
   */
  static final Initializer<MethodTable, TypeInfo> SOBJECT_FIELD_METHODS =
      memoize(
          type ->
              newMethodTable(
                  globalVirtual(type)
                      .setReturnType(SCHEMA_DESCRIBE_FIELD_RESULT)
                      .setName("getDescribe")
                      .build()));

  /**
   * Starting builder for static entries: marks BUILT_IN, records the defining type and applies
   * GLOBAL_STATIC. It returns the builder unbuilt, so callers must still set name, return type and
   * parameters and call build. Being public, unlike globalVirtual, it lets code outside this class
   * make static entries the same way.
   */
  public static StandardMethodInfoBuilder globalStatic(TypeInfo type) {
    return StandardMethodInfo.builder()
        .setGenerated(Generated.BUILT_IN)
        .setDefiningType(type)
        .setModifiers(ModifierGroups.GLOBAL_STATIC);
  }

  /**
   * Same as globalStatic but with GLOBAL_VIRTUAL modifiers; private, so only the tables in this
   * class use it.
   */
  private static StandardMethodInfoBuilder globalVirtual(TypeInfo type) {
    return StandardMethodInfo.builder()
        .setGenerated(Generated.BUILT_IN)
        .setDefiningType(type)
        .setModifiers(ModifierGroups.GLOBAL_VIRTUAL);
  }
}
