/*
 * Maps Android resource names to the integer resource IDs that the platform's Resources and view
 * APIs take, grouped by resource type into nested holder classes: colors, dimensions, view IDs,
 * drawables, layouts, strings and styles. Each value packs a package byte (0x7f here), a type byte
 * and a 16-bit entry index as 0xPPTTEEEE. Every field in a given nested class shares one type
 * byte, so an ID from one group never equals an ID from another. Code elsewhere passes these ints
 * to framework calls, and the runtime resolves each ID against the compiled resource table. The
 * fields are static but not final, so each read fetches the current value at run time instead of a
 * constant inlined by the compiler.
 */
package com.renleno.ovsdk;

/**
 * Android 资源引用类
 */
public final class R {
    // 阻止实例化
    private R() {
    }

    /**
     * 颜色资源引用类
     */
    public static final class color {
        // 阻止实例化
        private color() {
        }

        /**
         * Every color shares the prefix 0x7f06. For example, 0x7f06001e splits into package 0x7f,
         * type 0x06 and entry 0x001e, which is 30. The value goes to a color lookup such as
         * Resources.getColor. Declaration order does not follow numeric order: this first field is
         * entry 0x1e, while the next ones count down to 0x1b. Lookups go by value alone, so
         * reordering the lines changes nothing.
         */
        public static int agt_color_999999 = 0x7f06001e;
        /**
         * The field is not final, so it is not a compile-time constant. It cannot be a switch case
         * label, and an assignment anywhere in the process changes what every later reader gets.
         */
        public static int agt_color_99000000 = 0x7f06001d;
        public static int agt_color_73000000 = 0x7f06001c;
        public static int agt_color_40000000 = 0x7f06001b;
        /**
         * The field name is only a Java identifier. Only the int value links it to a resource, so
         * renaming the field leaves the lookup as it was, but changing the number points the code
         * at a different resource or at none.
         */
        public static int agt_color_d9ffffff = 0x7f060023;
        public static int agt_color_ff000000 = 0x7f060024;
        public static int agt_color_cccccc = 0x7f06001f;
        /**
         * The named colors fill entries 0x20 through 0x22, between the hex-suffixed ones at 0x1f
         * and 0x23. Each keeps its own entry, so no two color fields resolve to the same resource.
         */
        public static int agt_color_confirm_dialog_continue = 0x7f060020;
        public static int agt_color_confirm_dialog_line = 0x7f060021;
        public static int agt_color_cta_text = 0x7f060022;
        public static int agt_color_reload_button = 0x7f060025;
        public static int agt_color_spread = 0x7f060026;
        public static int agt_dailog_background_color = 0x7f060027;
        public static int agt_splash_background_color = 0x7f060028;
        /**
         * This is the highest color entry, 0x29. Together the fields cover 0x1b through 0x29 with
         * no gap: 0x29 − 0x1b + 1 = 15, which matches the 15 fields declared.
         */
        public static int agt_splash_cta_color_single = 0x7f060029;
    }

    /**
     * 维度资源引用类
     */
    public static final class dimen {
        // 阻止实例化
        private dimen() {
        }

        /**
         * Dimensions use the prefix 0x7f07 and occupy entries 0x51 through 0x72. That is 0x72 −
         * 0x51 + 1 = 34 consecutive values, one per field. Callers read them through calls such as
         * Resources.getDimensionPixelSize, which turn the stored dimension into pixels for the
         * current display.
         */
        public static int agt_myoffer_ad_choice_margin_bottom = 0x7f070051;
        public static int agt_myoffer_ad_choice_margin_right = 0x7f070052;
        public static int agt_myoffer_ad_choice_margin_right_media_view = 0x7f070053;
        /**
         * The plain, _l, _s and _xs logo heights are four separate entries, 0x54 through 0x57.
         * Nothing in this class chooses among them; the calling code picks the field.
         */
        public static int agt_myoffer_banner_ad_logo_height = 0x7f070054;
        public static int agt_myoffer_banner_ad_logo_height_l = 0x7f070055;
        public static int agt_myoffer_banner_ad_logo_height_s = 0x7f070056;
        public static int agt_myoffer_banner_ad_logo_height_xs = 0x7f070057;
        /**
         * The width variants repeat the height pattern at 0x58 through 0x5b, in the same plain,
         * _l, _s, _xs order. A caller pairing a height with a width must pick the matching suffix
         * on both fields.
         */
        public static int agt_myoffer_banner_ad_logo_width = 0x7f070058;
        public static int agt_myoffer_banner_ad_logo_width_l = 0x7f070059;
        public static int agt_myoffer_banner_ad_logo_width_s = 0x7f07005a;
        public static int agt_myoffer_banner_ad_logo_width_xs = 0x7f07005b;
        public static int agt_myoffer_half_screen_button_size = 0x7f07005c;
        /**
         * The landscape and portrait description sizes are separate entries, 0x5d and 0x5e. The
         * choice between them is left to whatever code reads this class.
         */
        public static int agt_myoffer_half_screen_desc_size_landscape = 0x7f07005d;
        public static int agt_myoffer_half_screen_desc_size_portrait = 0x7f07005e;
        public static int agt_myoffer_half_screen_feedback_button_padding_left_right = 0x7f07005f;
        public static int agt_myoffer_half_screen_feedback_button_padding_top_bottom = 0x7f070060;
        public static int agt_myoffer_half_screen_icon_size = 0x7f070061;
        /**
         * The title sizes follow the same landscape/portrait split at 0x62 and 0x63, next to the
         * description pair above.
         */
        public static int agt_myoffer_half_screen_title_size_landscape = 0x7f070062;
        public static int agt_myoffer_half_screen_title_size_portrait = 0x7f070063;
        public static int agt_myoffer_landscape_banner_cta_max_width = 0x7f070064;
        public static int agt_myoffer_landscape_banner_cta_padding_horizontal = 0x7f070065;
        public static int agt_myoffer_normal_ad_logo_height = 0x7f070066;
        public static int agt_myoffer_normal_ad_logo_width = 0x7f070067;
        public static int agt_myoffer_panel_text_size_large = 0x7f070068;
        public static int agt_myoffer_panel_text_size_middle = 0x7f070069;
        public static int agt_myoffer_panel_text_size_small = 0x7f07006a;
        public static int agt_myoffer_splash_cta_height = 0x7f07006b;
        public static int agt_myoffer_splash_cta_padding_horizontal = 0x7f07006c;
        /**
         * The _v2 padding is its own entry, 0x6d, directly after the unsuffixed one at 0x6c. Both
         * stay addressable, and reading one never returns the other.
         */
        public static int agt_myoffer_splash_cta_padding_horizontal_v2 = 0x7f07006d;
        public static int agt_myoffer_splash_cta_text_size = 0x7f07006e;
        /**
         * The large and normal spread distances are distinct entries, 0x6f and 0x70.
         */
        public static int agt_myoffer_spread_max_distance_large = 0x7f07006f;
        public static int agt_myoffer_spread_max_distance_normal = 0x7f070070;
        public static int agt_myoffer_template_margin_bottom = 0x7f070071;
        /**
         * This is the last dimension entry, 0x72. No field in this class goes past it.
         */
        public static int agt_myoffer_template_margin_white = 0x7f070072;
    }

