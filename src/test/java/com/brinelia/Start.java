/*
 * After a normal start, prints the application class, the loaded URL, the user agent and the
 * requested permissions, then the view tree under the content frame with each view's id name and a
 * hidden mark.
 */
package com.brinelia;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Starts the app in Robolectric as Android would (App, then MainActivity) and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) activity.webview;
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("url loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("user agent: " + web.getSettings().getUserAgentString());
        System.out.println("permissions asked: "
                + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // Recurses depth-first, indenting two spaces per level; views without a positive id, such
        // as NO_ID (-1), print only their class name, and a WebView is not descended into even
        // though it is a ViewGroup.
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
