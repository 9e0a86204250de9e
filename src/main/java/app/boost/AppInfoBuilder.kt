/*
 * Turns one ApplicationInfo into a map. With skipDetails set, only "packageName" is filled;
 * otherwise the label, a game flag and PNG icon bytes are added. Every exception is printed and
 * swallowed, so build() always returns a map, possibly only partly filled.
 */
package app.boost

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

class AppInfoBuilder(
    private val appInfo: ApplicationInfo,
    private val skipDetails: Boolean,
    private val packageManager: PackageManager,
    private val helper: VpnPluginHandler
) {
    fun build(): java.util.HashMap<String?, Any?> {
        val map =
            java.util.HashMap<String?, Any?>()
        try {
            map["packageName"] = appInfo.packageName
            if (!skipDetails) {
                map["appName"] =
                    packageManager
                        .getApplicationLabel(appInfo)
                        .toString()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // isGame is true only when the declared category is CATEGORY_GAME, so apps
                    // that declare no category get false.
                    map["isGame"] = (appInfo.category
                            == ApplicationInfo.CATEGORY_GAME)
                } else {
                    // fallback: 只能靠启动 Intent 判断，已是 launcher app
                    // 这里统一设为 true
                    map["isGame"] = true
                }
                // An icon failure only drops the "icon" key; the label and isGame already set stay
                // in the map.
                try {
                    val drawable = appInfo.loadIcon(packageManager)
                    val bitmap = VpnPluginHandler.drawableToBitmap(drawable)
                    val bytes = VpnPluginHandler.bitmapToPngBytes(bitmap)
                    bitmap.recycle()
                    map["icon"] = bytes
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return map
    }
}
