// Stand-in for the v2ray app's stored server: its type, remarks, and either a full JSON config or
// the host and port of a share link. It holds no other protocol settings.
package com.v2ray.ang.dto;

public class ServerConfig {

    public static final Companion Companion = new Companion();

    public static class Companion {
        public ServerConfig create(EConfigType type) {
            return new ServerConfig(type);
        }
    }

    private final EConfigType configType;
    private String remarks = "";
    private V2rayConfig fullConfig;
    private V2rayConfig.Endpoint endpoint;

    private ServerConfig(EConfigType configType) {
        this.configType = configType;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setFullConfig(V2rayConfig fullConfig) {
        this.fullConfig = fullConfig;
    }

    public void setEndpoint(String address, int port) {
        endpoint = new V2rayConfig.Endpoint();
        endpoint.address = address;
        endpoint.port = port;
    }

    /** The server to reach: the share link's host and port, else the full config's first server. */
    public V2rayConfig.Endpoint getEndpoint() {
        if (endpoint != null) {
            return endpoint;
        }
        return fullConfig == null ? null : fullConfig.firstEndpoint();
    }
}
