/*
 * A single shared stream handler that pushes connection status codes to the current Flutter
 * EventChannel listener, one map per status.
 */
package com.example.fkey_core

import io.flutter.plugin.common.EventChannel

object FkeyStatusNotifyer : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        eventSink = sink
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Does nothing when no listener holds the sink, so a status sent then is lost.
     */
    fun notifyStatus(status: VpnStatus) {
        eventSink?.success(
            mapOf(
                "status" to status.value
            )
        )
    }
}
