/*
 * Handles a JSON ping response. When the "boost" object, or failing that the "direct" object,
 * differs from the stored passIps string, it stores that object and broadcasts the whole response
 * as an event to this package. It then stamps the JSON with the current time and queues action 13
 * on performanceJob behind the previous job. Exceptions, such as JSON parse errors, are logged
 * rather than thrown.
 */
package app.boost

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import app.dispatch.ActionCallable
import app.errors.ErrorLogger
import com.talratec.sdk.VLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import win.fkey.netboost.service.VPNCoreService

fun VPNCoreService.pingResponseCoroutine(callbackType: Int, param: String) {
    // Empty input and an empty JSON object are ignored, with no log, broadcast or queued action.
    if (param.isEmpty() || param == "{}") {
        return
    }
    try {
        val json = JSONObject(param)
        VLog.i("handlePingResponse: $param")
        val boostSiteIps = json.optJSONObject("boost")
        val directIps = json.optJSONObject("direct")
        if (boostSiteIps != null) {
            val boostString = boostSiteIps.toString()
            // Comparing the serialized strings means a repeated identical list sends no second
            // broadcast.
            if (passIps != boostString) {
                passIps = boostString
                val callbackIntent = Intent("win.fkey.netboost.EVENT").apply {
                    setPackage(packageName)
                    putExtra("event", callbackType)
                    putExtra("param", param)
                }
                sendBroadcast(callbackIntent)
            }
        } else if (directIps != null) {
            val directString = directIps.toString()
            if (passIps != directString) {
                passIps = directString
                Intent("win.fkey.netboost.EVENT").apply {
                    setPackage(packageName)
                    putExtra("event", callbackType)
                    putExtra("param", param)
                }.also { sendBroadcast(it) }
            }
        }

        json.put("timestamp", System.currentTimeMillis())
        val action = ActionCallable(13, json)
        // The new job receives the previous one so the actions run in order.
        val previousJob = performanceJob
        performanceJob = lifecycleScope.launch(Dispatchers.IO) {
            runAfterSuspendCoroutineCopy(previousJob, action)
        }
    } catch (e: Exception) {
        ErrorLogger.log("Parse ping response error: ", e.message)
    }
}
