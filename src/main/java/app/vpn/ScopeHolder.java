/*
 * Exposes the FkeyCore Pigeon codec obtained from a Lazy. The Lazy is built from
 * LazyInitializer(24) when the class loads and is read on each getScope call.
 */
package app.vpn;

import app.dispatch.LazyInitializer;
import io.flutter.plugin.common.MessageCodec;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class ScopeHolder {

    public static final ScopeHolder INSTANCE = new ScopeHolder();

    public static final Lazy<Object> scopeLazy = LazyKt.lazy(new LazyInitializer(24));

    @SuppressWarnings("unchecked")
    public static MessageCodec<Object> getScope() {
        return (MessageCodec<Object>) scopeLazy.getValue();
    }
}
