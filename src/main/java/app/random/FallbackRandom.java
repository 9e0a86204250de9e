package app.random;

import java.util.Random;

/** The source used below SDK 34: one java.util.Random per thread. */
final class FallbackRandom extends AbstractRandom {
    private final ThreadLocal<Random> random = ThreadLocal.withInitial(Random::new);

    @Override
    public Random getRandom() {
        return random.get();
    }
}
