// Stand-in for the Flutter embedding (a host program, not rebuilt here): method calls and their results in the
// standard message format. A call is the method name and then the arguments. A success envelope is the byte 0 and
// then the result; an error envelope is the byte 1 and then code, message and details. A call that is not
// implemented gets the empty (null) reply.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
        return encode(null, methodCall.method, methodCall.arguments);
    }

    @NonNull
    public MethodCall decodeMethodCall(@NonNull ByteBuffer methodCall) {
        methodCall.order(ByteOrder.nativeOrder());
        Object method = messageCodec.readValue(methodCall);
        Object arguments = messageCodec.readValue(methodCall);
        if (method instanceof String && !methodCall.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Not a method call: a name and arguments");
    }

    @NonNull
    public ByteBuffer encodeSuccessEnvelope(@Nullable Object result) {
        return encode(0, result);
    }

    @NonNull
    public ByteBuffer encodeErrorEnvelope(@NonNull String errorCode, @Nullable String errorMessage,
            @Nullable Object errorDetails) {
        return encode(1, errorCode, errorMessage, errorDetails);
    }

    /** Returns the result of a success envelope; throws FlutterException for an error envelope. */
    @Nullable
    public Object decodeEnvelope(@NonNull ByteBuffer envelope) {
        envelope.order(ByteOrder.nativeOrder());
        byte flag = envelope.get();
        Object first = messageCodec.readValue(envelope);
        if (flag == 0 && !envelope.hasRemaining()) {
            return first;
        }
        if (flag == 1 && first instanceof String) {
            Object message = messageCodec.readValue(envelope);
            Object details = messageCodec.readValue(envelope);
            if ((message == null || message instanceof String) && !envelope.hasRemaining()) {
                throw new FlutterException((String) first, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Not a success or error envelope");
    }

    /** Writes the flag byte, when there is one, and then the values. */
    private ByteBuffer encode(@Nullable Integer flag, Object... values) {
        StandardMessageCodec.Output out = new StandardMessageCodec.Output();
        if (flag != null) {
            out.write(flag);
        }
        for (Object value : values) {
            messageCodec.writeValue(out, value);
        }
        return out.toBuffer();
    }
}
