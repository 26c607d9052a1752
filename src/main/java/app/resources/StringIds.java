/*
 * A third name-to-int table, with the same split between declared constants and blank finals set
 * in the static block. Values ascend with declaration order: one apart from 2131558405 to
 * 2131558431, then two isolated higher values.
 */
package app.resources;

public final class StringIds {
  public static final int abc_action_bar_home_description = 2131558405;
  public static final int abc_action_bar_up_description;
  public static final int abc_action_menu_overflow_description = 2131558407;
  public static final int abc_action_mode_done = 2131558408;
  public static final int abc_activity_chooser_view_see_all = 2131558409;
  public static final int abc_activitychooserview_choose_application = 2131558410;
  public static final int abc_capital_off = 2131558411;
  public static final int abc_capital_on = 2131558412;
  /**
   * The ten shortcut-label fields are all blank finals that take 2131558413 to 2131558422 in the
   * static block, so none of them can appear as a switch case label.
   */
  public static final int abc_menu_alt_shortcut_label;
  public static final int abc_menu_ctrl_shortcut_label;
  public static final int abc_menu_delete_shortcut_label;
  public static final int abc_menu_enter_shortcut_label;
  public static final int abc_menu_function_shortcut_label;
  public static final int abc_menu_meta_shortcut_label;
  public static final int abc_menu_shift_shortcut_label;
  public static final int abc_menu_space_shortcut_label;
  public static final int abc_menu_sym_shortcut_label;
  public static final int abc_prepend_shortcut_label;
  public static final int abc_search_hint = 2131558423;
  public static final int abc_searchview_description_clear = 2131558424;
  public static final int abc_searchview_description_query = 2131558425;
  public static final int abc_searchview_description_search;
  public static final int abc_searchview_description_submit = 2131558427;
  public static final int abc_searchview_description_voice = 2131558428;
  public static final int abc_shareactionprovider_share_with = 2131558429;
  public static final int abc_shareactionprovider_share_with_application = 2131558430;
  public static final int abc_toolbar_collapse_description = 2131558431;
  /**
   * Leaves the one-apart run: 2131558561 and then 2131558585, with no field in this class holding
   * the numbers in between.
   */
  public static final int search_menu_title = 2131558561;
  public static final int status_bar_notification_info_overflow = 2131558585;

  static {
    // Twelve assignments, one per blank final, in declaration order. The 2131558406 here sits
    // directly after the declared abc_action_bar_home_description at 2131558405.
    abc_action_bar_up_description = 2131558406;
    abc_menu_alt_shortcut_label = 2131558413;
    abc_menu_ctrl_shortcut_label = 2131558414;
    abc_menu_delete_shortcut_label = 2131558415;
    abc_menu_enter_shortcut_label = 2131558416;
    abc_menu_function_shortcut_label = 2131558417;
    abc_menu_meta_shortcut_label = 2131558418;
    abc_menu_shift_shortcut_label = 2131558419;
    abc_menu_space_shortcut_label = 2131558420;
    abc_menu_sym_shortcut_label = 2131558421;
    abc_prepend_shortcut_label = 2131558422;
    abc_searchview_description_search = 2131558426;
  }
}
