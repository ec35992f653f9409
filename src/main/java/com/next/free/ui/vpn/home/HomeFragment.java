/*
 * Drives the VPN home screen: it shows a progress ring, a connection icon, an elapsed-time label
 * and traffic speeds, and it starts or ends a V2Ray session. Input comes from taps and from local
 * broadcasts on the connectionState action, which statusReceiver turns into calls to
 * onStateChanged, toggleConnection, retryConnect or stopVpnService. A connect goes through
 * toggleConnection or retryConnect, then prepareVpn for the system VPN permission, then startVpn.
 * startVpn picks the saved server from RemoteConfig on a worker thread, starts V2Ray and arms a
 * timeout that moves to the next server and tries again. The connected and connecting flags, the
 * timer with elapsedSeconds, timeoutTask and the app_pref store are shared across these paths, and
 * onCreateView must run first because it sets the views, prefs and the receiver.
 */
package com.next.free.ui.vpn.home;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.internal.consent_sdk.ab;
import com.google.android.gms.internal.consent_sdk.ad;
import com.google.android.gms.internal.consent_sdk.af;
import com.google.android.gms.internal.consent_sdk.ag;
import com.google.android.gms.internal.consent_sdk.bd;
import com.google.android.gms.internal.consent_sdk.bl;
import com.google.android.gms.internal.consent_sdk.br;
import com.google.android.gms.internal.consent_sdk.t;
import com.google.android.gms.internal.consent_sdk.v;
import com.google.android.gms.internal.consent_sdk.x;
import com.google.android.gms.internal.consent_sdk.y;
import com.google.android.gms.internal.consent_sdk.zzbg;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.next.free.ads.AdsManager;
import com.next.free.ads.UpdateChecker;
import com.next.free.ui.vpn.MainActivity;
import com.next.free.ui.vpn.servers.ServersFragment;
import com.next.free.util.AppOpenManager;
import com.next.free.util.LinkOpener;
import com.next.free.util.NetworkUtils;
import com.next.free.util.RemoteConfig;
import com.next.free.util.ServerNames;
import com.next.free.util.TaskUtils;
import com.v2ray.ang.dto.EConfigType;
import com.v2ray.ang.dto.ServerConfig;
import com.v2ray.ang.dto.V2rayConfig;
import com.v2ray.ang.service.V2RayServiceManager;
import com.v2ray.ang.service.V2RayVpnService;
import com.v2ray.ang.util.AngConfigManager;
import com.v2ray.ang.util.MmkvManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The connected and connecting flags decide what a tap or a toggle does. resetUi clears both
 * flags, and so does the DISCONNECTED branch of onStateChanged, which also cancels the timer that
 * drives the elapsed-time label.
 */
public class HomeFragment extends Fragment {
    /**
     * Layout inflated in onCreateView. Every view lookup in this class goes through it or through
     * fields filled from it, so no method that touches views may run before onCreateView.
     */
    private View rootView=null;
    TextView uploadSpeedView=null;
    TextView downloadSpeedView=null;
    TextView timerView=null;
    /**
     * True once a session is shown as up. A tap on the ring or the linearLayout box then opens the
     * disconnect dialog through toggleConnection instead of the server list.
     */
    private boolean connected=false;
    /**
     * Passed to every UpdateChecker made here and to ServerNames.getName. It is replaced by a
     * fresh RemoteConfig when a broadcast of type -200 arrives, and onDestroy sets it to null when
     * a timer exists.
     */
    RemoteConfig session=null;
    /**
     * Seconds shown by the timer label. startTimer overwrites it with its argument only when an
     * earlier timer exists, so the first timer of a fragment keeps counting from the current
     * value.
     */
    int elapsedSeconds=0;
    private CircularProgressBar progressBar=null;
    /**
     * Makes the update and ad check in onResume run once per fragment instance. Later resumes only
     * set resumed.
     */
    private boolean resumeHandled = false;
    /**
     * java.util.Timer behind the elapsed-time label. Its tasks run on the timer's own thread and
     * post the text to the UI thread.
     */
    private Timer timer=null;


    /**
     * The app_pref store, set in onCreateView. It holds current_server and disconnect_arg, which
     * startVpn, saveCurrentServer, getCurrentServer and the receiver read or write.
     */
    SharedPreferences prefs;
    /**
     * True from the start of a connect attempt until CONNECTED, DISCONNECTED, resetUi or the
     * timeout clears it. While it is set, toggleConnection stops the attempt instead of starting
     * another.
     */
    private boolean connecting = false;
    /**
     * Tracks whether the fragment is in front. onPause clears it, and onResume and onCreateView
     * set it. The delayed connect check in startVpn stops the VPN when it finds false.
     */
    private Boolean resumed=null;
    /**
     * The last connect-timeout DelayedTask. It is typed Object, so each use checks instanceof
     * before setting its runnable to null. That is done when an attempt settles, when a new one
     * starts and in onDestroy.
     */
    private Object timeoutTask;
    /**
     * Gates the onDisconnectRequested call in toggleConnection. Both buttons of the disconnect
     * dialog set it back to false.
     */
    private Boolean disconnectDialogShown=false;

    /**
     * Set in onCreateView. The request callback and loadConsentForm read it to decide whether the
     * form is loaded and shown.
     */
    private com.google.android.a.c_2 consentInfo;
    private com.google.android.a.b_2 consentForm;


