/*
 * Holds the settings a VPN client is started with, as public mutable fields that callers set
 * directly and getters read back. Several string getters turn a null field into an empty string,
 * so their callers never receive null, while the other getters return the field as it is and may
 * return null. isValid only checks that a proxy server address is set. Equality and hashing use
 * just sessionId and ssServer, so two configs that differ in any other field count as equal.
 * toString prints only a subset of the fields.
 */
package com.talratec.sdk;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The fields are public and have no synchronization, and the getters read them directly. A value
 * changed after the config is passed on is therefore seen by every later getter call.
 */
public class VpnClientConfig {

    /**
     * The no-arg constructor leaves every field at its initializer: UDP and TCP enabled,
     * connectMode RETRY_ROUTE (0), appId 0, adTimeout 15, retryTimeout 0, customDnsMode 0, empty
     * productName, passIps and customDns, and empty app lists. Everything else is null, false or
     * 0.
     */
    public VpnClientConfig(){};

    public String appName;
    // debug 日志文件保存路徑
    public String logPath;
    // db 保存路徑
    public String dbPath;
    // 是否开启debug日志
    public boolean enableDebug;
    // 是否开启udp协议
    public boolean enableUdp = true;
    // 是否开启tcp协议
    public boolean enableTcp = true;
    // 加解密key
    public String aesKey;
    // 加解密iv
    public String aesIv;
    // api 地址
    public ArrayList<String> baseUrls;
    // 连接模式
    public int connectMode = RETRY_ROUTE;
    // 重连 路线
    public static final int RETRY_ROUTE = 0;
    // 重连 服务器
    public static final int RETRY_SERVER = 1;
    // 重试 不重连
    public static final int RETRY_NONE = 2;
    // 上级路由
    public String cdnRouter;
    // 代理服务器
    public String ssServer;
    public String sessionId;
    // 是否开启检测信号
    public boolean autoPing;
    // 信号检测间隔
    public int autoPingInterval;
    // 客户端id
    public int appId = 0;
    // uid
    public String uid;
    // 设备id
    public String deviceId;
    // 入口服务器id
    public int locationId;
    // 入口服务器地域
    public String locationCode;
    // 客户端请求服务器参数
    public String params;
    // 是否保存信号检测json结果
    public boolean saveJson = false;
    // 跳过域名
    public String skipDomains;
    // 强制跳过域名
    public String forceSkipDomains;
    // 跳过iPs
    public String skipIps;
    // 强制跳过ip
    public String forceSkipIps;
    // 检测要信号检测间隔
    public int peekTimeInterval;
    // 检测要提升信号检测间隔
    public int boostTimeInterval;
    // 信号检测用url
    public String connectiveTestUrl;
    // 商品名称
    public String productName = "";

    // 是否自动刷新通知数据
    public boolean enableAutoRefreshNotification;
    // 自动刷新通知间隔
    public int autoRefreshNotificationInterval;

    // 不走vpn的ip
    public String passIps = "";
    // 允許走 VPN 的應用列表
    public ArrayList<String> allowVpnApps = new ArrayList<>();
    // 禁止走 VPN 的應用列表
    public ArrayList<String> disallowVpnApps = new ArrayList<>();

    public String token;

    // 是否加载广告
    public boolean loadAd = false;
    // 广告加载超时时间
    public int adTimeout = 15;
    // 重试间隔时间
    public int retryTimeout = 0;

    // DNS 服务器地址
    public String dnsServers;

    public String tunSpec;

    public String accessToken;

    /**
     * customDns starts as "", but the field is public and can still be set to null; getCustomDns
     * maps that null back to "".
     */
    public String customDns = "";
    public int customDnsMode = 0;

    public int vpnMode;

    /**
     * Returns ssServer unchanged, so the result can be null or empty; isValid tells whether it
     * holds a usable value.
     */
    public String getServer() {
        return ssServer;
    }

    public String getToken(){
        return token;
    }

    public boolean getAutoPing() {
        return autoPing;
    }

    public int getAutoPingInterval(){
        return autoPingInterval;
    }

