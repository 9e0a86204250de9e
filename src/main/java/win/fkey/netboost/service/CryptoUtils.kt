/*
 * Turns text into an encrypted blob and back: compressAndEncrypt encodes text as UTF-8,
 * GZIP-compresses it and encrypts the result with AES in CTR mode, and decryptAndDecompress runs
 * the same steps in reverse. Key and IV arrive as Base64 strings and are decoded on every call, so
 * both directions need the same pair. Every method shares one error rule: IllegalArgumentException
 * passes through unchanged, and any other exception is logged through VLog and rethrown wrapped in
 * RuntimeException. No state is kept between calls.
 */
package win.fkey.netboost.service

import android.util.Base64

import com.talratec.sdk.VLog

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Utility class for cryptographic operations including AES encryption and GZIP compression.
 * All methods are stateless and thread-safe.
 */
object CryptoUtils {
    private const val TAG = "CryptoUtils"
    
    private const val AES_KEY_ALGORITHM = "AES"
    /**
     * CTR with NoPadding makes the ciphertext exactly as long as its input, so a 40-byte GZIP
     * stream encrypts to 40 bytes.
     */
    private const val AES_ALGORITHM = "AES/CTR/NoPadding"
    /**
     * Size of the buffer GZIPInputStream reads compressed bytes into.
     */
    private const val GZIP_BUFFER_SIZE = 1024
    /**
     * Chunk size used when copying decompressed bytes into the output stream.
     */
    private const val BUFFER_SIZE = 8192

    /** Validates that key and IV are not null or empty */
    private fun validateParams(key: String, iv: String) {
        // Only emptiness is checked here; Base64 validity and decoded lengths are checked later,
        // and decoded lengths only in encryptBytes.
        require(key.isNotEmpty()) { "Key cannot be null or empty" }
        require(iv.isNotEmpty()) { "IV cannot be null or empty" }
    }

    /** Encrypts raw bytes using AES/CTR/NoPadding */
    private fun encryptBytes(data: ByteArray, key: String, iv: String): ByteArray {
        require(data.isNotEmpty()) { "Data cannot be null or empty" }
        validateParams(key, iv)

        try {
            val keyBytes = Base64.decode(key, Base64.DEFAULT)
            val ivBytes = Base64.decode(iv, Base64.DEFAULT)

            // 16, 24 or 32 decoded bytes select AES-128, -192 or -256; for example, a 24-character
            // Base64 string ending in two padding characters decodes to 16 bytes.
            require(keyBytes.size in listOf(16, 24, 32)) { "Invalid key length: ${keyBytes.size}" }
            require(ivBytes.size == 16) { "Invalid IV length: ${ivBytes.size}" }

            val keySpec = SecretKeySpec(keyBytes, AES_KEY_ALGORITHM)
            val ivSpec = IvParameterSpec(ivBytes)
            val cipher = Cipher.getInstance(AES_ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)

            return cipher.doFinal(data)
        } catch (e: IllegalArgumentException) {
            // Rethrown as is, so require failures and Base64 decoding errors reach the caller with
            // their own message instead of being wrapped by the catch below.
            throw e
        } catch (e: Exception) {
            VLog.e("Encryption failed: ${e.message}")
            throw RuntimeException("Encryption failed", e)
        }
    }

