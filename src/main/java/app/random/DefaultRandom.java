/*
 * Provider whose bounded draw is forwarded to the shared RandomProvider.impl chosen when
 * RandomProvider is loaded.
 */
package app.random;

import java.io.Serializable;

public final class DefaultRandom extends RandomProvider implements Serializable {
    @Override
    public final int nextInt(int bound) {
        return impl.getRandom().nextInt(bound);
    }
}
