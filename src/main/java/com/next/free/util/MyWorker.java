package com.next.free.util;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The automatic disconnect: ends the session the way the app's own stop does, with a -150
 * "connectionState" broadcast carrying the disconnect_arg of the running session.
 */
public class MyWorker extends Worker {

    public MyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        int arg = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getInt("disconnect_arg", 0);
        Intent intent = new Intent("connectionState");
        intent.putExtra("type", -150);
        intent.putExtra("disconnect_arg", arg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return Result.success();
    }
}
