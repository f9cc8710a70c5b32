package com.google.android.gms.home.matter.commissioning;

/**
 * A utility class for working with null safe comparisons.
 */
public final class zzf {
  /**
   * Verifies whether two objects are equal. Returns true if both are the same reference (including
   * both being null), false if only the first is null, and otherwise the result of
   * {@code a.equals(b)}.
   *
   * @param a One of the objects to compare.
   * @param b The other object to compare.
   */
  public static boolean zza(Object a, Object b) {
    if (a == b) {
      return true;
    }
    // Only the first argument is checked for null; when b alone is null, the result comes from
    // a.equals(null).
    if (a == null) {
      return false;
    }
    // With both arguments non-null, the result depends on how a's class defines equals.
    return a.equals(b);
  }
}
