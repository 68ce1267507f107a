/*
 * Checks what MainActivity does on first start: it runs under App, loads the site root into a web
 * view inside the R.id.web container, keeps the error view hidden, and asks for any runtime
 * permissions it lacks.
 */
package com.brinelia;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brinelia.suite.IWebView;
import com.brinelia.util.Urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensHomeAndAsksForMissingPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof App);
        // The web view is reached as the first child of the LinearLayout with id web.
        WebView web = (WebView) ((LinearLayout) activity.findViewById(R.id.web)).getChildAt(0);
        assertEquals(Urls.host, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith("_v1" + IWebView.Android_UA));
        assertEquals(View.GONE, activity.findViewById(R.id.webview_error).getVisibility());
        // With nothing granted, all four permissions are requested in one call, location first.
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startAsksNothingWhenPermissionsAreHeld() {
        // Permissions are granted before the activity is built, so its startup check already sees
        // them and requests nothing.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(ACCESS_FINE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
