/*
 * Random source whose bounded draw is always delegated to the java.util.Random that a subclass
 * returns from getRandom.
 */
package app.random;

import java.util.Random;

public abstract class AbstractRandom extends RandomProvider {

    @Override
    public final int nextInt(int bound) {
        return getRandom().nextInt(bound);
    }

    public abstract Random getRandom();
}
