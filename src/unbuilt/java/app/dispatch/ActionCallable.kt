/*
 * Members moved aside from src/main/java/app/dispatch/ActionCallable.kt: kinds 0-12, 16 and else,
 * R8-merged lambdas of third-party libraries (Yandex ads and obfuscated library types) that no app
 * code calls. Kept unchanged; the in-build class keeps kinds 13-15.
 */
package app.dispatch

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import yads.cy
import yads.wo2
import yads.wx2
import yads.xu0
import yads.y1_2
import yads.yd4
import yads.zg0
import yads.zq

/**
 * Pairs a kind with an untyped payload; a payload of the wrong type for its kind throws
 * ClassCastException only when invoke runs.
 */
class ActionCallable(@JvmField val kind: Int, @JvmField val payload: Any?) : r8.a_2 {

    override fun invoke(): Any? {
        // Any kind that is not 0 to 16 falls to the else branch, which expects a z9.l_2 payload.
        when (kind) {
            0 -> return wo2.a(payload as cy)
            1 -> return wx2.a(payload as kotlin.jvm.internal.u_2)
            2 -> return xu0.a(payload as xu0)
            3 -> return y1_2.a(payload as Application)
            4 -> return yd4.a(payload as yd4)
            5 -> return zg0.a(payload as zg0)
            6 -> return zq.a(payload as zq)
            7 -> {
                val recv = payload as Activity
                // Relaunches the app's own launch intent with FLAG_ACTIVITY_CLEAR_TOP, so an
                // existing instance of that activity is reused and the activities above it are
                // finished.
                recv.startActivity(
                    recv.packageManager
                        .getLaunchIntentForPackage(recv.packageName)
                        ?.setPackage(null)
                        ?.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                return e8.u_2.a
            }
            8 -> {
                val recv = payload as P0.g_2
                recv.lifecycle.addObserver(P0.b_2(0, recv))
                return e8.u_2.a
            }
            9 -> {
                val src = payload as Q8.f_2
                return S8.P_2.e(src, src.j)
            }
            10 -> return androidx.lifecycle.P_2.g(payload as androidx.lifecycle.b0_2)
            11 -> return kotlin.jvm.internal.x_2.e(payload as Array<Any?>)
            12 -> {
                val recv = payload as A0.d_2
                // Uses e as the Activity when it is non-null and otherwise d as the Context; only
                // the package name is taken from either.
                val base = ((recv.e as Activity?) ?: (recv.d as Context)).packageName
                return n.d_2.h(base, ".flutter.share_provider")
            }
            // Returns the payload unchanged.
            16 -> return payload
            else -> {
                val recv = payload as z9.l_2
                // Starts the thread only when the flag n is set, and does nothing if no thread is
                // stored.
                if (recv.n) {
                    val thread = recv.e
                    thread?.start()
                }
                return e8.u_2.a
            }
        }
    }
}