/*
 * Polls a VPN service through a Messenger from a private HandlerThread. Once started, a one-second
 * loop sends a stat query. When a ping interval and a callback are set, it also periodically runs
 * a five-packet system ping and asks the service to ping. The local ping runs on a one-thread
 * executor and stores its figures in a single PingResult, kept in latestResults under the TAG key.
 * handlePingResponse later fills the service's raw, direct and boost figures into that same object
 * and hands it to the callback. release quits the thread and executor, after which start no longer
 * runs the loop.
 */
package com.talratec.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;

import java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class VpnMonitor {
    private static final String TAG = "VpnMonitor";

    /**
     * Tick period in milliseconds; the ping interval is checked once per tick, so a ping fires on
     * the first tick at or past the interval.
     */
    private static final int STAT_MONITOR_INTERVAL = 1000;
    /**
     * Packets per local ping; also the loss-rate denominator and the cap on counted replies.
     */
    private static final int LOCAL_PING_COUNT = 5;
    private static final long RESULT_TIMEOUT_MS = 30000; // 30秒超时

    private final Messenger messenger;
    private final AtomicBoolean isMonitoring = new AtomicBoolean(false);
    private final HandlerThread monitorThread;
    private final Handler monitorHandler;
    private final Context context;
    private final PowerManager pm;
    private final PingStatusCallback pingCallback;
    /**
     * Holds at most one entry, keyed by TAG, shared by the ping worker thread and whichever thread
     * calls handlePingResponse; only release clears it.
     */
    private final Map<String, PingResult> latestResults = new ConcurrentHashMap<>();
    // One local ping runs at a time; a ping asked for while one still runs is dropped, not queued.
    private final ExecutorService executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new SynchronousQueue<>(), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Seconds between pings; zero or negative turns pinging off, and the loop rereads it every
     * tick.
     */
    private int pingInterval = 0;
    /**
     * start sets this to now, so the first ping comes one full interval after start, not at once.
     */
    private long lastPingTime = 0;

    // 定义一个Java风格的回调接口
    public interface PingStatusCallback {
        void onPingResultUpdated(PingResult status);
    }

    // 统计监控任务
    private final Runnable statMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            // Catches a tick that runs after stop has cleared the flag.
            if (!isMonitoring.get()) return;

            try {
                // Stat query with what code 1; a send failure is only logged and the loop keeps
                // going.
                Message msg = Message.obtain(null, 1, 0, 0);
                messenger.send(msg);
            } catch (Exception e) {
                VLog.e("Send stat query error: " + e.getMessage());
            }

            // Ping监控
            if (pingInterval > 0 && pingCallback != null) {
                long currentTime = System.currentTimeMillis();
                // Example: with pingInterval 5 this needs 5000 ms since lastPingTime, so pings run
                // roughly every five seconds, slipping by up to one tick.
                if (currentTime - lastPingTime >= pingInterval * 1000L) {
                    lastPingTime = currentTime;
                    executePing();
                }
            }

            if (isMonitoring.get()) {
                monitorHandler.postDelayed(this, STAT_MONITOR_INTERVAL);
            }
        }
    };

    /**
     * The monitor thread starts here, so each instance holds a live thread until release.
     */
    public VpnMonitor(Messenger messenger, Context context, PingStatusCallback pingCallback) {
        this.messenger = messenger;
        this.context = context.getApplicationContext();
        this.pingCallback = pingCallback;
        this.pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        this.monitorThread = new HandlerThread("VpnMonitorThread");
        this.monitorThread.start();
        this.monitorHandler = new Handler(monitorThread.getLooper());
    }

    public void setPingInterval(int intervalSeconds) {
        this.pingInterval = intervalSeconds;
    }

    public void start() {
        // compareAndSet turns repeat calls into no-ops, so only one tick chain is ever posted.
        if (isMonitoring.compareAndSet(false, true)) {
            lastPingTime = System.currentTimeMillis();
            monitorHandler.post(statMonitorRunnable);
            VLog.i("VpnMonitor started");
        }
    }

    public void stop() {
        if (isMonitoring.compareAndSet(true, false)) {
            monitorHandler.removeCallbacks(statMonitorRunnable);
            VLog.i("VpnMonitor stopped");
        }
    }

    /**
     * Lets the looper finish queued messages and waits up to 1 s for its thread; the ping worker
     * gets 500 ms before shutdownNow tries to interrupt it. An interrupt is re-asserted on the
     * caller's thread.
     */
    public void release() {
        stop();

        // 安全地关闭线程
        monitorThread.quitSafely();
        try {
            monitorThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }

        latestResults.clear();
    }

    private void executePing() {
        try {
            // While the device is not interactive, both the local ping and the service command are
            // skipped.
            if (!pm.isInteractive()) return;

            String pingHost = NetworkUtils.getPingTarget(context);

            // 核心流程1：执行原生 ping（异步）
            if (pingHost != null && !pingHost.isEmpty()) {
                pingLocal(pingHost);
            }

            // 核心流程2：发送 ping 命令到 VPN 服务
            Message msg = Message.obtain(null, 9);
            Bundle bundle = new Bundle();
            bundle.putInt("cmd", TalraTecJni.CMD_PING_PATH);
            bundle.putString("param", "");
            msg.setData(bundle);

            try {
                messenger.send(msg);
            } catch (Exception e) {
                VLog.e("Send ping command error: " + e.getMessage());
            }
        } catch (Exception e) {
            VLog.e("Ping error: " + e.getMessage());
        }
    }

    private void pingLocal(String targetHost) {
        // Under the discard policy, this returns without running anything if the previous ping is
        // still in progress.
        executorService.execute(() -> {
            if (!isMonitoring.get()) return;

            Process process = null;
            LocalPingData result = new LocalPingData();
            result.sent = LOCAL_PING_COUNT;
            result.received = 0;
            result.rttTotal = 0;
            // -1 means no reply has set a minimum yet; it becomes 0 if no reply parses.
            result.rttMin = -1;
            result.rttMax = 0;

            try {
                // 使用系统 ping 命令
                process = Runtime.getRuntime().exec("/system/bin/ping -c " + LOCAL_PING_COUNT + " " + targetHost);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // 解析每行的响应时间
                        if (line.contains("bytes from") && result.received < result.sent) {
                            try {
                                // 处理两种格式: "time=xx ms" 或 "time = xx ms"
                                String[] parts = line.split("time=|time\\s+=\\s+");
                                if (parts.length > 1) {
                                    String timePart = parts[1].trim();
                                    int rtt = Math.round(Float.parseFloat(timePart.split("\\s+")[0].replace("ms", "").trim()));
                                    result.rttTotal += rtt;
                                    result.received++;
                                    if (result.rttMin == -1) result.rttMin = rtt;
                                    else result.rttMin = Math.min(result.rttMin, rtt);
                                    result.rttMax = Math.max(result.rttMax, rtt);
                                }
                            } catch (Exception e) {
                                VLog.e("Parse ping line error: " + e.getMessage());
                            }
                        }
                    }
                }

                result.result = result.received > 0;
                // Integer percent: 3 of 5 replies gives (5 - 3) * 100 / 5 = 40.
                result.lossRate = (result.sent - result.received) * 100 / result.sent;
                // Truncating average: total 47 over 3 replies gives 15; with no replies rttAvg
                // stays 0.
                if (result.result) result.rttAvg = result.rttTotal / result.received;
                if (result.rttMin == -1) result.rttMin = 0;

                // Only localData is replaced and no callback fires here, so the local figures
                // reach the callback with the next handlePingResponse.
                PingResult combinedResult = latestResults.computeIfAbsent(TAG, k -> new PingResult());
                combinedResult.localData = result;

            } catch (Exception e) {
                VLog.e("Local ping error: " + e.getMessage());
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        });
    }

    /**
     * Calls the callback on the calling thread. A missing raw, direct or boost block keeps its
     * earlier values. Within a present block, a missing protocol becomes "" and a missing ping or
     * packetLoss becomes 0. Malformed JSON is logged and changes nothing.
     */
    public void handlePingResponse(String pingData) {
        if (pingData == null || pingData.isEmpty()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(pingData);

            PingResult result = latestResults.computeIfAbsent(TAG, k -> new PingResult());

            // 解析 raw 数据
            JSONObject rawObj = json.optJSONObject("raw");
            if (rawObj != null) {
                result.rawProtocol = rawObj.optString("protocol");
                result.rawPing = rawObj.optInt("ping", 0);
                result.rawPacketLoss = rawObj.optInt("packetLoss", 0);
            }

            // 解析 direct 数据
            JSONObject directObj = json.optJSONObject("direct");
            if (directObj != null) {
                result.directProtocol = directObj.optString("protocol");
                result.directPing = directObj.optInt("ping", 0);
                result.directPacketLoss = directObj.optInt("packetLoss", 0);
            }

            // 解析 boost 数据
            JSONObject boostObj = json.optJSONObject("boost");
            if (boostObj != null) {
                result.boostProtocol = boostObj.optString("protocol");
                result.boostPing = boostObj.optInt("ping", 0);
                result.boostPacketLoss = boostObj.optInt("packetLoss", 0);
            }

            // 更新时间戳
            result.timestamp = System.currentTimeMillis();

            updateCombinedResult(result);

        } catch (Exception e) {
            VLog.e("Parse ping response error: " + e.getMessage());
        }
    }

    // 延迟统计
    public static class LocalPingData {
        public boolean result;
        public int rttTotal;
        public int received;
        public int rttAvg;
        public int rttMin;
        public int rttMax;
        public int lossRate;
        public int sent;
    }

    /**
     * One instance is reused for every update, so a callback holding it sees later changes.
     */
    public static class PingResult {
        /**
         * Set when a service reply is parsed, not by the local ping.
         */
        public long timestamp;

        // 原生 ping 结果
        public LocalPingData localData;

        // 三种模式下的数据
        public String rawProtocol; // 原始
        public int rawPing;
        public int rawPacketLoss;

        public String directProtocol; // 直连
        public int directPing;
        public int directPacketLoss;

        public String boostProtocol; // 加速
        public int boostPing;
        public int boostPacketLoss;
    }

    private void updateCombinedResult(PingResult combinedResult) {
        // 数据超过30秒未更新时不回调
        long currentTimestamp = System.currentTimeMillis();

        // Example: a timestamp set 31,000 ms ago exceeds the 30,000 ms limit, so no callback is
        // made.
        if ((currentTimestamp - combinedResult.timestamp) > RESULT_TIMEOUT_MS) {
            return;
        }

        if (pingCallback != null) {
            pingCallback.onPingResultUpdated(combinedResult);
        }
    }
}
