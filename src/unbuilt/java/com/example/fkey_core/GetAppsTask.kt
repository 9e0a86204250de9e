/*
 * Answers a Flutter method call with a list of launchable apps. It queries the activities that
 * match the launcher intent and builds one map per activity with the plugin's getAppInfo. It then
 * replies on the main thread with either the list or a callExp error.
 */
package com.example.fkey_core

import android.content.Context
import android.content.Intent
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getAppsTask(ctx: Context, plugin: FkeyCorePlugin, result: MethodChannel.Result) {
    try {
        val appList = mutableListOf<HashMap<String, Any>>()
        val packMgr = ctx.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        // An app with several launcher activities gives one entry per activity, so the list can
        // contain the same app more than once.
        val list = packMgr.queryIntentActivities(launcherIntent, 0)
        list.forEach {
            val srcInfo = it.activityInfo.applicationInfo
            appList.add(plugin.getAppInfo(srcInfo, packMgr))
        }

        // Flutter channel replies must be made on the platform thread, so both the success and the
        // error path switch to the main dispatcher.
        withContext(Dispatchers.Main) {
            result.success(appList)
        }
    } catch (e: Exception) {
        Log.e(plugin.TAG, "getApps error: ${e.message}")
        withContext(Dispatchers.Main) {
            // A null exception message becomes an empty string.
            result.error("callExp", e.message ?: "", null)
        }
    }
}