    /** Decrypts raw bytes using AES/CTR/NoPadding */
    private fun decryptBytes(encryptedData: ByteArray, key: String, iv: String): ByteArray {
        require(encryptedData.isNotEmpty()) { "Encrypted data cannot be null or empty" }
        validateParams(key, iv)

        try {
            val keyBytes = Base64.decode(key, Base64.DEFAULT)
            val ivBytes = Base64.decode(iv, Base64.DEFAULT)

            // Unlike encryptBytes, decoded lengths are not checked here, so a wrong key or IV
            // length surfaces from Cipher.init and is wrapped as RuntimeException below.
            val keySpec = SecretKeySpec(keyBytes, AES_KEY_ALGORITHM)
            val ivSpec = IvParameterSpec(ivBytes)
            val cipher = Cipher.getInstance(AES_ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

            return cipher.doFinal(encryptedData)
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: Exception) {
            VLog.e("Decryption failed: ${e.message}")
            throw RuntimeException("Decryption failed", e)
        }
    }

    /** Compresses raw bytes using GZIP */
    private fun compressBytes(data: ByteArray?): ByteArray? {
        // Null and empty input are returned unchanged rather than becoming a GZIP stream with only
        // a header and trailer.
        if (data == null || data.isEmpty()) return data

        try {
            return ByteArrayOutputStream(data.size).use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipStream ->
                    gzipStream.write(data)
                    // finish writes the GZIP trailer; toByteArray runs only after the inner use
                    // block has closed the GZIP stream.
                    gzipStream.finish()
                }
                outputStream.toByteArray()
            }
        } catch (e: Exception) {
            VLog.e("Compression failed: ${e.message}")
            throw RuntimeException("Compression failed", e)
        }
    }

    /** Decompresses GZIP-compressed bytes */
    private fun decompressBytes(compressedData: ByteArray?): ByteArray? {
        if (compressedData == null || compressedData.isEmpty()) return compressedData

        try {
            // Compressed bytes are read through a 1024-byte buffer and copied out in 8192-byte
            // chunks until the stream ends; a bad header or checksum raises an IOException that
            // the catch below wraps.
            return ByteArrayInputStream(compressedData).use { inputStream ->
                GZIPInputStream(inputStream, GZIP_BUFFER_SIZE).use { gzipStream ->
                    ByteArrayOutputStream().use { outputStream ->
                        gzipStream.copyTo(outputStream, BUFFER_SIZE)
                        outputStream.toByteArray()
                    }
                }
            }
        } catch (e: Exception) {
            VLog.e("Decompression failed: ${e.message}")
            throw RuntimeException("Decompression failed", e)
        }
    }

    /**
     * Compresses text using GZIP and encrypts with AES/CTR/NoPadding.
     * @param text The text to compress and encrypt
     * @param key Base64-encoded AES key (16, 24, or 32 bytes)
     * @param iv Base64-encoded initialization vector (16 bytes)
     * @return Encrypted byte array
     */
    @JvmStatic
    fun compressAndEncrypt(text: String, key: String, iv: String): ByteArray {
        require(text.isNotEmpty()) { "Text cannot be null or empty" }
        // Repeated in encryptBytes, but failing here skips the compression work.
        validateParams(key, iv)

        try {
            val data = text.toByteArray(StandardCharsets.UTF_8)
            // The !! cannot fail: non-empty text gives non-empty UTF-8 bytes. For example, "hello"
            // gives 5 bytes, GZIP adds at least 18 bytes of header and trailer, and the ciphertext
            // keeps the GZIP stream's length.
            val compressedData = compressBytes(data)!!
            return encryptBytes(compressedData, key, iv)
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: Exception) {
            VLog.e("Compress and encrypt failed: ${e.message}")
            throw RuntimeException("Compress and encrypt failed", e)
        }
    }

    /**
     * Decrypts data and decompresses from GZIP.
     * @param encryptedData The encrypted data to decrypt and decompress
     * @param key Base64-encoded AES key (16, 24, or 32 bytes)
     * @param iv Base64-encoded initialization vector (16 bytes)
     * @return Decrypted and decompressed text
     */
    @JvmStatic
    fun decryptAndDecompress(encryptedData: ByteArray, key: String, iv: String): String {
        require(encryptedData.isNotEmpty()) { "Encrypted data cannot be null or empty" }
        validateParams(key, iv)

        try {
            val decryptedData = decryptBytes(encryptedData, key, iv)
            // decryptBytes returns as many bytes as it received, so non-empty input keeps this
            // result non-null.
            val decompressedData = decompressBytes(decryptedData)!!
            // UTF-8 matches the encoding used in compressAndEncrypt, so the original text comes
            // back.
            return String(decompressedData, StandardCharsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: Exception) {
            VLog.e("Decrypt and decompress failed: ${e.message}")
            throw RuntimeException("Decrypt and decompress failed", e)
        }
    }
}
