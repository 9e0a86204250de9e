/*
 * Stands for the talratec native VPN engine (libtalratec) behind TalraTecJni's native methods: a
 * Robolectric shadow, listed in src/test/resources/robolectric.properties. It keeps the state it is
 * given and answers through TalraTecJni's real static dispatchers, on one engine thread, as the
 * native threads would. Every number in an answer is derived from the input strings; nothing is
 * measured and nothing goes on the network. Answers are never null strings.
 */
package shadows;

import android.content.Context;
import android.util.Log;

import com.talratec.sdk.TalraTecJni;
import com.talratec.sdk.VpnClientConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@Implements(value = TalraTecJni.class, isInAndroidSdk = false)
public class ShadowTalraTecJni {
    private static final String TAG = "talratec-engine";

    /** The engine's one callback thread, shared by every instance, as in the native library. */
    private static ExecutorService worker;

    private VpnClientConfig config;
    private boolean running;
    private int vpnMode;
    private int connectMode;
    private String passIps = "";
    private String dnsServer = "";
    private final List<String> skipIpDomains = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    /** Bumped by pingStop/detectStop, so answers queued before the stop are dropped. */
    private int pingRun;
    private int detectRun;

    /** The shadow of the current TalraTecJni singleton. */
    public static ShadowTalraTecJni current() {
        return Shadow.extract(TalraTecJni.getInstance());
    }

    /** Waits until every answer queued on the engine thread has been delivered. */
    public static void awaitIdle() {
        try {
            engine().submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("engine thread did not go idle", e);
        }
    }

