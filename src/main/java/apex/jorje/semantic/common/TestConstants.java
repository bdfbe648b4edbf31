/*
 * Shared, immutable test fixtures: namespaces, source-file descriptors with different flag
 * combinations, and ready-made type descriptions built from empty class, trigger and interface
 * compilation units. Every field is a static final set in declaration order, so the namespaces and
 * sources sit above the type entries that read them.
 */
package apex.jorje.semantic.common;

import apex.jorje.data.CompilationUnitBuilder;
import apex.jorje.data.JadtFactory;
import apex.jorje.data.TypeRefBuilder;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfos;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Holder of static constants only; the private constructor at the bottom keeps it from being
 * instantiated.
 */
public final class TestConstants {
  public static final String ALL_PACKAGE_ID_A = "03300000000000A";
  public static final Namespace NAMESPACE_A = Namespaces.create("NamespaceA");
  public static final String ALL_PACKAGE_ID_B = "03300000000000B";
  public static final Namespace NAMESPACE_B = Namespaces.create("NamespaceB");
  /**
   * Both share the first name "NamespaceC" and differ only in the second argument, unlike
   * NAMESPACE_A and NAMESPACE_B, which are made from a single name.
   */
  public static final Namespace NAMESPACE_C_MODULE_A = Namespaces.create("NamespaceC", "ModuleA");
  public static final Namespace NAMESPACE_C_MODULE_B = Namespaces.create("NamespaceC", "ModuleB");

  /**
   * Sets no flags on its builder; it must stay declared above FOO and the other types, because
   * Java runs static initializers in textual order and a later declaration would leave them
   * reading null.
   */
  public static final SourceFile EMPTY_SOURCE = SourceFile.builder().build();
  /**
   * Turns on mocked, trusted and file-based together; FILE_BASE_SOURCE below is the same minus
   * mocked, and TRUSTED_SOURCE sets trusted alone.
   */
  public static final SourceFile MOCKED_SOURCE = SourceFile.builder().setMocked(true).setTrusted(true).setFileBased(true).build();
  public static final SourceFile NAMESPACE_A_SOURCE = SourceFile.builder().setNamespace(NAMESPACE_A).build();
  public static final SourceFile TRUSTED_SOURCE = SourceFile.builder().setTrusted(true).build();
  public static final SourceFile FILE_BASE_SOURCE = SourceFile.builder().setTrusted(true).setFileBased(true).build();

  /**
   * FOO, TRIGGER_FOO and INTERFACE_FOO all use EMPTY_SOURCE and differ in the kind of empty unit;
   * the trigger is named "Foo" while the class and interface use "foo".
   */
  public static final TypeInfo FOO =
      StandardTypeInfoImpl.builder().setViaSource(EMPTY_SOURCE, CompilationUnitBuilder.emptyClass("foo")).buildResolved();

  public static final TypeInfo TRIGGER_FOO =
  StandardTypeInfoImpl.builder().setViaSource(EMPTY_SOURCE, CompilationUnitBuilder.emptyTrigger("Foo")).buildResolved();

  public static final TypeInfo INTERFACE_FOO =
  StandardTypeInfoImpl.builder().setViaSource(EMPTY_SOURCE, CompilationUnitBuilder.emptyInterface("foo")).buildResolved();

  /**
   * Same empty class "foo" as FOO, but with an explicit public modifier and the annotation named
   * by TEST_VISIBLE's bytecode name; the modifier group is resolved before it is handed to the
   * type builder.
   */
  public static final TypeInfo TEST_VISIBLE_FOO =
      StandardTypeInfoImpl.builder()
          .setViaSource(EMPTY_SOURCE, CompilationUnitBuilder.emptyClass("foo"))
          .setModifiers(
              ModifierGroup.builder()
                  .addModifiers(ModifierTypeInfos.PUBLIC)
                  .addAnnotationAndResolve(
                      JadtFactory.annotationKeyValues(
                          AnnotationTypeInfos.TEST_VISIBLE.getBytecodeName()))
                  .build()
                  .resolve())
          .buildResolved();

  /**
   * Generic form of the "foo" class with the single type argument T, finished with build rather
   * than buildResolved.
   */
  public static final TypeInfo GENERIC_FOO =
      GenericTypeInfo.builder()
          .setViaSource(EMPTY_SOURCE, CompilationUnitBuilder.emptyClass("foo"))
          .setTypeArguments(ArgumentTypeInfos.T)
          .build();

  /**
   * Like GENERIC_FOO, finished with build() instead of buildResolved().
   */
  public static final TypeInfo BAR =
      StandardTypeInfoImpl.builder()
          .setViaSource(TestConstants.EMPTY_SOURCE, CompilationUnitBuilder.emptyClass("bar"))
          .build();

  /**
   * Type reference by name "Foo" only, with no source file attached.
   */
  public static final TypeRef FOO_REF = TypeRefBuilder.type("Foo");

  private TestConstants() {
  }
}
