// Stand-in for the Flutter embedding (a host program, not rebuilt here). No Dart VM runs: the executor only
// records that an entrypoint was started, and as the engine's BinaryMessenger it routes messages in-process
// between the platform side (setMessageHandler / send) and whoever plays Dart (setDartMessageHandler /
// dartSend), such as a test. Handlers run on the sending thread; a reply may be given from any thread. As in the
// engine, a message's bytes are those before its position (the whole buffer up to its limit when the position
// is 0), and the receiver gets a fresh native-order buffer at position 0.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private volatile boolean isApplicationRunning;

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public boolean isExecutingDart() {
        return isApplicationRunning;
    }

    public void executeDartEntrypoint(@NonNull DartEntrypoint dartEntrypoint) {
        if (isApplicationRunning) {
            Log.w(TAG, "Dart already runs; the entrypoint is not started again");
            return;
        }
        Log.v(TAG, "Starting " + dartEntrypoint.dartEntrypointFunctionName + " (no Dart VM here)");
        isApplicationRunning = true;
    }

    // ---- platform side ----

    /** Delivers the message to the Dart-side handler of the channel; with none, the reply is null. */
    @Override
    public void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        register(platformHandlers, channel, handler);
    }

    // ---- Dart side (played by tests) ----

    /** Sends a message as Dart would, to the platform handler of the channel; with none, the reply is null. */
    public void dartSend(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        deliver(platformHandlers, channel, message, callback);
    }

    /** Registers (or, with null, removes) the Dart-side handler for messages the platform sends on the channel. */
    public void setDartMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        register(dartHandlers, channel, handler);
    }

    private static void register(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, ByteBuffer message, BinaryReply callback) {
        Reply reply = new Reply(callback);
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.replyIfPending(null);
            return;
        }
        try {
            handler.onMessage(copy(message), reply);
        } catch (Exception e) {
            Log.e(TAG, "The handler of " + channel + " threw", e);
            reply.replyIfPending(null);
        }
    }

    @Nullable
    private static ByteBuffer copy(@Nullable ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer source = message.duplicate();
        int size = source.position() > 0 ? source.position() : source.limit();
        source.clear();
        source.limit(size);
        ByteBuffer copy = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        copy.put(source);
        copy.rewind();
        return copy;
    }

    /** Answers a message exactly once, as the engine's reply does. */
    private static final class Reply implements BinaryReply {
        private final BinaryReply callback;
        private final AtomicBoolean done = new AtomicBoolean();

        Reply(@Nullable BinaryReply callback) {
            this.callback = callback;
        }

        @Override
        public void reply(@Nullable ByteBuffer reply) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("This message was answered before");
            }
            forward(reply);
        }

        void replyIfPending(@Nullable ByteBuffer reply) {
            if (!done.getAndSet(true)) {
                forward(reply);
            }
        }

        private void forward(@Nullable ByteBuffer reply) {
            if (callback != null) {
                callback.reply(copy(reply));
            }
        }
    }

    /** Names the Dart function to run and the bundle it is in. */
    public static class DartEntrypoint {
        @NonNull public final String pathToBundle;
        @NonNull public final String dartEntrypointFunctionName;

        public DartEntrypoint(@NonNull String pathToBundle, @NonNull String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        @NonNull
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }
    }
}