    /**
     * 资源标识符引用类
     */
    public static final class id {
        // 阻止实例化
        private id() {
        }

        /**
         * View IDs use the prefix 0x7f09 and are the values given to findViewById or set on views.
         * From this field at entry 0x56 up to 0xf9 the values run without a gap: 0xf9 − 0x56 + 1 =
         * 164, matching the 164 fields in that run.
         */
        public static int agt_base_media_ad_close = 0x7f090056;
        public static int agt_base_media_view_content = 0x7f090057;

        /**
         * The left image IDs come as a plain one, _01 to _04, _bottom and _top. The right group
         * declared below has only _01 to _03, _bottom and _top. Each name maps to its own
         * consecutive entry, from 0x58 up to 0x63.
         */
        public static int agt_iv_left = 0x7f090058;
        public static int agt_iv_left_01 = 0x7f090059;
        public static int agt_iv_left_02 = 0x7f09005a;
        public static int agt_iv_left_03 = 0x7f09005b;
        public static int agt_iv_left_04 = 0x7f09005c;
        public static int agt_iv_left_bottom = 0x7f09005d;
        public static int agt_iv_left_top = 0x7f09005e;
        public static int agt_iv_right_01 = 0x7f09005f;
        public static int agt_iv_right_02 = 0x7f090060;
        public static int agt_iv_right_03 = 0x7f090061;
        public static int agt_iv_right_bottom = 0x7f090062;
        public static int agt_iv_right_top = 0x7f090063;
        public static int agt_ll_title_desc = 0x7f090064;
        /**
         * Names such as "lable" are kept exactly as declared. Only the value 0x7f090065 matters at
         * run time.
         */
        public static int agt_myoffer_ad_lable = 0x7f090065;
        public static int agt_myoffer_ad_local_logo = 0x7f090066;
        public static int agt_myoffer_ad_logo = 0x7f090067;
        public static int agt_myoffer_ad_logo_container = 0x7f090068;
        public static int agt_myoffer_banner_ad_desc = 0x7f090069;
        public static int agt_myoffer_banner_ad_from = 0x7f09006a;
        public static int agt_myoffer_banner_ad_install_btn = 0x7f09006b;
        public static int agt_myoffer_banner_ad_install_btn_container = 0x7f09006c;
        public static int agt_myoffer_banner_ad_title = 0x7f09006d;
        public static int agt_myoffer_banner_close = 0x7f09006e;
        public static int agt_myoffer_banner_desc = 0x7f09006f;
        public static int agt_myoffer_banner_icon = 0x7f090070;
        public static int agt_myoffer_banner_icon_container = 0x7f090071;
        /**
         * A root ID and the IDs of its child views are plain ints with no nesting. Any
         * parent/child relation comes from the layout that declares them, not from this class.
         */
        public static int agt_myoffer_banner_root = 0x7f090072;
        public static int agt_myoffer_banner_template_view = 0x7f090073;
        public static int agt_myoffer_banner_view_for_anim_player_id = 0x7f090074;
        public static int agt_myoffer_banner_view_id = 0x7f090075;
        public static int agt_myoffer_banner_web = 0x7f090076;
        public static int agt_myoffer_btn_close_ch_id = 0x7f090077;
        public static int agt_myoffer_btn_close_header_view_id = 0x7f090078;
        /**
         * The close, countdown-close, header-close and mute button IDs take consecutive entries
         * 0x77 through 0x7b. Each one finds a different view.
         */
        public static int agt_myoffer_btn_close_id = 0x7f090079;
        public static int agt_myoffer_btn_countdown_close_id = 0x7f09007a;
        public static int agt_myoffer_btn_mute_id = 0x7f09007b;
        public static int agt_myoffer_button_group = 0x7f09007c;
        /**
         * The confirm dialog's continue, give-up, two line and message IDs fill 0x7d through 0x81.
         */
        public static int agt_myoffer_confirm_continue = 0x7f09007d;
        public static int agt_myoffer_confirm_give_up = 0x7f09007e;
        public static int agt_myoffer_confirm_line_1 = 0x7f09007f;
        public static int agt_myoffer_confirm_line_2 = 0x7f090080;
        public static int agt_myoffer_confirm_msg = 0x7f090081;
        public static int agt_myoffer_count_down_view_id = 0x7f090082;
        public static int agt_myoffer_cta_button_major = 0x7f090083;
        public static int agt_myoffer_cta_button_minor = 0x7f090084;
        public static int agt_myoffer_end_card_id = 0x7f090085;
        public static int agt_myoffer_feedback_container = 0x7f090086;
        public static int agt_myoffer_feedback_et = 0x7f090087;
        public static int agt_myoffer_feedback_iv_close = 0x7f090088;
        public static int agt_myoffer_feedback_ll_abnormal = 0x7f090089;
        public static int agt_myoffer_feedback_ll_id = 0x7f09008a;
        public static int agt_myoffer_feedback_ll_nobg_id = 0x7f09008b;
        public static int agt_myoffer_feedback_ll_report_ad_1 = 0x7f09008c;
        public static int agt_myoffer_feedback_ll_report_ad_2 = 0x7f09008d;
        public static int agt_myoffer_feedback_privacy_web_container = 0x7f09008e;
        /**
         * The nine numbered feedback text IDs happen to be consecutive, 0x7f09008f through
         * 0x7f090097. Nothing here guarantees that spacing, so code should name each field rather
         * than add an offset to the first one.
         */
        public static int agt_myoffer_feedback_tv_1 = 0x7f09008f;
        public static int agt_myoffer_feedback_tv_2 = 0x7f090090;
        public static int agt_myoffer_feedback_tv_3 = 0x7f090091;
        public static int agt_myoffer_feedback_tv_4 = 0x7f090092;
        public static int agt_myoffer_feedback_tv_5 = 0x7f090093;
        public static int agt_myoffer_feedback_tv_6 = 0x7f090094;
        public static int agt_myoffer_feedback_tv_7 = 0x7f090095;
        public static int agt_myoffer_feedback_tv_8 = 0x7f090096;
        public static int agt_myoffer_feedback_tv_9 = 0x7f090097;
        public static int agt_myoffer_feedback_tv_abnormal = 0x7f090098;
        public static int agt_myoffer_feedback_tv_commit = 0x7f090099;
        public static int agt_myoffer_feedback_tv_other_suggestion = 0x7f09009a;
        public static int agt_myoffer_feedback_tv_report_ad = 0x7f09009b;
        public static int agt_myoffer_feedback_tv_title = 0x7f09009c;
        /**
         * The full-screen top banner's CTA, description, icon and title IDs sit together at 0x9d
         * through 0xa0.
         */
        public static int agt_myoffer_full_screen_top_banner_cta = 0x7f09009d;
        public static int agt_myoffer_full_screen_top_banner_desc = 0x7f09009e;
        public static int agt_myoffer_full_screen_top_banner_icon = 0x7f09009f;
        public static int agt_myoffer_full_screen_top_banner_title = 0x7f0900a0;
        public static int agt_myoffer_full_screen_view_id = 0x7f0900a1;
        public static int agt_myoffer_guide2click_container = 0x7f0900a2;
        public static int agt_myoffer_guide2click_mask = 0x7f0900a3;
        public static int agt_myoffer_guide_to_click_finger = 0x7f0900a4;
        public static int agt_myoffer_half_screen_view_id = 0x7f0900a5;
        public static int agt_myoffer_header_panel_view_id = 0x7f0900a6;
        public static int agt_myoffer_iv_banner_icon = 0x7f0900a7;
        public static int agt_myoffer_ll_ad_mute = 0x7f0900a8;
        public static int agt_myoffer_ll_title_desc_container = 0x7f0900a9;
        public static int agt_myoffer_ll_top_content = 0x7f0900aa;
        public static int agt_myoffer_loading_id = 0x7f0900ab;
        /**
         * The name is kept as declared; the value 0x7f0900ac is what findViewById receives.
         */
        public static int agt_myoffer_main_resouce_container = 0x7f0900ac;
        public static int agt_myoffer_media_ad_bg_blur = 0x7f0900ad;
        public static int agt_myoffer_media_ad_container = 0x7f0900ae;
        public static int agt_myoffer_media_ad_cta = 0x7f0900af;
        public static int agt_myoffer_media_ad_cta_container = 0x7f0900b0;
        public static int agt_myoffer_media_ad_icon = 0x7f0900b1;
        public static int agt_myoffer_media_ad_main_image = 0x7f0900b2;
        public static int agt_myoffer_media_ad_main_image_container = 0x7f0900b3;
        public static int agt_myoffer_media_ad_simple_player_view_no_g2c = 0x7f0900b4;
        /**
         * The video player ID, 0xb5, is separate from the player view IDs declared below at 0xb8
         * through 0xbf, and each resolves to a different view.
         */
        public static int agt_myoffer_media_ad_video_player = 0x7f0900b5;
        public static int agt_myoffer_panel_cta_layout = 0x7f0900b6;
        public static int agt_myoffer_panel_view_blank = 0x7f0900b7;
        /**
         * The player container, cover icon, cover image, fail, player, progress bar, replay and
         * resume IDs are eight consecutive entries, 0xb8 through 0xbf.
         */
        public static int agt_myoffer_player_view_container_id = 0x7f0900b8;
        public static int agt_myoffer_player_view_cover_icon_id = 0x7f0900b9;
        public static int agt_myoffer_player_view_cover_img_id = 0x7f0900ba;
        public static int agt_myoffer_player_view_fail_id = 0x7f0900bb;
        public static int agt_myoffer_player_view_id = 0x7f0900bc;
        public static int agt_myoffer_player_view_progress_bar_id = 0x7f0900bd;
        public static int agt_myoffer_player_view_replay_img_id = 0x7f0900be;
        public static int agt_myoffer_player_view_resume_img_id = 0x7f0900bf;
        public static int agt_myoffer_rl = 0x7f0900c0;
        public static int agt_myoffer_rl_root = 0x7f0900c1;
        public static int agt_myoffer_rl_title = 0x7f0900c2;
        public static int agt_myoffer_simple_background = 0x7f0900c3;
        public static int agt_myoffer_simple_main_image = 0x7f0900c4;
        /**
         * The splash bottom-area IDs cover 0xc5 through 0xc9, and the content, CTA, label and
         * title IDs continue straight on from 0xca.
         */
        public static int agt_myoffer_splash_ad_bottom_bg = 0x7f0900c5;
        public static int agt_myoffer_splash_ad_bottom_container = 0x7f0900c6;
        public static int agt_myoffer_splash_ad_bottom_slide_hint = 0x7f0900c7;
        public static int agt_myoffer_splash_ad_bottom_slide_icon = 0x7f0900c8;
        public static int agt_myoffer_splash_ad_bottom_slide_title = 0x7f0900c9;
        public static int agt_myoffer_splash_ad_content_image_area = 0x7f0900ca;
        public static int agt_myoffer_splash_ad_cta_layout = 0x7f0900cb;
        public static int agt_myoffer_splash_ad_lable = 0x7f0900cc;
        public static int agt_myoffer_splash_ad_lable_area = 0x7f0900cd;
        public static int agt_myoffer_splash_ad_title = 0x7f0900ce;
        public static int agt_myoffer_splash_ambience_bg = 0x7f0900cf;
        public static int agt_myoffer_splash_bg = 0x7f0900d0;
        public static int agt_myoffer_splash_cta_text = 0x7f0900d1;
        public static int agt_myoffer_splash_desc = 0x7f0900d2;
        /**
         * The splash end card IDs take 0xd3 through 0xd9 in one unbroken block.
         */
        public static int agt_myoffer_splash_endcard_count_down_text = 0x7f0900d3;
        public static int agt_myoffer_splash_endcard_cta = 0x7f0900d4;
        public static int agt_myoffer_splash_endcard_desc = 0x7f0900d5;
        public static int agt_myoffer_splash_endcard_header_container = 0x7f0900d6;
        public static int agt_myoffer_splash_endcard_icon = 0x7f0900d7;
        public static int agt_myoffer_splash_endcard_title = 0x7f0900d8;
        public static int agt_myoffer_splash_endcard_top_bg = 0x7f0900d9;
        public static int agt_myoffer_splash_icon = 0x7f0900da;
        public static int agt_myoffer_splash_root = 0x7f0900db;
        public static int agt_myoffer_splash_skip = 0x7f0900dc;
        public static int agt_myoffer_splash_skip_area = 0x7f0900dd;
        public static int agt_myoffer_splash_web = 0x7f0900de;
        public static int agt_myoffer_template_bg_desc = 0x7f0900df;
        public static int agt_myoffer_title_desc = 0x7f0900e0;
        public static int agt_myoffer_tv_banner_desc = 0x7f0900e1;
        public static int agt_myoffer_tv_banner_title = 0x7f0900e2;
        public static int agt_myoffer_tv_countdown_text = 0x7f0900e3;
        public static int agt_myoffer_tv_reward_tips_icon_id = 0x7f0900e4;
        public static int agt_myoffer_tv_reward_tips_id = 0x7f0900e5;
        public static int agt_myoffer_tv_reward_tips_ll_id = 0x7f0900e6;
        public static int agt_myoffer_wave_anim_image = 0x7f0900e7;
        public static int agt_myoffer_wave_anim_image2 = 0x7f0900e8;
        /**
         * The swipe arrow, cross, finger, hint, host and stack IDs fill 0xe9 through 0xf4. All of
         * them are view identifiers under type byte 0x09.
         */
        public static int agt_swipe_arrow_horizontal_full = 0x7f0900e9;
        public static int agt_swipe_arrow_vertical_full = 0x7f0900ea;
        public static int agt_swipe_cross_horizontal_full = 0x7f0900eb;
        public static int agt_swipe_cross_vertical_full = 0x7f0900ec;
        public static int agt_swipe_finger_cross = 0x7f0900ed;
        public static int agt_swipe_finger_horizontal = 0x7f0900ee;
        public static int agt_swipe_finger_vertical = 0x7f0900ef;
        public static int agt_swipe_hint_text = 0x7f0900f0;
        public static int agt_swipe_interaction_host = 0x7f0900f1;
        public static int agt_swipe_stack_cross = 0x7f0900f2;
        public static int agt_swipe_stack_horizontal = 0x7f0900f3;
        public static int agt_swipe_stack_vertical = 0x7f0900f4;
        /**
         * These four fields sit in the ID group with prefix 0x7f09, whatever their names suggest.
         * They resolve as ID resources and carry no dimension value.
         */
        public static int agt_trace_overlay_cta_base_bottom_margin = 0x7f0900f5;
        public static int agt_trace_overlay_cta_extra_bottom_margin = 0x7f0900f6;
        public static int agt_trace_overlay_logo_base_translation_x = 0x7f0900f7;
        public static int agt_trace_overlay_logo_base_translation_y = 0x7f0900f8;
        /**
         * The same name appears in the layout group as 0x7f0c0068 and in the string group as
         * 0x7f12005b. Because the type bytes differ, the three fields name three different
         * resources, and passing one to an API meant for another type does not find the intended
         * resource.
         */
        public static int agt_web_load_fail_refresh = 0x7f0900f9;
        /**
         * This value, entry 0x3a1 (929), breaks the run that ends at 0xf9 (249). No field here
         * covers entries 0xfa through 0x3a0. Its lookup works the same way; the gap only means the
         * numbers are not a dense range.
         */
        public static int view_main = 0x7f0903a1;
    }

