// Stand-in for the Flutter embedding (a host program, not rebuilt here): an error envelope, as thrown by
// StandardMethodCodec.decodeEnvelope.
package io.flutter.plugin.common;

import androidx.annotation.Nullable;

public class FlutterException extends RuntimeException {
    public final String code;
    @Nullable public final Object details;

    FlutterException(String code, @Nullable String message, @Nullable Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
