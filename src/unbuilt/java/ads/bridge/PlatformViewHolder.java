/*
 * Adapts a stored object to Flutter's PlatformView, with kind choosing how getView turns that
 * object into a View and what dispose does. Kinds 0 and 1 hold a banner or a ViewHost, kind 2 a
 * plain View, and kind 3 a Context from which a View is made; dispose acts only for kinds 1 and 2.
 */
package ads.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.secmtp.sdk.banner.api.ATBannerView;

import io.flutter.plugin.platform.PlatformView;

import views.ViewHost;

public final class PlatformViewHolder implements PlatformView {
  /**
   * Fixed at construction and must match the runtime type of view, because the casts in dispose
   * and getView are unchecked and throw on a mismatch.
   */
  public final int kind;
  public Object view;

  public PlatformViewHolder(int kind) {
    this.kind = kind;
  }

  public PlatformViewHolder(int kind, Object view) {
    this.kind = kind;
    this.view = view;
  }

  private final void clearFocusState() {
  }

  private final void releaseState() {
  }

  private final void resetState() {
  }

  @Override // io.flutter.plugin.platform.PlatformView
  public final void dispose() {
    switch (this.kind) {
      case 0:
        return;
      case 1:
        ViewHost root = (ViewHost) this.view;
        if (root != null) {
          try {
            Context context = root.getContext();
            if (context != null) {
              // For a ViewHost, the soft keyboard tied to its window is closed before any focus is
              // cleared.
              InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
              if (imm != null) {
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
              }
              // Unwrap at most 16 context wrappers to find the hosting Activity.
              Activity activity = null;
              Context ctx = context;
              int i = 0;
              while (true) {
                // The 16-step cap bounds the walk; a context that is neither an Activity nor a
                // ContextWrapper ends it with activity left null, which skips the Activity steps.
                if (ctx == null || i >= 16) break;
                i++;
                if (ctx instanceof Activity) {
                  activity = (Activity) ctx;
                  break;
                }
                if (!(ctx instanceof ContextWrapper)) break;
                ctx = ((ContextWrapper) ctx).getBaseContext();
              }
              if (activity != null) {
                View focusedView = activity.getCurrentFocus();
                if (focusedView != null) {
                  // Clear the focus only if the focused view lies inside this view (at most 64 levels up).
                  View v = focusedView;
                  int j = 0;
                  // Climbs from the focused view for at most 64 levels and clears focus only when
                  // root is an ancestor, so a focused view outside this platform view keeps its
                  // focus here.
                  while (v != null && j < 64) {
                    j++;
                    if (v == root) {
                      focusedView.clearFocus();
                      break;
                    }
                    ViewParent parent = v.getParent();
                    v = parent instanceof View ? (View) parent : null;
                  }
                }
                // The window's decor view is then cleared as well, whatever the parent walk found.
                Window window = activity.getWindow();
                if (window != null) {
                  window.getDecorView().clearFocus();
                }
              }
              root.clearFocus();
              return;
            }
            return;
          } catch (Throwable ignored) {
            return;
          }
        }
        return;
      case 2:
        // Kind 2 only drops its reference to the view.
        this.view = null;
        return;
      default:
        return;
    }
  }

  @Override // io.flutter.plugin.platform.PlatformView
  public final View getView() {
    switch (this.kind) {
      case 0:
        return (ATBannerView) this.view;
      case 1:
        return (ViewHost) this.view;
      case 2:
        return (View) this.view;
      case 3:
        // Kind 3 builds a new empty View from the stored Context on every call, so repeated calls
        // return different instances.
        return new View((Context) this.view);
      default:
        return (View) this.view;
    }
  }
}
