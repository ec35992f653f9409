/*
 * Main screen that hosts a navigation drawer and a fragment container. onCreate forces the English
 * locale, registers a local "ads" receiver, wires drawer items to open fragments or external
 * intents, and adds HomeFragment only on a fresh start. Fragments are stacked through
 * replaceFragment, and the static fragmentDepth counter, raised by each drawer item that pushes a
 * fragment and lowered in onBackPressed, decides whether Back pops the stack or sends the task to
 * the background. onDestroy releases the ad loader and receiver and clears RemoteConfig.data
 * unless the activity is only being recreated.
 */
package com.next.free.ui.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.mars.free.next.vpn.R;
import com.next.free.ads.AdLoader;
import com.next.free.ads.UpdateChecker;
import com.next.free.ui.vpn.apps.AppUsingVpnFragment;
import com.next.free.ui.vpn.faq.FaqFragment;
import com.next.free.ui.vpn.home.HomeFragment;
import com.next.free.ui.vpn.servers.ServersFragment;
import com.next.free.util.RemoteConfig;

import io.tooldroid.dialog.ToolDroidDialog$101;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    public DrawerLayout drawerLayout;
    /**
     * Static, so it outlives activity instances; only a fresh onCreate resets it to 0.
     */
    public static int fragmentDepth = 0;

    /**
     * On an "ads" broadcast of type "show_reward" it builds an UpdateChecker from a new
     * RemoteConfig, then starts AdLoader.load with this activity on the UI thread; a missing
     * "type" extra throws and is printed.
     */
    private BroadcastReceiver adsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(intent.getStringExtra("type").equalsIgnoreCase("show_reward")) {
                    new UpdateChecker(new RemoteConfig());
                    runOnUiThread(() -> {
                        new AdLoader(activity.getApplicationContext()).load(activity);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Static handle set in onCreate and used there for the first home transaction.
     */
    private static FragmentManager fragmentManager;

    /**
     * Adds the fragment on top of the current one rather than replacing it, so earlier fragments
     * stay underneath. With isSecondRoot the whole back stack is popped first. Each call is one
     * back-stack entry named after this class, so one popBackStack undoes one call; the same slide
     * animations serve entering, exiting and popping.
     */
    public final void replaceFragment(Fragment fragment, boolean isSecondRoot) {
        FragmentManager fm = getSupportFragmentManager();
        if(isSecondRoot) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in, R.anim.slide_out);
        fragmentTransaction.add(R.id.nav_host_fragment, fragment, null);
        final String name = this.getClass().getName();
        fragmentTransaction.addToBackStack(name);
        fragmentTransaction.commit();
    }

    private AppBarConfiguration appBarConfiguration;

    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ToolDroidDialog$101(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(adsReceiver, new IntentFilter("ads"));
        // The English locale is applied before setContentView so the layout inflates with English
        // resources; setDefault also changes the process-wide default locale.
        Resources res = getApplicationContext().getResources();
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
        setContentView(R.layout.activity_user);
        fragmentManager = getSupportFragmentManager();

        NavigationView navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        Menu menu = navigationView.getMenu();
        MenuItem appUsingVpn = menu.findItem(R.id.app_using_vpn);
        MenuItem shareApp = menu.findItem(R.id.share);
        MenuItem help = menu.findItem(R.id.help);
        MenuItem servers = menu.findItem(R.id.servers);
        MenuItem faq = menu.findItem(R.id.faq);

        appUsingVpn.setOnMenuItemClickListener(menuItem -> {
            runOnUiThread(() -> {
                drawerLayout.closeDrawers();
                // Each drawer item that pushes a fragment raises the depth by one so onBackPressed
                // can pop it; share and help leave the app and keep the depth unchanged.
                fragmentDepth++;
                Fragment fragment = new AppUsingVpnFragment();
                replaceFragment(fragment, false);
            });
            return true;
        });

        servers.setOnMenuItemClickListener(menuItem -> {
            runOnUiThread(() -> {
                drawerLayout.closeDrawers();
                fragmentDepth++;
                Fragment fragment = new ServersFragment();
                Bundle bundle = new Bundle();
                // ServersFragment receives a "type" argument of "1" when opened from the drawer.
                bundle.putString("type", "1");
                fragment.setArguments(bundle);
                replaceFragment(fragment, false);
            });
            return true;
        });

        shareApp.setOnMenuItemClickListener(menuItem -> {
            runOnUiThread(() -> {
                drawerLayout.closeDrawers();
                RemoteConfig remoteConfig = new RemoteConfig();
                // The remote google_play value is appended as the store id in the shared link, and
                // a chooser lets the user pick the sharing app.
                String appId = remoteConfig.getString("google_play");
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody ="Let me recommend you this application\n";
                    shareBody+="https://play.google.com/store/apps/details?id="+appId;
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Choose .."));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            return true;
        });

        faq.setOnMenuItemClickListener(menuItem -> {
            runOnUiThread(() -> {
                drawerLayout.closeDrawers();
                fragmentDepth++;
                Fragment fragment = new FaqFragment();
                replaceFragment(fragment, false);
            });
            return true;
        });

        help.setOnMenuItemClickListener(menuItem -> {
            runOnUiThread(() -> {
                RemoteConfig remoteConfig = new RemoteConfig();
                // The remote term_of_services_link is opened in a view intent without the try and
                // catch that the share item has.
                String getLink = remoteConfig.getString("term_of_services_link");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getLink));
                startActivity(browserIntent);
            });
            return true;
        });



        // nav_home is the only top-level destination, and the drawer is the openable layout that
        // navigateUp can open.
        AppBarConfiguration.Builder builder = new
                AppBarConfiguration.Builder(R.id.nav_home);
        builder.setOpenableLayout(drawerLayout);
        appBarConfiguration = builder.build();
        Fragment fragment = new HomeFragment();
        FragmentManager fm = fragmentManager;
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // A recreated activity gets its fragments and back stack back; only a new one starts at home.
        if (savedInstanceState == null) {
            fragmentDepth = 0;
            fragmentTransaction.add(R.id.nav_host_fragment, fragment);
        }
        // Committed even when nothing was added, that is after a recreation restores the old
        // fragments.
        fragmentTransaction.commit();
        activity = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_info, menu);
        return true;
    }

    @Override
    public final boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Lets NavigationUI handle Up with the drawer configuration first and falls back to the
        // default only if it does not.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // With depth 3, Back pops one entry and leaves 2; at 0 the task goes to the background
        // instead of finishing the activity.
        if(fragmentDepth != 0) {
            fragmentDepth--;
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onDestroy() {
        try {
            drawerLayout = null;
            // A new AdLoader is created only to call destroy on it while the activity is torn
            // down.
            AdLoader adLoader = new AdLoader(getApplicationContext());
            adLoader.destroy();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(adsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared only when the activity really ends, so a rotation keeps the loaded config.
        if (!isChangingConfigurations()) {
            RemoteConfig.data = null;
        }
        finish();
        super.onDestroy();
    }

}
