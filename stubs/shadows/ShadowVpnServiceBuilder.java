/*
 * Stands for the device's TUN interface behind VpnService.Builder.establish(), which Robolectric
 * answers with null: a Robolectric shadow, listed in src/test/resources/robolectric.properties.
 * The real Builder keeps collecting the session, MTU, addresses, routes, DNS servers and apps;
 * establish() hands that configuration over, as the system would, and returns one end of a real
 * pipe as the TUN descriptor. Allowed and disallowed apps must be installed, as on a device. The
 * String forms of addAddress, addRoute and addDnsServer parse the address here, since the JVM
 * lacks Android's InetAddress.parseNumericAddress.
 */
package shadows;

import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** When true, establish() refuses and returns null, as for an app that is not prepared. */
    public static volatile boolean refuseEstablish;
    /** The configuration the last establish() handed to the system (addresses and routes set). */
    public static volatile VpnConfig lastConfig;
    /** The other end of the last TUN descriptor given out. */
    public static volatile ParcelFileDescriptor tunPeer;

    @RealObject
    private VpnService.Builder realBuilder;

    @Resetter
    public static void reset() {
        refuseEstablish = false;
        lastConfig = null;
        tunPeer = null;
    }

    /** A numeric IPv4 or IPv6 address; never a name lookup. */
    private static InetAddress numeric(String address) {
        if (address.contains(":") || address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            try {
                return InetAddress.getByName(address);
            } catch (UnknownHostException e) {
                // falls through
            }
        }
        throw new IllegalArgumentException("Not a numeric address: " + address);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(numeric(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        VpnService service = ReflectionHelpers.getField(realBuilder, "this$0");
        service.getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (refuseEstablish) return null;
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        List<LinkAddress> addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        List<RouteInfo> routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
        config.addresses = addresses;
        config.routes = routes;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        lastConfig = config;
        tunPeer = pipe[1];
        return pipe[0];
    }
}
