/*
 * Stands for Google Play services' advertising-id provider, which the real
 * play-services-ads-identifier library asks on a phone: a Robolectric shadow of
 * AdvertisingIdClient.getAdvertisingIdInfo, listed in src/test/resources/robolectric.properties.
 * It answers the device's id (a random UUID, new after each reset, as when a user resets it) and
 * the limit-tracking flag, or fails as a phone without Play services does.
 */
package shadows;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.UUID;

@Implements(value = AdvertisingIdClient.class, isInAndroidSdk = false)
public class ShadowAdvertisingIdClient {
    /** ConnectionResult.SERVICE_MISSING. */
    private static final int SERVICE_MISSING = 1;

    public static volatile String advertisingId = UUID.randomUUID().toString();
    public static volatile boolean limitAdTracking;
    /** When true, the lookup fails with GooglePlayServicesNotAvailableException. */
    public static volatile boolean playServicesMissing;

    @Resetter
    public static void reset() {
        advertisingId = UUID.randomUUID().toString();
        limitAdTracking = false;
        playServicesMissing = false;
    }

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context)
            throws GooglePlayServicesNotAvailableException {
        if (playServicesMissing) throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
        return new AdvertisingIdClient.Info(advertisingId, limitAdTracking);
    }
}
