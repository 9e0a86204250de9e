/*
 * Runs one of many deferred operations as a Runnable, with the constructor fixing which one
 * through a numeric kind and run later casting target and arg to the types that branch expects.
 * Most branches forward the pair to a single method. A few return a result through a completion
 * object, reporting success with b and failure with a. Others update shared state, either under
 * the pool's lock or on an owner object in a fixed order. A target or arg of the wrong type for
 * its kind fails only when run is called, with a cast exception.
 */
package app.dispatch

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.browser.trusted.TrustedWebActivityServiceConnectionPool
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import com.renleno.s3.StringHandler
import com.renleno.s3.TaskHandler
import com.varbto.utils.anr.AnrHandler
import com.varbto.utils.api.OnStaticScoreReadyListener
import com.varbto.utils.performance.DevicePerformanceGrader
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.io.File
import java.util.concurrent.CountDownLatch
import yads.d42
import yads.hp
import yads.r15
import yads.sn
import yads.te1
import yads.tk4
import yads.x16
import yads.z32

/**
 * Kind codes are matched in run, so each value must stay unique; a code not listed below falls to
 * the final else branch.
 */
internal const val OBSERVER = 0
internal const val CONSUMER = 1
internal const val REQUEST_FAILING = 2
internal const val VIEW_ATTACH = 3
internal const val LISTENER_EVENT = 4
internal const val FONT_APPLIER = 5
internal const val PENDING_LAUNCH = 6
internal const val FUTURE_ASYNC = 7
internal const val STREAM_EVENT = 8
internal const val BRIDGE_JOB = 9
internal const val HANDLE_STRING = 10
internal const val HANDLE_TASK = 11
internal const val QUEUE_ADMIT = 12
internal const val POOL_SCRUB = 13
internal const val OPEN_LINK = 14
internal const val STREAM_MESSAGE = 15
internal const val PREPARE_SHOW = 16
internal const val HANDLE_SIGNIN = 17
internal const val HANDLE_ANR_FILE = 18
internal const val SHIM_COMPLETE = 19
internal const val OUTCOME_SINK = 20
internal const val POST_JS_CHANNEL_MESSAGE = 21
internal const val RESULT_DELIVER_EVENT = 22
internal const val RESULT_DELIVER_RESULT = 23
internal const val RESULT_DELIVER_COUNT = 24
internal const val CALCULATE_STATIC_SCORE = 25
internal const val PROXY_DISPATCH = 26
internal const val REPLY_ROUTE_SUCCESS = 27
internal const val REPLY_ROUTE_EVENT = 28

