/*
 * Copies the touch position, gesture progress and swipe edge out of a platform BackEvent into
 * final fields, reading each value from the BackEvent itself. Later code can then read
 * plain values instead of the platform object, and toString prints all four.
 */
package app.backevent;

import android.window.BackEvent;

/**
 * Wraps the values of a platform {@link android.window.BackEvent}.
 */
public final class BackEventCompat {

    /**
     * X location of the touch point.
     */
    public final float touchX;

    /**
     * Y location of the touch point.
     */
    public final float touchY;

    /**
     * Progress value of the back gesture.
     */
    public final float progress;

    /**
     * Screen edge that the swipe starts from.
     */
    public final int swipeEdge;

    /**
     * Each value is read once here and stored as a primitive, so the instance keeps no reference
     * to the BackEvent afterwards.
     */
    public BackEventCompat(BackEvent backEvent) {
        // Create BackEventCompat from BackEvent instance.
        final float touchX = backEvent.getTouchX();
        final float touchY = backEvent.getTouchY();
        final float progress = backEvent.getProgress();
        final int swipeEdge = backEvent.getSwipeEdge();
        this.touchX = touchX;
        this.touchY = touchY;
        this.progress = progress;
        this.swipeEdge = swipeEdge;
    }

    @Override
    public final String toString() {
        // Produces text such as BackEventCompat{touchX=1.0, touchY=2.0, progress=0.5,
        // swipeEdge=0}.
        StringBuilder sb = new StringBuilder("BackEventCompat{");
        sb.append("touchX=");
        sb.append(this.touchX);
        sb.append(", touchY=");
        sb.append(this.touchY);
        sb.append(", progress=");
        sb.append(this.progress);
        sb.append(", swipeEdge=");
        sb.append(this.swipeEdge);
        sb.append('}');
        return sb.toString();
    }
}
