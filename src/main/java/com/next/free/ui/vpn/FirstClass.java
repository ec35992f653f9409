/*
 * Splash activity that decides when and where to leave for the next screen. onCreate first handles
 * a notification extra ("open" restarts the app, "link" opens a view intent), cancels all
 * WorkManager work, builds a receiver and shows the splash layout; onStart registers that receiver
 * for the local "NewAddressFetched" broadcast. The broadcast's "type" extra drives the flow: "ok"
 * goes straight on, "network" shows a retry or exit dialog, and "load_banners" after a delay
 * decodes the stored config, starts ad loading and an update check, then calls loadBannerAd.
 * loadBannerAd reads the splashStarted and loadFinished flags, and openNextScreen keeps an open
 * count in preferences to choose the first screen.
 */
package com.next.free.ui.vpn;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import com.mars.free.next.vpn.R;
import com.next.free.ads.AdLoader;
import com.next.free.ads.UpdateChecker;
import com.next.free.util.ConnectivityHelper;
import com.next.free.util.RemoteConfig;
import com.next.free.util.TaskUtils;

public class FirstClass extends AppCompatActivity {

     /**
      * Built in onCreate, registered in onStart and unregistered in onDestroy.
      */
     private BroadcastReceiver addressReceiver;
     /**
      * loadBannerAd proceeds only once both are true; only the load_banners handler sets them.
      */
     boolean splashStarted = false, loadFinished = false;
     /**
      * Set true in every onStart and never reset in this class.
      */
     public static boolean isStarted = false;

     static {
          // Any Error or Exception from loading the native library is caught and printed, so class
          // initialisation still completes.
          try {
               System.loadLibrary("ded");
          } catch (Error | Exception e) {
               e.printStackTrace();
          }
     }

     // Implemented in the native "ded" library; decodes the stored config from its parts.
     native String sd(String part1, String part2, String part3, Context context);

     private static void restartApp(Context context) {
          // The intent targets the package's launch activity with flags that clear the existing
          // task; exiting the process right after means the launcher activity starts again in a
          // fresh process.
          Intent restartIntent = Intent.makeRestartActivityTask(context.getPackageManager()
                  .getLaunchIntentForPackage(context.getPackageName()).getComponent());
          context.startActivity(restartIntent);
          Runtime.getRuntime().exit(0);
     }

     void loadBannerAd() {
          try {
               // Without a connection each load_banners broadcast sets only one of the flags, so a
               // second broadcast is needed before this gets past the check.
               if(!loadFinished || !splashStarted) return;
               RemoteConfig remoteConfig = new RemoteConfig();
               String network = remoteConfig.getAdType("banner");
               switch (network) {
                    case "admob":
                         try {
                              remoteConfig = new RemoteConfig();
                              AdLoader adLoader = new AdLoader(getApplicationContext());
                              boolean result = adLoader.isLoading(getApplicationContext());
                              // result2 can only be true when result is false, so the condition
                              // below means "loading or pending".
                              boolean result2 = !result && adLoader.isPending(getApplicationContext());
                              if(result || result2) {
                                   // The remote banner_load_time value is the wait given to the ad
                                   // before the next screen opens.
                                   long delay = remoteConfig.getLong("banner_load_time");
                                   Runnable runnable = () -> {
                                        openNextScreen();
                                   };
                                   new TaskUtils.DelayedTask(runnable,delay);
                              } else {
                                   openNextScreen();
                              }
                         } catch (Exception e) {
                              openNextScreen();
                         }
                         break;
                    default:
                         // Any banner network other than "admob" moves on at once, as does any
                         // exception in the switch.
                         openNextScreen();
                         break;
               }
          } catch (Exception e) {
               openNextScreen();
          }
     }


     /**
      * With open_counts 0 this stores 1 and opens Privacy at once; otherwise it stores count + 1
      * (for example 4 becomes 5) and opens MainActivity after a DelayedTask of 3000.
      */
     void openNextScreen() {
          SharedPreferences preferences = getSharedPreferences("timers", MODE_PRIVATE);
          int count = preferences.getInt("open_counts", 0);
          try {
               if (count == 0) {
                    preferences.edit().putInt("open_counts", 1).apply();
                    startActivity(new Intent(this, Privacy.class));
               } else {
                    preferences.edit().putInt("open_counts", count+1).apply();
                    Runnable runnable = () -> {
                         startActivity(new Intent(this, MainActivity.class));
                    };
                    new TaskUtils.DelayedTask(runnable,3000);
               }
          } catch (Exception e) {
               // Same outcome as the non-first branch, so a failing start of Privacy still leads
               // to MainActivity.
               preferences.edit().putInt("open_counts", count+1).apply();
               Runnable runnable = () -> {
                    startActivity(new Intent(this, MainActivity.class));
               };
               new TaskUtils.DelayedTask(runnable,3000);
          }
     }

