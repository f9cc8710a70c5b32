/*
 * Integer codes for interface style; fromInt returns null for unknown codes.
 */
package global.nature.remo

enum class OUIStyle(val rawValue: Int) {
  Unspecified(0),
  Light(1),
  Dark(2);

  companion object {
    fun fromInt(value: Int) = values().firstOrNull { it.rawValue == value }
  }

}
