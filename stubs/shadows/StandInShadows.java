/*
 * Part of the stand-ins above (engine, TUN device, advertising-id provider): Robolectric resets
 * static state only through ShadowProviders, so this one, listed in
 * src/test/resources/META-INF/services, runs their @Resetter methods after each test. The shadows
 * themselves are registered in robolectric.properties.
 */
package shadows;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class StandInShadows implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowTalraTecJni.reset();
        ShadowVpnServiceBuilder.reset();
        ShadowAdvertisingIdClient.reset();
        ShadowVpnServiceProtect.resetProtected();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
