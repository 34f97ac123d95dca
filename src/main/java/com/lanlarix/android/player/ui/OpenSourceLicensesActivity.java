/*
 * Builds its view in code: the licences string in a TextView padded on every side, placed inside a
 * ScrollView so long text can scroll.
 */
package com.lanlarix.android.player.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;

/** Shows the licences of the software the app uses. */
public class OpenSourceLicensesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((LanlaRixPlayerApplication) getApplication()).applyThemeToActivity(this, null);
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_licenses);
        // Converts 16dp to pixels; at density 2.0 this gives 32, with the int cast dropping any
        // fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.licenses_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
