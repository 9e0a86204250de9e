/*
 * Lists every app that has a launcher activity and builds a full detail map (label, game flag,
 * icon) for each one. It then passes the whole list to the callback as a success, or passes the
 * exception as a failure.
 */
package app.boost

import logging.Logger
import app.util.ReplyCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InstalledAppsLoader(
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
            // One ResolveInfo comes back per launcher activity, so an app with several launcher
            // activities appears more than once; nothing here filters or removes duplicates.
            val launchableApps =
                packageManager.queryIntentActivities(
                    intent,
                    0
                )

            val installedApps =
                java.util.ArrayList<java.util.HashMap<String?, Any?>>()

            for (info in launchableApps) {
                val appInfo = info.activityInfo.applicationInfo
                // Each map is built on the IO dispatcher, one app after another. AppInfoBuilder
                // catches its own errors, so the outer catch mainly sees failures from the package
                // query.
                val appInfoMap = withContext(Dispatchers.IO) {
                    AppInfoBuilder(
                        appInfo,
                        false,
                        packageManager,
                        helper
                    ).build()
                }
                installedApps.add(appInfoMap)
            }

            callback.invoke(Result.success(installedApps))
        } catch (e: Exception) {
            Logger.error("getApps error: ${e.message}")
            callback.invoke(Result.failure(e))
        }
    }
}
