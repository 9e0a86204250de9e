// Stand-in for the Flutter embedding (a host program, not rebuilt here): sends binary messages to Dart and
// receives them from it, by channel name. The engine's implementation is DartExecutor.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** Marks the queue a handler's messages run on; this stand-in runs every handler on the sending thread. */
    interface TaskQueue {}

    void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback);

    /** Registers (or, with null, removes) the handler for messages arriving on the channel. */
    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

    default void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler,
            @Nullable TaskQueue taskQueue) {
        setMessageHandler(channel, handler);
    }

    interface BinaryMessageHandler {
        void onMessage(@Nullable ByteBuffer message, @NonNull BinaryReply reply);
    }

    interface BinaryReply {
        /** Answers a message once; null is the empty reply. */
        void reply(@Nullable ByteBuffer reply);
    }
}
