/*
 * Exposes Android's NotificationChannelGroup constructor as a static call, plus a method that does
 * nothing.
 */
package okio

import android.app.NotificationChannelGroup

object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun createNotificationChannelGroup(str: String?, charSequence: CharSequence?): NotificationChannelGroup {
        // Both arguments pass through unchecked, nulls included.
        return NotificationChannelGroup(str, charSequence)
    }
}
