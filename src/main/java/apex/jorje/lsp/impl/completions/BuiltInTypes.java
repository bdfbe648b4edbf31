package apex.jorje.lsp.impl.completions;

import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.collect.ImmutableList;

import java.util.stream.Stream;

/**
 * Apex names of the built-in types the prelude stores in the index. The first one, Object, is the
 * probe that tells whether the index already holds them.
 */
public class BuiltInTypes {
  /**
   * Keep OBJECT first: the index check probes with element 0, so reordering changes which type
   * decides whether the prelude is stored. The list is immutable, so every caller can share this
   * one instance.
   */
  public static final ImmutableList<String> BUILT_IN_TYPES =
      Stream.of(
              TypeInfos.OBJECT,
              TypeInfos.BLOB,
              TypeInfos.CURRENCY,
              TypeInfos.ID,
              TypeInfos.VOID,
              TypeInfos.DECIMAL,
              TypeInfos.DOUBLE,
              TypeInfos.LONG,
              TypeInfos.INTEGER,
              TypeInfos.BOOLEAN,
              TypeInfos.STRING,
              TypeInfos.DATE_TIME,
              TypeInfos.DATE,
              TypeInfos.LIST,
              TypeInfos.SET,
              TypeInfos.MAP,
              TypeInfos.EXCEPTION,
              TypeInfos.SOBJECT)
          .map(TypeInfo::getApexName)
          .collect(ImmutableList.toImmutableList());

  /**
   * Never instantiated; only the constant is used.
   */
  private BuiltInTypes() {
  }
}
