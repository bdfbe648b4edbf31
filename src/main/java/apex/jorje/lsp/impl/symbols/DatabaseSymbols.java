/*
 * Builds a fixed table of static method signatures for the System.Database type and adds them to
 * an Apex index when asked. Argument and result types are defined once as static constants, and
 * six lists of MethodInfo, for delete, insert, update, merge, undelete and upsert, are assembled
 * from two helper builders that fix the owning type and the global static modifiers. The six lists
 * are then joined into one list of 88 entries. The patch method takes the index database's write
 * lock, looks up System.Database by exact name and, when it is found, feeds every entry through a
 * chain of converters onto that type. Static fields are initialized top to bottom, so each
 * constant must stay above every list that reads it.
 */
package apex.jorje.lsp.impl.symbols;

import apex.jorje.lsp.api.db.interfaces.IApexIndex;
import apex.jorje.lsp.api.db.interfaces.IApexType;
import apex.jorje.lsp.api.db.interfaces.IApexTypeId;
import apex.jorje.lsp.impl.index.converter.MethodConverter;
import apex.jorje.lsp.impl.index.converter.ParameterConverter;
import apex.jorje.lsp.impl.index.converter.TypeIdConverter;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.ModifierGroups;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfoBuilder;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfoFactory;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ReifiedTypeInfos;
import apex.jorje.semantic.symbol.type.StandardTypeInfo;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

/**
 * Holds no instance state: every field is static and final, so every instance and every patch call
 * reads the same signature table. An instance exists only to offer patch. The lists are built
 * once, when the class is first initialized, and as Guava immutable lists they cannot be changed
 * afterwards. To add or change a signature, edit the matching list below; patch picks it up
 * through the combined list without further changes.
 */
public class DatabaseSymbols {
  /**
   * The owning type for every method and parameter built in this class; both helper builders read
   * it. It is declared first because the initializers of all six method lists call those helpers.
   * A static field read before its own initializer runs still holds null, so moving this below any
   * list would give those entries a null owner. The Apex name uses the dotted form,
   * System.Database, and the bytecode name uses the slash form, System/Database. Every type
   * constant in this class follows the same split.
   */
  private static final StandardTypeInfo SYSTEM_DATABASE =
      StandardTypeInfoImpl.builder()
          .setNamespace(Namespaces.SYSTEM)
          .setApexName("System.Database")
          .setBytecodeName("System/Database")
          .buildResolved();
  /**
   * Type of the field parameter, which appears only in the upsert overloads. There it sits
   * directly after the record argument and before the optional allOrNothing and accessLevel
   * arguments. Its namespace is Schema, while the result types below use the Database namespace.
   * For each constant, the namespace passed to the builder matches the prefix of its Apex name,
   * here Schema for Schema.SObjectField.
   */
  private static final StandardTypeInfo SCHEMA_SOBJECTFIELD =
      StandardTypeInfoImpl.builder()
          .setNamespace(Namespaces.SCHEMA)
          .setApexName("Schema.SObjectField")
          .setBytecodeName("Schema/SObjectField")
          .buildResolved();
  /**
   * Return type of the delete overloads whose first argument is one record, given either as an Id
   * or as an SObject. The overloads that take a List of Ids or a List of SObjects return the list
   * form built just below instead. Undelete follows the same single-versus-list rule with its own
   * result type.
   */
  private static final StandardTypeInfo DATABASE_DELETERESULT =
      StandardTypeInfoImpl.builder()
          .setNamespace(Namespaces.DATABASE)
          .setApexName("Database.DeleteResult")
          .setBytecodeName("Database/DeleteResult")
          .buildResolved();
  /**
   * List type wrapping DeleteResult, built with the factory's list helper. It must be placed after
   * its element constant because createList receives whatever DATABASE_DELETERESULT holds at that
   * moment, and that would be null if the two declarations were swapped. The same
   * element-then-list pairing repeats for SaveResult, MergeResult, UndeleteResult and
   * UpsertResult.
   */
  private static final GenericTypeInfo DATABASE_DELETERESULT_LIST =
      GenericTypeInfoFactory.createList(DATABASE_DELETERESULT);

