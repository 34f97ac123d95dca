package com.lanlarix.android.player.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.lanlarix.android.player.R;

import unnamed.SubscribeFragment;
import unnamed.ThemedActivity;

/**
 * Hosts the SubscribeFragment: a channel's bundles for sale or one bundle's plans, and the Play
 * purchase started from them. The fragment reads its arguments from this activity's intent.
 */
public class SubscribeActivity extends ThemedActivity {

    public SubscribeActivity() {
        mRootLayoutId = R.layout.activity_subscribe;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.dialog_subscribe, new SubscribeFragment())
                    .commit();
        }
    }

    @Override
    protected void setActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.iap_subscribe_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
