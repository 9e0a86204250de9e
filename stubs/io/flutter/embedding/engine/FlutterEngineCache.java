// Stand-in for the Flutter embedding (a host program, not rebuilt here): the process-wide map of engines by id.
// It outlives a test's Application, so tests empty it with clear().
package io.flutter.embedding.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

public class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();

    private final Map<String, FlutterEngine> cachedEngines = new HashMap<>();

    @NonNull
    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    @Nullable
    public FlutterEngine get(@NonNull String engineId) {
        return cachedEngines.get(engineId);
    }

    /** Stores the engine under the id; a null engine removes the id. */
    public void put(@NonNull String engineId, @Nullable FlutterEngine engine) {
        if (engine != null) {
            cachedEngines.put(engineId, engine);
        } else {
            cachedEngines.remove(engineId);
        }
    }

    public void clear() {
        cachedEngines.clear();
    }
}
