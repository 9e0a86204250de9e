/*
 * Watches logcat for the Flutter engine's "FlutterJNI was detached" warning and reports it once to
 * a listener as a dead process. startCheck and stopCheck toggle an atomic flag under the instance
 * lock and own a single LogcatReader thread. The reader clears the log buffer, streams FlutterJNI
 * warnings, and on the first match calls the listener, then ends the check itself. release stops
 * checking and drops the singleton, so the next getInstance call builds a new one.
 */
package com.talratec.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 进程检查器 - 单例模式
 * 通过监听系统日志中的Flutter引擎警告来检测进程状态
 */
public class ProcessChecker {
    private static final String TAG = "ProcessChecker";
    private static final String DETACHED_WARNING = "Tried to send a platform message to Flutter, but FlutterJNI was detached";

    // 单例实例
    private static volatile ProcessChecker instance;
    
    // 进程状态监听器
    private volatile ProcessStateListener processListener;
    
    // 日志读取线程
    private volatile LogcatReader logcatReader;
    
    // 检查状态标志
    private final AtomicBoolean isChecking = new AtomicBoolean(false);
    
    /**
     * 进程状态监听器接口
     */
    public interface ProcessStateListener {
        /**
         * 当检测到Flutter进程已死亡时调用
         */
        void onProcessDead();
    }
    
    /**
     * 获取单例实例
     */
    public static ProcessChecker getInstance() {
        // Double-checked locking. The volatile field makes a fully built instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (ProcessChecker.class) {
                if (instance == null) {
                    instance = new ProcessChecker();
                }
            }
        }
        return instance;
    }
    
    /**
     * 私有构造函数 - 禁止外部实例化
     */
    private ProcessChecker() {
    }
    
    /**
     * 设置进程状态监听器
     */
    public void setProcessListener(ProcessStateListener listener) {
        this.processListener = listener;
    }
    
    /**
     * 开始监听进程状态
     */
    public synchronized void startCheck() {
        // 使用原子操作确保只启动一次
        if (!isChecking.compareAndSet(false, true)) {
            // Returns early while a check is active, so repeated calls never start a second
            // reader.
            return;
        }
        
        // 停止旧的读取器（如果存在）
        if (logcatReader != null) {
            // Stops any reader left over from a previous check before replacing it.
            logcatReader.stopReading();
        }
        
        // 启动新的日志读取器
        logcatReader = new LogcatReader();
        logcatReader.start();
    }
    
    /**
     * 停止监听进程状态
     */
    public synchronized void stopCheck() {
        // 使用原子操作确保只停止一次
        if (!isChecking.compareAndSet(true, false)) {
            return;
        }
        
        // stopReading destroys the logcat process, which ends the reader's blocked readLine.
        // Setting the field to null marks that no reader is current.
        if (logcatReader != null) {
            logcatReader.stopReading();
            logcatReader = null;
        }
    }
    
    /**
     * 清理资源
     */
    public void release() {
        stopCheck();
        // Clearing the listener means a reader still finishing cannot report after release.
        processListener = null;
        synchronized (ProcessChecker.class) {
            // The next getInstance call creates a fresh instance; the old one stays usable by
            // anyone still holding it.
            instance = null;
        }
    }
    
    /**
     * 日志读取线程
     */
    private class LogcatReader extends Thread {
        /**
         * Volatile because stopReading runs on another thread and must see the process started in
         * run.
         */
        private volatile Process logcatProcess;
        private final AtomicBoolean isRunning = new AtomicBoolean(true);
        
        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                // 清空logcat缓冲区
                Process clearProcess = Runtime.getRuntime().exec("logcat -c");
                clearProcess.waitFor();
                clearProcess.destroy();
                
                // 启动logcat进程，只读取FlutterJNI的警告及以上日志
                logcatProcess = Runtime.getRuntime().exec("logcat FlutterJNI:W *:S");
                reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
                
                String line;
                // The flag is checked before each read, but a read that is already blocked only
                // ends when stopReading destroys the process.
                while (isRunning.get() && (line = reader.readLine()) != null) {
                    // 检查是否包含Flutter引擎分离的警告信息
                    if (line.contains(DETACHED_WARNING)) {
                        VLog.w( "ProcessChecker: Detected Flutter JNI detached");
                        // The listener is copied to a local so a concurrent release cannot null it
                        // between the check and the call.
                        ProcessStateListener listener = processListener;
                        if (listener != null) {
                            listener.onProcessDead();
                        }
                        // 检测到一次后停止读取
                        // Ending the check lets a later startCheck start a new reader; a reader
                        // that a newer one has replaced leaves the check alone.
                        synchronized (ProcessChecker.this) {
                            // stopCheck calls stopReading on this same thread. That interrupts the
                            // thread and destroys the process before the break.
                            if (logcatReader == this) stopCheck();
                        }
                        break;
                    }
                }                
            } catch (Exception e) {
                VLog.e( "ProcessChecker: LogcatReader error: " + e.getMessage());
            } finally {                
                // 关闭reader
                if (reader != null) {
                    // Closing failures are ignored because the thread is ending either way.
                    try {
                        reader.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                
                // 销毁进程
                if (logcatProcess != null) {
                    try {
                        logcatProcess.destroy();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        
        /**
         * 停止日志读取
         */
        public void stopReading() {
            // The flag alone cannot wake a thread blocked in readLine, so the process is destroyed
            // as well.
            isRunning.set(false);
            
            // 直接销毁进程，reader由读取线程自行关闭
            if (logcatProcess != null) {
                try {
                    logcatProcess.destroy();
                } catch (Exception e) {
                    // ignore
                }
            }
            
            // 中断线程
            interrupt();
        }
    }
}
