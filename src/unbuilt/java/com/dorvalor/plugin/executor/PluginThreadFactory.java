/*
 * Supplies threads made by the JDK default factory, then renamed dorvalor_plugin and given an a_2
 * uncaught-exception handler.
 */
package com.dorvalor.plugin.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class PluginThreadFactory implements ThreadFactory {

    final mm owner;

    public PluginThreadFactory(mm owner) {
        this.owner = owner;
    }

    public static void a(Thread thread, Throwable th) {
        mm(thread, th);
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = Executors.defaultThreadFactory().newThread(runnable);
        // Daemon threads never keep the JVM alive, and priority 4 sits one step below
        // Thread.NORM_PRIORITY.
        newThread.setDaemon(true);
        newThread.setName("dorvalor_plugin");
        newThread.setPriority(4);
        newThread.setUncaughtExceptionHandler(new a_2());
        return newThread;
    }

    private static void mm(Thread thread, Throwable th) {
    }
}
