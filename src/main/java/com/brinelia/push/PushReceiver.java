/*
 * Handles push library callbacks. Opening a notification launches CommonWebActivity on the "url"
 * in the notification's JSON extras. Registration IDs are only logged. A failed alias operation is
 * retried with the user id saved in shared preferences.
 */
package com.brinelia.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.brinelia.suite.CommonWebActivity;
import com.brinelia.util.BaseInfo;

import org.json.JSONObject;

public class PushReceiver extends JPushMessageReceiver {
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        super.onNotifyMessageOpened(context,message);

        // Opening any one notification clears all of them, before the extras are even parsed.
        JPushInterface.clearAllNotifications(context);

        if (message.notificationExtras != null){
            try{
                // Invalid JSON or a missing "url" key throws here and is caught below, so nothing
                // is launched.
                String url = new JSONObject(message.notificationExtras).get("url").toString();
                Intent intent = new Intent(context, CommonWebActivity.class).putExtra("title", "加载中...").putExtra("url", url);

                // A URL containing "&alone_" gets FLAG_ACTIVITY_NEW_DOCUMENT. setFlags replaces
                // all flags, and addFlags below then adds to that set, so this case carries all
                // three flags.
                if (url.contains("&alone_")) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }
                try {
                    // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TASK
                    // then empties that task, so the opened page replaces whatever screens were
                    // showing.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK   | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }

        }

    }



    @Override
    public void onRegister(Context context, String registrationId) {
        super.onRegister(context, registrationId);
        Log.e("onRegister",registrationId);
    }



    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        String uid = context.getSharedPreferences(BaseInfo.SharedPreferencesUser,Context.MODE_PRIVATE).getString(BaseInfo.sp_uid,"");
        Log.e("onAliasOperatorResult",jPushMessage.toString());

        // Retries only when a user id is stored and the result carries a non-zero error code,
        // reusing sequence 0. The result of each retry returns to this method, so retries repeat
        // until one succeeds or the stored id is empty.
        if (!uid.isEmpty() && jPushMessage.getErrorCode() != 0) {
            Log.e("setAlias fail will retry",uid);
            JPushInterface.setAlias(context,0,uid);
        }
    }

}
