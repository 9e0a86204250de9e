/*
 * Checks the static entry points of TalraTecJni that the engine calls. Ping and detect JSON must
 * arrive parsed at the callbacks registered on the getInstance() singleton, and unparseable or
 * empty JSON must reach no callback. Status, event, socket-protect and ByeDpi calls must reach the
 * connection callback, with that callback's answers returned to the caller. Each test registers
 * its own receivers on the singleton before calling the static dispatchers, because the
 * registrations live on that one shared object.
 */
package com.talratec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine calls TalraTecJni's static dispatchers; they hand its JSON to the registered callbacks. */
@RunWith(RobolectricTestRunner.class)
public class TalraTecJniTest {

    /**
     * Records each hostId|host pair in arrival order and keeps only the latest PingHostResult, so
     * a test can check both how many reports arrived and what the last one held.
     */
    private static class Ping implements TalraTecJni.PingStatusCallback {
        final List<String> ids = new ArrayList<>();
        TalraTecJni.PingHostResult host;

        @Override
        public void onPingStatus(String hostId, String host, TalraTecJni.PingHostResult result) {
            ids.add(hostId + "|" + host);
            this.host = result;
        }

        @Override
        public void onPingRawStatus(TalraTecJni.PingRawResult result) {
        }
    }

    /**
     * Logs every call as one string in arrival order and answers with the configurable protect and
     * byeDpi values. With fail set, each method throws before logging, which lets a test check
     * what the dispatcher does when its receiver throws.
     */
    private static class Connection implements TalraTecJni.TalraTecConnectionCallback {
        final List<String> calls = new ArrayList<>();
        /**
         * Defaults to true, so a false answer in the default-value test cannot have come from this
         * receiver's normal return.
         */
        boolean protect = true;
        /**
         * Defaults to 0, which differs from the -1 the dispatcher answers when no receiver works.
         */
        int byeDpi;
        boolean fail;

        @Override
        public void onTalraTecConnection(int status, int error, String sessionId, String param) {
            if (fail) throw new IllegalStateException("receiver failed");
            calls.add("status " + status + " " + error + " " + sessionId + " " + param);
        }

        @Override
        public void onTalraTecEvent(int eventType, String jsonData) {
            if (fail) throw new IllegalStateException("receiver failed");
            calls.add("event " + eventType + " " + jsonData);
        }

        @Override
        public boolean vpnProtecteFd(int fd) {
            if (fail) throw new IllegalStateException("receiver failed");
            calls.add("protect " + fd);
            return protect;
        }

        @Override
        public int runByeDpi(String jsonData) {
            if (fail) throw new IllegalStateException("receiver failed");
            calls.add("byedpi " + jsonData);
            return byeDpi;
        }
    }

    @Test
    public void pingStatusJsonReachesThePingCallbackParsed() {
        Ping ping = new Ping();
        TalraTecJni.getInstance().setPingStatusCallback(ping);

        // Every numeric field has a distinct value, so a getter wired to the wrong JSON key would
        // fail its assertion.
        TalraTecJni.onPingStatus("group-a", "edge-1.test", "{\"success\":true,\"tcp_rtt\":41,"
                + "\"udp_echo\":9,\"udp_missing\":1,\"udp_rtt_min\":35,\"udp_rtt_total\":360}");

        assertEquals(List.of("group-a|edge-1.test"), ping.ids);
        assertTrue(ping.host.getSuccess());
        assertEquals(41, ping.host.getTcpRtt());
        assertEquals(9, ping.host.getUdpEcho());
        assertEquals(1, ping.host.getUdpMissing());
        assertEquals(35, ping.host.getUdpRttMin());
        assertEquals(360, ping.host.getUdpRttTotal());
    }

    @Test
    public void detectJsonReachesTheDetectCallbackWithItsTaskId() {
        List<String> taskIds = new ArrayList<>();
        List<TalraTecJni.DetectResult> results = new ArrayList<>();
        TalraTecJni.getInstance().setDetectCallback((taskId, result) -> {
            taskIds.add(taskId);
            results.add(result);
        });

        // Each timing and the speed differ, so a swapped field would show up in one of the
        // assertions below.
        TalraTecJni.onDetectResult("task-7", "{\"code\":3,\"tcp_connect_time\":120,"
                + "\"udp_connect_time\":95,\"channel_connect_time\":210,\"speed\":4500}");

        assertEquals(List.of("task-7"), taskIds);
        TalraTecJni.DetectResult result = results.get(0);
        assertEquals(3, result.getCode());
        assertEquals(120, result.getTcpConnectTime());
        assertEquals(95, result.getUdpConnectTime());
        assertEquals(210, result.getChannelConnectTime());
        assertEquals(4500, result.getSpeed());
    }

