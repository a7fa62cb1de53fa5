/*
 * Defines a fixed table of int identifiers for drawable resources, one public static final field
 * per drawable, so other code can name a drawable by field instead of by raw number. Nothing here
 * computes or looks anything up; callers only read the fields. Most fields are constant
 * expressions given inline, but five are blank finals that the static initializer at the end
 * assigns, so they are ordinary runtime reads rather than compile-time constants. Every value
 * begins with 0x7f08, and values rise in declaration order, with gaps.
 */
package app.res.drawable;

/**
 * Drawable resource ids.
 */
public final class DrawableRes {
    /**
     * The lowest id in the table. Values climb by exactly one from here through 0x7f080097, so the
     * 86 fields down to abc_vector_test form one contiguous run. The compiler does not check that
     * two fields hold different ints, so a repeated value would compile silently and make those
     * two drawables indistinguishable by id.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080042;
    public static final int abc_action_bar_item_background_material = 0x7f080043;
    public static final int abc_btn_borderless_material = 0x7f080044;
    public static final int abc_btn_check_material = 0x7f080045;
    public static final int abc_btn_check_material_anim = 0x7f080046;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080047;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080048;
    public static final int abc_btn_colored_material = 0x7f080049;
    public static final int abc_btn_default_mtrl_shape = 0x7f08004a;
    public static final int abc_btn_radio_material = 0x7f08004b;
    public static final int abc_btn_radio_material_anim = 0x7f08004c;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08004d;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08004e;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08004f;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080050;
    public static final int abc_cab_background_internal_bg = 0x7f080051;
    public static final int abc_cab_background_top_material = 0x7f080052;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080053;
    public static final int abc_control_background_material = 0x7f080054;
    public static final int abc_dialog_material_background = 0x7f080055;
    public static final int abc_edit_text_material = 0x7f080056;
    public static final int abc_ic_ab_back_material = 0x7f080057;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080058;
    public static final int abc_ic_clear_material = 0x7f080059;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08005a;
    public static final int abc_ic_go_search_api_material = 0x7f08005b;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08005c;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08005d;
    public static final int abc_ic_menu_overflow_material = 0x7f08005e;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08005f;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080060;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080061;
    public static final int abc_ic_search_api_material = 0x7f080062;
    public static final int abc_ic_star_black_16dp = 0x7f080063;
    public static final int abc_ic_star_black_36dp = 0x7f080064;
    public static final int abc_ic_star_black_48dp = 0x7f080065;
    public static final int abc_ic_star_half_black_16dp = 0x7f080066;
    public static final int abc_ic_star_half_black_36dp = 0x7f080067;
    public static final int abc_ic_star_half_black_48dp = 0x7f080068;
    public static final int abc_ic_voice_search_api_material = 0x7f080069;
    public static final int abc_item_background_holo_dark = 0x7f08006a;
    public static final int abc_item_background_holo_light = 0x7f08006b;
    public static final int abc_list_divider_material = 0x7f08006c;
    public static final int abc_list_divider_mtrl_alpha = 0x7f08006d;
    public static final int abc_list_focused_holo = 0x7f08006e;
    public static final int abc_list_longpressed_holo = 0x7f08006f;
    public static final int abc_list_pressed_holo_dark = 0x7f080070;
    public static final int abc_list_pressed_holo_light = 0x7f080071;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080072;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080073;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080074;
    public static final int abc_list_selector_disabled_holo_light = 0x7f080075;
    public static final int abc_list_selector_holo_dark = 0x7f080076;
    public static final int abc_list_selector_holo_light = 0x7f080077;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080078;
    public static final int abc_popup_background_mtrl_mult = 0x7f080079;
    public static final int abc_ratingbar_indicator_material = 0x7f08007a;
    public static final int abc_ratingbar_material = 0x7f08007b;
    public static final int abc_ratingbar_small_material = 0x7f08007c;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08007d;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08007e;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08007f;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080080;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080081;
    public static final int abc_seekbar_thumb_material = 0x7f080082;
    public static final int abc_seekbar_tick_mark_material = 0x7f080083;
    public static final int abc_seekbar_track_material = 0x7f080084;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f080085;
    public static final int abc_spinner_textfield_background_material = 0x7f080086;
    public static final int abc_switch_thumb_material = 0x7f080087;
    public static final int abc_switch_track_mtrl_alpha = 0x7f080088;
    public static final int abc_tab_indicator_material = 0x7f080089;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08008a;
    public static final int abc_text_cursor_material = 0x7f08008b;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f08008c;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f08008d;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f08008e;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f08008f;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080090;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f080091;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080092;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080093;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080094;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080095;
    public static final int abc_textfield_search_material = 0x7f080096;
    public static final int abc_vector_test = 0x7f080097;
    /**
     * The run breaks here. After 0x7f080097 the next id is 0x7f0800a5, skipping thirteen values.
     * Similar skips recur below, for example 0x7f0800cf to 0x7f0800f7, so adjacent fields are not
     * guaranteed to differ by one.
     */
    public static final int avd_hide_password = 0x7f0800a5;
    public static final int avd_show_password = 0x7f0800a6;
    public static final int btn_checkbox_checked_mtrl = 0x7f0800c4;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800c5;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f0800c6;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800c7;
    public static final int btn_radio_off_mtrl = 0x7f0800cc;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0800cd;
    public static final int btn_radio_on_mtrl = 0x7f0800ce;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0800cf;
    public static final int design_bottom_navigation_item_background = 0x7f0800f7;
    public static final int design_fab_background = 0x7f0800f8;
    public static final int design_ic_visibility = 0x7f0800f9;
    public static final int design_ic_visibility_off = 0x7f0800fa;
    /**
     * A blank final with no initializer here; the static block assigns it 0x7f0800fb, which places
     * it between design_ic_visibility (0x7f0800fa) and design_snackbar_background (0x7f0800fc).
     * Because it is not a constant expression, it cannot be used as a switch case label or
     * annotation argument. Reading it from another class is not inlined at compile time and
     * triggers this class's initialization.
     */
    public static final int design_password_eye;
    public static final int design_snackbar_background = 0x7f0800fc;
    public static final int ic_clock_black_24dp = 0x7f080128;
    public static final int ic_keyboard_black_24dp = 0x7f080137;
    public static final int ic_mtrl_checked_circle = 0x7f08013c;
    public static final int ic_mtrl_chip_checked_black = 0x7f08013d;
    public static final int ic_mtrl_chip_checked_circle = 0x7f08013e;
    public static final int ic_mtrl_chip_close_circle = 0x7f08013f;
    public static final int material_cursor_drawable = 0x7f080164;
    public static final int material_ic_calendar_black_24dp = 0x7f080165;
    public static final int material_ic_clear_black_24dp = 0x7f080166;
    public static final int material_ic_edit_black_24dp = 0x7f080167;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f080168;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f080169;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f08016a;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f08016b;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f08016c;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f08016d;
    public static final int mtrl_dialog_background = 0x7f08016e;
    /**
     * Blank final, like the next field and mtrl_ic_cancel. The static block gives this pair
     * 0x7f08016f and 0x7f080170, and gives mtrl_ic_cancel 0x7f080172. That fills the holes around
     * mtrl_ic_arrow_drop_up (0x7f080171), so after initialization the ids from 0x7f08016e to
     * 0x7f080176 run without a gap.
     */
    public static final int mtrl_dropdown_arrow;
    public static final int mtrl_ic_arrow_drop_down;
    public static final int mtrl_ic_arrow_drop_up = 0x7f080171;
    public static final int mtrl_ic_cancel;
    public static final int mtrl_ic_error = 0x7f080173;
    public static final int mtrl_popupmenu_background = 0x7f080174;
    public static final int mtrl_popupmenu_background_dark = 0x7f080175;
    public static final int mtrl_tabs_default_indicator = 0x7f080176;
    /**
     * The last blank final, assigned 0x7f080179 in the static block. It sits after
     * mtrl_tabs_default_indicator (0x7f080176) and before notification_action_background
     * (0x7f08017e), with gaps on both sides.
     */
    public static final int navigation_empty_icon;
    /**
     * Starts a contiguous run of eleven ids, 0x7f08017e through 0x7f080188.
     */
    public static final int notification_action_background = 0x7f08017e;
    public static final int notification_bg = 0x7f08017f;
    public static final int notification_bg_low = 0x7f080180;
    public static final int notification_bg_low_normal = 0x7f080181;
    public static final int notification_bg_low_pressed = 0x7f080182;
    public static final int notification_bg_normal = 0x7f080183;
    public static final int notification_bg_normal_pressed = 0x7f080184;
    public static final int notification_icon_background = 0x7f080185;
    public static final int notification_template_icon_bg = 0x7f080186;
    public static final int notification_template_icon_low_bg = 0x7f080187;
    public static final int notification_tile_bg = 0x7f080188;
    /**
     * Jumps from 0x7f080188 to 0x7f080190, another gap after the contiguous notification run
     * above.
     */
    public static final int notify_panel_notification_icon_bg = 0x7f080190;
    public static final int test_custom_background = 0x7f0801b8;
    public static final int tooltip_frame_dark = 0x7f0801bb;
    /**
     * Highest id in the table, 0x7f0801bc. Keeping the ascending order means any entry appended
     * after it needs a larger value.
     */
    public static final int tooltip_frame_light = 0x7f0801bc;

    static {
        // Assigns each of the five blank finals exactly once. Java requires every blank static
        // final to be definitely assigned by the end of static initialization, so removing a line
        // here fails to compile, and so does assigning the same field twice. These assignments run
        // when the class is initialized, for example on the first read of one of these five
        // fields.
        design_password_eye = 0x7f0800fb;
        mtrl_dropdown_arrow = 0x7f08016f;
        mtrl_ic_arrow_drop_down = 0x7f080170;
        mtrl_ic_cancel = 0x7f080172;
        navigation_empty_icon = 0x7f080179;
    }
}
