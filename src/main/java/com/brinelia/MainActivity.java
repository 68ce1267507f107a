/*
 * Shows the home page (Urls.host) in a web view built by WebViewFactory. It places that view into
 * the shared webview_common layout and wires in the error view, the pull-to-refresh layout and the
 * progress bar. Back presses step through the page history before finishing the activity. Activity
 * results are forwarded to the web view so page file choosers get their picks. On creation it also
 * asks for any location, camera or storage permission not yet granted.
 */
package com.brinelia;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brinelia.suite.IWebView;
import com.brinelia.suite.WebViewFactory;
import com.brinelia.util.Urls;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {


    /**
     * Start page passed to loadUrl at the end of onCreate.
     */
    public String url = Urls.host;

    IWebView webview;
    View webviewerror;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Back with page history consumes the event. Back without history finishes the activity and
     * still returns false, leaving the event unconsumed. Every other key also returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.w("discuss", "key");
            if (webview.canGoBack()) {
                //返回上一页面
                webview.goBack();
                return true;
            } else {
                //退出程序
                finish();
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The web view is torn down before the activity's own teardown in super.onDestroy.
        webview.removeAllViews();
        webview.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The web view decides which request codes it handles. In BaseWebView only
        // FILECHOOSER_RESULTCODE_FOR_ANDROID_5 is acted on.
        webview.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_common);
        // newInstance returns an IWebView, which is cast to View on the next line. Whatever the
        // factory returns must therefore also be a View.
        webview = WebViewFactory.newInstance(this);
        LinearLayout layout = findViewById(R.id.web);
        layout.addView((View) webview, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webviewerror = findViewById(R.id.webview_error);
        webviewerror.setVisibility(View.GONE);
        ProgressBar progressBar = findViewById(R.id.loadprogress);
        setProgressBarIndeterminateVisibility(true);
        //swipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.main_srl);

        // init must come before the next two calls. In BaseWebView, both setSwipeRefreshEnable and
        // loadUrl use the swipe layout that init stores.
        webview.init(this, webviewerror, swipeRefreshLayout, progressBar);
        // With refresh disabled, BaseWebView.loadUrl sets canScroll to false. Reaching the top of
        // the page then never re-enables pull-to-refresh.
        webview.setSwipeRefreshEnable(false);
        webview.loadUrl(url);

        // Asks for dark status-bar icons. This call replaces the whole set of system UI flags on
        // the decor view.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        checkAndRequestPermission();
    }

    /**
     * Collects only the permissions still missing and requests them together with code 1024, the
     * same code BaseWebView uses. Example: if only camera is granted, location and both storage
     * permissions are requested. When nothing is missing, no request is made.
     */
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.CAMERA);
        }

        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (lackedPermission.size() != 0) {
            // 请求所缺少的权限
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1024);
        }
    }
}
