/*
 * Relays native ad lifecycle callbacks for one NativeAdSlot to the "NativeCall" channel, each
 * tagged with the slot's slotId and a method name per event. Most events are logged through
 * AdLogger.log, and the object it returns makes the call. Deeplink and reward events instead log
 * through AppState and call CallDispatcher directly, so they can attach an extra map or send a map
 * payload.
 */
package app.nativead;

import com.secmtp.sdk.core.api.ATAdInfo;
import com.secmtp.sdk.nativead.api.ATNativeAdView;
import com.secmtp.sdk.nativead.api.ATNativeEventExListener;

import java.util.HashMap;
import java.util.Map;

import app.adplugin.CallDispatcher;
import app.log.AdLogger;
import app.state.AppState;

public final class NativeAdEventListener implements ATNativeEventExListener {

    /**
     * Slot whose slotId tags every forwarded event; set once at construction.
     */
    public final NativeAdSlot owner;

    public NativeAdEventListener(NativeAdSlot owner) {
        this.owner = owner;
    }

    @Override
    public final void onAdImpressed(ATNativeAdView view, ATAdInfo info) {
        AdLogger.log(new StringBuilder("native onAdImpressed: "), owner.slotId)
                .call("NativeCall", "nativeAdDidShowNativeAd", owner.slotId, info.toString(), null, null);
    }

    @Override
    public final void onAdClicked(ATNativeAdView view, ATAdInfo info) {
        AdLogger.log(new StringBuilder("native onAdClicked: "), owner.slotId)
                .call("NativeCall", "nativeAdDidClick", owner.slotId, info.toString(), null, null);
    }

    @Override
    public final void onAdVideoStart(ATNativeAdView view) {
        AdLogger.log(new StringBuilder("native onAdVideoStart: "), owner.slotId)
                .call("NativeCall", "nativeAdDidStartPlayingVideo", owner.slotId, null, null, null);
    }

    @Override
    public final void onAdVideoEnd(ATNativeAdView view) {
        AdLogger.log(new StringBuilder("native onAdVideoEnd: "), owner.slotId)
                .call("NativeCall", "nativeAdDidEndPlayingVideo", owner.slotId, null, null, null);
    }

    @Override
    public final void onAdVideoProgress(ATNativeAdView view, int i) {
    }

    @Override
    public final void onDeeplinkCallback(ATNativeAdView view, ATAdInfo info, boolean success) {
        AppState.logInfo("native onDeeplinkCallback: " + owner.slotId);
        // The success flag travels in the last argument, apart from the ad info string.
        Map<String, Object> map = new HashMap<>();
        map.put("isDeeplinkSuccess", success);
        CallDispatcher.getInstance().call("NativeCall", "nativeAdDidDeepLink", owner.slotId, info.toString(), null, map);
    }

    @Override
    public final void onAdActReward(ATAdInfo info, int remainTime) {
        AppState.logInfo("native onAdActReward: " + owner.slotId + ", remainActTime: " + remainTime);
        Map<String, Object> map;
        // The info string is parsed into a map so remainActTime can join the same payload. Null
        // info or any parse failure falls back to an empty map, so the event is still sent.
        try {
            if (info != null) {
                map = AppState.parseMap(info.toString());
            } else {
                map = new HashMap<>();
            }
        } catch (Throwable e) {
            map = new HashMap<>();
        }
        // Put after parsing, so it replaces any remainActTime key the info already had.
        map.put("remainActTime", remainTime);
        // Unlike the other events, the payload in the info position here is a map, not a string.
        CallDispatcher.getInstance().call("NativeCall", "nativeAdDidActReward", owner.slotId, map, null, null);
    }

    @Override
    public final void onAdActRewardSuccess(ATAdInfo info) {
        // Null info is passed on as null instead of being turned into a string.
        AdLogger.log(new StringBuilder("native onAdActRewardSuccess: "), owner.slotId)
                .call("NativeCall", "nativeAdDidActRewardSuccess", owner.slotId, info != null ? info.toString() : null, null, null);
    }
}
