// Stand-in for the Flutter embedding (a host program, not rebuilt here): method calls and their results in the
// standard message format. A call is the method name followed by the arguments. A success envelope is the byte 0
// followed by the result; an error envelope is the byte 1 followed by code, message and details (and, when sent
// to Dart about an uncaught exception, a stack trace). A call that is not implemented gets the empty (null) reply.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

    private final StandardMessageCodec messageCodec;

    public StandardMethodCodec(@NonNull StandardMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    @NonNull
    public ByteBuffer encodeMethodCall(@NonNull MethodCall methodCall) {
        Writer writer = new Writer();
        writer.write(methodCall.method);
        writer.write(methodCall.arguments);
        return writer.toBuffer();
    }

    @NonNull
    public MethodCall decodeMethodCall(@NonNull ByteBuffer methodCall) {
        methodCall.order(ByteOrder.nativeOrder());
        Object method = messageCodec.readValue(methodCall);
        Object arguments = messageCodec.readValue(methodCall);
        if (method instanceof String && !methodCall.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @NonNull
    public ByteBuffer encodeSuccessEnvelope(@Nullable Object result) {
        Writer writer = new Writer();
        writer.stream.write(0);
        writer.write(result);
        return writer.toBuffer();
    }

    @NonNull
    public ByteBuffer encodeErrorEnvelope(@NonNull String errorCode, @Nullable String errorMessage,
            @Nullable Object errorDetails) {
        Writer writer = new Writer();
        writer.stream.write(1);
        writer.write(errorCode);
        writer.write(errorMessage);
        writer.write(errorDetails);
        return writer.toBuffer();
    }

    @NonNull
    public ByteBuffer encodeErrorEnvelopeWithStacktrace(@NonNull String errorCode, @Nullable String errorMessage,
            @Nullable Object errorDetails, @Nullable String errorStacktrace) {
        Writer writer = new Writer();
        writer.stream.write(1);
        writer.write(errorCode);
        writer.write(errorMessage);
        writer.write(errorDetails);
        writer.write(errorStacktrace);
        return writer.toBuffer();
    }

    /** Returns the result of a success envelope; throws FlutterException for an error envelope. */
    @Nullable
    public Object decodeEnvelope(@NonNull ByteBuffer envelope) {
        envelope.order(ByteOrder.nativeOrder());
        byte flag = envelope.get();
        switch (flag) {
            case 0: {
                Object result = messageCodec.readValue(envelope);
                if (!envelope.hasRemaining()) {
                    return result;
                }
                break;
            }
            case 1: {
                Object code = messageCodec.readValue(envelope);
                Object message = messageCodec.readValue(envelope);
                Object details = messageCodec.readValue(envelope);
                Object stacktrace = envelope.hasRemaining() ? messageCodec.readValue(envelope) : null;
                if (code instanceof String && (message == null || message instanceof String)
                        && (stacktrace == null || stacktrace instanceof String) && !envelope.hasRemaining()) {
                    throw new FlutterException((String) code, (String) message, details);
                }
                break;
            }
            default:
                break;
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    @NonNull
    static String getStackTrace(@NonNull Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Writes values with the message codec, and hands the bytes out as encodeMessage does. */
    private final class Writer {
        final StandardMessageCodec.ExposedByteArrayOutputStream stream =
                new StandardMessageCodec.ExposedByteArrayOutputStream();

        void write(@Nullable Object value) {
            messageCodec.writeValue(stream, value);
        }

        ByteBuffer toBuffer() {
            ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
            buffer.put(stream.buffer(), 0, stream.size());
            return buffer;
        }
    }
}
