package win.fkey.netboost.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.boost.VpnPluginHandler

/**
 * Turns VPNCoreService's broadcasts into handler state and Flutter events. A STATUS broadcast sets
 * vpnState and is sent on as a status event; EVENT and BOOST_RESULT are sent on as they come;
 * NODE_BROADCAST only updates the remote addresses the handler reports.
 */
class StatusReceiver(private val handler: VpnPluginHandler) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            STATUS_BROADCAST -> {
                val status = intent.getIntExtra("status", 0)
                handler.vpnState = status
                handler.sendEvent("status", hashMapOf<String, Any?>(
                    "status" to status,
                    "code" to intent.getIntExtra("code", 0),
                    "session_id" to (intent.getStringExtra("session_id") ?: ""),
                    "param" to (intent.getStringExtra("param") ?: "")
                ))
            }
            EVENT_BROADCAST -> handler.sendEvent("event", hashMapOf<String, Any?>(
                "event" to intent.getIntExtra("event", 0),
                "param" to intent.getStringExtra("param")
            ))
            BOOST_RESULT_BROADCAST -> handler.sendEvent("boostResult", hashMapOf("param" to intent.getStringExtra("param")))
            NODE_BROADCAST -> {
                handler.remoteIp = intent.getStringExtra("remote_ip") ?: ""
                handler.nodeId = intent.getIntExtra("node_id", 0)
                handler.adRemoteIp = intent.getStringExtra("ad_remote_ip") ?: ""
                handler.adNodeId = intent.getIntExtra("ad_node_id", 0)
            }
        }
    }
}
