/*
 * Checks that the web page activity loads the url extra from its intent into its WebView with
 * JavaScript on, and that offline it loads nothing and shows an alert instead. Each test gets a
 * fresh controller from the field, built with the topchart address but not yet created.
 */
package com.garvadex.looktung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebviewSocialActivityTest {
    /**
     * Initialised per test instance and not yet set up, so a test can change connectivity on the
     * uncreated activity first.
     */
    private final ActivityController<WebviewSocialActivity> controller = Robolectric.buildActivity(
            WebviewSocialActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), WebviewSocialActivity.class)
                    .putExtra("url", ApplicationManager.station_topchart));

    @Test
    public void loadsTheUrlWithJavaScript() {
        WebView wvSocial = controller.setup().get().findViewById(R.id.wvSocial);
        assertEquals(ApplicationManager.station_topchart, shadowOf(wvSocial).getLastLoadedUrl());
        assertTrue(wvSocial.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void offlineShowsNoConnectionInstead() {
        ConnectivityManager connectivity =
                (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before setup, so the offline state is already in place when the activity is created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebView wvSocial = controller.setup().get().findViewById(R.id.wvSocial);
        // Null here means loadUrl was never called on the WebView.
        assertNull(shadowOf(wvSocial).getLastLoadedUrl());
        assertEquals("No internet Connection",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
