/*
 * Holds forty connection settings that are passed through one positional constructor and then only
 * read through public final fields. Its equals, hashCode and toString each walk every field in
 * declaration order, comparing, folding or printing them, so two configs built from equal
 * arguments compare equal and hash alike. Adding, removing or reordering a field means changing
 * the constructor and all three methods together. Many constructor parameters share the types
 * String and Long, so swapped arguments still compile.
 */
package app.vpn;

import builders.AdLogger;
import java.util.List;
import helpers.ErrorLogger;
import objects.BundleFactory;

public final class ConnectConfig {
    /**
     * Twelve String fields come first. Because they share one type, only the argument order at
     * call sites tells them apart.
     */
    public final String appName;
    public final String productName;
    public final String sessionId;
    public final String ssServer;
    public final String cdnRouter;
    public final String uid;
    public final String passwd;
    public final String deviceId;
    public final String skipDomains;
    public final String skipIps;
    public final String forceSkipDomains;
    public final String forceSkipIps;
    /**
     * Numbers and flags are boxed and may be null, and nothing here replaces a null with a
     * default, so readers must check before unboxing or they get a NullPointerException.
     */
    public final Long mode;
    public final Boolean enableUdp;
    /**
     * The raw List fields keep whatever list object the caller passed, with no copy taken. A
     * caller that later changes its list also changes what this config prints and how it hashes.
     */
    public final List allowVpnApps;
    public final List disallowVpnApps;
    public final Boolean autoPing;
    public final Long appId;
    public final String dbPath;
    public final Long autoPingInterval;
    public final String connectiveTestUrl;
    public final String accessToken;
    public final List baseUrls;
    public final String aesKey;
    public final String aesIv;
    public final String params;
    public final Long boostTimeInterval;
    public final Long peekTimeInterval;
    public final Long locationId;
    public final String locationCode;
    public final Boolean enableAd;
    public final Boolean enableDebug;
    public final Boolean loadAd;
    public final Long adTimeout;
    public final Long retryTimeout;
    public final Boolean enableAutoRefreshNotification;
    public final Long autoRefreshNotificationInterval;
    public final String passIps;
    public final String customDns;
    public final Long customDnsMode;

    /**
     * Assigns each argument to its same-named field with no validation, defaults or copying; the
     * parameters follow field declaration order exactly.
     */
    public ConnectConfig(String appName, String productName, String sessionId, String ssServer, String cdnRouter, String uid, String passwd, String deviceId, String skipDomains, String skipIps, String forceSkipDomains, String forceSkipIps, Long mode, Boolean enableUdp, List allowVpnApps, List disallowVpnApps, Boolean autoPing, Long appId, String dbPath, Long autoPingInterval, String connectiveTestUrl, String accessToken, List baseUrls, String aesKey, String aesIv, String params, Long boostTimeInterval, Long peekTimeInterval, Long locationId, String locationCode, Boolean enableAd, Boolean enableDebug, Boolean loadAd, Long adTimeout, Long retryTimeout, Boolean enableAutoRefreshNotification, Long autoRefreshNotificationInterval, String passIps, String customDns, Long customDnsMode) {
        this.appName = appName;
        this.productName = productName;
        this.sessionId = sessionId;
        this.ssServer = ssServer;
        this.cdnRouter = cdnRouter;
        this.uid = uid;
        this.passwd = passwd;
        this.deviceId = deviceId;
        this.skipDomains = skipDomains;
        this.skipIps = skipIps;
        this.forceSkipDomains = forceSkipDomains;
        this.forceSkipIps = forceSkipIps;
        this.mode = mode;
        this.enableUdp = enableUdp;
        this.allowVpnApps = allowVpnApps;
        this.disallowVpnApps = disallowVpnApps;
        this.autoPing = autoPing;
        this.appId = appId;
        this.dbPath = dbPath;
        this.autoPingInterval = autoPingInterval;
        this.connectiveTestUrl = connectiveTestUrl;
        this.accessToken = accessToken;
        this.baseUrls = baseUrls;
        this.aesKey = aesKey;
        this.aesIv = aesIv;
        this.params = params;
        this.boostTimeInterval = boostTimeInterval;
        this.peekTimeInterval = peekTimeInterval;
        this.locationId = locationId;
        this.locationCode = locationCode;
        this.enableAd = enableAd;
        this.enableDebug = enableDebug;
        this.loadAd = loadAd;
        this.adTimeout = adTimeout;
        this.retryTimeout = retryTimeout;
        this.enableAutoRefreshNotification = enableAutoRefreshNotification;
        this.autoRefreshNotificationInterval = autoRefreshNotificationInterval;
        this.passIps = passIps;
        this.customDns = customDns;
        this.customDnsMode = customDnsMode;
    }