// Runs the operation selected by kind on target with arg.
class DispatchTask(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val arg: Any?,
) : Runnable {

    /**
     * The argument order is swapped here: the completion becomes target and json becomes arg,
     * matching what the PENDING_LAUNCH branch casts.
     */
    constructor(json: String?, taskCompletion: Z3.h_2?) : this(taskCompletion, PENDING_LAUNCH, json)

    /**
     * Casts to a non-null type throw if target is null, while nullable casts pass a null arg
     * straight through to the called method.
     */
    override fun run() {
        when (kind) {
            OBSERVER -> (target as sn).b(arg as String?)
            CONSUMER -> te1.a(target as te1?, arg as hp?)
            REQUEST_FAILING -> (target as tk4).b(arg as r15?)
            VIEW_ATTACH -> x16.a(target as ViewGroup?, arg as View?)
            LISTENER_EVENT -> (target as z32).a(arg as d42?)
            FONT_APPLIER -> (target as G.b_2).i(arg as Typeface?)
            // Completes with null on success. Any exception from the lookup, or any
            // non-IllegalStateException from b, is sent to the completion's a.
            PENDING_LAUNCH -> {
                val appName = arg as String?
                val taskCompletion = target as Z3.h_2
                L7.d_2.e
                try {
                    val app = Y4.f_2.f(appName)
                    // An IllegalStateException from b is swallowed, so the completion still
                    // reports success in that case.
                    try {
                        app.b()
                    } catch (e: IllegalStateException) {
                        // ignored
                    }
                    taskCompletion.b(null)
                } catch (e: Exception) {
                    taskCompletion.a(e)
                }
            }
            // Here the completion is arg rather than target, the reverse of PENDING_LAUNCH.
            FUTURE_ASYNC -> {
                val source = target as N7.b_2
                val taskCompletion = arg as Z3.h_2
                try {
                    source.c()
                    taskCompletion.b(null)
                } catch (e: Exception) {
                    taskCompletion.a(e)
                }
            }
            // Delivers the list unchanged to the F7.h_2 success callback.
            STREAM_EVENT -> (target as F7.h_2).success(arg as java.util.ArrayList<*>?)
            BRIDGE_JOB -> FlutterFirebaseMessagingBackgroundService.k.s(target as Intent?, arg as CountDownLatch?)
            HANDLE_STRING -> (target as StringHandler).handle(arg as String?)
            HANDLE_TASK -> (target as TaskHandler).handle(arg as Runnable?)
            // The item's b runs first, and owner.e runs only after owner.f holds the item. If b
            // throws, f is not updated and e never runs.
            QUEUE_ADMIT -> {
                val owner = target as Q6.g_2
                val item = arg as Q6.f_2
                item.b.run()
                owner.f = item
                owner.e.run()
            }
            // All reads and writes of the pool's g, h and i collections happen while holding the
            // pool's monitor, so concurrent scrubs of the same pool are serialized.
            POOL_SCRUB -> {
                val pool = target as E7.e_2
                val entry = arg as Q6.g_2
                synchronized(pool) {
                    // entries present before this one are checked again after it
                    @Suppress("UNCHECKED_CAST")
                    val snapshot = HashSet(pool.g as HashSet<Q6.g_2>)
                    // The entry moves from h to g. Since g is a set, adding an entry that is
                    // already there has no effect.
                    @Suppress("UNCHECKED_CAST")
                    (pool.h as HashSet<Any?>).remove(entry)
                    @Suppress("UNCHECKED_CAST")
                    (pool.g as HashSet<Any?>).add(entry)
                    // The map entry keyed by entry.f?.a() is dropped when there is no holder or
                    // when the holder's d reports false from k. The key is computed again rather
                    // than reused.
                    val holder = entry.f?.a
                    if (holder == null || !(holder.d as Q6.e_2).k()) {
                        if (entry.f?.a() != null) {
                            @Suppress("UNCHECKED_CAST")
                            (pool.i as HashMap<Any?, Any?>).remove(entry.f?.a())
                        }
                    }
                    // Entries from the snapshot are passed to pool.i only after the new entry.
                    pool.i(entry)
                    for (other in snapshot) {
                        pool.i(other)
                    }
                }
            }
            OPEN_LINK -> (target as R5.i_2).a(arg as Intent?)
            // Completes with whatever source.f() returns, or with the exception it throws.
            STREAM_MESSAGE -> {
                val source = target as R5.s_2
                val taskCompletion = arg as Z3.h_2
                try {
                    taskCompletion.b(source.f())
                } catch (e: Exception) {
                    taskCompletion.a(e)
                }
            }
            // These two branches hand the c_2 together with either an exception or a u_2 to static
            // helpers of CredentialProviderPlayServicesImpl.
            PREPARE_SHOW -> CredentialProviderPlayServicesImpl.`$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I`(target as T.c_2?, arg as Exception?)
            HANDLE_SIGNIN -> CredentialProviderPlayServicesImpl.`$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(target as T.c_2?, arg as kotlin.jvm.internal.u_2?)
            HANDLE_ANR_FILE -> (target as AnrHandler).handleFile(arg as File?)
            SHIM_COMPLETE -> (target as T.c_2).c(arg)
            OUTCOME_SINK -> (target as T.c_2).onResult(arg as T.k?)
            // Posts the message to the Dart side only when the instance manager knows the channel;
            // otherwise it builds a missing-instance error and does not send.
            POST_JS_CHANNEL_MESSAGE -> {
                val channel = target as Z7.u_2
                val message = arg as String
                val api = channel.b
                val collector = V7.h_2(2)
                val registrar = api.a
                val instanceManager = registrar.e as Z7.c_2
                if (!instanceManager.d(channel)) {
                    O0.a_2.y("missing-instance-error", "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.", "")
                } else {
                    val messenger = registrar.d as F7.f_2
                    val codec = registrar.g()
                    // The channel object and message are encoded together as the call's arguments.
                    // The reply goes to a Z5.p_2 built with the collector.
                    w1.g_2(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null).t(f8.n_2.e0(channel, message), Z5.p_2(7, collector))
                }
            }
            // Each of these branches calls d() on the target to get the receiver and then delivers
            // to it.
            RESULT_DELIVER_EVENT -> (target as a0.d_2).d().c(arg as U.e_2?)
            RESULT_DELIVER_RESULT -> (target as a0.d_2).d().onResult(arg as T.k?)
            // Only the field c of the u_2 is delivered, not the object itself. The else branch
            // below does the same through e().
            RESULT_DELIVER_COUNT -> (target as a0.d_2).d().c((arg as kotlin.jvm.internal.u_2).c)
            CALCULATE_STATIC_SCORE -> (target as DevicePerformanceGrader).calculateStaticScore(arg as OnStaticScoreReadyListener?)
            // Passes the pool and the Uri to the pool class's static a.
            PROXY_DISPATCH -> TrustedWebActivityServiceConnectionPool.a(target as TrustedWebActivityServiceConnectionPool?, arg as Uri?)
            REPLY_ROUTE_SUCCESS -> (target as F7.g_2).success(arg as java.util.LinkedHashMap<*, *>?)
            REPLY_ROUTE_EVENT -> (target as c0.c_2).e().c(arg as U.e_2?)
            else -> (target as c0.c_2).e().c((arg as kotlin.jvm.internal.u_2).c)
        }
    }
}
