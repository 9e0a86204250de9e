/*
 * Mutable pair of a host id and a host string, with public fields and accessors;
 * TalraTecJni.pingStart takes a list of these.
 */
package com.talratec.sdk;

import java.util.Objects;

public class RemoteHost {
    public String hostId;
    public String host;

    public RemoteHost() {}

    public RemoteHost(String hostId, String host) {
        this.hostId = hostId;
        this.host = host;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String toString() {
        return "RemoteHost{" +
                "hostId='" + hostId + '\'' +
                ", host='" + host + '\'' +
                '}';
    }

    /**
     * Equality and hashing both use hostId and host together, null-safe through Objects, so two
     * hosts with equal fields collapse to one entry in a HashSet, and changing either field after
     * insertion breaks lookups.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        RemoteHost that = (RemoteHost) obj;
        return Objects.equals(hostId, that.hostId) &&
                Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostId, host);
    }
}
