package com.next.free.ui.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mars.free.next.vpn.R;
import com.next.free.util.RemoteConfig;

/**
 * The privacy notice shown on the first open, with the terms link; accepting opens the main screen.
 */
public class Privacy extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);
        TextView link = findViewById(R.id.privacy_link);
        link.setText(RemoteConfig.getString("term_of_services_link"));
        findViewById(R.id.privacy_accept).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
