package core

import android.app.Activity
import android.window.SplashScreen
import android.window.SplashScreenView

/** Fades the system splash screen out (Android 12+) instead of removing it at once. */
class SplashExitListener(activity: Activity) : SplashScreen.OnExitAnimationListener {
    override fun onSplashScreenExit(view: SplashScreenView) {
        view.animate().alpha(0f).setDuration(200L).withEndAction { view.remove() }.start()
    }
}
