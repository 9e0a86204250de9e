// Stand-in for the Flutter embedding (a host program, not rebuilt here): the injector that hands out the
// process-wide FlutterLoader.
package io.flutter;

import androidx.annotation.NonNull;
import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();

    private final FlutterLoader flutterLoader = new FlutterLoader();

    private FlutterInjector() {}

    @NonNull
    public static FlutterInjector instance() {
        return INSTANCE;
    }

    @NonNull
    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}
