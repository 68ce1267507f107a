/*
 * Robolectric tests of the web view that MainActivity builds: its settings and bridge, progress
 * and error views, pull-to-refresh, new windows, downloads, camera and location prompts, the file
 * chooser and action bar elevation. Each test drives the chrome client, web view client or
 * download listener that the web view registered, and reads outcomes through shadows. Runtime
 * permissions start ungranted, so each feature is checked first without them, where it must ask
 * for them, and then after grant().
 */
package com.brinelia;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brinelia.suite.BaseWebView;
import com.brinelia.suite.CommonWebActivity;
import com.brinelia.suite.IWebView;
import com.brinelia.suite.JsInterface;
import com.brinelia.suite.WebViewFactory;
import com.brinelia.util.Urls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class BaseWebViewTest {

    private MainActivity activity;
    private BaseWebView web;
    private WebChromeClient chrome;
    private SwipeRefreshLayout refresh;
    private View error;

    /**
     * Clearing started activities after setup means getNextStartedActivity reports only what a
     * test itself causes, so the assertNull checks are not fooled by launches during startup.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (BaseWebView) activity.webview;
        chrome = shadowOf(web).getWebChromeClient();
        refresh = activity.findViewById(R.id.main_srl);
        error = activity.findViewById(R.id.webview_error);
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Grants on the application shadow, so later permission checks by the activity and the web
     * view succeed.
     */
    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void settingsUserAgentBridgeAndDebugging() {
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith("_v1" + IWebView.Android_UA));
        // The bridge is registered under the name jsi, the same name PushTest uses to reach it.
        assertTrue(shadowOf(web).getJavascriptInterface("jsi") instanceof JsInterface);

        // The flags field is changed in place on the live ApplicationInfo, so isDebug sees each
        // toggle of FLAG_DEBUGGABLE without the activity being rebuilt.
        ApplicationInfo info = activity.getApplicationInfo();
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(WebViewFactory.isDebug(activity));
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(WebViewFactory.isDebug(activity));
    }

    @Test
    public void progressFollowsThePageAndHidesAt100() {
        ProgressBar progress = activity.findViewById(R.id.loadprogress);
        // Refreshing is set first so the test can see it survive a partial load and be cleared
        // only at 100.
        refresh.setRefreshing(true);
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        assertTrue(refresh.isRefreshing());

        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(refresh.isRefreshing());
    }

    /**
     * A dynamic proxy answers every method with mainFrame, which is all the error callback needs
     * to tell the main page from a subresource.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void failedMainPageShowsErrorUntilRefreshLoadsAgain() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A subresource error, passed with a null error object, must leave the error view hidden.
        client.onReceivedError(web, request(false), null);
        assertEquals(View.GONE, error.getVisibility());

        // After a main-page error, a finished page keeps the error view up because the failure
        // flag is still set.
        client.onReceivedError(web, request(true), null);
        client.onPageFinished(web, "https://a.example/");
        assertEquals(View.VISIBLE, error.getVisibility());

        // SwipeRefreshLayout has no getter for its listener, so reflection reads the mListener
        // field and calls it the way a pull would; the refresh must reload once and clear the
        // failure, so the next finished page hides the view.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client.onPageFinished(web, "https://a.example/");
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void pullToRefreshOnlyWhenEnabledForWebPagesAtTheTop() {
        // Refresh stays off until the web view opts in, even after an http page loads.
        assertFalse(refresh.isEnabled());
        web.loadUrl("https://a.example/");
        assertFalse(refresh.isEnabled());

        // Once enabled, refresh follows the scroll position: on at the top, off at 50 pixels down,
        // and on again at 0.
        web.setSwipeRefreshEnable(true);
        web.loadUrl("https://a.example/");
        assertTrue(refresh.isEnabled());
        web.scrollTo(0, 50);
        assertFalse(refresh.isEnabled());
        web.scrollTo(0, 0);
        assertTrue(refresh.isEnabled());

        // A file URL turns refresh off, and scrolling back to the top does not bring it back,
        // which matches canScroll.
        web.loadUrl("file:///android_asset/a.html");
        assertFalse(refresh.isEnabled());
        web.scrollTo(0, 50);
        web.scrollTo(0, 0);
        assertFalse(refresh.isEnabled());
    }

    @Test
    public void newWindowOpensPageScreen() {
        // The transport rides in the message as its obj, and the new web view is read back from it
        // after a true return.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome.onCreateWindow(web, false, true, message));

        WebView window = transport.getWebView();
        // Any URL the new window tries to load is overridden and handed to a fresh
        // CommonWebActivity, with the URL as its extra.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://a.example/new"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://a.example/new", started.getStringExtra("url"));
    }

    @Test
    public void downloadOpensInViewerUnlessBlob() {
        String url = "https://a.example/a.pdf";
        // While no app resolves the URL, the download starts nothing.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        // The viewer answers only a VIEW intent for exactly this URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), viewer);
        // A blob: URL must still start nothing.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + url, "", "", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The plain URL now resolves, so a VIEW intent carrying it is started.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void cameraRequestGrantedOnlyWithCameraPermission() {
        // Asks for two resources, video and audio capture, hence the expected grant 2 below.
        String[] video = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        StringBuilder answers = new StringBuilder();
        // A one-element array lets the anonymous request read an origin that the test changes
        // later.
        String[] origin = {Urls.host};
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin[0]); }
            public String[] getResources() { return video; }
            public void grant(String[] resources) { answers.append("grant ").append(resources.length); }
            public void deny() { answers.append("deny"); }
        };
        // Without CAMERA the page is denied, and the activity asks for CAMERA alone.
        chrome.onPermissionRequest(request);
        assertEquals("deny", answers.toString());
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        answers.setLength(0);
        grant(CAMERA);
        chrome.onPermissionRequest(request);
        assertEquals("grant 2", answers.toString());

        answers.setLength(0);
        // Even with CAMERA held, an origin other than Urls.host is denied.
        origin[0] = "https://a.example/";
        chrome.onPermissionRequest(request);
        assertEquals("deny", answers.toString());
    }

    @Test
    public void geolocationAllowedOnlyWithFineLocation() {
        // An array holds the callback's answer because lambdas can capture only effectively final
        // locals.
        boolean[] allowed = new boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grant(ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }

    /**
     * Set by the file chooser callback each time the page is answered; chooseFile resets it to
     * null first.
     */
    private Uri[] chosen;

    /**
     * Builds parameters for a multi-select picker that accepts one MIME type; only the mode, the
     * accept types and the intent matter here.
     */
    private static WebChromeClient.FileChooserParams accepting(String accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        };
    }

    /**
     * Opens the chooser, which must succeed, and returns the intent started for result under the
     * Android 5 request code that onActivityResult later matches.
     */
    private Intent chooseFile(String accept) {
        chosen = null;
        assertTrue(chrome.onShowFileChooser(web, uris -> chosen = uris, accepting(accept)));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IWebView.FILECHOOSER_RESULTCODE_FOR_ANDROID_5, started.requestCode);
        return started.intent;
    }

    @Test
    public void fileChooserOffersCameraVideoAndPicker() {
        // Without permissions the chooser returns false instead of opening, after asking for
        // camera and both storage permissions.
        assertFalse(chrome.onShowFileChooser(web, uris -> chosen = uris, accepting("*/*")));
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grant(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // For any type, the chooser wraps a multi-select content picker and offers photo capture
        // first and video capture second.
        Intent chooser = chooseFile("*/*");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Object[] offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) offered[0]).getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) offered[1]).getAction());

        // An image-only accept type leaves a single extra offer instead of two.
        assertEquals(1, chooseFile("image/*").getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void fileChooserResultsReachThePage() throws Exception {
        grant(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // Two content URIs stand for picked files; a and b keep their order through ClipData.
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");
        int code = IWebView.FILECHOOSER_RESULTCODE_FOR_ANDROID_5;

        chooseFile("*/*");
        Intent several = new Intent();
        // A ClipData result reports both picks in the order they were added.
        several.setClipData(new ClipData("files", new String[]{"image/*"}, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        activity.onActivityResult(code, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{a, b}, chosen);

        chooseFile("*/*");
        // Without ClipData, the single data URI is used.
        activity.onActivityResult(code, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, chosen);

        // With no data intent, the answer comes from the capture file: imgPath for a photo,
        // videoPath for a video. One byte is written so the file is not empty, and the file is
        // deleted after each round.
        for (boolean photo : new boolean[]{true, false}) {
            chooseFile("*/*");
            File taken = new File(photo ? web.imgPath : web.videoPath);
            try (FileOutputStream out = new FileOutputStream(taken)) {
                out.write(1);
            }
            activity.onActivityResult(code, Activity.RESULT_OK, null);
            assertArrayEquals(new Uri[]{Uri.fromFile(taken)}, chosen);
            assertTrue(taken.delete());
        }

        // A cancelled result with an empty capture file gives an empty array, not null, and the
        // empty file is removed.
        chooseFile("*/*");
        File empty = new File(web.imgPath);
        assertTrue(empty.createNewFile());
        activity.onActivityResult(code, Activity.RESULT_CANCELED, null);
        assertEquals(0, chosen.length);
        assertFalse(empty.exists());
    }

    @Test
    public void barElevationOfTheScreenAndOfAFragmentsActivity() {
        web.setBarElevation(8f);
        assertEquals(8f, activity.getActionBar().getElevation(), 0f);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so its getActivity already returns the host
        // when the factory resolves it.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "page").commitNow();
        WebViewFactory.setBarElevation(fragment, 4f);
        assertEquals(4f, host.getActionBar().getElevation(), 0f);
    }
}
