/*
 * Holds the settings for one connection as a flat set of optional values and converts them to and
 * from a positional list of 40 entries. toList writes the fields in constructor order, index 0 to
 * 39. fromList reads the same indexes back, so the two methods must keep one shared ordering.
 * equals and hashCode replace the data-class versions and compare or hash every field through
 * FkeyCorePigeonPigeonUtils. Any field added or moved has to change the constructor, both list
 * methods, equals and hashCode together.
 */
package win.fkey.netboost

/**
 * Every property is nullable and defaults to null, so a caller can build a config naming only the
 * fields it sets; an unset field and one set to null cannot be told apart. Being a data class, it
 * also gets copy and componentN functions from these constructor parameters in this order.
 */
data class ConnectConfig(
  val appName: String? = null,
  val productName: String? = null,
  val sessionId: String? = null,
  val ssServer: String? = null,
  val cdnRouter: String? = null,
  val uid: String? = null,
  val passwd: String? = null,
  val deviceId: String? = null,
  val skipDomains: String? = null,
  val skipIps: String? = null,
  val forceSkipDomains: String? = null,
  val forceSkipIps: String? = null,
  val mode: Long? = null,
  val enableUdp: Boolean? = null,
  val allowVpnApps: List<String>? = null,
  val disallowVpnApps: List<String>? = null,
  val autoPing: Boolean? = null,
  val appId: Long? = null,
  val dbPath: String? = null,
  val autoPingInterval: Long? = null,
  val connectiveTestUrl: String? = null,
  val accessToken: String? = null,
  val baseUrls: List<String>? = null,
  val aesKey: String? = null,
  val aesIv: String? = null,
  val params: String? = null,
  val boostTimeInterval: Long? = null,
  val peekTimeInterval: Long? = null,
  val locationId: Long? = null,
  val locationCode: String? = null,
  val enableAd: Boolean? = null,
  val enableDebug: Boolean? = null,
  val loadAd: Boolean? = null,
  val adTimeout: Long? = null,
  val retryTimeout: Long? = null,
  val enableAutoRefreshNotification: Boolean? = null,
  val autoRefreshNotificationInterval: Long? = null,
  val passIps: String? = null,
  val customDns: String? = null,
  val customDnsMode: Long? = null
) {
  /**
   * The companion holds the decoder, so a config can be rebuilt from a list without an existing
   * instance.
   */
  companion object {
    /**
     * Rebuilds a config by reading fixed indexes 0 through 39 of the list, the reverse of toList.
     * A list with fewer than 40 entries throws IndexOutOfBoundsException at the first missing
     * index. Entries past index 39 are ignored. A null entry becomes a null field, while an entry
     * of the wrong runtime type throws ClassCastException at its cast.
     */
    fun fromList(pigeonVar_list: List<Any?>): ConnectConfig {
      // Each index must match the position toList uses for the same field; swapping two same-typed
      // indexes, such as appName and productName, would pass every cast yet silently exchange the
      // values.
      val appName = pigeonVar_list[0] as String?
      val productName = pigeonVar_list[1] as String?
      val sessionId = pigeonVar_list[2] as String?
      val ssServer = pigeonVar_list[3] as String?
      val cdnRouter = pigeonVar_list[4] as String?
      val uid = pigeonVar_list[5] as String?
      val passwd = pigeonVar_list[6] as String?
      val deviceId = pigeonVar_list[7] as String?
      val skipDomains = pigeonVar_list[8] as String?
      val skipIps = pigeonVar_list[9] as String?
      val forceSkipDomains = pigeonVar_list[10] as String?
      val forceSkipIps = pigeonVar_list[11] as String?
      val mode = pigeonVar_list[12] as Long?
      val enableUdp = pigeonVar_list[13] as Boolean?
      val allowVpnApps = pigeonVar_list[14] as List<String>?
      val disallowVpnApps = pigeonVar_list[15] as List<String>?
      val autoPing = pigeonVar_list[16] as Boolean?
      val appId = pigeonVar_list[17] as Long?
      val dbPath = pigeonVar_list[18] as String?
      val autoPingInterval = pigeonVar_list[19] as Long?
      val connectiveTestUrl = pigeonVar_list[20] as String?
      val accessToken = pigeonVar_list[21] as String?
      val baseUrls = pigeonVar_list[22] as List<String>?
      val aesKey = pigeonVar_list[23] as String?
      val aesIv = pigeonVar_list[24] as String?
      val params = pigeonVar_list[25] as String?
      val boostTimeInterval = pigeonVar_list[26] as Long?
      val peekTimeInterval = pigeonVar_list[27] as Long?
      val locationId = pigeonVar_list[28] as Long?
      val locationCode = pigeonVar_list[29] as String?
      val enableAd = pigeonVar_list[30] as Boolean?
      val enableDebug = pigeonVar_list[31] as Boolean?
      val loadAd = pigeonVar_list[32] as Boolean?
      val adTimeout = pigeonVar_list[33] as Long?
      val retryTimeout = pigeonVar_list[34] as Long?
      val enableAutoRefreshNotification = pigeonVar_list[35] as Boolean?
      val autoRefreshNotificationInterval = pigeonVar_list[36] as Long?
      val passIps = pigeonVar_list[37] as String?
      val customDns = pigeonVar_list[38] as String?
      val customDnsMode = pigeonVar_list[39] as Long?
      return ConnectConfig(appName, productName, sessionId, ssServer, cdnRouter, uid, passwd, deviceId, skipDomains, skipIps, forceSkipDomains, forceSkipIps, mode, enableUdp, allowVpnApps, disallowVpnApps, autoPing, appId, dbPath, autoPingInterval, connectiveTestUrl, accessToken, baseUrls, aesKey, aesIv, params, boostTimeInterval, peekTimeInterval, locationId, locationCode, enableAd, enableDebug, loadAd, adTimeout, retryTimeout, enableAutoRefreshNotification, autoRefreshNotificationInterval, passIps, customDns, customDnsMode)
    }
  }
  /**
   * Encodes the config as a list whose index i holds the field that fromList reads from index i.
   * For example, mode is at index 12 and customDnsMode at index 39. Null fields stay in place as
   * null entries, so the size is always 40 and later indexes never shift.
   */
  fun toList(): List<Any?> {
    // The order of these entries is the whole wire contract; new fields can only be appended at
    // the end without changing the indexes of existing ones.
    return listOf<Any?>(
      appName,
      productName,
      sessionId,
      ssServer,
      cdnRouter,
      uid,
      passwd,
      deviceId,
      skipDomains,
      skipIps,
      forceSkipDomains,
      forceSkipIps,
      mode,
      enableUdp,
      allowVpnApps,
      disallowVpnApps,
      autoPing,
      appId,
      dbPath,
      autoPingInterval,
      connectiveTestUrl,
      accessToken,
      baseUrls,
      aesKey,
      aesIv,
      params,
      boostTimeInterval,
      peekTimeInterval,
      locationId,
      locationCode,
      enableAd,
      enableDebug,
      loadAd,
      adTimeout,
      retryTimeout,
      enableAutoRefreshNotification,
      autoRefreshNotificationInterval,
      passIps,
      customDns,
      customDnsMode,
    )
  }
  /**
   * Two configs are equal only when they have the same runtime class and every one of the 40
   * fields matches under FkeyCorePigeonPigeonUtils.deepEquals. The comparison stops at the first
   * field that differs.
   */
  override fun equals(other: Any?): Boolean {
    // Checking the exact class, not an is-check, means an instance of a subclass never equals a
    // plain ConnectConfig. This also keeps the method symmetric.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    // Same reference returns early without walking the 40 field comparisons.
    if (this === other) {
      return true
    }
    // The cast cannot fail because the class check above has already matched.
    val otherConfig = other as ConnectConfig
    // Fields are compared in constructor order; a field left out here would let two configs that
    // differ only in that field count as equal.
    return FkeyCorePigeonPigeonUtils.deepEquals(this.appName, otherConfig.appName) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.productName, otherConfig.productName) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.sessionId, otherConfig.sessionId) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.ssServer, otherConfig.ssServer) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.cdnRouter, otherConfig.cdnRouter) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.uid, otherConfig.uid) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.passwd, otherConfig.passwd) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.deviceId, otherConfig.deviceId) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.skipDomains, otherConfig.skipDomains) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.skipIps, otherConfig.skipIps) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.forceSkipDomains, otherConfig.forceSkipDomains) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.forceSkipIps, otherConfig.forceSkipIps) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.mode, otherConfig.mode) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.enableUdp, otherConfig.enableUdp) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.allowVpnApps, otherConfig.allowVpnApps) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.disallowVpnApps, otherConfig.disallowVpnApps) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.autoPing, otherConfig.autoPing) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.appId, otherConfig.appId) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.dbPath, otherConfig.dbPath) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.autoPingInterval, otherConfig.autoPingInterval) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.connectiveTestUrl, otherConfig.connectiveTestUrl) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.accessToken, otherConfig.accessToken) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.baseUrls, otherConfig.baseUrls) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.aesKey, otherConfig.aesKey) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.aesIv, otherConfig.aesIv) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.params, otherConfig.params) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.boostTimeInterval, otherConfig.boostTimeInterval) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.peekTimeInterval, otherConfig.peekTimeInterval) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.locationId, otherConfig.locationId) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.locationCode, otherConfig.locationCode) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.enableAd, otherConfig.enableAd) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.enableDebug, otherConfig.enableDebug) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.loadAd, otherConfig.loadAd) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.adTimeout, otherConfig.adTimeout) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.retryTimeout, otherConfig.retryTimeout) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.enableAutoRefreshNotification, otherConfig.enableAutoRefreshNotification) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.autoRefreshNotificationInterval, otherConfig.autoRefreshNotificationInterval) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.passIps, otherConfig.passIps) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.customDns, otherConfig.customDns) &&
      FkeyCorePigeonPigeonUtils.deepEquals(this.customDnsMode, otherConfig.customDnsMode)
  }

  /**
   * Folds the class hash and each field's deepHash into one Int. It uses the same fields as
   * equals, so equal configs produce equal hashes. Each field added to equals must be added here
   * too, or configs that are equal could land in different hash buckets.
   */
  override fun hashCode(): Int {
    // Seeding with the class hash matches the exact-class rule in equals.
    var result = javaClass.hashCode()
    // Each step multiplies the running value by 31 before adding the next field's hash. For
    // example, a running value of 1 and a field hash of 2 give 33. Field order therefore affects
    // the result, and Int overflow wraps silently.
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.appName)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.productName)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.sessionId)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.ssServer)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.cdnRouter)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.uid)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.passwd)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.deviceId)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.skipDomains)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.skipIps)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.forceSkipDomains)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.forceSkipIps)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.mode)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.enableUdp)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.allowVpnApps)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.disallowVpnApps)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.autoPing)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.appId)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.dbPath)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.autoPingInterval)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.connectiveTestUrl)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.accessToken)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.baseUrls)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.aesKey)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.aesIv)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.params)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.boostTimeInterval)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.peekTimeInterval)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.locationId)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.locationCode)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.enableAd)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.enableDebug)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.loadAd)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.adTimeout)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.retryTimeout)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.enableAutoRefreshNotification)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.autoRefreshNotificationInterval)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.passIps)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.customDns)
    result = 31 * result + FkeyCorePigeonPigeonUtils.deepHash(this.customDnsMode)
    // The result mixes all 40 field hashes in constructor order.
    return result
  }
}
