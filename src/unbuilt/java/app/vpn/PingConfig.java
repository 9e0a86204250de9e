/*
 * Value holder for a routers string, a CDN router string and a group map, with equals, hashCode
 * and toString over all three. Every field is stored by reference, so the map stays shared with
 * the caller.
 */
package app.vpn;

import java.util.Map;

import helpers.ErrorLogger;
import objects.BundleFactory;

public final class PingConfig {

    public final Map groupMap;
    public final String routers;
    public final String cdnRouter;

    /**
     * The constructor takes routers, cdnRouter, groupMap, which differs from the field order
     * groupMap, routers, cdnRouter that equals, hashCode and toString follow.
     */
    public PingConfig(String routers, String cdnRouter, Map groupMap) {
        this.groupMap = groupMap;
        this.routers = routers;
        this.cdnRouter = cdnRouter;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(PingConfig.class)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        PingConfig pingConfig = (PingConfig) obj;
        return BundleFactory.objectsEqual(this.groupMap, pingConfig.groupMap) && BundleFactory.objectsEqual(this.routers, pingConfig.routers) && BundleFactory.objectsEqual(this.cdnRouter, pingConfig.cdnRouter);
    }

    @Override
    public final int hashCode() {
        // Folds groupMap's hash onto the class hash times 31 and scales the result, then combines
        // routers through combineHash, then adds cdnRouter's hash unscaled.
        return BundleFactory.hashOf(this.cdnRouter) + ErrorLogger.combineHash((BundleFactory.hashOf(this.groupMap) + (PingConfig.class.hashCode() * 31)) * 31, 31, this.routers);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PingConfig(groupMap=");
        sb.append(this.groupMap);
        sb.append(", routers=");
        sb.append(this.routers);
        sb.append(", cdnRouter=");
        return ErrorLogger.finishWith(sb, this.cdnRouter, ")");
    }
}
