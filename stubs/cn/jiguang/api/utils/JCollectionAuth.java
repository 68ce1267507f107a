// Stand-in for the JPush client SDK, which no registry here serves: it keeps what it is told.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static boolean autoWakeup = true;

    public static void enableAutoWakeup(Context context, boolean enable) {
        autoWakeup = enable;
    }
}
