// Stand-in for the v2ray app's server store. It keeps servers in memory only (nothing is written
// to disk) and treats the last one stored as the selected server.
package com.v2ray.ang.util;

import com.v2ray.ang.dto.ServerConfig;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MmkvManager {

    public static final MmkvManager INSTANCE = new MmkvManager();

    private final Map<String, ServerConfig> servers = new LinkedHashMap<>();
    private String selectedGuid;

    public synchronized void removeAllServer() {
        servers.clear();
        selectedGuid = null;
    }

    public synchronized String encodeServerConfig(String guid, ServerConfig config) {
        String key = guid == null || guid.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : guid;
        servers.put(key, config);
        selectedGuid = key;
        return key;
    }

    public synchronized ServerConfig decodeSelectedServer() {
        return selectedGuid == null ? null : servers.get(selectedGuid);
    }
}
