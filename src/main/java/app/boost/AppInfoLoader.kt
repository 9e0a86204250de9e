/*
 * Reads one installed package's label, version fields, category and PNG icon into a map and passes
 * the map to the callback. An unknown package gives a null success, and any other error gives a
 * failure.
 */
package app.boost

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import logging.Logger
import app.util.ReplyCallback
import java.util.HashMap

internal class AppInfoLoader(
    private val helper: VpnPluginHandler,
    private val packageName: String,
    private val callback: ReplyCallback
) {
    fun load() {
        try {
            val pm = helper.appContext.packageManager
            val packageInfo =
                pm.getPackageInfo(
                    packageName,
                    PackageManager.GET_ACTIVITIES
                )
            val info = packageInfo.applicationInfo
            val appName = info?.loadLabel(pm).toString()

            val map: HashMap<String, Any?> = HashMap<String, Any?>()

            map["packageName"] = packageName
            map["appName"] = appName
            map["versionName"] = packageInfo.versionName
            map["versionCode"] = packageInfo.versionCode

            // ApplicationInfo.category exists only from API 26, so on older devices the map has no
            // "category" key at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                map["category"] = info?.category
            }

            // Icon errors are caught here so the map is still delivered, just without an "icon"
            // entry.
            try {
                val drawable: Drawable? = info?.loadIcon(pm)
                val bitmap: Bitmap? = drawable?.let { VpnPluginHandler.drawableToBitmap(it) }
                val bytes: ByteArray? = bitmap?.let {
                    VpnPluginHandler.bitmapToPngBytes(
                        it
                    )
                }
                // Recycling happens only after bitmapToPngBytes has returned, once the bitmap is
                // no longer needed.
                bitmap?.recycle()
                map["icon"] = bytes
            } catch (ex: Exception) {
                Logger.warn("Failed to load icon for $packageName: ${ex.message}")
            }

            this.callback.invoke(Result.success(map))
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.error("Package name not found: $packageName")
            this.callback.invoke(Result.success(null))
        } catch (e: Exception) {
            Logger.error("getAppInfo error: ${e.message}")
            this.callback.invoke(Result.failure(e))
        }
    }
}
