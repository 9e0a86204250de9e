/*
 * Builds the map that describes one installed app for the Flutter side. The package name is always
 * set. The label, game flag and icon bytes are added only when isGame is false. A failure leaves
 * whatever keys were set before it, because both catches only print the trace.
 */
package com.example.fkey_core

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build

fun getAppInfoTask(
    app: ApplicationInfo, isGame: Boolean, pm: PackageManager, plugin: FkeyCorePlugin
): HashMap<String, Any> {
    val gameApp = HashMap<String, Any>()
    try {
        gameApp["packageName"] = app.packageName
        if (!isGame) {
            val applicationName = pm.getApplicationLabel(app).toString()
            gameApp["appName"] = applicationName
            // Before Android O there is no category field, so every such app is reported as a
            // game.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gameApp["isGame"] = app.category == ApplicationInfo.CATEGORY_GAME
            } else {
                gameApp["isGame"] = true
            }
            // The inner catch keeps an icon failure from dropping the name and game flag.
            try {
                val icon: Drawable = app.loadIcon(pm)
                val iconBitmap: Bitmap = plugin.drawable2Bitmap(icon)
                val iconBytes: ByteArray = plugin.bitmap2Bytes(iconBitmap)
                iconBitmap.recycle()
                gameApp["icon"] = iconBytes
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return gameApp
}
