package com.lanlarix.android.player;

import android.view.WindowManagerGlobal;

import org.junit.rules.ExternalResource;

/**
 * Closes every window that a test left open. Background work that the app finishes after the test then lays out no
 * view: Robolectric would run such a frame at the next test's start, before that test's application exists.
 */
public class ClosesWindows extends ExternalResource {
    @Override
    protected void after() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
    }
}
