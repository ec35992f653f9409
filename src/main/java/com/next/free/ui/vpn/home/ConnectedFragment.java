/*
 * Shows the result screen after a VPN connection and checks whether the link actually works.
 * onCreateView inflates the layout, may show a one-time rating prompt and a remotely configured
 * banner, and starts PingTask. PingTask times HEAD requests against up to three configured URLs
 * off the main thread, then may wait for an interstitial ad before showResult draws the connected
 * or failed state. On success it schedules an automatic disconnect worker; on failure it sends a
 * local "connectionState" broadcast. The "timers" preferences link the banner: openUrl stores the
 * click time there, and isBannerEnabled reads it back to enforce the cooldown.
 */
package com.next.free.ui.vpn.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.mars.free.next.vpn.R;
import com.next.free.ads.AdLoader;
import com.next.free.ads.UpdateChecker;
import com.next.free.ui.vpn.MainActivity;
import com.next.free.util.LinkOpener;
import com.next.free.util.MyWorker;
import com.next.free.util.RemoteConfig;
import com.next.free.util.TaskUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ConnectedFragment extends Fragment {

    View rootView = null;
    ImageButton menuButton;
    /**
     * Assigned in onCreateView; the banner check and the result button's click handler read it
     * afterwards.
     */
    RemoteConfig remoteConfig = null;
    /**
     * Written by PingTask on its background thread and read later by showResult on the main
     * thread; 500 is only the value before a ping completes.
     */
    int pingTime = 500;

    // Round-trip time of a HEAD request in milliseconds, or -1 on failure.
    public static int measurePing(String urlString, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("HEAD");
            // openConnection does not connect, so the timed span covers connect, request and the
            // response status line. For example, start 1000 and end 1180 gives 180.
            long startTime = System.currentTimeMillis();
            connection.getResponseCode();
            long endTime = System.currentTimeMillis();
            return (int) (endTime - startTime);
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    /**
     * Compares the name, ignoring case, against the English display name of each ISO country and
     * returns the lowercase code, so "Germany" gives "de". A null or unmatched name gives "",
     * which showResult then builds into the flag URL.
     */
    public static String getCountryCode(String str) {
        if(str == null) {return "";}
        for (String str2 : Locale.getISOCountries()) {
            if (str.equalsIgnoreCase(new Locale("en", str2).getDisplayCountry())) {return str2.toLowerCase();}
        }
        return "";
    }
    /**
     * Checks run in order and the first failure returns false: the status flag, the parity of
     * open_counts, the minimum "after" count, then a cooldown of "time" seconds. For example, time
     * 3600, last show 1000 and now 4000 gives 3000 < 3600, so false. A stored 0 (never shown) or a
     * time of 0 skips the cooldown, and any exception returns false.
     */
    private static boolean isBannerEnabled(String key, Context context, RemoteConfig remoteConfig) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("timers", Context.MODE_PRIVATE);
            if (!RemoteConfig.getNestedBoolean("admob", key, "status")) return false;
            int openCount = sharedPreferences.getInt("open_counts", 0);
            String evenOdd = RemoteConfig.getNestedString("admob", key, "even_odd");
            if (evenOdd.equalsIgnoreCase("even")) {
                if (openCount % 2 != 0) return false;
            } else if (evenOdd.equalsIgnoreCase("odd")) {
                if (openCount % 2 == 0) return false;
            }
            if (openCount < RemoteConfig.getNestedInt("admob", key, "after")) return false;
            int time = RemoteConfig.getNestedInt("admob", key, "time");
            Long lastShowTime = sharedPreferences.getLong(key, 0L);
            // lastShowTime is in seconds because openUrl stores seconds, which matches the seconds
            // computed on the next line.
            if (lastShowTime == 0L || time == 0) return true;
            return (System.currentTimeMillis() / 1000L) - lastShowTime >= time;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    private void openUrl(String url) {
        try {
            Context context = getContext();
            try {
                // The click time goes under the same key isBannerEnabled reads, so the cooldown
                // starts from the click. Its own try block lets a preferences failure still open
                // the link.
                long currentTimeSeconds = System.currentTimeMillis() / 1000L;
                SharedPreferences.Editor edit = context.getSharedPreferences("timers", Context.MODE_PRIVATE).edit();
                edit.putLong("connected_banner", currentTimeSeconds);
                edit.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Pins web and googlechrome links to Chrome and market links to the Play Store app;
            // any other scheme is left for the system to resolve.
            if (url.startsWith("http") || url.startsWith("googlechrome")) {
                intent.setPackage("com.android.chrome");
            } else if (url.startsWith("market")) {
                intent.setPackage("com.android.vending");
            }
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If the pinned app is missing, the intent is retried without a package so any
                // handler can take it. A second failure here escapes the inner try and is caught
                // by the outer catch.
                intent.setPackage(null);
                getActivity().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * doInBackground runs pingServers off the main thread and onPostExecute runs on it. With raw
     * AsyncTask types the result arrives as an Object and is cast back to Boolean.
     */
    public final class PingTask extends AsyncTask {
        private Boolean pingServers() {
            try {
                // When always_connect is "true" the network is skipped and a random ping from 0 to
                // 199 is reported as success.
                if (RemoteConfig.getString("always_connect").equalsIgnoreCase("true")) {
                    pingTime = new Random().nextInt(200);
                    return true;
                }
                // Falls back through up to three URLs, stopping at the first one that answers. A
                // value of "-1" for ping_url_2 or ping_url_3 means that slot is unset and ends the
                // chain with false; for example, url_1 fails and url_2 is "-1" gives false.
                pingTime = measurePing(RemoteConfig.getString("ping_url_1"), RemoteConfig.getInt("ping_timeout")) ;
                if(pingTime == -1){
                    if("-1".equals(RemoteConfig.getString("ping_url_2"))){
                        return false;
                    }else {
                        pingTime = measurePing( RemoteConfig.getString("ping_url_2"), RemoteConfig.getInt("ping_timeout"));
                        if (pingTime == -1) {
                            if("-1".equals(RemoteConfig.getString("ping_url_3"))){
                                return false;
                            }
                            pingTime = measurePing(RemoteConfig.getString("ping_url_3"), RemoteConfig.getInt("ping_timeout"));
                            if(pingTime==-1)
                                return false;
                            else
                                return true;
                        }else {
                            return true;
                        }
                    }
                }else {
                    return true;
                }
            }catch (Exception e){
                return false;
            }
        }

        /**
         * This can run after delayed tasks, so it returns quietly if the fragment has lost its
         * activity or context, since it uses both below.
         */
        private void showResult(Boolean result){
            if(getActivity() == null){return;}
            if(getContext() == null){return;}
            menuButton.setVisibility(View.VISIBLE);
            if (result) {
                WorkManagerImpl workManager = WorkManagerImpl.getInstance(getContext());
                // Clears all of the app's queued WorkManager work before queuing the new
                // auto-disconnect job; a disconnect_after_time of 0 means no job is scheduled.
                workManager.cancelAllWork();
                int disconnectAfter = RemoteConfig.getInt("disconnect_after_time");
                if (disconnectAfter != 0) {
                    final OneTimeWorkRequest disconnectRequest = new OneTimeWorkRequest.Builder(MyWorker.class)
                            .setInitialDelay(disconnectAfter, TimeUnit.SECONDS)
                            .addTag("JB_MARS_VPN")
                            .build();
                    WorkManagerImpl scheduler = WorkManagerImpl.getInstance(getContext());
                    scheduler.enqueue(Collections.singletonList(disconnectRequest));
                }
                // The flag URL is the "flags" base, then the ISO code, then ".png"; the default
                // "germany" resolves to base + "de.png".
                String name = getActivity().getSharedPreferences("kotlin-pref", Context.MODE_PRIVATE).getString("servername", "germany");
                ImageView flagImg = (ImageView) rootView.findViewById(R.id.country_flag);
                ((RequestBuilder) Glide.with(getActivity().getApplicationContext()).load(RemoteConfig.getString("flags")+getCountryCode(name)+".png").centerCrop()).into(flagImg);
                flagImg.setClipToOutline(true);
                ImageView imageView = (ImageView) rootView.findViewById(R.id.lottie_connected);
                imageView.setImageDrawable(requireContext().getResources().getDrawable(R.drawable.connected));
                // The shown ping is half the measured value, so 180 is displayed as 90.
                pingTime =  pingTime/2;

                TextView OK_CONNECTION_TEXT_PINGTEXT = rootView.findViewById(R.id.OK_CONNECTION_TEXT);
                Button bad_btn =  rootView.findViewById(R.id.rwrd_btn);
                OK_CONNECTION_TEXT_PINGTEXT.setText(RemoteConfig.getText("text-5"));
                OK_CONNECTION_TEXT_PINGTEXT.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.CHECK_CONNECTION_TEXT).setVisibility(View.GONE);
                TextView PING = rootView.findViewById(R.id.PING);
                PING.setText(RemoteConfig.getText("text-19") + " :  " + pingTime + RemoteConfig.getText("text-20"));
                PING.setVisibility(View.VISIBLE);
                // A config text of exactly "null" hides the button; INVISIBLE keeps its layout
                // space.
                if(RemoteConfig.getText("text-23").equalsIgnoreCase("null")){
                    bad_btn.setVisibility(View.INVISIBLE);
                }else {
                    bad_btn.setVisibility(View.VISIBLE);
                }
                bad_btn.setText(RemoteConfig.getText("text-23"));
                // On click it shows an ad through AdLoader and replaces BAD_CONNECTION_TEXT with
                // text-24.
                bad_btn.setOnClickListener(v -> {
                    new UpdateChecker(remoteConfig);
                    Activity activity = getActivity();
                    new AdLoader(activity.getApplicationContext()).show(activity);
                    TextView BAD_CONNECTION_TEXT = rootView.findViewById(R.id.BAD_CONNECTION_TEXT);
                    BAD_CONNECTION_TEXT.setText(RemoteConfig.getText("text-24"));
                });

                bad_btn.getBackground().setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.SRC_IN);
                UpdateChecker updateChecker = new UpdateChecker(new RemoteConfig());
                Activity activity = getActivity();
                updateChecker.showAd(activity);
            } else {
                ImageView imageView = (ImageView) rootView.findViewById(R.id.lottie_connected);
                imageView.setImageDrawable(requireContext().getResources().getDrawable(R.drawable.disconnected));
                TextView BAD_CONNECTION_TEXT = rootView.findViewById(R.id.BAD_CONNECTION_TEXT);
                BAD_CONNECTION_TEXT.setText(RemoteConfig.getText("text-6"));
                BAD_CONNECTION_TEXT.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.CHECK_CONNECTION_TEXT).setVisibility(View.GONE);
                // The failure broadcast carries type -150 and the stored disconnect_arg (0 if
                // unset). LocalBroadcastManager delivers it only to receivers in this process.
                int arg = getActivity().getSharedPreferences("app_pref", Context.MODE_PRIVATE).getInt("disconnect_arg", 0);
                Intent intent = new Intent("connectionState");
                intent.putExtra("type", -150);
                intent.putExtra("disconnect_arg",arg);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                UpdateChecker updateChecker = new UpdateChecker(new RemoteConfig());
                Activity activity = getActivity();
                updateChecker.showAd(activity);
            }
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            return pingServers();
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean value = (Boolean) obj;
            // The result is dropped if the fragment is already detached.
            if(getActivity() == null){return;}
            UpdateChecker updateChecker = new UpdateChecker(new RemoteConfig());
            if (UpdateChecker.isPlacementEnabled("exit_connect_time", getContext(), new RemoteConfig())) {
                if(AdLoader.loadedAd ==null) {
                    // Give the ad up to three intervals to load before showing the result.
                    int initialDelay = RemoteConfig.getInt("load_ad_timeout")/3;
                    Runnable task = () -> {
                        if (AdLoader.loadedAd != null) {
                            Activity activity = getActivity();
                            updateChecker.showAd(activity);
                            showResult(value);
                            return;
                        }
                        Runnable task2 = () -> {
                            if (AdLoader.loadedAd != null) {
                                Activity activity = getActivity();
                                updateChecker.showAd(activity);
                                showResult(value);
                                return;
                            }
                            Runnable task3 = () -> {
                                Activity activity;
                                if(AdLoader.loadedAd != null) {
                                    activity =  getActivity();
                                }else{
                                    activity =  getActivity();
                                }

                                updateChecker.showAd(activity);
                                showResult(value);
                            };
                            new TaskUtils.DelayedTask(task3, initialDelay);
                        };
                        new TaskUtils.DelayedTask(task2, initialDelay);
                    };
                    new TaskUtils.DelayedTask(task, initialDelay);
                }else{
                    Activity activity = getActivity();
                    updateChecker.showAd(activity);
                    showResult(value);
                }
            }else {
                showResult(value);
            }
        }
    }
    @Override
    public final void onDestroy() {
        UpdateChecker updateChecker = new UpdateChecker(new RemoteConfig());
        updateChecker.showAd(getActivity());
        super.onDestroy();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.connected, viewGroup, false);
        menuButton = rootView.findViewById(R.id.cmenuBtn);
        // Decrements MainActivity.fragmentDepth before popping, so the shared depth counter stays
        // in step with the back stack.
        menuButton.setOnClickListener(v -> {
            MainActivity.fragmentDepth--;
            getActivity().getSupportFragmentManager().popBackStack();
        });
        remoteConfig = new RemoteConfig();
        int lunch_count_pref = RemoteConfig.getInt("review_lunch_count");
        SharedPreferences sharedPref = getContext().getSharedPreferences("timers", Context.MODE_PRIVATE);
        int lunch_count = sharedPref.getInt("lunch_count", 0);
        RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);
        LinearLayout ratingDx = (LinearLayout)rootView.findViewById(R.id.ratingDx);
        // The rating row appears only when the stored lunch_count equals review_lunch_count, and
        // not when both are -1. Raising the stored count moves it past the target, so this check
        // will not match again by itself; for example, target 3 and stored 3 shows it and stores
        // 4.
        if ((lunch_count_pref != -1 || lunch_count != -1)&&(lunch_count == lunch_count_pref)) {
            ratingDx.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("lunch_count",lunch_count+1);
            editor.apply();
            // Any rating change, whatever its value, opens the configured google_play link.
            ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
                String googlePlayUrl = RemoteConfig.getString("google_play");
                new LinkOpener().openLink(googlePlayUrl, getActivity());
            });
        }else{
            ratingDx.setVisibility(View.INVISIBLE);
        }
        TextView connCheckText = rootView.findViewById(R.id.CHECK_CONNECTION_TEXT);
        connCheckText.setText(RemoteConfig.getText("text-4"));
        // The task reads rootView and menuButton from showResult, so it must start after both are
        // assigned above.
        new PingTask().execute();
        RemoteConfig config = this.remoteConfig;
        boolean enabled = isBannerEnabled("connected_banner", getContext(), config);
        if (enabled) {
            LinearLayout bannerLayout = (LinearLayout) rootView.findViewById(R.id.connected_banner);
            bannerLayout.setVisibility(View.VISIBLE);
            ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
            Glide.with(getActivity().getApplicationContext()).load(RemoteConfig.getNestedString("admob", "connected_banner", "image")).into(icon);
            icon.setClipToOutline(true);
            TextView text1 = (TextView) rootView.findViewById(R.id.text1);
            text1.setText(RemoteConfig.getText("text-7"));
            TextView text2 = (TextView) rootView.findViewById(R.id.text2);
            text2.setText(RemoteConfig.getText("text-8"));
            Button button = (Button) rootView.findViewById(R.id.button);
            button.setText(RemoteConfig.getText("text-9"));
            // The button, the icon and the whole banner open the same URL, and each click records
            // the time that restarts the banner cooldown.
            button.setOnClickListener(v -> {
                String url = RemoteConfig.getNestedString("admob", "connected_banner", "url");
                openUrl(url);
            });
            icon.setOnClickListener(v -> {
                String url = RemoteConfig.getNestedString("admob", "connected_banner", "url");
                openUrl(url);
            });
            bannerLayout.setOnClickListener(v -> {
                String url = RemoteConfig.getNestedString("admob", "connected_banner", "url");
                openUrl(url);
            });
        }
        UpdateChecker updateChecker = new UpdateChecker(this.remoteConfig);
        // An ad is loaded here only when checkPlacement returns false for the "connect" placement.
        if (!updateChecker.checkPlacement(getActivity(), "connect")) {
            updateChecker.loadAd(getActivity());
        }
        return rootView;
    }
}