    /**
     * 可绘制对象（图片）资源引用类
     */
    public static final class drawable {
        // 阻止实例化
        private drawable() {
        }

        /**
         * Drawables use the prefix 0x7f08 and occupy entries 0x7e through 0xd7. That is 0xd7 −
         * 0x7e + 1 = 90 consecutive values, one per field. Callers pass them to calls such as
         * setImageResource or Resources.getDrawable.
         */
        public static int agt_browser_close_icon = 0x7f08007e;
        public static int agt_browser_left_icon = 0x7f08007f;
        public static int agt_browser_refresh_icon = 0x7f080080;
        public static int agt_browser_right_icon = 0x7f080081;
        /**
         * The "un" browser arrows are separate entries, 0x82 and 0x83, from the plain arrows at
         * 0x7f and 0x81. Swapping between them means swapping which field is passed.
         */
        public static int agt_browser_unleft_icon = 0x7f080082;
        public static int agt_browser_unright_icon = 0x7f080083;
        public static int agt_core_blue_corner_button_bg = 0x7f080084;
        public static int agt_core_icon_close = 0x7f080085;
        public static int agt_core_loading = 0x7f080086;
        public static int agt_core_warn_icon = 0x7f080087;
        public static int agt_interaction_arrow_hor = 0x7f080088;
        public static int agt_interaction_arrow_up = 0x7f080089;
        public static int agt_interaction_arrow_vert = 0x7f08008a;
        public static int agt_interaction_gesture = 0x7f08008b;
        public static int agt_interaction_swipe_tv_bg = 0x7f08008c;
        /**
         * This logo and the _default one right after it are two entries, 0x8d and 0x8e. Choosing
         * the default is up to the caller; no fallback happens here.
         */
        public static int agt_myoffer_ad_logo = 0x7f08008d;
        public static int agt_myoffer_ad_logo_default = 0x7f08008e;
        public static int agt_myoffer_arrow_down_v2 = 0x7f08008f;
        public static int agt_myoffer_arrow_up = 0x7f080090;
        public static int agt_myoffer_banner_close = 0x7f080091;
        public static int agt_myoffer_base_close_icon = 0x7f080092;
        public static int agt_myoffer_base_skip_icon = 0x7f080093;
        public static int agt_myoffer_bg_ambience_border = 0x7f080094;
        public static int agt_myoffer_bg_banner = 0x7f080095;
        public static int agt_myoffer_bg_banner_ad_choice = 0x7f080096;
        public static int agt_myoffer_bg_banner_native = 0x7f080097;
        public static int agt_myoffer_bg_bottom_banner = 0x7f080098;
        public static int agt_myoffer_bg_btn_cta_banner = 0x7f080099;
        /**
         * The radius_24 background is its own entry, 0x9a, apart from the plain CTA banner
         * background at 0x99.
         */
        public static int agt_myoffer_bg_btn_cta_banner_radius_24 = 0x7f08009a;
        public static int agt_myoffer_bg_btn_player_action_36 = 0x7f08009b;
        public static int agt_myoffer_bg_button_round_border_white = 0x7f08009c;
        public static int agt_myoffer_bg_circle_white = 0x7f08009d;
        public static int agt_myoffer_bg_feedback_button = 0x7f08009e;
        public static int agt_myoffer_bg_feedback_dialog = 0x7f08009f;
        public static int agt_myoffer_bg_feedback_submit = 0x7f0800a0;
        /**
         * The submit background has a base entry at 0xa0 and separate normal and pressed entries
         * at 0xa1 and 0xa2. All three are independent ints, and this class does not link them.
         */
        public static int agt_myoffer_bg_feedback_submit_normal = 0x7f0800a1;
        public static int agt_myoffer_bg_feedback_submit_pressed = 0x7f0800a2;
        public static int agt_myoffer_bg_feedback_textview = 0x7f0800a3;
        public static int agt_myoffer_bg_feedback_textview_color = 0x7f0800a4;
        public static int agt_myoffer_bg_feedback_textview_cta_color = 0x7f0800a5;
        /**
         * The normal and pressed text view backgrounds are entries 0xa6 and 0xa7, after the color
         * variants at 0xa4 and 0xa5.
         */
        public static int agt_myoffer_bg_feedback_textview_normal = 0x7f0800a6;
        public static int agt_myoffer_bg_feedback_textview_pressed = 0x7f0800a7;
        public static int agt_myoffer_bg_large_cta = 0x7f0800a8;
        public static int agt_myoffer_bg_red_radius_4 = 0x7f0800a9;
        public static int agt_myoffer_bg_splash_bottom = 0x7f0800aa;
        public static int agt_myoffer_bg_splash_card_bottom = 0x7f0800ab;
        public static int agt_myoffer_bg_splash_card_cta = 0x7f0800ac;
        public static int agt_myoffer_bg_splash_card_top = 0x7f0800ad;
        public static int agt_myoffer_bg_white_radius_14 = 0x7f0800ae;
        public static int agt_myoffer_close_icon = 0x7f0800af;
        public static int agt_myoffer_dash_white_line = 0x7f0800b0;
        public static int agt_myoffer_feedback_dialog_close = 0x7f0800b1;
        public static int agt_myoffer_feedback_icon = 0x7f0800b2;
        public static int agt_myoffer_finger_white_v1 = 0x7f0800b3;
        /**
         * The half-screen feedback normal and pressed backgrounds, at 0xb4 and 0xb5, are distinct
         * from the feedback backgrounds declared above.
         */
        public static int agt_myoffer_half_screen_bg_feedback_normal = 0x7f0800b4;
        public static int agt_myoffer_half_screen_bg_feedback_pressed = 0x7f0800b5;
        public static int agt_myoffer_invalid_button_shape_radius_24 = 0x7f0800b6;
        public static int agt_myoffer_left_white_arrow = 0x7f0800b7;
        public static int agt_myoffer_loading = 0x7f0800b8;
        public static int agt_myoffer_mask_half_shadow_bg = 0x7f0800b9;
        public static int agt_myoffer_native_bg_desc = 0x7f0800ba;
        public static int agt_myoffer_open_icon_gold = 0x7f0800bb;
        public static int agt_myoffer_panel_textview_2 = 0x7f0800bc;
        public static int agt_myoffer_panel_textview_banner = 0x7f0800bd;
        public static int agt_myoffer_player_fail = 0x7f0800be;
        public static int agt_myoffer_player_replay = 0x7f0800bf;
        public static int agt_myoffer_player_resume = 0x7f0800c0;
        public static int agt_myoffer_reward_icon = 0x7f0800c1;
        public static int agt_myoffer_right_arrow = 0x7f0800c2;
        public static int agt_myoffer_skip_icon = 0x7f0800c3;
        /**
         * The three slide-up arrows are consecutive at 0xc4 through 0xc6. As with the feedback
         * IDs, code should name each field rather than compute them from the first.
         */
        public static int agt_myoffer_slide_up_arrow_1 = 0x7f0800c4;
        public static int agt_myoffer_slide_up_arrow_2 = 0x7f0800c5;
        public static int agt_myoffer_slide_up_arrow_3 = 0x7f0800c6;
        public static int agt_myoffer_splash_ad_label_bg = 0x7f0800c7;
        public static int agt_myoffer_splash_bg_info = 0x7f0800c8;
        /**
         * The names carry "asseblem" as declared. The minor and minor_white variants follow at
         * 0xca and 0xcb, each its own drawable.
         */
        public static int agt_myoffer_splash_bg_rectangle_btn_cta_asseblem = 0x7f0800c9;
        public static int agt_myoffer_splash_bg_rectangle_btn_cta_asseblem_minor = 0x7f0800ca;
        public static int agt_myoffer_splash_bg_rectangle_btn_cta_asseblem_minor_white = 0x7f0800cb;
        public static int agt_myoffer_splash_bg_skip = 0x7f0800cc;
        public static int agt_myoffer_splash_star = 0x7f0800cd;
        public static int agt_myoffer_splash_star_gray = 0x7f0800ce;
        /**
         * The mute icons appear as an unsuffixed icon, an _s icon, and v2 mute and no-mute icons
         * at 0xcf through 0xd2. Toggling mute imagery means choosing between two of these fields.
         */
        public static int agt_myoffer_video_mute_icon = 0x7f0800cf;
        public static int agt_myoffer_video_mute_icon_s = 0x7f0800d0;
        public static int agt_myoffer_video_mute_v2 = 0x7f0800d1;
        public static int agt_myoffer_video_no_mute_v2 = 0x7f0800d2;
        public static int agt_myoffer_webview_bg_reload_button = 0x7f0800d3;
        public static int agt_myoffer_webview_reload_icon = 0x7f0800d4;
        public static int agt_player_view_placeholder_icon = 0x7f0800d5;
        /**
         * The reward tips icon and its _check variant are the last two drawable entries, 0xd6 and
         * 0xd7.
         */
        public static int agt_reward_tips_icon = 0x7f0800d6;
        public static int agt_reward_tips_icon_check = 0x7f0800d7;
    }

