/*
 * Exposes the FkeyCore Pigeon codec obtained from a Lazy. The Lazy is built from
 * LazyInitializer(24) when the class loads and is read on each getCodec call.
 */
package app.vpn;

import app.dispatch.LazyInitializer;
import io.flutter.plugin.common.MessageCodec;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class CodecHolder {

    public static final CodecHolder INSTANCE = new CodecHolder();

    public static final Lazy<Object> codecLazy = LazyKt.lazy(new LazyInitializer(24));

    @SuppressWarnings("unchecked")
    public static MessageCodec<Object> getCodec() {
        return (MessageCodec<Object>) codecLazy.getValue();
    }
}
