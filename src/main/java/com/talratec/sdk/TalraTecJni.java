/*
 * Bridges Java to the talratec native library: native instance methods issue commands, while the
 * static dispatchers receive notifications and forward them to the callbacks registered on the
 * current singleton. Callers get the singleton from getInstance, register callbacks through the
 * setters, and tear it down with deInstance, which also calls the native stop. Every dispatch and
 * every setter holds the single cbLock, so callbacks run one at a time. Incoming JSON strings
 * become the nested result classes through GSON.fromJson, and outgoing Map parameters become JSON through
 * GSON.toJson.
 */
package com.talratec.sdk;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import logging.LogcatLogger;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TalraTecJni {
    private static final String TAG = "talratec";

    /**
     * No method here checks these values, so an int handed to a native method goes through exactly
     * as given.
     */
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;

    public static final int QUERY_AD_NODE = 1;
    public static final int QUERY_LAND_NODE = 2;

    public static final int EVENT_PING_PATH = 1;
    public static final int EVENT_DUMP_STATS = 2;
    public static final int EVENT_DUMP_SPEED = 5;

    /**
     * The CMD_ and EVENT_ sets share 1 and 2, but their DUMP_SPEED values differ, 6 versus 5, so
     * one set can't stand in for the other.
     */
    public static final int CMD_PING_PATH = 1;
    public static final int CMD_DUMP_STATS = 2;
    public static final int CMD_CRASH = 3;
    public static final int CMD_DUMP_SPEED = 6;
    public static final int CMD_NETWORK_CHANGED = 7;
    public static final int CMD_SKIP_IPDOMAIN = 8;
    public static final int CMD_STOP_LOAD_AD = 9;
    public static final int CMD_UPDATE_ROUTER = 10;
    public static final int CMD_ADD_TRANSPARENT_PROXY = 11;

    private static final Gson GSON = new Gson();
    /**
     * Volatile so that the unlocked first check in getInstance and the static dispatchers see
     * either null or a fully built object.
     */
    private static volatile TalraTecJni instance = null;
    private static final Object instanceLock = new Object();

    /**
     * Each slot is volatile because the dispatchers test it before taking cbLock; the setters
     * still take the lock, so they wait out any callback already running.
     */
    private volatile TalraTecConnectionCallback cb = null;
    private volatile PingStatusCallback pingCb = null;
    private volatile DetectCallback detectCb = null;
    private volatile PerfCallback perfCb = null;
    private volatile SkipIpDomainCallback skipIpDomainCb = null;
    /**
     * One reentrant lock for every dispatcher and setter: callbacks are serialised, a slow
     * callback delays all the others, and a callback may call a setter on its own thread without
     * deadlocking.
     */
    private final ReentrantLock cbLock = new ReentrantLock();

    static {
        // Runs once, when the class is first initialised, before any instance exists or any native
        // method here can run.
        try {
            System.loadLibrary("talratec");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TalraTecJni.TAG, "load talratec err!", e);
        }
    }

    /**
     * Passed to PingStatusCallback.onPingStatus; success starts false and the int fields start at
     * zero until set.
     */
    public static class PingHostResult {
        @SerializedName("success")
        private boolean success = false;
        @SerializedName("tcp_rtt")
        private int tcpRtt;
        @SerializedName("udp_echo")
        private int udpEcho;
        @SerializedName("udp_missing")
        private int udpMissing;
        @SerializedName("udp_rtt_min")
        private int udpRttMin;
        @SerializedName("udp_rtt_total")
        private int udpRttTotal;

        public boolean getSuccess() { return success; }
        public int getTcpRtt() { return tcpRtt; }
        public int getUdpEcho() { return udpEcho; }
        public int getUdpMissing() { return udpMissing; }
        public int getUdpRttMin() { return udpRttMin; }
        public int getUdpRttTotal() { return udpRttTotal; }

        public void setSuccess(boolean success) { this.success = success; }
        public void setTcpRtt(int tcpRtt) { this.tcpRtt = tcpRtt; }
        public void setUdpEcho(int udpEcho) { this.udpEcho = udpEcho; }
        public void setUdpMissing(int udpMissing) { this.udpMissing = udpMissing; }
        public void setUdpRttMin(int udpRttMin) { this.udpRttMin = udpRttMin; }
        public void setUdpRttTotal(int udpRttTotal) { this.udpRttTotal = udpRttTotal; }
    }

    /**
     * Built by onPingRawStatus and handed unchanged to PingStatusCallback.onPingRawStatus.
     */
    public static class PingRawResult {
        @SerializedName("ip")
        private String ip;
        @SerializedName("echo_count")
        private int echoCount;
        @SerializedName("missing_count")
        private int missingCount;
        @SerializedName("rtt_min")
        private int rttMin;
        @SerializedName("rtt_total")
        private int rttTotal;

        public int getEchoCount() { return echoCount; }
        public String getIp() { return ip; }
        public int getMissingCount() { return missingCount; }
        public int getRttMin() { return rttMin; }
        public int getRttTotal() { return rttTotal; }

        public void setEchoCount(int echoCount) { this.echoCount = echoCount; }
        public void setIp(String ip) { this.ip = ip; }
        public void setMissingCount(int missingCount) { this.missingCount = missingCount; }
        public void setRttMin(int rttMin) { this.rttMin = rttMin; }
        public void setRttTotal(int rttTotal) { this.rttTotal = rttTotal; }
    }

    /**
     * Built by onDetectResult and given to DetectCallback along with a separate task id.
     */
    public static class DetectResult {
        @SerializedName("channel_connect_time")
        private int channelConnectTime;
        @SerializedName("code")
        private int code;
        @SerializedName("speed")
        private int speed;
        @SerializedName("tcp_connect_time")
        private int tcpConnectTime;
        @SerializedName("udp_connect_time")
        private int udpConnectTime;

        public int getChannelConnectTime() { return channelConnectTime; }
        public int getCode() { return code; }
        public int getSpeed() { return speed; }
        public int getTcpConnectTime() { return tcpConnectTime; }
        public int getUdpConnectTime() { return udpConnectTime; }

        public void setChannelConnectTime(int channelConnectTime) { this.channelConnectTime = channelConnectTime; }
        public void setCode(int code) { this.code = code; }
        public void setSpeed(int speed) { this.speed = speed; }
        public void setTcpConnectTime(int tcpConnectTime) { this.tcpConnectTime = tcpConnectTime; }
        public void setUdpConnectTime(int udpConnectTime) { this.udpConnectTime = udpConnectTime; }
    }

    /**
     * Nothing in this class creates one, since onPerfMessage forwards the raw status, code and
     * message instead.
     */
    public static class PerfResult {
        @SerializedName("avg_rtt")
        private int avgRtt;
        @SerializedName("jitter_rtt")
        private int jitterRtt;
        @SerializedName("min_rtt")
        private int minRtt;
        @SerializedName("packet_lost")
        private int packetLost;
        @SerializedName("speed")
        private int speed;

        public int getAvgRtt() { return avgRtt; }
        public int getJitterRtt() { return jitterRtt; }
        public int getMinRtt() { return minRtt; }
        public int getPacketLost() { return packetLost; }
        public int getSpeed() { return speed; }

        public void setAvgRtt(int avgRtt) { this.avgRtt = avgRtt; }
        public void setJitterRtt(int jitterRtt) { this.jitterRtt = jitterRtt; }
        public void setMinRtt(int minRtt) { this.minRtt = minRtt; }
        public void setPacketLost(int packetLost) { this.packetLost = packetLost; }
        public void setSpeed(int speed) { this.speed = speed; }
    }

    /**
     * Returned by getRemoteIpObj after converting the string from the native getRemoteIp.
     */
    public static class RemoteIp {
        @SerializedName("node_id")
        private int nodeId;
        @SerializedName("remote_ip")
        private String remoteIp;

        public int getNodeId() { return nodeId; }
        public String getRemoteIp() { return remoteIp; }

        public void setNodeId(int nodeId) { this.nodeId = nodeId; }
        public void setRemoteIp(String remoteIp) { this.remoteIp = remoteIp; }
    }

    /**
     * Returned by querySpeed; the totals are long while the up and down speeds are int.
     */
    public static class Speed {
        @SerializedName("max_speeds")
        private Map<String, Integer> maxSpeeds;
        @SerializedName("speed_limited")
        private boolean speedLimited;
        @SerializedName("down_speed")
        private int downSpeed;
        @SerializedName("total_down")
        private long totalDown;
        @SerializedName("total_up")
        private long totalUp;
        @SerializedName("up_speed")
        private int upSpeed;

        public int getDownSpeed() { return downSpeed; }
        public Map<String, Integer> getMaxSpeeds() { return maxSpeeds; }
        public boolean getSpeedLimited() { return speedLimited; }
        public long getTotalDown() { return totalDown; }
        public long getTotalUp() { return totalUp; }
        public int getUpSpeed() { return upSpeed; }

        public void setDownSpeed(int downSpeed) { this.downSpeed = downSpeed; }
        public void setMaxSpeeds(Map<String, Integer> maxSpeeds) { this.maxSpeeds = maxSpeeds; }
        public void setSpeedLimited(boolean speedLimited) { this.speedLimited = speedLimited; }
        public void setTotalDown(long totalDown) { this.totalDown = totalDown; }
        public void setTotalUp(long totalUp) { this.totalUp = totalUp; }
        public void setUpSpeed(int upSpeed) { this.upSpeed = upSpeed; }
    }

    public interface PingStatusCallback {
        void onPingStatus(String hostId, String host, PingHostResult result);
        void onPingRawStatus(PingRawResult result);
    }

    public interface DetectCallback {
        void onDetectResult(String taskId, DetectResult result);
    }

    public interface SkipIpDomainCallback {
        void setSkipIpDomain(String domain);
    }

    /**
     * Besides plain notifications, vpnProtecteFd and runByeDpi return values that the static
     * dispatchers hand straight back to their caller.
     */
    public interface TalraTecConnectionCallback {
        void onTalraTecConnection(int status, int error, String sessionId, String param);
        void onTalraTecEvent(int eventType, String jsonData);
        boolean vpnProtecteFd(int fd);
        int runByeDpi(String jsonData);
    }

    public interface PerfCallback {
        void onPerfMessage(int status, int error, String message);
    }

    /**
     * Double-checked locking: the unlocked test skips synchronisation once the object exists, and
     * the second test under instanceLock stops two racing threads from building two objects. After
     * deInstance, the next call builds a fresh object whose callback slots are all null.
     */
    public static TalraTecJni getInstance() {
        if (null == instance) {
            synchronized(instanceLock) {
                if (null == instance) {
                    instance = new TalraTecJni();
                }
            }
        }

        return instance;
    }

    /**
     * Calls the native stop before clearing the reference, both under instanceLock, so a
     * concurrent getInstance that reaches the lock waits and then builds a new object. Once the
     * reference is cleared, every static dispatcher returns its no-instance default, and a second
     * call finds null and does nothing.
     */
    public static void deInstance() {
        synchronized(instanceLock) {
            if (instance != null) {
                instance.stop();
                instance = null;
            }
        }
    }

    /**
     * If a callback is running on another thread, this returns only after it ends; passing null
     * stops delivery of status, events, fd protection and runByeDpi.
     */
    public void setTalraTecConnectionCallback(TalraTecConnectionCallback callback) {
        cbLock.lock();
        try {
            this.cb = callback;
        } finally {
            cbLock.unlock();
        }
    }

    public void setDetectCallback(DetectCallback callback) {
        cbLock.lock();
        try {
            this.detectCb = callback;
        } finally {
            cbLock.unlock();
        }
    }

    public void setPerfCallback(PerfCallback callback) {
        cbLock.lock();
        try {
            this.perfCb = callback;
        } finally {
            cbLock.unlock();
        }
    }

    /**
     * This one slot serves both onPingStatus and onPingRawStatus.
     */
    public void setPingStatusCallback(PingStatusCallback callback) {
        cbLock.lock();
        try {
            this.pingCb = callback;
        } finally {
            cbLock.unlock();
        }
    }

    public void setSkipIpDomainCallback(SkipIpDomainCallback callback) {
        cbLock.lock();
        try {
            this.skipIpDomainCb = callback;
        } finally {
            cbLock.unlock();
        }
    }

    /**
     * Reads instance once into a local, so a concurrent deInstance can't make it null mid-call.
     * The unlocked cb test avoids locking when nothing is registered, and the second test under
     * the lock is needed because a setter may clear cb in between. Callback exceptions are logged
     * and never reach the native caller.
     */
    public static void onTalraTecStatus(int status, int error, String sessionId, String param) {
        TalraTecJni inst = instance;
        if (null == inst) return;

        if (inst.cb == null) return;

        inst.cbLock.lock();
        try {
            if (inst.cb != null) {
                inst.cb.onTalraTecConnection(status, error, sessionId, param);
            }
        } catch (Exception e) {
            LogcatLogger.log("onTalraTecStatus error: " + e.getMessage());
        } finally {
            inst.cbLock.unlock();
        }
    }

    /**
     * Uses the same check, lock and catch steps as onTalraTecStatus, and forwards the JSON text
     * unconverted.
     */
    public static void onTalraTecEvent(int eventType, String jsonData) {
        TalraTecJni inst = instance;
        if (null == inst) return;

        if (inst.cb == null) return;

        inst.cbLock.lock();
        try {
            if (inst.cb != null) {
                inst.cb.onTalraTecEvent(eventType, jsonData);
            }
        } catch (Exception e) {
            LogcatLogger.log("onTalraTecEvent error: " + e.getMessage());
        } finally {
            inst.cbLock.unlock();
        }
    }

    /**
     * Defaults differ by case: no instance gives true, an instance without cb gives false, and a
     * callback that throws also gives false after logging. For example, after deInstance a call
     * with fd 42 returns true without touching any callback.
     */
    public static boolean vpnProtecteFd(int fd) {
        TalraTecJni inst = instance;
        if (null == inst) return true;
        
        if (inst.cb == null) return false;

        inst.cbLock.lock();
        try {
            if (inst.cb != null) {
                return inst.cb.vpnProtecteFd(fd);
            }
        } catch (Exception e) {
            LogcatLogger.log("vpnProtecteFd error: " + e.getMessage());
        } finally {
            inst.cbLock.unlock();
        }

        // Reached when cb was cleared between the unlocked check and the lock, or when the
        // callback threw.
        return false;
    }

    /**
     * Skips the unlocked cb check and takes the lock at once. It returns -1 for no instance, no
     * callback or an exception, which is dropped without logging, so callers can't tell these
     * cases from a callback that itself returns -1.
     */
    public static int onRunByeDpi(String jsonData) {
        TalraTecJni inst = instance;
        if (null == inst) return -1;

        inst.cbLock.lock();
        try {
            if (inst.cb != null) {
                return inst.cb.runByeDpi(jsonData);
            }
        } catch (Exception e) {
        } finally {
            inst.cbLock.unlock();
        }

        return -1;
    }

    /**
     * Null or empty domains are filtered out before the instance is looked up, so the callback
     * never sees them.
     */
    public static void setSkipIpDomain(String domain) {
        if (domain == null || domain.isEmpty()) {
            return;
        }

        TalraTecJni inst = instance;
        if (null == inst) return;

        inst.cbLock.lock();
        try {
            if (inst.skipIpDomainCb != null) {
                inst.skipIpDomainCb.setSkipIpDomain(domain);
            }
        } catch (Exception e) {
            LogcatLogger.log("setSkipIpDomain error: " + e.getMessage());
        } finally {
            inst.cbLock.unlock();
        }
    }

    /**
     * Nothing is delivered when hostsJson is null or empty; hostId and host pass through
     * unconverted.
     */
    public static void onPingStatus(String hostId, String host, String hostsJson) {
        TalraTecJni inst = instance;
        if (null == inst || hostsJson == null || hostsJson.isEmpty()) return;

        inst.cbLock.lock();
        try {
            if (inst.pingCb != null) {
                // This catch covers both GSON.fromJson and the callback, so an exception thrown by the
                // callback is logged under the parse-failure message.
                try {
                    PingHostResult result = GSON.fromJson(hostsJson, PingHostResult.class);
                    inst.pingCb.onPingStatus(hostId, host, result);
                } catch (Exception e) {
                    LogcatLogger.log("Failed to parse PingHostResult: " + e.getMessage());
                }
            }
        } finally {
            inst.cbLock.unlock();
        }
    }

    /**
     * Uses the same guard and handling as onPingStatus, but builds a PingRawResult and passes no
     * host id.
     */
    public static void onPingRawStatus(String hostsJson) {
        TalraTecJni inst = instance;
        if (null == inst || hostsJson == null || hostsJson.isEmpty()) return;

        inst.cbLock.lock();
        try {
            if (inst.pingCb != null) {
                try {
                    PingRawResult result = GSON.fromJson(hostsJson, PingRawResult.class);
                    inst.pingCb.onPingRawStatus(result);
                } catch (Exception e) {
                    LogcatLogger.log("Failed to parse PingRawResult: " + e.getMessage());
                }
            }
        } finally {
            inst.cbLock.unlock();
        }
    }

    /**
     * Requires a non-empty resultJson, so a task id that arrives without result JSON is never
     * reported.
     */
    public static void onDetectResult(String taskId, String resultJson) {
        TalraTecJni inst = instance;
        if (null == inst || resultJson == null || resultJson.isEmpty()) return;

        inst.cbLock.lock();
        try {
            if (inst.detectCb != null) {
                try {
                    DetectResult result = GSON.fromJson(resultJson, DetectResult.class);
                    inst.detectCb.onDetectResult(taskId, result);
                } catch (Exception e) {
                    LogcatLogger.log("Failed to parse DetectResult: " + e.getMessage());
                }
            }
        } finally {
            inst.cbLock.unlock();
        }
    }

    /**
     * No conversion here: status, errCode and message go straight to perfCb, and an empty message
     * is still delivered.
     */
    public static void onPerfMessage(int status, int errCode, String message) {
        TalraTecJni inst = instance;
        if (null == inst) return;

        inst.cbLock.lock();
        try {
            if (inst.perfCb != null) {
                inst.perfCb.onPerfMessage(status, errCode, message);
            }
        } catch (Exception e) {
            LogcatLogger.log("onPerfMessage error: " + e.getMessage());
        } finally {
            inst.cbLock.unlock();
        }
    }

    /**
     * Implemented in the talratec library loaded above; calling one before that library is loaded
     * throws UnsatisfiedLinkError.
     */
    public native void changeConnectMode(int mode);
    public native void changeVpnMode(int mode);
    public native String doCmd(int cmd, String param, int timeoutSeconds);

    /**
     * A null map sends an empty string. A map that GSON.toJson can't convert returns an empty string
     * without calling native code, so the caller can't tell this from an empty native reply.
     */
    public String doCmd(int cmd, Map<String, ?> param, int timeoutSeconds) {
        String jsonParam = "";
        if (param != null) {
            try {
                jsonParam = GSON.toJson(param);
            } catch (Exception e) {
                LogcatLogger.log("Failed to serialize param: " + e.getMessage());
                return "";
            }
        }
        return doCmd(cmd, jsonParam, timeoutSeconds);
    }

    /**
     * Null covers both a null or empty native reply and a failed conversion.
     */
    public RemoteIp getRemoteIpObj() {
        try {
            String jsonResult = getRemoteIp();
            return (jsonResult != null && !jsonResult.isEmpty())
                    ? GSON.fromJson(jsonResult, RemoteIp.class)
                    : null;
        } catch (Exception e) {
            LogcatLogger.log("Failed to parse RemoteIp: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null whenever the singleton is cleared, even though this object still exists; a
     * reference kept past deInstance gets null here and never calls the native getSpeed.
     */
    public Speed querySpeed() {
        if (null == instance) return null;

        try {
            String jsonResult = getSpeed();
            return (jsonResult != null && !jsonResult.isEmpty())
                    ? GSON.fromJson(jsonResult, Speed.class)
                    : null;
        } catch (Exception e) {
            LogcatLogger.log("Failed to parse Speed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Unlike doCmd, a failed serialisation still sends the command, with an empty parameter
     * string.
     */
    public void sendCmd(int cmd, Map<String, Object> param) {
        String jsonParam = "";
        if (param != null) {
            try {
                jsonParam = GSON.toJson(param);
            } catch (Exception e) {
                LogcatLogger.log("Failed to serialize param: " + e.getMessage());
            }
        }
        sendCmd(cmd, jsonParam);
    }

    public native void detectStart(String taskId, String param);
    public native void detectStop();
    public native void enableLogConsole();
    public native int getProxyPort();
    public native String getRemoteIp();
    public native String getSpeed();
    public native void init(String path, String extraParam, boolean useRandomKey);
    public native void newLogFile(String path);
    public native void perfPingStart(String configStr);
    public native void perfStart(String configStr, int timeoutSeconds, boolean enableEncrypt, boolean enableDynamicKey);
    public native void perfStop();
    public native void pingGroups(String groups, String modules, boolean enableEncrypt, boolean enableDynamicKey, int timeoutSeconds);
    public native void pingInit();
    public native void pingRaw(String servers);
    /**
     * Takes RemoteHost objects directly rather than a JSON string, unlike the other configuration
     * calls.
     */
    public native void pingStart(List<RemoteHost> hosts);
    public native void pingStop();
    public native void pingUninit();
    public native void pingUpdateDnsServer(String dnsServer);
    public native String queryInfo(int type);
    public native void sendCmd(int cmd, String param);
    public native void setPassIps(String ips);
    public native void start(Context context, VpnClientConfig config);
    public native void apiPxyStart(int vpnType, boolean enableDpi);
    public native void apiPxyStop();
    public native int apiPxyGetPort();
    public native void apiPxyUpdateDnsserver(String domain);
    public native void stop();
    public native void uninit();
    public native void updateDnsServer(String dnsServer);
    public native void vlog(int level, String message, String fieldsJson);
}
