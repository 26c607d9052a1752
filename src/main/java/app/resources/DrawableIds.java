/*
 * Maps names to fixed int identifiers. Each public static final int field holds one value and the
 * class has no methods, so callers only read fields. Fields given a value at their declaration are
 * compile-time constants, which the compiler copies into every class that reads them. The
 * remaining fields are blank finals set in the static block, so callers read them at run time and
 * that read triggers this class's initialization. Values strictly rise in declaration order: one
 * apart from 2131099648 to 2131099733, then in short runs with gaps between them.
 */
package app.resources;

public final class DrawableIds {
  /**
   * Blank final with no initializer, so its value comes only from the static block. Because it is
   * not a constant expression, it cannot serve as a switch case label, and code compiled against
   * it sees a new value without being recompiled.
   */
  public static final int abc_ab_share_pack_mtrl_alpha;
  /**
   * Initialized in place, so this is a constant expression. If the number changes, any class
   * compiled against the old value keeps its stale copy until that class is rebuilt.
   */
  public static final int abc_action_bar_item_background_material = 2131099649;
  public static final int abc_btn_borderless_material;
  public static final int abc_btn_check_material;
  public static final int abc_btn_check_material_anim;
  /**
   * Declaration order fixes the numbering here. The three blank finals just above take 2131099650,
   * 2131099651 and 2131099652 in the static block, so this field follows at 2131099653. Adding a
   * field in the middle while keeping the one-apart run means renumbering both the declarations
   * and the static block.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131099653;
  public static final int abc_btn_check_to_on_mtrl_015 = 2131099654;
  public static final int abc_btn_colored_material;
  public static final int abc_btn_default_mtrl_shape;
  public static final int abc_btn_radio_material;
  public static final int abc_btn_radio_material_anim;
  public static final int abc_btn_radio_to_on_mtrl_000 = 2131099659;
  public static final int abc_btn_radio_to_on_mtrl_015 = 2131099660;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131099661;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131099662;
  public static final int abc_cab_background_internal_bg;
  public static final int abc_cab_background_top_material;
  public static final int abc_cab_background_top_mtrl_alpha;
  public static final int abc_control_background_material = 2131099666;
  public static final int abc_dialog_material_background;
  public static final int abc_edit_text_material;
  public static final int abc_ic_ab_back_material;
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131099670;
  public static final int abc_ic_clear_material = 2131099671;
  public static final int abc_ic_commit_search_api_mtrl_alpha;
  public static final int abc_ic_go_search_api_material = 2131099673;
  public static final int abc_ic_menu_copy_mtrl_am_alpha;
  public static final int abc_ic_menu_cut_mtrl_alpha;
  public static final int abc_ic_menu_overflow_material = 2131099676;
  public static final int abc_ic_menu_paste_mtrl_am_alpha;
  public static final int abc_ic_menu_selectall_mtrl_alpha;
  public static final int abc_ic_menu_share_mtrl_alpha;
  public static final int abc_ic_search_api_material = 2131099680;
  public static final int abc_ic_star_black_16dp = 2131099681;
  public static final int abc_ic_star_black_36dp = 2131099682;
  public static final int abc_ic_star_black_48dp = 2131099683;
  public static final int abc_ic_star_half_black_16dp = 2131099684;
  public static final int abc_ic_star_half_black_36dp = 2131099685;
  public static final int abc_ic_star_half_black_48dp = 2131099686;
  public static final int abc_ic_voice_search_api_material = 2131099687;
  public static final int abc_item_background_holo_dark = 2131099688;
  public static final int abc_item_background_holo_light = 2131099689;
  public static final int abc_list_divider_material = 2131099690;
  public static final int abc_list_divider_mtrl_alpha;
  public static final int abc_list_focused_holo = 2131099692;
  public static final int abc_list_longpressed_holo = 2131099693;
  public static final int abc_list_pressed_holo_dark = 2131099694;
  public static final int abc_list_pressed_holo_light = 2131099695;
  public static final int abc_list_selector_background_transition_holo_dark = 2131099696;
  public static final int abc_list_selector_background_transition_holo_light = 2131099697;
  public static final int abc_list_selector_disabled_holo_dark = 2131099698;
  public static final int abc_list_selector_disabled_holo_light = 2131099699;
  public static final int abc_list_selector_holo_dark = 2131099700;
  public static final int abc_list_selector_holo_light = 2131099701;
  public static final int abc_menu_hardkey_panel_mtrl_mult;
  public static final int abc_popup_background_mtrl_mult;
  public static final int abc_ratingbar_indicator_material;
  public static final int abc_ratingbar_material;
  public static final int abc_ratingbar_small_material;
  public static final int abc_scrubber_control_off_mtrl_alpha = 2131099707;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131099708;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131099709;
  public static final int abc_scrubber_primary_mtrl_alpha = 2131099710;
  public static final int abc_scrubber_track_mtrl_alpha = 2131099711;
  public static final int abc_seekbar_thumb_material;
  public static final int abc_seekbar_tick_mark_material;
  public static final int abc_seekbar_track_material;
  public static final int abc_spinner_mtrl_am_alpha;
  public static final int abc_spinner_textfield_background_material;
  public static final int abc_switch_thumb_material;
  public static final int abc_switch_track_mtrl_alpha;
  public static final int abc_tab_indicator_material;
  public static final int abc_tab_indicator_mtrl_alpha = 2131099720;
  public static final int abc_text_cursor_material;
  public static final int abc_text_select_handle_left_mtrl_dark;
  public static final int abc_text_select_handle_left_mtrl_light;
  public static final int abc_text_select_handle_middle_mtrl_dark;
  public static final int abc_text_select_handle_middle_mtrl_light;
  public static final int abc_text_select_handle_right_mtrl_dark;
  public static final int abc_text_select_handle_right_mtrl_light;
  public static final int abc_textfield_activated_mtrl_alpha;
  public static final int abc_textfield_default_mtrl_alpha;
  public static final int abc_textfield_search_activated_mtrl_alpha;
  public static final int abc_textfield_search_default_mtrl_alpha;
  public static final int abc_textfield_search_material;
  /**
   * Last field of the unbroken run: the 86 fields from the top of the class end here at
   * 2131099733. No field in this class holds 2131099734 through 2131099754.
   */
  public static final int abc_vector_test = 2131099733;
  /**
   * The values resume at 2131099755 and run four consecutive numbers, up to 2131099758 on the
   * unchecked-to-checked field.
   */
  public static final int btn_checkbox_checked_mtrl = 2131099755;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131099756;
  public static final int btn_checkbox_unchecked_mtrl = 2131099757;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131099758;
  /**
   * Skips 2131099759 to 2131099761, then continues with another run of four, 2131099762 to
   * 2131099765.
   */
  public static final int btn_radio_off_mtrl = 2131099762;
  public static final int btn_radio_off_to_on_mtrl_animation = 2131099763;
  public static final int btn_radio_on_mtrl = 2131099764;
  public static final int btn_radio_on_to_off_mtrl_animation = 2131099765;
  /**
   * The twelve notification-named fields take consecutive values 2131099859 to 2131099870. All are
   * set at declaration, so each is a compile-time constant.
   */
  public static final int notification_action_background = 2131099859;
  public static final int notification_bg = 2131099860;
  public static final int notification_bg_low = 2131099861;
  public static final int notification_bg_low_normal = 2131099862;
  public static final int notification_bg_low_pressed = 2131099863;
  public static final int notification_bg_normal = 2131099864;
  public static final int notification_bg_normal_pressed = 2131099865;
  public static final int notification_icon_background = 2131099866;
  public static final int notification_template_icon_bg = 2131099867;
  public static final int notification_template_icon_low_bg = 2131099868;
  public static final int notification_tile_bg = 2131099869;
  public static final int notify_panel_notification_icon_bg = 2131099870;
  /**
   * These last two fields, 2131099933 and 2131099934, hold the highest values in the class. A
   * field appended after them keeps the ascending order only if it takes a larger number.
   */
  public static final int tooltip_frame_dark = 2131099933;
  public static final int tooltip_frame_light = 2131099934;

