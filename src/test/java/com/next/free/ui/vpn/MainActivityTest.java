/*
 * Checks the navigation drawer of MainActivity. Each menu item either pushes a fragment over home,
 * which back pops again, or starts an outside activity. Every test starts from home with the
 * served config loaded and three seconds of looper time. Each reads the top fragment from the
 * fragment manager.
 */
package com.next.free.ui.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.mars.free.next.vpn.R;
import com.next.free.AppTestBase;
import com.next.free.ui.vpn.apps.AppUsingVpnFragment;
import com.next.free.ui.vpn.faq.FaqFragment;
import com.next.free.ui.vpn.servers.ServersFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openMain() throws Exception {
        load(config());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets delayed work posted during start-up run before the test acts.
        idleFor(3000);
    }

    /**
     * Invokes the drawer item as a tap would, then idles one second so the fragment transaction
     * completes.
     */
    private void pick(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idleFor(1000);
    }

    private <T extends Fragment> T shown(Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one on top. It must have the
        // expected type and be visible.
        Fragment top = fragments.get(fragments.size() - 1);
        assertEquals(type, top.getClass());
        assertTrue(top.isVisible());
        return type.cast(top);
    }

    /**
     * After back, the depth counter must be 0 and no fragment of the given type may remain, so it
     * was popped rather than just hidden.
     */
    private void backReturnsHome(Class<? extends Fragment> type) {
        activity.onBackPressed();
        idleFor(1000);
        assertEquals(0, MainActivity.fragmentDepth);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(type.isInstance(fragment));
        }
    }

    private static List<String> items(View root, int listId) {
        ListAdapter adapter = ((ListView) root.findViewById(listId)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    @Test
    public void appsUsingVpnListsInstalledAppsAndBackReturnsHome() {
        // Installs a package with a fixed label so the list has a known row to look for, whatever
        // else is installed.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Example Notes";
        shadowOf(activity.getPackageManager()).installPackage(notes);
        pick(R.id.app_using_vpn);
        View root = shown(AppUsingVpnFragment.class).requireView();
        assertTrue(items(root, R.id.apps_list).contains("Example Notes"));
        backReturnsHome(AppUsingVpnFragment.class);
    }

    @Test
    public void faqShowsQuestionsAndBackReturnsHome() {
        pick(R.id.faq);
        View root = shown(FaqFragment.class).requireView();
        ArrayList<View> found = new ArrayList<>();
        // Searches by the first question's text and expects exactly one matching view, shown on
        // screen.
        root.findViewsWithText(found, activity.getString(R.string.faq_q1), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertTrue(found.get(0).isShown());
        backReturnsHome(FaqFragment.class);
    }

    @Test
    public void serversListsConfigServersAndBackReturnsHome() {
        pick(R.id.servers);
        View root = shown(ServersFragment.class).requireView();
        // The names and their order come from the servers array of the served config, which
        // ServersFragment reads by index.
        assertEquals(List.of("Germany", "France", "Netherlands"), items(root, R.id.servers_list));
        backReturnsHome(ServersFragment.class);
    }

    @Test
    public void configurationChangeKeepsTheServerListOverOneHome() {
        pick(R.id.servers);
        // Recreating restores the fragment back stack. The final size check of 1 proves home was
        // not added a second time.
        activity = controller.recreate().get();
        idleFor(1000);
        View root = shown(ServersFragment.class).requireView();
        assertEquals(List.of("Germany", "France", "Netherlands"), items(root, R.id.servers_list));
        backReturnsHome(ServersFragment.class);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void shareSendsPlayLinkThroughChooser() {
        pick(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent as EXTRA_INTENT. Its text must carry the
        // recommendation and the app's Play Store web link.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Let me recommend you this application"));
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.mars.free.next.vpn"));
    }

    @Test
    public void helpOpensTermsLink() {
        pick(R.id.help);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The help item opens the terms link from the loaded config.
        assertEquals(Uri.parse("https://example.com/terms"), view.getData());
    }

    @Test
    public void backOnHomeMovesTaskToBack() {
        activity.onBackPressed();
        idleFor(1000);
        // On home, back sends the task to the background instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        assertEquals(0, MainActivity.fragmentDepth);
    }
}
