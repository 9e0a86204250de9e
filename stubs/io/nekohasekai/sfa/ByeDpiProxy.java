/*
 * Stands for the ByeDPI local proxy (a native library, not served here): a plain stand-in that
 * records the arguments it was started with and whether it runs. startProxy returns at once
 * instead of serving until stopProxy; both return 0 as the proxy's exit code.
 */
package io.nekohasekai.sfa;

import byedpi.ByeDpiArgs;

public class ByeDpiProxy {
    private volatile ByeDpiArgs args;
    private volatile boolean running;

    public int startProxy(ByeDpiArgs args) {
        this.args = args;
        running = true;
        return 0;
    }

    public int stopProxy() {
        running = false;
        return 0;
    }

    public boolean isRunning() {
        return running;
    }

    public ByeDpiArgs getArgs() {
        return args;
    }
}