    /**
     * Any null or object whose runtime class isn't exactly ConnectConfig gives false at once.
     * Otherwise the forty fields are compared pairwise with BundleFactory.objectsEqual in
     * declaration order, and the && chain stops at the first pair that differs.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj.getClass().equals(ConnectConfig.class)) {
            // The same instance skips the field walk and returns true.
            if (this != obj) {
                ConnectConfig connectConfig = (ConnectConfig) obj;
                return BundleFactory.objectsEqual(this.appName, connectConfig.appName) && BundleFactory.objectsEqual(this.productName, connectConfig.productName) && BundleFactory.objectsEqual(this.sessionId, connectConfig.sessionId) && BundleFactory.objectsEqual(this.ssServer, connectConfig.ssServer) && BundleFactory.objectsEqual(this.cdnRouter, connectConfig.cdnRouter) && BundleFactory.objectsEqual(this.uid, connectConfig.uid) && BundleFactory.objectsEqual(this.passwd, connectConfig.passwd) && BundleFactory.objectsEqual(this.deviceId, connectConfig.deviceId) && BundleFactory.objectsEqual(this.skipDomains, connectConfig.skipDomains) && BundleFactory.objectsEqual(this.skipIps, connectConfig.skipIps) && BundleFactory.objectsEqual(this.forceSkipDomains, connectConfig.forceSkipDomains) && BundleFactory.objectsEqual(this.forceSkipIps, connectConfig.forceSkipIps) && BundleFactory.objectsEqual(this.mode, connectConfig.mode) && BundleFactory.objectsEqual(this.enableUdp, connectConfig.enableUdp) && BundleFactory.objectsEqual(this.allowVpnApps, connectConfig.allowVpnApps) && BundleFactory.objectsEqual(this.disallowVpnApps, connectConfig.disallowVpnApps) && BundleFactory.objectsEqual(this.autoPing, connectConfig.autoPing) && BundleFactory.objectsEqual(this.appId, connectConfig.appId) && BundleFactory.objectsEqual(this.dbPath, connectConfig.dbPath) && BundleFactory.objectsEqual(this.autoPingInterval, connectConfig.autoPingInterval) && BundleFactory.objectsEqual(this.connectiveTestUrl, connectConfig.connectiveTestUrl) && BundleFactory.objectsEqual(this.accessToken, connectConfig.accessToken) && BundleFactory.objectsEqual(this.baseUrls, connectConfig.baseUrls) && BundleFactory.objectsEqual(this.aesKey, connectConfig.aesKey) && BundleFactory.objectsEqual(this.aesIv, connectConfig.aesIv) && BundleFactory.objectsEqual(this.params, connectConfig.params) && BundleFactory.objectsEqual(this.boostTimeInterval, connectConfig.boostTimeInterval) && BundleFactory.objectsEqual(this.peekTimeInterval, connectConfig.peekTimeInterval) && BundleFactory.objectsEqual(this.locationId, connectConfig.locationId) && BundleFactory.objectsEqual(this.locationCode, connectConfig.locationCode) && BundleFactory.objectsEqual(this.enableAd, connectConfig.enableAd) && BundleFactory.objectsEqual(this.enableDebug, connectConfig.enableDebug) && BundleFactory.objectsEqual(this.loadAd, connectConfig.loadAd) && BundleFactory.objectsEqual(this.adTimeout, connectConfig.adTimeout) && BundleFactory.objectsEqual(this.retryTimeout, connectConfig.retryTimeout) && BundleFactory.objectsEqual(this.enableAutoRefreshNotification, connectConfig.enableAutoRefreshNotification) && BundleFactory.objectsEqual(this.autoRefreshNotificationInterval, connectConfig.autoRefreshNotificationInterval) && BundleFactory.objectsEqual(this.passIps, connectConfig.passIps) && BundleFactory.objectsEqual(this.customDns, connectConfig.customDns) && BundleFactory.objectsEqual(this.customDnsMode, connectConfig.customDnsMode);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts from the Class object's hash times 31, then folds in every field in declaration
     * order. Most String fields go through ErrorLogger.combineHash with 31 as the multiplier,
     * while the other fields add BundleFactory.hashOf to the running value and multiply by 31. The
     * seed is the Class object's identity hash, so results differ between process runs and can't
     * be stored and compared later.
     */
    @Override
    public final int hashCode() {
        // For one plain step, a running value of 2 and a field hash of 5 give (5 + 2) * 31 = 217;
        // int overflow simply wraps.
        int hashOf = ConnectConfig.class.hashCode() * 31;
        int e2 = ErrorLogger.combineHash(ErrorLogger.combineHash(hashOf, 31, this.appName), 31, this.productName);
        int combineHash = ErrorLogger.combineHash(ErrorLogger.combineHash(e2, 31, this.sessionId), 31, this.ssServer);
        int combineHash2 = ErrorLogger.combineHash(ErrorLogger.combineHash(combineHash, 31, this.cdnRouter), 31, this.uid);
        // The six nested combineHash calls run innermost first, covering passwd through
        // forceSkipIps; the hash of mode is then added and the sum multiplied by 31.
        int h2 = (BundleFactory.hashOf(this.mode) + ErrorLogger.combineHash(ErrorLogger.combineHash(ErrorLogger.combineHash(ErrorLogger.combineHash(ErrorLogger.combineHash(ErrorLogger.combineHash(combineHash2, 31, this.passwd), 31, this.deviceId), 31, this.skipDomains), 31, this.skipIps), 31, this.forceSkipDomains), 31, this.forceSkipIps)) * 31;
        int h4 = (BundleFactory.hashOf(this.enableUdp) + h2) * 31;
        int h5 = (BundleFactory.hashOf(this.allowVpnApps) + h4) * 31;
        int h6 = (BundleFactory.hashOf(this.disallowVpnApps) + h5) * 31;
        int h7 = (BundleFactory.hashOf(this.autoPing) + h6) * 31;
        // appId is added and scaled before dbPath goes through combineHash, which keeps
        // declaration order.
        int h8 = ErrorLogger.combineHash((BundleFactory.hashOf(this.appId) + h7) * 31, 31, this.dbPath);
        int h9 = (BundleFactory.hashOf(this.autoPingInterval) + h8) * 31;
        int h10 = ErrorLogger.combineHash(ErrorLogger.combineHash(h9, 31, this.connectiveTestUrl), 31, this.accessToken);
        int h11 = (BundleFactory.hashOf(this.baseUrls) + h10) * 31;
        int h12 = ErrorLogger.combineHash(ErrorLogger.combineHash(ErrorLogger.combineHash(h11, 31, this.aesKey), 31, this.aesIv), 31, this.params);
        int h13 = (BundleFactory.hashOf(this.boostTimeInterval) + h12) * 31;
        int h14 = (BundleFactory.hashOf(this.peekTimeInterval) + h13) * 31;
        int h15 = ErrorLogger.combineHash((BundleFactory.hashOf(this.locationId) + h14) * 31, 31, this.locationCode);
        int h16 = (BundleFactory.hashOf(this.enableAd) + h15) * 31;
        int h17 = (BundleFactory.hashOf(this.enableDebug) + h16) * 31;
        int h18 = (BundleFactory.hashOf(this.loadAd) + h17) * 31;
        int h19 = (BundleFactory.hashOf(this.adTimeout) + h18) * 31;
        int h20 = (BundleFactory.hashOf(this.retryTimeout) + h19) * 31;
        int h21 = (BundleFactory.hashOf(this.enableAutoRefreshNotification) + h20) * 31;
        int h29 = (BundleFactory.hashOf(this.autoRefreshNotificationInterval) + h21) * 31;
        // customDnsMode is added last with no multiply after it, after passIps and customDns have
        // been combined.
        return BundleFactory.hashOf(this.customDnsMode) + ErrorLogger.combineHash(ErrorLogger.combineHash(h29, 31, this.passIps), 31, this.customDns);
    }