    @Test
    public void badOrEmptyJsonIsDroppedWithoutReachingTheCallbacks() {
        Ping ping = new Ping();
        List<String> detected = new ArrayList<>();
        TalraTecJni.getInstance().setPingStatusCallback(ping);
        TalraTecJni.getInstance().setDetectCallback((taskId, result) -> detected.add(taskId));

        // Five inputs must all be dropped: truncated JSON, a string where a number is expected, an
        // empty string, plain text, and an empty detect payload.
        TalraTecJni.onPingStatus("group-a", "edge-1.test", "{\"tcp_rtt\":");
        TalraTecJni.onPingStatus("group-a", "edge-1.test", "{\"tcp_rtt\":\"fast\"}");
        TalraTecJni.onPingStatus("group-a", "edge-1.test", "");
        TalraTecJni.onDetectResult("task-7", "not json");
        TalraTecJni.onDetectResult("timeout", "");

        assertTrue(ping.ids.isEmpty());
        assertTrue(detected.isEmpty());
    }

    @Test
    public void connectionStatusAndEventsReachTheConnectionCallback() {
        Connection connection = new Connection();
        TalraTecJni.getInstance().setTalraTecConnectionCallback(connection);

        // The empty param produces the trailing space in the expected status string below, and
        // EVENT_PING_PATH is recorded as 1.
        TalraTecJni.onTalraTecStatus(2, 0, "session-1", "");
        TalraTecJni.onTalraTecEvent(TalraTecJni.EVENT_PING_PATH, "{\"boost\":{\"ping\":30}}");

        assertEquals(List.of("status 2 0 session-1 ", "event 1 {\"boost\":{\"ping\":30}}"), connection.calls);
    }

    @Test
    public void protectAndByeDpiAnswersGoBackToTheEngine() {
        Connection connection = new Connection();
        connection.protect = false;
        connection.byeDpi = 7;
        TalraTecJni.getInstance().setTalraTecConnectionCallback(connection);

        // The receiver is set to answer false and 7, so these results show that its answers are
        // returned unchanged.
        assertFalse(TalraTecJni.vpnProtecteFd(42));
        assertEquals(7, TalraTecJni.onRunByeDpi("-p 1080"));
        assertEquals(List.of("protect 42", "byedpi -p 1080"), connection.calls);
    }

    @Test
    public void withoutAWorkingReceiverTheEngineGetsTheDefaults() {
        TalraTecJni jni = TalraTecJni.getInstance();
        // With no receiver registered, the protect answer is false and the ByeDpi answer is -1.
        jni.setTalraTecConnectionCallback(null);
        assertFalse(TalraTecJni.vpnProtecteFd(42));
        assertEquals(-1, TalraTecJni.onRunByeDpi("-p 1080"));

        Connection failing = new Connection();
        failing.fail = true;
        jni.setTalraTecConnectionCallback(failing);
        // A receiver that throws must not let the exception escape these dispatcher calls, and the
        // engine still gets false and -1.
        TalraTecJni.onTalraTecStatus(2, 0, "session-1", "");
        TalraTecJni.onTalraTecEvent(1, "{}");
        assertFalse(TalraTecJni.vpnProtecteFd(42));
        assertEquals(-1, TalraTecJni.onRunByeDpi("-p 1080"));
    }

    @Test
    public void skipDomainsReachTheSkipCallbackButEmptyOnesDoNot() {
        List<String> skipped = new ArrayList<>();
        TalraTecJni.getInstance().setSkipIpDomainCallback(skipped::add);

        // Only the non-empty domain is forwarded; the empty string and null are both filtered out
        // before the callback.
        TalraTecJni.setSkipIpDomain("cdn.example.test");
        TalraTecJni.setSkipIpDomain("");
        TalraTecJni.setSkipIpDomain(null);

        assertEquals(List.of("cdn.example.test"), skipped);
    }
}
