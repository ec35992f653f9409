package com.next.free.util;

public class ServerNames {

    // The server's name in the config, an English country name such as "Germany".
    public static String getName(int index, RemoteConfig remoteConfig) {
        return RemoteConfig.getServerField(index, "name");
    }
}
