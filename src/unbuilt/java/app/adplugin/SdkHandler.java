/*
 * A single class serves as a preference summary source, method-call handler, interstitial and
 * rewarded-video auto-load listener, flag source, storage factory and supply source, and the final
 * kind field chooses the branch inside shared methods such as getFlagValue and onMethodCall.
 * Auto-load callbacks log each result and then forward it to the CallDispatcher singleton as a
 * named event carrying the placement id and, on failure, the full error text. fetchUrl performs a
 * GET through HttpURLConnection and returns either a bodiless HttpResponse or one whose BodyStream
 * holds the open connection. The remaining device helpers return fixed values or read straight
 * from Android services.
 */
package app.adplugin;

import adsinternal.AdsRuntime;

import results.MethodResult;

import messaging.CallHandler;
import messaging.PingConfig;
import messaging.ResultSink;

import adsutil.AdUtils;
import adsutil.LogConfig;

import logging.LogcatLogger;

import calls.BannerCall;

import callbacks.ResultCallback;

import supply.SupplySource;

import prefs.SummarySource;

import flags.FlagSource;

import storage.StorageFactory;
import storage.StorageHandle;

import header.HeaderPair;

import http.BodyStream;
import http.HttpRequest;
import http.HttpResponse;

import holders.ContextHolder;

