package com.lanlarix.android.player.config.model;

import android.content.Context;

import com.google.gson.Gson;
import com.lanlarix.android.player.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * The tab configuration bundled with the app (res/raw/tab_config.json): for each channel (artist
 * id) its tabs in display order. A channel without an entry uses the built-in tabs.
 */
public class TabConfig {
    private Map<String, List<Tab>> channels;

    /**
     * Null when the artist has no configured tabs.
     */
    public List<Tab> getTabs(int artistId) {
        return channels != null ? channels.get(String.valueOf(artistId)) : null;
    }

    /**
     * Parses the bundled configuration; an unreadable or missing one gives an empty config.
     */
    public static TabConfig load(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.tab_config)) {
            TabConfig config = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), TabConfig.class);
            if (config != null) {
                return config;
            }
        } catch (Exception e) {
            // falls through to the empty config
        }
        return new TabConfig();
    }
}
