/*
 * Bridge whose methods page JavaScript calls. It records privacy consent and starts push, stores
 * the user id as the push alias, and asks open screens to close by broadcast. Every stored value
 * goes to the private user preferences file of the web view's context.
 */
package com.brinelia.suite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

import com.brinelia.App;
import com.brinelia.util.BaseInfo;

public class JsInterface {

    private final BaseWebView webView;

    public JsInterface(BaseWebView webView) {
        this.webView = webView;
    }

    private SharedPreferences user() {
        return webView.getViewContext().getSharedPreferences(BaseInfo.SharedPreferencesUser, Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void agreePrivacy() {
        // apply() updates the in-memory preferences at once, so the consent can already be read
        // when initJPush runs right after.
        user().edit().putBoolean(BaseInfo.sp_privacy_agree, true).apply();
        ((App) webView.getViewContext().getApplicationContext()).initJPush();
    }

    @JavascriptInterface
    public void setAlias(String uid) {
        user().edit().putString(BaseInfo.sp_uid, uid).apply();
        JPushInterface.setAlias(webView.getViewContext(), 0, uid);
    }

    @JavascriptInterface
    public void closeWindow() {
        webView.getViewContext().sendBroadcast(new Intent(BaseInfo.action_finish_activity));
    }
}
