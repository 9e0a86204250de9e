/*
 * Finds DNS server addresses for the device and measures download throughput through a local
 * proxy. getDnsServers tries three sources in order: system properties below API 26, then
 * ConnectivityManager link properties, then getprop output. It falls back to a fixed pair of
 * addresses when all three come back empty, and runProbe runs it off the main thread inside a
 * Result. download counts the bytes of one GET and returns the size and elapsed time as a
 * SpeedTestResult. A companion singleton built from a Context is shared by every caller of
 * getInstance.
 */
package app.boost

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger

class NetworkProbe {
    // Either the application context or the connectivity test URL, depending on the constructor.
    private val target: Any

    /**
     * Keeps the application context rather than the one passed in, so the instance holds no
     * reference to a shorter-lived context.
     */
    constructor(context: Context) {
        target = context.applicationContext
    }

    /**
     * With this constructor target is a String, so the ConnectivityManager step's cast to Context
     * throws. That exception is caught and logged, and the lookup moves on to getprop.
     */
    constructor(connectiveTestUrl: String) {
        target = connectiveTestUrl
    }

    /**
     * Runs on Dispatchers.IO because the lookup may block on reflection, system service calls and
     * a child process. Any exception that escapes getDnsServers becomes Result.failure instead of
     * propagating.
     */
    suspend fun runProbe(): Result<Array<String>> = withContext(Dispatchers.IO) {
        runCatching { getDnsServers() }
    }