  static {
    // Runs once when the class is initialized and assigns each blank final declared above exactly
    // once, in declaration order. The compiler rejects the class if any assignment is dropped or
    // repeated.
    abc_ab_share_pack_mtrl_alpha = 2131099648;
    abc_btn_borderless_material = 2131099650;
    abc_btn_check_material = 2131099651;
    abc_btn_check_material_anim = 2131099652;
    abc_btn_colored_material = 2131099655;
    abc_btn_default_mtrl_shape = 2131099656;
    abc_btn_radio_material = 2131099657;
    abc_btn_radio_material_anim = 2131099658;
    abc_cab_background_internal_bg = 2131099663;
    abc_cab_background_top_material = 2131099664;
    abc_cab_background_top_mtrl_alpha = 2131099665;
    abc_dialog_material_background = 2131099667;
    abc_edit_text_material = 2131099668;
    abc_ic_ab_back_material = 2131099669;
    abc_ic_commit_search_api_mtrl_alpha = 2131099672;
    abc_ic_menu_copy_mtrl_am_alpha = 2131099674;
    abc_ic_menu_cut_mtrl_alpha = 2131099675;
    abc_ic_menu_paste_mtrl_am_alpha = 2131099677;
    abc_ic_menu_selectall_mtrl_alpha = 2131099678;
    abc_ic_menu_share_mtrl_alpha = 2131099679;
    abc_list_divider_mtrl_alpha = 2131099691;
    abc_menu_hardkey_panel_mtrl_mult = 2131099702;
    abc_popup_background_mtrl_mult = 2131099703;
    abc_ratingbar_indicator_material = 2131099704;
    abc_ratingbar_material = 2131099705;
    abc_ratingbar_small_material = 2131099706;
    abc_seekbar_thumb_material = 2131099712;
    abc_seekbar_tick_mark_material = 2131099713;
    abc_seekbar_track_material = 2131099714;
    abc_spinner_mtrl_am_alpha = 2131099715;
    abc_spinner_textfield_background_material = 2131099716;
    abc_switch_thumb_material = 2131099717;
    abc_switch_track_mtrl_alpha = 2131099718;
    abc_tab_indicator_material = 2131099719;
    abc_text_cursor_material = 2131099721;
    abc_text_select_handle_left_mtrl_dark = 2131099722;
    abc_text_select_handle_left_mtrl_light = 2131099723;
    abc_text_select_handle_middle_mtrl_dark = 2131099724;
    abc_text_select_handle_middle_mtrl_light = 2131099725;
    abc_text_select_handle_right_mtrl_dark = 2131099726;
    abc_text_select_handle_right_mtrl_light = 2131099727;
    abc_textfield_activated_mtrl_alpha = 2131099728;
    abc_textfield_default_mtrl_alpha = 2131099729;
    abc_textfield_search_activated_mtrl_alpha = 2131099730;
    abc_textfield_search_default_mtrl_alpha = 2131099731;
    // This final assignment, 2131099732, sits one below the declared 2131099733 of
    // abc_vector_test, which ties the static block's values back into the unbroken run.
    abc_textfield_search_material = 2131099732;
  }
}
