/*
 * Runs one of many fire-and-forget actions picked by an integer kind, casting the payload to the
 * type that action needs, so the same class can be posted wherever a Runnable is accepted. Most
 * kinds make a single call. The longer branches drain a queue of pending runnables, write a string
 * deque to SharedPreferences, and release instance ids in batches before rescheduling themselves.
 * Others recreate an activity with handling that depends on the API level, or dispatch ON_PAUSE
 * and ON_STOP. The secondary constructor always produces kind 20.
 */
package app.dispatch

import android.app.Activity
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.room.`MultiInstanceInvalidationClient$callback$1`
import java.util.ArrayDeque
import java.util.Arrays
import com.renleno.ovsdk.basead.ui.guidetoclickv2.SwipeG2CV2View
import com.varbto.utils.api.OnStaticScoreReadyListener
import com.varbto.utils.performance.DevicePerformanceGrader
import yads.as4
import yads.bs5
import yads.dc5
import yads.dv0
import yads.ec5
import yads.h26
import yads.iw2
import yads.km
import yads.ko5
import yads.m84
import yads.mt1
import yads.or3
import yads.p34
import yads.py5
import yads.r34
import yads.rn0
import yads.wa0
import yads.wb1
import yads.wq5
import yads.ww1
import yads.xf

class ActionRunnable(@JvmField val kind: Int, @JvmField val payload: Any?) : Runnable {

    /**
     * The host argument is dropped; only the table names are kept as the payload.
     */
    constructor(host: l9.d_2, tables: Array<String>) : this(20, tables)

