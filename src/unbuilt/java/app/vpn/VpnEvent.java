/*
 * Value pair of an event name and arbitrary content, with equals, hashCode and toString covering
 * both fields.
 */
package app.vpn;

import helpers.ErrorLogger;
import objects.BundleFactory;

public final class VpnEvent {

    public final String event;
    public final Object content;

    public VpnEvent(String event, Object content) {
        this.event = event;
        this.content = content;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(VpnEvent.class)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        VpnEvent vpnEvent = (VpnEvent) obj;
        return BundleFactory.objectsEqual(this.event, vpnEvent.event) && BundleFactory.objectsEqual(this.content, vpnEvent.content);
    }

    @Override
    public final int hashCode() {
        // The class hash times 31 is combined with event, and then content's hash is added
        // unscaled. Mutable content can change the hash after the event is put in a hashed
        // collection.
        return BundleFactory.hashOf(this.content) + ErrorLogger.combineHash(VpnEvent.class.hashCode() * 31, 31, this.event);
    }

    @Override
    public final String toString() {
        return "VpnEvent(event=" + this.event + ", content=" + this.content + ")";
    }
}
