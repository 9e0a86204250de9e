/*
 * Forwards the ad SDK's per-source status callbacks for one placement to logging and to an event
 * sender. kind picks the owner's type and the event names: 0 BannerCall, 1 InterstitialCall, 2
 * NativeAdSlot, 3 RewardedVideoCall, any other value SplashCall. Every callback takes the same
 * path: a log line built from the owner's placementId and the ad source id goes to AdLogger.log,
 * and sendAdSourceEvent is called on its result with a channel name, an event name, the
 * placementId, the ad info and, for the two failure callbacks only, the AdError.
 */
package ads.bridge;

import com.secmtp.sdk.core.api.ATAdInfo;
import com.secmtp.sdk.core.api.ATAdSourceStatusListener;
import com.secmtp.sdk.core.api.AdError;

import logging.AdLogger;
import interstitial.InterstitialCall;
import app.nativead.NativeAdSlot;
import rewarded.RewardedVideoCall;
import splash.SplashCall;

public final class AdSourceStatusRelay implements ATAdSourceStatusListener {
  /**
   * Must agree with owner's class, because each branch casts owner without a check and a mismatch
   * throws ClassCastException.
   */
  public final int kind;
  /**
   * The ad call object whose placementId tags every log line and event sent from here.
   */
  public final Object owner;

