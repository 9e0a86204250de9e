/*
 * Exposes one ScopeHandle obtained from a LazyValue. The LazyValue is built from
 * LazyInitializer(24) when the class loads and is read on each getScope call.
 */
package app.vpn;

import app.dispatch.LazyInitializer;
import result.LazyValue;
import result.ResultFactory;
import scope.ScopeHandle;

public final class ScopeHolder {

    public static final ScopeHolder INSTANCE = new ScopeHolder();

    public static final LazyValue scopeLazy = ResultFactory.lazy(new LazyInitializer(24));

    public static ScopeHandle getScope() {
        return (ScopeHandle) scopeLazy.getValue();
    }
}
