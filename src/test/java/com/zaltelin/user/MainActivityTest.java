package com.zaltelin.user;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: README's start command runs this test and reads what it prints. */
    @Test
    public void startShowsTheWebAppAndThePermissionDialog() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        Bridge bridge = activity.getBridge();
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("WebView URL: " + url);
        System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "none"));
        for (String plugin : new String[] {"StepCounter", "SplashScreen"}) {
            System.out.println("Plugin " + plugin + ": " + (bridge.getPlugin(plugin) != null ? "held" : "missing"));
        }
        assertEquals(bridge.getAppUrl(), url);
        assertNotNull(bridge.getPlugin("StepCounter"));
        assertNotNull(bridge.getPlugin("SplashScreen"));
        assertTrue(dialog.isShowing());
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }
}
