/*
 * Collects launcher apps the same way as the full loader, but builds each map with skipDetails
 * set, so every entry holds only "packageName". No game filter is applied, whatever the list's
 * name suggests.
 */
package app.boost

import logging.Logger
import app.util.ReplyCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GameAppsLoader(
    private val helper: VpnPluginHandler,
    private val callback: ReplyCallback
) {
    suspend fun load() {
        try {
            val packageManager =
                helper.appContext.packageManager
            val intent = android.content.Intent(
                android.content.Intent.ACTION_MAIN
            )
            intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER)
            val launchableApps =
                packageManager.queryIntentActivities(
                    intent,
                    0
                )

            val gameApps =
                java.util.ArrayList<java.util.HashMap<String?, Any?>>()

            for (info in launchableApps) {
                val appInfo = info.activityInfo.applicationInfo
                // The package manager is read on the IO dispatcher for each app in turn, and the
                // results keep the order the query returned.
                val appInfoMap = withContext(Dispatchers.IO) {
                    AppInfoBuilder(appInfo, true, packageManager, helper).build()
                }
                gameApps.add(appInfoMap)
            }

            // When no launcher activity is found, the empty list is still reported as a success.
            callback.invoke(Result.success(gameApps))
        } catch (e: Exception) {
            Logger.error("getGameApps error: ${e.message}")
            callback.invoke(Result.failure(e))
        }
    }
}
