package com.next.free.util;

import android.os.Handler;
import android.os.Looper;

public class TaskUtils {

    /**
     * Runs runnable on the main looper after delay milliseconds, unless the field was set to null
     * meanwhile, which is how a caller cancels it.
     */
    public static class DelayedTask {
        public Runnable runnable;

        public DelayedTask(Runnable runnable, long delay) {
            this.runnable = runnable;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Runnable task = this.runnable;
                if (task != null) {
                    task.run();
                }
            }, delay);
        }
    }
}
