/*
 * Looks up the device advertising ID through Google Play services for the helper's context and
 * passes it to the callback, logging the limit-ad-tracking flag next to it.
 */
package app.boost

import logging.Logger
import app.util.ReplyCallback
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException

internal class AdvertisingIdLoader(
    private val helper: VpnPluginHandler,
    private val callback: ReplyCallback
) {
    fun load() {
        try {
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(helper.appContext)

            val advertisingId: String? = advertisingIdInfo.id
            val limitAdTrackingEnabled: Boolean = advertisingIdInfo.isLimitAdTrackingEnabled()

            Logger.info(
                "advertisingId:$advertisingId, isLimitAdTrackingEnabled:$limitAdTrackingEnabled"
            )

            // Every path reports success. A found ID is passed on as is, while missing Play
            // services or any other exception gives a null value, so callers cannot tell a missing
            // ID from a failed lookup.
            this.callback.invoke(Result.success(advertisingId))
        } catch (e: GooglePlayServicesNotAvailableException) {
            Logger.error("Google Play Services not available: " + e.message)
            this.callback.invoke(Result.success(null))
        } catch (e: Exception) {
            Logger.error("Error getting advertising ID: " + e.message)
            this.callback.invoke(Result.success(null))
        }
    }
}
