/*
 * Plain holder of demand, supply, reserve and rate figures for one block and area at a target
 * time.
 */
package global.nature.remo

class Area (
  val block_no: Int,
  val area:Int,
  val target_time: String,
  val kouiki_block_demand: Float,
  val kouiki_block_supply: Float,
  val kouiki_block_reserve: Float,
  val kouiki_reserve_rate: Float,
  val kouiki_usage_rate: Float,
  val area_demand: Float,
  val area_supply: Float,
  val area_reserve: Float
)