  /**
   * Sixteen delete overloads. The first eight cover four target shapes: a single Id, a List of
   * Ids, a List of SObjects and a single SObject. Each shape appears once with a trailing Boolean
   * allOrNothing and once without it. The second eight repeat those eight with an AccessLevel
   * parameter appended, so (ids, allOrNothing) gains the counterpart (ids, allOrNothing,
   * accessLevel). Single targets return DeleteResult and list targets return the list of
   * DeleteResult. Every entry starts from getGlobalStaticBuilder, so each one is owned by
   * System.Database and marked global static.
   */
  private static final ImmutableList<MethodInfo> DELETE_METHODS =
      ImmutableList.of(
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("id").build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_DELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("id").build())
              .setReturnType(DATABASE_DELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("ids")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_DELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("ids")
                      .build())
              .setReturnType(DATABASE_DELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_DELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build())
              .setReturnType(DATABASE_DELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_DELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("sobject").build())
              .setReturnType(DATABASE_DELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("id").build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_DELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("id").build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_DELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("ids")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_DELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("ids")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_DELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_DELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_DELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_DELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("delete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_DELETERESULT)
              .build());
  /**
   * Type of the dmlOptions parameter. Insert and update offer it as an alternative to allOrNothing
   * in the same second position, and no overload here takes both. It is declared after
   * DELETE_METHODS, which does not use it, but it must stay above INSERT_METHODS. Otherwise that
   * list's initializer, and later UPDATE_METHODS, would read a null parameter type.
   */
  private static final StandardTypeInfo DATABASE_DMLOPTIONS =
      StandardTypeInfoImpl.builder()
          .setNamespace(Namespaces.DATABASE)
          .setApexName("Database.DMLOptions")
          .setBytecodeName("Database/DMLOptions")
          .buildResolved();
  /**
   * Result type shared by insert and update. Both operations return SaveResult for a single
   * SObject and the list of SaveResult for a List of SObjects. One constant pair therefore serves
   * both method lists, and changing it changes both operations.
   */
  private static final StandardTypeInfo DATABASE_SAVERESULT =
      StandardTypeInfoImpl.builder()
          .setNamespace(Namespaces.DATABASE)
          .setApexName("Database.SaveResult")
          .setBytecodeName("Database/SaveResult")
          .buildResolved();
  /**
   * List of SaveResult, read by INSERT_METHODS and UPDATE_METHODS. Both of those lists come later
   * in the file, so this field is initialized before either of them reads it.
   */
  private static final GenericTypeInfo DATABASE_SAVERESULT_LIST =
      GenericTypeInfoFactory.createList(DATABASE_SAVERESULT);

  /**
   * Twelve insert overloads. Unlike delete, insert has no Id forms: the only targets are a List of
   * SObjects and a single SObject. Each target gets three tails: a DMLOptions argument, a Boolean
   * allOrNothing, or nothing, which gives six. The last six are those six with AccessLevel
   * appended; for example, (sobject, dmlOptions) is followed later by (sobject, dmlOptions,
   * accessLevel). List targets return the list of SaveResult and single targets return SaveResult.
   * Within each half, the three list-target entries come before the three single-target entries.
   */
  private static final ImmutableList<MethodInfo> INSERT_METHODS =
      ImmutableList.of(
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(DATABASE_DMLOPTIONS)
                      .setName("dmlOptions")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(DATABASE_DMLOPTIONS)
                      .setName("dmlOptions")
                      .build())
              .setReturnType(DATABASE_SAVERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_SAVERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("sobject").build())
              .setReturnType(DATABASE_SAVERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(DATABASE_DMLOPTIONS)
                      .setName("dmlOptions")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(DATABASE_DMLOPTIONS)
                      .setName("dmlOptions")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("insert")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("sobject").build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT)
              .build());

