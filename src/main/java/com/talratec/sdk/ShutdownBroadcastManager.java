/*
 * Registers a receiver for the system shutdown broadcast and forwards each shutdown action to a
 * callback that can be replaced. An atomic flag keeps register and unregister from running twice,
 * and a failed registration resets it. The application context is held so the manager does not
 * keep an activity alive. release unregisters and drops the callback.
 */
package com.talratec.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 关机广播管理器
 * 职责：独立管理系统关机广播的注册/注销
 */
public class ShutdownBroadcastManager {
    private static final String TAG = "ShutdownBroadcastManager";
    
    // 全局上下文：避免内存泄漏（仅使用Application Context）
    private final Context context;
    // 关机广播接收器：专用于监听关机事件
    private volatile BroadcastReceiver shutdownReceiver;
    // 关机回调接口：通知外部关机事件
    private volatile ShutdownCallback callback;
    // 管理器状态标记：线程安全，使用原子操作避免竞态条件
    private final AtomicBoolean isRegistered = new AtomicBoolean(false);

    /**
     * 关机事件回调接口
     */
    public interface ShutdownCallback {
        /**
         * 关机时回调
         * @param action 触发的广播Action（如ACTION_SHUTDOWN）
         */
        void onShutdownEvent(String action);
    }

    /**
     * 构造函数：初始化全局上下文
     * @param context 任意上下文（内部自动转换为Application Context）
     */
    public ShutdownBroadcastManager(Context context) {
        // Converting to the application context keeps a short-lived context passed in from being
        // held by the receiver registration.
        this.context = context.getApplicationContext();
    }

    /**
     * 设置关机回调
     * @param callback 关机事件回调
     */
    public void setCallback(ShutdownCallback callback) {
        this.callback = callback;
    }

    /**
     * 注册关机广播接收器
     */
    public void register() {
        // 原子操作：避免重复注册
        if (!isRegistered.compareAndSet(false, true)) {
            // A second register call while registered only logs a warning and keeps the existing
            // receiver.
            VLog.w( "The shutdown broadcast receiver has been registered.");
            return;
        }

        try {
            // 初始化关机专用广播接收器
            shutdownReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The action is checked again inside the receiver, so only ACTION_SHUTDOWN
                    // reaches the callback.
                    if (isShutdownAction(action)) {
                        // 记录关键事件
                        VLog.i( "Receive the shutdown/power status change announcement:" + action);
                        // 触发回调（避免空指针）
                        ShutdownCallback copyCallback = callback;
                        if (copyCallback != null) {
                            copyCallback.onShutdownEvent(action);
                        }
                    }
                }
            };

            // 配置IntentFilter（仅注册关机广播）
            IntentFilter shutdownFilter = new IntentFilter();
            shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);           // 系统关机

            context.registerReceiver(shutdownReceiver, shutdownFilter);
            VLog.i( "The shutdown broadcast receiver registration is successful.");
        } catch (Exception e) {
            // 注册失败时重置状态，避免后续注销异常
            isRegistered.set(false);
            VLog.e( "Failed to register and shut down the radio receiver:" + e.getMessage());
        }
    }

    /**
     * 注销关机广播接收器
     */
    public void unregister() {
        // 原子操作：仅在已注册时执行注销
        if (!isRegistered.compareAndSet(true, false)) {           
            return;
        }

        BroadcastReceiver receiver = shutdownReceiver;
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
                // The field is cleared only after a successful unregister.
                shutdownReceiver = null;
                VLog.i( "Turn off the radio receiver and log out successfully");
            } catch (Exception e) {
                VLog.e( "Failed to log out and shut down the radio receiver:" + e.getMessage());
            }
        }
    }

    /**
     * 辅助方法：判断是否为关机Action
     * @param action 广播Action
     * @return true=关机Action，false=非关机Action
     */
    private boolean isShutdownAction(String action) {
        return Intent.ACTION_SHUTDOWN.equals(action);
    }

    /**
     * 获取注册状态（供外部校验）
     * @return true=已注册，false=未注册
     */
    public boolean isRegistered() {
        // This reflects the flag, which is set before registerReceiver runs, so it can read true
        // for a moment before registration finishes.
        return isRegistered.get();
    }

    /**
     * 彻底释放资源（销毁管理器时调用）
     */
    public void release() {
        unregister();
        callback = null;
    }
}
