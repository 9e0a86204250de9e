/*
 * Tests CryptoUtils' gzip-then-AES/CTR sealing by checking it against the plain JDK cipher. It
 * also tests how AppLogger and BoostLogger rewrite app.json and core.json under boost_logs in the
 * external files directory. setUp nulls both loggers' static instance fields by reflection, so
 * each test gets new singletons built on its own application. The core.json test feeds ping
 * samples and a final status through ActionCallable kinds 13 and 14, the way the service does, and
 * then reads the file back.
 */
package win.fkey.netboost.service

import android.app.Application
import android.os.SystemClock
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import app.dispatch.ActionCallable
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/**
 * The event reports' compress-and-encrypt, and the boost_logs files: app.json through AppLogger,
 * core.json through BoostLogger as the service's report actions (kinds 13 and 14) drive it.
 */
@RunWith(RobolectricTestRunner::class)
class LogsAndCryptoTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Both loggers are process singletons. Without the reset, a test would reuse a logger
        // built on an earlier test's application.
        ReflectionHelpers.setStaticField(AppLogger::class.java, "instance", null)
        ReflectionHelpers.setStaticField(BoostLogger::class.java, "instance", null)
    }

    private fun logFile(name: String) = File(app.getExternalFilesDir(""), "boost_logs/$name")

    @Test
    fun compressAndEncrypt_roundTripsAndIsGzipUnderAesCtr() {
        // The key is 32 bytes, a valid AES key length, and the IV is 16 bytes, one AES block as
        // CTR mode requires.
        val key = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)
        val iv = Base64.encodeToString(ByteArray(16) { (15 - it).toByte() }, Base64.NO_WRAP)
        val text = """{"items":[{"module":"FK_PeekLog","note":"加速 ok"}]}""".repeat(20)

        val sealed = CryptoUtils.compressAndEncrypt(text, key, iv)

        assertEquals(text, CryptoUtils.decryptAndDecompress(sealed, key, iv))
        // Decrypting with the JDK alone yields bytes that start with the gzip magic 0x1f 0x8b,
        // which shows the text is compressed first and then encrypted.
        val plain = Cipher.getInstance("AES/CTR/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.decode(key, 0), "AES"), IvParameterSpec(Base64.decode(iv, 0)))
            doFinal(sealed)
        }
        assertArrayEquals(byteArrayOf(0x1f, 0x8b.toByte()), plain.copyOf(2))
        assertTrue(sealed.size < text.toByteArray().size)
        // A 10-byte key is not an AES key length, and compressAndEncrypt rejects it with
        // IllegalArgumentException.
        val shortKey = Base64.encodeToString(ByteArray(10), Base64.NO_WRAP)
        assertTrue(runCatching { CryptoUtils.compressAndEncrypt(text, shortKey, iv) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun appJson_stopTimeStatusAndCode() {
        val start = 1_700_000_000_000L
        // The extra "other" field checks that the logger rewrites only sessionInfo and keeps the
        // rest of the file.
        fun write(session: JSONObject) = logFile("app.json").apply { parentFile!!.mkdirs() }
            .writeText(JSONObject().put("sessionInfo", session).put("other", 1).toString())
        fun session() = JSONObject(logFile("app.json").readText()).getJSONObject("sessionInfo")
        val logger = AppLogger.getInstance(app)

        // 65 s after the recorded start, 50 s after success.
        write(JSONObject().put("boostStartTime", start).put("boostSuccessTime", start + 15_000)
            .put("elapsedRealtime", SystemClock.elapsedRealtime() - 65_000))
        // The stop time is boostStartTime plus the realtime elapsed since the recorded
        // elapsedRealtime. With 65 000 ms elapsed that gives start + 65 000, and boostDuration is
        // (start + 65 000 − (start + 15 000)) / 1000 = 50 seconds.
        logger.updateAppJsonStopTime()
        assertEquals(start + 65_000, session().getLong("boostStopTime"))
        assertEquals(50, session().getLong("boostDuration"))
        assertEquals(1, JSONObject(logFile("app.json").readText()).getInt("other"))

        // Success 65 s in is kept; success more than 3 minutes in falls back to the start.
        logger.updateAppJsonStatusInfo(true, 0)
        assertEquals(start + 65_000, session().getLong("boostSuccessTime"))
        assertEquals(0, session().getLong("boostDuration"))
        write(JSONObject().put("boostStartTime", start).put("elapsedRealtime", SystemClock.elapsedRealtime() - 200_000))
        // 200 s is past the 180 s limit, so boostSuccessTime falls back to boostStartTime. The
        // code passed in becomes errorCode.
        logger.updateAppJsonStatusInfo(true, 7)
        assertEquals(start, session().getLong("boostSuccessTime"))
        assertEquals(7, session().getInt("errorCode"))

        logger.updateAppJsonCode(1113)
        assertEquals(1113, session().getInt("errorCode"))

        // Without sessionInfo, or without a start time, the file is left as it was.
        logFile("app.json").writeText("""{"other":2}""")
        logger.updateAppJsonCode(1114)
        assertEquals("""{"other":2}""", logFile("app.json").readText())
        write(JSONObject().put("errorCode", 1))
        // This sessionInfo has no boostStartTime, so no stop time can be derived and none is
        // written.
        logger.updateAppJsonStopTime()
        assertFalse(session().has("boostStopTime"))
    }

    @Test
    fun coreJson_metricsMergeAndSummary() {
        logFile("core.json").apply { parentFile!!.mkdirs() }.writeText("""{"old":true}""")
        // init replaces whatever core.json held, which is why "old" is gone, and stores the
        // interval passed in as dataCollectionInterval.
        BoostLogger.getInstance().init(app, 5)
        fun core() = JSONObject(logFile("core.json").readText())
        assertFalse(core().has("old"))
        assertEquals(5, core().getJSONObject("performanceData").getInt("dataCollectionInterval"))

        fun path(protocol: String, ping: Int, loss: Int) =
            JSONObject().put("protocol", protocol).put("ping", ping).put("packetLoss", loss)
        // A tcp ping counts at 0.3 times its value: 200 → 60.
        ActionCallable(13, JSONObject().put("raw", path("udp", 100, 4)).put("boost", path("tcp", 200, 2))).invoke()
        ActionCallable(13, JSONObject().put("raw", path("udp", 100, 2)).put("boost", path("udp", 40, 0))).invoke()
        assertEquals(2, core().getJSONObject("performanceData").getJSONArray("boostPerformanceMetrics").length())

        // Kind 14 merges its top-level fields into core.json and writes performanceSummary. The
        // summary still comes from the two samples recorded earlier, even though the payload
        // carries an empty metrics array.
        ActionCallable(14, """{"totalUp":5,"performanceData":{"boostPerformanceMetrics":[]},"coreStatus":{"x":1}}""").invoke()

        val core = core()
        assertEquals(5, core.getInt("totalUp"))
        assertEquals(1, core.getJSONObject("coreStatus").getInt("x"))
        val summary = core.getJSONObject("performanceData").getJSONObject("performanceSummary")
        // Raw pings average (100 + 100) / 2 = 100. Boost pings average (60 + 40) / 2 = 50, giving
        // a 50 % improvement, and the loss averages of 3 raw and 1 boost give (3 − 1) / 3 = 66.7
        // %.
        assertEquals(100.0, summary.getDouble("avgRawPing"), 0.0)
        assertEquals(50.0, summary.getDouble("avgBoostPing"), 0.0)
        assertEquals(90.0, summary.getDouble("boostPingStabilityScore"), 0.0)
        assertEquals(50.0, summary.getDouble("avgPingImprovement"), 0.0)
        assertEquals(66.7, summary.getDouble("avgPacketLossReduction"), 0.0)
    }
}
