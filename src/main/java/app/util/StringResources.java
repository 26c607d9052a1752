/*
 * Holds named int constants that code can refer to by name instead of by value. Being static final
 * ints set from literals, they are compile-time constants that the Java compiler copies into each
 * class that uses them, so a changed value only takes effect in classes that are recompiled.
 * Nothing in the class computes or checks these values; each is fixed in the source. The values
 * rise in the same order as the names but do not form one continuous run, so no constant can be
 * derived from another by a fixed offset.
 */
package app.util;

public final class StringResources {
    /**
     * This first group skips a value between RestartBluetoothPlease and TurnOnBluetoothPlease, so
     * its values are not consecutive.
     */
    public static final int CallConnectFailed = 2131558400;
    public static final int CallConnectSuccessfully = 2131558401;
    public static final int RestartBluetoothPlease = 2131558402;
    public static final int TurnOnBluetoothPlease = 2131558404;
    /**
     * The abc_ names form an unbroken run, each value one greater than the last, ending at
     * abc_toolbar_collapse_description.
     */
    public static final int abc_action_bar_home_description = 2131558405;
    public static final int abc_action_bar_up_description = 2131558406;
    public static final int abc_action_menu_overflow_description = 2131558407;
    public static final int abc_action_mode_done = 2131558408;
    public static final int abc_activity_chooser_view_see_all = 2131558409;
    public static final int abc_activitychooserview_choose_application = 2131558410;
    public static final int abc_capital_off = 2131558411;
    public static final int abc_capital_on = 2131558412;
    public static final int abc_menu_alt_shortcut_label = 2131558413;
    public static final int abc_menu_ctrl_shortcut_label = 2131558414;
    public static final int abc_menu_delete_shortcut_label = 2131558415;
    public static final int abc_menu_enter_shortcut_label = 2131558416;
    public static final int abc_menu_function_shortcut_label = 2131558417;
    public static final int abc_menu_meta_shortcut_label = 2131558418;
    public static final int abc_menu_shift_shortcut_label = 2131558419;
    public static final int abc_menu_space_shortcut_label = 2131558420;
    public static final int abc_menu_sym_shortcut_label = 2131558421;
    public static final int abc_prepend_shortcut_label = 2131558422;
    public static final int abc_search_hint = 2131558423;
    public static final int abc_searchview_description_clear = 2131558424;
    public static final int abc_searchview_description_query = 2131558425;
    public static final int abc_searchview_description_search = 2131558426;
    public static final int abc_searchview_description_submit = 2131558427;
    public static final int abc_searchview_description_voice = 2131558428;
    public static final int abc_shareactionprovider_share_with = 2131558429;
    public static final int abc_shareactionprovider_share_with_application = 2131558430;
    public static final int abc_toolbar_collapse_description = 2131558431;
    /**
     * app_name stands alone, with a gap in values on both sides of it.
     */
    public static final int app_name = 2131558449;
    /**
     * The dfu_ names are another unbroken run in name order, through dfu_unknown_name.
     */
    public static final int dfu_action_abort = 2131558465;
    public static final int dfu_channel_description = 2131558466;
    public static final int dfu_channel_name = 2131558467;
    public static final int dfu_status_aborted = 2131558468;
    public static final int dfu_status_aborted_msg = 2131558469;
    public static final int dfu_status_aborting = 2131558470;
    public static final int dfu_status_completed = 2131558471;
    public static final int dfu_status_completed_msg = 2131558472;
    public static final int dfu_status_connecting = 2131558473;
    public static final int dfu_status_connecting_msg = 2131558474;
    public static final int dfu_status_disconnecting = 2131558475;
    public static final int dfu_status_disconnecting_msg = 2131558476;
    public static final int dfu_status_error = 2131558477;
    public static final int dfu_status_error_msg = 2131558478;
    public static final int dfu_status_foreground_content = 2131558479;
    public static final int dfu_status_foreground_title = 2131558480;
    public static final int dfu_status_initializing = 2131558481;
    public static final int dfu_status_starting = 2131558482;
    public static final int dfu_status_starting_msg = 2131558483;
    public static final int dfu_status_switching_to_dfu = 2131558484;
    public static final int dfu_status_switching_to_dfu_msg = 2131558485;
    public static final int dfu_status_uploading = 2131558486;
    public static final int dfu_status_uploading_msg = 2131558487;
    public static final int dfu_status_uploading_part = 2131558488;
    public static final int dfu_status_validating = 2131558489;
    public static final int dfu_status_validating_msg = 2131558490;
    public static final int dfu_unknown_name = 2131558491;
    /**
     * The last four values are spaced apart, not consecutive.
     */
    public static final int search_menu_title = 2131558561;
    public static final int service_dfu_description = 2131558563;
    public static final int service_dfu_name = 2131558564;
    public static final int status_bar_notification_info_overflow = 2131558585;
}