    // Connect to vpn receiver
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        // Dispatches on the int extra type. -200 replaces session; -150 stops the VPN when its
        // disconnect_arg matches the saved one; 0 carries a state string; 10 asks for a reconnect;
        // 6 is ignored; any other value carries traffic text. An intent with no type misses the
        // first two checks, which default to 0, and then falls to the traffic branch, because the
        // later checks default to 1.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(intent.getIntExtra("type", 0)==-200){
                    session=new RemoteConfig();
                    return;
                }

                if (intent.getIntExtra("type", 0) == -150) {
                    // Only a broadcast carrying the value startVpn saved for the current session
                    // stops the service. A -150 sent with an older session's value is ignored.
                    if (prefs.getInt("disconnect_arg", 0) == intent.getIntExtra("disconnect_arg", 0)){
                        stopVpnService();
                    }
                    return;
                }

                if (intent.getIntExtra("type", 1) == 0) {

                    // A state of connected in any letter case starts the timer with 0 before the
                    // state is handled. onStateChanged itself matches only the exact upper-case
                    // names. A missing state string throws here, and the catch below swallows it.
                    if (intent.getStringExtra("state").equalsIgnoreCase("connected")) {
                        startTimer(0);
                    }
                    onStateChanged(intent.getStringExtra("state"));

                }else if (intent.getIntExtra("type", 1) == 10) {

                    FragmentActivity activity = getActivity();
                    // With the service still running, the reconnect goes through retryConnect,
                    // which stops the point first. Otherwise toggleConnection starts, stops or
                    // asks to disconnect, depending on the flags.
                    if(activity != null && isVpnServiceRunning()){
                        retryConnect();
                    }else {
                        toggleConnection();
                    }
                    return;
                }else if(intent.getIntExtra("type", 1) == 6){
                    // do nothing
                }else {
                    // byteIn goes to the download view and byteOut to the upload view. Setting
                    // text here relies on delivery on the main thread, which LocalBroadcastManager
                    // gives for sendBroadcast.
                    downloadSpeedView.setText(intent.getStringExtra("byteIn"));
                    uploadSpeedView.setText(intent.getStringExtra("byteOut"));

                }
            } catch (Exception e) {
                // A failure in any branch, such as a null state, is logged and that broadcast is
                // dropped.
                e.printStackTrace();
            }
        }
    };


    /**
     * Registered in a field initializer, so it exists before the fragment is created, as
     * registerForActivityResult requires. A granted VPN permission continues straight into
     * startVpn. A refusal shows a toast and puts the ring and icon back to the idle look.
     */
    ActivityResultLauncher<Intent> vpnPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    startVpn();
                } else {
                    getActivity().runOnUiThread(() ->
                            android.widget.Toast.makeText(getContext(), "Permission Deny !! ", Toast.LENGTH_SHORT).show()
                    );
                    getActivity().runOnUiThread(() -> {
                        // reset ui to init state
                        resetUi();
                    });
                }
            }
    );

    @Override
    public final void onPause(){
        // Clearing resumed lets the delayed connect check in startVpn stop a session that finishes
        // connecting while the app is in the background.
        resumed=false;
        super.onPause();
    }

    @Override
    public final void onResume(){
        resumed=true;
        // Only the first resume runs the check. With no activity or no running service it goes
        // through onResumed; with a running service it goes through check with the back reason.
        if(!resumeHandled ){
            resumeHandled=true;
            if(getActivity()==null || !isVpnServiceRunning()){
                new UpdateChecker(session).onResumed(getActivity());
            }else{
                if(!AppOpenManager.isShowingAd){
                    UpdateChecker updateChecker=new UpdateChecker(session);
                    RemoteConfig.getValue("back_to_app");
                }
                new UpdateChecker(session).check(getActivity(),"back");
            }
        }
        super.onResume();
    }


    @Override
    public final void onStop() {
        super.onStop();

    }

    @Override
    public final void onDestroy(){
        // Cancelling the timer stops its ticks from posting to a view that is going away. session
        // is dropped only on this path.
        if (timer != null) {
            timer.cancel();
            session=null;
            // clean up
        }
        try {
            if(timeoutTask!=null){
                if (timeoutTask != null && timeoutTask instanceof TaskUtils.DelayedTask) {
                    ((TaskUtils.DelayedTask) timeoutTask).runnable = null;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        Log.d("homelog","DESTROY");
        // Undoes the registration made in onCreateView. Without it, later broadcasts would keep
        // calling into this destroyed fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        super.onDestroy();

    }

    /**
     * Returns true when a running service has the V2RayVpnService class name, ignoring case, and
     * this app's package. It returns false when detached, since getContext would be null. Since
     * API 26 getRunningServices lists only the caller's own services, which is all this check
     * needs.
     */
    boolean isVpnServiceRunning() {
        if(getActivity()==null){
            return false;
        }

        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if(V2RayVpnService.class.getName().equalsIgnoreCase(service.service.getClassName())) {
                if (service.service.getPackageName().equalsIgnoreCase(getContext().getPackageName())) {
                    return true;
                }
            }
        }
        return  false ;
    }

    /**
     * Gives the same answer as isVpnServiceRunning, which already returns false when the fragment
     * is detached.
     */
    private boolean isAttachedAndRunning(){

        if (getActivity() == null) {
            return false;
        }

        if(isVpnServiceRunning()){
            return true;
        }
        return  false;
    }

    /**
     * Builds the screen and wires every input. When the VPN is already running it shows the
     * connected look. Otherwise it hides the timer box and hands a delayed rating or banner prompt
     * to a DelayedTask. It ends by sending a consent request.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        session=new RemoteConfig();
        // Pairs with the unregister in onDestroy. The action is the same one disconnectV2ray sends
        // its -150 broadcast on.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(statusReceiver, new IntentFilter("connectionState"));
        rootView = layoutInflater.inflate(com.mars.free.next.vpn.R.layout.home, viewGroup, false);
        prefs = getActivity().getApplicationContext().getSharedPreferences("app_pref", Context.MODE_PRIVATE);

        // Ignores the rotation sensor, so turning the device does not change the screen's
        // orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        new UpdateChecker(session).attach(getActivity(),rootView);

        progressBar = rootView.findViewById(com.mars.free.next.vpn.R.id.circularProgressBar);
        timerView=rootView.findViewById(com.mars.free.next.vpn.R.id.textView);
        uploadSpeedView=rootView.findViewById(com.mars.free.next.vpn.R.id.upload_speed);
        // Both speed labels show the transfer_bytes string formatted with 0 until the first
        // traffic broadcast.
        uploadSpeedView.setText(getString(com.mars.free.next.vpn.R.string.transfer_bytes,0));
        downloadSpeedView=rootView.findViewById(com.mars.free.next.vpn.R.id.download_speed);
        downloadSpeedView.setText(getString(com.mars.free.next.vpn.R.string.transfer_bytes,0));
        try {
            // When the VPN survives from an earlier screen, the flags and the ring are set to the
            // connected look instead of the idle one.
            if (isAttachedAndRunning()) {

                if (isVpnServiceRunning()) {
                    try {
                        if(timeoutTask!=null){
                            if (timeoutTask != null && timeoutTask instanceof TaskUtils.DelayedTask) {
                                ((TaskUtils.DelayedTask) timeoutTask).runnable = null;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // With connected set, a tap on the ring opens the disconnect dialog instead of
                    // the server list.
                    connecting = false;
                    connected = true;

                    getActivity().runOnUiThread(() -> {
                        progressBar.setIndeterminateMode(false);
                        progressBar.setProgressBarColorStart(Color.parseColor("#faffc8"));
                        progressBar.setProgressBarColorEnd(Color.parseColor("#faffc8"));
                        progressBar.setProgressWithAnimation(100, (long) 2000);
                        ImageView connectState = rootView.findViewById(com.mars.free.next.vpn.R.id.connect_state);
                        Drawable drawable = requireContext().getDrawable(com.mars.free.next.vpn.R.drawable.connected);
                        connectState.setImageDrawable(drawable);
                    });

                } else {
                    timerView.setText("");
                    timerView.setVisibility(View.VISIBLE);
                    try {
                        if(timeoutTask!=null){
                            if (timeoutTask != null && timeoutTask instanceof TaskUtils.DelayedTask) {
                                ((TaskUtils.DelayedTask) timeoutTask).runnable = null;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    connecting = false;
                    connected = true;
                    try {
                        String[] parts = "".split(":");
                        int totalSeconds = Integer.parseInt(parts[0]) * 60 * 60 +
                                Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
                        elapsedSeconds += totalSeconds;
                        startTimer(totalSeconds);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    getActivity().runOnUiThread(() -> {
                        progressBar.setIndeterminateMode(false);
                        progressBar.setProgressBarColorStart(Color.parseColor("#faffc8"));
                        progressBar.setProgressBarColorEnd(Color.parseColor("#faffc8"));
                        progressBar.setProgressWithAnimation(100, (long) 2000);

                        ImageView connectState = rootView.findViewById(com.mars.free.next.vpn.R.id.connect_state);
                        Drawable drawable = requireContext().getDrawable(com.mars.free.next.vpn.R.drawable.connected);
                        connectState.setImageDrawable(drawable);

                    });

                }
            } else {

                ((LinearLayout) rootView.findViewById(com.mars.free.next.vpn.R.id.timer_box)).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
                        e.printStackTrace();
        }

        // When not connected, the ring opens the server list instead of connecting. A connect
        // starts from other paths, such as a type 10 broadcast.
        progressBar.setOnClickListener(v -> {
            if (connected) {
                toggleConnection();
            } else {
                openServers();
            }
        });
        LinearLayout linearLayout0 = rootView.findViewById(com.mars.free.next.vpn.R.id.connect_country);
        linearLayout0.setOnClickListener(v -> {
            openServers();
        });


        try {
            LinearLayout linearLayout = rootView.findViewById(com.mars.free.next.vpn.R.id.linearLayout);
            // A press grows the box by 0.2 on each axis, and a release animates it back to scale
            // 1. The connect or server-list action runs only when the release animation ends.
            // Returning true consumes the events, so no separate click fires.
            linearLayout.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().cancel();
                        v.animate().scaleXBy(0.2f).setDuration(100).start();
                        v.animate().scaleYBy(0.2f).setDuration(100).start();
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.animate().cancel();
                        v.animate().scaleX(1f).setDuration(100).start();
                        v.animate().scaleY(1f).setDuration(100).withEndAction(() -> {
                            if (connected) {
                                toggleConnection();
                            } else {
                                openServers();
                            }

                        }).start();
                        return true;
                    default:
                        return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The cast to MainActivity assumes this fragment is hosted there. The surrounding
            // catch covers only the wiring; exceptions thrown later inside the click lambdas are
            // not caught by it.
            ImageButton menuBtn = rootView.findViewById(com.mars.free.next.vpn.R.id.menuBtn);
            ImageButton serversBtn = rootView.findViewById(com.mars.free.next.vpn.R.id.serversBtn);
            menuBtn.setOnClickListener(v -> {
                ((MainActivity) getActivity()).drawerLayout.openDrawer(Gravity.START, true);
            });

            serversBtn.setOnClickListener(v -> {
                openServers();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The delayed prompt is prepared only on a fresh start, not when returning to a running
        // session.
        if (!isAttachedAndRunning()) {
            // Reads version and review from RemoteConfig and adds one to lunch_count in the timers
            // store. It then shows either a dialog that links to google_play, when version is 3 or
            // more, or a rate-limited snackbar banner.
            Runnable runnable = () -> {

                if(getContext()==null){
                    return;
                }

                try {
                    if(getContext()==null){
                        return;
                    }
                    int version = RemoteConfig.getNumber("version");
                    String reviewStatus = RemoteConfig.getString("review");
                    RemoteConfig.getNumber("review_lunch_count");

                    SharedPreferences prefs = getContext().getSharedPreferences("timers", Context.MODE_PRIVATE);


                    // The incremented count is saved only when review is non-null. A null review
                    // ends the task before anything is saved or shown.
                    int reviewCount = prefs.getInt("lunch_count", 0);
                    reviewCount++;
                    if (reviewStatus == null) {
                        return;
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("lunch_count", reviewCount);
                    editor.apply();

                    reviewStatus.equalsIgnoreCase("in-app");
                    // A version of 3 or more shows the store dialog every time this task runs.
                    // Lower values fall through to the banner.
                    if (version >= 3) {

                        AlertDialog dialog = new AlertDialog.Builder(getContext(), com.mars.free.next.vpn.R.style.AlertDialogCustom).create();
                        dialog.setTitle(RemoteConfig.getText("text-13"));
                        dialog.setMessage(RemoteConfig.getText("text-14"));
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, RemoteConfig.getText("text-15"), (dialog1, which) -> {
                            dialog1.dismiss();
                            String googleplay=RemoteConfig.getString("google_play");
                            LinkOpener.open(googleplay,getActivity());
                        });
                        dialog.show();
                    } else {

                        // banner
                        if(RemoteConfig.getNestedBoolean("custom_banner","snack","status")){ FrameLayout linearLayoutt = rootView.findViewById(com.mars.free.next.vpn.R.id.topbanner);
                            // expire is in seconds, like the timestamp stored under snack. The
                            // banner shows when it was never shown, when expire is 0, or when
                            // enough time has passed. With expire 86400, a banner last shown 90000
                            // seconds ago shows again; one shown 80000 seconds ago does not.
                            int expire=RemoteConfig.getNestedInt("custom_banner","snack","expire");
                            SharedPreferences prefish = getContext().getSharedPreferences("timers", Context.MODE_PRIVATE);
                            Long last=prefish.getLong("snack",0);
                            long currentTime=System.currentTimeMillis() / 1000L;
                            if(last==0 || expire==0 || (currentTime-last)>=expire){
                                Snackbar snackbar= Snackbar.make(linearLayoutt,RemoteConfig.getNestedString("custom_banner","snack","text"), Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction("Dismiss", view -> snackbar.dismiss());
                                // This duration replaces LENGTH_INDEFINITE, so the bar hides after
                                // six seconds unless it is dismissed earlier.
                                snackbar.setDuration(6000);
                                snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
                                snackbar.setActionTextColor(Color.YELLOW);
                                snackbar.setTextColor(Color.WHITE);
                                snackbar.getView().setBackgroundColor(Color.BLACK);
                                // Tapping the bar body opens the configured link and dismisses the
                                // bar. The Dismiss action only dismisses it.
                                snackbar.getView().setOnClickListener((view) -> {
                                    String url=RemoteConfig.getNestedString("custom_banner","snack","link");
                                    LinkOpener.open(url,getActivity());
                                    snackbar.dismiss();
                                });
                                // Replaces the fade mode set above, so the bar slides in.
                                snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);



                                // The time is saved before show, so the next check counts from
                                // when this banner appeared.
                                long unixTime = System.currentTimeMillis() / 1000L;
                                SharedPreferences.Editor editor1 = prefish.edit();
                                editor1.putLong("snack", unixTime);
                                editor1.apply();
                                snackbar.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            // Run the task after two seconds
            TaskUtils.DelayedTask delayedTask = new TaskUtils.DelayedTask(runnable, 2000);

        }

        // Removes servers stored through MmkvManager when the view is made. The connect paths
        // clear them again before importing, so servers imported for an earlier session are not
        // kept.
        MmkvManager.INSTANCE.removeAllServer();

        // Marks the fragment as in front before its first onResume, so a connect check running in
        // between does not stop the session.
        resumed=true;

        // A consent request is sent each time the view is created. The form is loaded only when
        // consentInfo.b() is true in the success callback. A failed request is ignored.
        com.google.android.a.d_2.a_2 builder = new com.google.android.a.d_2.a_2();
        builder.a=false;
        com.google.android.a.d_2 params = new com.google.android.a.d_2(builder);
        consentInfo = bl.a(getContext()).a();
        consentInfo.a(getActivity(),
                params,
                () -> {
                    // The consent information state was updated.
                    if (consentInfo.b()) {
                        loadConsentForm();
                    }
                },
                (formError) -> {
                });

        return  rootView;
    }

    private void loadConsentForm() {
        Context context = getContext();
        com.google.android.a.f.b_2 loadCallback = (consentForm) -> {
            this.consentForm = consentForm;
            // 2: consent is required
            if(consentInfo.a() == 2) {
                consentForm.a(getActivity(),
                        (formError) -> {
                            // Handle dismissal by reloading form.
                            consentInfo.a();
                            // Because this reloads and shows the form again on dismissal, the form
                            // keeps coming back for as long as consentInfo.a() returns 2.
                            loadConsentForm();
                        });
            }
        };
        // Load failures are ignored, so the screen stays usable with no form shown.
        com.google.android.a.f.a_2 loadErrorCallback = (errorDescription) -> {
        };
        ab formManager = bl.a(context).b();
        bd.a();
        ad formSource = formManager.b.get();
        // With nothing held in formManager.b, the error callback gets the result built from br
        // with code 3, and the method stops without touching a web view.
        if (formSource == null) {
            loadErrorCallback.onConsentFormLoadFailure(new br(3, "No available form can be built.").a());
            return;
        }
        Object formBuilder = formManager.a.b();
        ((t) formBuilder).a(formSource);
        y formLoader = ((t) formBuilder).a().a();
        formLoader.d = ((ag) formLoader.c).a();
        zzbg webView = formLoader.d;
        // Color 0 is fully transparent, so the page is drawn over whatever lies behind the web
        // view.
        webView.setBackgroundColor(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new af(webView));
        formLoader.e.set(new x(loadCallback, loadErrorCallback));
        formLoader.d.loadDataWithBaseURL(formLoader.b.a, formLoader.b.b, "text/html", "UTF-8", null);
        // Give up loading the form after ten seconds
        bd.a.postDelayed(new v(formLoader), 10000L);
    }

    /**
     * Returns true when any network has the VPN transport and lacks NOT_VPN, which is how a
     * running tunnel is reported. startVpn calls it after connect_delay to decide whether to mark
     * the session connected.
     */
    private static boolean hasVpnTransport(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        // A null array is treated as no VPN network.
        if (networks == null)
            return false;

        for (Network network : networks) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Stops the V2Ray point and shows the idle state, then hands the connect steps of
     * toggleConnection to a DelayedTask with a 1500 delay. The no-internet check comes after the
     * stop, so an offline retry leaves the session down and shows the dialog.
     */
    void retryConnect(){
        try {

            V2RayServiceManager.INSTANCE.stopV2rayPoint();
            onStateChanged("DISCONNECTED");

        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!NetworkUtils.isConnected(getContext())){
            showNoInternetDialog();
            return;
        }

        // The connecting icon appears at once, before the delayed attempt starts.
        getActivity().runOnUiThread(() -> {
            ImageView connectState = rootView.findViewById(com.mars.free.next.vpn.R.id.connect_state);
            Drawable drawable = requireContext().getDrawable(com.mars.free.next.vpn.R.drawable.connecting);
            connectState.setImageDrawable(drawable);
        });

        // Repeats the connect branch of toggleConnection: it sets connecting, shows the spinning
        // ring, then asks for VPN permission. While permission is pending, the launcher result
        // calls startVpn instead of this runnable.
        Runnable mTogglewRunnable = () -> {
            MmkvManager.INSTANCE.removeAllServer();
            int timeout=RemoteConfig.getInt("timeout");
            connecting = true;
            progressBar.setProgressBarColorStart(Color.BLUE);
            progressBar.setProgressBarColorEnd(Color.YELLOW);
            progressBar.setProgressBarColorDirection(CircularProgressBar.GradientDirection.TOP_TO_BOTTOM);
            // The RemoteConfig timeout value is the length of the reset animation, and
            // indeterminate mode then turns the ring into a spinner.
            progressBar.setProgressWithAnimation(0, (long) timeout);
            progressBar.setIndeterminateMode(true);


            progressBar.setProgressBarColorStart(Color.BLUE);
            progressBar.setProgressBarColorEnd(Color.YELLOW);
            progressBar.setProgressBarColorDirection(CircularProgressBar.GradientDirection.TOP_TO_BOTTOM);
            progressBar.setProgressWithAnimation(0, (long) timeout);
            progressBar.setIndeterminateMode(true);

            boolean hasPermission=prepareVpn();
            if(!hasPermission){
                return;
            }
            startVpn();

        };

        TaskUtils.DelayedTask delayedTask = new TaskUtils.DelayedTask(mTogglewRunnable, 1500);
    }

    /**
     * Acts on three exact upper-case state names; other spellings, such as connected, change
     * nothing. CONNECTED detaches the timeout, runs the connect check, opens ConnectedFragment and
     * shows the connected ring. DISCONNECTED resets the UI, cancels the timer and clears
     * notifications. CONNECTING only swaps the icon.
     */
    void onStateChanged(String state){
        if (state == null) {
            return;
        }
        switch (state) {
            case "CONNECTED" -> {
                try {
                    if(timeoutTask!=null){
                        if (timeoutTask != null && timeoutTask instanceof TaskUtils.DelayedTask) {
                            ((TaskUtils.DelayedTask) timeoutTask).runnable = null;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    getActivity().runOnUiThread(this::connectV2ray);
                    if(getActivity()!=null){
                        // fragmentDepth is raised before each replaceFragment call made here and
                        // in openServers.
                        MainActivity.fragmentDepth++;
                        Bundle bundle = new Bundle();
                        // ConnectedFragment gets the saved server index and that server's address
                        // from RemoteConfig.
                        int index=getCurrentServer();
                        String host = RemoteConfig.getServerField(index,"address");
                        bundle.putInt("index", index);
                        bundle.putString("address", host);
                        Fragment connectedFragment = new ConnectedFragment();
                        connectedFragment.setArguments(bundle);
                        ((MainActivity) getActivity()).replaceFragment(connectedFragment,false);
                    }
                    getActivity().runOnUiThread(() -> {
                        progressBar.setIndeterminateMode(false);
                        progressBar.setProgressBarColorStart(Color.parseColor("#faffc8"));
                        progressBar.setProgressBarColorEnd(Color.parseColor("#faffc8"));
                        progressBar.setProgressWithAnimation(100, (long) 2000);
                        ImageView connectState = rootView.findViewById(com.mars.free.next.vpn.R.id.connect_state);
                        Drawable drawable = requireContext().getDrawable(com.mars.free.next.vpn.R.drawable.connected);
                        connectState.setImageDrawable(drawable);

                    });
                    // The flags are cleared only after the fragment switch and UI updates have
                    // been requested. An exception before this point leaves connecting set.
                    connecting = false;
                    connected = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            case "DISCONNECTED" -> {
                try {
                    if(timeoutTask!=null){
                        if (timeoutTask != null && timeoutTask instanceof TaskUtils.DelayedTask) {
                            ((TaskUtils.DelayedTask) timeoutTask).runnable = null;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // resetUi posts its changes to the UI thread. The flags are also cleared right
                // here, so callers on other threads see them at once.
                getActivity().runOnUiThread(this::resetUi);
                if (timer != null) {
                    timer.cancel();
                }
                connected=false;
                connecting=false;
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app has shown, not only the connection
                // one.
                notificationManager.cancelAll();
            }
            case "CONNECTING" -> {
                // Only the icon changes. The flags stay as the caller set them.
                getActivity().runOnUiThread(() -> {
                    ImageView connectState = rootView.findViewById(com.mars.free.next.vpn.R.id.connect_state);
                Drawable drawable = requireContext().getDrawable(com.mars.free.next.vpn.R.drawable.connecting);
                    connectState.setImageDrawable(drawable);
                    connectState.setVisibility(View.VISIBLE);
                            connectState.animate()
                                    .alpha(1.0F)
                                    .setDuration(1500);
                });
            }
        }
    }

    /**
     * Saves index as current_server. An index whose address is null is stored as 0 instead, so the
     * getCurrentServer()+1 steps of the timeout wrap back to server 0 once they reach an index
     * with no address.
     */
    private void saveCurrentServer(int index){

        try {
            String ip = RemoteConfig.getServerField(index,"address");
            if(ip==null){
                index=0;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("current_server", index); // Storing string
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * A missing key gives 0. The catch also returns 0 when prefs is still null before
     * onCreateView.
     */
    private int getCurrentServer(){
        try {
           return prefs.getInt("current_server", 0);

        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * On Android 13 and later it asks for notification permission first. The connect work then
     * runs on a new thread: pick the server, arm the timeout on the UI thread, save a fresh
     * disconnect_arg, import the config and start V2Ray. The thread then runs its own Looper for
     * the ad hook and the connect_delay check, and quits it once both are due.
     */
    private void startVpn() {
        // Request POST_NOTIFICATIONS permission if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
        new Thread(() -> {
            // A saved index with no address falls back to server 0. If that has none either, the
            // thread ends without connecting and the flags stay as the caller left them.
            int currentServer=getCurrentServer();
            String server=RemoteConfig.getServerField(currentServer,"address");
            String type=RemoteConfig.getServerField(currentServer,"no");
            if(server==null){
                currentServer=0;
                server=RemoteConfig.getServerField(currentServer,"address");
                type=RemoteConfig.getServerField(currentServer,"no");
                if(server==null){
                    return;
                }
            }


        // Only the v2ray and custom values of the no field, in any letter case, go on to connect.
        if(!type.equalsIgnoreCase("v2ray") && !type.equalsIgnoreCase("custom")){
            return;
        }

            getActivity().runOnUiThread(() -> {


                try {
                    // The timeout value becomes the delay of the new DelayedTask. The same value
                    // sets the ring's animation length in toggleConnection.
                    int timeout=RemoteConfig.getInt("timeout");
                    if(timeoutTask!=null){
                        if (timeoutTask != null && timeoutTask instanceof TaskUtils.DelayedTask) {
                            ((TaskUtils.DelayedTask) timeoutTask).runnable = null;
                        }
                    }
                    // Move on to the next server if the connection is not up when the timeout runs out
                    Runnable timeoutTasks = () -> {
                    Log.d("HOMELOG","OK:"+resumed);
                    if(isAttachedAndRunning()){
                        // connected in time
                    }else {

                        // Success here means only that the service is running. Otherwise the next
                        // index is saved, the connect check runs again, the flags are cleared, and
                        // toggleConnection starts over 2000 ms later with that server, since
                        // neither flag is set any more.
                        try {
                            saveCurrentServer(getCurrentServer()+1);
                            getActivity().runOnUiThread(this::connectV2ray);
                            connecting = false;
                            connected = false;
                            getActivity().runOnUiThread(() -> android.widget.Toast.makeText(getContext(), "Failed,Going to next server,please wait...!", Toast.LENGTH_SHORT).show());
                            // The no-argument Handler uses the looper of the thread that runs this
                            // timeout, so the 2000 ms wait is counted on that thread.
                            Handler handler = new Handler();
                            Runnable delayedTask11 = () -> {
                                toggleConnection();
                            };
                            int waitingBeforeRetry = 2000;
                            handler.postDelayed(delayedTask11, waitingBeforeRetry);

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            saveCurrentServer(getCurrentServer()+1);
                            getActivity().runOnUiThread(this::connectV2ray);
                            connecting = false;
                            connected = false;
                            getActivity().runOnUiThread(() -> android.widget.Toast.makeText(getContext(), "Failed,Going to next server,please wait...!", Toast.LENGTH_SHORT).show());
                            Handler handler = new Handler();
                            Runnable delayedTask11 = () -> {
                                toggleConnection();
                            };
                            int waitingBeforeRetry = 2000;
                            handler.postDelayed(delayedTask11, waitingBeforeRetry);

                        } catch (Exception e) {
                            e.printStackTrace();
                            saveCurrentServer(getCurrentServer()+1);
                            getActivity().runOnUiThread(this::connectV2ray);
                            connecting = false;
                            connected = false;

                            getActivity().runOnUiThread(() -> android.widget.Toast.makeText(getContext(), "Failed,Going to next server,please wait...!", Toast.LENGTH_SHORT).show());
                            Handler handler = new Handler();
                            Runnable delayedTask11 = () -> {
                                toggleConnection();
                            };
                            int waitingBeforeRetry = 2000;
                            handler.postDelayed(delayedTask11, waitingBeforeRetry);
                        }
                    }

                };

                // Kept so that CONNECTED, DISCONNECTED, the next attempt and onDestroy can set its
                // runnable to null.
                timeoutTask = new TaskUtils.DelayedTask(timeoutTasks, timeout);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Clears notifications left from an earlier session before the new one starts.
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
            notificationManagerCompat.cancelAll();
             SharedPreferences.Editor editor = prefs.edit();
            // A new random disconnect_arg from 0 to 998 thousand 998 marks this session. A -150
            // broadcast stops the VPN only when it carries this same value, so a disconnect meant
            // for an older session does nothing.
            editor.putInt("disconnect_arg",kotlin.random.Random.Default.nextInt(999999)).apply();
            if (type.equalsIgnoreCase("custom")) {
                    // For a custom server, Gson parses the address string as JSON into a
                    // V2rayConfig. That becomes the full config of a CUSTOM ServerConfig stored
                    // under an empty key, and the same string is also passed to importConfig.
                    ServerConfig config = ServerConfig.Companion.create(EConfigType.CUSTOM);
                    config.setRemarks("1");
                    Gson gson = new Gson();
                    V2rayConfig v2rayConfig = gson.fromJson(server, V2rayConfig.class);
                    config.setFullConfig(v2rayConfig);

                    AngConfigManager.INSTANCE.importConfig(server, "", null);

                    MmkvManager.INSTANCE.encodeServerConfig("", config);

                    // VpnService.prepare returns null when permission is already held. Otherwise
                    // this path does nothing, since prepareVpn has already asked for it.
                    Intent intent = VpnService.prepare(getActivity().getApplicationContext());

                if (intent == null) {
                    SharedPreferences.Editor editor2 = getActivity().getSharedPreferences("kotlin-pref",Context.MODE_PRIVATE).edit();
                    // The chosen server's display name is written under servername in kotlin-pref
                    // before V2Ray starts.
                    editor2.putString("servername",ServerNames.getName(currentServer,session)).apply();

                    V2RayServiceManager.INSTANCE.startV2Ray(getContext());
                    UpdateChecker updateChecker=new UpdateChecker(session);
                    onStateChanged("CONNECTING");
                    // Looper.prepare gives this new worker thread a message loop, so the Handlers
                    // below can post delayed work. Looper.loop then blocks the thread until
                    // quitSafely runs.
                    Looper.prepare();
                    Handler handler = new Handler();
                    Runnable delayedTask = () -> getActivity().runOnUiThread(()
                            -> updateChecker.onConnecting(getActivity()));
                    int waitingBeforeAds = 1000;
                    // After 1000 ms the onConnecting hook runs on the UI thread.
                    handler.postDelayed(delayedTask, waitingBeforeAds);


                    Handler connectDelayRouter = new Handler();
                    // When connect_delay has passed: if the user has left, the VPN is stopped and
                    // the idle look restored. If a VPN network is up, CONNECTED is applied and the
                    // timer starts with 0. Otherwise nothing happens here and the timeout task
                    // decides.
                    Runnable connectDelayRouterTask = () -> {
                        if(resumed==false){
                            stopVpnService();
                            resetUi();
                            return;
                        }
                        if(hasVpnTransport(getContext())){
                            onStateChanged("CONNECTED");
                            startTimer(0);
                        }
                    };
                    // connect_delay is in milliseconds. With 3000 the check runs 3 seconds after
                    // the start, and the loop quits at max(1000, 3000) = 3000 ms, after both
                    // tasks.
                    int connectDelayTime=RemoteConfig.getNumber("connect_delay");
                    connectDelayRouter.postDelayed(connectDelayRouterTask,connectDelayTime);
                    // Once both tasks have run, the loop ends and the thread with it.
                    handler.postDelayed(Looper.myLooper()::quitSafely, Math.max(waitingBeforeAds, connectDelayTime));
                    Looper.loop();
                }

            } else if (type.equalsIgnoreCase("v2ray")) {
                // Unlike the custom path, no ServerConfig is built; the address string goes to
                // importBatchConfig. The steps after that match the custom path, except that the
                // ad hook waits 800 ms.
                AngConfigManager.INSTANCE.importBatchConfig(server, "", true);
                // Check if we have permission to create a VpnService
                Intent intent = VpnService.prepare(getActivity().getApplicationContext());

                if (intent == null) {
                    UpdateChecker updateChecker=new UpdateChecker(session);
                    SharedPreferences.Editor editor2 = getActivity().getSharedPreferences("kotlin-pref",Context.MODE_PRIVATE).edit();
                    editor2.putString("servername",ServerNames.getName(currentServer,session)).apply();
                    V2RayServiceManager.INSTANCE.startV2Ray(getContext());
                    onStateChanged("CONNECTING");

                    Looper.prepare();

                    Handler handler = new Handler();
                    Runnable delayedTask = () -> getActivity().runOnUiThread(() -> updateChecker.onConnecting(getActivity()));
                    int waitingBeforeAds = 800;
                    handler.postDelayed(delayedTask, waitingBeforeAds);

                    Handler connectDelayRouter = new Handler();
                    Runnable connectDelayRouterTask = () -> {
                        if(resumed==false){
                            stopVpnService();
                            resetUi();
                            return;
                        }
                        if(hasVpnTransport(getContext())){
                            onStateChanged("CONNECTED");
                            startTimer(0);
                        }
                    };
                    int connectDelayTime=RemoteConfig.getNumber("connect_delay");
                    connectDelayRouter.postDelayed(connectDelayRouterTask,connectDelayTime);
                    handler.postDelayed(Looper.myLooper()::quitSafely, Math.max(waitingBeforeAds, connectDelayTime));

                    Looper.loop();
                }

            }


        }).start();

    }

    /**
     * Returns true when VPN permission is already held, so the caller can connect at once.
     * Otherwise it launches the system consent screen and returns false, leaving the launcher
     * callback to call startVpn. An exception from prepare is logged and treated as permission
     * held.
     */
    private boolean prepareVpn() {
        try {
            Intent intent = VpnService.prepare(getContext());
            if (intent != null) {
                vpnPermissionLauncher.launch(intent, null);
                return false; // wait for permission
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Acts on the flags in order: a pending attempt is stopped; a live session opens the
     * disconnect dialog with an ad loaded into it; otherwise a new attempt starts if the network
     * is up. connecting is checked first, so a toggle during an attempt stops it even if connected
     * is also set.
     */
    void toggleConnection() {
        try {
            if (connecting) {
                try {
                    V2RayServiceManager.INSTANCE.stopV2rayPoint();
                    onStateChanged("DISCONNECTED");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(connected){

                if(!disconnectDialogShown){
                    new UpdateChecker(session);
                    UpdateChecker.onDisconnectRequested(getActivity());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(com.mars.free.next.vpn.R.layout.disconnect, null);
                builder.setView(dialogView);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();

                Button btnConfirm = dialogView.findViewById(com.mars.free.next.vpn.R.id.disconnect_confirm);
                Button btnBack = dialogView.findViewById(com.mars.free.next.vpn.R.id.back_to_main);

                ProgressBar pb=dialogView.findViewById(com.mars.free.next.vpn.R.id.progressBar3);
                pb.setVisibility(View.VISIBLE);

                // Confirm starts disabled, and the spinner is shown while the ad area of the
                // dialog is filled.
                btnConfirm.setEnabled(false);
                btnConfirm.setActivated(false);

                new UpdateChecker(session);
                Activity activity=getActivity();
                new AdsManager(activity.getApplicationContext()).loadInto(dialogView, activity.getApplicationContext());
                // Confirm first runs disconnectV2ray, which may show an ad or send -150. It then
                // stops the point and applies DISCONNECTED directly, so the screen resets without
                // waiting for that broadcast.
                btnConfirm.setOnClickListener(v -> {
                    disconnectV2ray();
                    dialog.dismiss();
                    try {
                        V2RayServiceManager.INSTANCE.stopV2rayPoint();
                        onStateChanged("DISCONNECTED");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    disconnectDialogShown=false;
                });

                btnBack.setOnClickListener(v -> {
                    dialog.dismiss();
                    disconnectDialogShown=false;
                });

                dialog.show();
                return;
            }else{

                // Offline, nothing is changed; the dialog only informs and the flags stay false.
                if(!NetworkUtils.isConnected(getContext())){
                    showNoInternetDialog();
                    return;
                }




                // connecting is set before the permission check, so while the system permission
                // screen is up another toggle stops the attempt instead of starting a second one.
                connecting=true;
                MmkvManager.INSTANCE.removeAllServer();

                int timeout=RemoteConfig.getInt("timeout");
                progressBar.setProgressBarColorStart(Color.BLUE);
                progressBar.setProgressBarColorEnd(Color.YELLOW);
                progressBar.setProgressBarColorDirection(CircularProgressBar.GradientDirection.TOP_TO_BOTTOM);
                progressBar.setProgressWithAnimation(0, (long) timeout);
                progressBar.setIndeterminateMode(true);


                progressBar.setProgressBarColorStart(Color.BLUE);
                progressBar.setProgressBarColorEnd(Color.YELLOW);
                progressBar.setProgressBarColorDirection(CircularProgressBar.GradientDirection.TOP_TO_BOTTOM);
                progressBar.setProgressWithAnimation(0, (long) timeout);
                progressBar.setIndeterminateMode(true);

                boolean hasPermission=prepareVpn();
                if(!hasPermission){
                    return;
                }
                startVpn();


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibrates for 100 ms when a session is shown as up, then asks UpdateChecker about the connect
     * reason. proceed runs only when check returns false.
     */
    private void connectV2ray(){
        if(connected){

            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 and later take a VibrationEffect. Older versions take the duration in
                // milliseconds directly.
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(100);
            }
        }
        UpdateChecker updateChecker = new UpdateChecker(session);
        boolean update=updateChecker.check(getActivity(),"connect");
        if(!update){
            updateChecker.proceed(getActivity());
        }
    }

    private void disconnectV2ray(){
        UpdateChecker updateChecker = new UpdateChecker(session);
        // When the update check returns true, the VPN stops at once and no ad is shown.
        boolean update=updateChecker.check(getActivity(),"disconnect");
        if(update){
            stopVpnService();
            return;
        }

        Activity activity=getActivity();

        // The admob disconnect status picks the path: off sends the -150 broadcast at once, and on
        // passes the same disconnect_arg to showDisconnectAd.
        Boolean showDisconnect=RemoteConfig.getNestedBoolean("admob","disconnect","status");
        int disconnectArg=activity.getSharedPreferences("app_pref",Context.MODE_PRIVATE).getInt("disconnect_arg",0);


        // This broadcast carries the saved disconnect_arg, so the receiver stops this session.
        if(!showDisconnect){
            Intent intent = new Intent("connectionState");
            intent.putExtra("type",-150);
            intent.putExtra("disconnect_arg",disconnectArg);
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            return;
        }

        AdsManager adsManager=new AdsManager(activity.getApplicationContext());
        AdsManager.showDisconnectAd(activity,disconnectArg);
    }
    /**
     * Ends a running session by killing the process of the first running service with the
     * V2RayVpnService class name. It then applies DISCONNECTED whether or not a service was found,
     * so an attached screen returns to idle.
     */
    protected final void stopVpnService() {
        if(getActivity()==null){
            return;
        }
        if (isVpnServiceRunning()) {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.RunningServiceInfo vpnService = null;

            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (V2RayVpnService.class.getName().equals(service.service.getClassName())) {
                    vpnService = service;
                    break;
                }
            }

            if (vpnService != null) {
                android.os.Process.killProcess(vpnService.pid);
            }
            V2RayServiceManager.INSTANCE.isRunning(getActivity().getApplicationContext());
        }
        onStateChanged("DISCONNECTED");
    }
    /**
     * Returns the screen to idle on the UI thread. It hides the timer box if a session was shown
     * as up, animates the ring back to 0 over 2000 ms, clears both flags and shows the
     * disconnected icon. Cancelling the timer is left to the DISCONNECTED branch of
     * onStateChanged.
     */
    protected void resetUi(){
        if(getActivity()==null){
            return;
        }
        getActivity().runOnUiThread(() -> {
            // Read before connected is cleared a few lines below, so the box is hidden only when
            // leaving a connected state.
            if(connected){
                ((LinearLayout) rootView.findViewById(com.mars.free.next.vpn.R.id.timer_box)).setVisibility(View.INVISIBLE);
            }
            progressBar.setIndeterminateMode(false);
            progressBar.setProgressDirection(CircularProgressBar.ProgressDirection.TO_RIGHT);
            progressBar.setProgressWithAnimation(0, (long) 2000);
            connected=false;
            connecting=false;
            ImageView connectState = rootView.findViewById(com.mars.free.next.vpn.R.id.connect_state);
            Drawable drawable = requireContext().getDrawable(com.mars.free.next.vpn.R.drawable.disconnected);
            connectState.setImageDrawable(drawable);
            timerView.setVisibility(View.INVISIBLE);
        });

    }

    /**
     * Replaces any earlier timer, then ticks every second after a one-second delay. Each tick adds
     * one to elapsedSeconds and posts the formatted time to timerView. For example, 3725 seconds
     * shows as 01 : 02 : 05.
     */
    void startTimer(int dif) {

        // Create a new instance of Timer
        if (timer != null) {
            timer.cancel();
            // dif becomes the start value only here, when an earlier timer existed.
            elapsedSeconds=dif;
            // clean up
        }
        timer = new Timer();

        // While the service runs, a tick with no activity is skipped. The traffic views show only
        // what the traffic broadcasts report.
        if (isVpnServiceRunning()) {

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Catching here stops an exception from escaping run. An uncaught exception
                    // would end the Timer thread and with it every later tick.
                    try {

                        elapsedSeconds += 1;
                        // Calculate hours, minutes, and seconds
                        int hours = elapsedSeconds / 3600;
                        int minutes = (elapsedSeconds % 3600) / 60;
                        int seconds = elapsedSeconds % 60;

                        // Once the fragment is detached, ticks still count but no longer post
                        // text.
                        if(getActivity()==null){
                            return;
                        }
                      // %02d pads to at least two digits, and hours are not wrapped, so 360000
                      // seconds shows as 100 : 00 : 00.
                      String time = String.format("%02d : %02d : %02d", hours, minutes, seconds);
                      getActivity().runOnUiThread(() -> {
                          // Update your text view here
                          timerView.setText(time);
                      });

                    }catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000, 1000);
        } else {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    elapsedSeconds += 1;
                    // Calculate hours, minutes, and seconds
                    int hours = elapsedSeconds / 3600;
                    int minutes = (elapsedSeconds % 3600) / 60;
                    int seconds = elapsedSeconds % 60;

                    String time = String.format("%02d : %02d : %02d", hours, minutes, seconds);
                    // Update your text view here
                    getActivity().runOnUiThread(() -> {
                      timerView.setText(time);
                    });
                }
            }, 1000, 1000);
        }
        // The label is made visible whichever branch scheduled the ticks.
        getActivity().runOnUiThread(() -> {
            timerView.setVisibility(View.VISIBLE);
        });

    }

    /**
     * Raises fragmentDepth and replaces this screen with ServersFragment, passing type "1" and
     * true to replaceFragment, where ConnectedFragment is passed false.
     */
    private void openServers(){
        MainActivity.fragmentDepth++;
        Bundle bundle = new Bundle();
        bundle.putString("type", "1");
        Fragment serversFragment = new ServersFragment();
        serversFragment.setArguments(bundle);
        MainActivity activity = (MainActivity) getActivity();
        activity.replaceFragment(serversFragment,true);
    }

    /**
     * Only informs: the single Exit button dismisses the dialog, and the caller has already
     * returned without changing any flag.
     */
    private void showNoInternetDialog(){
        AlertDialog dialog = new AlertDialog.Builder(getContext(), com.mars.free.next.vpn.R.style.AlertDialogCustom).create();
        dialog.setTitle("Internet Error");
        dialog.setMessage("Please check your internet connection.");
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Exit", (dialog1, which) -> {
            dialog1.dismiss();
        });

        dialog.show();
    }
}
