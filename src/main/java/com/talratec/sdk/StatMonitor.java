/*
 * Sends a stats query message (what = 1) through a Messenger once a second from the main thread's
 * looper. The constructor starts the loop at once. start and stop use an atomic flag so repeated
 * calls do nothing, and release simply stops.
 */
package com.talratec.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.concurrent.atomic.AtomicBoolean;

public class StatMonitor {
    private static final int MONITOR_INTERVAL = 1000;
    private final Handler monitorHandler;
    private final Messenger messenger;
    private final AtomicBoolean isMonitoring = new AtomicBoolean(false);
    
    private final Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            // Exits when a tick that was already dispatched runs after stop has cleared the flag.
            if (!isMonitoring.get()) return;
            
            try {
                // 通过Messenger发送统计查询
                Message msg = Message.obtain(null, 1, 0, 0);
                // A failed send is only logged; the loop keeps rescheduling.
                messenger.send(msg);
            } catch (Exception e) {
                VLog.e( "Send stat query error: " + e.getMessage());
            }
            
            if (isMonitoring.get()) {
                // The next query is posted 1000 ms after this one, and only while monitoring is
                // still on.
                monitorHandler.postDelayed(this, MONITOR_INTERVAL);
            }
        }
    };
    
    public StatMonitor(Messenger messenger) {
        this.messenger = messenger;
        // The runnable is posted to the main looper, so each send runs on the main thread.
        this.monitorHandler = new Handler(Looper.getMainLooper());
        start();
    }
    
    public void start() {
        if (isMonitoring.compareAndSet(false, true)) {
            monitorHandler.post(monitorRunnable);
            VLog.i( "stat monitor started");
        }
    }
    
    public void stop() {
        if (isMonitoring.compareAndSet(true, false)) {
            // Removes only the pending tick. The handler and messenger stay, so start can resume
            // the loop.
            monitorHandler.removeCallbacks(monitorRunnable);            
            VLog.i( "stat monitor stopped");
        }
    }
    
    public void release() {
        stop();
    }
}
