package com.talratec.sdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MemoryFile;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import androidx.core.content.ContextCompat;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * TalraTec SDK - Android VPN Service SDK
 * 
 * This SDK provides a simple interface to manage VPN connections using the TalraTec service.
 * It handles service binding, VPN connection lifecycle, and event callbacks.
 * 
 * Usage example:
 * <pre>
 * TalraTec talraTec = new TalraTec(context);
 * talraTec.setEventListener(new TalraTec.TalraTecEvent() {
 *     @Override
 *     public void onTalraTecInited(String sessionId, int state) {
 *         // SDK initialized
 *     }
 *     
 *     @Override
 *     public void onTalraTecState(int state, int errorCode, String sessionId, String message) {
 *         // VPN state changed
 *     }
 *     
 *     @Override
 *     public void onVPNSpeed(int upSpeed, int downSpeed, long upCounter, long downCounter, 
 *                           boolean isLimited, Map<String, Integer> limitBytes) {
 *         // Speed statistics updated
 *     }
 * });
 * 
 * talraTec.init();
 * 
 * VpnClientConfig config = new VpnClientConfig();
 * config.ssServer = "your-server-url";
 * config.uid = "user-id";
 * config.token = "auth-token";
 * config.deviceId = "device-id";
 * // ... set other required fields
 * 
 * talraTec.startVpn(config);
 * </pre>
 * 
 */
public class TalraTec {
    private static final String TAG = "talratec";
    private static final String SERVICE_CLASS_NAME = "com.talratec.sdk.TalraTecService";

    public static final String STAT_MSG_ID = "talratec_stat_msg_fkey";

    /**
     * VPN connection states
     */
    public static final int VPNSTATE_IDLE = 0;        // Idle/Disconnected
    public static final int VPNSTATE_CONNECTING = 1;  // Connecting
    public static final int VPNSTATE_CONNECTED = 2;   // Connected
    public static final int VPNSTATE_ERROR = 3;       // Error/Disconnected due to error
    public static final int VPNSTATE_STARTING = 4;    // Starting
    public static final int VPNSTATE_STOPPING = 5;    // Stopping

    // error state from talratec
    public static final int VPNCLI_ERR_SERVER_EXP_KILLED = 1111;
    public static final int VPNCLI_ERR_SERVER_AUTO_STOP = 1112;
    public static final int VPNCLI_ERR_SERVER_NOT_PERMISSION = 1113;
    public static final int VPNCLI_ERR_SERVER_REVOKE = 1114;

    /**
     * VPN modes
     */
    public static final int VPNMODE_DISABLE = 0;      // Disable VPN
    public static final int VPNMODE_PAC = 1;          // PAC mode (only specific traffic through VPN)
    public static final int VPNMODE_ALL = 2;          // All mode (all traffic through VPN)

    /**
     * VPN service states
     */
    public static final int VPNSVR_IDLE = 0;          // Service idle
    public static final int VPNSVR_CONNECT_SERVICE = 1;  // Connecting to service
    public static final int VPNSVR_QUERY_STATE = 2;   // Querying service state
    public static final int VPNSVR_SERVICE_WORKING = 7;  // Service is working

    /**
     * Event listener interface for TalraTec state changes
     */
    public interface TalraTecEvent {
        /**
         * Called when VPN connection state changes
         * @param state VPN state (VPNSTATE_* constants)
         * @param error Error code if applicable
         * @param sessionId Session identifier
         * @param param Status parameter string
         */
        void onTalraTecState(int state, int error, String sessionId, String param);

        /**
         * Called when VPN speed statistics are updated
         * @param up Upload speed
         * @param down Download speed
         * @param up_counter Total upload bytes
         * @param down_counter Total download bytes
         * @param limit Whether traffic is limited
         * @param limitByte Map of maximum speeds by key
         */
        void onVPNSpeed(int up, int down, long up_counter, long down_counter, boolean limit, Map<String, Integer> limitByte);

        /**
         * Called when TalraTec SDK is initialized
         * @param sessionId Session identifier
         * @param vpnState Current VPN state
         */
        void onTalraTecInited(String sessionId, int vpnState);

        /**
         * Called with VPN ping information
         * @param info Ping information string
         */
        void onVPNPing(String info);

        /**
         * Called when VPN proxy port is updated
         * @param proxyPort Proxy port number
         */
        void onUpdateProxyPort(int proxyPort);

        /**
         * Called with boost result information
         * @param info Boost result information
         */
        void onBoostResult(String info);

        /**
         * Called with query info result
         * @param what Query type
         * @param info Query result information
         */
        void onQueryInfo(int what, String info);
    }

    /**
     * Internal event listener for VPN service lifecycle
     */
    private interface OnVpnServiceEvent {
        void onVpnServiceStarted();
    }

