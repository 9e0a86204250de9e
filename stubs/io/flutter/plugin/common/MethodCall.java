// Stand-in for the Flutter embedding (a host program, not rebuilt here): one method call on a MethodChannel.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Map;

public final class MethodCall {
    @NonNull public final String method;
    @Nullable public final Object arguments;

    public MethodCall(@NonNull String method, @Nullable Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Returns the value under key when the arguments are a map, null when there are none. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T argument(@NonNull String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        } else {
            throw new ClassCastException();
        }
    }
}
