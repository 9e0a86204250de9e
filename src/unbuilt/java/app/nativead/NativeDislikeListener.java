/*
 * Forwards a close-button tap on one slot's native ad view as "nativeAdDidTapCloseButton" on the
 * "NativeCall" channel, tagged with the slot's slotId and the ad info string, after logging it
 * through AdLogger.
 */
package app.nativead;

import com.secmtp.sdk.core.api.ATAdInfo;
import com.secmtp.sdk.nativead.api.ATNativeAdView;
import com.secmtp.sdk.nativead.api.ATNativeDislikeListener;

import app.log.AdLogger;

public final class NativeDislikeListener extends ATNativeDislikeListener {

    public final NativeAdSlot owner;

    public NativeDislikeListener(NativeAdSlot owner) {
        this.owner = owner;
    }

    @Override
    public final void onAdCloseButtonClick(ATNativeAdView view, ATAdInfo entity) {
        AdLogger.log(new StringBuilder("native onAdCloseButtonClick: "), owner.slotId)
                .call("NativeCall", "nativeAdDidTapCloseButton", owner.slotId, entity.toString(), null, null);
    }
}