    // Current VPN state and parameters
    private volatile int vpnState = VPNSTATE_IDLE;
    private volatile String param = "";
    private volatile String sessionId = "";

    // VPN service state and connection info
    private volatile int vpnSvrState = VPNSVR_IDLE;
    private volatile String remoteIp = "";
    private volatile Integer nodeId = 0;
    private volatile String adRemoteIp = "";
    private volatile Integer adNodeId = 0;
    private volatile Messenger mService = null;

    // Synchronization flags
    private final AtomicBoolean isInited = new AtomicBoolean(false);
    private final AtomicBoolean firstInit = new AtomicBoolean(true);
    private final AtomicBoolean needSetAutoStop = new AtomicBoolean(false);
    private final AtomicBoolean isAutoStop = new AtomicBoolean(false);
    private int autoStopSec = 0;
    private final ReentrantLock lock = new ReentrantLock();

    // Application context and message handlers
    private final Context context;
    private final Messenger mRecevierReplyMsg = new Messenger(new ReceiverReplyMsgHandler(Looper.getMainLooper()));
    private volatile TalraTecEvent eventListener = null;
    private volatile OnVpnServiceEvent serviceEvent = null;
    private final List<String> pingSkipIpDomains = new ArrayList<>();

    /**
     * Creates a new TalraTec instance
     * 
     * @param context Context (the application context is kept)
     */
    public TalraTec(Context context) {
        // Keep the application context
        this.context = context.getApplicationContext();
    }

