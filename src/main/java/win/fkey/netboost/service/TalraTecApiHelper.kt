/*
 * Callers must check the device API level before using each wrapper, since the annotations only
 * mark the requirement.
 */
package win.fkey.netboost.service

import android.app.Notification
import android.media.AudioFocusRequest
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Wrappers for calls that need a minimum API level.
 */
internal object TalraTecApiHelper {
    @RequiresApi(Build.VERSION_CODES.O)
    fun createAudioFocusRequestBuilder(audioFocus: Int): AudioFocusRequest.Builder =
        AudioFocusRequest.Builder(audioFocus)

    /**
     * Passes the foreground service type through the three-argument startForeground, which Android
     * offers from API 29 (Q).
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun startServiceForeground(
        service: VPNCoreService,
        id: Int,
        notification: Notification,
        foregroundServiceType: Int
    ) {
        service.startForeground(id, notification, foregroundServiceType)
    }

    @Suppress("NOTHING_TO_INLINE")
    inline fun noOp() {}
}
