// Stand-in for the v2ray app's VPN service. It sets up no tunnel; it only exists while started.
package com.v2ray.ang.service;

import android.content.Intent;
import android.net.VpnService;

public class V2RayVpnService extends VpnService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
