/*
 * Gathers static helpers used across the app: color and display-metric math, Flutter engine and
 * plugin wiring, HTTP status-line and TLS handshake parsing, a protobuf wire-format reader, and
 * bitmap loading for notification avatars. The avatar path starts at loadNotificationAvatar, which
 * sends a trimmed source to downloadBitmap, loadAssetBitmap or loadGalleryAvatar. The gallery
 * branch finds an entry in Flutter shared preferences with findGalleryAvatarSource, checks a
 * cached file with verifyFileMd5, and otherwise downloads to a temporary file before renaming it
 * into the cache. The protobuf helpers share one UJ object: readVarint32 writes its value to a,
 * readVarint64 writes to b, parsed values go to c, and d counts nesting depth, so each result must
 * be read before the next call overwrites it.
 */
package app.util

import P.L0_2
import P.p0_2
import P.q0_2
import P.r0_2
import P.s0_2
import P.t0_2
import P.v0_2
import P.y_2
import P3.d_2
import P3.e_2
import B9.J0_2
import B9.P2_2
import B9.X_2
import B9.z_2
import app.boost.GalleryEntry
import g8.c_2
import com.google.android.gms.internal.ads.UJ
import com.google.android.gms.internal.ads.pe
import com.google.crypto.tink.shaded.protobuf.B_2
import com.google.crypto.tink.shaded.protobuf.P_2
import com.google.crypto.tink.shaded.protobuf.Y_2
import com.google.crypto.tink.shaded.protobuf.b0_2
import com.google.crypto.tink.shaded.protobuf.h_2
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.text.TextUtils
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.browser.customtabs.CustomTabsClient
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.Callable
import java.util.regex.Pattern
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import q5.u0
import u9.b_2
import F7.f_2
import R5.r_2
import Z3.s_2
import D2.n_2
import D2.E0_2
import d9.w_2
import kotlin.math.pow

/**
 * Carries the instance method enqueue and, in its companion, stateless helpers. enqueue casts this
 * to q1.k, so it only works on instances of that type and throws ClassCastException otherwise.
 */
abstract class AppUtil {

    /**
     * Wraps the one request in a list and builds a q1.e_2 continuation from the work manager and
     * that list. If the continuation's e flag is clear, a z1.d_2 runnable built from it is handed
     * to workManager.d.t. If the flag is set, nothing is scheduled and only the ids in
     * continuation.c are logged.
     */
    fun enqueue(request: p1.n_2) {
        val requests = Collections.singletonList(request)
        val workManager = this as q1.k
        // Collections.singletonList always holds exactly one element, so this branch never throws
        // here. It keeps the rule that a continuation needs at least one request.
        if (requests.isEmpty()) {
            throw IllegalArgumentException("enqueue needs at least one WorkRequest.")
        }
        val continuation = q1.e_2(workManager, requests)
        // A set e flag is treated as work that is already enqueued, so a second enqueue of the
        // same continuation only writes a log line.
        if (!continuation.e) {
            val enqueueRunnable = z1.d_2(continuation)
            workManager.d.t(enqueueRunnable)
        } else {
            p1.m_2.g().j(
                q1.e_2.f,
                "Already enqueued work ids (" + TextUtils.join(", ", continuation.c) + ")"
            )
        }
    }

