/*
 * Static helpers for web screens: creating the web view, reading the debuggable flag, opening a
 * URL in a new page screen, and setting action bar elevation.
 */
package com.brinelia.suite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.fragment.app.Fragment;

public class WebViewFactory {

    public static IWebView newInstance(Context context) {
        return new BaseWebView(context);
    }

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean openWindow(Context context, String url) {
        context.startActivity(new Intent(context, CommonWebActivity.class).putExtra("url", url));
        return true;
    }

    public static boolean canScroll(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static void setBarElevation(Object context, float elevation) {
        // A Fragment resolves to its host Activity; any other object must be an Activity, or the
        // cast fails.
        Activity activity = context instanceof Fragment ? ((Fragment) context).getActivity() : (Activity) context;
        activity.getActionBar().setElevation(elevation);
    }
}
