// Stand-in for the Flutter embedding (a host program, not rebuilt here): an Activity that obtains an engine,
// lets the subclass configure it, and starts Dart. No Flutter view is drawn; the lifecycle is Activity's own.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterEngine engine = provideFlutterEngine(this);
        if (engine == null) {
            engine = new FlutterEngine(this);
        }
        configureFlutterEngine(engine);
        DartExecutor dartExecutor = engine.getDartExecutor();
        if (!dartExecutor.isExecutingDart()) {
            dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
    }

    /** Returns an engine for this activity to use, or null to have one created. */
    @Nullable
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        return null;
    }

    /** Called once the engine is known, before Dart starts. */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {}
}
