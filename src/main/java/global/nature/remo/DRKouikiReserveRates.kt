package global.nature.remo

/**
 * Network response model holding the reserve rates per area
 */
class DRKouikiReserveRates(val dr_kouiki_reserve_rates: MutableList<Area>)
