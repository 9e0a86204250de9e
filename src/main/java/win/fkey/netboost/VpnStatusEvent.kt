/*
 * Holds one VPN status report as four nullable fields and converts it to and from a four-element
 * positional list. Equality and hashing go field by field through
 * FkeyCorePigeonPigeonUtils.deepEquals and deepHash instead of the data class defaults.
 */
package win.fkey.netboost

data class VpnStatusEvent (
  val status: Long? = null,
  val code: Long? = null,
  val sessionId: String? = null,
  val param: Map<String?, Any?>? = null
)
 {
  fun toList(): List<Any?> {
    return listOf(
      status,
      code,
      sessionId,
      param,
    )
  }
  companion object {
    /**
     * Reads positions 0 to 3 in the order toList writes them. A list shorter than four throws, and
     * an element of the wrong type fails its cast.
     */
    fun fromList(pigeonVar_list: List<Any?>): VpnStatusEvent {
      val status = pigeonVar_list[0] as Long?
      val code = pigeonVar_list[1] as Long?
      val sessionId = pigeonVar_list[2] as String?
      val param = pigeonVar_list[3] as Map<String?, Any?>?
      return VpnStatusEvent(status, code, sessionId, param)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val other = other as VpnStatusEvent
    return (FkeyCorePigeonPigeonUtils.deepEquals(status, other.status)
        && FkeyCorePigeonPigeonUtils.deepEquals(code, other.code)
        && FkeyCorePigeonPigeonUtils.deepEquals(sessionId, other.sessionId)
        && FkeyCorePigeonPigeonUtils.deepEquals(param, other.param))
  }

  override fun hashCode(): Int {
    // Seeds with the class hash, then folds in each field with multiplier 31, in the same field
    // order that equals compares.
    var result = javaClass.hashCode()
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(status)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(code)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(sessionId)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(param)
    return result
  }
}
