/*
 * Static helpers the app calls: singletonListOf and bitmap loading for notification avatars. The
 * avatar path starts at loadNotificationAvatar, which sends a trimmed source to downloadBitmap,
 * loadAssetBitmap or loadGalleryAvatar. The gallery branch finds an entry in Flutter shared
 * preferences with findGalleryAvatarSource, checks a cached file with verifyFileMd5, and otherwise
 * downloads to a temporary file before renaming it into the cache.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import app.boost.GalleryEntry
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.flutter.FlutterInjector
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.regex.Pattern

abstract class AppUtil {

    companion object {
        /**
         * Log tag shared by the avatar download, caching and cleanup paths below.
         */
        private const val NOTIFICATION_AVATAR_TAG = "NotificationAvatarUtils"

        /**
         * Returns Collections.singletonList, which is immutable. Despite the MutableList type,
         * add, remove and set on the result throw UnsupportedOperationException.
         */
        @JvmStatic
        fun <T> singletonListOf(o: T): MutableList<T> {
            return Collections.singletonList(o)
        }

        /**
         * Trims the source and dispatches on its form: http and https URLs go to downloadBitmap,
         * assets/ paths to loadAssetBitmap, and two-segment avatar or room_avatar keys to
         * loadGalleryAvatar. Any other form yields null. Every exception from the chosen loader is
         * caught and logged, so callers only ever receive a bitmap or null.
         */
        fun loadNotificationAvatar(context: Context, source: String?): Bitmap? {
            val avatar = source?.trim().orEmpty()
            // Null, empty or all-whitespace sources return null before any I/O.
            if (avatar.isEmpty()) return null
            val result = runCatching {
                when {
                    // Checks run in order, so a URL is never tested against the gallery pattern.
                    avatar.startsWith("http://") || avatar.startsWith("https://") ->
                        downloadBitmap(avatar)

                    avatar.startsWith("assets/") -> loadAssetBitmap(context, avatar)
                    // The first segment must be avatar or room_avatar, followed by segments of
                    // 1–32 and 1–31 characters drawn from lowercase letters, digits, underscore
                    // and hyphen. For example, "avatar/cat_01/blue" matches, while
                    // "avatar/Cat/blue" fails because of the capital letter.
                    Pattern.compile("^(avatar|room_avatar)/[a-z0-9_-]{1,32}/[a-z0-9_-]{1,31}$")
                        .matcher(avatar)
                        .matches() -> loadGalleryAvatar(context, avatar)

                    else -> null
                }
            }
            // Only the exception class name and at most the first eight stack frames are logged,
            // never the exception message.
            result.exceptionOrNull()?.let { throwable ->
                val stackTrace = throwable.stackTrace
                Log.w(
                    NOTIFICATION_AVATAR_TAG,
                    "Failed to load notification avatar (${throwable::class.java.simpleName})\n${
                        stackTrace.take(8).joinToString("\n") { "\tat $it" }
                    }"
                )
            }
            // getOrNull returns null both when loading failed and when the chosen loader itself
            // returned null.
            return result.getOrNull()
        }

        /**
         * Tries the path that the Flutter loader's asset lookup key gives for source. If opening
         * that path fails, it retries with flutter_assets/ prefixed to the raw source. An
         * exception from the second open propagates, and use closes the stream whether or not
         * decoding succeeds.
         */
        @Throws(IOException::class)
        fun loadAssetBitmap(context: Context, source: String): Bitmap? {
            val flutterAssetPath = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(source)
            val stream = runCatching { context.assets.open(flutterAssetPath) }
                .getOrElse {
                    context.assets.open("flutter_assets/$source")
                }
            return stream.use(BitmapFactory::decodeStream)
        }

        /**
         * Looks up the source in the v3 JSON map in FlutterSharedPreferences. Asset previews load
         * directly. Otherwise a checked cache file under filesDir/gallery is decoded if its MD5
         * matches the entry's hash. If not, the preview URL is downloaded into a temporary file
         * with a size cap, verified, decoded, and renamed into the cache after confirming the
         * preferences entry has not changed.
         */
        @Throws(IOException::class)
        fun loadGalleryAvatar(context: Context, source: String): Bitmap? {
            val preferences = context.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            )
            // The legacy v2 lookup runs only when the v3 key is absent. If the key is present but
            // has no usable entry for source, the result is null with no fallback.
            val hashesJson = preferences.getString(
                "flutter.official_gallery_avatar_sources_v3",
                null
            ) ?: return loadLegacyGalleryAvatarSource(context, source)
            // findGalleryAvatarSource also rejects sources that fail the avatar pattern and
            // entries whose source is neither an image_code asset nor an http or https URL.
            val matchedSource = findGalleryAvatarSource(hashesJson, source) ?: return null
            val galleryHash = matchedSource.hash
            val preview = matchedSource.source.run {
                // This return leaves loadGalleryAvatar itself, so asset previews are never
                // hash-checked or cached.
                if (startsWith("assets/")) return loadAssetBitmap(context, this)
                this
            }
            val galleryDirectory = File(context.filesDir, "gallery")
            // cachedFile stays null unless three conditions hold: the hash is exactly 32 lowercase
            // hex characters, the entry has a path, and that path, once canonicalized, lies under
            // filesDir/gallery. Canonicalizing resolves ".." segments and symbolic links before
            // the prefix test, so a path that only appears to sit under the gallery directory is
            // rejected.
            val cachedFile = galleryDirectory
                .takeIf { galleryHash.matches(Regex("[a-f0-9]{32}")) }
                ?.let { matchedSource.path }
                ?.let(::File)
                ?.canonicalFile
                ?.takeIf { file ->
                    val galleryPath =
                        "${galleryDirectory.canonicalFile.path}${File.separator}"
                    // The remainder must read <64 hex>/<source>.<hash>.<png|gif|webp|img>.
                    // Pattern.quote makes the slashes in source literal, so for source
                    // avatar/cat/blue the file is gallery/<64 hex>/avatar/cat/blue.<hash>.png. An
                    // entry without a hash gets "" and never reaches this check.
                    file.path.startsWith(galleryPath) &&
                            file.path.removePrefix(galleryPath).matches(
                                Regex(
                                    "[a-f0-9]{64}/" +
                                            Pattern.quote(source) +
                                            "\\." +
                                            galleryHash +
                                            "\\.(png|gif|webp|img)"
                                )
                            )
                }
            // With no acceptable cache location, the preview is fetched through downloadBitmap.
            // That path has no hash check and writes nothing to disk.
            if (cachedFile == null) return downloadBitmap(preview)
            // A cached file is used only if it is a regular file, its MD5 equals galleryHash, and
            // BitmapFactory can decode it. Otherwise the code falls through and downloads the file
            // again.
            cachedFile.takeIf { verifyFileMd5(it, galleryHash) }
                ?.let { BitmapFactory.decodeFile(it.path) }
                ?.let { return it }

            // The temporary file is created in the target's own directory, so the later renameTo
            // stays within one directory.
            cachedFile.parentFile?.mkdirs()
            val temporaryFile = File.createTempFile(
                cachedFile.name,
                ".native.part",
                cachedFile.parentFile
            )
            // The outer finally removes the temporary file on every exit path. After a successful
            // rename the file no longer exists, so nothing is deleted.
            return try {
                // Uses the same 2.5 s connect timeout, 4 s read timeout and redirect setting as
                // downloadBitmap.
                val connection = URL(preview).openConnection() as HttpURLConnection
                connection.connectTimeout = 2_500
                connection.readTimeout = 4_000
                connection.instanceFollowRedirects = true
                try {
                    connection.connect()
                    // A non-2xx status returns null. Both finally blocks still run, so the
                    // connection is closed and the temporary file removed.
                    if (connection.responseCode !in 200..299) return null
                    // The budget is 32 * 1024 * 1024 = 33,554,432 bytes, and each read is
                    // subtracted from it. For example, after 33,550,000 bytes only 4,432 remain,
                    // so a full 8,192-byte read sets exceededLimit and copying stops.
                    var remainingBytes = 32 * 1024 * 1024
                    var exceededLimit = false
                    connection.inputStream.use { input ->
                        temporaryFile.outputStream().use { output ->
                            val buffer = ByteArray(8 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (read > remainingBytes) {
                                    exceededLimit = true
                                    break
                                }
                                remainingBytes -= read
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // Downloads larger than 32 MiB are discarded.
                    if (exceededLimit) return null
                } finally {
                    // Disconnecting happens before verification, so the hash check and decode work
                    // only on the finished file.
                    connection.disconnect()
                }
                // The MD5 is checked on the downloaded bytes before decoding, so a mismatching
                // download is never decoded or cached.
                if (!verifyFileMd5(temporaryFile, galleryHash)) return null
                val bitmap = BitmapFactory.decodeFile(temporaryFile.path) ?: return null
                // Preferences are read again after the download. If the entry for source no longer
                // equals the one matched at the start (by GalleryEntry.equals), the bitmap is
                // dropped and nothing is cached.
                val currentMatch = findGalleryAvatarSource(
                    preferences.getString("flutter.official_gallery_avatar_sources_v3", null),
                    source
                )
                if (currentMatch != matchedSource) return null
                // A failed rename is only logged. The decoded bitmap is still returned, and the
                // temporary file is removed in finally.
                if (!temporaryFile.renameTo(cachedFile)) {
                    Log.w(
                        NOTIFICATION_AVATAR_TAG,
                        "Unable to persist verified notification avatar"
                    )
                }
                bitmap
            } finally {
                if (temporaryFile.exists() && !temporaryFile.delete()) {
                    Log.w(
                        NOTIFICATION_AVATAR_TAG,
                        "Unable to remove notification avatar temporary file"
                    )
                }
            }
        }

        /**
         * Reads the v2 JSON map, but only when source matches the avatar pattern and the stored
         * JSON is not blank. It then looks up source as a key. Only image_code asset paths or http
         * and https URLs are accepted, and they load through loadAssetBitmap or downloadBitmap.
         * Exceptions from those loaders reach the caller.
         */
        private fun loadLegacyGalleryAvatarSource(
            context: Context,
            source: String
        ): Bitmap? {
            val legacyJson = context
                .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.official_gallery_avatar_sources_v2", null)
                ?.takeIf {
                    Pattern.compile("^(avatar|room_avatar)/[a-z0-9_-]{1,32}/[a-z0-9_-]{1,31}$")
                        .matcher(source)
                        .matches()
                }
                ?.takeIf(String::isNotBlank)
                ?: return null
            val resolvedSource = runCatching {
                // runCatching covers only the parse and lookup, so any exception while reading the
                // JSON yields null rather than propagating.
                JsonParser.parseString(legacyJson)
                    .asJsonObject
                    .get(source)
                    ?.asString
                    ?.takeIf {
                        it.startsWith("assets/images/image_code/") ||
                                it.startsWith("https://") ||
                                it.startsWith("http://")
                    }
            }.getOrNull()
            return resolvedSource?.let { sourceValue ->
                if (sourceValue.startsWith("assets/")) loadAssetBitmap(context, sourceValue)
                else downloadBitmap(sourceValue)
            }
        }

        /**
         * Opens the URL with a 2.5 s connect timeout and a 4 s read timeout and follows redirects.
         * The body is decoded only for 2xx responses, and any other status returns null.
         * HttpURLConnection does not follow a redirect that switches between http and https, so
         * such responses end as non-2xx and return null.
         */
        @Throws(IOException::class)
        fun downloadBitmap(source: String): Bitmap? {
            val connection = (URL(source).openConnection() as HttpURLConnection).apply {
                connectTimeout = 2_500
                readTimeout = 4_000
                instanceFollowRedirects = true
                doInput = true
            }
            return try {
                connection.connect()
                if (connection.responseCode !in 200..299) null
                else connection.inputStream.use(BitmapFactory::decodeStream)
            } finally {
                // The connection is released whether decoding succeeds, returns null or throws.
                connection.disconnect()
            }
        }

        /**
         * Streams the file in 8 KiB chunks through MD5 and formats each byte as two lowercase hex
         * digits, giving 32 characters. The result must equal expectedHex exactly, so uppercase
         * expected values never match. A missing file, a directory or any read error returns
         * false.
         */
        fun verifyFileMd5(file: File, expectedHex: String): Boolean {
            return runCatching {
                if (!file.isFile) return false
                val digest = MessageDigest.getInstance("MD5")
                file.inputStream().use { input ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // The "%02x" format keeps the width fixed. For example, a digest byte of 0x0A
                // becomes "0a", not "a".
                digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } ==
                        expectedHex
            }.getOrDefault(false)
        }

        /**
         * Returns null when source fails the avatar pattern or hashesJson is null. Otherwise it
         * parses the JSON object and takes the member keyed by source. The entry's source must be
         * an image_code asset or an http or https URL. path may be null, and a missing hash
         * becomes "", which later disables caching for that entry.
         */
        fun findGalleryAvatarSource(
            hashesJson: String?,
            source: String
        ): GalleryEntry? {
            if (!source.matches(Regex("^(avatar|room_avatar)/[a-z0-9_-]{1,32}/[a-z0-9_-]{1,31}$")) ||
                hashesJson == null
            ) return null
            return runCatching {
                // A member that is not a JsonObject makes the cast throw, which runCatching turns into
                // null. The return inside the lambda exits the whole function with null.
                val entry = JsonParser.parseString(hashesJson).asJsonObject.get(source) as JsonObject? ?: return null
                val resolvedSource = entry.get("source")?.asString?.takeIf {
                    it.startsWith("assets/images/image_code/") ||
                            it.startsWith("https://") || it.startsWith("http://")
                } ?: return null
                GalleryEntry(
                    resolvedSource,
                    entry.get("path")?.asString,
                    entry.get("hash")?.asString.orEmpty(),
                )
            }.getOrNull()
        }
    }
}
