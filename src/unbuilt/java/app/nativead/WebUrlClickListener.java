/*
 * Opens a fixed URL in SimpleWebViewActivity when the attached view is clicked. It launches from
 * the holder's current activity and passes the URL in the "extra_url" extra.
 */
package app.nativead;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.secmtp.flutter.view.SimpleWebViewActivity;

import app.context.ContextHolder;
import app.state.AppState;

public final class WebUrlClickListener implements View.OnClickListener {

    public final ContextHolder context;
    public final String url;

    public WebUrlClickListener(ContextHolder context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public final void onClick(View v) {
        try {
            AppState.logInfo("open url: " + url);
            // A non-Activity value fails this cast; that failure and any later one are caught and
            // printed, so the click never throws.
            Activity activity = (Activity) context.activity;
            Intent i = new Intent(activity, SimpleWebViewActivity.class);
            i.putExtra("extra_url", url);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
