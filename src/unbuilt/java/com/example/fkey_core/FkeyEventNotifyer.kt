/*
 * A single shared stream handler that pushes event maps to the current Flutter EventChannel
 * listener. Each map holds the event's integer code and its content.
 */
package com.example.fkey_core

import io.flutter.plugin.common.EventChannel

object FkeyEventNotifyer : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        eventSink = sink
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * The sink is null before onListen and after onCancel, so any event sent then is dropped
     * without notice.
     */
    fun notifyEvent(event: VpnEvents, content: Any) {
        eventSink?.success(
            mapOf(
                "event" to event.value,
                "content" to content
            )
        )
    }
}
