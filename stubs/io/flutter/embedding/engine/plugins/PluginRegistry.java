// Stand-in for the Flutter embedding (a host program, not rebuilt here): the plugins attached to one engine.
package io.flutter.embedding.engine.plugins;

import androidx.annotation.NonNull;

public interface PluginRegistry {
    /** Attaches the plugin to the engine, unless a plugin of the same class is already there. */
    void add(@NonNull FlutterPlugin plugin);

    boolean has(@NonNull Class<? extends FlutterPlugin> pluginClass);
}