  public AdSourceStatusRelay(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override // com.secmtp.sdk.core.api.ATAdSourceStatusListener
  public final void onAdSourceAttempt(ATAdInfo atAdInfo) {
    // Event names are the kind's prefix (bannerAd, interstitialAd, nativeAd, rewardedVideo or
    // splash) plus DidAdSource plus the callback's suffix. With kind 1, placementId p1 and source
    // s9, this logs "onAdSourceAttempt: p1, s9" and sends interstitialAdDidAdSourceAttempt on the
    // InterstitialCall channel.
    switch (this.kind) {
      case 0:
        // The StringBuilder holds the prefix, placementId and a comma; the source id is passed
        // beside it, and an empty string replaces it when atAdInfo is null, so getAdsourceId is
        // never called on null while the null ad info itself is still forwarded.
        AdLogger.log(new StringBuilder("onAdSourceAttempt: ").append(((BannerCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("BannerCall", "bannerAdDidAdSourceAttempt", ((BannerCall) this.owner).placementId, atAdInfo, null);
        return;
      case 1:
        AdLogger.log(new StringBuilder("onAdSourceAttempt: ").append(((InterstitialCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("InterstitialCall", "interstitialAdDidAdSourceAttempt", ((InterstitialCall) this.owner).placementId, atAdInfo, null);
        return;
      case 2:
        // This branch casts to NativeAdSlot but reports under the NativeCall channel name with
        // nativeAd-prefixed events.
        AdLogger.log(new StringBuilder("onAdSourceAttempt: ").append(((NativeAdSlot) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("NativeCall", "nativeAdDidAdSourceAttempt", ((NativeAdSlot) this.owner).placementId, atAdInfo, null);
        return;
      case 3:
        AdLogger.log(new StringBuilder("onAdSourceAttempt: ").append(((RewardedVideoCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("RewardedVideoCall", "rewardedVideoDidAdSourceAttempt", ((RewardedVideoCall) this.owner).placementId, atAdInfo, null);
        return;
      // Any kind outside 0 to 3, negatives included, lands here and treats owner as a SplashCall.
      default:
        AdLogger.log(new StringBuilder("onAdSourceAttempt: ").append(((SplashCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("SplashCall", "splashDidAdSourceAttempt", ((SplashCall) this.owner).placementId, atAdInfo, null);
        return;
    }
  }

  @Override // com.secmtp.sdk.core.api.ATAdSourceStatusListener
  public final void onAdSourceBiddingAttempt(ATAdInfo atAdInfo) {
    // Same routing as onAdSourceAttempt; only the log prefix and the event suffix change to
    // BiddingAttempt, and the error argument stays null.
    switch (this.kind) {
      case 0:
        AdLogger.log(new StringBuilder("onAdSourceBiddingAttempt: ").append(((BannerCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("BannerCall", "bannerAdDidAdSourceBiddingAttempt", ((BannerCall) this.owner).placementId, atAdInfo, null);
        return;
      case 1:
        AdLogger.log(new StringBuilder("onAdSourceBiddingAttempt: ").append(((InterstitialCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("InterstitialCall", "interstitialAdDidAdSourceBiddingAttempt", ((InterstitialCall) this.owner).placementId, atAdInfo, null);
        return;
      case 2:
        AdLogger.log(new StringBuilder("onAdSourceBiddingAttempt: ").append(((NativeAdSlot) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("NativeCall", "nativeAdDidAdSourceBiddingAttempt", ((NativeAdSlot) this.owner).placementId, atAdInfo, null);
        return;
      case 3:
        AdLogger.log(new StringBuilder("onAdSourceBiddingAttempt: ").append(((RewardedVideoCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("RewardedVideoCall", "rewardedVideoDidAdSourceBiddingAttempt", ((RewardedVideoCall) this.owner).placementId, atAdInfo, null);
        return;
      default:
        AdLogger.log(new StringBuilder("onAdSourceBiddingAttempt: ").append(((SplashCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("SplashCall", "splashDidAdSourceBiddingAttempt", ((SplashCall) this.owner).placementId, atAdInfo, null);
        return;
    }
  }

  @Override // com.secmtp.sdk.core.api.ATAdSourceStatusListener
  public final void onAdSourceBiddingFail(ATAdInfo atAdInfo, AdError adError) {
    // Bidding failure is one of the two callbacks that pass the SDK's AdError on to
    // sendAdSourceEvent; every other callback here passes null.
    switch (this.kind) {
      case 0:
        // A banner with placementId b1 losing a bid on source s2 logs "onAdSourceBiddingFail: b1,
        // s2" and sends bannerAdDidAdSourceBiddingFail with the AdError.
        AdLogger.log(new StringBuilder("onAdSourceBiddingFail: ").append(((BannerCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("BannerCall", "bannerAdDidAdSourceBiddingFail", ((BannerCall) this.owner).placementId, atAdInfo, adError);
        return;
      case 1:
        AdLogger.log(new StringBuilder("onAdSourceBiddingFail: ").append(((InterstitialCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("InterstitialCall", "interstitialAdDidAdSourceBiddingFail", ((InterstitialCall) this.owner).placementId, atAdInfo, adError);
        return;
      case 2:
        AdLogger.log(new StringBuilder("onAdSourceBiddingFail: ").append(((NativeAdSlot) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("NativeCall", "nativeAdDidAdSourceBiddingFail", ((NativeAdSlot) this.owner).placementId, atAdInfo, adError);
        return;
      case 3:
        AdLogger.log(new StringBuilder("onAdSourceBiddingFail: ").append(((RewardedVideoCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("RewardedVideoCall", "rewardedVideoDidAdSourceBiddingFail", ((RewardedVideoCall) this.owner).placementId, atAdInfo, adError);
        return;
      default:
        AdLogger.log(new StringBuilder("onAdSourceBiddingFail: ").append(((SplashCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("SplashCall", "splashDidAdSourceBiddingFail", ((SplashCall) this.owner).placementId, atAdInfo, adError);
        return;
    }
  }

  @Override // com.secmtp.sdk.core.api.ATAdSourceStatusListener
  public final void onAdSourceBiddingFilled(ATAdInfo atAdInfo) {
    // Reports a won bid with the same per-kind channel and prefix, suffix BiddingFilled, and a
    // null error.
    switch (this.kind) {
      case 0:
        AdLogger.log(new StringBuilder("onAdSourceBiddingFilled: ").append(((BannerCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("BannerCall", "bannerAdDidAdSourceBiddingFilled", ((BannerCall) this.owner).placementId, atAdInfo, null);
        return;
      case 1:
        AdLogger.log(new StringBuilder("onAdSourceBiddingFilled: ").append(((InterstitialCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("InterstitialCall", "interstitialAdDidAdSourceBiddingFilled", ((InterstitialCall) this.owner).placementId, atAdInfo, null);
        return;
      case 2:
        AdLogger.log(new StringBuilder("onAdSourceBiddingFilled: ").append(((NativeAdSlot) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("NativeCall", "nativeAdDidAdSourceBiddingFilled", ((NativeAdSlot) this.owner).placementId, atAdInfo, null);
        return;
      case 3:
        AdLogger.log(new StringBuilder("onAdSourceBiddingFilled: ").append(((RewardedVideoCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("RewardedVideoCall", "rewardedVideoDidAdSourceBiddingFilled", ((RewardedVideoCall) this.owner).placementId, atAdInfo, null);
        return;
      // As in every method here, the default branch covers splash, so a kind value without its own
      // case is reported on the SplashCall channel.
      default:
        AdLogger.log(new StringBuilder("onAdSourceBiddingFilled: ").append(((SplashCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("SplashCall", "splashDidAdSourceBiddingFilled", ((SplashCall) this.owner).placementId, atAdInfo, null);
        return;
    }
  }

  @Override // com.secmtp.sdk.core.api.ATAdSourceStatusListener
  public final void onAdSourceLoadFail(ATAdInfo atAdInfo, AdError adError) {
    // Load failure also forwards adError next to the ad info, so the receiver gets both the
    // failing source and its error.
    switch (this.kind) {
      case 0:
        // A banner with placementId b1 failing to load on source s2 logs "onAdSourceLoadFail: b1,
        // s2" and sends bannerAdDidAdSourceLoadFail with the AdError.
        AdLogger.log(new StringBuilder("onAdSourceLoadFail: ").append(((BannerCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("BannerCall", "bannerAdDidAdSourceLoadFail", ((BannerCall) this.owner).placementId, atAdInfo, adError);
        return;
      case 1:
        AdLogger.log(new StringBuilder("onAdSourceLoadFail: ").append(((InterstitialCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("InterstitialCall", "interstitialAdDidAdSourceLoadFail", ((InterstitialCall) this.owner).placementId, atAdInfo, adError);
        return;
      case 2:
        AdLogger.log(new StringBuilder("onAdSourceLoadFail: ").append(((NativeAdSlot) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("NativeCall", "nativeAdDidAdSourceLoadFail", ((NativeAdSlot) this.owner).placementId, atAdInfo, adError);
        return;
      case 3:
        AdLogger.log(new StringBuilder("onAdSourceLoadFail: ").append(((RewardedVideoCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("RewardedVideoCall", "rewardedVideoDidAdSourceLoadFail", ((RewardedVideoCall) this.owner).placementId, atAdInfo, adError);
        return;
      default:
        AdLogger.log(new StringBuilder("onAdSourceLoadFail: ").append(((SplashCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("SplashCall", "splashDidAdSourceLoadFail", ((SplashCall) this.owner).placementId, atAdInfo, adError);
        return;
    }
  }

  @Override // com.secmtp.sdk.core.api.ATAdSourceStatusListener
  public final void onAdSourceLoadFilled(ATAdInfo atAdInfo) {
    // Reports a successful load from one source, for example splashDidAdSourceLoadFilled on the
    // SplashCall channel for any kind above 3, always with a null error.
    switch (this.kind) {
      case 0:
        AdLogger.log(new StringBuilder("onAdSourceLoadFilled: ").append(((BannerCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("BannerCall", "bannerAdDidAdSourceLoadFilled", ((BannerCall) this.owner).placementId, atAdInfo, null);
        return;
      case 1:
        AdLogger.log(new StringBuilder("onAdSourceLoadFilled: ").append(((InterstitialCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("InterstitialCall", "interstitialAdDidAdSourceLoadFilled", ((InterstitialCall) this.owner).placementId, atAdInfo, null);
        return;
      case 2:
        AdLogger.log(new StringBuilder("onAdSourceLoadFilled: ").append(((NativeAdSlot) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("NativeCall", "nativeAdDidAdSourceLoadFilled", ((NativeAdSlot) this.owner).placementId, atAdInfo, null);
        return;
      case 3:
        AdLogger.log(new StringBuilder("onAdSourceLoadFilled: ").append(((RewardedVideoCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("RewardedVideoCall", "rewardedVideoDidAdSourceLoadFilled", ((RewardedVideoCall) this.owner).placementId, atAdInfo, null);
        return;
      default:
        AdLogger.log(new StringBuilder("onAdSourceLoadFilled: ").append(((SplashCall) this.owner).placementId).append(", "), atAdInfo != null ? atAdInfo.getAdsourceId() : "").sendAdSourceEvent("SplashCall", "splashDidAdSourceLoadFilled", ((SplashCall) this.owner).placementId, atAdInfo, null);
        return;
    }
  }
}
