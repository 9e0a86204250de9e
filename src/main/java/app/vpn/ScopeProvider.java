/*
 * Interface constant that gives implementing types access to the ScopeHolder singleton.
 */
package app.vpn;

public interface ScopeProvider {
    public static final ScopeHolder HOLDER = ScopeHolder.INSTANCE;
}
