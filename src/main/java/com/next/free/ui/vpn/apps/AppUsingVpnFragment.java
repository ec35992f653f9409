/*
 * Builds a plain text list of the labels of the installed applications when the view is created.
 * The list is filled once and is not refreshed while the fragment stays shown.
 */
package com.next.free.ui.vpn.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mars.free.next.vpn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps that the VPN carries, which is every installed app, by name.
 */
public class AppUsingVpnFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.apps, container, false);
        PackageManager packageManager = requireContext().getPackageManager();
        List<String> names = new ArrayList<>();
        // Flags 0 ask for no extra package data. Duplicate labels stay as separate rows, in the
        // order the package manager returns them.
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            names.add(info.loadLabel(packageManager).toString());
        }
        ListView list = rootView.findViewById(R.id.apps_list);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        return rootView;
    }
}