    companion object {
        /**
         * Resolves attr through u0.L, using the view's context and its class's canonical name. A
         * non-zero resourceId means the value refers to a color resource, which is read from the
         * context. Otherwise the raw data field already holds the color int and is returned
         * unchanged.
         */
        fun resolveViewColor(attr: Int, view: View): Int {
            val ctx = view.context
            val value = u0.L(ctx, view.javaClass.canonicalName, attr)
            if (value.resourceId != 0) {
                return ctx.getColor(value.resourceId)
            }
            return value.data
        }

        /**
         * Uses the same resolution as resolveViewColor but needs no view. When u0.J returns null
         * for the attribute, the caller's default is returned instead.
         */
        fun resolveColorAttrOrDefault(ctx: Context, attr: Int, default: Int): Int {
            return u0.J(ctx, attr)?.run {
                if (resourceId != 0) ctx.getColor(resourceId) else data
            } ?: default
        }

        /**
         * Builds the candidate packages from Y1.c_2.a plus any extra set in options.c, seals the
         * list, and lets CustomTabsClient choose one. The result is null when none of the
         * candidates qualifies.
         */
        fun getCustomTabsPackageName(
            context: Context,
            needsToBeExternal: Boolean,
            options: Y1.d_2
        ): String? {
            // The candidate list comes from createSmallList and passes through finishOrEmpty
            // before use, so an empty candidate set reaches the library as the shared empty
            // instance.
            val packages = createSmallList<String>()
            packages.addAll(Y1.c_2.a as Collection<String>)
            val extraPackages = options.c as Set<String>?
            if (extraPackages != null) {
                packages.addAll(extraPackages)
            }
            // needsToBeExternal is passed through unchanged to the library's selection.
            return CustomTabsClient.getPackageName(
                context,
                finishOrEmpty(packages),
                needsToBeExternal
            )
        }

        /**
         * Creates a t.h_2 holder and a t.k future that reference each other, then lets the task
         * work on the holder through task.t. An exception thrown synchronously by task.t goes to
         * future.d.l and does not propagate, so the caller always gets the future back.
         */
        fun runCallbackSafely(task: t.i_2): t.k {
            val requestBuilder = t.h_2()
            requestBuilder.c = t.l_2()

            val future = t.k(
                requestBuilder
            )
            // The holder must point at the future before task.t runs, because the task reaches the
            // future only through the holder.
            requestBuilder.b = future
            // The tag defaults to the task's own class. A non-null class returned by task.t
            // replaces it below.
            requestBuilder.a = task::class.java

            try {
                val newTaskClass = task.t(requestBuilder)
                if (newTaskClass != null) {
                    requestBuilder.a = newTaskClass
                }
            } catch (e: Exception) {
                future.d.l(e)
            }
            return future
        }

        /**
         * Opens the private preferences file that setProxyRetention reads and compares against. It
         * falls back to the given context when applicationContext is null.
         */
        fun getFirebaseMessagingPrefs(context: Context): SharedPreferences {
            val ctx = context.applicationContext ?: context
            return ctx.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
        }

        /**
         * On API 31 (S) and later, copies the platform RoundedCorner at position into a y_2 of
         * position, radius and center. It returns null on older releases or when the display
         * reports no corner at that position.
         */
        fun getRoundedCornerInfo(display: Display, position: Int): y_2? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val rc = display.getRoundedCorner(position)
                if (rc != null) {
                    // Positions 0 through 3 are mapped one to one. Any other reported value throws
                    // IllegalArgumentException and is never passed into y_2.
                    val cornerPosition = when (val rcPosition = rc.position) {
                        0 -> 0
                        1 -> 1
                        2 -> 2
                        3 -> 3
                        else -> throw IllegalArgumentException("Invalid position: $rcPosition")
                    }
                    return y_2(cornerPosition, rc.radius, rc.center)
                }
            }
            return null
        }

        /**
         * Determines if the Color represented by the `@ColorInt int` is considered a 'dark'
         * Color based the luminance of the Color.
         *
         * @param color the `@ColorInt int` to evaluate the luminance of
         * @return true if the color is determined to be 'dark', false if the color
         * is determined to be 'light'
         */
        fun isDarkColor(color: Int): Boolean {
            // If we don't have a viable color to test, then return false
            if (color == 0) {
                return false
            }

            // The three-element XYZ scratch array is cached per thread in H.a_2.a. Repeated calls
            // on one thread reuse it, and calls on different threads never share it.
            val internalXyzValues = H.a_2.a as ThreadLocal<DoubleArray?>
            var xyz: DoubleArray? = internalXyzValues.get()
            if (xyz == null) {
                xyz = DoubleArray(3)
                internalXyzValues.set(xyz)
            }
            val r = Color.red(color).toDouble()
            val g = Color.green(color).toDouble()
            val b = Color.blue(color).toDouble()
            require(xyz.size == 3) { "outXyz must have a length of 3." }
            // Channels are scaled from 0..255 into 0..1 before linearization. For example, a red
            // channel of 128 becomes about 0.502.
            val sr = r / 255.0
            val sg = g / 255.0
            val sb = b / 255.0

            // sRGB linearization: inputs below 0.04045 are divided by 12.92, and larger ones use
            // the 2.4 power curve. For example, 0.502 becomes ((0.502 + 0.055) / 1.055)^2.4, about
            // 0.216.
            val sX: Double =
                if (sr < 0.04045) sr / 12.92 else ((sr + 0.055) / 1.055).pow(2.4)
            val sY: Double =
                if (sg < 0.04045) sg / 12.92 else ((sg + 0.055) / 1.055).pow(2.4)
            val sZ: Double =
                if (sb < 0.04045) sb / 12.92 else ((sb + 0.055) / 1.055).pow(2.4)

            // And compute the XYZ components
            xyz[0] = 100 * (0.4124 * sX + 0.3576 * sY + 0.1805 * sZ)
            // The Y row gives relative luminance on a 0..100 scale. White (255, 255, 255) gives
            // 100, and mid gray (128, 128, 128) gives about 21.6. X and Z are still written to the
            // shared array but do not affect the result.
            xyz[1] = 100 * (0.2126 * sX + 0.7152 * sY + 0.0722 * sZ)
            xyz[2] = 100 * (0.0193 * sX + 0.1192 * sY + 0.9505 * sZ)

            return xyz[1] / 100 > 0.5
        }

        /**
         * A char counts when either the Java whitespace test or the Unicode space-separator test
         * accepts it. The no-break space U+00A0, which isWhitespace rejects, therefore also
         * counts.
         */
        fun isWhitespaceChar(c: Char): Boolean = Character.isWhitespace(c) || Character.isSpaceChar(c)

        /** Multiplies the alpha of [color] by [factor] and composites the result over [base]. */
        fun withAlphaFactor(base: Int, factor: Float, color: Int): Int =
            H.a_2.c(
                H.a_2.e(color, Math.round(Color.alpha(color) * factor)),
                base
            )

        /**
         * Increments the nesting depth in registry.d and throws once it reaches 100. It then has
         * the P_2 schema's E parse the message up to endGroup, restores the depth, and leaves the
         * parsed message in registry.c. The returned value is the position where E stopped.
         */
        @Throws(B_2::class)
        fun <T> parseMessageWithDepth(
            targetMessage: T,
            schema: Y_2<T>,
            data: ByteArray,
            position: Int,
            limit: Int,
            endGroup: Int,
            registry: UJ
        ): Int {
            val protobufSchema = schema as P_2<T>
            registry.d += 1
            // Starting from d = 0, depth 99 is still allowed and the call that raises d to 100
            // throws.
            if (registry.d >= 100) {
                throw B_2(
                    "Protocol message had too many levels of nesting.  " +
                            "May be malicious.  Use setRecursionLimit() to increase the " +
                            "recursion depth limit."
                )
            }
            val endPosition: Int = protobufSchema.E(
                targetMessage,
                data,
                position,
                limit,
                endGroup,
                registry
            )
            registry.d -= 1
            registry.c = targetMessage
            return endPosition
        }

        /**
         * The first byte holds the length when it is non-negative, which covers lengths 0 to 127.
         * Otherwise readRawVarint32Slow decodes the longer form into registry.a. For example, at
         * position 10 with byte 0x05 the header ends at 11, the message spans 11 to 16, and 16 is
         * returned.
         */
        @Throws(B_2::class)
        fun <T> parseLengthPrefixedMessage(
            messageInfo: T,
            schema: Y_2<T>,
            data: ByteArray,
            position: Int,
            limit: Int,
            registry: UJ
        ): Int {
            var headerPosition: Int = position
            val lengthOrFlag: Int = data[headerPosition++].toInt()
            val bytesRemaining: Int =
                if (lengthOrFlag < 0) {
                    headerPosition = readRawVarint32Slow(
                        lengthOrFlag,
                        headerPosition,
                        registry,
                        data
                    )
                    // registry.a must be read right after readRawVarint32Slow, before any other
                    // call overwrites it.
                    registry.a
                } else {
                    lengthOrFlag
                }
            // Negative lengths, which come from varints with bit 31 set, and lengths running past
            // limit throw B_2.g() before the depth is touched or anything is parsed.
            if (bytesRemaining < 0 || bytesRemaining > limit - headerPosition) {
                throw B_2.g()
            }
            // The depth check follows the length check, so a bad length never changes registry.d.
            registry.d += 1
            if (registry.d >= 100) {
                throw B_2(
                    "Protocol message had too many levels of nesting.  " +
                            "May be malicious.  Use setRecursionLimit() to increase the " +
                            "recursion depth limit."
                )
            }
            // The returned end comes from the declared length, not from what schema.h consumed, so
            // the caller always resumes exactly after the declared bytes.
            val endPosition = headerPosition + bytesRemaining
            schema.h(
                messageInfo,
                data,
                headerPosition,
                endPosition,
                registry
            )
            registry.d -= 1
            registry.c = messageInfo
            return endPosition
        }

        /**
         * Accepts "HTTP/1.0" or "HTTP/1.1" followed by a space and a three-digit code, or "ICY "
         * followed by a code, which is treated as HTTP/1.0. For example, "HTTP/1.1 404 Not Found"
         * gives HTTP_1_1, 404 and "Not Found", while "ICY 200" gives HTTP_1_0, 200 and an empty
         * message.
         */
        @Throws(ProtocolException::class)
        fun parseStatusLine(statusLine: String): D4.a_2 {
            // H T T P / 1 . 1   2 0 0   O K
            // 0 1 2 3 4 5 6 7 8 9 10 11 12...
            // I C Y   2 0 0   O K
            // 0 1 2 3 4 5 6 7 8 9...
            val version: w_2
            val codeStart: Int
            if (statusLine.startsWith("HTTP/1.")) {
                if (statusLine.length < 9 || statusLine[8] != ' ') { // a minimum status line is HTTP/1.x xxx
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                // Index 7 holds the minor version digit. Any value other than 0 or 1 throws
                // ProtocolException.
                val httpMinorVersion = statusLine[7].code - '0'.code
                codeStart = 9
                version =
                    when (httpMinorVersion) {
                        0 -> w_2.HTTP_1_0
                        1 -> w_2.HTTP_1_1
                        else -> throw ProtocolException("Unexpected status line: $statusLine")
                    }
            } else if (statusLine.startsWith("ICY ")) {
                // Shoutcast uses ICY instead of "HTTP/1.0".
                version = w_2.HTTP_1_0
                codeStart = 4
            } else {
                throw ProtocolException("Unexpected status line: $statusLine")
            }

            // There must be at least three characters from codeStart to hold the status code.
            if (statusLine.length < codeStart + 3) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            val code: Int
            try {
                // Text that does not parse as an integer turns into ProtocolException here, so
                // callers see only one exception type.
                code = statusLine.substring(codeStart, codeStart + 3).toInt()
            } catch (_: NumberFormatException) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }

            val message =
                if (statusLine.length > codeStart + 3) {
                    // After the code, the line must either end or continue with a space. "HTTP/1.1
                    // 2000" fails this check.
                    if (statusLine[codeStart + 3] != ' ') {
                        throw ProtocolException("Unexpected status line: $statusLine")
                    }
                    statusLine.substring(
                        codeStart + 4,
                    ) // Message is empty or has content.
                } else {
                    ""
                }
            return D4.a_2(version, code, message)
        }

        @Throws(IOException::class)
        fun readMetadataTable(buffer: MappedByteBuffer): o0.b_2 {
            // Position and order changes happen on the duplicate, so the caller's buffer position
            // and order stay unchanged.
            val input = buffer.duplicate()
            input.order(ByteOrder.BIG_ENDIAN)

            // Skips a 4-byte leading field. Then an unsigned 16-bit table count is read, followed
            // by a 6-byte skip, before the 16-byte table records begin.
            input.position(input.position() + 4)

            // Masking with 0xffff reads the short as unsigned, so counts above 32767 are not
            // negative. Any count above 100 is rejected.
            val mapCount = input.short.toInt() and 0xffff
            if (mapCount > 100) {
                throw IOException("Cannot read metadata.")
            }

            input.position(input.position() + 6)

            var recordOffset = -1L
            for (i in 0 until mapCount) {
                // Each table record is 16 bytes: tag, checksum, offset and length. Only tag and
                // offset are kept, and the scan stops at the first tag match.
                val tag = input.int
                input.position(input.position() + 4) // Skip checksum
                // Offsets are unsigned 32-bit values, widened to Long so large values stay
                // positive.
                val offset = input.int.toLong() and 0xffffffffL
                input.position(input.position() + 4) // Skip length

                if (1835365473 == tag) {
                    recordOffset = offset
                    break
                }
            }
            if (recordOffset != -1L) {
                // The skip is relative to the current position, which moves the buffer to the
                // absolute recordOffset. The next 12 bytes are skipped before the entry count is
                // read.
                val skip = (recordOffset - input.position()).toInt()
                input.position(input.position() + skip)
                input.position(input.position() + 12)
                val recordCount = input.int.toLong() and 0xffffffffL

                var pos: Int
                for (i in 0 until recordCount) {
                    val tag = input.int
                    val offset = input.int.toLong() and 0xffffffffL
                    input.int // Skip length
                    // Each entry is 12 bytes: tag, offset and length. Either of the two accepted
                    // tags ends the search at the first match.
                    if (1164798569 == tag || 1701669481 == tag) {
                        // Entry offsets are relative to recordOffset, the start of the matched
                        // table.
                        input.position((offset + recordOffset).toInt())

                        val metadata = o0.b_2()
                        // From this point the data is read little-endian. The absolute getInt and
                        // getShort calls do not move the position.
                        input.order(ByteOrder.LITTLE_ENDIAN)
                        // metadata.c is the entry start plus the unsigned offset stored there.
                        // metadata.d is that position minus the signed int stored at it.
                        // metadata.e is the short at metadata.d.
                        val subIndex: Int = input.getInt(input.position())
                        pos = input.position() + subIndex

                        metadata.f = input
                        metadata.c = pos
                        val vtable = pos - input.getInt(pos)

                        metadata.d = vtable
                        metadata.e = (metadata.f as ByteBuffer).getShort(vtable).toInt()

                        return metadata
                    }
                }
            }
            // The same exception covers a missing table tag, a missing entry tag and a zero entry
            // count.
            throw IOException("Cannot read metadata.")
        }

        /**
         * Calls GeneratedPluginRegistrant.registerWith through reflection, so a missing class or
         * method only logs two errors instead of throwing. An exception thrown inside registerWith
         * arrives wrapped in InvocationTargetException and is logged the same way.
         */
        fun registerGeneratedPlugins(flutterEngine: FlutterEngine) {
            try {
                val registrationMethod = GeneratedPluginRegistrant::class.java.getDeclaredMethod(
                    "registerWith",
                    FlutterEngine::class.java
                )
                registrationMethod.invoke(null, flutterEngine)
            } catch (e: Exception) {
                Log.e(
                    "GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine ($flutterEngine) " +
                            "but could not find or invoke the GeneratedPluginRegistrant."
                )
                Log.e("GeneratedPluginsRegister", "Received exception while registering", e)
            }
        }

        fun setProxyRetention(
            context: Context,
            rpc: n_2,
            enable: Boolean
        ) {
            // Below Android 10 (Q) the call does nothing and stores nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return
            }

            val preferences = getFirebaseMessagingPrefs(context)
            // Both conditions are needed. A missing key means the value was never stored, even
            // when enable is false, which the getBoolean default would otherwise match.
            if (preferences.contains("proxy_retention") &&
                preferences.getBoolean("proxy_retention", false) == enable) {
                return
            }

            // rpc.e must be an h3.b_2, or the cast throws ClassCastException.
            val rpcClient = rpc.e as h3.b_2
            var task: s_2
            // Only when rpcClient.c.b() reaches this threshold is the flag sent as a bundle.
            // Otherwise a task already failed with SERVICE_NOT_AVAILABLE is used.
            if (rpcClient.c.b() >= 241100000) {
                val bundle = Bundle()
                bundle.putBoolean("proxy_retention", enable)
                val messenger = h3.m_2.c(rpcClient.b)
                // Request ids come from messenger.a, incremented under the messenger's lock so
                // concurrent callers never share an id.
                val requestId = synchronized(messenger) { messenger.a++ }
                task = messenger.d(h3.l_2(requestId, 4, bundle, 0))
            } else {
                task =
                    l9.l_2.y(IOException("SERVICE_NOT_AVAILABLE"))
            }

            // The same J0_2 and P2_2 handlers are attached whether the task was sent or created
            // already failed.
            task.d(
                J0_2(1),
                P2_2(context, enable, 3)
            )
        }

        /**
         * Registers three HttpAuthHandler channels: useHttpAuthUsernamePassword, cancel and
         * proceed. Each gets a Z7.B_2 built from api with selector 0, 1 or 2, all sharing one
         * codec. When api is null, w receives null for every channel instead of a handler.
         */
        fun setUpHttpAuthHandler(
            binaryMessenger: f_2,
            api: Z7.i_2?
        ) {
            val registrar = api?.a
            // The codec comes from the registrar's g() when api and its registrar exist. Otherwise
            // T7.s_2(2) is used.
            val codec: F7.n_2 = if (registrar != null) registrar.g() else T7.s_2(2)
            w1.g_2(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.useHttpAuthUsernamePassword",
                codec,
                (null)
            ).w(
                if (api != null)
                    Z7.B_2(api, 0)
                else
                    null
            )
            w1.g_2(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.cancel",
                codec,
                (null)
            ).w(
                if (api != null)
                    Z7.B_2(api, 1)
                else
                    null
            )
            w1.g_2(
                binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.proceed",
                codec,
                (null)
            ).w(
                if (api != null)
                    Z7.B_2(api, 2)
                else
                    null
            )
        }

        /**
         * Searches depth-first: a view is tested before its children, and children are visited in
         * index order. The first match returns true. A null view, or a tree with no match, returns
         * false.
         */
        fun findViewRecursive(view: View?, predicate: a8.c_2): Boolean {
            if (view == null) return false
            if (predicate.a(view)) return true
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    if (findViewRecursive(view.getChildAt(i), predicate)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Build an error details list from a throwable.
         *
         * @param throwable Throwable to get the details of the current error from.
         * @return A list of error details containing:
         *         1. Exception description.
         *         2. Exception class simple name.
         *         3. The cause and the stack trace string.
         */
        fun buildErrorDetails(throwable: Throwable): ArrayList<String> {
            // When there is no cause, the third entry reads "Cause: null".
            return arrayListOf(
                throwable.toString(),
                throwable.javaClass.simpleName,
                "Cause: ${throwable.cause}, Stacktrace: ${Log.getStackTraceString(throwable)}"
            )
        }

        /**
         * Gets the interstitial preloader, or `null` if it is not available.
         *
         * @return the preloader on success or `null` if it doesn't find the preloader.
         */
        fun getInterstitialPreloader(): E0_2? {
            // Asks D2.J0_2.e() for the INTERSTITIAL preloader. When none is registered it logs
            // through I2.k.f and returns null.
            val preloader = D2.J0_2.e().d(x2.b_2.INTERSTITIAL) as E0_2?
            if (preloader == null) {
                I2.k.f(
                    "Failed to get a preloader. Call MobileAds.initialize() " +
                            "prior to calling preload APIs."
                )
            }
            return preloader
        }

        /**
         * Returns contract unchanged when it is already an e_2 or a d_2. Otherwise it wraps
         * Serializable contracts in d_2 and all others in e_2.
         */
        fun <TYPE> ensureSerializable(contract: P3.c_2<TYPE>): P3.c_2<TYPE> {
            if (contract !is e_2<*>) {
                return if (contract is d_2<*>) contract
                else if (contract is Serializable) d_2(contract)
                else e_2(contract)
            }
            return contract
        }

        fun bytesRegionEquals(
            a: ByteArray,
            aOffset: Int,
            b: ByteArray,
            bOffset: Int,
            byteCount: Int
        ): Boolean {
            // Stops at the first differing byte. A byteCount of 0 returns true without touching
            // either array, and an index past either array throws ArrayIndexOutOfBoundsException.
            for (i in 0 until byteCount) {
                if (a[i + aOffset] != b[i + bOffset]) {
                    return false
                }
            }
            return true
        }

        /**
         * Runs the task with disk reads and writes permitted on the calling thread. The inner
         * finally restores the original policy even when the task throws.
         */
        fun runWithLaxStrictMode(context: Context, task: Callable<*>): Any? {
            var taskResult: Any? = null
            try {
                val original = StrictMode.getThreadPolicy()
                try {
                    // Temporarily allow disk reads and writes while the task runs.
                    StrictMode.setThreadPolicy(
                        StrictMode.ThreadPolicy.Builder(original)
                            .permitDiskReads()
                            .permitDiskWrites()
                            .build()
                    )
                    taskResult = task.call()
                } finally {
                    StrictMode.setThreadPolicy(original)
                }
            } catch (e: Throwable) {
                // Every Throwable, including ones from task.call, is logged, then reported through
                // pe.a(context).e under the StrictModeUtil label. The result is then null.
                I2.k.d("Unexpected exception.", e)
                pe.a(context).e("StrictModeUtil.runWithLaxStrictMode", e)
            }
            return taskResult
        }

        /**
         * Marks the list builder read-only and returns it, or the shared empty list
         * when it has no elements.
         */
        @Suppress("UNCHECKED_CAST")
        fun <E> finishOrEmpty(list: c_2<E>): c_2<E> {
            list.o()
            list.e = true
            // The builder is sealed even when the shared c_2.f is returned in its place.
            return if (list.d > 0) list else c_2.f as c_2<E>
        }

        /**
         * Throws a NullPointerException for the first null element among the
         * first [count] elements of [elements].
         */
        fun checkElementsNotNull(count: Int, elements: Array<Any?>) {
            for (i in 0 until count) {
                if (elements[i] == null) {
                    // Only the first count entries are checked. A count larger than the array
                    // throws ArrayIndexOutOfBoundsException once the index passes the end.
                    throw NullPointerException("at index $i")
                }
            }
        }

        /** Update the display metrics for the given engine to reflect the maximum window metrics.  */
        fun updateDisplayMetricsForEngine(context: Context, engine: a8.b_2) {
            // Nothing happens when the context chain contains no Activity.
            val activity = findActivity(context)
            if (activity != null) {
                val sdkInt = Build.VERSION.SDK_INT
                // API 30 and later use maximumWindowMetrics bounds. Earlier releases use the
                // default display's real size, which gives a rectangle starting at the origin.
                val bounds: Rect = if (sdkInt >= 30) {
                    activity.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
                } else {
                    val windowManager =
                        activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val display = windowManager.defaultDisplay
                    val point = Point()
                    display.getRealSize(point)
                    Rect(0, 0, point.x, point.y)
                }
                val windowInsets: L0_2 = if (sdkInt >= 30) {
                    if (sdkInt < 30) {
                        throw Exception("Incompatible SDK version")
                    }
                    n1.a_2.a.a(activity)
                } else {
                    (when {
                        sdkInt >= 36 -> v0_2()
                        sdkInt >= 35 -> P.u0()
                        sdkInt >= 34 -> t0_2()
                        sdkInt >= 31 -> s0_2()
                        sdkInt >= 30 -> r0_2()
                        sdkInt >= 29 -> q0_2()
                        else -> p0_2()
                    }).b()
                }
                val left = bounds.left
                val top = bounds.top
                val right = bounds.right
                val bottom = bounds.bottom
                // Bounds are validated before their size is taken. For example, a 1080x2400 screen
                // gives width 1080 and height 2400.
                if (left > right) {
                    throw IllegalArgumentException(
                        "Left must be less than or equal to right, left: $left, right: $right"
                    )
                }
                if (top > bottom) {
                    throw IllegalArgumentException(
                        "top must be less than or equal to bottom, top: $top, bottom: $bottom"
                    )
                }
                // Width and height are passed as floats, together with the context's display
                // density.
                val width = Rect(left, top, right, bottom).width().toFloat()
                val height = Rect(left, top, right, bottom).height().toFloat()
                (engine as FlutterEngine).a_4.updateDisplayMetrics(
                    0, // Flutter will assume a view ID of 0.
                    width,
                    height,
                    context.resources.displayMetrics.density
                )
            }
        }

        /**
         * Throws a NullPointerException for the first null element among the
         * first [count] elements of [elements].
         */
        fun requireNonNullElements(count: Int, elements: Array<Any?>) {
            for (i in 0 until count) {
                if (elements[i] == null) {
                    // Same check as checkElementsNotNull, reporting the index of the first null
                    // entry.
                    throw NullPointerException("at index $i")
                }
            }
        }

        /**
         * Throws NullPointerException carrying the given message, and returns nothing for callers
         * to chain.
         */
        fun checkNotNull(o: Any?, message: String) {
            if (o == null) {
                throw NullPointerException(message)
            }
        }

        /** Requires that `offset + byteCount <= size`.  */
        fun checkOffsetAndCount(
            arrayLength: Long,
            offset: Long,
            byteCount: Long
        ) {
            // offset or byteCount is negative exactly when either value is, because the sign bit
            // survives the OR. Comparing arrayLength - offset against byteCount avoids overflowing
            // offset + byteCount. For example, size 10 with offset 4 passes for count 6 and throws
            // for count 7.
            if ((offset or byteCount) < 0L || offset > arrayLength || arrayLength - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException(
                    ("size=$arrayLength offset=$offset byteCount=$byteCount")
                )
            }
        }

        /**
         * Accepts 2 through 36 inclusive, the range Character.digit supports. The message renders
         * the range as "2..36".
         */
        fun checkRadix(radix: Int) {
            require(radix >= 2 && radix <= 36) {
                ("radix $radix was not in valid range ${2..36}")
            }
        }

        /**
         * Builds an h5.a_2 component for T5.a_2 with d set to 1. Its h factory is an X_2 wrapping
         * a T5.a_2 created once from name and versionName.
         */
        fun createTokenComponent(name: String, versionName: String): h5.a_2<*> {
            val component = T5.a_2(name, versionName)
            val builder = h5.a_2.b(T5.a_2::class.java)
            builder.d = 1
            builder.h = X_2(component)
            return builder.e()
        }

        /**
         * Returns a new c_2 built with argument 10. It is mutable until finishOrEmpty seals it.
         */
        fun <E> createSmallList(): c_2<E> {
            return c_2(10)
        }

        /**
         * Reads two characters per byte, high nibble first. Upper- and lowercase digits are both
         * accepted because Character.digit handles both. An empty string gives an empty array.
         */
        fun hexToBytes(hex: String): ByteArray {
            require(hex.length % 2 == 0) { "Expected a string of even length" }
            val bytes = ByteArray(hex.length / 2)
            for (i in bytes.indices) {
                val high: Int = Character.digit(hex[2 * i], 16)
                val low: Int = Character.digit(hex[2 * i + 1], 16)
                require(!(high == -1 || low == -1)) { "input is not hexadecimal" }
                // The sum lies in 0..255, and toByte wraps values above 127. For example, "ff"
                // becomes -1 and "0a" becomes 10.
                bytes[i] = ((high shl 4) + low).toByte()
            }
            return bytes
        }

        /**
         * Reads a length-prefixed field (bytes type) from [data] starting at [position].
         * Puts the decoded bytes into [registry] and returns the new position after the field.
         */
        @Throws(B_2::class)
        fun parseBytesField(
            data: ByteArray,
            position: Int,
            registry: UJ
        ): Int {
            // length is the position just past the varint prefix, and dataLength is the decoded
            // size. For example, bytes 03 'a' 'b' 'c' at position 0 give length 1 and dataLength
            // 3, and 4 is returned.
            var position = position
            val length: Int = readVarint32(data, position, registry)
            val dataLength: Int = registry.a
            // A negative size throws B_2.e(). A size beyond the rest of the array throws B_2.g().
            // The check uses data.size, not a caller limit.
            if (dataLength < 0) {
                throw B_2.e()
            } else if (dataLength > data.size - length) {
                throw B_2.g()
            } else if (dataLength == 0) {
                // An empty field reuses the shared h_2.d. Otherwise h_2.c builds the value from
                // the dataLength bytes after the prefix.
                registry.c = h_2.d
                position = length
            } else {
                registry.c = h_2.c(data, length, dataLength)
                position = length + dataLength
            }
            return position
        }

        /**
         * The byte at position is the least significant. For example, 01 00 00 00 gives 1 and FF
         * FF FF FF gives -1. Masking each byte with 0xff stops sign extension from smearing into
         * higher bits.
         */
        fun readLittleEndianInt(position: Int, data: ByteArray): Int {
            return ((data[position].toInt() and 0xff)
                    or ((data[position + 1].toInt() and 0xff) shl 8) or ((data[position + 2].toInt() and 0xff) shl 16) or ((data[position + 3].toInt() and 0xff) shl 24))
        }

        /**
         * The eight-byte version of readLittleEndianInt. Each byte is widened to Long and masked
         * before shifting, so a negative byte cannot set the upper 56 bits.
         */
        fun readLittleEndianLong(position: Int, data: ByteArray): Long {
            return ((data[position].toInt() and 0xff).toLong()
                    or ((data[position + 1].toLong() and 0xffL) shl 8) or ((data[position + 2].toLong() and 0xffL) shl 16) or ((data[position + 3].toLong() and 0xffL) shl 24) or ((data[position + 4].toLong() and 0xffL) shl 32) or ((data[position + 5].toLong() and 0xffL) shl 40) or ((data[position + 6].toLong() and 0xffL) shl 48) or ((data[position + 7].toLong() and 0xffL) shl 56))
        }

        /**
         * Parses consecutive length-prefixed messages with the same [tag] and adds them to [target].
         */
        @Throws(B_2::class)
        fun <T> parseRepeatedMessage(
            schema: Y_2<T>,
            tag: Int,
            data: ByteArray,
            position: Int,
            limit: Int,
            target: com.google.crypto.tink.shaded.protobuf.y_2<T>,
            registry: UJ
        ): Int {
            // Parses the first element at position, then keeps reading tags. Each matching tag
            // starts another element, and schema.a is applied to each message before it is added
            // to target. The loop stops at limit or at the first different tag.
            val messageInfo = schema.c()
            var position: Int =
                parseLengthPrefixedMessage(
                    messageInfo,
                    schema,
                    data,
                    position,
                    limit,
                    registry
                )
            schema.a(messageInfo)
            registry.c = messageInfo
            target.add(messageInfo)
            while (position < limit) {
                // listTag holds the position just after the tag, not the tag itself. The tag value
                // is in registry.a.
                val listTag: Int = readVarint32(data, position, registry)
                // On a different tag, position still points before that tag, so the caller reads
                // it again.
                if (tag != registry.a) {
                    break
                }
                val iMessageInfo = schema.c()
                position =
                    parseLengthPrefixedMessage(
                        iMessageInfo,
                        schema,
                        data,
                        listTag,
                        limit,
                        registry
                    )
                schema.a(iMessageInfo)
                registry.c = iMessageInfo
                target.add(iMessageInfo)
            }
            return position
        }

        @Throws(B_2::class)
        fun parseUnknownField(
            tag: Int,
            data: ByteArray,
            position: Int,
            limit: Int,
            unknownFieldData: b0_2,
            registry: UJ
        ): Int {
            // Field number zero, meaning tag >> 3 equals 0, is invalid and throws B_2.a().
            if (tag ushr 3 == 0) {
                throw B_2.a()
            }
            // Dispatches on the protobuf wire type in the low three bits: 0 varint, 1 fixed64, 2
            // length-delimited, 3 start group and 5 fixed32. An end-group tag (4) or the values 6
            // and 7 throw B_2.a().
            return when (tag and 7) {
                0 -> {
                    val newPosition = readVarint64(data, position, registry)
                    // The 64-bit value comes from registry.b, where readVarint64 left it.
                    unknownFieldData.d(tag, registry.b)
                    newPosition
                }

                1 -> {
                    unknownFieldData.d(tag, readLittleEndianLong(position, data))
                    position + 8
                }

                2 -> {
                    // Uses the same bounds rules as parseBytesField: a negative size or a size
                    // past the array end throws.
                    val length: Int = readVarint32(data, position, registry)
                    val dataLength: Int = registry.a

                    if (dataLength < 0) {
                        throw B_2.e()
                    } else if (dataLength > data.size - length) {
                        throw B_2.g()
                    } else if (dataLength == 0) {
                        unknownFieldData.d(tag, h_2.d)
                    } else {
                        unknownFieldData.d(tag, h_2.c(data, length, dataLength))
                    }
                    length + dataLength
                }

                3 -> {
                    val childUnknownFields = b0_2.c()
                    // The end-group tag keeps the field number and sets wire type 4. For example,
                    // start tag 0x0B (field 1, type 3) expects 0x0C.
                    val endGroup = (tag and 7.inv()) or 4
                    var pos = position
                    // Each nested group raises the depth, sharing the 100-level limit with the
                    // message parsers.
                    registry.d++
                    if (registry.d >= 100) {
                        throw B_2(
                            "Protocol message had too many levels of nesting.  " +
                                    "May be malicious.  Use setRecursionLimit() to increase the " +
                                    "recursion depth limit."
                        )
                    }
                    var subTag = 0
                    while (pos < limit) {
                        pos = readVarint32(data, pos, registry)
                        subTag = registry.a
                        if (subTag == endGroup) {
                            break
                        }
                        pos = parseUnknownField(
                            subTag, data, pos, limit, childUnknownFields, registry
                        )
                    }
                    registry.d--
                    if (pos > limit || subTag != endGroup) {
                        throw B_2.f()
                    }
                    unknownFieldData.d(tag, childUnknownFields)
                    pos
                }

                5 -> {
                    // Fixed32 values are read little-endian, and the position advances by exactly
                    // 4.
                    unknownFieldData.d(tag, readLittleEndianInt(position, data))
                    position + 4
                }

                else -> throw B_2.a()
            }
        }

        /**
         * Continues a varint whose first byte, oneByte, had its high bit set. Each later byte adds
         * 7 bits, low groups first. For example, 0xAC then 0x02 gives 0x2C | (2 << 7) = 300. After
         * the fifth byte, remaining continuation bytes are consumed and bits above 32 are dropped.
         */
        fun readRawVarint32Slow(
            oneByte: Int, position: Int, registry: UJ, data: ByteArray
        ): Int {
            var position: Int = position
            var x: Int = oneByte and 0x7F
            var y: Int
            if ((data[position++].also { y = it.toInt() }) >= 0) {
                // A final byte is non-negative, so it is OR-ed in without masking.
                registry.a = (x or (y shl 7))
                return position
            }

            x = x or ((y and 0x7F) shl 7)
            if ((data[position++].also { y = it.toInt() }) >= 0) {
                registry.a = (x or (y shl 14))
                return position
            }

            x = x or ((y and 0x7F) shl 14)
            if ((data[position++].also { y = it.toInt() }) >= 0) {
                registry.a = (x or (y shl 21))
                return position
            }

            x = x or ((y and 0x7F) shl 21)
            if ((data[position++].also { y = it.toInt() }) >= 0) {
                registry.a = (x or (y shl 28))
                return position
            }

            x = x or ((y and 0x7F) shl 28)
            // Long varints, such as ten-byte encodings of negative values, are consumed until a
            // byte without the high bit. The kept value is the low 32 bits.
            while (data[position++] < 0) {
                // Skip the remaining bytes of an oversized varint.
            }
            registry.a = x

            return position
        }

        /**
         * Read a raw Varint from the stream.  If larger than 32 bits, discard the upper bits.
         */
        fun readVarint32(
            data: ByteArray,
            position: Int,
            registry: UJ
        ): Int {
            var position = position
            var x: Int
            // Fast path: a non-negative first byte is the whole value, 0 to 127, in one byte.
            if ((data[position++].also { x = it.toInt() }) >= 0) {
                registry.a = x
                return position
            }
            return readRawVarint32Slow(
                x,
                position,
                registry,
                data
            )
        }

        /**
         * Reads an unpacked repeated 32-bit varint field. The first value sits at position, and
         * further values are appended through list.b while the following tag equals tag. It stops
         * before the first different tag.
         */
        fun parseRepeatedVarint32(
            tag: Int,
            data: ByteArray,
            position: Int,
            limit: Int,
            target: com.google.crypto.tink.shaded.protobuf.y_2<*>,
            registry: UJ
        ): Int {
            val list = target as com.google.crypto.tink.shaded.protobuf.w_2
            var position: Int = readVarint32(data, position, registry)
            list.b(registry.a)
            while (position < limit) {
                val nextTag: Int = readVarint32(data, position, registry)
                if (tag != registry.a) {
                    break
                }
                // nextTag is the position just after the tag, where the next value begins.
                position = readVarint32(data, nextTag, registry)
                list.b(registry.a)
            }
            return position
        }

        /**
         * Decodes a varint into registry.b and returns the position after its last byte. For
         * example, 0x96 0x01 gives 22 | (1 << 7) = 150, and position + 2 is returned.
         */
        fun readVarint64(
            data: ByteArray,
            position: Int,
            registry: UJ
        ): Int {
            val firstByte = data[position].toLong()
            if (firstByte >= 0L) {
                registry.b = firstByte
                return position + 1
            }
            // The two-byte case is unrolled, and the loop handles the remaining bytes, 7 bits at a
            // time.
            var nextPosition: Int = position + 2
            var currentByte: Byte = data[position + 1]
            var result = (firstByte and 0x7FL) or ((currentByte.toInt() and 0x7F).toLong() shl 7)
            var shift: Int = 7
            while (currentByte < 0) {
                currentByte = data[nextPosition]
                shift += 7
                result = result or ((currentByte.toInt() and 0x7F).toLong() shl shift)
                nextPosition++
            }
            registry.b = result
            return nextPosition
        }

        /**
         * Writes two lowercase hex digits per byte, high nibble first. For example, -1 becomes
         * "ff", and an empty array gives "". The output is in the lowercase form that
         * verifyFileMd5 compares against.
         */
        fun bytesToHex(bytes: ByteArray): String {
            val sb = StringBuilder(bytes.size * 2)
            bytes.forEach {
                val v = it.toInt() and 0xFF
                sb.append("0123456789abcdef"[v / 16])
                sb.append("0123456789abcdef"[v % 16])
            }
            return sb.toString()
        }

        fun charEqualsIgnoreCase(c1: Char, c2: Char, ignoreCase: Boolean): Boolean {
            // Identical characters match at once. Without ignoreCase no other comparison is tried.
            if (c1 == c2) return true
            if (!ignoreCase) return false

            // Some characters don't have a 'lowercase' value, so we must ensure our characters are
            // equal when upper cased.
            val c1Uppercase = c1.uppercaseChar()
            val c2Uppercase = c2.uppercaseChar()
            if (c1Uppercase == c2Uppercase) return true

            // Otherwise compare the lowercase forms of the uppercased characters.
            return c1Uppercase.lowercaseChar() == c2Uppercase.lowercaseChar()
        }

        /**
         * Builds an h5.a_2 component for T5.a_2 with d set to 1, a dependency on Context added
         * through h5.g_2.b, and a z_2 factory created from name, 22 and extractor.
         */
        fun createContextComponent(name: String, extractor: r_2): h5.a_2<*> {
            val builder = h5.a_2.b(T5.a_2::class.java)
            builder.d = 1
            builder.d(h5.g_2.b(Context::class.java))
            builder.h = z_2(name, 22, extractor)
            return builder.e()
        }

        /**
         * Rejects a missing cipher suite or protocol with IllegalStateException, and the null
         * cipher suites or protocol NONE with IOException. Certificate arrays are copied before
         * being passed to e9.a_2.j. An unverified peer gives an empty peer list instead of an
         * exception.
         */
        @Throws(IOException::class)
        fun handshakeFromSession(
            sslSocketSession: SSLSession
        ): d9.o_2 {
            val cipherSuiteString =
                sslSocketSession.cipherSuite
                    ?: throw IllegalStateException("cipherSuite == null")
            if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" ||
                cipherSuiteString == "SSL_NULL_WITH_NULL_NULL"
            ) {
                throw IOException("cipherSuite == $cipherSuiteString")
            }
            // Mapping the cipher suite name comes before the protocol checks, so cipher suite
            // errors surface first.
            val cipherSuite = d9.h_2.b.d(cipherSuiteString)

            val protocolString =
                sslSocketSession.protocol ?: throw IllegalStateException("tlsVersion == null")
            if ("NONE" == protocolString) {
                throw IOException("tlsVersion == NONE")
            }
            val tlsVersion =
                    l9.l_2.z(protocolString)

            val peerCertificates = try {
                sslSocketSession.peerCertificates?.let { e9.a_2.j(*it.copyOf()) }
                    ?: emptyList()
            } catch (_: SSLPeerUnverifiedException) {
                emptyList()
            }

            val localCertificates = sslSocketSession.localCertificates
                ?.let { e9.a_2.j(*it.copyOf()) } ?: emptyList()

            // Peer certificates are computed eagerly above, and the lambda only returns that fixed
            // list.
            return d9.o_2(
                tlsVersion,
                cipherSuite,
                localCertificates,
                { peerCertificates }
            )
        }

        /**
         * Walks the ContextWrapper chain through baseContext until it reaches an Activity. Null,
         * or a context that is neither an Activity nor a wrapper, returns null.
         */
        fun findActivity(context: Context?): Activity? {
            var context: Context? = context
            if (context == null) return null
            if (context is Activity) return context
            if (context is ContextWrapper) return findActivity(context.baseContext)
            return null
        }
    }
}
