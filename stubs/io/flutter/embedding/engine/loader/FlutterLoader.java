// Stand-in for the Flutter embedding (a host program, not rebuilt here): maps a Flutter asset name to its path
// inside the APK's assets, where the Flutter tool puts the bundle under "flutter_assets".
package io.flutter.embedding.engine.loader;

import androidx.annotation.NonNull;

public class FlutterLoader {
    private static final String FLUTTER_ASSETS_DIR = "flutter_assets";

    @NonNull
    public String getLookupKeyForAsset(@NonNull String asset) {
        return FLUTTER_ASSETS_DIR + "/" + asset;
    }
}
