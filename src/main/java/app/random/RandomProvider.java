/*
 * Picks one AbstractRandom when the class is initialized, based on the platform SDK version, and
 * exposes it as impl. It also offers a DEFAULT provider that draws through that same instance, so
 * every caller shares one source.
 */
package app.random;

import android.os.Build;

public abstract class RandomProvider {

    public abstract int nextInt(int bound);

    public static final AbstractRandom impl;

    /**
     * DEFAULT is built before the static block assigns impl, which works only because
     * DefaultRandom reads impl on each draw rather than at construction.
     */
    public static final DefaultRandom DEFAULT = new DefaultRandom();

    static {
        Integer SDK_INT = Build.VERSION.SDK_INT;
        // Below SDK 34 use the fallback source; an unknown version or 34+ uses the thread-local one
        impl = (SDK_INT != null && SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ? new FallbackRandom() : new ThreadLocalRandomSource();
    }
}
