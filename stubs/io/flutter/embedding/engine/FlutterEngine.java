// Stand-in for the Flutter embedding (a host program, not rebuilt here): an engine is its DartExecutor (the
// message router) and the registry of plugins attached to it. Nothing is rendered and no Dart VM runs.
package io.flutter.embedding.engine;

import android.content.Context;
import android.util.Log;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(
                appContext != null ? appContext : context, dartExecutor));
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Keeps one plugin per class and attaches each to this engine as it is added. */
    private static final class Plugins implements PluginRegistry {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding;

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public synchronized void add(@NonNull FlutterPlugin plugin) {
            if (has(plugin.getClass())) {
                Log.w(TAG, plugin.getClass().getName() + " is on this engine already; not added twice");
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
        }

        @Override
        public synchronized boolean has(@NonNull Class<? extends FlutterPlugin> pluginClass) {
            return plugins.containsKey(pluginClass);
        }
    }
}
