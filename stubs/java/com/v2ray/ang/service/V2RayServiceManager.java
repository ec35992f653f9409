// Stand-in for the v2ray app's core control. There is no proxy core and no tunnel: starting only
// checks that the selected server accepts a TCP connection, then starts V2RayVpnService and
// reports CONNECTED. If it does not answer, or no server is stored, nothing is reported.
package com.v2ray.ang.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.v2ray.ang.dto.ServerConfig;
import com.v2ray.ang.dto.V2rayConfig;
import com.v2ray.ang.util.MmkvManager;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class V2RayServiceManager {

    public static final V2RayServiceManager INSTANCE = new V2RayServiceManager();

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int REPORT_DELAY_MS = 1000;

    private volatile boolean running;
    private volatile Context appContext;

    /** Runs in the caller's thread and blocks for up to the connect timeout. */
    public void startV2Ray(Context context) {
        appContext = context.getApplicationContext();
        ServerConfig config = MmkvManager.INSTANCE.decodeSelectedServer();
        V2rayConfig.Endpoint endpoint = config == null ? null : config.getEndpoint();
        if (endpoint == null) {
            return;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(endpoint.address, endpoint.port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            return;
        }
        running = true;
        context.startService(new Intent(context, V2RayVpnService.class));
        Intent state = new Intent("connectionState");
        state.putExtra("type", 0);
        state.putExtra("state", "CONNECTED");
        // reported from the main thread a moment later, as the service would once it is up, so it
        // comes after what the caller posts next
        new Handler(Looper.getMainLooper()).postDelayed(() -> LocalBroadcastManager.getInstance(context).sendBroadcast(state), REPORT_DELAY_MS);
    }

    public void stopV2rayPoint() {
        running = false;
        Context context = appContext;
        if (context != null) {
            context.stopService(new Intent(context, V2RayVpnService.class));
        }
    }

    public boolean isRunning(Context context) {
        return running;
    }
}
