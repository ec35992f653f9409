package com.next.free.ui.vpn.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mars.free.next.vpn.R;

/**
 * The app's frequently asked questions, as its layout shows them.
 */
public class FaqFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.faq, container, false);
    }
}
