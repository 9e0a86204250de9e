package win.fkey.netboost.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.boost.VpnPluginHandler

/**
 * Tells Flutter that an app was installed or removed, as an install or uninstall event holding the
 * package name. Intents without package data are dropped.
 */
class PackageReceiver(private val handler: VpnPluginHandler) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val packageName = intent.data?.schemeSpecificPart ?: return
        when (intent.action) {
            Intent.ACTION_PACKAGE_ADDED -> handler.sendEvent("install", hashMapOf("packageName" to packageName))
            Intent.ACTION_PACKAGE_REMOVED -> handler.sendEvent("uninstall", hashMapOf("packageName" to packageName))
        }
    }
}
