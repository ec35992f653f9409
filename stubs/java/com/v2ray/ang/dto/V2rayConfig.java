// Stand-in for the v2ray app's JSON config model. Gson reads only what locates the server:
// outbounds[].settings.vnext[] or .servers[] with address and port. Everything else is ignored.
package com.v2ray.ang.dto;

import java.util.List;

public class V2rayConfig {

    public static class Endpoint {
        public String address;
        public int port;
    }

    public static class Settings {
        public List<Endpoint> vnext;
        public List<Endpoint> servers;
    }

    public static class Outbound {
        public Settings settings;
    }

    public List<Outbound> outbounds;

    /** The first outbound server with an address and a port, or null. */
    public Endpoint firstEndpoint() {
        if (outbounds == null) {
            return null;
        }
        for (Outbound outbound : outbounds) {
            if (outbound == null || outbound.settings == null) {
                continue;
            }
            Endpoint found = first(outbound.settings.vnext);
            if (found == null) {
                found = first(outbound.settings.servers);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Endpoint first(List<Endpoint> endpoints) {
        if (endpoints == null) {
            return null;
        }
        for (Endpoint endpoint : endpoints) {
            if (endpoint != null && endpoint.address != null && endpoint.port > 0) {
                return endpoint;
            }
        }
        return null;
    }
}
