/*
 * Wraps the native ping singleton for callers. init and uninit toggle the isInitialized flag, so a
 * repeat call skips the native call. Each start method returns early on null or empty input,
 * registers this object as the native status callback, then starts the ping. Native results arrive
 * through onPingStatus and onPingRawStatus, which forward them to the caller's callback held in
 * pingCb. pingStop clears the native registration before stopping, so a later start must register
 * again.
 */
package com.talratec.sdk;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 高效 Ping 客户端。
 * <p>
 * 内部托管 {@link TalraTecJni#pingInit()} / {@link TalraTecJni#pingUninit()}
 * 生命周期（多次 init 幂等，多次 uninit 安全）。
 */
public class PingClient implements TalraTecJni.PingStatusCallback {
    private static final Gson GSON = new Gson();
    private final ReentrantLock cbLock = new ReentrantLock();
    /**
     * Volatile so the forwarding methods read the latest callback without taking cbLock, which
     * only guards writes.
     */
    private volatile TalraTecJni.PingStatusCallback pingCb = null;
    private volatile boolean isInitialized = false;

    /**
     * 初始化 Ping 功能（幂等）。
     */
    public void init() {
        if (isInitialized) {
            return;
        }
        TalraTecJni.getInstance().pingInit();
        isInitialized = true;
    }

    /**
     * 销毁 Ping 功能（幂等，多次调用安全）。
     */
    public void uninit() {
        if (!isInitialized) {
            return;
        }
        TalraTecJni.getInstance().pingUninit();
        isInitialized = false;
    }

    /**
     * 设置状态回调。传入 null 清除回调。
     */
    public void setPingStatusCallback(TalraTecJni.PingStatusCallback cb) {
        cbLock.lock();
        try {
            pingCb = cb;
        } finally {
            cbLock.unlock();
        }
    }

    /**
     * 启动批量节点 Ping。
     */
    public void pingStart(List<RemoteHost> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        // This object is registered on every start because pingStop replaces the native
        // registration with null.
        TalraTecJni.getInstance().setPingStatusCallback(this);
        TalraTecJni.getInstance().pingStart(hosts);
    }

    /**
     * 启动分组 Ping。
     */
    public void pingGroups(String hosts, String host_protocol, boolean proxy_mode, boolean pingNode) {
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        TalraTecJni.getInstance().setPingStatusCallback(this);
        // The last argument is 0 here, while pingGroupsV2 passes 2 with its JSON string.
        TalraTecJni.getInstance().pingGroups(hosts, host_protocol, proxy_mode, pingNode, 0);
    }

    /**
     * 启动分组 Ping（传入分组 map 和分组名）。
     * groupMap 会被序列化为 JSON，分组名非空时以 "@" 拼接在后。
     *
     * @param groupMap  分组映射，非空
     * @param group     分组名，可为 null 或空
     * @param protocol  网络协议
     * @param proxyMode 是否启用代理模式
     * @param pingNode  是否 Ping 节点
     */
    public void pingGroupsV2(Map<String, String> groupMap, String group, String protocol, boolean proxyMode, boolean pingNode) {
        if (groupMap == null || groupMap.isEmpty()) {
            return;
        }
        String hosts;
        try {
            hosts = GSON.toJson(groupMap);
            if (group != null && !group.isEmpty()) {
                // Example: the map {"a":"1"} with group "g" gives {"a":"1"}@g, while a null or
                // empty group leaves the JSON unchanged.
                hosts = hosts + "@" + group;
            }
        } catch (Exception e) {
            // A serialization failure is logged at error level and no ping starts.
            VLog.e("pingGroupsV2: Failed to serialize groupMap: " + e.getMessage());
            return;
        }
        if (hosts == null || hosts.isEmpty()) {
            return;
        }

        TalraTecJni.getInstance().setPingStatusCallback(this);
        TalraTecJni.getInstance().pingGroups(hosts, protocol, proxyMode, pingNode, 2);
    }

    /**
     * 启动原始服务端点 Ping。
     */
    public void pingRaw(String servers) {
        if (servers == null || servers.isEmpty()) {
            return;
        }
        TalraTecJni.getInstance().setPingStatusCallback(this);
        TalraTecJni.getInstance().pingRaw(servers);
    }

    /**
     * 停止当前 Ping 操作，并清除回调。
     */
    public void pingStop() {
        // Only the native registration is cleared, so pingCb keeps the caller's callback for the
        // next start.
        TalraTecJni.getInstance().setPingStatusCallback(null);
        TalraTecJni.getInstance().pingStop();
    }

    @Override
    public void onPingStatus(String hostId, String host, TalraTecJni.PingHostResult result) {
        // The callback is read once into a local, so the null check and the call use the same
        // value even if setPingStatusCallback changes it in between.
        TalraTecJni.PingStatusCallback cb = pingCb;
        if (cb != null) {
            cb.onPingStatus(hostId, host, result);
        }
    }

    @Override
    public void onPingRawStatus(TalraTecJni.PingRawResult result) {
        TalraTecJni.PingStatusCallback cb = pingCb;
        if (cb != null) {
            cb.onPingRawStatus(result);
        }
    }
}