    /**
     * Produces text of the form ConnectConfig(appName=…, …, customDnsMode=…) listing every field
     * as stored, including passwd, accessToken, aesKey and aesIv.
     */
    @Override
    public final String toString() {
        // The builder helper receives the opening label, appName, the next label, productName and
        // the sessionId label, so the builder ends on a label that is waiting for its value.
        StringBuilder sb = AdLogger.newBuilder("ConnectConfig(appName=", this.appName, ", productName=", this.productName, ", sessionId=");
        // Each appendField call passes the value owed to the previous label, then one label and
        // its value, then the next field's label. The chain must therefore stay in declaration
        // order or labels and values drift apart.
        ErrorLogger.appendField(sb, this.sessionId, ", ssServer=", this.ssServer, ", cdnRouter=");
        ErrorLogger.appendField(sb, this.cdnRouter, ", uid=", this.uid, ", passwd=");
        ErrorLogger.appendField(sb, this.passwd, ", deviceId=", this.deviceId, ", skipDomains=");
        ErrorLogger.appendField(sb, this.skipDomains, ", skipIps=", this.skipIps, ", forceSkipDomains=");
        ErrorLogger.appendField(sb, this.forceSkipDomains, ", forceSkipIps=", this.forceSkipIps, ", mode=");
        sb.append(this.mode);
        sb.append(", enableUdp=");
        sb.append(this.enableUdp);
        sb.append(", allowVpnApps=");
        sb.append(this.allowVpnApps);
        sb.append(", disallowVpnApps=");
        sb.append(this.disallowVpnApps);
        sb.append(", autoPing=");
        sb.append(this.autoPing);
        sb.append(", appId=");
        sb.append(this.appId);
        sb.append(", dbPath=");
        sb.append(this.dbPath);
        sb.append(", autoPingInterval=");
        sb.append(this.autoPingInterval);
        // This label is appended directly because the next appendField call begins with the
        // connectiveTestUrl value.
        sb.append(", connectiveTestUrl=");
        ErrorLogger.appendField(sb, this.connectiveTestUrl, ", accessToken=", this.accessToken, ", baseUrls=");
        sb.append(this.baseUrls);
        sb.append(", aesKey=");
        sb.append(this.aesKey);
        // This label is appended directly so the following appendField call can open with aesIv's
        // value.
        sb.append(", aesIv=");
        ErrorLogger.appendField(sb, this.aesIv, ", params=", this.params, ", boostTimeInterval=");
        sb.append(this.boostTimeInterval);
        sb.append(", peekTimeInterval=");
        sb.append(this.peekTimeInterval);
        sb.append(", locationId=");
        sb.append(this.locationId);
        sb.append(", locationCode=");
        sb.append(this.locationCode);
        sb.append(", enableAd=");
        sb.append(this.enableAd);
        sb.append(", enableDebug=");
        sb.append(this.enableDebug);
        sb.append(", loadAd=");
        sb.append(this.loadAd);
        sb.append(", adTimeout=");
        sb.append(this.adTimeout);
        sb.append(", retryTimeout=");
        sb.append(this.retryTimeout);
        sb.append(", enableAutoRefreshNotification=");
        sb.append(this.enableAutoRefreshNotification);
        sb.append(", autoRefreshNotificationInterval=");
        sb.append(this.autoRefreshNotificationInterval);
        sb.append(", passIps=");
        sb.append(this.passIps);
        sb.append(", customDns=");
        sb.append(this.customDns);
        sb.append(", customDnsMode=");
        sb.append(this.customDnsMode);
        sb.append(")");
        return sb.toString();
    }
}
