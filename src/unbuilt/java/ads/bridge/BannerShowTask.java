/*
 * Runs one banner display step for a BannerCall: it takes the current Activity, builds a show
 * config from the scenario, custom ext and config, then adds the banner view to the Activity's
 * content at the top or bottom.
 */
package ads.bridge;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.secmtp.sdk.core.api.ATShowConfig;

import common.AppState;
import common.ShowConfigHelper;

public final class BannerShowTask implements Runnable {
  public final Object config;
  public final BannerCall host;
  public final String customExt;
  public final String position;
  public final String scenarioId;

  public BannerShowTask(BannerCall bannerCall, String position, String scenarioId, String customExt, Object config) {
    this.host = bannerCall;
    this.position = position;
    this.scenarioId = scenarioId;
    this.customExt = customExt;
    this.config = config;
  }

  @Override // java.lang.Runnable
  public final void run() {
    // Prefers the latest Activity from AppState but keeps the host's previous one when none is
    // current.
    Activity current = AppState.currentActivity;
    if (current != null) {
      this.host.activity = current;
    }
    // A missing, finishing or destroyed Activity stops the show before the banner view is touched.
    if (this.host.activity == null || this.host.activity.isFinishing() || this.host.activity.isDestroyed()) {
      AppState.log("showBannerWithPosition: activity invalid, skip show");
      return;
    }
    // Without a bannerView the task does nothing.
    if (this.host.bannerView != null) {
      ViewGroup.LayoutParams lp = this.host.bannerView.getLayoutParams();
      int width2 = lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT;
      int height2 = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
      // Any non-positive size, MATCH_PARENT (-1) included, becomes WRAP_CONTENT (-2), so a width
      // of -1 yields a wrap-content banner.
      if (width2 <= 0) {
        width2 = ViewGroup.LayoutParams.WRAP_CONTENT;
      }
      if (height2 <= 0) {
        height2 = ViewGroup.LayoutParams.WRAP_CONTENT;
      }
      FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width2, height2);
      // 49 is Gravity TOP|CENTER_HORIZONTAL and 81 is BOTTOM|CENTER_HORIZONTAL; any position other
      // than the top constant places the banner at the bottom.
      frameParams.gravity = this.position.equals("kATBannerAdShowingPositionTop") ? 49 : 81;
      // Null or empty values are replaced by an empty string before they reach the builder.
      final String safeScenario = TextUtils.isEmpty(this.scenarioId) ? "" : this.scenarioId;
      final String safeCustomExt = TextUtils.isEmpty(this.customExt) ? "" : this.customExt;
      ATShowConfig.Builder showConfigBuilder = new ATShowConfig.Builder();
      showConfigBuilder.scenarioId(safeScenario);
      showConfigBuilder.showCustomExt(safeCustomExt);
      // config is applied only after the scenario and custom ext are set, so the built show config
      // carries all three.
      ShowConfigHelper.apply(showConfigBuilder, this.config);
      this.host.bannerView.setShowConfig(showConfigBuilder.build());
      this.host.activity.addContentView(this.host.bannerView, frameParams);
    }
  }
}
