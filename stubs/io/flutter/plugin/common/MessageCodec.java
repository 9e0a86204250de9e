// Stand-in for the Flutter embedding (a host program, not rebuilt here): turns messages into bytes and back.
package io.flutter.plugin.common;

import androidx.annotation.Nullable;
import java.nio.ByteBuffer;

public interface MessageCodec<T> {
    /** Returns the encoded bytes before the buffer's position, or null for a null message. */
    @Nullable
    ByteBuffer encodeMessage(@Nullable T message);

    @Nullable
    T decodeMessage(@Nullable ByteBuffer message);
}
