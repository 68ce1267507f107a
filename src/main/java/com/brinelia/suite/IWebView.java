/*
 * The contract activities use to drive a web view without knowing its class. It covers navigation,
 * teardown, init wiring of the host and views, file-chooser results, refresh control and host
 * lookups. BaseWebView implements it by extending WebView, so WebView's own methods with matching
 * signatures satisfy many entries.
 */
package com.brinelia.suite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public interface IWebView  {

    /**
     * Request code used to start the file chooser and matched in onActivityResult.
     */
    final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    /**
     * Appended to the user agent after the "_v" version suffix.
     */
    final static String Android_UA = "_[brinelia-Android]";

    void removeAllViews() ;
    boolean canGoBack() ;
    void goBack() ;

    void loadUrl(String url);
    void destroy();
    void reload();

    void onActivityResult(int requestCode, int resultCode, Intent intent);
    /**
     * context is expected to be an Activity or Fragment; BaseWebView resolves it through
     * getActivity.
     */
    void init(final Object context, View webviewError, SwipeRefreshLayout swipeRefreshLayout, ProgressBar progress);


    void setSwipeRefreshEnable(boolean enable);

    void scrollTo(int x, int y) ;
    Activity getActivity() ;
    Context getViewContext() ;
    public void setBarElevation(float elevation);

}