    fun getDnsServers(): Array<String> {
        // Reflection on SystemProperties is only attempted below API 26; from 26 on this source is
        // skipped and systemProperties is null.
        val systemProperties: Array<String>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            null
        } else {
            try {
                val class_system_properties = Class.forName("android.os.SystemProperties")
                val method_get  = class_system_properties.getMethod("get", String::class.java)
                val tempsmSystemProperties = arrayOf(
                    "net.dns1",
                    "net.dns2",
                    "net.dns3",
                    "net.dns4",
                )
                val DNSes: MutableList<String> = ArrayList<String>()
                val IPv4_pattern: Pattern = Pattern.compile("^\\d+(\\.\\d+){3}\$")
                // Lowercase hex only, with at least two colons: fe80::1 matches as fe80, an empty
                // group, then :1, while FE80::1 does not.
                val IPv6_pattern: Pattern = Pattern.compile("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$")
                for (propertyName in tempsmSystemProperties) {
                    val dns_str = method_get.invoke(null, propertyName) as? String
                    if (dns_str != null && (IPv4_pattern.matcher(dns_str).matches() || IPv6_pattern.matcher(dns_str)
                            .matches())
                    ) {
                        if (!DNSes.contains(dns_str)) {
                            DNSes.add(dns_str)
                        }
                    }
                }
                // An empty list becomes null so that the next source is tried.
                if (!DNSes.isEmpty()) {
                    DNSes.toTypedArray<String>()
                } else {
                    null
                }
            } catch (e: Exception) {
                // Any reflection failure is logged and treated as no result rather than thrown.
                Log.d("DnsServersDetector", "Exception detecting DNS servers using SystemProperties method", e)
                null
            }
        }
        return if (systemProperties != null && systemProperties.isNotEmpty()) {
            systemProperties
        } else {
            val DNSes = try {
                val connectivity_mgr = ((target as Context).getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                if (connectivity_mgr != null) {
                    val DNSes_connected: MutableList<String> = ArrayList<String>()
                    val DNSes_pending: MutableList<String> = ArrayList<String>()
                    val networks: Array<Network?> = connectivity_mgr.getAllNetworks()
                    val networkCount: Int = networks.size
                    var networkIndex = 0
                    while (networkIndex < networkCount) {
                        val network = networks[networkIndex]
                        val caps: NetworkCapabilities? =
                            connectivity_mgr.getNetworkCapabilities(network)
                        // Only networks that report NET_CAPABILITY_INTERNET contribute servers.
                        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            val props: LinkProperties? = connectivity_mgr.getLinkProperties(
                                network
                            )
                            if (props != null) {
                                val DNSes = props.dnsServers
                                if (!DNSes.isEmpty()) {
                                    // Servers of networks with a default route are preferred.
                                    val hasDefaultRoute = props.routes
                                        .any { route -> route.isDefaultRoute }

                                    // Servers are kept in network order without removing
                                    // duplicates, so two networks sharing a resolver add it twice.
                                    for (dns in DNSes) {
                                        val dnsAddr = dns.hostAddress
                                        // Addresses with no textual host form are skipped.
                                        if (dnsAddr != null && !dnsAddr.isEmpty()) {
                                            if (hasDefaultRoute) {
                                                DNSes_connected.add(dnsAddr)
                                            } else {
                                                DNSes_pending.add(dnsAddr)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        ++networkIndex
                    }
                    // Servers from networks without a default route are used only when no network
                    // with one supplied any, so the two lists are never mixed.
                    if (DNSes_connected.isEmpty()) {
                        DNSes_connected.addAll(DNSes_pending)
                    }
                    if (!DNSes_connected.isEmpty()) {
                        DNSes_connected.toTypedArray<String>()
                    } else {
                        null
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.d("DnsServersDetector", "Exception detecting DNS servers using ConnectivityManager method", e)
                null
            }
            if (DNSes != null && DNSes.isNotEmpty()) {
                DNSes
            } else {
                val DNSes_getprop: Array<String>? = try {
                    // The third source reads the whole output of getprop through readLines and
                    // keeps the address of each DNS property, e.g. "[net.dns1]: [8.8.8.8]".
                    val process = Runtime.getRuntime().exec("getprop")
                    try {
                        InputStreamReader(process.inputStream).use { streamReader ->
                            BufferedReader(streamReader).use { br2 ->
                                val dnsProperty = Regex("^\\[[^\\]]*\\.dns\\d*\\]: \\[([0-9a-fA-F.:]+)\\]$")
                                val lines = readLines(br2).mapNotNull {
                                    dnsProperty.find(it)?.groupValues?.get(1)
                                }.distinct()

                                if (!lines.isEmpty()) {
                                    lines.toTypedArray()
                                } else {
                                    null
                                }
                            }
                        }
                    } finally {
                        // The child process is destroyed in finally, so it is not left running
                        // after a read failure.
                        process.destroy()
                    }
                } catch (e: Exception) {
                    Log.d("DnsServersDetector", "Exception in getServersMethodExec", e)
                    null
                }
                if (DNSes_getprop != null && DNSes_getprop.isNotEmpty()) {
                    DNSes_getprop
                } else {
                    // Returns a copy so that callers cannot alter the shared fallback array used
                    // by later calls.
                    fallbackDnsServers.clone()
                }
            }
        }
    }

    /**
     * A LinkedHashSet keeps first-seen order and drops repeated lines, so lines a, b, a give [a,
     * b].
     */
    private fun readLines(reader: BufferedReader): Set<String> {
        val lines: MutableSet<String> = LinkedHashSet<String>()
        reader.use { br ->
            br.lineSequence().forEach { line ->
                lines += line
            }
            return lines
        }
    }

    fun download(url: String, socksPort: Int): SpeedTestResult {
        val connection = URL(url).openConnection(
            Proxy(
                Proxy.Type.HTTP,
                InetSocketAddress("127.0.0.1", socksPort)
            )
        ) as HttpURLConnection
        try {
            connection.setRequestMethod("GET")
            // Setting up the connection may take up to 30 s, and each read may wait up to 60 s for
            // data. There is no limit on the total time.
            connection.setConnectTimeout(CONNECTION_TIMEOUT_MS)
            connection.setReadTimeout(READ_TIMEOUT_MS)
            connection.setDoInput(true)

            // Timing starts before getResponseCode, so durationMs covers connecting, sending the
            // request and waiting for headers, not just the body transfer.
            val startTime = System.currentTimeMillis()
            val responseCode = connection.getResponseCode()
            // Any status other than 200, even 204 or 206, ends the test with an IOException, and
            // finally still disconnects.
            if (responseCode != 200) {
                throw IOException("HTTP error: $responseCode")
            }

            var totalBytesDownloaded: Long = 0
            connection.getInputStream().use { inputStream ->

                val buffer = ByteArray(8192)
                var bytesRead: Int
                // read returns -1 only at end of stream, so a 20000-byte body read in chunks of at
                // most 8192 adds up to 20000.
                while ((inputStream.read(buffer).also { bytesRead = it }) != -1) {
                    totalBytesDownloaded += bytesRead
                }
            }

            val endTime = System.currentTimeMillis()
            val durationMs = endTime - startTime

            Logger.info("Download completed: $totalBytesDownloaded bytes in ${durationMs}ms")
            return SpeedTestResult(durationMs, totalBytesDownloaded)
        } finally {
            // Runs on success and on every exception.
            connection.disconnect()
        }
    }

    class SpeedTestResult{
        val bytesDownloaded: Long
        val testDurationMs: Long

        /**
         * Takes the duration first and the byte count second, the reverse of the field
         * declarations.
         */
        constructor(responseDuration : Long, bytesDownloaded : Long){
            this.testDurationMs = responseDuration
            this.bytesDownloaded = bytesDownloaded
        }
    }

    companion object {
        private const val CONNECTION_TIMEOUT_MS: Int = 30000
        private const val READ_TIMEOUT_MS: Int = 60000

        @Volatile
        private var instance: NetworkProbe? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance is set, and
         * the second check inside synchronized stops two threads from each creating one. Only the
         * first caller's context is used.
         */
        fun getInstance(context: Context): NetworkProbe {
            return instance ?: synchronized(this) {
                instance ?: NetworkProbe(context).also { instance = it }
            }
        }

        /**
         * Used only when every lookup source comes back empty.
         */
        private val fallbackDnsServers: Array<String> = arrayOf<String>("8.8.8.8", "8.8.4.4")
    }
}
