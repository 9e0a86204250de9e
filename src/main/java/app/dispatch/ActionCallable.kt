/*
 * Runs one of many small actions picked by an integer kind, casting the single payload to the type
 * that action needs and returning its result, or e8.u_2.a when the action yields nothing of its
 * own. Kinds 13 and 14 edit the shared JSON document from JsonDataStore.instance.o() under its
 * ReentrantReadWriteLock. Because such a lock cannot upgrade a read hold to a write hold, these
 * branches first release every read hold the calling thread has, then take the write lock, and
 * restore the holds before unlocking. Kind 14 merges incoming JSON and then rebuilds the
 * performance summary from the stored metrics array.
 */
package app.dispatch

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import logging.Logger2
import org.json.JSONArray
import org.json.JSONObject
import app.boost.AppJsonStore
import storage.JsonDataStore
import app.boost.SpeedSampler
import tasks.UpdateStopTimeAction
import win.fkey.netboost.service.VPNCoreService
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
            13 -> {
                val recv = payload as JSONObject
                val instance = VPNCoreService.defaultFlag
                val target = JsonDataStore.instance.o()
                val readWriteLock = target.lock
                val writeLock = readWriteLock.writeLock()
                // Give up this thread's read holds while writing, then take them back.
                val rl = readWriteLock.readLock()
                // A thread that already holds the write lock can take it again, so it keeps its
                // read holds; otherwise all are released, for example two read holds mean two
                // unlocks here and two relocks in the finally block.
                var numReads = if (readWriteLock.writeHoldCount == 0) readWriteLock.readHoldCount else 0
                repeat(numReads) { rl.unlock() }
                writeLock.lock()
                try {
                    try {
                        val parts =
                            A8.m_2.W0(
                                "performanceData.boostPerformanceMetrics",
                                2,
                                arrayOf("."),
                            )
                        // The path must split into exactly a section and an array name; any other
                        // count throws, and the catch below only logs it.
                        if (parts.size != 2) throw IllegalArgumentException("Invalid path format. Use 'section.arrayName'")
                        val section = target.root.optJSONObject(parts[0] as String)
                        // When the section is missing, nothing is appended or saved; when only the
                        // array is missing, an empty one is created and attached first.
                        if (section != null) {
                            val arr = (section.optJSONArray(parts[1] as String) ?: JSONArray()
                                .also { section.put(parts[1] as String, it) })
                            // Appends the payload as a new element without checking for
                            // duplicates, then saves the whole document.
                            arr.put(recv)
                            target.save()
                        }
                    } catch (e: Exception) {
                        Logger2.log("Append to array error: ${e.message}")
                    }
                } finally {
                    // Read holds are taken back while the write lock is still held, so no other
                    // writer can run between the two steps.
                    repeat(numReads) { rl.lock() }
                    writeLock.unlock()
                }
                return e8.u_2.a
            }
            14 -> {
                val data = payload as String?
                val instance = VPNCoreService.defaultFlag
                val target = JsonDataStore.instance.o()
                // A null or empty payload skips the merge, but the summary below is still rebuilt.
                if (!data.isNullOrEmpty()) {
                    run {
                        val rwl = target.lock
                        val rl = rwl.readLock()
                        val wl = rwl.writeLock()
                        var numReads = if (rwl.writeHoldCount == 0) rwl.readHoldCount else 0
                        repeat(numReads) { rl.unlock() }
                        wl.lock()
                        try {
                            try {
                                val jsonObject = JSONObject(data)
                                JsonDataStore.mergeJson(target.root, jsonObject)
                                target.save()
                            } catch (e: Exception) {
                                Logger2.log("Merge json error: ${e.message}")
                            }
                        } finally {
                            repeat(numReads) { rl.lock() }
                            wl.unlock()
                        }
                    }
                }
                // update performance summary
                run {
                    val rwl = target.lock
                    val rl = rwl.readLock()
                    val wl = rwl.writeLock()
                    var numReads = if (rwl.writeHoldCount == 0) rwl.readHoldCount else 0
                    repeat(numReads) { rl.unlock() }
                    wl.lock()
                    try {
                        // These returns leave invoke from inside the inline run block, and the
                        // finally block still restores the lock state.
                        val perf = target.root.optJSONObject("performanceData") ?: return e8.u_2.a
                        val arr = perf.optJSONArray("boostPerformanceMetrics") ?: return e8.u_2.a
                        if (arr.length() == 0) return e8.u_2.a

                        val cpuSampler = SpeedSampler()
                        val succSpeed = SpeedSampler()
                        val failSpeed = SpeedSampler()
                        val rtt = SpeedSampler()
                        // Elements that are not JSON objects are skipped; each object feeds all
                        // four samplers.
                        for (i in 0 until arr.length()) {
                            val item = arr.optJSONObject(i) ?: continue
                            JsonDataStore.collectRawMetrics(item, cpuSampler, succSpeed, failSpeed, rtt)
                        }
                        // Replaces any earlier summary, so it always covers the whole metrics
                        // array rather than only the newly merged data.
                        perf.put(
                            "performanceSummary",
                            JsonDataStore.buildMetricsJson(cpuSampler, succSpeed, failSpeed, rtt),
                        )
                        target.save()
                    } catch (e: Exception) {
                        Logger2.log("Update performance summary error: ${e.message}")
                    } finally {
                        repeat(numReads) { rl.lock() }
                        wl.unlock()
                    }
                }
                return e8.u_2.a
            }
            15 -> {
                val ctx = payload as VPNCoreService
                val instance = VPNCoreService.defaultFlag
                val store = AppJsonStore.getInstance(ctx.applicationContext)
                store.updateSessionInfo("updateAppJsonStopTime", UpdateStopTimeAction(store))
                return e8.u_2.a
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
