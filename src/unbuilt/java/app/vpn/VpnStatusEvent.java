/*
 * Value holder for a status, a code, a session id and a parameter map, each of which may be null.
 * equals, hashCode and toString walk the fields in declaration order.
 */
package app.vpn;

import java.util.Map;

import helpers.ErrorLogger;
import objects.BundleFactory;

public final class VpnStatusEvent {
    public final Long status;
    public final Long code;
    public final String sessionId;
    public final Map param;

    /**
     * The map argument is stored by reference as param, so later changes to it show up in equals,
     * hashCode and toString.
     */
    public VpnStatusEvent(Long status, Long code, String sessionId, Map map) {
        this.status = status;
        this.code = code;
        this.sessionId = sessionId;
        this.param = map;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(VpnStatusEvent.class)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        VpnStatusEvent vpnStatusEvent = (VpnStatusEvent) obj;
        return BundleFactory.objectsEqual(this.status, vpnStatusEvent.status) && BundleFactory.objectsEqual(this.code, vpnStatusEvent.code) && BundleFactory.objectsEqual(this.sessionId, vpnStatusEvent.sessionId) && BundleFactory.objectsEqual(this.param, vpnStatusEvent.param);
    }

    @Override
    public final int hashCode() {
        // Reading from the inside out: the class hash times 31 plus status, times 31, plus code,
        // times 31, then sessionId through combineHash, and param's hash added last. As a worked
        // step, a class term of 10 and a status hash of 3 give (3 + 10) * 31 = 403.
        return BundleFactory.hashOf(this.param) + ErrorLogger.combineHash((BundleFactory.hashOf(this.code) + ((BundleFactory.hashOf(this.status) + (VpnStatusEvent.class.hashCode() * 31)) * 31)) * 31, 31, this.sessionId);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("VpnStatusEvent(status=");
        sb.append(this.status);
        sb.append(", code=");
        sb.append(this.code);
        sb.append(", sessionId=");
        sb.append(this.sessionId);
        sb.append(", param=");
        sb.append(this.param);
        sb.append(")");
        return sb.toString();
    }
}
