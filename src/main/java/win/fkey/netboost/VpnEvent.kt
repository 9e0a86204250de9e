/*
 * Carries an event name and an untyped content value, and converts them to and from a two-element
 * list with the name at index 0 and the content at 1. Equality and hashing apply the
 * FkeyCorePigeonPigeonUtils deep helpers to both fields, with the hash seeded by the class hash.
 */
package win.fkey.netboost

data class VpnEvent (
  val event: String? = null,
  val content: Any? = null
)
{
  fun toList(): List<Any?> {
    return listOf(
      event,
      content,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val vpnEvent = other as VpnEvent
    return FkeyCorePigeonPigeonUtils.deepEquals(this.event, vpnEvent.event) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.content, vpnEvent.content)
  }

  override fun hashCode(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.event)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.content)
    return result
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): VpnEvent {
      // The name must be a String or null or the cast throws. The content is taken uncast, so a
      // value of any type is accepted.
      val event = pigeonVar_list[0] as String?
      val content = pigeonVar_list[1]
      return VpnEvent(event, content)
    }
  }
}
