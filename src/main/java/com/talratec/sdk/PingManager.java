/*
 * Runs a repeating ping cycle on its own HandlerThread and passes combined latency results to a
 * callback. Each tick, if the screen is interactive, it starts a local ping of the target host on
 * a single-thread executor and sends a command message through the Messenger. Proxy results come
 * back through handlePingResponse, which parses the JSON into the same shared PingResult that the
 * local ping writes to, then fires the callback. Local ping data is therefore only delivered with
 * the next proxy response. The constructor starts the cycle, and unInit stops it and shuts down
 * both the thread and the executor.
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

/**
 * 统一管理 Ping 功能：本地 Ping 与代理节点 Ping
 */
public class PingManager {
    private static final String TAG = "PingManager";
    private static final long RESULT_TIMEOUT_MS = 30000; // 30秒
    private static final int LOCAL_PING_COUNT = 5; // 本地Ping次数：5次

    // 核心成员
    private final PingStatusCallback callback;
    private final Context context;
    private final Messenger messenger;
    /**
     * Holds at most one entry, keyed by TAG, so the local ping task and handlePingResponse both
     * update the same PingResult object.
     */
    private final Map<String, PingResult> latestResults; 
    private final ExecutorService executorService;
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final PowerManager pm;
    /**
     * In seconds; the reschedule multiplies it by 1000, so the default of 10 gives a 10000 ms
     * delay.
     */
    private int pingInterval = 10; // 默认Ping间隔10s

    // 独立Ping线程
    private final HandlerThread pingHandlerThread;
    private final Handler pingHandler;
    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against a tick that was already posted before stopPing cleared the flag.
            if (!isRunning.get()) return; 

