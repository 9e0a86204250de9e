/*
 * Works like getAppsTask, except that each entry comes from getAppInfo called with a third
 * argument of true. It answers the Flutter call with the list on the main thread, or with a
 * callExp error if the query or any conversion throws.
 */
package com.example.fkey_core

import android.content.Context
import android.content.Intent
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getGameAppsTask(ctx: Context, plugin: FkeyCorePlugin, result: MethodChannel.Result) {
    try {
        val appList = mutableListOf<HashMap<String, Any>>()
        val packMgr = ctx.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        val list = packMgr.queryIntentActivities(launcherIntent, 0)
        list.forEach {
            val srcInfo = it.activityInfo.applicationInfo
            // Passing true here is the only difference from getAppsTask; getAppInfo decides what
            // that argument changes in each entry.
            appList.add(plugin.getAppInfo(srcInfo, packMgr, true))
        }

        // The reply is switched to the main dispatcher because Flutter channel results must be
        // sent on the platform thread.
        withContext(Dispatchers.Main) {
            result.success(appList)
        }
    } catch (e: Exception) {
        Log.e(plugin.TAG, "getGameApps error: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error("callExp", e.message ?: "", null)
        }
    }
}