import core.AppState;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.google.android.gms.internal.ads.Q8_2;
import com.google.android.gms.internal.ads.Wg;
import com.google.android.gms.internal.ads.ch;
import com.google.android.gms.internal.ads.jh;
import com.google.android.gms.internal.ads.zzemc;
import com.google.android.gms.internal.measurement.F3_2;
import com.google.android.gms.internal.measurement.H3_2;
import com.google.android.gms.internal.measurement.b3_2;
import com.google.android.gms.internal.measurement.d3_2;
import com.google.android.gms.internal.measurement.u3_2;
import com.google.android.gms.internal.measurement.w3_2;
import com.secmtp.sdk.core.api.AdError;
import com.secmtp.sdk.interstitial.api.ATInterstitialAutoLoadListener;
import com.secmtp.sdk.rewardvideo.api.ATRewardVideoAutoLoadListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SdkHandler
        implements SummarySource,
        CallHandler,
        ATInterstitialAutoLoadListener,
        FlagSource,
        ATRewardVideoAutoLoadListener,
        StorageFactory,
        SupplySource {
    /**
     * Created lazily with kind 0 by SecmtpPlugin.registerPlatformViews while holding the
     * SdkHandler class lock, so concurrent first calls still produce one instance.
     */
    public static SdkHandler interstitialHandler;
    public static SdkHandler rewardHandler;
    public static SdkHandler bannerHandler;

    // Selects which variant the shared methods run.
    public final int kind;

    /**
     * kind is fixed for the life of the instance, so one object always takes the same branch in
     * every switch below.
     */
    public SdkHandler(int kind) {
        this.kind = kind;
    }

    /**
     * Flattens a multi-valued header map into one HeaderPair per value, so {"Set-Cookie":[a,b]}
     * yields two pairs in list order; entries with a null key are skipped, which drops the status
     * line that HttpURLConnection.getHeaderFields files under the null key. The map size is only
     * an initial capacity, and the list grows when keys carry several values.
     */
    public static ArrayList toHeaderList(Map map) {
        ArrayList arrayList = new ArrayList<>(map.size());
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (entry.getKey() != null) {
                for (String value : (List<String>) entry.getValue()) {
                    arrayList.add(new HeaderPair((String) entry.getKey(), value));
                }
            }
        }
        return arrayList;
    }

    @Override
    public CharSequence getSummary(Preference preference) {
        Preference editTextPreference = (EditTextPreference) preference;
        // No text is read here, so the placeholder summary is always returned.
        if (TextUtils.isEmpty(null)) {
            return editTextPreference.c.getString(R.string.not_set_response_name_or_response_body);
        }
        return null;
    }

    @Override
    public StorageHandle create(BannerCall bannerCall) {
        // The casts assume the BannerCall fields hold a Context and a ContextHolder; any other
        // type fails here with ClassCastException instead of producing a handle.
        return new ResultCallback(
                (Context) bannerCall.context,
                (String) bannerCall.name,
                (ContextHolder) bannerCall.callback,
                bannerCall.options);
    }

    /**
     * The caller's headers are copied into a fresh map before they are applied, so the map passed
     * in is never changed; redirect handling follows the process-wide HttpURLConnection default,
     * and caching is turned off so every call reaches the network.
     */
    public HttpResponse fetchUrl(HttpRequest httpRequest, Map map) throws IOException {
        int responseCode;
        String urlString = httpRequest.url;
        HashMap hashMap = new HashMap();
        hashMap.putAll(map);
        hashMap.putAll(Collections.emptyMap());
        URL url = new URL(urlString);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        // One value serves as both the connect and the read timeout, and under HttpURLConnection
        // rules a value of 0 means waiting without limit.
        int timeoutMs = httpRequest.timeoutConfig.timeoutMs;
        httpURLConnection.setConnectTimeout(timeoutMs);
        httpURLConnection.setReadTimeout(timeoutMs);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoInput(true);
        "https".equals(url.getProtocol());
        HttpResponse emptyResponse = null;
        // Any failure while setting headers or reading the status, checked or not, disconnects
        // before rethrowing, so no open connection is left behind on error.
        try {
            for (String str : (Set<String>) hashMap.keySet()) {
                httpURLConnection.setRequestProperty(str, (String) hashMap.get(str));
            }
            httpURLConnection.setRequestMethod("GET");
            responseCode = httpURLConnection.getResponseCode();
            // HttpURLConnection reports -1 when the reply is not valid HTTP, and that is turned
            // into an IOException rather than a response.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            // By HTTP rules 1xx, 204 and 304 replies carry no body; a 304, for example, becomes
            // HttpResponse(304, headers, -1, null) with no stream.
            if ((100 <= responseCode && responseCode < 200)
                    || responseCode == HttpURLConnection.HTTP_NO_CONTENT
                    || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                ArrayList headers = toHeaderList(httpURLConnection.getHeaderFields());
                emptyResponse = new HttpResponse(responseCode, headers, -1, null);
            }
        } catch (Throwable th) {
            httpURLConnection.disconnect();
            throw th;
        }
        if (emptyResponse != null) {
            // No body is expected, so the connection is released right away.
            httpURLConnection.disconnect();
            return emptyResponse;
        }

        // From here on the body stream owns the connection.
        ArrayList headers = toHeaderList(httpURLConnection.getHeaderFields());
        // getContentLength gives -1 when the length is unknown or too large for an int, and that
        // value passes through unchanged.
        int contentLength = httpURLConnection.getContentLength();
        BodyStream bodyStream = new BodyStream(httpURLConnection, 0);
        return new HttpResponse(responseCode, headers, contentLength, bodyStream);
    }

    /**
     * Yields null in three cases: the process runs as uid 0 or 1000, or CookieManager.getInstance
     * throws, in which case the error is logged and reported under a fixed tag; callers must
     * therefore handle null.
     */
    public CookieManager getCookieManager() {
        AdsRuntime runtime = AdsRuntime.instance;
        AdUtils utils = runtime.utils;
        int myUid = Process.myUid();
        if (myUid != 0 && myUid != Process.SYSTEM_UID) {
            try {
                return CookieManager.getInstance();
            } catch (Throwable th) {
                int level = LogConfig.level;
                LogcatLogger.error("Failed to obtain CookieManager.", th);
                runtime.exceptionReporter.report("ApiLevelUtil.getCookieManager", th);
                return null;
            }
        }
        return null;
    }

    /**
     * Builds a new instance on every call and passes all four arguments through unchanged.
     */
    public Wg createClient(ch source, Q8_2 settings, boolean flag, zzemc extra) {
        return new jh(source, settings, flag, extra);
    }

    /**
     * Both inputs are ignored and the same value is returned on every call.
     */
    public int getNetworkClass(Context context, TelephonyManager telephonyManager) {
        return 3;
    }

    public void prepare(Context context) {}

    public boolean isEnabled(Context context) {
        return false;
    }

    /**
     * The action string is the value of Settings.ACTION_APP_NOTIFICATION_SETTINGS, and the package
     * and uid extras identify this app to the settings screen.
     */
    public Intent buildNotificationSettingsIntent(Activity activity) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", activity.getPackageName());
        intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        return intent;
    }

    public void onPrepareActivity(Activity activity) {}

    /**
     * The AudioManager is never consulted, so the result is 0 whatever the device state.
     */
    public int getRingerMode(AudioManager audioManager) {
        return 0;
    }

    /**
     * "phone" is the value of Context.TELEPHONY_SERVICE, and the cast assumes that service is
     * present on the device.
     */
    public int getNetworkType2(Context context) {
        return ((TelephonyManager) context.getSystemService("phone")).getNetworkType();
    }

    /**
     * Return types depend on kind: 17 to 20 give a Boolean, 21 to 23 an int, 24 a String, and 25
     * to 28 and every other kind a Long. Each branch calls get() on its holder before reading the
     * value, and the unboxing calls make a null value fail here with NullPointerException instead
     * of being returned.
     */
    @Override
    public Object getFlagValue() {
        switch (kind) {
            case 17:
                {
                    F3_2.d.get();
                    Boolean bool = (Boolean) H3_2.d.a();
                    bool.booleanValue();
                    return bool;
                }
            case 18:
                {
                    u3_2.d.get();
                    Boolean bool = (Boolean) w3_2.a.a();
                    bool.booleanValue();
                    return bool;
                }
            case 19:
                {
                    F3_2.d.get();
                    Boolean bool = (Boolean) H3_2.c.a();
                    bool.booleanValue();
                    return bool;
                }
            case 20:
                {
                    F3_2.d.get();
                    Boolean bool = (Boolean) H3_2.g.a();
                    bool.booleanValue();
                    return bool;
                }
            case 21:
                {
                    b3_2.d.get();
                    // Narrowing keeps only the low 32 bits, so a stored value of 4294967301 (2^32
                    // + 5) comes back as 5.
                    return (int) ((Long) d3_2.e0.a()).longValue();
                }
            case 22:
                {
                    b3_2.d.get();
                    return (int) ((Long) d3_2.f0.a()).longValue();
                }
            case 23:
                {
                    b3_2.d.get();
                    return (int) ((Long) d3_2.p.a()).longValue();
                }
            case 24:
                {
                    b3_2.d.get();
                    return (String) d3_2.m0.a();
                }
            case 25:
                {
                    b3_2.d.get();
                    Long value = (Long) d3_2.b.a();
                    value.longValue();
                    return value;
                }
            case 26:
                {
                    b3_2.d.get();
                    Long value = (Long) d3_2.M.a();
                    value.longValue();
                    return value;
                }
            case 27:
                {
                    b3_2.d.get();
                    Long value = (Long) d3_2.I.a();
                    value.longValue();
                    return value;
                }
            case 28:
                {
                    b3_2.d.get();
                    Long value = (Long) d3_2.X.a();
                    value.longValue();
                    return value;
                }
            default:
                {
                    b3_2.d.get();
                    Long value = (Long) d3_2.y.a();
                    value.longValue();
                    return value;
                }
        }
    }

    @Override
    public void onInterstitialAutoLoadFail(String str, AdError adError) {
        // The log line is written before dispatch, so a failure is recorded even when dispatching
        // it throws; the error text goes into the fifth dispatch argument.
        AppState.log("onInterstitialAutoLoadFail: " + str + ", " + adError.getFullErrorInfo());
        CallDispatcher.getInstance().dispatch("InterstitialCall", "interstitialAdFailToLoadAD", str, null, adError.getFullErrorInfo(), null);
    }

    @Override
    public void onInterstitialAutoLoaded(String str) {
        AppState.log("onInterstitialAutoLoaded: " + str);
        CallDispatcher.getInstance().dispatch("InterstitialCall", "interstitialAdDidFinishLoading", str, null, null, null);
    }

    @Override
    public void onMethodCall(PingConfig pingConfig, ResultSink resultSink) {
        switch (kind) {
            case 3:
                ((MethodResult) resultSink).success(null);
                return;
            default:
                ((MethodResult) resultSink).success(null);
                return;
        }
    }

    @Override
    public void onRewardVideoAutoLoadFail(String str, AdError adError) {
        // Mirrors the interstitial failure path but reports under the rewarded-video call name and
        // event.
        AppState.log("onRewardVideoAutoLoadFail: " + str + ", " + adError.getFullErrorInfo());
        CallDispatcher.getInstance().dispatch("RewardedVideoCall", "rewardedVideoDidFailToLoad", str, null, adError.getFullErrorInfo(), null);
    }

    @Override
    public void onRewardVideoAutoLoaded(String str) {
        AppState.log("onRewardVideoAutoLoaded: " + str);
        // Successful loads pass null for both the error text and the last argument.
        CallDispatcher.getInstance().dispatch("RewardedVideoCall", "rewardedVideoDidFinishLoading", str, null, null, null);
    }
}
