package com.talratec.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {

    /**
     * 网络类型枚举
     */
    public enum NetworkType {
        NONE,
        WIFI,
        MOBILE
    }

    /**
     * 获取当前连接的网络类型
     * @param context 上下文
     * @return NetworkType 网络类型
     */
    public static NetworkType getNetworkType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return NetworkType.NONE;
            }

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null) {
                return NetworkType.NONE;
            }

            int networkType = activeNetwork.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;
            }

            return NetworkType.NONE;
        } catch (Exception e) {
            VLog.e("Get network type error: " + e.getMessage());
            return NetworkType.NONE;
        }
    }

    /**
     * 根据当前网路类型获取最合适的ping测试目标
     * @param context 上下文
     * @return String 目标地址
     */
    public static String getPingTarget(Context context) {
        // WiFi without a usable gateway falls through to the default public DNS, as does NONE.
        NetworkType networkType = getNetworkType(context);

        // WiFi: Use gateway IP
        if (networkType == NetworkType.WIFI) {
            String gatewayIP = getGatewayIP(context);
            if (gatewayIP != null && !gatewayIP.isEmpty()) {
                return gatewayIP;
            }
        }

        // Mobile: Use mobile DNS server
        if (networkType == NetworkType.MOBILE) {
            // The first DNS server that passes the IPv4 and 26.26.26. filters in getDnsServers is
            // used.
            String[] dnsServers = getDnsServers(context);
            if (dnsServers.length > 0) {
                return dnsServers[0];
            }
            // Fallback if mobile DNS not found
            return PUBLIC_DNS_SERVERS[0];
        }

        // Default fallback
        return PUBLIC_DNS_SERVERS[0];
    }

    /**
     * Get gateway IP address (WiFi only)
     * @param context Application context
     * @return Gateway IP address or null if not WiFi or error occurs
     */
    public static String getGatewayIP(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (wifiManager == null) {
                return null;
            }

            // Check if WiFi is connected
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return null;
            }

            // Get DHCP info to retrieve gateway
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // A gateway of 0 means DHCP gave no gateway, so there is nothing to ping.
            if (dhcpInfo.gateway == 0) {
                return null;
            }

            // Convert gateway int to IP string
            // Format: gateway.gateway >> 8.gateway >> 16.gateway >> 24
            // Example: 0x0100A8C0 -> 192.168.0.1. Locale.US keeps the digits ASCII in every locale.
            return String.format(Locale.US, "%d.%d.%d.%d",
                    (dhcpInfo.gateway & 0xff),
                    (dhcpInfo.gateway >> 8 & 0xff),
                    (dhcpInfo.gateway >> 16 & 0xff),
                    (dhcpInfo.gateway >> 24 & 0xff));

        } catch (Exception e) {
            VLog.e("Get gateway IP error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get DNS servers from current active network (WiFi or Mobile)
     * Excludes IPv6 addresses and 26.26.26.x addresses
     * @param context Application context
     * @return Array of DNS server IP addresses
     */
    public static String[] getDnsServers(Context context) {
        List<String> dnsServers = new ArrayList<>(4);

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return new String[0];
            }

            // Get active network (WiFi or Mobile)
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return new String[0];
            }

            LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
            if (linkProperties == null) {
                return new String[0];
            }

            // Extract DNS servers from active network
            for (InetAddress dns : linkProperties.getDnsServers()) {
                String dnsAddress = dns.getHostAddress();
                if (dnsAddress == null) continue;

                // Filter out IPv6 and 26.26.26.x addresses
                if (!dnsAddress.contains(":") && !dnsAddress.startsWith("26.26.26.")) {
                    dnsServers.add(dnsAddress);
                }
            }

        } catch (Exception e) {
            VLog.e("Get DNS servers error: " + e.getMessage());
        }

        return dnsServers.isEmpty() ? new String[0] : dnsServers.toArray(new String[0]);
    }

    // Public DNS servers for fallback
    private static final String[] PUBLIC_DNS_SERVERS = {
            "8.8.8.8",          // Google Primary
            "223.5.5.5",        // Alibaba DNS
            "119.29.29.29",     // DNSPod (腾讯)
            "114.114.114.114",  // 114 DNS
            "1.1.1.1"           // Cloudflare Primary
    };

    /**
     * Find the best public DNS server by testing ping latency
     * Returns the server with lowest latency
     * @return The DNS server IP with best ping performance
     */
    public static String findBestDnsServer() {
        // This blocks. Each of the five servers may take about 1 s plus process start, so do not
        // call it from the main thread.
        String bestDns = PUBLIC_DNS_SERVERS[0];
        int minLatency = Integer.MAX_VALUE;

        for (String dns : PUBLIC_DNS_SERVERS) {
            try {
                // Execute ping command: 1 packet, 1 second timeout
                Process process = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 1 " + dns);

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Look for "time=XX.X ms" in ping output
                        if (line.contains("time=")) {
                            // Accepts both "time=10.5 ms" and "time = 10.5 ms". replace("ms") also
                            // handles "10.5ms" with no space.
                            String[] parts = line.split("time=|time\\s+=\\s+");
                            if (parts.length > 1) {
                                // Extract latency value (e.g., "10.5 ms" -> 11)
                                String latencyStr = parts[1].trim().split("\\s+")[0].replace("ms", "").trim();
                                int latency = Math.round(Float.parseFloat(latencyStr));

                                // The strict less-than keeps the earlier server on a tie. If no
                                // server answers, the first entry is returned.
                                if (latency < minLatency) {
                                    minLatency = latency;
                                    bestDns = dns;
                                }
                                break;
                            }
                        }
                    }
                } finally {
                    process.destroy();
                }
            } catch (Exception e) {
                // Ignore error, try next DNS
            }
        }

        return bestDns;
    }

}
