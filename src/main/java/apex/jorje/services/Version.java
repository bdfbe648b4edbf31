/*
 * Lists the supported versions in ascending order, each pairing an internal number with the
 * external number it is published as. The comparison helpers use the enum's declaration order
 * through compareTo, not the stored numbers. A static map, built once from all constants, turns an
 * internal number back into its constant. Named constants mark fixed points such as the lowest,
 * highest and current supported versions.
 */
package apex.jorje.services;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/** A version, mapping from the internal to the external version. */
public enum Version {
  /**
   * Declaration order drives every comparison method, so a new constant must go in its ascending
   * position; V150_1 sits between V150 and V152 and compares that way.
   */
  V140(140.0, 6.0),
  V142(142.0, 7.0),
  V144(144.0, 8.0),
  V146(146.0, 9.0),
  V148(148.0, 10.0),
  V150(150.0, 11.0),
  V150_1(150.1, 11.1),
  V152(152.0, 12.0),
  V154(154.0, 13.0),
  V156(156.0, 14.0),
  V158(158.0, 15.0),
  V160(160.0, 16.0),
  V162(162.0, 17.0),
  V164(164.0, 18.0),
  V166(166.0, 19.0),
  V168(168.0, 20.0),
  V170(170.0, 21.0),
  V172(172.0, 22.0),
  V174(174.0, 23.0),
  V176(176.0, 24.0),
  V178(178.0, 25.0),
  V180(180.0, 26.0),
  V182(182.0, 27.0),
  V184(184.0, 28.0),
  V186(186.0, 29.0),
  V188(188.0, 30.0),
  V190(190.0, 31.0),
  V192(192.0, 32.0),
  V194(194.0, 33.0),
  V196(196.0, 34.0),
  V198(198.0, 35.0),
  V200(200.0, 36.0),
  V202(202.0, 37.0),
  V204(204.0, 38.0),
  V206(206.0, 39.0),
  V208(208.0, 40.0),
  V210(210.0, 41.0),
  V212(212.0, 42.0),
  V214(214.0, 43.0),
  V216(216.0, 44.0),
  V218(218.0, 45.0),
  V220(220.0, 46.0),
  V222(222.0, 47.0),
  V224(224.0, 48.0),
  V226(226.0, 49.0),
  V228(228.0, 50.0),
  V230(230.0, 51.0),
  V232(232.0, 52.0),
  V234(234.0, 53.0),
  V236(236.0, 54.0),
  V238(238.0, 55.0),
  V240(240.0, 56.0),
  V242(242.0, 57.0),
  V244(244.0, 58.0),
  V246(246.0, 59.0),
  V248(248.0, 60.0),
  V250(250.0, 61.0),
  V252(252.0, 62.0),
  V254(254.0, 63.0),
  V256(256.0, 64.0);

  public static final Version MIN = V140;
  public static final Version MAX = V252;
  public static final Version CURRENT = V252;
  /** The version compiler-release support was added. */
  public static final Version COMPILER_RELEASE = V210;
  /** One version past compiler-release/COMPILER_RELEASE. */
  public static final Version POST_RELEASE = V212;

  /**
   * Maps.uniqueIndex builds an immutable map and throws if two constants share an internal number,
   * which would make class initialization fail.
   */
  private static final Map<Double, Version> FROM_INTERNAL =
      Maps.uniqueIndex(Arrays.asList(values()), v -> v.internal);

  private final double internal;
  private final double external;

  Version(double internal, double external) {
    this.internal = internal;
    this.external = external;
  }

  /**
   * Lookup is an exact Double match: 150.1 gives V150_1, while an internal number with no
   * constant, such as 151.0, gives null.
   */
  public static Version fromInternal(double version) {
    return FROM_INTERNAL.get(version);
  }

  public double getExternal() {
    return external;
  }

  public double getInternal() {
    return internal;
  }

  public boolean isGreaterThanOrEqual(Version other) {
    return compareTo(other) >= 0;
  }

  public boolean isGreaterThan(Version other) {
    return compareTo(other) > 0;
  }

  public boolean isLessThanOrEqual(Version other) {
    return compareTo(other) <= 0;
  }

  public boolean isLessThan(Version other) {
    return compareTo(other) < 0;
  }

  /**
   * Both bounds are inclusive, so V150_1.isBetween(V150, V152) and V150.isBetween(V150, V150) are
   * both true; the bounds check runs only when assertions are enabled.
   */
  public boolean isBetween(Version lower, Version upper) {
    assert assertBounds(lower, upper) : "non sense bounds: " + lower + " - " + upper;
    return isGreaterThanOrEqual(lower) && isLessThanOrEqual(upper);
  }

  /**
   * Passes when lower is not after upper; two null bounds fail it.
   */
  private boolean assertBounds(Version lower, Version upper) {
    if (lower == null && upper == null) {
      return false;
    }
    if (lower == null) {
      return upper.isGreaterThanOrEqual(lower);
    }
    return lower.isLessThanOrEqual(upper);
  }
}
