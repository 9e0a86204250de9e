/*
 * Runs one of many deferred actions as a Runnable, choosing the action by an integer opcode and
 * casting three untyped slots (target, argument, extra) to the types that action expects. Most
 * opcodes forward straight to a method on the target. The longer ones report or set Crashlytics
 * collection state, flatten a value map into strings for a config client, log personalization
 * assignments, forward WebView client callbacks and VPN events over Flutter message channels, and
 * start emoji font metadata loading. The pairing of opcode and slot types is checked only when
 * run() executes, where a mismatch throws ClassCastException. Results go back through
 * TaskCompletion, reply callbacks or listeners rather than a return value.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.renleno.ovsdk.basead.ui.BaseATActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.EnhancedIntentService
import com.secmtp.sdk.core.common.ny.mw.mm.mw
import com.secmtp.sdk.core.common.ny.mw.nu

import io.appmetrica.analytics.AppMetricaConfig
import io.appmetrica.analytics.AppMetricaLibraryAdapterConfig
import io.appmetrica.analytics.impl.y1_2
import io.appmetrica.analytics.plugins.PluginErrorDetails

import java.io.Serializable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor

import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame

import app.analytics.EventConnector
import app.analytics.EventConnectorImpl
import app.apps.AppHandle
import app.boost.VpnPluginHandler
import app.builders.ParamBuilder
import app.callbacks.ReplyHandler
import app.callbacks.SwitchCallable
import app.channels.MessageChannel
import app.collections.ListUtils
import app.completion.TaskCompletion
import app.config.ConfigClient
import app.config.PersonalizationTracker
import app.configdata.ConfigSnapshot
import app.crashlytics.CrashlyticsPlugin
import app.credential.HexWriter
import app.emoji.EmojiLoader
import app.emojifont.FontMetadataLoader
import app.emojifont.LoadCallback
import app.emojifont.MetadataLoader
import app.engine.ObjectCache
import app.fonts.FontConfigFactory
import app.helpers.ChannelHelpers
import app.inject.InstanceProvider
import app.maps.ResultMap
import app.messaging.Codec
import app.messaging.Messenger
import app.pigeon.ClientBridge
import app.pigeon.ProxyInstanceRegistry
import app.replies.ReplyCallback
import app.results.ResultCallback
import app.tasks.TaskRunner
import app.util.AppUtil
import app.vpn.CoreEventApi
import app.vpn.VpnEvent

import yads.c06
import yads.en0
import yads.hc2
import yads.jj3
import yads.ju2
import yads.n26
import yads.n53
import yads.nj3
import yads.ok3
import yads.or3
import yads.qj3
import yads.r26
import yads.rj3
import yads.sn
import yads.ux2
import yads.wa0
import yads.x8_2
import yads.xi3

/** Runs one deferred action, chosen by [opcode], on the given target and arguments. */
class TwoArgDispatchTask(
    val opcode: Int,
    val target: Any?,
    val argument: Any?,
    val extra: Any?
) : Runnable {
    /**
     * Each branch stands alone and shares nothing beyond the three constructor slots. Only opcodes
     * 8, 9 and 10 (catching Exception) and 21 (catching Throwable) handle failures, so a bad cast
     * anywhere else escapes run() uncaught.
     */
    override fun run() {
        when (opcode) {
            // Opcodes 0 and 6 take the same argument and extra types (hc2, en0) but call b on
            // different target types.
            0 -> {
                (target as c06)
                    .b(argument as hc2, extra as en0)
            }

            1 -> {
                (target as jj3)
                    .a(argument as ju2, extra as nj3)
            }

            // Opcodes 2, 3, 4, 17, 18, 19 and 22 to 25 call a class-level method and pass the
            // target as its first parameter, so the target plays the receiver even though it is
            // not written as one.
            2 -> {
                n53.b(
                    target as n53,
                    argument as String,
                    extra as x8_2
                )
            }

            3 -> {
                ok3.a(
                    target as ok3,
                    argument as r26,
                    extra as n26
                )
            }

            4 -> {
                or3.a(
                    target as or3,
                    argument as ux2,
                    extra as wa0
                )
            }

            5 -> {
                (target as qj3)
                    .a(argument as rj3, extra as xi3)
            }

            6 -> {
                (target as sn).b(argument as hc2, extra as en0)
            }

            7 -> {
                (target as BaseATActivity)
                    .c(argument as String, extra as com.renleno.p.f_2)
            }

            // Reports whether Crashlytics collection is enabled, but only for the default app; for
            // any other app the result is an empty map rather than a failure.
            8 -> {
                val crashlytics = target as CrashlyticsPlugin
                val result = argument as TaskCompletion
                val firebaseApp = extra as AppHandle
                try {
                    val map = ResultMap(0)
                    // A deleted app throws here, and the catch below turns that into setException
                    // instead of a result.
                    firebaseApp.checkNotDeleted()
                    // Only the app named exactly "[DEFAULT]" gets the flag, and the flag is read
                    // through AppHandle.getInstance(), not from the app passed in.
                    if (firebaseApp.name == "[DEFAULT]") {
                        map["isCrashlyticsCollectionEnabled"] =
                            CrashlyticsPlugin.isCollectionEnabled(crashlytics, AppHandle.getInstance())
                    }
                    result.setResult(map)
                } catch (e: Exception) {
                    result.setException(e)
                }
            }

            // Sets the collection flag from the "enabled" entry and then reads it back, so the
            // caller receives the effective value after the change rather than an echo of its
            // input.
            9 -> {
                val crashlytics = target as CrashlyticsPlugin
                val arguments = argument as Map<String, Any?>
                val result = extra as TaskCompletion
                try {
                    // A missing key throws NullPointerException from !! and a non-Boolean value
                    // throws ClassCastException; either way the setter is never called and the
                    // exception goes to setException.
                    val enabled = arguments["enabled"]!! as Boolean
                    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
                    val map = ResultMap(0)
                    map["isCrashlyticsCollectionEnabled"] =
                        CrashlyticsPlugin.isCollectionEnabled(crashlytics, AppHandle.getInstance())
                    result.setResult(map)
                } catch (e: Exception) {
                    result.setException(e)
                }
            }

            // Flattens a map of mixed values into a String-to-String payload, runs it on the
            // holder's executor and completes the task only after that work returns.
            10 -> {
                val values = target as Map<*, *>
                val holder = argument as ConfigClient
                val result = extra as TaskCompletion
                try {
                    // The payload map is attached before any entries are added, so every branch
                    // below writes into the same HashMap that the wrapper carries.
                    val wrapper = ParamBuilder(23)
                    wrapper.payload = HashMap<String, String?>()
                    for (entry in values.entries) {
                        val value = entry.value
                        // Strings are kept as they are; Long, Int and Double become their decimal
                        // text (Int 5 becomes "5", Double 1.5 becomes "1.5"); null is stored as a
                        // null value. Any other type, such as Boolean or Float, matches no branch
                        // and its key is left out, while a non-String key throws
                        // ClassCastException into the catch.
                        when (value) {
                            is String -> {
                                (wrapper.payload as HashMap<String, String?>)[entry.key as String] =
                                    value
                            }

                            is Long -> {
                                (wrapper.payload as HashMap<String, String?>)[entry.key as String] =
                                    value.toString()
                            }

                            is Int -> {
                                (wrapper.payload as HashMap<String, String?>)[entry.key as String] =
                                    value.toLong().toString()
                            }

                            is Double -> {
                                (wrapper.payload as HashMap<String, String?>)[entry.key as String] =
                                    value.toString()
                            }

                            null -> {
                                (wrapper.payload as HashMap<String, String?>)[entry.key as String] = null
                            }
                        }
                    }

                    // The result is set only after TaskRunner.await returns, so any exception
                    // raised while waiting reaches setException instead of a null result.
                    val cache = ObjectCache(wrapper)
                    val executor = holder.executor
                    TaskRunner.await(
                        TaskRunner.submit(
                            SwitchCallable(
                                holder, 2, cache
                            ), executor
                        )
                    )
                    result.setResult(null)
                } catch (e: Exception) {
                    result.setException(e)
                }
            }

            11 -> {
                (target as com.renleno.s3.c_2)
                    .a(
                        argument as SharedPreferences.OnSharedPreferenceChangeListener,
                        extra as String
                    )
            }

            // Completes the task with null whether or not c succeeds, because finally runs either
            // way; an exception thrown by c still propagates out of run() after the task has been
            // completed.
            12 -> {
                val service = target as EnhancedIntentService
                val intent = argument as Intent
                val result = extra as TaskCompletion
                val serviceId = EnhancedIntentService.h
                try {
                    service.c(intent)
                } finally {
                    result.setResult(null)
                }
            }

            // Logs a personalization assignment for key at most once per distinct choiceId. It
            // does nothing when the analytics connector is absent, when either JSON collection is
            // empty, when the key has no assignment, or when the choiceId is empty.
            13 -> {
                val holder = target as PersonalizationTracker
                val key = argument as String
                val config = extra as ConfigSnapshot
                // il holds state shared across runs: d supplies the analytics connector and e
                // holds the last choiceId logged for each key.
                val il = holder.state
                val analytics = (il.d as InstanceProvider).get() as EventConnector?
                if (analytics != null) {
                    val choices = config.personalizationMetadata
                    if (choices.length() >= 1) {
                        val values = config.configs
                        if (values.length() >= 1) {
                            val assignment = choices.optJSONObject(key)
                            if (assignment != null) {
                                val choiceId = assignment.optString("choiceId")
                                if (!choiceId.isEmpty()) {
                                    val armsMap: MutableMap<String, String> =
                                        il.e as MutableMap<String, String>
                                    // Check and store run under the map's own lock, so two
                                    // concurrent runs with the same key and choiceId log only
                                    // once. For example, a first run stores key to "c1" and logs,
                                    // a second run with "c1" returns from run() at once, and a
                                    // later run with "c2" replaces the entry and logs again.
                                    synchronized(armsMap) {
                                        if (choiceId == armsMap[key]) return
                                        armsMap[key] = choiceId
                                    }
                                    // The bundle carries the key, the config value for that key,
                                    // the personalization id, the arm index (-1 when armIndex is
                                    // missing) and the group; optString yields an empty string for
                                    // any missing entry.
                                    val bundle = Bundle()
                                    bundle.putString("arm_key", key)
                                    bundle.putString("arm_value", values.optString(key))
                                    bundle.putString(
                                        "personalization_id",
                                        assignment.optString("personalizationId")
                                    )
                                    bundle.putInt(
                                        "arm_index",
                                        assignment.optInt("armIndex", -1)
                                    )
                                    bundle.putString("group", assignment.optString("group"))
                                    // The connector must be an EventConnectorImpl, or the cast
                                    // throws before anything is logged.
                                    val analyticsEvents = analytics as EventConnectorImpl
                                    analyticsEvents.logEvent(
                                        "fp",
                                        bundle,
                                        "personalization_assignment"
                                    )
                                    // A second, smaller event follows the assignment event and
                                    // carries only the choiceId under "_fpid"; both are sent with
                                    // the same first argument, "fp".
                                    val bundle1 = Bundle()
                                    bundle1.putString("_fpid", choiceId)
                                    analyticsEvents.logEvent("fp", bundle1, "_fpc")
                                }
                            }
                        }
                    }
                }
            }

            // Forwards the WebView client-certificate callback over a pigeon channel, sending the
            // client, view and request as a three-element list.
            14 -> {
                val client = target as ClientBridge
                val view = argument as WebView
                val request = extra as ClientCertRequest
                val registrar = client.api
                val reply = ResultCallback(4)
                val stateHolder = registrar.registrar
                // Only clients registered in the instance registry are forwarded. For an
                // unregistered client an error value is built, but nothing is sent on the channel
                // and nothing is thrown.
                if (!(stateHolder.instances as ProxyInstanceRegistry).containsInstance(client)) {
                    ChannelHelpers.createError(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val messenger = stateHolder.messenger as Messenger
                    // A codec and a MessageChannel are created fresh on every call, and the
                    // channel name must match the receiving handler's name exactly.
                    val codec = stateHolder.createCodec()
                    MessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        codec,
                        null
                    )
                        .send(ListUtils.listOf(client, view, request), ReplyCallback(27, reply))
                }
            }

            // Follows the same steps as opcode 14 for requestLoading and differs only in the
            // channel name, the request type and the ReplyCallback code.
            15 -> {
                val client = target as ClientBridge
                val view = argument as WebView
                val request = extra as WebResourceRequest
                val registrar = client.api
                val reply = ResultCallback(4)
                val stateHolder = registrar.registrar
                if (!(stateHolder.instances as ProxyInstanceRegistry).containsInstance(client)) {
                    ChannelHelpers.createError(
                        "missing-instance-error",
                        "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val messenger = stateHolder.messenger as Messenger
                    val codec = stateHolder.createCodec()
                    MessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        codec,
                        null
                    )
                        .send(ListUtils.listOf(client, view, request), ReplyCallback(28, reply))
                }
            }

            // Ends the view transition on the container first, so the view is no longer held as
            // transitioning when c is then called with the fragment through fragment.c.c.
            16 -> {
                val container = target as ViewGroup
                val view = argument as View
                val fragment = extra as androidx.fragment.app.f_2
                container.endViewTransition(view)
                (fragment.c.c as androidx.fragment.app.h0_2)
                    .c(fragment)
            }

            17 -> {
                mw.a(target as mw, argument as nu, extra as nu.mm)
            }

            18 -> {
                io.appmetrica.analytics.impl.O0_2.a(
                    target as io.appmetrica.analytics.impl.O0_2,
                    argument as PluginErrorDetails,
                    extra as String
                )
            }

            19 -> {
                io.appmetrica.analytics.impl.e0_2.a(
                    target as io.appmetrica.analytics.impl.e0_2,
                    argument as Context,
                    extra as AppMetricaLibraryAdapterConfig
                )
            }

            20 -> {
                (target as y1_2)
                    .b(argument as Context, extra as AppMetricaConfig)
            }

            // Builds the emoji font provider from the holder's context and starts loading its
            // metadata with the given executor, reporting any failure to client.
            21 -> {
                val holder = target as EmojiLoader
                val client = argument as HexWriter
                val executor = extra as ThreadPoolExecutor
                try {
                    val provider = FontConfigFactory
                        .create(holder.context)
                    // A null provider is turned into an exception so it takes the same failure
                    // path as errors from loading.
                    if (provider == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val fontLoader = provider.loader as FontMetadataLoader
                    // The executor is stored under the loader's lock before load is called, so the
                    // loader already holds it when loading starts.
                    synchronized(fontLoader.lock) { fontLoader.executor = executor }
                    (provider.loader as MetadataLoader).load(
                        LoadCallback(
                            client,
                            executor
                        )
                    )
                } catch (throwable: Throwable) {
                    // On failure the client is told first and then the executor is shut down. On
                    // success the executor stays running, since it is also handed to LoadCallback.
                    client.onFailure(throwable)
                    executor.shutdown()
                }
            }

            // Opcodes 22 and 23 each pass the renderer, a CountDownLatch and a listener, and
            // differ only in the helper called and the listener type, FrameListener versus
            // RenderListener.
            22 -> {
                EglRenderer.f(
                    target as EglRenderer,
                    argument as CountDownLatch,
                    extra as EglRenderer.FrameListener
                )
            }

            23 -> {
                EglRenderer.b(
                    target as EglRenderer,
                    argument as CountDownLatch,
                    extra as EglRenderer.RenderListener
                )
            }

            24 -> {
                VideoFileRenderer.d(
                    target as VideoFileRenderer,
                    argument as VideoFrame.I420Buffer,
                    extra as VideoFrame
                )
            }

            // Here the helper is called on q_2, while the target is a J_2 and the argument a q_2.
            25 -> {
                io.appmetrica.analytics.idsync.impl.q_2.a(
                    target as io.appmetrica.analytics.idsync.impl.J_2,
                    argument as io.appmetrica.analytics.idsync.impl.q_2,
                    extra as io.appmetrica.analytics.idsync.impl.G_2
                )
            }

            else -> {
                // Every opcode not matched above, including negative values and anything from 26
                // up, lands here and is treated as a VPN event.
                val plugin = target as VpnPluginHandler
                val event = argument as String
                val content = extra as Serializable
                val api = plugin.eventApi
                // With no event API attached, the event is discarded and nothing is sent.
                if (api != null) {
                    val vpnEvent = VpnEvent(event, content)
                    val reply = ResultCallback(9)
                    val channel = ChannelHelpers.channelName(
                        "dev.flutter.pigeon.FKey.FkeyCoreEventApi.onEvent",
                        ""
                    )
                    // The event name and its serializable content go out together as one VpnEvent
                    // in a single-element list, and ReplyHandler receives both the reply callback
                    // and the channel name.
                    MessageChannel(
                        api.messenger,
                        channel,
                        CoreEventApi.codec.value as Codec,
                        null
                    )
                        .send(
                            AppUtil.singletonListOf(vpnEvent),
                            ReplyHandler(reply, channel)
                        )
                }
            }
        }
    }
}