    /** A fresh engine: the queued answers are dropped and the singleton is forgotten. */
    @Resetter
    public static synchronized void reset() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        ReflectionHelpers.setStaticField(TalraTecJni.class, "instance", null);
    }

    private static synchronized ExecutorService engine() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "talratec-engine");
                t.setDaemon(true);
                return t;
            });
        }
        return worker;
    }

    private static void post(Runnable r) {
        engine().execute(r);
    }

    /** A number in [from, from + span) taken from the text, the same on every run. */
    static int derive(String text, int from, int span) {
        return from + Math.floorMod(String.valueOf(text).hashCode(), span);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Writes to android.util.Log; never back through VLog, which would call here again. */
    @Implementation
    protected void vlog(int level, String message, String fieldsJson) {
        String fields = orEmpty(fieldsJson);
        Log.println(Math.max(Log.DEBUG, Math.min(Log.ERROR, Log.DEBUG + level)), TAG,
                fields.isEmpty() ? orEmpty(message) : message + " " + fields);
    }

    @Implementation
    protected void start(Context context, VpnClientConfig cfg) {
        final String session;
        synchronized (this) {
            config = cfg;
            running = true;
            vpnMode = cfg.vpnMode;
            connectMode = cfg.connectMode;
            passIps = cfg.getPassIps();
            dnsServer = orEmpty(cfg.getDnsServers());
            session = orEmpty(cfg.getSessionId());
        }
        post(() -> TalraTecJni.onTalraTecStatus(1, 0, session, ""));
        post(() -> TalraTecJni.onTalraTecStatus(2, 0, session, ""));
    }

    @Implementation
    protected void stop() {
        final String session;
        synchronized (this) {
            if (!running) return;
            running = false;
            session = orEmpty(config.getSessionId());
        }
        post(() -> TalraTecJni.onTalraTecStatus(0, 0, session, ""));
    }

    @Implementation
    protected synchronized void changeVpnMode(int mode) {
        vpnMode = mode;
    }

    @Implementation
    protected synchronized void changeConnectMode(int mode) {
        connectMode = mode;
    }

    @Implementation
    protected synchronized void setPassIps(String ips) {
        passIps = orEmpty(ips);
    }

    @Implementation
    protected synchronized void updateDnsServer(String server) {
        dnsServer = orEmpty(server);
    }

    /** 1 answers the ping path event; 8 adds to the skip list; every command is recorded. */
    @Implementation
    protected void sendCmd(int cmd, String param) {
        final VpnClientConfig cfg;
        synchronized (this) {
            commands.add(cmd + " " + orEmpty(param));
            if (cmd == TalraTecJni.CMD_SKIP_IPDOMAIN && param != null && !param.isEmpty()) {
                skipIpDomains.add(param);
            }
            if (cmd != TalraTecJni.CMD_PING_PATH || !running) return;
            cfg = config;
        }
        final String json = pingPath(cfg).toString();
        post(() -> TalraTecJni.onTalraTecEvent(TalraTecJni.EVENT_PING_PATH, json));
    }

    /** 2 gives the run's stats, 6 its peek log; "" when nothing runs or for other commands. */
    @Implementation
    protected synchronized String doCmd(int cmd, String param, int timeoutSeconds) {
        commands.add(cmd + " " + orEmpty(param));
        if (!running || (cmd != TalraTecJni.CMD_DUMP_STATS && cmd != TalraTecJni.CMD_DUMP_SPEED)) {
            return "";
        }
        String server = orEmpty(config.getServer());
        String session = orEmpty(config.getSessionId());
        try {
            JSONObject maxSpeeds = new JSONObject()
                    .put("up", derive(server + "up", 100, 9900))
                    .put("down", derive(server + "down", 1000, 99000));
            JSONObject out = new JSONObject().put("sessionId", session).put("maxSpeeds", maxSpeeds);
            if (cmd == TalraTecJni.CMD_DUMP_STATS) {
                return out.put("totalUp", (long) derive(session + server, 1, 1 << 20))
                        .put("totalDown", (long) derive(server + session, 1, 1 << 24))
                        .toString();
            }
            JSONObject connection = new JSONObject().put("server", server)
                    .put("connectMode", connectMode)
                    .put("connectTime", derive(server, 50, 450));
            JSONObject route = new JSONObject().put("router", config.getCdnRouter())
                    .put("vpnMode", vpnMode);
            return out.put("connectionHistory", new JSONArray().put(connection))
                    .put("routeHistory", new JSONArray().put(route))
                    .toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /** {"node_id", "ip"} of the server the run was started with; "" before start. */
    @Implementation
    protected synchronized String queryInfo(int type) {
        if (!running) return "";
        String server = orEmpty(config.getServer());
        try {
            return new JSONObject().put("node_id", derive(server + "#" + type, 1, 9999))
                    .put("ip", hostOf(server)).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /** "scheme://host:port/path" or "host:port" gives host; anything else comes back as given. */
    private static String hostOf(String server) {
        String s = server.contains("://") ? server.substring(server.indexOf("://") + 3) : server;
        if (s.indexOf('/') >= 0) s = s.substring(0, s.indexOf('/'));
        int colon = s.indexOf(':');
        return colon > 0 && colon == s.lastIndexOf(':') ? s.substring(0, colon) : s;
    }

    /** groups is JSON {groupId: "hosts"}, optionally followed by "@routers": one answer a group. */
    @Implementation
    protected void pingGroups(String groups, String modules, boolean enableEncrypt,
                              boolean enableDynamicKey, int timeoutSeconds) {
        String text = orEmpty(groups);
        int end = text.lastIndexOf('}');
        final JSONObject parsed;
        try {
            parsed = new JSONObject(end < 0 ? text : text.substring(0, end + 1));
        } catch (JSONException e) {
            Log.w(TAG, "pingGroups: bad groups: " + e.getMessage());
            return;
        }
        final int run;
        synchronized (this) {
            run = pingRun;
        }
        for (Iterator<String> it = parsed.keys(); it.hasNext(); ) {
            final String groupId = it.next();
            final String hosts = parsed.optString(groupId, "");
            final String result = pingResult(groupId, hosts).toString();
            post(() -> {
                synchronized (this) {
                    if (run != pingRun) return;
                }
                TalraTecJni.onPingStatus(groupId, hosts, result);
            });
        }
    }

    @Implementation
    protected synchronized void pingStop() {
        pingRun++;
    }

    /** Answers once with the first argument echoed as the task id. */
    @Implementation
    protected void detectStart(String taskId, String param) {
        final String id = orEmpty(taskId);
        final String seed = id + "|" + orEmpty(param);
        final int run;
        synchronized (this) {
            run = detectRun;
        }
        final String result;
        try {
            result = new JSONObject().put("code", 0)
                    .put("tcp_connect_time", derive(seed + "tcp", 20, 280))
                    .put("udp_connect_time", derive(seed + "udp", 20, 280))
                    .put("channel_connect_time", derive(seed + "channel", 40, 460))
                    .put("speed", derive(seed + "speed", 100, 9900))
                    .toString();
        } catch (JSONException e) {
            return;
        }
        post(() -> {
            synchronized (this) {
                if (run != detectRun) return;
            }
            TalraTecJni.onDetectResult(id, result);
        });
    }

    @Implementation
    protected synchronized void detectStop() {
        detectRun++;
    }

    private static JSONObject pingResult(String groupId, String hosts) {
        JSONObject o = new JSONObject();
        try {
            if (hosts.isEmpty()) {
                return o.put("success", false);
            }
            String seed = groupId + "@" + hosts;
            int missing = derive(seed + "loss", 0, 3);
            int rttMin = derive(seed + "rtt", 20, 180);
            int echo = 10 - missing;
            return o.put("success", true)
                    .put("tcp_rtt", rttMin + derive(seed + "tcp", 0, 20))
                    .put("udp_echo", echo)
                    .put("udp_missing", missing)
                    .put("udp_rtt_min", rttMin)
                    .put("udp_rtt_total", echo * rttMin + derive(seed + "jitter", 0, 10 * echo + 1));
        } catch (JSONException e) {
            return o;
        }
    }

    private static JSONObject pingPath(VpnClientConfig cfg) {
        String server = orEmpty(cfg.getServer());
        String router = cfg.getCdnRouter();
        String protocol = cfg.getEnableUdp() ? "udp" : "tcp";
        int raw = derive(server, 60, 240);
        int direct = raw - derive(server + router, 0, raw / 4);
        int boost = direct - derive(router + server, 1, direct / 3);
        JSONObject o = new JSONObject();
        try {
            o.put("raw", path(protocol, raw, derive(server + "raw", 0, 8)));
            o.put("direct", path(protocol, direct, derive(server + "direct", 0, 5)));
            o.put("boost", path(protocol, boost, derive(router + "boost", 0, 3)));
        } catch (JSONException ignored) {
        }
        return o;
    }

    private static JSONObject path(String protocol, int ping, int packetLoss) throws JSONException {
        return new JSONObject().put("protocol", protocol).put("ping", ping).put("packetLoss", packetLoss);
    }

    // What the engine was given, for tests.

    public synchronized boolean isRunning() { return running; }
    public synchronized VpnClientConfig getConfig() { return config; }
    public synchronized int getVpnMode() { return vpnMode; }
    public synchronized int getConnectMode() { return connectMode; }
    public synchronized String getPassIps() { return passIps; }
    public synchronized String getDnsServer() { return dnsServer; }
    public synchronized List<String> getSkipIpDomains() { return new ArrayList<>(skipIpDomains); }
    /** Each sendCmd/doCmd as "cmd param". */
    public synchronized List<String> getCommands() { return new ArrayList<>(commands); }
}
