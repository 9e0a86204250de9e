/*
 * A lifecycle observer whose behaviour is chosen by the type given at construction. Type 0 cancels
 * pending input events on the activity's decor view when the activity stops. Any other type passes
 * the activity, source and event to ComponentActivity.A.
 */
package app.backevent;

import android.view.View;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class ActivityStopObserver implements LifecycleEventObserver {
    public final ComponentActivity activity;
    public final int type;

    public ActivityStopObserver(ComponentActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (this.type) {
            case 0:
                // reads a static field of ComponentActivity; the value is not used
                int unusedValue = ComponentActivity.c;
                // Only ON_STOP does anything here; every other event goes straight to break.
                if (event == Lifecycle.Event.ON_STOP) {
                    Window window = activity.getWindow();
                    // peekDecorView returns the decor view only if it already exists and does not
                    // create one, so a missing window or view skips the cancel.
                    View decorView = window != null ? window.peekDecorView() : null;
                    if (decorView != null) {
                        decorView.cancelPendingInputEvents();
                    }
                }
                break;
            // Every type other than 0, for example 1, takes this branch.
            default:
                ComponentActivity.A(activity, source, event);
                break;
        }
    }
}
