/*
 * Holds one public static int layout ID per layout name, sorted by name with values that rise down
 * the list, so each layout gets its own ID.
 */
package com.example.vibecatcher;

public abstract class R$layout {
    public static int activity_account_settings = 2131427356;
    public static int activity_affiliate        = 2131427357;
    public static int activity_announcements    = 2131427358;
    public static int activity_history          = 2131427359;
    public static int activity_how_it_works     = 2131427360;
    public static int activity_login            = 2131427361;
    public static int activity_main             = 2131427362;
    public static int activity_onboarding       = 2131427363;
    public static int activity_premium          = 2131427364;
    public static int activity_register         = 2131427365;
    public static int activity_settings         = 2131427366;
    /**
     * Values jump from 2131427366 to 2131427383 between the activity group and this later group,
     * and each of the two groups is a contiguous run.
     */
    public static int dialog_insta_gate         = 2131427383;
    public static int dialog_update             = 2131427384;
    public static int floating_icon             = 2131427385;
    public static int floating_result_card      = 2131427386;
    public static int item_history              = 2131427387;
    public static int layout_dustbin            = 2131427388;
    public static int layout_gemini_scan        = 2131427389;
}
