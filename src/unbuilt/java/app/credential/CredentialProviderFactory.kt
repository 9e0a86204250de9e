/*
 * Chooses a credential provider for the app and answers channel method calls that start and stop a
 * voice-call foreground service. selectProvider routes by request type, device kind and API level,
 * and hands most cases to findAvailableProvider. findAvailableProvider reads provider class names
 * from the app's own service metadata and builds each one by reflection. All of these paths use
 * the single context chosen at construction.
 */
package app.credential

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.credentials.CredentialProvider
import app.channel.MethodCallHandler
import app.channel.MethodCallRequest
import app.channel.ProviderListHolder
import app.channel.ResultSink
import app.credential.provider.PlayServicesCredentialProvider
import app.credential.ProviderSource
import app.service.ForegroundStarter
import app.util.toUnique
import com.google.android.play.core.hsdp.service.HsdpDeepLinkServiceFactory
import win.fkey.netboost.VoiceCallForegroundService

public class CredentialProviderFactory(
    context: Context,
    kind: Int,
) : ProviderSource, MethodCallHandler {

  // Kind 2 keeps the application context; every other kind keeps the given one.
  public val context: Context =
      when (kind) {
        1 -> context
        2 -> context.applicationContext
        else -> context
      }

  /**
   * Delegates to HsdpDeepLinkServiceFactory with the stored context; nothing is cached here, so
   * every call goes through it again.
   */
  override fun createInternal(): Any {
    return HsdpDeepLinkServiceFactory.`_lambda$createInternal$1`(context)
  }

  fun selectProvider(msg: Any): CredentialProvider? {
    // The clear-restore request type skips the device and API checks and goes straight to the
    // metadata lookup.
    if (msg == "androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL") {
      return findAvailableProvider()
    }
    if (msg is ProviderListHolder) {
      // The entries are walked but not inspected.
      for (provider in msg.providers) {
      }
    }

    // TV and automotive devices never try the Play services provider, even on API 34 and later.
    if (
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
    ) {
      return findAvailableProvider()
    }
    // On API 34 and later the Play services provider wins when it reports itself available;
    // otherwise, for example on an API 34 phone without it, the metadata lookup decides.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return PlayServicesCredentialProvider(context).takeIf {
        it.isAvailableOnDevice()
      } ?: findAvailableProvider()
    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
      return findAvailableProvider()
    }
    return null
  }

  fun findAvailableProvider(): CredentialProvider? {
    val oemProviderPackage =
      context.packageManager
        .getPackageInfo(context.packageName, PackageManager.GET_SERVICES or
            PackageManager.GET_META_DATA)
    // Collects the CREDENTIAL_PROVIDER_KEY string from each service's metadata. Services without
    // metadata or without that key drop out, and a null services array gives an empty list.
    val providers =
      (oemProviderPackage
        .services
        ?.mapNotNull { it.metaData }
        ?.mapNotNull { it.getString("androidx.credentials.CREDENTIAL_PROVIDER_KEY") }
        ?: emptyList())
        .toUnique()
    var foundProvider: CredentialProvider? = null
    if (providers.isEmpty()) {
      return null
    }
    for (provider in providers) {
      // Each class needs a public constructor that takes a Context. A class that fails to load,
      // construct or cast is skipped, and the loop moves on to the next name.
      try {
        (Class.forName(provider)
            .getConstructor(Context::class.java)
            .newInstance(context) as CredentialProvider)
            .let {
              if (it.isAvailableOnDevice()) {
                // Only one provider may report itself available. If classes A and B are both
                // available, the second hit returns null for the whole lookup instead of keeping
                // A.
                if (foundProvider == null) {
                  foundProvider = it
                } else {
                  Log.i("CredProviderFactory", "Only one active OEM CredentialProvider allowed")
                  // ignore and disable all services
                  return null
                }
              }
            }
      } catch (t: Throwable) {}
    }
    return foundProvider
  }

  /**
   * Any Exception thrown inside a branch is reported as an error with code
   * voice_foreground_service and the exception message, instead of propagating to the caller.
   */
  override fun onMethodCall(call: MethodCallRequest, result: ResultSink) {
    try {
      when (call.method) {
        "start" -> {
          val intent = Intent(context, VoiceCallForegroundService::class.java)
              .setAction("win.fkey.netboost.voice.START")
          // API 26 and later go through ForegroundStarter; older versions use a plain startService
          // with the same START action.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundStarter.startForegroundService(context, intent)
          } else {
            context.startService(intent)
          }
          result.success(null)
        }
        "stop" -> {
          // The running flag is cleared before the service is stopped, and notification 4202 is
          // also cancelled here.
          VoiceCallForegroundService.running = false
          context.stopService(Intent(context, VoiceCallForegroundService::class.java))
          context.getSystemService(NotificationManager::class.java).cancel(VoiceCallForegroundService.NOTIFICATION_ID)
          result.success(null)
        }
        "setCallBusy" -> {
          // Only a Boolean true sets busy. A missing argument, null or the string "true" all leave
          // it false.
          VoiceCallForegroundService.callBusy = call.argument<Any>("busy") == true
          result.success(null)
        }
        else -> result.notImplemented()
      }
    } catch (e: Exception) {
      result.error("voice_foreground_service", e.message, null)
    }
  }
}
