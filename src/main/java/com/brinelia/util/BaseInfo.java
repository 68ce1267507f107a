/*
 * Shared keys: the preferences file name, its consent and uid entries, and the close-screens
 * broadcast action.
 */
package com.brinelia.util;

public class BaseInfo {
    public static final String SharedPreferencesUser = "user";
    public static final String sp_privacy_agree = "privacy_agree";
    public static final String sp_uid = "uid";
    public static final String action_finish_activity = "com.brinelia.action.FINISH_ACTIVITY";
}
