package com.next.free.ui.vpn;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;

import com.mars.free.next.vpn.R;
import com.next.free.util.ConnectivityHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the app's config off the main thread once the splash (FirstClass) has started, and
 * stores it under prefs "bytecode". A "NewAddressFetched" broadcast tells the splash the outcome:
 * "load_banners" when the config is stored, "network" when offline or the server can't be reached.
 */
public class VpnApp extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(this::fetchConfig, "config").start();
    }

    void fetchConfig() {
        try {
            while (!FirstClass.isStarted) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            return;
        }
        Intent intent = new Intent("NewAddressFetched");
        intent.putExtra("type", "network");
        if (new ConnectivityHelper().isConnected(this)) {
            try (InputStream in = new URL(getString(R.string.config_url)).openStream()) {
                String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                getSharedPreferences("bytecode", MODE_PRIVATE).edit().putString("bytecode", config).apply();
                intent.putExtra("type", "load_banners");
                intent.putExtra("from", "load");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
