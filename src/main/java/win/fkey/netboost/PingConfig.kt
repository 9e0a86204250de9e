/*
 * Holds optional ping settings, a string-to-string map and two strings, and converts them to and
 * from a positional list: index 0 is groupMap, 1 is routers and 2 is cdnRouter. Equality and
 * hashing use the FkeyCorePigeonPigeonUtils deep helpers rather than the data class defaults.
 */
package win.fkey.netboost

data class PingConfig (
  val groupMap: Map<String, String>? = null,
  val routers: String? = null,
  val cdnRouter: String? = null
)
{
  fun toList(): List<Any?> {
    return listOf(
      groupMap,
      routers,
      cdnRouter,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val config = other as PingConfig
    // A null other or an object of a different runtime class has already returned false, so this
    // cast cannot fail.
    return FkeyCorePigeonPigeonUtils.deepEquals(this.groupMap, config.groupMap) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.routers, config.routers) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.cdnRouter, config.cdnRouter)
  }

  override fun hashCode(): Int {
    // The hash is seeded with the class hash and then folds in the same three fields that equals
    // compares, using the usual 31 multiplier.
    var result = javaClass.hashCode()
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.groupMap)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.routers)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.cdnRouter)
    return result
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(pigeonVar_list: List<Any?>): PingConfig {
      // The list must hold at least three elements in toList order. The map cast is unchecked, so
      // only the Map type is verified here and wrong key or value types surface later, when
      // entries are read.
      val groupMap = pigeonVar_list[0] as Map<String, String>?
      val routers = pigeonVar_list[1] as String?
      val cdnRouter = pigeonVar_list[2] as String?
      return PingConfig(groupMap, routers, cdnRouter)
    }
  }
}
