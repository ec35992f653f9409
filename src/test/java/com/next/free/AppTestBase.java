/*
 * Base for Robolectric tests. Before each class it starts a local config server on port 8765 that
 * serves stubs/config. It offers helpers to load a config into RemoteConfig and to advance the
 * main looper. After each test it resets app and library singletons so the next test starts fresh.
 */
package com.next.free;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.next.free.ui.vpn.FirstClass;
import com.next.free.ui.vpn.MainActivity;
import com.next.free.util.RemoteConfig;
import com.v2ray.ang.service.V2RayServiceManager;

import configserver.ConfigServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test with the config server stand-in up on this machine, and clears what the app
 * keeps in statics between tests, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startConfigServer() throws IOException {
        try {
            // Each test class calls this. Once an earlier call has bound the port, the
            // BindException is swallowed and that server keeps serving.
            ConfigServer.start(8765, new File("stubs/config"));
        } catch (BindException e) {
            // already up
        }
    }

    // The served config, to change before it is loaded with load.
    public static JsonObject config() throws IOException {
        // Parsed anew on each call, so a test's edits to the returned object never reach the file
        // or other tests.
        return JsonParser.parseString(Files.readString(Path.of("stubs/config/config.json"))).getAsJsonObject();
    }

    public static void load(JsonObject config) {
        // The constructor replaces the static RemoteConfig.data, so every reader sees the new
        // config at once.
        new RemoteConfig(config.toString());
    }

    // Runs the main looper in steps of 100 ms, while background threads work, until done holds.
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each pass idles 100 ms of looper time, so delayed posts fire in fake time. The real
            // 10 ms sleep lets background threads such as the config fetch run. The 20-second
            // limit is measured in wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void clearStatics() throws ReflectiveOperationException {
        // With isStarted false, a fresh app's config thread waits for the splash again.
        // Interrupting the thread named config ends a fetch loop still waiting from this test.
        FirstClass.isStarted = false;
        MainActivity.fragmentDepth = 0;
        V2RayServiceManager.INSTANCE.stopV2rayPoint();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("config")) {
                thread.interrupt();
            }
        }
        // Nulls cached singletons by reflection so the next test gets new instances, not
        // receivers, work or snackbars left from this test.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field declared = type.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(null, null);
    }
}