     void showNetworkError() {
          // The dialog cannot be cancelled, so the user must pick Retry, which restarts the whole
          // app, or Exit, which kills the process.
          AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
          AlertDialog alertDialog = alert.create();
          alertDialog.setTitle("Internet Error");
          alertDialog.setMessage("Please check your internet connection.");
          alertDialog.setCancelable(false);
          alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry",
                  (dialog, which) -> {
                       dialog.dismiss();
                       restartApp(getApplicationContext());
                  });
          alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Exit",
                  (dialog, which) -> {
                       dialog.dismiss();
                       android.os.Process.killProcess(android.os.Process.myPid());
                  });
          alertDialog.show();
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          // A "notf" extra marks a launch from a notification; without it the normal splash flow
          // runs.
          String action = getIntent().getStringExtra("notf");
          if(action != null) {
               if(action.equalsIgnoreCase("open")) {
                    // Returning here skips the rest of onCreate because restartApp ends the
                    // process.
                    restartApp(getApplicationContext());
                    return;
               } else if(action.equalsIgnoreCase("link")) {
                    String link = getIntent().getStringExtra("link");
                    try {
                         Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                         browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         // The link prefix picks a specific app package to handle the view intent;
                         // links matching none of the prefixes keep no package.
                         if (link.startsWith("https://instagram.com")) {
                              browserIntent.setPackage("com.instagram.android");
                         } else if (link.startsWith("http") || link.startsWith("googlechrome")) {
                              browserIntent.setPackage("com.android.chrome");
                         } else if (link.startsWith("market")) {
                              browserIntent.setPackage("com.android.vending");
                         }
                         try {
                              startActivity(browserIntent);
                         } catch (ActivityNotFoundException e) {
                              // If the chosen app is not installed, clearing the package lets the
                              // system pick any handler.
                              browserIntent.setPackage(null);
                              startActivity(browserIntent);
                         } catch (Exception e) {
                              e.printStackTrace();
                         }
                    } catch (NullPointerException e) {
                         // A missing "link" extra makes the parse or the prefix checks throw a
                         // NullPointerException, which is printed; the splash flow then continues
                         // below.
                         e.printStackTrace();
                    } catch (Exception e) {
                         e.printStackTrace();
                    }
               }
          }

          // Cancels every queued WorkManager job for the app each time the splash is created.
          WorkManagerImpl.getInstance(getApplicationContext()).cancelAllWork();


          addressReceiver = new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                    try {
                         // A missing "type" extra throws here and the catch below falls back to
                         // openNextScreen.
                         if(intent.getStringExtra("type").equalsIgnoreCase("ok")) {
                              openNextScreen();
                         }
                         else if(intent.getStringExtra("type").equalsIgnoreCase("network")) {
                              showNetworkError();
                         }
                         else if(intent.getStringExtra("type").equalsIgnoreCase("load_banners")) {
                              Runnable runnable = () -> {
                                   ConnectivityHelper connectivityHelper = new ConnectivityHelper();
                                   if (connectivityHelper.isConnected(getApplicationContext())) {
                                        // With a connection both flags are set, so loadBannerAd
                                        // proceeds no matter which "from" value came with the
                                        // broadcast.
                                        splashStarted = loadFinished = true;
                                        if (connectivityHelper.isConnected(getApplicationContext())) {
                                             SharedPreferences parts =
                                                     getApplicationContext().getSharedPreferences("bytecode", MODE_PRIVATE);
                                             String total = parts.getString("bytecode", null);
                                             // the stored value is split at a quarter and a half of its length
                                             int quarter = total.length() / 4;
                                             // For a stored length of 10, quarter is 2 and the
                                             // parts are 0 to 2, 2 to 4 and 4 to 10; the third
                                             // part takes the remainder. The native sd call joins
                                             // them into the config text.
                                             String bytecode = sd(
                                                     total.substring(0, quarter),
                                                     total.substring(quarter, quarter * 2),
                                                     total.substring(quarter * 2),
                                                     getApplicationContext());
                                             // The decoded config feeds the UpdateChecker; ad
                                             // loading starts with the application context, while
                                             // the update check gets this activity.
                                             RemoteConfig remoteConfig = new RemoteConfig(bytecode);
                                             UpdateChecker updateChecker = new UpdateChecker(remoteConfig);
                                             AdLoader adLoader = new AdLoader(getApplicationContext());
                                             adLoader.load(getApplicationContext());
                                             updateChecker.check(FirstClass.this);
                                        }
                                   }
                                   // "start" marks the splash as started and any other value marks
                                   // loading as finished.
                                   if(intent.getStringExtra("from").equalsIgnoreCase("start"))  {
                                        splashStarted = true;
                                   } else {
                                        loadFinished = true;
                                   }
                                   loadBannerAd();
                              };
                              // The whole handler body runs after a DelayedTask of 500 rather than
                              // inside onReceive.
                              new TaskUtils.DelayedTask(runnable, 500);
                         }
                    } catch (Exception e) {
                         openNextScreen();
                    }
               }
          };

          // The receiver is only built here; it does not hear broadcasts until onStart registers
          // it.
          setContentView(R.layout.splash);

     }

     @Override
     public void onDestroy() {
          // Unregisters before super so no broadcast reaches a destroyed activity.
          LocalBroadcastManager.getInstance(this).unregisterReceiver(addressReceiver);
          super.onDestroy();
     }

     @Override
     public void onStart() {
          // A restarted splash would otherwise hold the receiver twice and handle each broadcast twice.
          LocalBroadcastManager.getInstance(this).unregisterReceiver(addressReceiver);
          LocalBroadcastManager.getInstance(this).registerReceiver(addressReceiver, new IntentFilter("NewAddressFetched"));
          isStarted = true;
          super.onStart();
     }

     @Override
     public void onStop() {
          super.onStop();
     }

}