    /**
     * 布局文件资源引用类
     */
    public static final class layout {
        // 阻止实例化
        private layout() {
        }

        /**
         * Layouts use the prefix 0x7f0c and occupy entries 0x1f through 0x68. That is 0x68 − 0x1f
         * + 1 = 74 consecutive values, one per field. Callers typically pass them to
         * LayoutInflater.inflate or Activity.setContentView.
         */
        public static int agt_base_myoffer_media_ad_view = 0x7f0c001f;
        /**
         * The four banner sizes in the names each get their own layout entry, 0x20 through 0x23.
         * Nothing here maps a requested size to a field, so that selection lives with the caller.
         */
        public static int agt_myoffer_banner_ad_layout_300x250 = 0x7f0c0020;
        public static int agt_myoffer_banner_ad_layout_320x50 = 0x7f0c0021;
        public static int agt_myoffer_banner_ad_layout_320x90 = 0x7f0c0022;
        public static int agt_myoffer_banner_ad_layout_728x90 = 0x7f0c0023;
        public static int agt_myoffer_banner_ad_layout_no_main_res_320x90 = 0x7f0c0024;
        public static int agt_myoffer_banner_ad_layout_pure_picture = 0x7f0c0025;
        public static int agt_myoffer_banner_ad_layout_template = 0x7f0c0026;
        /**
         * The native banner layouts repeat the same size set at 0x27 through 0x2b, separate from
         * the non-native ones at 0x20 through 0x24.
         */
        public static int agt_myoffer_banner_native_ad_layout_300x250 = 0x7f0c0027;
        public static int agt_myoffer_banner_native_ad_layout_320x50 = 0x7f0c0028;
        public static int agt_myoffer_banner_native_ad_layout_320x90 = 0x7f0c0029;
        public static int agt_myoffer_banner_native_ad_layout_728x90 = 0x7f0c002a;
        public static int agt_myoffer_banner_native_ad_layout_no_main_res_320x90 = 0x7f0c002b;
        public static int agt_myoffer_close_header_view = 0x7f0c002c;
        public static int agt_myoffer_confirm_dialog = 0x7f0c002d;
        public static int agt_myoffer_cta_button_layout = 0x7f0c002e;
        /**
         * The portrait feedback layout at 0x2f and the _land one at 0x31 are separate entries with
         * the feedback button layout, 0x30, between them.
         */
        public static int agt_myoffer_feedback = 0x7f0c002f;
        public static int agt_myoffer_feedback_button = 0x7f0c0030;
        public static int agt_myoffer_feedback_land = 0x7f0c0031;
        public static int agt_myoffer_full_screen = 0x7f0c0032;
        public static int agt_myoffer_full_screen_top_panel = 0x7f0c0033;
        public static int agt_myoffer_h5_template_half_screen = 0x7f0c0034;
        public static int agt_myoffer_h5_template_splash = 0x7f0c0035;
        public static int agt_myoffer_half_screen_empty_info = 0x7f0c0036;
        /**
         * The horizontal and vertical half-screen layouts are entries 0x37 and 0x38, next to the
         * empty-info variant at 0x36.
         */
        public static int agt_myoffer_half_screen_horizontal = 0x7f0c0037;
        public static int agt_myoffer_half_screen_vertical = 0x7f0c0038;
        public static int agt_myoffer_include_banner_video_play_fail = 0x7f0c0039;
        public static int agt_myoffer_include_guide2click_container = 0x7f0c003a;
        public static int agt_myoffer_include_guide2click_mask = 0x7f0c003b;
        public static int agt_myoffer_include_splash_ad_layout_ad_label = 0x7f0c003c;
        public static int agt_myoffer_include_splash_ad_layout_skip_area = 0x7f0c003d;
        public static int agt_myoffer_include_video_play_fail = 0x7f0c003e;
        public static int agt_myoffer_large_cta_button_layout = 0x7f0c003f;
        public static int agt_myoffer_media_ad_view = 0x7f0c0040;
        public static int agt_myoffer_native_player_view = 0x7f0c0041;
        public static int agt_myoffer_panel_view_bottom_banner = 0x7f0c0042;
        public static int agt_myoffer_panel_view_bottom_banner_without_icon = 0x7f0c0043;
        public static int agt_myoffer_panel_view_empty_info = 0x7f0c0044;
        /**
         * The end card panel layouts cover orientation and with/without-icon combinations as six
         * fields, 0x45 through 0x49 plus the vertical portrait at 0x49. Each combination is a
         * separate layout ID.
         */
        public static int agt_myoffer_panel_view_endcard_horizontal_portrait = 0x7f0c0045;
        public static int agt_myoffer_panel_view_endcard_landscape = 0x7f0c0046;
        public static int agt_myoffer_panel_view_endcard_landscape_without_icon = 0x7f0c0047;
        public static int agt_myoffer_panel_view_endcard_portrait_without_icon = 0x7f0c0048;
        public static int agt_myoffer_panel_view_endcard_vertical_portrait = 0x7f0c0049;
        public static int agt_myoffer_panel_view_full_screen_empty_info = 0x7f0c004a;
        public static int agt_myoffer_panel_view_horizontal = 0x7f0c004b;
        public static int agt_myoffer_panel_view_horizontal_without_icon = 0x7f0c004c;
        public static int agt_myoffer_panel_view_vertical = 0x7f0c004d;
        public static int agt_myoffer_panel_view_vertical_without_icon = 0x7f0c004e;
        /**
         * The first, second and third scale layouts are consecutive, 0x4f through 0x51.
         */
        public static int agt_myoffer_scale_first = 0x7f0c004f;
        public static int agt_myoffer_scale_second = 0x7f0c0050;
        public static int agt_myoffer_scale_third = 0x7f0c0051;
        public static int agt_myoffer_simple_guide_to_click_cta = 0x7f0c0052;
        public static int agt_myoffer_simple_media_ad_view = 0x7f0c0053;
        public static int agt_myoffer_simple_player_banner_media_ad_view = 0x7f0c0054;
        public static int agt_myoffer_simple_player_media_ad_view = 0x7f0c0055;
        public static int agt_myoffer_simple_player_no_g2c_media_ad_view = 0x7f0c0056;
        /**
         * The splash layouts for card, vertical and single variants take 0x57 through 0x5d.
         * Orientation suffixes land and port are distinct entries rather than one ID resolved per
         * configuration here.
         */
        public static int agt_myoffer_splash_ad_layout_asseblem_card_horizontal = 0x7f0c0057;
        public static int agt_myoffer_splash_ad_layout_asseblem_card_vertical = 0x7f0c0058;
        public static int agt_myoffer_splash_ad_layout_asseblem_vertical_land = 0x7f0c0059;
        public static int agt_myoffer_splash_ad_layout_asseblem_vertical_port = 0x7f0c005a;
        public static int agt_myoffer_splash_ad_layout_single_bottom_slide = 0x7f0c005b;
        public static int agt_myoffer_splash_ad_layout_single_land = 0x7f0c005c;
        public static int agt_myoffer_splash_ad_layout_single_port = 0x7f0c005d;
        public static int agt_myoffer_splash_endcard = 0x7f0c005e;
        public static int agt_myoffer_template_left_image = 0x7f0c005f;
        public static int agt_myoffer_template_left_text = 0x7f0c0060;
        public static int agt_myoffer_template_text_float = 0x7f0c0061;
        public static int agt_myoffer_template_top_image = 0x7f0c0062;
        public static int agt_myoffer_template_top_text = 0x7f0c0063;
        public static int agt_myoffer_thirdparty_full_screen = 0x7f0c0064;
        public static int agt_myoffer_web_banner_ad_layout = 0x7f0c0065;
        public static int agt_myoffer_web_splash_ad_layout = 0x7f0c0066;
        public static int agt_swipe_g2c_v2_guide = 0x7f0c0067;
        /**
         * This layout shares its name with an ID field and a string field, but its value,
         * 0x7f0c0068, differs from both. Inflating with the ID or string value instead would not
         * load this layout.
         */
        public static int agt_web_load_fail_refresh = 0x7f0c0068;
    }

