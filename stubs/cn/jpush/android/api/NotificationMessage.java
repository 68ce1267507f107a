// Stand-in for the JPush client SDK, which no registry here serves: a notification and its extras (JSON).
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;
}