    override fun run() {
        // Any kind that is not 0 to 28 falls to the else branch, which expects an
        // androidx.lifecycle.I_2 payload.
        when (kind) {
            0 -> (payload as as4).b()
            1 -> bs5.a(payload as bs5)
            2 -> dc5.a(payload as ec5)
            3 -> dv0.a(payload as dv0)
            4 -> iw2.a(payload as iw2)
            5 -> (payload as km).b()
            6 -> ko5.b(payload as r8.a_2)
            7 -> (payload as h26).requestLayout()
            8 -> m84.a(payload as m84)
            9 -> mt1.a(payload as mt1)
            10 -> or3.a(payload as wa0)
            11 -> or3.a(payload as or3)
            12 -> p34.a(payload as r34)
            13 -> py5.a(payload as py5)
            14 -> (payload as rn0).b()
            15 -> wb1.a(payload as kotlin.jvm.internal.u_2)
            16 -> wq5.a(payload as wq5)
            17 -> ww1.a(payload as ww1)
            18 -> xf.a(payload as D8.q_2)
            19 -> (payload as com.renleno.k1.d_2).a()
            20 -> {
                val recv = payload as Array<String>
                val callbackState = `MultiInstanceInvalidationClient$callback$1`.c
                val copy = Arrays.copyOf(recv, recv.size)
                // Always fails: the client passed to the constructor is not kept.
                throw NullPointerException()
            }
            21 -> (payload as SwipeG2CV2View).a()
            22 -> {
                val recv = payload as Q6.e_2
                val list = recv.f
                // Entries run in order until the list is empty or l becomes non-null; an entry is
                // removed only after its run returns, so if it throws, the entry stays at the
                // head.
                while (list.isNotEmpty() && recv.l == null) {
                    (list[0] as R6.e_2).a.run()
                    list.removeAt(0)
                }
            }
            23 -> {
                val recv = payload as A0.d_2
                val pending = recv.g as ArrayDeque<String>
                // Holds the deque's monitor for the whole iteration and write.
                synchronized(pending) {
                    val sp = recv.d as SharedPreferences
                    val key = recv.e as String?
                    val joiner = recv.f as String?
                    sp.edit()
                        .putString(
                            key,
                            buildString {
                                // Every item, the last one included, is followed by the joiner, so
                                // ["a","b"] with "," is stored as "a,b,"; a null joiner is
                                // appended as the text "null".
                                for (item in pending) {
                                    append(item)
                                    append(joiner)
                                }
                            },
                        )
                        .commit()
                }
            }
            24 -> {
                val recv = payload as R5.J_2
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + recv.a.action + " finishing.")
                recv.b.d(null)
            }
            25 -> {
                val recv = payload as Z7.c_2
                // Once j is set, this branch neither drains the queue nor reschedules itself, so
                // the periodic cleanup stops.
                if (!recv.j) {
                    while (true) {
                        // poll returns null when the queue is empty, which ends the loop.
                        val item = recv.e.poll() as Z7.b_2? ?: break
                        // Items with no id in f are skipped; a found id is removed from f, c and d
                        // before the release message is sent.
                        val id = kotlin.jvm.internal.x_2.b(recv.f).remove(item) as Long?
                        if (id != null) {
                            recv.c.remove(id)
                            recv.d.remove(id)
                            val registrar = recv.a
                            val identifier: Long = id
                            val pigeonApi = registrar.c as Z7.e_2
                            val onReply = Z7.g_2(identifier)
                            w1.g_2(
                                pigeonApi.a,
                                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                Z7.e_2.b.getValue() as F7.n_2,
                                null,
                            ).t(a.a_2.J(id), E7.a_2(22, onReply))
                        }
                    }
                    // Reposts h after the delay k_2, so the queue is checked again later.
                    recv.g.postDelayed(recv.h, recv.k_2)
                }
            }
            26 -> {
                val recv = payload as a0.d_2
                recv.d().c(U.e_2("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."))
            }
            27 -> DevicePerformanceGrader.a(payload as OnStaticScoreReadyListener)
            28 -> {
                val recv = payload as Activity
                // A finishing activity is left alone.
                if (recv.isFinishing) return
                val holder = androidx.core.app.c_2.g
                val action = androidx.core.app.c_2.f
                val api = Build.VERSION.SDK_INT
                // On API 28 and above a plain recreate is used.
                if (api >= Build.VERSION_CODES.P) {
                    recv.recreate()
                    return
                }
                // On API 26 and 27 a plain recreate is used unless the stored method f is
                // available.
                if ((api == Build.VERSION_CODES.O || api == Build.VERSION_CODES.O_MR1) && action == null) {
                    recv.recreate()
                    return
                }
                if (androidx.core.app.c_2.e == null && androidx.core.app.c_2.d == null) {
                    recv.recreate()
                    return
                }
                try {
                    // If either value read from the activity is null, control falls through to the
                    // plain recreate at the end.
                    val mainToken = androidx.core.app.c_2.c.get(recv)
                    if (mainToken != null) {
                        val mainHandle = androidx.core.app.c_2.b.get(recv)
                        if (mainHandle != null) {
                            val application = recv.application
                            val cb = androidx.core.app.b_2(recv)
                            // The lifecycle callback is registered before the recreate starts, so
                            // it sees the events that follow.
                            application.registerActivityLifecycleCallbacks(cb)
                            holder.post(Y8.b_2(cb, mainToken, 4, false))
                            var success = false
                            try {
                                if (api == Build.VERSION_CODES.O || api == Build.VERSION_CODES.O_MR1) {
                                    // On API 26 and 27 the stored method is invoked with the
                                    // handle, the token and fixed arguments instead of calling
                                    // recreate.
                                    action.invoke(mainHandle, mainToken, null, null, Integer.valueOf(0), java.lang.Boolean.FALSE, null, null, java.lang.Boolean.FALSE, java.lang.Boolean.FALSE)
                                } else {
                                    recv.recreate()
                                }
                                success = true
                            } finally {
                                if (!success) holder.post(V3.Q0(application, cb, 10, false))
                            }
                            holder.post(V3.Q0(application, cb, 10, false))
                            return
                        }
                    }
                } catch (ignored: Throwable) {
                    // Falls back to a plain recreate below.
                }
                // Reached when a lookup gives null or any step above throws.
                recv.recreate()
            }
            else -> {
                val recv = payload as androidx.lifecycle.I_2
                val registry = recv.h
                // With d at 0, the pause flag e is set and ON_PAUSE is sent; if c is also 0,
                // ON_STOP follows in the same run and f is set.
                if (recv.d == 0) {
                    recv.e = true
                    registry.c(androidx.lifecycle.n_2.ON_PAUSE)
                }
                if (recv.c == 0 && recv.e) {
                    registry.c(androidx.lifecycle.n_2.ON_STOP)
                    recv.f = true
                }
            }
        }
    }

}
