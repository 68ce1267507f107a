/*
 * A WebView that implements IWebView and is configured by its host through init. init sets the web
 * settings, appends the app version code to the user agent, exposes a "jsi" JavaScript interface,
 * and attaches the error view, refresh layout and progress bar. A single WebChromeClient covers
 * progress, camera and location permissions, pop-up windows, page titles and the file chooser. The
 * chooser keeps its pending callback and capture paths in fields that onActivityResult reads
 * later, so the host must forward its results. Pull-to-refresh is enabled only at the top of the
 * page, and only when both the loaded URL and the host allow it.
 */
package com.brinelia.suite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brinelia.util.Urls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseWebView extends WebView implements IWebView {


    /**
     * Recomputed on every loadUrl from WebViewFactory.canScroll and swipeRefreshEnable; read in
     * onScrollChanged.
     */
    private Boolean canScroll = true;
    /**
     * Starts true; hosts turn it off through setSwipeRefreshEnable.
     */
    private boolean swipeRefreshEnable = true;
    /**
     * Created in setWebviewError; the refresh listener clears its error state after each reload.
     */
    private BaseWebViewClient baseWebViewClient;

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    /**
     * The host Activity or Fragment given to init. For any other type getActivity returns null,
     * which the permission, download and version lookups depend on.
     */
    public Object context;

    @Override
    public void init(Object context, View webviewerror, SwipeRefreshLayout swipeRefreshLayout, ProgressBar progressBar) {

        this.context = context;

        // Falls back to a bare "_v" when the package lookup fails. Example: versionCode 12 makes
        // the agent end in "_v12_[brinelia-Android]".
        String versionSuffix = "_v";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionSuffix = "_v" + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // This setting is static, so it applies to every WebView in the process, not just this
        // one.
        WebView.setWebContentsDebuggingEnabled(WebViewFactory.isDebug(getContext()));

        //webview基础设置
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);//启用js
        webSettings.setDomStorageEnabled(true);//使用localStorage则必须打开
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//默认缓存模式
        webSettings.setUserAgentString(webSettings.getUserAgentString() + versionSuffix + IWebView.Android_UA);
        // Together with the JavaScript window option below, this routes window.open and
        // target="_blank" links to onCreateWindow.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);//设置支持缩放
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);// 不允许https页面加载http内容
        webSettings.setTextZoom(100);//文字缩放固定为100%
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);

        this.setHorizontalScrollBarEnabled(false); //禁用水平滚动条
        this.setVerticalScrollBarEnabled(false); //禁用垂直滚动条

        //注入js接口,页面可通过jsi调用
        addJavascriptInterface(new JsInterface(this), "jsi");

        // Order matters. setWebviewError creates baseWebViewClient, which the refresh listener set
        // up next uses. The progress callback stops the refresh spinner, so it relies on
        // swipeRefreshLayout being set first.
        setWebviewError(webviewerror);
        setSwipeRefreshLayout(swipeRefreshLayout);
        setProgressBar(progressBar);

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Blob URLs are skipped because they cannot be handed to another app. Any other
                // URL is opened with ACTION_VIEW only when some activity resolves it, which avoids
                // an ActivityNotFoundException.
                if (url.startsWith("blob")) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    /**
     * Despite its name, this installs the entire chrome client. Calling it again replaces every
     * handler defined below, not only the progress handling.
     */
    public void setProgressBar(final ProgressBar progressBar){
        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Example: at 40 the bar is shown and set to 40. At 100 the bar is hidden and any
                // refresh spinner stops.
                if (newProgress == 100) {
                    progressBar.setVisibility(GONE);
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    if (progressBar.getVisibility() == GONE)
                        progressBar.setVisibility(VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.e("onPermissionRequest", request.toString());
                // Scheme and authority (host plus any port) must both equal those of Urls.host. An
                // http page, or a page on another domain, is denied outright.
                Uri home = Uri.parse(Urls.host), origin = request.getOrigin();
                if (!(home.getScheme().equals(origin.getScheme()) && home.getAuthority().equals(origin.getAuthority()))) {
                    request.deny();//摄像头和麦克风只给本站页面
                    return;
                }
                List<String> lackedPermission = new ArrayList<String>();
                String[] resources = request.getResources();

                // Only resources whose name contains "video" are checked against CAMERA; other
                // resources add nothing to the list.
                for (String resource : resources) {
                    if (resource.toLowerCase().contains("video")) {
                        if (!(getViewContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                            lackedPermission.add(Manifest.permission.CAMERA);
                        }
                    }
                }

                // When anything is missing, this request is denied at once and the permission is
                // asked for. The page must then ask again after the user grants it.
                if (lackedPermission.size() == 0) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                    String[] requestPermissions = new String[lackedPermission.size()];
                    lackedPermission.toArray(requestPermissions);
                    getActivity().requestPermissions(requestPermissions, 1024);
                }

            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // The new window's WebView is never added to a layout. It only catches the
                // pop-up's first navigation and hands the URL to WebViewFactory.openWindow, whose
                // return value decides whether this view loads it itself. Two overloads cover both
                // the old and new callback forms.
                WebView view = new WebView(webView.getContext());
                view.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                        return WebViewFactory.openWindow(webView.getContext(),request.getUrl().toString());
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView w, String url) {
                        return WebViewFactory.openWindow(w.getContext(),url);
                    }
                });
                // The pop-up only proceeds once the transport holds a view and the message is
                // sent; returning true confirms a window was created.
                WebViewTransport transport = (WebViewTransport) resultMsg.obj;
                transport.setWebView(view);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Only a CommonWebActivity host gets its title updated, with every occurrence of
                // "网页" removed from the page title.
                if (context instanceof CommonWebActivity) {
                    ((CommonWebActivity)context).setTitle(title.replace("网页",""));
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                Log.e("onGeolocationPermissionsShowPrompt", origin);
                // Without fine-location permission the permission is requested and the page is
                // refused. retain is false, so the answer is not remembered and the next page
                // request comes back through here.
                if (!(getViewContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    getActivity().requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1024);
                    callback.invoke(origin, false, false);
                }else {
                    callback.invoke(origin, true, false);
                }

            }


            //for android 5.0+
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // Camera plus both storage permissions are all required. If any is missing they
                // are requested and false is returned, telling the WebView this callback will not
                // be invoked.
                List<String> lackedPermission = new ArrayList<String>();
                if (!(getViewContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    lackedPermission.add(Manifest.permission.CAMERA);
                }
                if (!(getViewContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (!(getViewContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                boolean imgOnly = fileChooserParams.getAcceptTypes().length == 1 && fileChooserParams.getAcceptTypes()[0].toLowerCase().contains("image");
                if (lackedPermission.size() == 0) {

                    // Kept for onActivityResult, which must answer it exactly once and then clear
                    // it.
                    mUploadMessageForAndroid5 = filePathCallback;


                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Captures go into a browser-photos folder under the public DCIM directory,
                    // named by the current time in milliseconds.
                    File photoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    photoPath = new File(photoPath.getAbsolutePath()+File.separator
                            +"browser-photos");
                    photoPath.mkdirs();
                    imgPath = photoPath.getAbsolutePath()+File.separator
                            + System.currentTimeMillis() +".jpg";
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imgPath)));
                    takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePhotoIntent.putExtra(Intent.EXTRA_TITLE, "拍照");

                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // Both capture paths are set on every call, even though at most one capture
                    // happens. onActivityResult picks whichever file exists, and the different
                    // extensions keep the two names from clashing.
                    videoPath = photoPath.getAbsolutePath()+File.separator
                            + System.currentTimeMillis() +".mp4";
                    // The video intent is always built, but when the request is image-only it gets
                    // no output file and is left out of the chooser below.
                    if (!imgOnly){
                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(videoPath)));
                        takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        takeVideoIntent.putExtra(Intent.EXTRA_TITLE, "录像");
                    }

                    Intent i = fileChooserParams.createIntent();
                    // The picker built from the page's accept types always allows multiple
                    // selection. Several picks come back as clip data.
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);

                    Intent takeIntent = new Intent(Intent.ACTION_CHOOSER);
                    // The content picker is the chooser's main intent, and the camera intents
                    // appear as extra initial entries.
                    takeIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, imgOnly ? new Intent[]{takePhotoIntent} : new Intent[]{takePhotoIntent,takeVideoIntent});
                    takeIntent.putExtra(Intent.EXTRA_TITLE, "选择媒体");
                    takeIntent.putExtra(Intent.EXTRA_INTENT, i);

                    // Results come back with FILECHOOSER_RESULTCODE_FOR_ANDROID_5 through
                    // whichever host started the chooser.
                    if (context instanceof Fragment) {
                        ((Fragment) context).startActivityForResult(takeIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                    }else  if (context instanceof Activity) {
                        ((Activity) context).startActivityForResult(takeIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                    }

                    return true;
                }else {
                    String[] requestPermissions = new String[lackedPermission.size()];
                    lackedPermission.toArray(requestPermissions);
                    getActivity().requestPermissions(requestPermissions, 1024);

                    return false;
                }

            }

        });
    }


    /**
     * Shared between the file chooser and onActivityResult; null when no chooser answer is
     * pending.
     */
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
    public String imgPath = "";
    public String videoPath = "";

    /**
     * The callback is answered in this order: cancelled gives an empty array; clip data gives all
     * its URIs (three picked images give three); a single data URI gives one; otherwise an
     * existing captured photo, then an existing video, else an empty array. Camera captures that
     * write to EXTRA_OUTPUT often return no data, which is why the file checks exist.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        //  文件选择结果回传给网页
        if(requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5){
            if (mUploadMessageForAndroid5 != null) {
                if (resultCode != Activity.RESULT_OK) {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                } else {
                    if (intent != null && intent.getClipData() != null){

                        Uri[] uris = new Uri[intent.getClipData().getItemCount()];
                        for(int i=0;i<intent.getClipData().getItemCount();i++){
                            uris[i] = intent.getClipData().getItemAt(i).getUri();
                        }

                        mUploadMessageForAndroid5.onReceiveValue(uris);
                    }else {
                        if (intent != null && intent.getData() != null){

                            Uri[] uris = new Uri[1];
                            uris[0]= intent.getData();

                            mUploadMessageForAndroid5.onReceiveValue(uris);
                        }else if (new File(imgPath).exists()){
                            Uri[] uris = new Uri[1];
                            uris[0]= Uri.fromFile(new File(imgPath));

                            mUploadMessageForAndroid5.onReceiveValue(uris);
                        }else if (new File(videoPath).exists()){
                            Uri[] uris = new Uri[1];
                            uris[0]= Uri.fromFile(new File(videoPath));

                            mUploadMessageForAndroid5.onReceiveValue(uris);
                        }else {
                            mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                        }
                    }
                }
            }
            // Zero-length capture files are deleted. length() is also 0 for a file that was never
            // created or an empty path, in which case delete does nothing.
            File imgFile = new File(imgPath);
            if (imgFile.length() == 0){
                imgFile.delete();
            }
            File videoFile = new File(videoPath);
            if (videoFile.length() == 0){
                videoFile.delete();
            }

            mUploadMessageForAndroid5 = null;
        }

    }



    /**
     * Each call installs a new BaseWebViewClient that replaces the current one, so the refresh
     * listener acts on the latest client.
     */
    public void setWebviewError(View webviewerror) {
        baseWebViewClient = new BaseWebViewClient(webviewerror);
        this.setWebViewClient(baseWebViewClient);

    }

    public SwipeRefreshLayout swipeRefreshLayout;
    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        // Reloads the current page and clears the client's error state. reload does not go through
        // loadUrl, so canScroll keeps its last value.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            reload(); //重新加载网页
            baseWebViewClient.setError(false);
        });
    }



    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Refresh is enabled only at scroll offset 0 while canScroll holds. Any other offset
        // disables it, so pulling down mid-page scrolls the page instead of refreshing.
        if (t == 0 && canScroll){
            swipeRefreshLayout.setEnabled(true);
        }else {
            swipeRefreshLayout.setEnabled(false);
        }

    }

    @Override
    public void setSwipeRefreshEnable(boolean enable) {
        //可下拉刷新
        swipeRefreshEnable = enable;
        // Applies at once, but canScroll is not changed here. The next loadUrl or scroll event
        // recomputes the layout's state.
        swipeRefreshLayout.setEnabled(enable);
    }


    /**
     * A Fragment host yields the Fragment's activity, which can be null once the Fragment is
     * detached. An Activity host is returned as is, and anything else gives null.
     */
    @Override
    public Activity getActivity() {
        Activity activity = null;
        if(this.context instanceof Fragment){
            activity =  ((Fragment)this.context).getActivity();
        }else if(this.context instanceof Activity){
            activity = (Activity) this.context;
        }
        return activity;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // Only explicit loadUrl calls reach this line; link clicks and reloads keep the previous
        // value.
        this.canScroll = WebViewFactory.canScroll(url) && swipeRefreshEnable;
        swipeRefreshLayout.setEnabled(canScroll);
    }

    @Override
    public void setBarElevation(float elevation) {
        // Passes the raw host object, Activity or Fragment, to the factory unchanged.
        WebViewFactory.setBarElevation(context,elevation);
    }
}