    /**
     * Sets the event listener for TalraTec state and statistics
     * 
     * @param eventListener Event listener implementation or null to remove listener
     */
    public void setEventListener(TalraTecEvent eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Checks if the TalraTec SDK has been initialized
     * 
     * @return true if SDK is initialized, false otherwise
     */
    public boolean isInit() {
        // Returns true from the start of init, before the service is bound. Use getVpnState for
        // the connection state.
        return isInited.get() ;
    }

    /**
     * Initializes the TalraTec SDK
     * 
     * This method must be called before any other operations.
     * It binds to the VPN service and prepares the SDK for use.
     * The method is thread-safe and can be called multiple times safely.
     */
    public void init() {
        // Ensure initialization happens only once
        if (false == isInited.compareAndSet(false, true)) {
            return;
        }

        lock.lock();
        // Clears connection info left by a previous session before rebinding.
        unInitAttrs();
        try {
            if (this.vpnSvrState != VPNSVR_IDLE) {
                return;
            }

            // Register broadcast receiver for VPN messages
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(STAT_MSG_ID);
            // On Android 13 and later, a receiver registered at runtime takes an export flag.
            // RECEIVER_NOT_EXPORTED limits STAT_MSG_ID broadcasts to senders inside this app; below
            // 13, ContextCompat does the same with a signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(context, messageReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            // With no callback, init only binds and waits for the first state report. startVpn
            // supplies the start action.
            doStartVpnService(null);
        } finally {
            lock.unlock();
        }
    }

    public void unInitAttrs() {
        remoteIp = "";
        nodeId = 0;
        adRemoteIp = "";
        adNodeId = 0;
    }

    /**
     * Registers the reply message handler with the VPN service
     */
    private void regReplyToClient() {
        Messenger service = mService;
        if (service == null) {
            return;
        }
        try {
            // Register the reply messenger with the service
            Message msg = Message.obtain(null, 100);
            msg.replyTo = mRecevierReplyMsg;
            service.send(msg);
        } catch (Exception e) {
            VLog.e("Register client error: " + e.getMessage());
        }
    }

    /**
     * Gets the current VPN state
     * 
     * @return Current VPN state (VPNSTATE_* constants)
     */
    public int getVpnState() {
        return this.vpnState;
    }

    /**
     * Un-initializes the TalraTec SDK
     * 
     * This method should be called when the SDK is no longer needed.
     * It unbinds from the VPN service and cleans up resources.
     */
    public void unInit() {
        // Ensure un-initialization happens only once
        if (false == isInited.compareAndSet(true, false)) {
            return;
        }

        // Unregister broadcast receiver
        try {
            this.context.unregisterReceiver(this.messageReceiver);
            VLog.i("unInit unregisterReceiver");
        } catch (Exception e) {
            VLog.e("Unregister receiver error: " + e.getMessage());
        }

        // Unbind and stop service
        try {
            // unbindService throws when not bound. If it throws, stopService in the same block is
            // skipped and the error is only logged.
            this.context.unbindService(this.mConnection);
            Intent mIntent = new Intent(this.context, TalraTecService.class);
            this.context.stopService(mIntent);
            VLog.i("unInit stopService");
        } catch (Exception e) {
            VLog.e("Unbind service error: " + e.getMessage());
        }

        lock.lock();
        // Going back to IDLE makes the next init or startVpn bind again. firstInit returns to true
        // so onTalraTecInited can fire once more.
        this.vpnSvrState = VPNSVR_IDLE;
        this.mService = null;
        lock.unlock();
        firstInit.set(true);
    }

    /**
     * Unbinds from the VPN service and cleans up resources.
     * This method is similar to unInit() but without stopping the service.
     * It is used when the service is not needed anymore but the service is not stopped.
     */
    public void unbindOnly() {
        // Works like unInit but leaves the service running. A later init rebinds to it, and
        // doStartService skips the start.
        if (false == isInited.compareAndSet(true, false)) {
            return;
        }
        VLog.i("unbindOnly");
        // Unregister broadcast receiver
        try {
            this.context.unregisterReceiver(this.messageReceiver);
        } catch (Exception e) {
            VLog.e("unbindOnly unregisterReceiver error: " + e.getMessage());
        }
        // Unbind service
        try {
            this.context.unbindService(this.mConnection);
        } catch (Exception e) {
            VLog.e("unbindOnly unbindService error: " + e.getMessage());
        }

        lock.lock();
        this.vpnSvrState = VPNSVR_IDLE;
        this.mService = null;
        lock.unlock();
        firstInit.set(true);
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public String getAdRemoteIp() {
        return adRemoteIp;
    }

    public Integer getAdNodeId() {
        return adNodeId;
    }

    /**
     * Starts the VPN service if it's not already running
     * 
     * @param context Application context
     */
    private void doStartService(Context context) {
        boolean isRunning = isServiceRunning(context, SERVICE_CLASS_NAME);
        // If the service is already running, the start call is skipped; binding still follows in
        // doStartVpnService.
        if (isRunning) {
            VLog.i("service is running");
            return;
        }

        Intent mIntent = new Intent(context, TalraTecService.class);
        try {
            // From Android 8.0 a background app must use startForegroundService. The service must
            // then call startForeground within a few seconds, or the system stops the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(mIntent);
            } else {
                context.startService(mIntent);
            }
        } catch (Exception e) {
            VLog.e("Start service error: " + e.getMessage());
        }
    }

    /**
     * Checks if TalraTecService is running
     * 
     * @param context Application context
     * @return true if service is running
     */
    public boolean hasBindService(Context context) {
        return isServiceRunning(context, SERVICE_CLASS_NAME);
    }

    /**
     * Starts the VPN service and binds to it
     * 
     * @param vpnServiceStart Callback to be called when service is ready
     */
    private void doStartVpnService(OnVpnServiceEvent vpnServiceStart) {
        try {
            doStartService(this.context);

            Intent mIntent = new Intent(this.context, TalraTecService.class);
            VLog.i("do bind vpnservice");

            // BIND_AUTO_CREATE creates the service if needed. On false, the state stays IDLE and
            // vpnServiceStart is dropped.
            boolean bindOk = this.context.bindService(mIntent, this.mConnection, Context.BIND_AUTO_CREATE);
            if (!bindOk) {
                VLog.e("bind vpnservice err");
                return;
            }

            lock.lock();
            this.vpnSvrState = VPNSVR_CONNECT_SERVICE;
            // Only one callback is pending at a time; a later one replaces it.
            this.serviceEvent = vpnServiceStart;
            lock.unlock();
        } catch (Exception e) {
            VLog.e("Start VPN service error: " + e.getMessage());
        }
    }

    /**
     * Handles VPN state changes
     * 
     * @param vpnState New VPN state
     * @param error Error code if applicable
     * @param sessionId Session identifier
     * @param param Status parameter string
     */
    private void onStat(int vpnState, int error, String sessionId, String param) {
        // onStat runs on the main thread, called from both the broadcast receiver and the reply
        // handler.
        OnVpnServiceEvent callback = null;  // Collect callback inside lock
        lock.lock();
        int previousState = this.vpnState;
        if (previousState != vpnState) {
            VLog.i("stat:" + vpnState);
        }
        // The first state report after connecting (state QUERY_STATE) ends the handshake. It moves
        // the service to WORKING, takes the pending start callback, stores param and sessionId,
        // and sends any auto-stop delay requested earlier. Later reports only update vpnState, so
        // param and sessionId keep their first values.
        if (this.vpnSvrState == VPNSVR_QUERY_STATE) {
            callback = this.serviceEvent;  // Collect callback inside lock
            this.serviceEvent = null;
            this.vpnSvrState = VPNSVR_SERVICE_WORKING;
            this.vpnState = vpnState;
            this.param = param != null ? param : "";
            this.sessionId = sessionId != null ? sessionId : "";
            if (this.needSetAutoStop.get()) {
                this.sendAutoStopCmdUnlocked();
            }
        } else {
            this.vpnState = vpnState;
        }
        lock.unlock();
        
        // Invoke callback outside the lock
        if (callback != null) {
            VLog.d("can start vpn");
            callback.onVpnServiceStarted();
            // Process already done inside lock, just handle init event
            TalraTecEvent listener = this.eventListener;
            // This branch runs only when a start callback was pending, and it never calls
            // onTalraTecState. firstInit makes onTalraTecInited fire at most once, until unInit or
            // unbindOnly sets the flag back to true.
            if (listener != null && firstInit.compareAndSet(true, false)) {
                listener.onTalraTecInited(this.sessionId, vpnState);
            }
        } else {
            // Only invoke onTalraTecState if state changed
            TalraTecEvent listener = this.eventListener;
            // Reports that repeat the current state are not forwarded, even when the error code or
            // param differ.
            if (listener != null && previousState != vpnState) {
                listener.onTalraTecState(vpnState, error, sessionId, param);
            }
        }
    }

    /**
     * Converts a string to a ParcelFileDescriptor using MemoryFile
     * 
     * @param fileName Name for the memory file
     * @param content String content to write
     * @return ParcelFileDescriptor or null if error occurs
     */
    private ParcelFileDescriptor stringToMemfile(String fileName, String content) {
        MemoryFile memoryFile = null;
        try {
            // Ensure content is not empty
            if (content == null || content.isEmpty()) {
                // This keeps the memory file from being zero-length. For an empty or null list the
                // service receives a single newline.
                content = "\n";  // Use non-empty content instead
            }
            
            // The size is counted in UTF-8 bytes, not chars: "ab" needs 2 bytes, and "é" alone
            // also needs 2.
            byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
            memoryFile = new MemoryFile(fileName, contentBytes.length);
            memoryFile.writeBytes(contentBytes, 0, 0, contentBytes.length);
            
            // Use reflection to access hidden getFileDescriptor() method
            Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            method.setAccessible(true);
            // If the platform blocks this call, the exception is caught and null is returned. The
            // caller then leaves that key out of the bundle.
            FileDescriptor fileDescriptor = (FileDescriptor) method.invoke(memoryFile);
            
            // Create ParcelFileDescriptor from FileDescriptor
            return ParcelFileDescriptor.dup(fileDescriptor);
        } catch (Exception e) {
            VLog.e("stringToMemfile error: " + e.getMessage());
            return null;
        } finally {
            if (memoryFile != null) {
                memoryFile.close();
            }
        }
    }

    /**
     * Sets the auto-stop delay for VPN connection
     * 
     * After setting, the VPN will automatically disconnect after the specified delay.
     * The call returns immediately after initiating the auto-stop process.
     * 
     * @param sec Delay in seconds
     * @return true if the auto-stop delay was set successfully, false otherwise
     */
    public boolean setAutoStopDelay(int sec) {
        boolean isOk = true;
        lock.lock();
        try {
            // The request is recorded first and kept until it is sent. If the service is not
            // working yet, onStat sends it on the first state report after connecting.
            this.needSetAutoStop.set(true);
            this.autoStopSec = sec;

            if (this.vpnSvrState != VPNSVR_SERVICE_WORKING) {
                VLog.e("bad state:" + this.vpnSvrState);
                // Returns true even when the command is only deferred.
                return isOk;
            }

            sendAutoStopCmdUnlocked();
        } catch (Exception e) {
            VLog.e("setAutoStopDelay error: " + e.getMessage());
            isOk = false;
        } finally {
            lock.unlock();
        }
        return isOk;
    }

    /**
     * Sends auto-stop command to VPN service (must be called while holding lock)
     */
    private void sendAutoStopCmdUnlocked() {
        Messenger service = mService;
        if (service == null) {
            return;
        }
        try {
            Message mMsg = Message.obtain(null, 6, 0, 0);
            Bundle mBundle = new Bundle();
            mBundle.putInt("sec", this.autoStopSec);
            VLog.i("setAutoStopDelay:" + this.autoStopSec);
            mMsg.setData(mBundle);
            service.send(mMsg);
        } catch (Exception e) {
            VLog.e("Send auto stop cmd error: " + e.getMessage());
        } finally {
            // The flag and delay are cleared even if send throws, so a failed send is not retried.
            // A null messenger returns before this block and leaves the request pending.
            needSetAutoStop.set(false);
            autoStopSec = 0;
        }
    }

    /**
     * Starts the VPN connection with the specified configuration
     * 
     * It will automatically start the VPN service if needed.
     * The call returns immediately after initiating the connection process.
     * 
     * @param config VPN client configuration
     * @return true if the VPN start process was initiated successfully, false otherwise
     */
    public boolean startVpn(VpnClientConfig config) {
        if (null == config) {
            VLog.e("startVpn: VpnClientConfig is null");
            return false;
        }
        if (!config.isValid()) {
            VLog.e("startVpn: VpnClientConfig is invalid");
            return false;
        }

        lock.lock();
        try {
            if (this.vpnSvrState == VPNSVR_IDLE) {
                // Service not started, start it first
                doStartVpnService(new OnVpnServiceEvent() {
                    @Override
                    public void onVpnServiceStarted() {
                        VLog.i("do start vpn");
                        // This runs later on the main thread from onStat, using the config object
                        // as it is at that time. doStartVpn validates it again.
                        doStartVpn(config);
                    }
                });
                return true;
            } else if (vpnSvrState == VPNSVR_CONNECT_SERVICE || vpnSvrState == VPNSVR_QUERY_STATE) {
                // Service connecting, register callback
                this.serviceEvent = new OnVpnServiceEvent() {
                    @Override
                    public void onVpnServiceStarted() {
                        VLog.i("do start vpn1");
                        doStartVpn(config);
                    }
                };
                return true;
            } else if (vpnSvrState == VPNSVR_SERVICE_WORKING) {
                // Service already working (keep lock and call doStartVpn)
                return doStartVpn(config);
            } else {
                // Not reached with the four VPNSVR values this class assigns.
                return false;
            }
        } catch (Exception e) {
            VLog.e("startVpn error: " + e.getMessage());
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Internal method to start VPN connection
     * 
     * @param config VPN client configuration
     * @return true if the start message was sent successfully, false otherwise
     */
    private boolean doStartVpn(VpnClientConfig config) {
        if (config == null || !config.isValid()) {
            VLog.e("doStartVpn: VpnClientConfig is null or invalid");
            return false;
        }
        
        Messenger service = mService;
        if (service == null) {
            VLog.e("doStartVpn: Service is null");
            return false;
        }
        
        VLog.i("do start vpn: " + config.ssServer);
        
        // What 2 starts the VPN. replyTo lets the service answer on the main-thread handler.
        Message mMsg = Message.obtain(null, 2, 0, 0);
        Bundle mBundle = new Bundle();

        fillBundleFromConfig(mBundle, config);
        mMsg.setData(mBundle);
        try {
            mMsg.replyTo = mRecevierReplyMsg;
            service.send(mMsg);
            // Entries added before the service was working were dropped by checkServiceAndSend, so
            // every successful start resends the whole list. The list is never cleared, so entries
            // build up across starts.
            flushPingSkipIpDomains();
            return true;
        } catch (DeadObjectException e) {
            VLog.w("Service is dead: " + e.getMessage());
            return false;
        } catch (Exception e) {
            VLog.w("Send start message error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fills a Bundle with configuration data from VpnClientConfig
     * 
     * @param bundle Bundle to fill
     * @param config VPN client configuration
     */
    private void fillBundleFromConfig(Bundle bundle, VpnClientConfig config) {
        // Server and connection configuration
        bundle.putString("ssServer", config.ssServer);
        bundle.putString("cdnRouter", config.getCdnRouter());

        // Application configuration
        bundle.putString("appName", config.appName);
        bundle.putString("productName", config.productName);

        // User authentication
        bundle.putString("uid", config.uid);
        bundle.putString("token", config.token);
        bundle.putString("deviceId", config.deviceId);

        // Connection settings
        bundle.putInt("connectMode", config.connectMode);
        bundle.putString("sessionId", config.sessionId);
        bundle.putString("dbPath", config.dbPath);
        bundle.putString("connectiveTestUrl", config.connectiveTestUrl);
        bundle.putString("accessToken", config.accessToken);
        bundle.putStringArrayList("baseUrls", config.baseUrls);

        // Encryption keys
        bundle.putString("aesKey", config.aesKey);
        bundle.putString("aesIv", config.aesIv);

        // Additional parameters
        bundle.putString("params", config.params);

        // Time intervals
        bundle.putInt("boostTimeInterval", config.boostTimeInterval);
        bundle.putInt("peekTimeInterval", config.peekTimeInterval);

        // Location
        bundle.putInt("locationId", config.locationId);
        bundle.putString("locationCode", config.locationCode);

        // Ad configuration
        bundle.putBoolean("enableAd", config.enableAd);
        
        // Log settings
        bundle.putString("logPath", config.getLogPath());

        // Skip IPs and domains (as ParcelFileDescriptor)
        ParcelFileDescriptor pfdSkipIps = stringToMemfile("skipIps", config.getSkipIps());
        if (pfdSkipIps != null) {
            bundle.putParcelable("skipIps", pfdSkipIps);
        }

        ParcelFileDescriptor pfdSkipDomains = stringToMemfile("skipDomains", config.getSkipDomains());
        if (pfdSkipDomains != null) {
            bundle.putParcelable("skipDomains", pfdSkipDomains);
        }

        ParcelFileDescriptor pfdForceSkipIps = stringToMemfile("forceSkipIps", config.getForceSkipIps());
        if (pfdForceSkipIps != null) {
            bundle.putParcelable("forceSkipIps", pfdForceSkipIps);
        }

        ParcelFileDescriptor pfdForceSkipDomains = stringToMemfile("forceSkipDomains", config.getForceSkipDomains());
        if (pfdForceSkipDomains != null) {
            bundle.putParcelable("forceSkipDomains", pfdForceSkipDomains);
        }

        // VPN app control (allow/disallow specific apps)
        bundle.putStringArrayList("allowVpnApps", config.allowVpnApps);
        bundle.putStringArrayList("disallowVpnApps", config.disallowVpnApps);

        // VPN mode
        bundle.putInt("vpnMode", config.vpnMode);

        // Debug and feature flags
        bundle.putBoolean("enableDebug", config.enableDebug);
        bundle.putBoolean("enableUdp", config.enableUdp);
        bundle.putBoolean("enableTcp", config.enableTcp);
        bundle.putBoolean("autoPing", config.autoPing);
        bundle.putInt("autoPingInterval", config.autoPingInterval);
        bundle.putInt("appId", config.appId);
        bundle.putLong("serviceTime", config.serviceTime);
        bundle.putLong("elapsedRealtime", config.elapsedRealtime);

        // Ad video
        bundle.putBoolean("loadAd", config.loadAd);
        bundle.putInt("adTimeout", config.adTimeout);
    }

    /**
     * Sends a message to the VPN service
     * 
     * @param msgType Message type identifier
     * @param bundle Optional bundle with message data
     * @return true if message was sent successfully, false otherwise
     */
    private boolean sendMessageToService(int msgType, Bundle bundle) {
        // No state check here; callers decide. A null messenger means unbound and returns false.
        Messenger service = mService;
        if (service == null) {
            return false;
        }
        Message mMsg = Message.obtain(null, msgType, 0, 0);
        if (bundle != null) {
            mMsg.setData(bundle);
        }
        mMsg.replyTo = mRecevierReplyMsg;
        try {
            service.send(mMsg);
        } catch (DeadObjectException e) {
            VLog.w("Service is dead: " + e.getMessage());
            return false;
        } catch (Exception e) {
            VLog.w("Send message error: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Checks if VPN service is in working state and sends a message if so.
     * 
     * @param msgType Message type identifier
     * @param bundle Optional bundle with message data
     * @return true if service is working and message was sent, false otherwise
     */
    private boolean checkServiceAndSend(int msgType, Bundle bundle) {
        lock.lock();
        try {
            // Commands sent before the service is WORKING are dropped, not queued. The lock is
            // released before sending.
            if (vpnSvrState != VPNSVR_SERVICE_WORKING) {
                VLog.w("vpn service not working");
                return false;
            }
        } finally {
            lock.unlock();
        }
        return sendMessageToService(msgType, bundle);
    }

    /**
     * Changes the VPN operating mode
     * 
     * @param vpnMode New VPN mode (VPNMODE_* constants)
     * @return true if command was sent successfully, false otherwise
     */
    public boolean changeVpnMode(int vpnMode) {
        VLog.i("vpn change mode:" + vpnMode);
        Bundle mBundle = new Bundle();
        mBundle.putInt("vpnMode", vpnMode);
        // Request codes: 4 mode, 7 connect mode, 9 command, 10 proxy port, 11 ad limit, 12 query,
        // 13 ad node stop. Replies for 10 and 12 come back under the same codes.
        return checkServiceAndSend(4, mBundle);
    }

    /**
     * Changes the connection mode
     * 
     * @param connectMode New connection mode
     * @return true if command was sent successfully, false otherwise
     */
    public boolean changeConnectMode(int connectMode){
        VLog.i("vpn change connect mode:" + connectMode);
        Bundle mBundle = new Bundle();
        mBundle.putInt("connectMode", connectMode);
        return checkServiceAndSend(7, mBundle);
    }

    /**
     * Sends a command to the VPN service
     * 
     * @param cmd Command identifier
     * @param param Command parameters as string
     * @return true if command was sent successfully, false otherwise
     */
    public boolean sendCmd(int cmd, String param) {
        VLog.i("send cmd:" + cmd + " param:" + param);
        Bundle mBundle = new Bundle();
        mBundle.putInt("cmd", cmd);
        mBundle.putString("param", param != null ? param : "");
        return checkServiceAndSend(9, mBundle);
    }

    /**
     * Queries general information
     * 
     * @param what Information type to query
     * @return true if query was sent successfully, false otherwise
     */
    public boolean queryInfo(int what) {
        VLog.i("query info:" + what);
        Bundle mBundle = new Bundle();
        mBundle.putInt("query", what);
        return checkServiceAndSend(12, mBundle);
    }

    /**
     * Turns off advertising traffic limit
     * 
     * @return true if command was sent successfully, false otherwise
     */
    public boolean turnOffAdLimit() {
        VLog.i("turn off ad limit");
        return checkServiceAndSend(11, null);
    }

    /**
     * Stops the advertising node
     * 
     * @param delaySeconds Delay in seconds before stopping
     */
    public void stopAdNode(int delaySeconds) {
        VLog.i("stop ad node:" + delaySeconds);
        Bundle mBundle = new Bundle();
        mBundle.putInt("delaySeconds", delaySeconds);
        // The send result is discarded, so a call made before the service is working fails
        // silently.
        checkServiceAndSend(13, mBundle);
    }

    /**
     * Stops the VPN connection
     * 
     * The call returns immediately after initiating the stop process.
     */
    public void stopVpn() {
        VLog.i("stop vpn");
        lock.lock();
        try {
            if (vpnSvrState != VPNSVR_SERVICE_WORKING) {
                VLog.i("vpn is not working");
                return;
            }
            // Clear auto-stop flags only when actually stopping
            this.needSetAutoStop.set(false);
            this.autoStopSec = 0;
        } finally {
            lock.unlock();
        }
        
        // What 3 stops the VPN. The send result is not returned to the caller.
        sendMessageToService(3, null);
    }

    /**
     * Queries the VPN proxy port
     * 
     * @return true if query was sent successfully, false otherwise
     */
    public boolean queryProxyPort() {
        return checkServiceAndSend(10, null);
    }

    /**
     * Connection to the VPN service
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            VLog.i("vpn service connected");
            // mService is set before the lock is taken, and send paths read it without the lock.
            mService = new Messenger(service);
            
            lock.lock();
            // The service state stays unknown until the first report, which onStat treats as the
            // end of the handshake. isAutoStop is reset so an earlier stop notice does not label a
            // later disconnect.
            vpnSvrState = VPNSVR_QUERY_STATE;
            isAutoStop.set(false);
            lock.unlock();
            // Register reply client outside of lock
            regReplyToClient();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            VLog.i("vpn service disconnected");
            
            lock.lock();
            try {
                mService = null;
                vpnState = VPNSTATE_IDLE;
                vpnSvrState = VPNSVR_IDLE;
                serviceEvent = null;
                boolean autoStop = isAutoStop.get();
                TalraTecEvent listener = eventListener;
                // The listener is removed before it is notified, so it gets this final error once
                // and the caller must set a listener again after a disconnect. The callback runs
                // while the lock is held.
                eventListener = null;

                // Only the service's stop notice (reply 104) sets isAutoStop. Without it, the
                // disconnect is reported as killed (1111) and recorded through AppLogger.
                if (autoStop) {
                    if (listener != null) {
                        listener.onTalraTecState(VPNSTATE_ERROR, VPNCLI_ERR_SERVER_AUTO_STOP, sessionId, param);
                    }
                } else {
                    AppLogger.getInstance(context).updateAppJsonCode(VPNCLI_ERR_SERVER_EXP_KILLED);
                    if (listener != null) {
                        listener.onTalraTecState(VPNSTATE_ERROR, VPNCLI_ERR_SERVER_EXP_KILLED, sessionId, param);
                    }
                }
            } finally {
                lock.unlock();
            }
            // unInit unbinds and resets state, so init must be called again to reconnect.
            unInit();
        }
    };

    /**
     * Broadcast receiver for VPN service statistics and messages
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int vpnState = intent.getIntExtra("state", -1);
            // A missing "state" extra reads as -1. Such broadcasts are ignored and leave the
            // connection info unchanged.
            if (vpnState < 0) {
                return;
            }

            int error = intent.getIntExtra("code", -1);
            String param = intent.getStringExtra("param");
            String sessionId = intent.getStringExtra("session_id");
            String remote = intent.getStringExtra("remote_ip");
            // Connection info is written before onStat, so the getters reflect this report when
            // listeners run.
            remoteIp = remote == null ? "" : remote;

            nodeId = intent.getIntExtra("node_id", 0);
            String adRemote = intent.getStringExtra("ad_remote_ip");
            adRemoteIp = adRemote == null ? "" : adRemote;
            adNodeId = intent.getIntExtra("ad_node_id", 0);

            onStat(vpnState, error, sessionId, param);
        }
    };

    /**
     * Checks if a service is currently running
     * 
     * @param context Application context
     * @param className Fully qualified class name of the service
     * @return true if service is running, false otherwise
     */
    public static boolean isServiceRunning(Context context, String className) {
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            }
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                    .getRunningServices(300);

            if (serviceList == null || serviceList.isEmpty()) {
                return false;
            }

            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                ComponentName serviceName = serviceInfo.service;
                if (className.equals(serviceName.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            VLog.e("isServiceRunning error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Adds IP or domain to skip list for ping testing
     * 
     * @param ipOrDomain IP address or domain to skip
     */
    public void addPingSkipIpDomains(String ipOrDomain) {
        if (ipOrDomain == null || ipOrDomain.isEmpty()) {
            return;
        }
        // The entry is kept so flushPingSkipIpDomains can replay it on each start, and duplicates
        // are kept. The immediate send is dropped if the service is not working yet.
        pingSkipIpDomains.add(ipOrDomain);
        sendCmd(TalraTecJni.CMD_SKIP_IPDOMAIN, ipOrDomain);
    }

    /**
     * Flushes all pending ping skip IP/domain commands to the service
     */
    private void flushPingSkipIpDomains() {
        for (String item : pingSkipIpDomains) {
            sendCmd(TalraTecJni.CMD_SKIP_IPDOMAIN, item);
        }
    }

    /**
     * Handler for messages from VPN service (reply messages)
     */
    private class ReceiverReplyMsgHandler extends Handler {
        public ReceiverReplyMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // All replies are ignored while no listener is set, including the stop notice (104).
            TalraTecEvent listener = eventListener;
            if (listener == null) {
                return;
            }

            switch (msg.what) {
                case 1: // stat
                    handleStatMessage(msg, listener);
                    break;

                case 10: // proxy port update
                    int port = msg.getData().getInt("port");
                    // A port of 0 or below, including a missing key, is not reported.
                    if (port > 0) {
                        listener.onUpdateProxyPort(port);
                    }
                    break;

                case 12: // query info result
                    int queryWhat = msg.getData().getInt("query");
                    String queryInfo = msg.getData().getString("result");
                    if (listener != null) {
                        listener.onQueryInfo(queryWhat, queryInfo);
                    }
                    break;

                case 103: // boost result
                    String boostInfo = msg.getData().getString("param");
                    if (boostInfo != null) {
                        listener.onBoostResult(boostInfo);
                    }
                    break;

                case 102: // ping info
                    String pingInfo = msg.getData().getString("param");
                    if (pingInfo != null) {
                        listener.onVPNPing(pingInfo);
                    }
                    break;

                case 104: // service stopped itself
                    // This is set before unInit so that a disconnect reported afterwards counts as
                    // an auto stop (1112), not as killed (1111).
                    isAutoStop.set(true);
                    VLog.w("TalraTecService.VPNMSG_STOP_SELF");
                    // stopVpn sends only while the service is still WORKING.
                    stopVpn();
                    // Clearing the listener before unInit stops further callbacks. The local
                    // listener still gets the final error below, but only when the code is
                    // positive.
                    setEventListener(null);
                    unInit();
                    int errorCode = msg.getData().getInt("code");
                    if (errorCode > 0) {
                        listener.onTalraTecState(VPNSTATE_ERROR, errorCode, sessionId, param);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Handles VPN statistics message
         * 
         * @param msg Message containing statistics data
         * @param listener Event listener to notify
         */
        private void handleStatMessage(Message msg, TalraTecEvent listener) {
            Bundle statBundle = msg.getData();
            int vpnState = statBundle.getInt("state");
            int error = statBundle.getInt("code");
            String param = statBundle.getString("param");
            String sessionId = statBundle.getString("session_id");
            
            // Extract connection info
            TalraTec.this.remoteIp = statBundle.getString("remote_ip", "");
            // getString with a default returns "" both when the key is missing and when its value
            // is null.
            TalraTec.this.nodeId = statBundle.getInt("node_id", 0);
            TalraTec.this.adRemoteIp = statBundle.getString("ad_remote_ip", "");
            TalraTec.this.adNodeId = statBundle.getInt("ad_node_id", 0);
            
            // Update VPN state and connection info
            onStat(vpnState, error, sessionId, param);

            // Speeds are read after onStat, so listeners get the state callback before onVPNSpeed
            // for the same report.
            int up = statBundle.getInt("up_speed");
            int down = statBundle.getInt("down_speed");
            long upCounter = statBundle.getLong("total_up");
            long downCounter = statBundle.getLong("total_down");
            boolean limit = statBundle.getBoolean("speed_limited");
            // The listener always gets a map, empty when "max_speeds" is missing. Entries that are
            // not String to Integer are skipped.
            Map<String, Integer> limitBytes = new HashMap<>();
            Object limitBytesObj = statBundle.getSerializable("max_speeds");
            if (limitBytesObj instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) limitBytesObj).entrySet()) {
                    if (entry.getKey() instanceof String && entry.getValue() instanceof Integer) {
                        limitBytes.put((String) entry.getKey(), (Integer) entry.getValue());
                    }
                }
            }

            listener.onVPNSpeed(up, down, upCounter, downCounter, limit, limitBytes);
        }
    }

}
