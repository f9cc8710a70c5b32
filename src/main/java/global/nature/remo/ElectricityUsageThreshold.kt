/*
 * Names three electricity usage levels, each paired with a float threshold.
 */
package global.nature.remo

enum class ElectricityUsageThreshold (val thresholdValue: Float) {
  ThresholdStable(thresholdValue = 0f),

  ThresholdWarning(92f),
  ThresholdCritical(97f);
}
