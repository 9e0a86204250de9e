/*
 * Stands for the device's routing behind VpnService.protect(int), which keeps a socket out of the
 * tunnel and which Robolectric leaves to a native call that answers false: a Robolectric shadow,
 * listed in src/test/resources/robolectric.properties. It records each descriptor it protects.
 */
package shadows;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.class)
public class ShadowVpnServiceProtect extends ShadowVpnService {
    /** The descriptors protected so far. */
    public static final List<Integer> protectedFds = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(int socket) {
        protectedFds.add(socket);
        return true;
    }

    @Resetter
    public static void resetProtected() {
        protectedFds.clear();
    }
}