    /**
     * 字符串资源引用类
     */
    public static final class string {
        // 阻止实例化
        private string() {
        }

        /**
         * Strings use the prefix 0x7f12 and occupy entries 0x20 through 0x5b. That is 0x5b − 0x20
         * + 1 = 60 consecutive values, one per field. Callers pass them to Context.getString or
         * TextView.setText, which return the text for the current locale.
         */
        public static int agt_basead_ad_text = 0x7f120020;
        public static int agt_basead_click_empty = 0x7f120021;
        public static int agt_basead_click_fail = 0x7f120022;
        public static int agt_g2c_swipe_hint_text = 0x7f120023;
        /**
         * The location allow, ask-title and deny strings are three entries, 0x24 through 0x26.
         */
        public static int agt_location_allow = 0x7f120024;
        public static int agt_location_ask_title = 0x7f120025;
        public static int agt_location_deny = 0x7f120026;
        /**
         * The anim reward-exit continue and message strings at 0x27 and 0x28 are separate from the
         * plain reward-exit strings at 0x45 through 0x47. Changing one set leaves the other as it
         * is.
         */
        public static int agt_myoffer_anim_reward_exit_confirm_continue = 0x7f120027;
        public static int agt_myoffer_anim_reward_exit_confirm_msg = 0x7f120028;
        public static int agt_myoffer_click_no_response = 0x7f120029;
        public static int agt_myoffer_confirm_msg = 0x7f12002a;
        public static int agt_myoffer_continue = 0x7f12002b;
        /**
         * The countdown finish and countdown strings are 0x2c and 0x2d. Any value formatted into
         * them is supplied by the caller through the framework's string formatting, not by this
         * class.
         */
        public static int agt_myoffer_count_down_finish_rewarded = 0x7f12002c;
        public static int agt_myoffer_count_down_to_rewarded = 0x7f12002d;
        public static int agt_myoffer_cta_install_now = 0x7f12002e;
        public static int agt_myoffer_cta_learn_more = 0x7f12002f;
        /**
         * The feedback reason strings run from 0x30 through 0x3e as one unbroken block, with one
         * entry per reason.
         */
        public static int agt_myoffer_feedback_abnormal = 0x7f120030;
        public static int agt_myoffer_feedback_black_white_screen = 0x7f120031;
        public static int agt_myoffer_feedback_can_not_close = 0x7f120032;
        public static int agt_myoffer_feedback_fraud_ads = 0x7f120033;
        public static int agt_myoffer_feedback_hint = 0x7f120034;
        public static int agt_myoffer_feedback_induce_click = 0x7f120035;
        public static int agt_myoffer_feedback_not_interesting = 0x7f120036;
        public static int agt_myoffer_feedback_plagiarism = 0x7f120037;
        public static int agt_myoffer_feedback_report = 0x7f120038;
        public static int agt_myoffer_feedback_submit = 0x7f120039;
        public static int agt_myoffer_feedback_suggestion = 0x7f12003a;
        public static int agt_myoffer_feedback_text = 0x7f12003b;
        public static int agt_myoffer_feedback_video_freeze = 0x7f12003c;
        public static int agt_myoffer_feedback_violation_of_laws = 0x7f12003d;
        public static int agt_myoffer_feedback_vulgar_porn = 0x7f12003e;
        public static int agt_myoffer_give_up = 0x7f12003f;
        public static int agt_myoffer_intercept_web_file_download = 0x7f120040;
        public static int agt_myoffer_minor_cta_text = 0x7f120041;
        public static int agt_myoffer_next_step = 0x7f120042;
        public static int agt_myoffer_panel_disclaimer = 0x7f120043;
        public static int agt_myoffer_panel_version = 0x7f120044;
        /**
         * This is the non-anim reward-exit set: continue, give up and message at 0x45 through
         * 0x47, then the tips message at 0x48.
         */
        public static int agt_myoffer_reward_exit_confirm_continue = 0x7f120045;
        public static int agt_myoffer_reward_exit_confirm_give_up = 0x7f120046;
        public static int agt_myoffer_reward_exit_confirm_msg = 0x7f120047;
        public static int agt_myoffer_reward_exit_tips_msg = 0x7f120048;
        public static int agt_myoffer_reward_tips = 0x7f120049;
        public static int agt_myoffer_reward_tips_rewarded = 0x7f12004a;
        public static int agt_myoffer_slide_hint = 0x7f12004b;
        public static int agt_myoffer_splash_asseblem_card_cta_text = 0x7f12004c;
        public static int agt_myoffer_splash_asseblem_card_title = 0x7f12004d;
        public static int agt_myoffer_splash_bottom_hint = 0x7f12004e;
        public static int agt_myoffer_splash_bottom_hint2 = 0x7f12004f;
        /**
         * The splash strings take 0x4c through 0x52. The "bottom_hint2" and "tap_for_detail2"
         * fields are separate entries from their unsuffixed partners.
         */
        public static int agt_myoffer_splash_enter_immediately = 0x7f120050;
        public static int agt_myoffer_splash_left_count_hot_hint = 0x7f120051;
        public static int agt_myoffer_splash_skip_text = 0x7f120052;
        public static int agt_myoffer_tap_for_detail = 0x7f120053;
        public static int agt_myoffer_tap_for_detail2 = 0x7f120054;
        /**
         * The name keeps "paly" as declared, and the value 0x7f120055 is what the lookup uses.
         */
        public static int agt_myoffer_video_paly_fail_tips = 0x7f120055;
        public static int agt_myoffer_webview_reload = 0x7f120056;
        /**
         * The landing page dialog's stay, title and yes strings are 0x57 through 0x59.
         */
        public static int agt_web_land_page_dialog_stay = 0x7f120057;
        public static int agt_web_land_page_dialog_title = 0x7f120058;
        public static int agt_web_land_page_dialog_yes = 0x7f120059;
        public static int agt_web_load_fail_hint = 0x7f12005a;
        /**
         * This string entry, 0x5b, is the last in the group. It has the same name as an ID and a
         * layout, but a different value.
         */
        public static int agt_web_load_fail_refresh = 0x7f12005b;
    }

