/*
 * Launches the app as the device would, by resolving the package's launch intent to its activity
 * class. It then prints the URL bar, the loaded URL, the tab count, each toolbar button's shown
 * and enabled state, and any hint text. It asserts nothing.
 */
package com.ralbetro.privatebrowser;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralbetro.privatebrowser.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric plays the device, creates the application the manifest
 * names, and this starts the manifest's launcher activity and prints what its screen holds.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Device {
    /**
     * These are looked up by resource name with getIdentifier, so a renamed id yields 0 and
     * findViewById returns null.
     */
    private static final String[] BUTTONS = {"toolbar_go", "toolbar_back", "toolbar_forward", "toolbar_refresh", "toolbar_menu", "toolbar_tabs"};

    @Test
    public void launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast to MainActivity below requires the launcher activity to be MainActivity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity main = (MainActivity) Robolectric.buildActivity(type, launcher).setup().get();
        idle(1000);

        System.out.println("== " + app.getClass().getSimpleName() + " started " + type.getSimpleName());
        System.out.println("URL bar:     \"" + main.getUrlBar().getText() + "\"");
        System.out.println("tab loaded:  " + shadowOf(main.getCurrentTab().getWebView()).getLastLoadedUrl());
        System.out.println("open tabs:   " + app.getTabs().size());
        for (String name : BUTTONS) {
            View button = main.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
            System.out.println(String.format("%-16s %s, %s", name, button.isShown() ? "shown" : "hidden",
                    button.isEnabled() ? "enabled" : "disabled"));
        }
        // The hint line is printed only if some popup was shown.
        if (shadowOf(app).getLatestPopupWindow() != null) {
            System.out.println("hint:        " + ((TextView) shadowOf(app).getLatestPopupWindow().getContentView()).getText());
        }
    }
}