            try {
                
                // 仅在屏幕点亮时执行Ping，否则跳过本轮
                if (pm.isInteractive()) {
                    // 1. 获取统一Ping目标
                    String targetHost = NetworkUtils.getPingTarget(context);
                    // A null or empty target skips only the local ping; the proxy command below is
                    // still sent.
                    if (targetHost != null && !targetHost.isEmpty()) {
                        // 1.1 本地Ping (获取原始延迟) - 异步执行不阻塞
                        pingLocal(targetHost);
                    }

                    // 2. 通过Messenger发送Ping指令（获取代理延迟）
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
                }
            } catch (Exception e) {
                VLog.e("Ping error: " + e.getMessage());
            }
            // 循环调度（仅当运行中才循环）
            if (isRunning.get()) {
                // Rescheduling after the work means the interval runs from the end of one tick to
                // the start of the next. A stopPing during the tick prevents the repost.
                pingHandler.postDelayed(this, pingInterval * 1000L);
            }
        }
    };

    @FunctionalInterface
    public interface PingStatusCallback {
        /**
         * Called on whatever thread invokes handlePingResponse, not on the ping thread.
         */
        void onPingResultUpdated(PingResult result);
    }

    /**
     * Summary of one run of the system ping binary, filled in by pingLocal. The RTT values are
     * rounded milliseconds, and lossRate is a whole percentage.
     */
    public static class LocalPingData {
        public boolean result;      // 是否可达
        public int lossRate;        // 丢包率（百分比）
        public int rttAvg;          // 平均RTT（ms）
        public int rttMin;          // 最小RTT（ms）
        public int rttMax;          // 最大RTT（ms）
        public int sent;            // 发送包数（5次）
        public int received;        // 接收包数
        public int rttTotal;        // 总RTT和
    }

    /**
     * Proxy fields are written by handlePingResponse and localData by pingLocal. A field keeps its
     * last value until a newer response overwrites it.
     */
    public static class PingResult {
        // 代理延迟
        public String rawProtocol;
        public int rawPing;
        public int rawPacketLoss;
    
        public String directProtocol;
        public int directPing;
        public int directPacketLoss;
    
        public String boostProtocol;
        public int boostPing;
        public int boostPacketLoss;
    
        // 本地Ping原始数据
        public LocalPingData localData;              // 本地Ping数据
    
        // 时间戳
        public long timestamp;                      // 结果更新时间
    }

    /**
     * The constructor starts the ping cycle at once, so callers do not need to call startPing
     * first.
     */
    public PingManager(PingStatusCallback callback, Context context, Messenger messenger, int pingInterval) {
        // 初始化核心组件
        this.context = context;
        this.callback = callback;
        this.messenger = messenger;
        // Single thread, so local ping runs never overlap. If one outlasts the interval, later
        // ones are dropped rather than queued behind it.
        this.executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
        this.latestResults = new ConcurrentHashMap<>();
        this.pingInterval = pingInterval;
        this.pm = (android.os.PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);

        // 初始化独立Ping线程
        pingHandlerThread = new HandlerThread("PingThread");
        pingHandlerThread.start();
        // Binding the handler to the dedicated looper keeps ping ticks off the caller's thread.
        pingHandler = new Handler(pingHandlerThread.getLooper());
        
        // 立即启动Ping循环
        startPing();
    }

    /**
     * 开启Ping循环（幂等操作：仅未运行时才启动）
     */
    public void startPing() {
        // CAS：仅从false→true时执行启动
        if (isRunning.compareAndSet(false, true)) {
            // The first tick runs immediately; later ticks come from the runnable's own repost.
            pingHandler.post(pingRunnable);
            VLog.i( "ping started");
        }
    }

    /**
     * 关闭Ping循环（幂等操作：仅运行中才关闭）
     */
    public void stopPing() {
        // CAS：仅从true→false时执行关闭
        if (isRunning.compareAndSet(true, false)) {
            // 移除所有回调，避免残留任务
            pingHandler.removeCallbacks(pingRunnable);
            VLog.i( "ping stopped");
        }
    }

    /**
     * 统一清理资源
     */
    public void unInit() {
        try {
            stopPing();
            // 处理完已入队消息后退出Ping线程
            pingHandlerThread.quitSafely();
            
            executorService.shutdown();
            try {
                // Waits up to 500 ms for a running local ping. If it is still busy, shutdownNow
                // interrupts it.
                if (!executorService.awaitTermination(500, TimeUnit.MILLISECONDS)) {  // 500ms超时
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            VLog.e( "Cleanup error: " + e.getMessage());
        }
    }

    // region 本地Ping逻辑
    /**
     * 执行本地Ping检测（异步执行不阻塞Ping循环）
     */
    private void pingLocal(String targetHost) {
        executorService.execute(() -> {
            // Skips work when the task starts after stopPing, because it may have been queued just
            // before the stop.
            if (!isRunning.get()) return; // 快速退出
            LocalPingData data = new LocalPingData();
            data.sent = LOCAL_PING_COUNT;
            data.received = 0;
            data.rttTotal = 0;
            // -1 marks "no reply yet", so the first parsed latency becomes the minimum rather than
            // being compared with 0.
            data.rttMin = -1; // 初始标记无有效数据
            data.rttMax = 0;

            try {
                
                // Sends LOCAL_PING_COUNT echo requests; the loop below reads the output until the
                // process ends.
                Process process = Runtime.getRuntime().exec(
                        "/system/bin/ping -c " + LOCAL_PING_COUNT + " " + targetHost
                );

                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Only reply lines count, and received is capped at sent, so it never
                        // exceeds 5 even if extra lines appear.
                        if (line.contains("bytes from") && data.received < data.sent) {                          
                           try {
                                // 解析延迟：提取time=值
                                String[] parts = line.split("time=|time\\s+=\\s+");
                                if (parts.length > 1) {
                                    String latencyStr = parts[1].trim().split("\\s+")[0].replace("ms", "").trim();
                                    int latency = Math.round(Float.parseFloat(latencyStr));
                                    data.rttTotal += latency;
                                    data.received++;
                                    
                                    // 极值更新
                                    if (data.rttMin == -1) {
                                        data.rttMin = latency;
                                    } else {
                                        data.rttMin = Math.min(data.rttMin, latency);
                                    }
                                    data.rttMax = Math.max(data.rttMax, latency);
                                }
                            } catch (Exception e) {
                                VLog.e( "Parse ping line error: " + e.getMessage());
                            }
                        }
                    }
                } finally {
                    // Destroyed in finally so the child process is killed even when reading
                    // throws.
                    process.destroy(); // 强制销毁子进程，避免资源泄漏
                }

                // 计算指标
                data.result = (data.received > 0);
                // Loss is taken from the reply count: 3 replies of 5 gives (5-3)*100/5 = 40.
                data.lossRate = ((data.sent - data.received) * 100) / LOCAL_PING_COUNT;
                if (data.result) {
                    // Integer division truncates; a total of 50 over 3 replies gives an average of
                    // 16. With no replies, rttAvg stays 0.
                    data.rttAvg = data.rttTotal / data.received;
                }
                // 无有效包时重置极值
                if (data.rttMin == -1) {
                    data.rttMin = 0;
                }

                // 更新结果（本地Ping不触发回调）
                PingResult result = latestResults.computeIfAbsent(TAG, k -> new PingResult());
                result.localData = data;
            } catch (Exception e) {
                VLog.e("Local ping error: " + e.getMessage());
            }
        });
    }
    // endregion

    /**
     * 处理代理Ping结果
     */
    public void handlePingResponse(String response) {
        // An empty or null response is ignored and leaves the stored result unchanged.
        if (response == null || response.isEmpty()) return;

        try {
            JSONObject json = new JSONObject(response);
            PingResult result = latestResults.computeIfAbsent(TAG, k -> new PingResult());

            // 解析raw/direct/boost延迟（含丢包率）
            JSONObject rawObj = json.optJSONObject("raw");
            if (rawObj != null) {
                result.rawProtocol = rawObj.optString("protocol");
                result.rawPing = rawObj.optInt("ping", 0);
                result.rawPacketLoss = rawObj.optInt("packetLoss", 0);
            }

            JSONObject directObj = json.optJSONObject("direct");
            if (directObj != null) {
                result.directProtocol = directObj.optString("protocol");
                result.directPing = directObj.optInt("ping", 0);
                result.directPacketLoss = directObj.optInt("packetLoss", 0);
            }

            JSONObject boostedObj = json.optJSONObject("boost");
            if (boostedObj != null) {
                result.boostProtocol = boostedObj.optString("protocol");
                result.boostPing = boostedObj.optInt("ping", 0);
                result.boostPacketLoss = boostedObj.optInt("packetLoss", 0);
            }

            // 更新时间戳并触发回调
            result.timestamp = System.currentTimeMillis();
            // The timestamp is set just before this call, so the result is passed on with its age
            // near zero.
            updateCombinedResult(result);
        } catch (Exception e) {
            VLog.e("Parse ping response error: " + e.getMessage());
        }
    }

    /**
     * 检查结果有效性并触发回调
     */
    private void updateCombinedResult(PingResult result) {
        // 检查结果是否超时
        if (System.currentTimeMillis() - result.timestamp > RESULT_TIMEOUT_MS) {
            return;
        }
        
        // 触发回调（含本地Ping和代理Ping数据）
        if (callback != null) {
            callback.onPingResultUpdated(result);
        }
    }
}