    /**
     * 样式资源引用类
     */
    public static final class style {
        // 阻止实例化
        private style() {
        }

        /**
         * Styles use the prefix 0x7f13 and occupy entries 0x4ad (1197) through 0x4b9 (1209). That
         * is 0x4b9 − 0x4ad + 1 = 13 consecutive values, one per field. A style ID is passed where
         * a theme or style resource is expected, for example as the themeResId argument of the
         * Dialog constructor.
         */
        public static int agt_myoffer_banner_close_view = 0x7f1304ad;
        public static int agt_myoffer_banner_privacy_text_style = 0x7f1304ae;
        public static int agt_myoffer_banner_versionname_text_style = 0x7f1304af;
        public static int agt_myoffer_feedback_dialog = 0x7f1304b0;
        public static int agt_myoffer_feedback_textview_style = 0x7f1304b1;
        /**
         * The feedback text view style and its _land variant are separate entries, 0x4b1 and
         * 0x4b2. Which one applies is decided by the caller.
         */
        public static int agt_myoffer_feedback_textview_style_land = 0x7f1304b2;
        public static int agt_myoffer_feedback_title = 0x7f1304b3;
        public static int agt_myoffer_half_screen = 0x7f1304b4;
        /**
         * The half_screen style and its fit_by_o variant are two entries, 0x4b4 and 0x4b5.
         */
        public static int agt_myoffer_half_screen_fit_by_o = 0x7f1304b5;
        public static int agt_myoffer_single_line = 0x7f1304b6;
        /**
         * The nofontpadding single-line style is its own entry, 0x4b7, after the plain single-line
         * style at 0x4b6.
         */
        public static int agt_myoffer_single_line_nofontpadding = 0x7f1304b7;
        /**
         * The two dialog styles are the last style entries, 0x4b8 and 0x4b9. Each would be handed
         * to dialog construction separately.
         */
        public static int agt_style_full_screen_translucent_dialog = 0x7f1304b8;
        public static int agt_system_dialog = 0x7f1304b9;
    }

}
