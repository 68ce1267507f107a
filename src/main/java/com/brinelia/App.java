/*
 * Starts the push service when the process starts, but only once the stored privacy-agreement flag
 * is true. The static JPushInit flag makes every later call a no-op after the first successful
 * setup.
 */
package com.brinelia;

import android.app.Application;
import android.content.Context;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.brinelia.util.BaseInfo;

public class App extends Application {
    /**
     * Static, so it is shared across the whole process and stays true after the first setup. It
     * resets only when the process restarts.
     */
    public static boolean JPushInit;

    @Override
    public void onCreate() {
        super.onCreate();
        initJPush();
    }

    public void initJPush() {
        // The flag defaults to false when it was never stored, so nothing is initialised until
        // agreement has been saved.
        boolean isAgree = getSharedPreferences(BaseInfo.SharedPreferencesUser, Context.MODE_PRIVATE).getBoolean(BaseInfo.sp_privacy_agree,false);
        if(isAgree && !JPushInit) {
            //隐私政策已同意时才初始化推送
            JCollectionAuth.enableAutoWakeup(this,false);//关闭自启
            JPushInterface.setDebugMode(true);
            JPushInterface.init(this);
            JPushInit = true;
        }
    }
}
