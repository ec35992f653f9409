/*
 * Lists the configured server names and turns a tap into a server choice. The row position is
 * stored in app_pref as the current server index, the screen pops itself off the back stack, and a
 * broadcast asks the home screen to connect. Row positions equal config server indexes because
 * both come from the same index loop.
 */
package com.next.free.ui.vpn.servers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mars.free.next.vpn.R;
import com.next.free.ui.vpn.MainActivity;
import com.next.free.util.RemoteConfig;
import com.next.free.util.ServerNames;

import java.util.ArrayList;
import java.util.List;

/**
 * The config's servers by name. A pick becomes the current server, goes back home and asks the
 * home screen to connect (a "connectionState" broadcast of type 10).
 */
public class ServersFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.servers, container, false);
        RemoteConfig remoteConfig = new RemoteConfig();
        List<String> names = new ArrayList<>();
        // Counts servers by probing the address field until getServerField returns null past the
        // end. A server without an address also stops the loop, so servers after it are not
        // listed. For example, three servers give indexes 0, 1 and 2, and the loop stops at 3.
        for (int index = 0; RemoteConfig.getServerField(index, "address") != null; index++) {
            names.add(ServerNames.getName(index, remoteConfig));
        }
        ListView list = rootView.findViewById(R.id.servers_list);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Context context = requireContext();
            context.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit().putInt("current_server", position).apply();
            // Keeps MainActivity.fragmentDepth in step with the pop; the tests expect it to be 0
            // once back home.
            MainActivity.fragmentDepth--;
            requireActivity().getSupportFragmentManager().popBackStack();
            Intent intent = new Intent("connectionState");
            intent.putExtra("type", 10);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });
        return rootView;
    }
}