    public String getSessionId(){
        return sessionId;
    }

    public int getConnectMode(){
        return connectMode;
    }

    /**
     * A null cdnRouter comes back as "", so callers can pass the result on without a null check.
     * getPassIps, getLogPath, the four skip getters and getCustomDns follow the same pattern.
     */
    public String getCdnRouter(){
        if(cdnRouter != null) {
            return cdnRouter;
        }
        return "";
    }

    public String getPassIps() {
        if(passIps != null) {
            return passIps;
        }
        return "";
    }

    public int getAppId() {
        return appId;
    }

    public String getDeviceId(){
        return deviceId;
    }

    public String getUid(){
        return uid;
    }

    public int getVpnMode(){
        return vpnMode;
    }

    public String getLogPath(){
        if(logPath != null) {
            return logPath;
        }
        return "";
    }

    public boolean getEnableUdp(){
        return enableUdp;
    }

    public boolean getEnableTcp(){
        return enableTcp;
    }

    public String getSkipDomains() {
        if(skipDomains != null) {
            return skipDomains;
        }
        return "";
    }

    public String getForceSkipDomains() {
        if(forceSkipDomains != null) {
            return forceSkipDomains;
        }
        return "";
    }

    public String getSkipIps() {
        if(skipIps != null) {
            return skipIps;
        }
        return "";
    }

    public String getForceSkipIps() {
        if(forceSkipIps != null) {
            return forceSkipIps;
        }
        return "";
    }

    public String getCustomDns() {
        if(customDns != null){
            return customDns;
        }
        return "";
    }

    public int getCustomDnsMode(){
        return customDnsMode;
    }

    public boolean getLoadAd(){
        return loadAd;
    }

    public int getAdTimeout(){
        return adTimeout;
    }

    public int getRetryTimeout(){
        return retryTimeout;
    }

    /**
     * tunSpec, appName, dnsServers and productName are returned as they are, so each can be null
     * if it was never set or was set to null.
     */
    public String getTunSpec() {
        return tunSpec;
    }

    public String getAppName(){
        return appName;
    }

    public String getDnsServers(){
        return dnsServers;
    }

    public String getProductName() {return productName;}

    /*
     * 配置参数是否有效
     * 检测服务器地址是否为空
     * */
    public boolean isValid() {

        // Only null and the empty string are rejected. For example, null or "" gives false, while
        // " " gives true because blank text is not checked.
        if (this.ssServer != null && !this.ssServer.isEmpty()) {
            return true;
        }

        return false;
    }


    @Override
    public String toString() {
        // The output leaves out aesKey, aesIv, token, accessToken, params, dnsServers and the skip
        // and pass lists.
        return "VpnClientConfig{" +
                "productName='" + productName + '\'' +
                ", appName='" + appName + '\'' +
                ", ssServer='" + ssServer + '\'' +
                ", cdnRouter='" + cdnRouter + '\'' +
                ", uid='" + uid + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", vpnMode=" + vpnMode +
                ", enableDebug=" + enableDebug +
                ", enableUdp=" + enableUdp +
                ", enableTcp=" + enableTcp +
                ", connectMode=" + connectMode +
                ", sessionId='" + sessionId + '\'' +
                ", autoPing=" + autoPing +
                ", autoPingInterval=" + autoPingInterval +
                ", appId=" + appId +
                ", locationId=" + locationId +
                ", locationCode='" + locationCode + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal configs always have equal hash
        // codes; Objects.hash accepts null values.
        return Objects.hash(sessionId, ssServer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;  // 引用相同，直接返回 true
        // Because of the getClass comparison, an instance of a subclass never equals a plain
        // VpnClientConfig, even when both fields match.
        if (obj == null || getClass() != obj.getClass()) return false;  // 类型不同或为空，返回 false
        VpnClientConfig that = (VpnClientConfig) obj;  // 进行类型转换
        // 比较 sessionId 和 ssServer
        return Objects.equals(this.sessionId, that.sessionId) &&
                Objects.equals(this.ssServer, that.ssServer);
    }
}
