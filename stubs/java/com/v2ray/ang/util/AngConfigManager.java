// Stand-in for the v2ray app's server import. It reads a v2ray JSON config (importConfig) or
// vless:// and trojan:// share links (importBatchConfig), keeps each server's host and port, and
// stores it in MmkvManager. The subscription id is accepted and not kept; vmess links and other
// schemes are skipped.
package com.v2ray.ang.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.v2ray.ang.dto.EConfigType;
import com.v2ray.ang.dto.ServerConfig;
import com.v2ray.ang.dto.V2rayConfig;
import java.net.URI;
import java.net.URISyntaxException;

public class AngConfigManager {

    public static final AngConfigManager INSTANCE = new AngConfigManager();

    /** Imports one JSON config; returns 1 when stored, 0 when it is not valid or names no server. */
    public int importConfig(String server, String subid, String remarks) {
        V2rayConfig fullConfig;
        try {
            fullConfig = new Gson().fromJson(server, V2rayConfig.class);
        } catch (JsonParseException e) {
            return 0;
        }
        if (fullConfig == null || fullConfig.firstEndpoint() == null) {
            return 0;
        }
        ServerConfig config = ServerConfig.Companion.create(EConfigType.CUSTOM);
        config.setRemarks(remarks == null ? "" : remarks);
        config.setFullConfig(fullConfig);
        MmkvManager.INSTANCE.encodeServerConfig("", config);
        return 1;
    }

    /** Imports share links, one a line; returns how many were stored. */
    public int importBatchConfig(String server, String subid, boolean append) {
        if (server == null) {
            return 0;
        }
        if (!append) {
            MmkvManager.INSTANCE.removeAllServer();
        }
        int count = 0;
        for (String line : server.split("\\R")) {
            ServerConfig config = parseLink(line.trim());
            if (config != null) {
                MmkvManager.INSTANCE.encodeServerConfig("", config);
                count++;
            }
        }
        return count;
    }

    private static ServerConfig parseLink(String link) {
        URI uri;
        try {
            uri = new URI(link);
        } catch (URISyntaxException e) {
            return null;
        }
        EConfigType type;
        if ("vless".equalsIgnoreCase(uri.getScheme())) {
            type = EConfigType.VLESS;
        } else if ("trojan".equalsIgnoreCase(uri.getScheme())) {
            type = EConfigType.TROJAN;
        } else {
            return null;
        }
        if (uri.getHost() == null || uri.getPort() <= 0) {
            return null;
        }
        ServerConfig config = ServerConfig.Companion.create(type);
        config.setRemarks(uri.getFragment() == null ? "" : uri.getFragment());
        config.setEndpoint(uri.getHost(), uri.getPort());
        return config;
    }
}
