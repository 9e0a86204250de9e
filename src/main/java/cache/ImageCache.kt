package cache

import java.util.concurrent.ConcurrentHashMap

/** The process's in-memory image cache; MainActivity empties it whenever an activity is created. */
class ImageCache {
    val entries: MutableMap<String, Any> = ConcurrentHashMap()

    companion object {
        val instance = ImageCache()
    }
}
