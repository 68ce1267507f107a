/*
 * Tests of push setup and the page bridge: consent gating of push initialisation, storing the uid
 * as alias, closing the page screen by broadcast, opening a notification's URL, retrying a failed
 * alias, and the manifest entries for the push receiver and service. The push library classes keep
 * what they are told in static fields, which the tests read.
 */
package com.brinelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import com.brinelia.push.PushReceiver;
import com.brinelia.push.PushService;
import com.brinelia.suite.CommonWebActivity;
import com.brinelia.suite.JsInterface;
import com.brinelia.util.BaseInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private App app;
    private SharedPreferences user;

    /**
     * App.JPushInit and the push library statics persist across tests in one JVM, so they are
     * cleared before each test.
     */
    @Before
    public void reset() {
        App.JPushInit = false;
        JPushInterface.inits = 0;
        JPushInterface.alias = null;
        app = (App) RuntimeEnvironment.getApplication();
        user = app.getSharedPreferences(BaseInfo.SharedPreferencesUser, Context.MODE_PRIVATE);
    }

    /**
     * Reaches the bridge object registered as jsi on the web view inside the R.id.web container.
     */
    private static JsInterface jsi(CommonWebActivity activity) {
        WebView web = (WebView) ((LinearLayout) activity.findViewById(R.id.web)).getChildAt(0);
        return (JsInterface) shadowOf(web).getJavascriptInterface("jsi");
    }

    @Test
    public void pageBridgeStoresConsentAndAliasAndClosesTheScreen() {
        CommonWebActivity activity = Robolectric.buildActivity(CommonWebActivity.class,
                new Intent().putExtra("url", "https://www.brinelia.com/")).setup().get();
        JsInterface jsi = jsi(activity);

        jsi.agreePrivacy();
        assertTrue(user.getBoolean(BaseInfo.sp_privacy_agree, false));
        // Consent alone starts push initialisation once, through App.
        assertEquals(1, JPushInterface.inits);

        jsi.setAlias("42");
        assertEquals("42", user.getString(BaseInfo.sp_uid, ""));
        assertEquals("42", JPushInterface.alias);

        jsi.closeWindow();
        // The close request travels as a broadcast, so the main looper is run to deliver it before
        // the finish check.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushStartsOnlyWithConsentAndOnlyOnce() {
        // Calling onCreate directly replays app startup; without stored consent it must not
        // initialise push.
        app.onCreate();
        assertEquals(0, JPushInterface.inits);

        // commit() writes synchronously, so the next onCreate reads the consent; two more starts
        // still give a single init.
        user.edit().putBoolean(BaseInfo.sp_privacy_agree, true).commit();
        app.onCreate();
        app.onCreate();
        assertEquals(1, JPushInterface.inits);
        // Initialisation also turns debug mode on and automatic wakeup off.
        assertTrue(JPushInterface.debugMode);
        assertFalse(JCollectionAuth.autoWakeup);
    }

    /**
     * Simulates tapping a notification with the given extras and returns the activity it started,
     * or null if none was started.
     */
    private Intent open(String extras) {
        NotificationMessage message = new NotificationMessage();
        message.notificationExtras = extras;
        new PushReceiver().onNotifyMessageOpened(app, message);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openedNotificationOpensItsUrl() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification lets the test see that opening one clears all of them.
        manager.notify(1, new Notification());
        Intent intent = open("{\"url\":\"https://www.brinelia.com/a?id=1\"}");
        assertEquals(0, shadowOf(manager).size());
        assertEquals(CommonWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.brinelia.com/a?id=1", intent.getStringExtra("url"));
        assertEquals("加载中...", intent.getStringExtra("title"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());

        // A URL that contains alone_1 also gets NEW_DOCUMENT, so it opens as its own document
        // task.
        intent = open("{\"url\":\"https://www.brinelia.com/a?id=1&alone_1\"}");
        assertEquals(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags());

        // Extras without a url key, or extras that are not JSON, start nothing.
        assertNull(open("{\"title\":\"a\"}"));
        assertNull(open("not json"));
    }

    @Test
    public void failedAliasIsSetAgainOnlyWithAStoredUid() {
        PushReceiver receiver = new PushReceiver();
        // A failed alias result is not retried while no uid is stored.
        receiver.onAliasOperatorResult(app, new JPushMessage("42", 6002));
        assertNull(JPushInterface.alias);

        user.edit().putString(BaseInfo.sp_uid, "42").commit();
        // With a stored uid, error code 0 leaves the alias alone, and a nonzero code sets it again
        // from the stored uid.
        receiver.onAliasOperatorResult(app, new JPushMessage("42", 0));
        assertNull(JPushInterface.alias);
        receiver.onAliasOperatorResult(app, new JPushMessage("42", 6002));
        assertEquals("42", JPushInterface.alias);
    }

    @Test
    public void manifestDeclaresReceiverAndServiceForJPush() {
        PackageManager pm = app.getPackageManager();
        // The receiver must resolve for the push message action with the app's package as
        // category, and the service for the user service action.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName()), 0);
        assertEquals(PushReceiver.class.getName(), receivers.get(0).activityInfo.name);
        List<ResolveInfo> services = pm.queryIntentServices(new Intent("cn.jiguang.user.service.action")
                .setPackage(app.getPackageName()), 0);
        assertEquals(PushService.class.getName(), services.get(0).serviceInfo.name);
    }
}