  /**
   * Twelve update overloads with the same parameter shapes and return types as insert. They differ
   * only in the method name and in the order of tails within each target, where allOrNothing comes
   * before dmlOptions. Insert puts dmlOptions first. Because this list reuses the DMLOptions and
   * SaveResult constants, a change to either of those affects insert and update together.
   */
  private static final ImmutableList<MethodInfo> UPDATE_METHODS =
      ImmutableList.of(
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(DATABASE_DMLOPTIONS)
                      .setName("dmlOptions")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_SAVERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(DATABASE_DMLOPTIONS)
                      .setName("dmlOptions")
                      .build())
              .setReturnType(DATABASE_SAVERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("sobject").build())
              .setReturnType(DATABASE_SAVERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(DATABASE_DMLOPTIONS)
                      .setName("dmlOptions")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(DATABASE_DMLOPTIONS)
                      .setName("dmlOptions")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("update")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("sobject").build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_SAVERESULT)
              .build());
  /**
   * Result type for merges whose duplicate argument is one record, given as an Id or an SObject.
   * Merges whose duplicates argument is a List of Ids or a List of SObjects return the list form
   * below.
   */
  private static final StandardTypeInfo DATABASE_MERGERESULT =
      StandardTypeInfoImpl.builder()
          .setNamespace(Namespaces.DATABASE)
          .setApexName("Database.MergeResult")
          .setBytecodeName("Database/MergeResult")
          .buildResolved();
  /**
   * List of MergeResult, returned by the merge overloads whose second parameter, named duplicates,
   * is a list.
   */
  private static final GenericTypeInfo DATABASE_MERGERESULT_LIST =
      GenericTypeInfoFactory.createList(DATABASE_MERGERESULT);

  /**
   * Sixteen merge overloads, each starting with an SObject named master. The second parameter
   * takes one of four shapes: a single Id or a single SObject named duplicate, or a List of Ids or
   * a List of SObjects named duplicates. Each shape appears with and without a trailing
   * allOrNothing, which gives eight, and the last eight append AccessLevel to those. For example,
   * (master, duplicates as List of Ids, allOrNothing, accessLevel) returns the list of
   * MergeResult, while (master, duplicate as Id) returns one MergeResult. In every entry, the
   * second parameter's name is singular exactly when the return type is singular.
   */
  private static final ImmutableList<MethodInfo> MERGE_METHODS =
      ImmutableList.of(
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("master")
                      .build(),
                  getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("duplicate").build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_MERGERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("duplicate").build())
              .setReturnType(DATABASE_MERGERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("duplicates")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_MERGERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("duplicates")
                      .build())
              .setReturnType(DATABASE_MERGERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("duplicates")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_MERGERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("duplicates")
                      .build())
              .setReturnType(DATABASE_MERGERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("duplicate")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_MERGERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("duplicate")
                      .build())
              .setReturnType(DATABASE_MERGERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("duplicate").build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_MERGERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("duplicate").build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_MERGERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("duplicates")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_MERGERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("duplicates")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_MERGERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("duplicates")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_MERGERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("duplicates")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_MERGERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("duplicate")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_MERGERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("merge")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("master").build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("duplicate")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_MERGERESULT)
              .build());
  /**
   * Result type for undelete on a single Id or a single SObject; list targets return the list form
   * below. Undelete mirrors delete in its argument shapes, so the two operations' result types
   * line up overload for overload.
   */
  private static final StandardTypeInfo DATABASE_UNDELETERESULT =
      StandardTypeInfoImpl.builder()
          .setNamespace(Namespaces.DATABASE)
          .setApexName("Database.UndeleteResult")
          .setBytecodeName("Database/UndeleteResult")
          .buildResolved();
  /**
   * List of UndeleteResult, returned by the undelete overloads whose first parameter is a List of
   * Ids or a List of SObjects.
   */
  private static final GenericTypeInfo DATABASE_UNDELETERESULT_LIST =
      GenericTypeInfoFactory.createList(DATABASE_UNDELETERESULT);

  /**
   * Sixteen undelete overloads laid out exactly like DELETE_METHODS. The targets are Id, List of
   * Ids, List of SObjects and SObject, each with and without allOrNothing, and then all eight
   * again with AccessLevel appended. Only the method name and the result types differ. Nothing in
   * the code ties the two lists together, so a change to one shape in either list has to be made
   * by hand in the other if the two are to stay parallel.
   */
  private static final ImmutableList<MethodInfo> UNDELETE_METHODS =
      ImmutableList.of(
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("id").build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("id").build())
              .setReturnType(DATABASE_UNDELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("ids")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("ids")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("sobject").build())
              .setReturnType(DATABASE_UNDELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("id").build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.ID).setName("id").build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("ids")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.ID_LIST)
                      .setName("ids")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("undelete")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("sobject").build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UNDELETERESULT)
              .build());
  /**
   * Result type for upsert on a single SObject. Upsert has no Id forms, so the single result is
   * returned only for the SObject target, with or without the field, allOrNothing and accessLevel
   * arguments.
   */
  private static final StandardTypeInfo DATABASE_UPSERTRESULT =
      StandardTypeInfoImpl.builder()
          .setNamespace(Namespaces.DATABASE)
          .setApexName("Database.UpsertResult")
          .setBytecodeName("Database/UpsertResult")
          .buildResolved();
  /**
   * List of UpsertResult, returned by the upsert overloads whose first parameter is a List of
   * SObjects.
   */
  private static final GenericTypeInfo DATABASE_UPSERTRESULT_LIST =
      GenericTypeInfoFactory.createList(DATABASE_UPSERTRESULT);

  /**
   * Sixteen upsert overloads. Each of two targets, List of SObjects first and then a single
   * SObject, gets four tails: allOrNothing alone, field plus allOrNothing, field alone, or
   * nothing. That gives eight, and the last eight append AccessLevel to each of them, so
   * (sobjects, field, allOrNothing) gains the counterpart (sobjects, field, allOrNothing,
   * accessLevel). Wherever the SObjectField field argument appears, it comes directly after the
   * target and before allOrNothing or accessLevel. This is the only list that reads
   * SCHEMA_SOBJECTFIELD.
   */
  private static final ImmutableList<MethodInfo> UPSERT_METHODS =
      ImmutableList.of(
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(SCHEMA_SOBJECTFIELD)
                      .setName("field")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(SCHEMA_SOBJECTFIELD)
                      .setName("field")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(SCHEMA_SOBJECTFIELD)
                      .setName("field")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(SCHEMA_SOBJECTFIELD)
                      .setName("field")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder().setType(TypeInfos.SOBJECT).setName("sobject").build())
              .setReturnType(DATABASE_UPSERTRESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(SCHEMA_SOBJECTFIELD)
                      .setName("field")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(SCHEMA_SOBJECTFIELD)
                      .setName("field")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(ReifiedTypeInfos.SOBJECT_LIST)
                      .setName("sobjects")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT_LIST)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(SCHEMA_SOBJECTFIELD)
                      .setName("field")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.BOOLEAN)
                      .setName("allOrNothing")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(SCHEMA_SOBJECTFIELD)
                      .setName("field")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT)
              .build(),
          getGlobalStaticBuilder()
              .setName("upsert")
              .setParameters(
                  getSystemDatabaseBuilder()
                      .setType(TypeInfos.SOBJECT)
                      .setName("sobject")
                      .build(),
                  getSystemDatabaseBuilder()
                      .setType(InternalTypeInfos.SYSTEM_ACCESSLEVEL)
                      .setName("accessLevel")
                      .build())
              .setReturnType(DATABASE_UPSERTRESULT)
              .build());
  /**
   * Concatenation of the six lists in the order delete, insert, merge, undelete, update, upsert.
   * That makes 88 entries in total (16 + 12 + 16 + 16 + 12 + 16), and patch converts them in this
   * order. The field must stay below every list it joins. If it ran earlier, addAll would receive
   * a still-null list field and fail during class initialization, before patch could ever run.
   * Because the builder copies the lists into a new immutable list, this field holds every entry
   * by itself and patch reads nothing else.
   */
  private static final ImmutableList<MethodInfo> missingDatabaseMethods =
      ImmutableList.<MethodInfo>builder()
          .addAll(DELETE_METHODS)
          .addAll(INSERT_METHODS)
          .addAll(MERGE_METHODS)
          .addAll(UNDELETE_METHODS)
          .addAll(UPDATE_METHODS)
          .addAll(UPSERT_METHODS)
          .build();

  /**
   * Starts a method builder owned by System.Database with global static modifiers. Every
   * MethodInfo in the six lists begins here and then gets its name, parameters and return type
   * before build. This helper calls StandardMethodInfo.builder() on each invocation instead of
   * keeping a builder in a field, so this class shares no builder object between entries.
   */
  private static StandardMethodInfoBuilder getGlobalStaticBuilder() {
    // The modifiers come from ModifierGroups.GLOBAL_STATIC and are applied to every entry the same
    // way. An overload that needed different modifiers would have to bypass this helper and build
    // its own method.
    return StandardMethodInfo.builder()
        .setDefiningType(SYSTEM_DATABASE)
        .setModifiers(ModifierGroups.GLOBAL_STATIC);
  }

  /**
   * Starts a parameter builder whose defining type is System.Database, the same owner set on the
   * methods, so each parameter and the method it belongs to name the same type. Callers then set
   * the parameter type and name and call build. Every parameter in every list is produced this
   * way. As with the method helper, Parameter.builder() is called on each invocation rather than
   * kept in a field.
   */
  private static Parameter.Builder getSystemDatabaseBuilder() {
    // Static methods can be called from static field initializers wherever they are declared in
    // the class, so these helpers may sit below the lists. Only the fields they read, here
    // SYSTEM_DATABASE, must already be initialized when the lists are built.
    return Parameter.builder().setDefiningType(SYSTEM_DATABASE);
  }

  /**
   * Adds the 88 signatures to the index as members of its System.Database type, all under the
   * index database's write lock. When no type named exactly System.Database exists, nothing is
   * added, and the lock is still released on the way out. This method does not look for signatures
   * that are already present, so whatever a repeated call does is decided inside addMethod.
   */
  public void patch(IApexIndex index) {
    // The lock is taken before the try block. The finally clause therefore releases it only after
    // acquisition has succeeded; if acquireWriteLock throws, there is nothing to release and no
    // unmatched release call is made.
    index.getDb().acquireWriteLock();
    // Everything from the lookup to the last addMethod call sits inside this try. An exception
    // from the lookup or from any converter still reaches the finally and frees the lock, rather
    // than leaving the database locked for later callers.
    try {
      // Exact lookup by the fully qualified name. Doing the lookup after taking the lock keeps the
      // existence check and the additions below inside one locked section, so both happen under
      // the same hold of the write lock.
      IApexTypeId existingSystemDatabase = index.findExactTypeId("System.Database");
      // Only need to add members if System.Database actually exists
      if (existingSystemDatabase != null) {
        // The type id is a handle, but addMethod takes the IApexType itself as its target. The
        // type is fetched once here and reused for all 88 additions rather than fetched again for
        // each one.
        IApexType systemDatabase = existingSystemDatabase.getType();

        // The converters are created on each call and bound to the index passed in, so they
        // translate type references against the index being patched. They are not stored in
        // fields, which keeps instances of this class free of any index-specific state between
        // calls.
        TypeIdConverter typeIdConverter = new TypeIdConverter(index);
        // The parameter converter wraps this same TypeIdConverter instance, so parameter types and
        // method types are translated through one converter object.
        ParameterConverter parameterConverter = new ParameterConverter(typeIdConverter);
        // MethodConverter receives both the shared TypeIdConverter and the ParameterConverter
        // built on it. The construction order is fixed, because each constructor takes the object
        // made just before it.
        MethodConverter methodConverter =
            new MethodConverter(typeIdConverter, parameterConverter);

        // Iterates in list order, from delete through upsert. An exception from one addition stops
        // the loop and the remaining entries are skipped. This method does not roll back the
        // additions already made, and the finally still releases the lock.
        for (MethodInfo methodInfo : missingDatabaseMethods) {
          // Each MethodInfo already names System.Database as its defining type, and the target
          // passed here is the type found in the index. This call is where the static signature
          // table and the indexed type are joined.
          methodConverter.addMethod(methodInfo, systemDatabase);
        }
      }
    } finally {
      // Runs on every path out of the try: after the loop finishes, when System.Database is
      // absent, and when a lookup or converter call throws. This matches the single acquire taken
      // before the try.
      index.getDb().releaseWriteLock();
    }
  }
}
