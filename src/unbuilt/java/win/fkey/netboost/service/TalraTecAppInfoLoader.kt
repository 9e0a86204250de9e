/*
 * Builds a map describing an installed app: always the package name, and for non-games also the
 * label, a game flag and the icon bytes; failures are printed and leave a partial map.
 */
package win.fkey.netboost.service

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

internal suspend fun TalraTec.loadAppInfo(
    appInfo: ApplicationInfo,
    isGame: Boolean,
    packageManager: PackageManager
): HashMap<Any?, Any?> {
    val appData = HashMap<Any?, Any?>()
    try {
        appData["packageName"] = appInfo.packageName
        if (!isGame) {
            appData["appName"] = packageManager.getApplicationLabel(appInfo).toString()
            // Below API 26, ApplicationInfo.category does not exist, so isGame is set to true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                appData["isGame"] = true
            } else {
                appData["isGame"] = appInfo.category == ApplicationInfo.CATEGORY_GAME
            }
            try {
                val drawable = appInfo.loadIcon(packageManager)
                val bitmap = drawable2Bitmap(drawable)
                val iconBytes = bitmap2Bytes(bitmap)
                // Recycled after conversion to free its pixel memory.
                bitmap.recycle()
                appData["icon"] = iconBytes
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return appData
}
