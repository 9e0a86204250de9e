/*
 * Serializes a map of ping groups to JSON and passes it to the TalraTecJni singleton as a group
 * ping, first registering itself as that singleton's ping-status callback. Results that come back
 * through the callback are forwarded to whatever VpnPluginHandler is in the volatile callback
 * field, and they are dropped while that field is null.
 */
package com.talratec.sdk;

import app.boost.VpnPluginHandler;

import logging.LogcatLogger;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class PingGroupSender implements TalraTecJni.PingStatusCallback {
    public static final Gson gson = new Gson();
    public final ReentrantLock lock = new ReentrantLock();

    public volatile VpnPluginHandler callback = null;
    public volatile boolean started = false;

    // 将分组序列化为 JSON 后发起分组 ping
    public final void pingGroupsV2(String routers, String cdnRouter, Map groupMap) {
        if (groupMap.isEmpty()) return;

        String groups;
        // A null routers throws inside this try, so it is logged and skipped in the same way as a
        // serialization failure.
        try {
            groups = gson.toJson(groupMap);

            // A non-empty routers is appended after "@". For example, JSON '{...}' with routers "x"
            // becomes '{...}@x'.
            if(!routers.isEmpty()) groups = groups + "@" + routers;
        }
        catch (Exception e) {
            LogcatLogger.log("pingGroupsV2: Failed to serialize groupMap: " + e.getMessage());
            return;
        }

        if (groups.isEmpty()) return;
        // The callback is registered before the ping starts, so status reports for this ping reach
        // this sender.
        TalraTecJni.getInstance().setPingStatusCallback(this);
        TalraTecJni.getInstance().pingGroups(groups, cdnRouter, true, true, 2);
    }

    @Override
    public final void onPingStatus(String hostId, String host, TalraTecJni.PingHostResult result) {
        // The volatile field is read once into a local variable, so the null check and the call
        // use the same handler even if another thread replaces it in between.
        VpnPluginHandler callback = this.callback;
        if(callback != null) {
            callback.onPingStatus(hostId, host, result);
        }
    }

    @Override
    public final void onPingRawStatus(TalraTecJni.PingRawResult rawResult) {
        VpnPluginHandler callback = this.callback;
        if(callback != null) {
            callback.onPingRawStatus(rawResult);
        }
    }
}
