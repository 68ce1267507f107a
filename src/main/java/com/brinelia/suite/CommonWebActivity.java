/*
 * Shows one URL taken from its launching intent in a factory-built web view. The intent's "title"
 * is the initial window title, which BaseWebView later replaces with page titles. It is launched
 * with "url" and "title" extras by PushReceiver. While registered it closes itself when a
 * BaseInfo.action_finish_activity broadcast arrives; the receiver is registered in onResume and
 * unregistered in onStop. Back presses go through the web history before finishing, and activity
 * results are forwarded to the web view.
 */
package com.brinelia.suite;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brinelia.BaseActivity;
import com.brinelia.R;
import com.brinelia.util.BaseInfo;

public class CommonWebActivity extends BaseActivity  {

    TextView title;
    TextView freash;
    ProgressBar progress;
    SwipeRefreshLayout swipeRefreshLayout;
    Dialog dialog;

    IWebView webview;
    View webviewerror;

    String url ;

    /**
     * Gets its single action in onCreate, before the first onResume registers the receiver.
     */
    IntentFilter intentFilter = new IntentFilter();  //创建对象
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to this action; the check repeats it before
            // closing.
            if (intent.getAction().equals(BaseInfo.action_finish_activity)) {
                closeWindow();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_common);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        setTitle(intent.getStringExtra("title"));

        webview = WebViewFactory.newInstance(this);
        LinearLayout layout = findViewById(R.id.web);
        layout.addView((View) webview, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webviewerror = findViewById(R.id.webview_error);
        webviewerror.setVisibility(View.GONE);
        progress = findViewById(R.id.loadprogress);
        //swipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.main_srl);

        webview.init(this,webviewerror,swipeRefreshLayout,progress);
        webview.setSwipeRefreshEnable(false);
        // As in MainActivity, init runs before refresh is disabled and the page loads, because
        // both of those use the layout that init stores.
        webview.loadUrl(url);

        intentFilter.addAction(BaseInfo.action_finish_activity);


        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. With no history it finishes through switchanimation
        // instead of passing the event on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webview.canGoBack()){
                    webview.goBack(); //goBack()表示返回WebView的上一页面
                }
                else {
                    switchanimation();
                }
                return true;
            }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        webview.onActivityResult(requestCode, resultCode, intent);
    }

    public void closeWindow() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against a web view that onCreate never assigned.
        if (webview != null){
            webview.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
            // Paired with releaseReceiver in onStop.
            registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseReceiver();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; it
     * is caught and printed so onStop still completes.
     */
    public void releaseReceiver(){
        //释放广播listener
        try {
            unregisterReceiver(broadcastReceiver);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * String overload called from onCreate and from BaseWebView.onReceivedTitle; it forwards to
     * Activity.setTitle.
     */
    public void setTitle(String title) {
        super.setTitle(title);
    }

    /**
     * Called on back when there is no web history; it only finishes the activity.
     */
    public void switchanimation() {
        finish();
    }


}
