/*
 * Tests the two web screens. The back key steps back through history before closing either screen.
 * The page screen loads its url extra and shows its title extra until the page reports a title.
 * The close-screens broadcast finishes a page screen only while it is resumed.
 */
package com.brinelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brinelia.suite.CommonWebActivity;
import com.brinelia.util.BaseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static final String PAGE = "https://www.brinelia.com/news?id=1";

    /**
     * Starts a page screen for PAGE with a title extra and takes it through setup to the resumed
     * state.
     */
    private static ActivityController<CommonWebActivity> page() {
        Intent intent = new Intent().putExtra("url", PAGE).putExtra("title", "新闻");
        return Robolectric.buildActivity(CommonWebActivity.class, intent).setup();
    }

    private static WebView webOf(Activity activity) {
        return (WebView) ((LinearLayout) activity.findViewById(R.id.web)).getChildAt(0);
    }

    @Test
    public void backKeyGoesBackInHistoryElseClosesTheScreen() {
        for (Activity activity : new Activity[]{
                Robolectric.buildActivity(MainActivity.class).setup().get(), page().get()}) {
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // canGoBack is forced on the shadow, so one back press goes back a page and keeps the
            // screen; with it off, back finishes the screen.
            shadowOf(webOf(activity)).setCanGoBack(true);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(1, shadowOf(webOf(activity)).getGoBackInvocations());
            assertFalse(activity.isFinishing());

            shadowOf(webOf(activity)).setCanGoBack(false);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void pageScreenLoadsItsUrlAndShowsTitleExtraThenPageTitle() {
        CommonWebActivity activity = page().get();
        WebView web = webOf(activity);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals("新闻", activity.getTitle().toString());

        // A title from the page replaces the extra; here the four-character title is shown as its
        // first two characters.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "通知网页");
        assertEquals("通知", activity.getTitle().toString());
    }

    @Test
    public void finishBroadcastClosesThePageScreenOnlyWhileResumed() {
        // While paused and stopped, the screen must ignore the broadcast; after start and resume,
        // the same broadcast finishes it. Idling the main looper delivers each broadcast before
        // the check.
        ActivityController<CommonWebActivity> controller = page().pause().stop();
        controller.get().sendBroadcast(new Intent(BaseInfo.action_finish_activity));
        ShadowLooper.idleMainLooper();
        assertFalse(controller.get().isFinishing());

        controller.start().resume();
        controller.get().sendBroadcast(new Intent(BaseInfo.action_finish_activity));
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
    }
}
