/*
 * Supplies AbstractRandom with the calling thread's own ThreadLocalRandom generator.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource(): AbstractRandom() {
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
