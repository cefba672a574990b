package com.norrevik.mobile;

/**
 * Integer resource identifiers used by the application runtime.
 */
public final class R {

    private R() {
    }

    /**
     * Animation identifiers.
     */
    public static final class anim {

        private anim() {
        }

        public static int abc_fade_in = 0x7f010000;
        public static int abc_fade_out = 0x7f010001;
        public static int abc_grow_fade_in_from_bottom = 0x7f010002;
        public static int abc_popup_enter = 0x7f010003;
        public static int abc_popup_exit = 0x7f010004;
        public static int abc_shrink_fade_out_from_bottom = 0x7f010005;
        public static int abc_slide_in_bottom = 0x7f010006;
        public static int abc_slide_in_top = 0x7f010007;
        public static int abc_slide_out_bottom = 0x7f010008;
        public static int abc_slide_out_top = 0x7f010009;
        public static int abc_tooltip_enter = 0x7f01000a;
        public static int abc_tooltip_exit = 0x7f01000b;

        public static int btn_checkbox_to_checked_box_inner_merged_animation = 0x7f01000c;
        public static int btn_checkbox_to_checked_box_outer_merged_animation = 0x7f01000d;
        public static int btn_checkbox_to_checked_icon_null_animation = 0x7f01000e;

        public static int btn_checkbox_to_unchecked_box_inner_merged_animation = 0x7f01000f;
        public static int btn_checkbox_to_unchecked_check_path_merged_animation = 0x7f010010;
        public static int btn_checkbox_to_unchecked_icon_null_animation = 0x7f010011;

        public static int btn_radio_to_off_mtrl_dot_group_animation = 0x7f010012;
        public static int btn_radio_to_off_mtrl_ring_outer_animation = 0x7f010013;
        public static int btn_radio_to_off_mtrl_ring_outer_path_animation = 0x7f010014;

        public static int btn_radio_to_on_mtrl_dot_group_animation = 0x7f010015;
        public static int btn_radio_to_on_mtrl_ring_outer_animation = 0x7f010016;
        public static int btn_radio_to_on_mtrl_ring_outer_path_animation = 0x7f010017;

        public static int button_click = 0x7f010018;
        public static int button_hide = 0x7f010019;
        public static int button_hide_alpha = 0x7f01001a;
        public static int button_show = 0x7f01001b;
        public static int button_show_alpha = 0x7f01001c;
        public static int click = 0x7f01001d;
        public static int cycle_5 = 0x7f01001e;
        public static int design_bottom_sheet_slide_in = 0x7f01001f;
        public static int design_bottom_sheet_slide_out = 0x7f010020;
        public static int design_snackbar_in = 0x7f010021;
        public static int design_snackbar_out = 0x7f010022;

        public static int donate_hide = 0x7f010023;
        public static int donate_show = 0x7f010024;

        public static int fade_in = 0x7f010025;
        public static int fade_out = 0x7f010026;
        public static int fadein_animation = 0x7f010027;
        public static int fadeout_animation = 0x7f010028;
        public static int fragment_fast_out_extra_slow_in = 0x7f010029;
        public static int grow_fade_in_from_bottom = 0x7f01002a;

        public static int litele_logo = 0x7f01002b;
        public static int market_scale = 0x7f01002c;
        public static int market_scale2 = 0x7f01002d;
        public static int matrrp_logo = 0x7f01002e;

        public static int mtrl_bottom_sheet_slide_in = 0x7f01002f;
        public static int mtrl_bottom_sheet_slide_out = 0x7f010030;
        public static int mtrl_card_lowers_interpolator = 0x7f010031;

        public static int popup_enter = 0x7f010036;
        public static int popup_exit = 0x7f010037;
        public static int popup_fade_in = 0x7f010038;
        public static int popup_fade_out = 0x7f010039;

        public static int popup_hide = 0x7f01003a;
        public static int popup_hide_notification = 0x7f01003b;
        public static int popup_show = 0x7f01003c;
        public static int popup_show_notification = 0x7f01003d;

        public static int radial_hide = 0x7f01003e;
        public static int radial_item_hide = 0x7f01003f;
        public static int radial_item_show = 0x7f010040;
        public static int radial_show = 0x7f010041;

        public static int rotate_animation = 0x7f010042;
        public static int rotate_animation2 = 0x7f010043;
        public static int scale = 0x7f010044;
        public static int scale2 = 0x7f010045;

        public static int shrink_fade_out_from_bottom = 0x7f010046;
        public static int slide_in_bottom = 0x7f010047;
        public static int slide_in_top = 0x7f010048;
        public static int slide_out_bottom = 0x7f010049;
        public static int slide_out_top = 0x7f01004a;
        public static int vibrate = 0x7f01004b;
    }

    /**
     * Animator identifiers.
     */
    public static final class animator {

        private animator() {
        }

        public static int reduce_size = 0x7f02001e;
        public static int regain_size = 0x7f02001f;
    }

    /**
     * Attribute identifiers.
     */
    public static final class attr {

        private attr() {
        }

        public static int adSize = 0x7f030026;
        public static int adSizes = 0x7f030027;
        public static int adUnitId = 0x7f030028;

        public static int arcColor = 0x7f030036;
        public static int arcWidth = 0x7f030038;

        public static int buyButtonAppearance = 0x7f030085;
        public static int buyButtonHeight = 0x7f030086;
        public static int buyButtonText = 0x7f030087;
        public static int buyButtonWidth = 0x7f030088;

        public static int cameraBearing = 0x7f030089;
        public static int cameraTargetLat = 0x7f03008a;
        public static int cameraTargetLng = 0x7f03008b;
        public static int cameraTilt = 0x7f03008c;
        public static int cameraZoom = 0x7f03008d;
        public static int clockwise = 0x7f0300cd;

        public static int enabled = 0x7f03015a;
        public static int environment = 0x7f030165;

        public static int fragmentMode = 0x7f0301a8;
        public static int fragmentStyle = 0x7f0301a9;

        public static int mapType = 0x7f030261;
        public static int maskedWalletDetailsBackground = 0x7f030262;
        public static int maskedWalletDetailsButtonBackground = 0x7f030263;
        public static int maskedWalletDetailsButtonTextAppearance = 0x7f030264;
        public static int maskedWalletDetailsHeaderTextAppearance = 0x7f030265;
        public static int maskedWalletDetailsLogoImageType = 0x7f030266;
        public static int maskedWalletDetailsLogoTextColor = 0x7f030267;
        public static int maskedWalletDetailsTextAppearance = 0x7f030268;

        public static int max = 0x7f030285;

        public static int progress = 0x7f0302ff;
        public static int progressColor = 0x7f030302;
        public static int progressWidth = 0x7f030303;

        public static int rotation = 0x7f03031a;
        public static int roundEdges = 0x7f03031d;

        public static int seekArcStyle = 0x7f030328;

        public static int startAngle = 0x7f030367;
        public static int sweepAngle = 0x7f030383;

        public static int themeCustom = 0x7f0303d5;
        public static int thumb = 0x7f0303d8;
        public static int thumbOffset = 0x7f0303db;
        public static int touchInside = 0x7f0303ff;

        public static int uiCompass = 0x7f030414;
        public static int uiRotateGestures = 0x7f030415;
        public static int uiScrollGestures = 0x7f030416;
        public static int uiTiltGestures = 0x7f030417;
        public static int uiZoomControls = 0x7f030418;
        public static int uiZoomGestures = 0x7f030419;
        public static int useViewLifecycle = 0x7f03041e;

        public static int zOrderOnTop = 0x7f030440;
    }

    /**
     * Color identifiers.
     */
    public static final class color {

        private color() {
        }

        public static int black = 0x7f050021;
        public static int black20 = 0x7f050022;
        public static int black30 = 0x7f050023;
        public static int black60 = 0x7f050024;
        public static int black_60_transparency = 0x7f050025;
        public static int black_72_transparency = 0x7f050026;
        public static int black_75_transparency = 0x7f050027;

        public static int blue = 0x7f050028;
        public static int blue_button_smi_dialog = 0x7f050029;
        public static int blue_not_active_switch = 0x7f05002a;

        public static int bpg_accent = 0x7f05002b;
        public static int bpg_background = 0x7f05002c;
        public static int bpg_button_disabled = 0x7f05002d;
        public static int bpg_divider = 0x7f05002e;
        public static int bpg_error = 0x7f05002f;
        public static int bpg_input_hint = 0x7f050030;
        public static int bpg_nav_inactive = 0x7f050031;
        public static int bpg_outline = 0x7f050032;
        public static int bpg_primary = 0x7f050033;
        public static int bpg_primary_pressed = 0x7f050034;
        public static int bpg_red_glow = 0x7f050035;
        public static int bpg_scrim = 0x7f050036;
        public static int bpg_success = 0x7f050037;
        public static int bpg_surface = 0x7f050038;
        public static int bpg_surface_elevated = 0x7f050039;
        public static int bpg_surface_soft = 0x7f05003a;
        public static int bpg_text_primary = 0x7f05003b;
        public static int bpg_text_secondary = 0x7f05003c;
        public static int bpg_warning = 0x7f05003d;

        public static int car_hp_line = 0x7f050046;

        public static int colorAccent = 0x7f05004c;
        public static int colorPrimary = 0x7f05004d;
        public static int colorPrimaryDark = 0x7f05004e;

        public static int color_000000C9 = 0x7f05004f;
        public static int color_00FFBA08 = 0x7f050050;
        public static int color_0F0F0F = 0x7f050051;
        public static int color_15_273647 = 0x7f050052;
        public static int color_15_FFFFFF = 0x7f050053;
        public static int color_1AE2310C = 0x7f050054;
        public static int color_1F2024 = 0x7f050055;
        public static int color_1FFFFFFF = 0x7f050056;
        public static int color_20212A = 0x7f050057;
        public static int color_212121 = 0x7f050058;
        public static int color_252736 = 0x7f050059;
        public static int color_252736_61 = 0x7f05005a;
        public static int color_257728 = 0x7f05005b;
        public static int color_262836 = 0x7f05005c;
        public static int color_262837 = 0x7f05005d;
        public static int color_26_FFFFFF = 0x7f05005e;
        public static int color_28_252736 = 0x7f05005f;
        public static int color_2A2A3754 = 0x7f050060;
        public static int color_2E303B = 0x7f050061;
        public static int color_30EF37 = 0x7f050062;
        public static int color_313148 = 0x7f050063;
        public static int color_323343 = 0x7f050064;
        public static int color_333548 = 0x7f050065;
        public static int color_38383D = 0x7f050066;
        public static int color_384DF1 = 0x7f050067;
        public static int color_40_121212 = 0x7f050068;
        public static int color_40_608CFF = 0x7f050069;
        public static int color_42B6BFD9 = 0x7f05006a;
        public static int color_444754 = 0x7f05006b;
        public static int color_4586FF8B = 0x7f05006c;
        public static int color_45FF8989 = 0x7f05006d;
        public static int color_474960 = 0x7f05006e;
        public static int color_49_252736 = 0x7f05006f;
        public static int color_4CDB5A = 0x7f050070;
        public static int color_4D555555 = 0x7f050071;
        public static int color_50_121212 = 0x7f050072;
        public static int color_50_676B89 = 0x7f050073;
        public static int color_50_B6BFD9 = 0x7f050074;
        public static int color_53_2B2D38 = 0x7f050075;
        public static int color_58_515151 = 0x7f050076;
        public static int color_597B8D = 0x7f050077;
        public static int color_5E6076 = 0x7f050078;
        public static int color_5F9BDC = 0x7f050079;
        public static int color_66E2310C = 0x7f05007a;
        public static int color_6D6D6D = 0x7f05007b;
        public static int color_6F717C = 0x7f05007c;
        public static int color_7592A1 = 0x7f05007d;
        public static int color_75_212333 = 0x7f05007e;
        public static int color_7D252736 = 0x7f05007f;
        public static int color_7D86A0 = 0x7f050080;
        public static int color_80B6BFD9_50 = 0x7f050081;
        public static int color_80E2310C = 0x7f050082;
        public static int color_80FFE564 = 0x7f050083;
        public static int color_80_608CFF = 0x7f050084;
        public static int color_85_262536 = 0x7f050085;
        public static int color_8C0000 = 0x7f050086;
        public static int color_9CB6BFD9_61 = 0x7f050087;
        public static int color_9F280F = 0x7f050088;
        public static int color_AB38383D = 0x7f050089;
        public static int color_ABFFC757 = 0x7f05008a;
        public static int color_B6BFD9 = 0x7f05008b;
        public static int color_BDC6EF = 0x7f05008c;
        public static int color_EF3B30 = 0x7f05008d;
        public static int color_FF4D5877 = 0x7f05008e;
        public static int color_FF5531 = 0x7f05008f;
        public static int color_FF8F8F8F = 0x7f050090;
        public static int color_FFA61D = 0x7f050091;
        public static int color_FFB001 = 0x7f050092;
        public static int color_FFB138 = 0x7f050093;
        public static int color_FFBA08 = 0x7f050094;
        public static int color_FFBA0800 = 0x7f050095;
        public static int color_FFD66D = 0x7f050096;
        public static int color_FFDE67 = 0x7f050097;
        public static int color_FFDED8 = 0x7f050098;
        public static int color_FFE2310C = 0x7f050099;
        public static int color_FFFFBA08 = 0x7f05009a;
        public static int color_FFFFC700 = 0x7f05009b;

        public static int common_action_bar_splitter = 0x7f05009c;
        public static int common_signin_btn_dark_text_default = 0x7f0500a8;
        public static int common_signin_btn_dark_text_disabled = 0x7f0500a9;
        public static int common_signin_btn_dark_text_focused = 0x7f0500aa;
        public static int common_signin_btn_dark_text_pressed = 0x7f0500ab;
        public static int common_signin_btn_default_background = 0x7f0500ac;
        public static int common_signin_btn_light_text_default = 0x7f0500ad;
        public static int common_signin_btn_light_text_disabled = 0x7f0500ae;
        public static int common_signin_btn_light_text_focused = 0x7f0500af;
        public static int common_signin_btn_light_text_pressed = 0x7f0500b0;

        public static int dark_bg_smi_dialog = 0x7f0500b1;
        public static int dark_bg_smi_dialog_43 = 0x7f0500b2;
        public static int dark_bg_smi_dialog_67 = 0x7f0500b3;
        public static int default_blue_light = 0x7f0500b4;

        public static int diving_school_actual_answer = 0x7f0500df;
        public static int diving_school_actual_answers_border = 0x7f0500e0;
        public static int diving_school_bg_dialog_end_test = 0x7f0500e1;
        public static int diving_school_bg_end_test = 0x7f0500e2;
        public static int diving_school_bg_radial_dark = 0x7f0500e3;
        public static int diving_school_bg_radial_light = 0x7f0500e4;
        public static int diving_school_bg_radial_light_25 = 0x7f0500e5;
        public static int diving_school_border_end_test = 0x7f0500e6;
        public static int diving_school_green_text_color = 0x7f0500e7;
        public static int diving_school_not_active_color = 0x7f0500e8;
        public static int diving_school_not_actual_answer = 0x7f0500e9;
        public static int diving_school_yellow_text_background = 0x7f0500ea;

        public static int fuel_line = 0x7f0500ef;

        public static int gradient1 = 0x7f0500f0;
        public static int gradient2 = 0x7f0500f1;

        public static int gray = 0x7f0500f2;

        public static int ic_launcher_background = 0x7f0500f5;

        public static int inv_background = 0x7f0500f6;
        public static int inv_background_dialog_apply = 0x7f0500f7;
        public static int inv_background_item_in_ivn = 0x7f0500f8;
        public static int inv_background_items = 0x7f0500f9;
        public static int inv_background_main_menu = 0x7f0500fa;
        public static int inv_bg_chat_if_other = 0x7f0500fb;
        public static int inv_bg_edit_text_chat = 0x7f0500fc;
        public static int inv_chat_gradient_end = 0x7f0500fd;
        public static int inv_chat_gradient_start = 0x7f0500fe;
        public static int inv_full_transparency = 0x7f0500ff;
        public static int inv_gradient_end = 0x7f050100;
        public static int inv_gradient_start = 0x7f050101;
        public static int inv_items_name_color_in_chat = 0x7f050102;
        public static int inv_not_active_text = 0x7f050103;
        public static int inv_players_color = 0x7f050104;
        public static int inv_this_text = 0x7f050105;

        public static int launcher_nav_tint = 0x7f050106;
        public static int launcher_play_tint = 0x7f050107;
        public static int launcher_segment_text = 0x7f050108;
        public static int launcher_segment_tint = 0x7f050109;
        public static int launcher_switch_thumb = 0x7f05010a;
        public static int launcher_switch_track = 0x7f05010b;

        public static int menuTextDisable = 0x7f05012e;
        public static int menuTextEnable = 0x7f05012f;

        public static int orange = 0x7f050165;

        public static int progress_gray = 0x7f05016e;
        public static int progress_gray_dark = 0x7f05016f;

        public static int purple_200 = 0x7f050170;
        public static int purple_500 = 0x7f050171;
        public static int purple_700 = 0x7f050172;

        public static int red_7 = 0x7f050174;
        public static int red_bg_queue_smi_dialog = 0x7f050175;
        public static int red_bg_queue_smi_dialog_15 = 0x7f050176;
        public static int red_bg_queue_smi_dialog_25 = 0x7f050177;
        public static int red_bg_queue_smi_dialog_50 = 0x7f050178;
        public static int red_bg_queue_smi_dialog_75 = 0x7f050179;
        public static int red_diagnostics = 0x7f05017a;

        public static int shadow_black = 0x7f050181;
        public static int shadow_white = 0x7f050182;

        public static int speed = 0x7f050183;

        public static int teal_200 = 0x7f05018a;
        public static int teal_700 = 0x7f05018b;

        public static int transparent = 0x7f050190;

        public static int wallet_bright_foreground_disabled_holo_light = 0x7f050191;
        public static int wallet_bright_foreground_holo_dark = 0x7f050192;
        public static int wallet_bright_foreground_holo_light = 0x7f050193;
        public static int wallet_dim_foreground_disabled_holo_dark = 0x7f050194;
        public static int wallet_dim_foreground_holo_dark = 0x7f050195;
        public static int wallet_dim_foreground_inverse_disabled_holo_dark = 0x7f050196;
        public static int wallet_dim_foreground_inverse_holo_dark = 0x7f050197;
        public static int wallet_highlighted_text_holo_dark = 0x7f050198;
        public static int wallet_highlighted_text_holo_light = 0x7f050199;
        public static int wallet_hint_foreground_holo_dark = 0x7f05019a;
        public static int wallet_hint_foreground_holo_light = 0x7f05019b;
        public static int wallet_holo_blue_light = 0x7f05019c;
        public static int wallet_link_text_light = 0x7f05019d;

        public static int white = 0x7f05019e;
        public static int white15 = 0x7f05019f;
        public static int white25 = 0x7f0501a0;
        public static int white50 = 0x7f0501a1;
        public static int white6 = 0x7f0501a2;
        public static int white80 = 0x7f0501a3;

        public static int yellow = 0x7f0501a4;
        public static int yellow_active_switch = 0x7f0501a5;
        public static int yellow_line = 0x7f0501a6;
    }

    /**
     * Dimension identifiers.
     */
    public static final class dimen {

        private dimen() {
        }

        public static int bpg_body_text_size = 0x7f0602e4;
        public static int bpg_button_text_size = 0x7f0602e5;
        public static int bpg_caption_text_size = 0x7f0602e6;
        public static int bpg_card_elevation = 0x7f0602e7;
        public static int bpg_card_padding_horizontal = 0x7f0602e8;
        public static int bpg_card_padding_vertical = 0x7f0602e9;
        public static int bpg_card_width = 0x7f0602ea;
        public static int bpg_control_height = 0x7f0602eb;
        public static int bpg_corner_radius = 0x7f0602ec;
        public static int bpg_input_corner_radius = 0x7f0602ed;
        public static int bpg_logo_size = 0x7f0602ee;
        public static int bpg_nav_height = 0x7f0602ef;
        public static int bpg_radius_dialog = 0x7f0602f0;
        public static int bpg_radius_large = 0x7f0602f1;
        public static int bpg_radius_medium = 0x7f0602f2;
        public static int bpg_radius_small = 0x7f0602f3;
        public static int bpg_screen_padding_horizontal = 0x7f0602f4;
        public static int bpg_screen_padding_vertical = 0x7f0602f5;
        public static int bpg_spacing_lg = 0x7f0602f6;
        public static int bpg_spacing_md = 0x7f0602f7;
        public static int bpg_spacing_sm = 0x7f0602f8;
        public static int bpg_spacing_xl = 0x7f0602f9;
        public static int bpg_spacing_xs = 0x7f0602fa;
        public static int bpg_subtitle_text_size = 0x7f0602fb;
        public static int bpg_text_body = 0x7f0602fc;
        public static int bpg_text_caption = 0x7f0602fd;
        public static int bpg_text_card_title = 0x7f0602fe;
        public static int bpg_text_title = 0x7f0602ff;
        public static int bpg_title_text_size = 0x7f060300;

        public static int fab_margin = 0x7f06033f;
    }

    /**
     * Drawable identifiers.
     */
    public static final class drawable {

        private drawable() {
        }

        public static int attach_black_round_rect = 0x7f07005e;
        public static int attach_icon_left_right = 0x7f07005f;
        public static int attach_icon_push_pull = 0x7f070060;
        public static int attach_icon_rot = 0x7f070061;
        public static int attach_icon_scale = 0x7f070062;
        public static int attach_icon_top_bott = 0x7f070063;
        public static int attach_left_button = 0x7f070064;
        public static int attach_right_button = 0x7f070065;
        public static int attach_top_rounded_yellow = 0x7f070066;
        public static int attach_yellow_icon_bg = 0x7f070067;

        public static int auth_bg_button = 0x7f070068;
        public static int auth_bg_email = 0x7f070069;

        public static int background_br_dialog_updown = 0x7f07006c;
        public static int background_br_input = 0x7f07006d;
        public static int background_window_red = 0x7f07006e;

        public static int bg = 0x7f07006f;

        public static int bpg_splash_background = 0x7f070070;

        public static int br_dialog_scroll_thumb = 0x7f070071;
        public static int br_dialog_scroll_track = 0x7f070072;
        public static int br_list_active = 0x7f070073;
        public static int br_list_inactive = 0x7f070074;

        public static int btn_bg_1 = 0x7f070075;

        public static int butt = 0x7f07007e;
        public static int button_br_red = 0x7f07007f;
        public static int button_br_red_unfilled = 0x7f070080;
        public static int button_br_red_unfilled_ss = 0x7f070081;

        public static int discord_logo = 0x7f07009d;
        public static int download_progress = 0x7f07009e;

        public static int gpstd = 0x7f0700a1;
        public static int greenzonatd = 0x7f0700a2;

        public static int heart = 0x7f0700a3;
        public static int helper_ic_dialog_select__0 = 0x7f0700a4;

        public static int hpbarr = 0x7f0700a5;

        public static int hud = 0x7f0700a6;
        public static int hud_armor = 0x7f0700a7;
        public static int hud_armor_scale = 0x7f0700a8;
        public static int hud_armore = 0x7f0700a9;
        public static int hud_b = 0x7f0700aa;
        public static int hud_back = 0x7f0700ab;
        public static int hud_bg_money = 0x7f0700ac;
        public static int hud_bind_icon = 0x7f0700ad;
        public static int hud_bp = 0x7f0700ae;
        public static int hud_c = 0x7f0700af;
        public static int hud_camera_icon = 0x7f0700b0;
        public static int hud_cartridges_bg = 0x7f0700b1;
        public static int hud_cartridges_ic = 0x7f0700b2;
        public static int hud_center = 0x7f0700b3;
        public static int hud_chat_arrow_bg = 0x7f0700b4;
        public static int hud_chat_button_bg = 0x7f0700b5;
        public static int hud_chat_input_bg = 0x7f0700b6;
        public static int hud_chat_send_bg = 0x7f0700b7;
        public static int hud_chat_send_message_bg = 0x7f0700b8;
        public static int hud_chat_type = 0x7f0700b9;
        public static int hud_chat_type_bg = 0x7f0700ba;
        public static int hud_d = 0x7f0700bb;
        public static int hud_darar = 0x7f0700bc;
        public static int hud_disck = 0x7f0700bd;
        public static int hud_down = 0x7f0700be;
        public static int hud_geo_ic = 0x7f0700bf;
        public static int hud_green_active_bg = 0x7f0700c0;
        public static int hud_green_btn = 0x7f0700c1;
        public static int hud_green_inactive_bg = 0x7f0700c2;
        public static int hud_green_zone_bg = 0x7f0700c3;
        public static int hud_green_zone_weapon = 0x7f0700c4;
        public static int hud_health = 0x7f0700c5;
        public static int hud_health_bg = 0x7f0700c6;
        public static int hud_health_scale = 0x7f0700c7;
        public static int hud_heart = 0x7f0700c8;
        public static int hud_heartt = 0x7f0700c9;
        public static int hud_heath_new = 0x7f0700ca;
        public static int hud_hide_chat_icon = 0x7f0700cb;
        public static int hud_input_bg = 0x7f0700cc;
        public static int hud_inventory_icon = 0x7f0700cd;
        public static int hud_logo_img = 0x7f0700ce;
        public static int hud_menu = 0x7f0700cf;
        public static int hud_menu_icon = 0x7f0700d0;
        public static int hud_menuu = 0x7f0700d1;
        public static int hud_money_bg = 0x7f0700d2;
        public static int hud_money_icon = 0x7f0700d3;
        public static int hud_money_icon_bg = 0x7f0700d4;
        public static int hud_noty = 0x7f0700d5;
        public static int hud_opacity_btn = 0x7f0700d6;
        public static int hud_pb_new = 0x7f0700d7;
        public static int hud_phone_prize_draw = 0x7f0700d8;
        public static int hud_plus_bg = 0x7f0700d9;
        public static int hud_plus_icon_bg = 0x7f0700da;
        public static int hud_present_bg = 0x7f0700db;
        public static int hud_present_glow = 0x7f0700dc;
        public static int hud_present_icon = 0x7f0700dd;
        public static int hud_quest_icon = 0x7f0700de;
        public static int hud_radar = 0x7f0700df;
        public static int hud_radar_2 = 0x7f0700e0;
        public static int hud_radar_circle = 0x7f0700e1;
        public static int hud_ruble = 0x7f0700e2;
        public static int hud_s = 0x7f0700e3;
        public static int hud_scale = 0x7f0700e4;
        public static int hud_server_number_bg = 0x7f0700e5;
        public static int hud_shop = 0x7f0700e6;
        public static int hud_shop_icon = 0x7f0700e7;
        public static int hud_shop_red_circle = 0x7f0700e8;
        public static int hud_speedometer_arrow_icon = 0x7f0700e9;
        public static int hud_speedometer_delimiter_btn = 0x7f0700ea;
        public static int hud_speedometer_disable_btn = 0x7f0700eb;
        public static int hud_speedometer_door_icon = 0x7f0700ec;
        public static int hud_speedometer_enable_btn = 0x7f0700ed;
        public static int hud_speedometer_enable_gold_btn = 0x7f0700ee;
        public static int hud_speedometer_main_shadow = 0x7f0700ef;
        public static int hud_speedometer_menu_decoration = 0x7f0700f0;
        public static int hud_square_opacity_btn = 0x7f0700f1;
        public static int hud_star = 0x7f0700f2;
        public static int hud_star_opacity = 0x7f0700f3;
        public static int hud_star_yellow = 0x7f0700f4;
        public static int hud_tablet_icon = 0x7f0700f5;
        public static int hud_time_bg = 0x7f0700f6;
        public static int hud_timer_icon = 0x7f0700f7;
        public static int hud_up = 0x7f0700f8;
        public static int hud_weapon_ak = 0x7f0700f9;
        public static int hud_weapon_baton = 0x7f0700fa;
        public static int hud_weapon_bg = 0x7f0700fb;
        public static int hud_weapon_colt = 0x7f0700fc;
        public static int hud_weapon_dyldo = 0x7f0700fd;
        public static int hud_weapon_fist = 0x7f0700fe;
        public static int hud_weapon_knife = 0x7f0700ff;
        public static int hud_weapon_m16 = 0x7f070100;
        public static int hud_weapon_pistol = 0x7f070101;
        public static int hud_weapon_rifle = 0x7f070102;
        public static int hud_weapon_shadow = 0x7f070103;
        public static int hud_weapon_shotgun = 0x7f070104;
        public static int hud_weapon_sniper = 0x7f070105;
        public static int hud_weapon_staff = 0x7f070106;

        public static int ic_baseline_notifications_24 = 0x7f070107;
        public static int ic_buttoncolor = 0x7f070108;
        public static int ic_buttoncolor3 = 0x7f070109;

        public static int ic_close = 0x7f07010b;
        public static int ic_dialog_bg = 0x7f07010c;
        public static int ic_dialog_button_negative = 0x7f07010d;
        public static int ic_dialog_button_positive = 0x7f07010e;
        public static int ic_dialog_input_bg = 0x7f07010f;
        public static int ic_dialog_list_bg = 0x7f070110;
        public static int ic_dialog_scrollbar_thumb = 0x7f070111;
        public static int ic_dialog_scrollbar_track = 0x7f070112;
        public static int ic_dialog_select = 0x7f070113;
        public static int ic_hud_armor = 0x7f070114;
        public static int ic_hud_hp = 0x7f070115;

        public static int ic_launcher_close = 0x7f070117;
        public static int ic_launcher_foreground = 0x7f070118;
        public static int ic_launcher_monochrome = 0x7f070119;
        public static int ic_launcher_play = 0x7f07011a;
        public static int ic_launcher_play_0 = 0x7f07011b;
        public static int ic_launcher_play_bg = 0x7f07011c;
        public static int ic_launcher_scrollbar_thumb = 0x7f07011d;
        public static int ic_launcher_scrollbar_track = 0x7f07011e;
        public static int ic_launcher_settings = 0x7f07011f;
        public static int ic_launcher_splash = 0x7f070120;
        public static int ic_launcher_user = 0x7f070121;

        public static int ic_mainmenu = 0x7f070122;
        public static int ic_mainmenu_on = 0x7f070123;

        public static int ic_nav_news = 0x7f070128;
        public static int ic_nav_servers = 0x7f070129;
        public static int ic_nav_settings = 0x7f07012a;

        public static int ic_nickname_bg = 0x7f07012b;
        public static int ic_notification_bpg = 0x7f07012c;
        public static int ic_password_off = 0x7f07012d;
        public static int ic_password_on = 0x7f07012e;
        public static int ic_server = 0x7f07012f;
        public static int ic_server_bg = 0x7f070130;
        public static int ic_serveron = 0x7f070131;

        public static int ic_settingsmenu = 0x7f070132;
        public static int ic_settingsmenu_on = 0x7f070133;

        public static int ic_social_telegram = 0x7f070134;
        public static int ic_social_vk = 0x7f070135;
        public static int ic_social_youtube = 0x7f070136;

        public static int ic_star = 0x7f070137;
        public static int ic_star_on = 0x7f070138;

        public static int ic_story_stroke = 0x7f070139;

        public static int ic_toggle_off = 0x7f07013a;
        public static int ic_toggle_on = 0x7f07013b;

        public static int ic_url = 0x7f07013c;

        public static int ic_y_star = 0x7f07013d;

        public static int indeterminate_drawable = 0x7f07013f;
        public static int internet = 0x7f070140;

        public static int knyazev_work = 0x7f070141;

        public static int launcher_background = 0x7f070142;
        public static int launcher_bpg_logo = 0x7f070143;
        public static int launcher_card_background = 0x7f070144;
        public static int launcher_chip_background = 0x7f070145;
        public static int launcher_dialog_background = 0x7f070146;
        public static int launcher_hero_background = 0x7f070147;
        public static int launcher_input_background = 0x7f070148;
        public static int launcher_loading = 0x7f070149;
        public static int launcher_main_play_ic = 0x7f07014a;
        public static int launcher_nav_home = 0x7f07014b;
        public static int launcher_navigation_background = 0x7f07014c;
        public static int launcher_news_image_placeholder = 0x7f07014d;
        public static int launcher_play_background = 0x7f07014e;
        public static int launcher_red_buttons_bg = 0x7f07014f;
        public static int launcher_segment_background = 0x7f070150;
        public static int launcher_server_card_background = 0x7f070151;
        public static int launcher_skeleton_background = 0x7f070152;

        public static int logo = 0x7f070153;
        public static int logo_transperent = 0x7f070154;
        public static int logobrred = 0x7f070155;
        public static int logobrx2 = 0x7f070156;

        public static int off_micro = 0x7f070177;

        public static int progreessbar2 = 0x7f070178;
        public static int progress_color = 0x7f070179;
        public static int progress_drawable_bg = 0x7f07017a;
        public static int progressbar = 0x7f07017b;
        public static int progressbar_launcher = 0x7f07017c;

        public static int protect2 = 0x7f07017d;
        public static int protectico = 0x7f07017e;

        public static int recommended_bg = 0x7f07017f;

        public static int scrubber_control_disabled_holo = 0x7f070180;
        public static int scrubber_control_focused_holo = 0x7f070181;
        public static int scrubber_control_normal_holo = 0x7f070182;
        public static int scrubber_control_pressed_holo = 0x7f070183;

        public static int seek_arc_control_selector = 0x7f070184;

        public static int seekbar_drawable = 0x7f070185;
        public static int seekbar_thumb = 0x7f070186;

        public static int servers_bg = 0x7f070187;

        public static int speedo_ablinker = 0x7f070188;
        public static int speedo_arrow = 0x7f070189;
        public static int speedo_arrow_left = 0x7f07018a;
        public static int speedo_arrowa = 0x7f07018b;
        public static int speedo_blink = 0x7f07018c;
        public static int speedo_blinker = 0x7f07018d;
        public static int speedo_center = 0x7f07018e;
        public static int speedo_doors = 0x7f07018f;
        public static int speedo_engine = 0x7f070190;
        public static int speedo_fuel = 0x7f070191;
        public static int speedo_h = 0x7f070192;
        public static int speedo_health = 0x7f070193;
        public static int speedo_km = 0x7f070194;
        public static int speedo_right = 0x7f070195;
        public static int speedo_scale = 0x7f070196;
        public static int speedo_scale2 = 0x7f070197;
        public static int speedo_scale3 = 0x7f070198;
        public static int speedo_scale4 = 0x7f070199;
        public static int speedo_scale5 = 0x7f07019a;
        public static int speedo_scale6 = 0x7f07019b;

        public static int story_blackout = 0x7f07019c;
        public static int story_fg = 0x7f07019d;

        public static int togle_selector = 0x7f07019f;

        public static int weapon_0 = 0x7f0701a2;
        public static int weapon_1 = 0x7f0701a3;
        public static int weapon_10 = 0x7f0701a4;
        public static int weapon_11 = 0x7f0701a5;
        public static int weapon_12 = 0x7f0701a6;
        public static int weapon_13 = 0x7f0701a7;
        public static int weapon_14 = 0x7f0701a8;
        public static int weapon_15 = 0x7f0701a9;
        public static int weapon_16 = 0x7f0701aa;
        public static int weapon_17 = 0x7f0701ab;
        public static int weapon_18 = 0x7f0701ac;
        public static int weapon_2 = 0x7f0701ad;
        public static int weapon_21 = 0x7f0701ae;
        public static int weapon_22 = 0x7f0701af;
        public static int weapon_23 = 0x7f0701b0;
        public static int weapon_24 = 0x7f0701b1;
        public static int weapon_25 = 0x7f0701b2;
        public static int weapon_26 = 0x7f0701b3;
        public static int weapon_27 = 0x7f0701b4;
        public static int weapon_28 = 0x7f0701b5;
        public static int weapon_29 = 0x7f0701b6;
        public static int weapon_3 = 0x7f0701b7;
        public static int weapon_30 = 0x7f0701b8;
        public static int weapon_31 = 0x7f0701b9;
        public static int weapon_32 = 0x7f0701ba;
        public static int weapon_33 = 0x7f0701bb;
        public static int weapon_34 = 0x7f0701bc;
        public static int weapon_35 = 0x7f0701bd;
        public static int weapon_36 = 0x7f0701be;
        public static int weapon_37 = 0x7f0701bf;
        public static int weapon_38 = 0x7f0701c0;
        public static int weapon_39 = 0x7f0701c1;
        public static int weapon_4 = 0x7f0701c2;
        public static int weapon_40 = 0x7f0701c3;
        public static int weapon_41 = 0x7f0701c4;
        public static int weapon_42 = 0x7f0701c5;
        public static int weapon_43 = 0x7f0701c6;
        public static int weapon_44 = 0x7f0701c7;
        public static int weapon_45 = 0x7f0701c8;
        public static int weapon_46 = 0x7f0701c9;
        public static int weapon_5 = 0x7f0701ca;
        public static int weapon_6 = 0x7f0701cb;
        public static int weapon_7 = 0x7f0701cc;
        public static int weapon_8 = 0x7f0701cd;
        public static int weapon_9 = 0x7f0701ce;

        public static int widgetgetin = 0x7f0701cf;
        public static int youtube_logo = 0x7f0701d0;
    }

    /**
     * Font identifiers.
     */
    public static final class font {

        private font() {
        }

        public static int akrobat_bold = 0x7f080000;
        public static int akrobat_extra_bold = 0x7f080001;
        public static int akrobat_extrabold = 0x7f080002;
        public static int akrobat_semi_bold = 0x7f080003;
        public static int akrobat_semibold = 0x7f080004;

        public static int din_pro_black = 0x7f080005;
        public static int din_pro_black_italic = 0x7f080006;
        public static int din_pro_bold = 0x7f080007;
        public static int din_pro_medium = 0x7f080008;

        public static int gilroy_semibold = 0x7f080009;
        public static int gotham_pro_bold = 0x7f08000a;

        public static int montserrat_black = 0x7f08000b;
        public static int montserrat_bold = 0x7f08000c;
        public static int montserrat_bolditalic = 0x7f08000d;
        public static int montserrat_medium = 0x7f08000e;
        public static int montserrat_regular = 0x7f08000f;
        public static int montsserat_semibold = 0x7f080010;

        public static int muller_bold = 0x7f080011;
        public static int muller_medium = 0x7f080012;
        public static int muller_regular = 0x7f080013;

        public static int plate = 0x7f080014;

        public static int pt_root_ui_bold = 0x7f080015;
        public static int pt_root_ui_light = 0x7f080016;
        public static int pt_root_ui_medium = 0x7f080017;
        public static int pt_root_ui_regular = 0x7f080018;

        public static int roboto_black = 0x7f080019;
        public static int roboto_bold = 0x7f08001a;
        public static int roboto_medium = 0x7f08001b;
        public static int roboto_regular = 0x7f08001c;

        public static int ru_font = 0x7f08001d;
        public static int speed = 0x7f08001e;
        public static int speed_br = 0x7f08001f;

        public static int tajawal_regular = 0x7f080020;

        public static int ttnorms_blackitalic = 0x7f080021;
        public static int ttnorms_bold = 0x7f080022;
        public static int ttnorms_extrabold = 0x7f080023;
        public static int ttnorms_light = 0x7f080024;
        public static int ttnorms_medium = 0x7f080025;
        public static int ttnorms_mediumitalic = 0x7f080026;
        public static int ttnorms_regular = 0x7f080027;

        public static int ua_font = 0x7f080028;

        public static int visby_cf_bold = 0x7f080029;
        public static int visby_round_cf_extra_bold = 0x7f08002a;

        public static int weiktonmods = 0x7f08002b;
    }

    /**
     * View identifiers.
     */
    public static final class id {

        private id() {
        }

        public static int armour_bg = 0x7f090052;
        public static int armour_icon = 0x7f090053;
        public static int armour_text = 0x7f090054;

        public static int attach_exit_butt = 0x7f090057;
        public static int attach_left_butt = 0x7f090058;
        public static int attach_leftright = 0x7f090059;
        public static int attach_leftright_butt = 0x7f09005a;
        public static int attach_line2 = 0x7f09005b;
        public static int attach_line3 = 0x7f09005c;
        public static int attach_line4 = 0x7f09005d;
        public static int attach_line5 = 0x7f09005e;
        public static int attach_line6 = 0x7f09005f;
        public static int attach_line7 = 0x7f090060;
        public static int attach_main_layot = 0x7f090061;
        public static int attach_pushpull = 0x7f090062;
        public static int attach_pushpull_icon = 0x7f090063;
        public static int attach_right_button = 0x7f090064;
        public static int attach_rotX = 0x7f090065;
        public static int attach_rotY = 0x7f090066;
        public static int attach_rotZ = 0x7f090067;
        public static int attach_rot_iconX = 0x7f090068;
        public static int attach_rot_iconY = 0x7f090069;
        public static int attach_save_butt = 0x7f09006a;
        public static int attach_scale = 0x7f09006b;
        public static int attach_topbott = 0x7f09006c;
        public static int attach_topbott_icon = 0x7f09006d;

        public static int book_now = 0x7f090079;

        public static int btn_close = 0x7f09007f;
        public static int btn_reinstall_client = 0x7f090080;
        public static int btn_reinstall_data = 0x7f090081;
        public static int btn_settings = 0x7f090082;

        public static int button_negative = 0x7f090084;
        public static int button_negative_text = 0x7f090085;
        public static int button_positive = 0x7f090086;
        public static int button_positive_text = 0x7f090087;

        public static int buyButton = 0x7f090088;
        public static int buy_now = 0x7f090089;
        public static int buy_with_google = 0x7f09008a;

        public static int classic = 0x7f09009e;

        public static int constraintLayout17 = 0x7f0900a8;
        public static int constraintLayout18 = 0x7f0900a9;
        public static int constraintLayout19 = 0x7f0900aa;

        public static int dark_screen = 0x7f0900b8;

        public static int dialog = 0x7f0900c5;
        public static int dialog_body = 0x7f0900c6;
        public static int dialog_buttons = 0x7f0900c8;
        public static int dialog_caption = 0x7f0900c9;
        public static int dialog_field1 = 0x7f0900ca;
        public static int dialog_field2 = 0x7f0900cb;
        public static int dialog_field3 = 0x7f0900cc;
        public static int dialog_field4 = 0x7f0900cd;
        public static int dialog_input = 0x7f0900ce;
        public static int dialog_input_layout = 0x7f0900cf;
        public static int dialog_list = 0x7f0900d0;
        public static int dialog_list_layout = 0x7f0900d1;
        public static int dialog_list_recycler = 0x7f0900d2;
        public static int dialog_tablist_row = 0x7f0900d3;
        public static int dialog_text = 0x7f0900d4;
        public static int dialog_text_layout = 0x7f0900d5;

        public static int download_guide_text = 0x7f0900dd;
        public static int download_logo = 0x7f0900de;
        public static int download_progressbar = 0x7f0900df;
        public static int download_text = 0x7f0900e0;

        public static int front_ui_layout = 0x7f090103;

        public static int grayscale = 0x7f09010f;
        public static int guideline26 = 0x7f090114;
        public static int guideline27 = 0x7f090115;
        public static int guideline28 = 0x7f090116;
        public static int guideline33 = 0x7f090117;
        public static int guideline34 = 0x7f090118;
        public static int guideline36 = 0x7f090119;
        public static int guideline37 = 0x7f09011a;
        public static int guideline38 = 0x7f09011b;
        public static int guideline43 = 0x7f09011c;
        public static int guideline44 = 0x7f09011d;
        public static int guideline45 = 0x7f09011e;
        public static int guideline46 = 0x7f09011f;
        public static int guideline47 = 0x7f090120;

        public static int header_layout = 0x7f090121;

        public static int health_bg = 0x7f090123;
        public static int health_icon = 0x7f090124;
        public static int healthtext = 0x7f090125;

        public static int holo_dark = 0x7f090127;
        public static int holo_light = 0x7f090128;
        public static int hud_main = 0x7f09012e;
        public static int hybrid = 0x7f09012f;

        public static int imageView21 = 0x7f090137;
        public static int item_bg = 0x7f09013e;
        public static int item_field1 = 0x7f09013f;
        public static int item_field2 = 0x7f090140;
        public static int item_field3 = 0x7f090141;
        public static int item_field4 = 0x7f090142;

        public static int launcher_bottom_navigation = 0x7f090149;
        public static int launcher_brand_panel = 0x7f09014a;
        public static int launcher_card = 0x7f09014b;
        public static int launcher_change_server = 0x7f09014c;
        public static int launcher_community_back = 0x7f09014d;
        public static int launcher_community_entry = 0x7f09014e;
        public static int launcher_community_list = 0x7f09014f;
        public static int launcher_community_view = 0x7f090150;
        public static int launcher_compact_server = 0x7f090151;
        public static int launcher_content = 0x7f090152;
        public static int launcher_download_details = 0x7f090153;
        public static int launcher_download_progress = 0x7f090154;
        public static int launcher_files_version = 0x7f090155;
        public static int launcher_home_view = 0x7f090156;
        public static int launcher_identity_block = 0x7f090157;
        public static int launcher_install_block = 0x7f090158;
        public static int launcher_news_detail_action = 0x7f090159;
        public static int launcher_news_detail_back = 0x7f09015a;
        public static int launcher_news_detail_category = 0x7f09015b;
        public static int launcher_news_detail_content = 0x7f09015c;
        public static int launcher_news_detail_date = 0x7f09015d;
        public static int launcher_news_detail_image = 0x7f09015e;
        public static int launcher_news_detail_title = 0x7f09015f;
        public static int launcher_news_detail_view = 0x7f090160;
        public static int launcher_news_featured = 0x7f090161;
        public static int launcher_news_list = 0x7f090162;
        public static int launcher_news_list_title = 0x7f090163;
        public static int launcher_news_loading = 0x7f090164;
        public static int launcher_news_refresh = 0x7f090165;
        public static int launcher_news_state = 0x7f090166;
        public static int launcher_news_view = 0x7f090167;
        public static int launcher_nickname = 0x7f090168;
        public static int launcher_nickname_error = 0x7f090169;
        public static int launcher_play = 0x7f09016a;
        public static int launcher_selected_server_endpoint = 0x7f09016b;
        public static int launcher_selected_server_label = 0x7f09016c;
        public static int launcher_selected_server_name = 0x7f09016d;
        public static int launcher_servers_view = 0x7f09016e;
        public static int launcher_settings_view = 0x7f09016f;
        public static int launcher_status = 0x7f090170;
        public static int launcher_status_progress = 0x7f090171;
        public static int launcher_version = 0x7f090172;

        public static int legal_gate_accept = 0x7f090177;
        public static int legal_gate_acknowledgement = 0x7f090178;
        public static int legal_gate_exit = 0x7f090179;
        public static int legal_gate_message = 0x7f09017a;
        public static int legal_gate_privacy_link = 0x7f09017b;
        public static int legal_gate_terms_link = 0x7f09017c;
        public static int legal_gate_title = 0x7f09017d;

        public static int legal_settings_close = 0x7f09017e;
        public static int legal_settings_privacy_link = 0x7f09017f;
        public static int legal_settings_terms_link = 0x7f090180;

        public static int loading_background = 0x7f090187;

        public static int main_but_input_next = 0x7f090188;
        public static int main_but_input_prev = 0x7f090189;
        public static int main_but_input_slash = 0x7f09018a;
        public static int main_et_input = 0x7f09018b;
        public static int main_fl_root = 0x7f09018c;
        public static int main_input = 0x7f09018d;
        public static int main_layout = 0x7f09018e;
        public static int main_sv = 0x7f09018f;

        public static int match_parent = 0x7f090192;
        public static int mileagebg = 0x7f0901a8;
        public static int moneyBG = 0x7f0901aa;
        public static int money_text = 0x7f0901ab;
        public static int monochrome = 0x7f0901ac;

        public static int nav_home = 0x7f0901cd;
        public static int nav_news = 0x7f0901cf;
        public static int nav_play = 0x7f0901d0;
        public static int nav_servers = 0x7f0901d1;
        public static int nav_settings = 0x7f0901d2;
        public static int none = 0x7f0901d9;
        public static int normal = 0x7f0901da;

        public static int production = 0x7f0901f3;
        public static int progressBar2 = 0x7f0901f4;

        public static int sandbox = 0x7f090201;
        public static int satellite = 0x7f090202;
        public static int selectionDetails = 0x7f09021a;

        public static int server_item_background = 0x7f09021c;
        public static int server_item_image = 0x7f09021d;
        public static int server_item_name = 0x7f09021e;
        public static int server_item_online = 0x7f09021f;

        public static int server_recommend_background = 0x7f090220;
        public static int server_recommend_card = 0x7f090221;
        public static int server_recommend_image = 0x7f090222;
        public static int server_recommend_layout = 0x7f090223;
        public static int server_recommend_name = 0x7f090224;
        public static int server_recommend_online = 0x7f090225;
        public static int server_recommend_text = 0x7f090226;

        public static int serverlist_caption = 0x7f090227;
        public static int serverlist_recycler = 0x7f090228;

        public static int servers_add = 0x7f090229;
        public static int servers_list = 0x7f09022a;
        public static int servers_refresh = 0x7f09022b;
        public static int servers_state = 0x7f09022c;
        public static int servers_tab_favorites = 0x7f09022d;
        public static int servers_tab_official = 0x7f09022e;
        public static int servers_tabs = 0x7f09022f;

        public static int settings_android_keyboard = 0x7f090230;
        public static int settings_application_permissions = 0x7f090231;
        public static int settings_auto_aim = 0x7f090232;
        public static int settings_build_extensions = 0x7f090233;
        public static int settings_category_chat = 0x7f090234;
        public static int settings_category_chat_content = 0x7f090235;
        public static int settings_category_game = 0x7f090236;
        public static int settings_category_game_content = 0x7f090237;
        public static int settings_category_group = 0x7f090238;
        public static int settings_category_mods = 0x7f090239;
        public static int settings_category_mods_content = 0x7f09023a;
        public static int settings_category_notifications = 0x7f09023b;
        public static int settings_category_notifications_content = 0x7f09023c;
        public static int settings_category_permissions = 0x7f09023d;
        public static int settings_category_permissions_content = 0x7f09023e;
        public static int settings_category_updates = 0x7f09023f;
        public static int settings_category_updates_content = 0x7f090240;

        public static int settings_chat_10 = 0x7f090241;
        public static int settings_chat_12 = 0x7f090242;
        public static int settings_chat_15 = 0x7f090243;
        public static int settings_chat_5 = 0x7f090244;
        public static int settings_chat_6 = 0x7f090245;
        public static int settings_chat_8 = 0x7f090246;
        public static int settings_chat_collapsed = 0x7f090247;
        public static int settings_chat_large = 0x7f090248;
        public static int settings_chat_messages_group = 0x7f090249;
        public static int settings_chat_preset_group = 0x7f09024a;
        public static int settings_chat_small = 0x7f09024b;
        public static int settings_chat_standard = 0x7f09024c;
        public static int settings_chat_timestamp = 0x7f09024d;

        public static int settings_fps_counter = 0x7f09024e;
        public static int settings_fps_limit = 0x7f09024f;
        public static int settings_gps = 0x7f090250;
        public static int settings_hud = 0x7f090251;
        public static int settings_kill_feed = 0x7f090252;
        public static int settings_layout = 0x7f090253;
        public static int settings_legal_documents = 0x7f090254;

        public static int settings_microphone_permission = 0x7f090255;
        public static int settings_microphone_permission_status = 0x7f090256;

        public static int settings_modified_data = 0x7f090257;
        public static int settings_monetloader = 0x7f090258;
        public static int settings_notifications_enabled = 0x7f090259;
        public static int settings_notifications_events = 0x7f09025a;
        public static int settings_notifications_news = 0x7f09025b;

        public static int settings_notifications_permission = 0x7f09025c;
        public static int settings_notifications_permission_status = 0x7f09025d;

        public static int settings_notifications_server = 0x7f09025e;
        public static int settings_notifications_updates = 0x7f09025f;
        public static int settings_restore = 0x7f090260;

        public static int settings_storage_available_space = 0x7f090261;
        public static int settings_storage_permission_status = 0x7f090262;

        public static int settings_update_action = 0x7f090263;
        public static int settings_update_channel = 0x7f090264;
        public static int settings_update_check = 0x7f090265;
        public static int settings_update_installed = 0x7f090266;
        public static int settings_update_status = 0x7f090267;
        public static int settings_voice = 0x7f090268;

        public static int splash_logo = 0x7f09027b;

        public static int story_caption_bottom = 0x7f09028e;
        public static int story_caption_top = 0x7f09028f;
        public static int story_details = 0x7f090290;
        public static int story_item_image = 0x7f090291;
        public static int story_item_stroke = 0x7f090292;
        public static int story_layout = 0x7f090293;
        public static int story_next = 0x7f090294;
        public static int story_picture_back = 0x7f090295;
        public static int story_prev = 0x7f090296;
        public static int story_recycler = 0x7f090297;

        public static int strict_sandbox = 0x7f090299;
        public static int terrain = 0x7f0902ac;
        public static int textView15 = 0x7f0902b8;
        public static int textView56 = 0x7f0902b9;
        public static int ui_layout = 0x7f0902d4;
        public static int wanted_bg = 0x7f0902e3;
        public static int wanted_icon = 0x7f0902e4;
        public static int wantedtext = 0x7f0902e5;
        public static int weaponBG = 0x7f0902e6;
        public static int weapon_ammo_image = 0x7f0902e7;
        public static int weapon_ammo_text = 0x7f0902e8;
        public static int wrap_content = 0x7f0902ef;
    }

    /**
     * Layout identifiers.
     */
    public static final class layout {

        private layout() {
        }

        public static int activity_launcher = 0x7f0c001c;

        public static int attachedit = 0x7f0c001d;

        public static int dialog = 0x7f0c002e;
        public static int dialog_item = 0x7f0c002f;
        public static int dialog_legal_gate = 0x7f0c0030;
        public static int dialog_legal_information = 0x7f0c0031;

        public static int hud = 0x7f0c0033;

        public static int layout_keyboard = 0x7f0c0034;

        public static int loadingscreen = 0x7f0c0035;

        public static int main_render_screen = 0x7f0c0036;
    }

    /**
     * Mipmap identifiers.
     */
    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    /**
     * Raw resource identifiers.
     */
    public static final class raw {

        private raw() {
        }

        public static int backfire = 0x7f0f0000;

        public static int hud_armor_progress = 0x7f0f0002;
        public static int hud_car_fuel_progress = 0x7f0f0003;
        public static int hud_car_hp_progress = 0x7f0f0004;
        public static int hud_hp_progress = 0x7f0f0005;
        public static int launcher_news_fallback = 0x7f0f0006;

        public static int turnlight_tick_1 = 0x7f0f0007;
        public static int turnlight_tick_2 = 0x7f0f0008;

        public static int visby_round_cf_extra_bold = 0x7f0f0009;
    }

    /**
     * String resource identifiers.
     */
    public static final class string {

        private string() {
        }

        public static int action_settings = 0x7f10001b;

        public static int aml_activate = 0x7f10001c;
        public static int aml_backup_cleaned = 0x7f10001d;
        public static int aml_backup_cleaning = 0x7f10001e;
        public static int aml_backup_cleanup = 0x7f10001f;
        public static int aml_backup_usage = 0x7f100020;
        public static int aml_close = 0x7f100021;
        public static int aml_deactivate = 0x7f100022;
        public static int aml_external_activate = 0x7f100023;
        public static int aml_external_cancel = 0x7f100024;
        public static int aml_external_confirm_message = 0x7f100025;
        public static int aml_external_confirm_title = 0x7f100026;
        public static int aml_filter_all = 0x7f100027;
        public static int aml_filter_disabled = 0x7f100028;
        public static int aml_filter_enabled = 0x7f100029;
        public static int aml_filter_incompatible = 0x7f10002a;
        public static int aml_global_consent_accept = 0x7f10002b;
        public static int aml_global_consent_message = 0x7f10002c;
        public static int aml_global_consent_title = 0x7f10002d;
        public static int aml_import = 0x7f10002e;
        public static int aml_import_activate_now = 0x7f10002f;
        public static int aml_import_already = 0x7f100030;
        public static int aml_import_cancel = 0x7f100031;
        public static int aml_import_cancelling = 0x7f100032;
        public static int aml_import_conflict_message = 0x7f100033;
        public static int aml_import_conflict_title = 0x7f100034;
        public static int aml_import_description = 0x7f100035;
        public static int aml_import_done = 0x7f100036;
        public static int aml_import_failed = 0x7f100037;
        public static int aml_import_importing = 0x7f100038;
        public static int aml_import_loader_disabled = 0x7f100039;
        public static int aml_import_new_version = 0x7f10003a;
        public static int aml_import_reading = 0x7f10003b;
        public static int aml_import_replace = 0x7f10003c;
        public static int aml_import_result_title = 0x7f10003d;
        public static int aml_import_scanning = 0x7f10003e;
        public static int aml_import_selection_cancelled = 0x7f10003f;
        public static int aml_import_success = 0x7f100040;
        public static int aml_incomplete_startup = 0x7f100041;
        public static int aml_manage = 0x7f100042;
        public static int aml_manager_empty = 0x7f100043;
        public static int aml_manager_error = 0x7f100044;
        public static int aml_manager_subtitle = 0x7f100045;
        public static int aml_manager_title = 0x7f100046;
        public static int aml_remove = 0x7f100047;
        public static int aml_remove_confirm = 0x7f100048;
        public static int aml_remove_message = 0x7f100049;
        public static int aml_remove_success = 0x7f10004a;
        public static int aml_remove_title = 0x7f10004b;
        public static int aml_retry_with_mods = 0x7f10004c;
        public static int aml_retry_with_mods_ready = 0x7f10004d;
        public static int aml_safe_start = 0x7f10004e;
        public static int aml_safe_start_description = 0x7f10004f;
        public static int aml_settings_description = 0x7f100050;
        public static int aml_settings_restart = 0x7f100051;
        public static int aml_settings_switch = 0x7f100052;
        public static int aml_settings_title = 0x7f100053;
        public static int aml_settings_warning = 0x7f100054;
        public static int aml_state_disabled = 0x7f100055;
        public static int aml_state_enabled = 0x7f100056;
        public static int aml_state_problem = 0x7f100057;
        public static int aml_unknown_mod = 0x7f100058;

        public static int app_name = 0x7f100059;

        public static int first_fragment_label = 0x7f100079;
        public static int gcm_defaultSenderId = 0x7f10007a;
        public static int google_api_key = 0x7f10007b;
        public static int google_app_id = 0x7f10007c;
        public static int google_crash_reporting_api_key = 0x7f10007d;
        public static int google_storage_bucket = 0x7f10007e;

        public static int hello_first_fragment = 0x7f10007f;
        public static int hello_second_fragment = 0x7f100080;

        public static int launcher_change_server = 0x7f100084;
        public static int launcher_chat_large = 0x7f100085;
        public static int launcher_chat_small = 0x7f100086;
        public static int launcher_chat_standard = 0x7f100087;
        public static int launcher_community_back = 0x7f100088;
        public static int launcher_community_bpg = 0x7f100089;
        public static int launcher_community_bpg_subtitle = 0x7f10008a;
        public static int launcher_community_discord = 0x7f10008b;
        public static int launcher_community_discord_subtitle = 0x7f10008c;
        public static int launcher_community_entry_subtitle = 0x7f10008d;
        public static int launcher_community_external_link = 0x7f10008e;
        public static int launcher_community_icon_description = 0x7f10008f;
        public static int launcher_community_instagram = 0x7f100090;
        public static int launcher_community_instagram_subtitle = 0x7f100091;
        public static int launcher_community_link_error = 0x7f100092;
        public static int launcher_community_samp_mobile = 0x7f100093;
        public static int launcher_community_samp_mobile_subtitle = 0x7f100094;
        public static int launcher_community_subtitle = 0x7f100095;
        public static int launcher_community_title = 0x7f100096;
        public static int launcher_compact_server = 0x7f100097;
        public static int launcher_complete_recovery = 0x7f100098;
        public static int launcher_download = 0x7f100099;
        public static int launcher_download_cancel = 0x7f10009a;
        public static int launcher_download_channel = 0x7f10009b;
        public static int launcher_download_channel_description = 0x7f10009c;
        public static int launcher_download_confirm = 0x7f10009d;
        public static int launcher_download_confirmation = 0x7f10009e;
        public static int launcher_download_confirmation_title = 0x7f10009f;
        public static int launcher_download_notification_title = 0x7f1000a0;
        public static int launcher_files_local = 0x7f1000a1;
        public static int launcher_files_version = 0x7f1000a2;
        public static int launcher_fps_120 = 0x7f1000a3;
        public static int launcher_fps_30 = 0x7f1000a4;
        public static int launcher_fps_60 = 0x7f1000a5;
        public static int launcher_fps_90 = 0x7f1000a6;
        public static int launcher_fps_auto = 0x7f1000a7;
        public static int launcher_logo_description = 0x7f1000a8;
        public static int launcher_mobile_subtitle = 0x7f1000a9;
        public static int launcher_nav_home = 0x7f1000aa;
        public static int launcher_nav_news = 0x7f1000ab;
        public static int launcher_nav_servers = 0x7f1000ac;
        public static int launcher_nav_settings = 0x7f1000ad;
        public static int launcher_news_action_home = 0x7f1000ae;
        public static int launcher_news_action_news = 0x7f1000af;
        public static int launcher_news_action_open_url = 0x7f1000b0;
        public static int launcher_news_action_servers = 0x7f1000b1;
        public static int launcher_news_action_settings = 0x7f1000b2;
        public static int launcher_news_back = 0x7f1000b3;
        public static int launcher_news_coming = 0x7f1000b4;
        public static int launcher_news_empty = 0x7f1000b5;
        public static int launcher_news_error = 0x7f1000b6;
        public static int launcher_news_image_description = 0x7f1000b7;
        public static int launcher_news_loading = 0x7f1000b8;
        public static int launcher_news_local = 0x7f1000b9;
        public static int launcher_news_more = 0x7f1000ba;
        public static int launcher_news_read = 0x7f1000bb;
        public static int launcher_news_read_action = 0x7f1000bc;
        public static int launcher_news_refresh = 0x7f1000bd;
        public static int launcher_news_remote = 0x7f1000be;
        public static int launcher_news_saved = 0x7f1000bf;
        public static int launcher_news_title = 0x7f1000c0;
        public static int launcher_news_unread = 0x7f1000c1;
        public static int launcher_nickname_error = 0x7f1000c2;
        public static int launcher_nickname_helper = 0x7f1000c3;
        public static int launcher_nickname_hint = 0x7f1000c4;
        public static int launcher_nickname_label = 0x7f1000c5;
        public static int launcher_official_server = 0x7f1000c6;
        public static int launcher_official_server_name = 0x7f1000c7;
        public static int launcher_play = 0x7f1000c8;
        public static int launcher_repair_files = 0x7f1000c9;
        public static int launcher_restart_download = 0x7f1000ca;
        public static int launcher_restart_game = 0x7f1000cb;
        public static int launcher_retry = 0x7f1000cc;
        public static int launcher_selected_server = 0x7f1000cd;
        public static int launcher_server_add_title = 0x7f1000ce;
        public static int launcher_server_cancel = 0x7f1000cf;
        public static int launcher_server_connect = 0x7f1000d0;
        public static int launcher_server_delete = 0x7f1000d1;
        public static int launcher_server_duplicate = 0x7f1000d2;
        public static int launcher_server_edit = 0x7f1000d3;
        public static int launcher_server_edit_title = 0x7f1000d4;
        public static int launcher_server_host_hint = 0x7f1000d5;
        public static int launcher_server_name_hint = 0x7f1000d6;
        public static int launcher_server_port_hint = 0x7f1000d7;
        public static int launcher_server_remove_message = 0x7f1000d8;
        public static int launcher_server_remove_title = 0x7f1000d9;
        public static int launcher_server_save = 0x7f1000da;
        public static int launcher_servers_add = 0x7f1000db;
        public static int launcher_servers_empty = 0x7f1000dc;
        public static int launcher_servers_favorites = 0x7f1000dd;
        public static int launcher_servers_loading = 0x7f1000de;
        public static int launcher_servers_metrics = 0x7f1000df;
        public static int launcher_servers_official = 0x7f1000e0;
        public static int launcher_servers_online = 0x7f1000e1;
        public static int launcher_servers_online_short = 0x7f1000e2;
        public static int launcher_servers_refresh = 0x7f1000e3;
        public static int launcher_servers_title = 0x7f1000e4;
        public static int launcher_servers_unavailable = 0x7f1000e5;
        public static int launcher_setting_android_keyboard = 0x7f1000e6;
        public static int launcher_setting_auto_aim = 0x7f1000e7;
        public static int launcher_setting_auto_aim_hint = 0x7f1000e8;
        public static int launcher_setting_chat_collapsed = 0x7f1000e9;
        public static int launcher_setting_chat_collapsed_hint = 0x7f1000ea;
        public static int launcher_setting_chat_messages = 0x7f1000eb;
        public static int launcher_setting_chat_size = 0x7f1000ec;
        public static int launcher_setting_chat_timestamp = 0x7f1000ed;
        public static int launcher_setting_chat_timestamp_hint = 0x7f1000ee;
        public static int launcher_setting_fps = 0x7f1000ef;
        public static int launcher_setting_fps_hint = 0x7f1000f0;
        public static int launcher_setting_fps_limit = 0x7f1000f1;
        public static int launcher_setting_fps_limit_hint = 0x7f1000f2;
        public static int launcher_setting_gps = 0x7f1000f3;
        public static int launcher_setting_gps_hint = 0x7f1000f4;
        public static int launcher_setting_hud = 0x7f1000f5;
        public static int launcher_setting_keyboard_hint = 0x7f1000f6;
        public static int launcher_setting_kill_feed = 0x7f1000f7;
        public static int launcher_setting_kill_feed_hint = 0x7f1000f8;
        public static int launcher_setting_voice = 0x7f1000f9;
        public static int launcher_settings_advanced = 0x7f1000fa;
        public static int launcher_settings_apply_hint = 0x7f1000fb;
        public static int launcher_settings_category_chat = 0x7f1000fc;
        public static int launcher_settings_category_game = 0x7f1000fd;
        public static int launcher_settings_category_mods = 0x7f1000fe;
        public static int launcher_settings_category_notifications = 0x7f1000ff;
        public static int launcher_settings_category_permissions = 0x7f100100;
        public static int launcher_settings_category_updates = 0x7f100101;
        public static int launcher_settings_chat = 0x7f100102;
        public static int launcher_settings_interface = 0x7f100103;
        public static int launcher_settings_mods_data_description = 0x7f100104;
        public static int launcher_settings_mods_data_title = 0x7f100105;
        public static int launcher_settings_restore = 0x7f100106;
        public static int launcher_settings_restore_cancel = 0x7f100107;
        public static int launcher_settings_restore_confirm = 0x7f100108;
        public static int launcher_settings_restore_message = 0x7f100109;
        public static int launcher_settings_restore_title = 0x7f10010a;
        public static int launcher_settings_save_error = 0x7f10010b;
        public static int launcher_settings_saved = 0x7f10010c;
        public static int launcher_settings_title = 0x7f10010d;
        public static int launcher_settings_voice = 0x7f10010e;
        public static int launcher_status_adopting = 0x7f10010f;
        public static int launcher_status_assembling = 0x7f100110;
        public static int launcher_status_checking = 0x7f100111;
        public static int launcher_status_download_error = 0x7f100112;
        public static int launcher_status_download_required = 0x7f100113;
        public static int launcher_status_downloading = 0x7f100114;
        public static int launcher_status_extracting = 0x7f100115;
        public static int launcher_status_fetching = 0x7f100116;
        public static int launcher_status_finalizing = 0x7f100117;
        public static int launcher_status_hash_error = 0x7f100118;
        public static int launcher_status_install_error = 0x7f100119;
        public static int launcher_status_manifest_error = 0x7f10011a;
        public static int launcher_status_no_connection = 0x7f10011b;
        public static int launcher_status_not_installed = 0x7f10011c;
        public static int launcher_status_ready = 0x7f10011d;
        public static int launcher_status_recovery_required = 0x7f10011e;
        public static int launcher_status_repair_required = 0x7f10011f;
        public static int launcher_status_saving = 0x7f100120;
        public static int launcher_status_space_error = 0x7f100121;
        public static int launcher_status_storage_error = 0x7f100122;
        public static int launcher_status_validating = 0x7f100123;
        public static int launcher_status_verifying = 0x7f100124;
        public static int launcher_storage_error_title = 0x7f100125;
        public static int launcher_storage_external_error = 0x7f100126;
        public static int launcher_subtitle = 0x7f100127;
        public static int launcher_title = 0x7f100128;
        public static int launcher_update_available_title = 0x7f100129;
        public static int launcher_update_browser_unavailable = 0x7f10012a;
        public static int launcher_update_channel = 0x7f10012b;
        public static int launcher_update_channel_unknown = 0x7f10012c;
        public static int launcher_update_check = 0x7f10012d;
        public static int launcher_update_dialog_installed = 0x7f10012e;
        public static int launcher_update_dialog_version = 0x7f10012f;
        public static int launcher_update_download = 0x7f100130;
        public static int launcher_update_installed = 0x7f100131;
        public static int launcher_update_later = 0x7f100132;
        public static int launcher_update_managed_by_play = 0x7f100133;
        public static int launcher_update_now = 0x7f100134;
        public static int launcher_update_required_button = 0x7f100135;
        public static int launcher_update_required_title = 0x7f100136;
        public static int launcher_update_status_available = 0x7f100137;
        public static int launcher_update_status_available_cached = 0x7f100138;
        public static int launcher_update_status_cached = 0x7f100139;
        public static int launcher_update_status_checking = 0x7f10013a;
        public static int launcher_update_status_development = 0x7f10013b;
        public static int launcher_update_status_failed = 0x7f10013c;
        public static int launcher_update_status_offline = 0x7f10013d;
        public static int launcher_update_status_required = 0x7f10013e;
        public static int launcher_update_status_required_cached = 0x7f10013f;
        public static int launcher_update_status_up_to_date = 0x7f100140;
        public static int launcher_update_url_invalid = 0x7f100141;
        public static int launcher_updates_title = 0x7f100142;
        public static int launcher_version_fallback = 0x7f100143;
        public static int launcher_version_prefix = 0x7f100144;

        public static int legal_document_open_error = 0x7f100145;
        public static int legal_gate_accept = 0x7f100146;
        public static int legal_gate_acknowledgement = 0x7f100147;
        public static int legal_gate_exit = 0x7f100148;
        public static int legal_gate_message = 0x7f100149;
        public static int legal_gate_privacy = 0x7f10014a;
        public static int legal_gate_save_error = 0x7f10014b;
        public static int legal_gate_terms = 0x7f10014c;
        public static int legal_gate_title = 0x7f10014d;
        public static int legal_settings_privacy = 0x7f10014e;
        public static int legal_settings_terms = 0x7f10014f;
        public static int legal_settings_title = 0x7f100150;

        public static int microphone_permission_allow = 0x7f100160;
        public static int microphone_permission_blocked = 0x7f100161;
        public static int microphone_permission_disabled = 0x7f100162;
        public static int microphone_permission_disabled_message = 0x7f100163;
        public static int microphone_permission_disabled_title = 0x7f100164;
        public static int microphone_permission_enabled = 0x7f100165;
        public static int microphone_permission_explanation = 0x7f100166;
        public static int microphone_permission_granted_action = 0x7f100167;
        public static int microphone_permission_label = 0x7f100168;
        public static int microphone_permission_not_required = 0x7f100169;
        public static int microphone_permission_title = 0x7f10016a;

        public static int modified_data_additional = 0x7f10016b;
        public static int modified_data_allow_action = 0x7f10016c;
        public static int modified_data_allow_switch = 0x7f10016d;
        public static int modified_data_allowed_description = 0x7f10016e;
        public static int modified_data_allowed_detected = 0x7f10016f;
        public static int modified_data_back = 0x7f100170;
        public static int modified_data_backup_available = 0x7f100171;
        public static int modified_data_cancel = 0x7f100172;
        public static int modified_data_cancel_action = 0x7f100173;
        public static int modified_data_changes_before_play_message = 0x7f100174;
        public static int modified_data_changes_before_play_title = 0x7f100175;
        public static int modified_data_changes_summary = 0x7f100176;
        public static int modified_data_changes_title = 0x7f100177;
        public static int modified_data_consent_message = 0x7f100178;
        public static int modified_data_consent_title = 0x7f100179;
        public static int modified_data_continue_play = 0x7f10017a;
        public static int modified_data_copy_summary = 0x7f10017b;
        public static int modified_data_counts = 0x7f10017c;
        public static int modified_data_counts_pending = 0x7f10017d;
        public static int modified_data_diagnostics_title = 0x7f10017e;
        public static int modified_data_disabled_message = 0x7f10017f;
        public static int modified_data_disabled_title = 0x7f100180;
        public static int modified_data_done = 0x7f100181;
        public static int modified_data_download_repair_warning = 0x7f100182;
        public static int modified_data_experimental = 0x7f100183;
        public static int modified_data_export_error = 0x7f100184;
        public static int modified_data_export_global = 0x7f100185;
        public static int modified_data_exporting = 0x7f100186;
        public static int modified_data_filter_additional = 0x7f100187;
        public static int modified_data_filter_all = 0x7f100188;
        public static int modified_data_filter_missing = 0x7f100189;
        public static int modified_data_filter_modified = 0x7f10018a;
        public static int modified_data_filter_protected = 0x7f10018b;
        public static int modified_data_manifest_error = 0x7f10018c;
        public static int modified_data_missing = 0x7f10018d;
        public static int modified_data_mode_allowed = 0x7f10018e;
        public static int modified_data_mode_official = 0x7f10018f;
        public static int modified_data_modified = 0x7f100190;
        public static int modified_data_no_restore_source = 0x7f100191;
        public static int modified_data_official_description = 0x7f100192;
        public static int modified_data_original = 0x7f100193;
        public static int modified_data_protected = 0x7f100194;
        public static int modified_data_recovery_progress = 0x7f100195;
        public static int modified_data_recovery_required_message = 0x7f100196;
        public static int modified_data_recovery_required_title = 0x7f100197;
        public static int modified_data_recovery_start = 0x7f100198;
        public static int modified_data_repair_required_message = 0x7f100199;
        public static int modified_data_repair_required_title = 0x7f10019a;
        public static int modified_data_restore_confirm = 0x7f10019b;
        public static int modified_data_restore_confirm_message = 0x7f10019c;
        public static int modified_data_restore_confirm_title = 0x7f10019d;
        public static int modified_data_restore_error = 0x7f10019e;
        public static int modified_data_restore_official = 0x7f10019f;
        public static int modified_data_restore_preview_message = 0x7f1001a0;
        public static int modified_data_restore_preview_title = 0x7f1001a1;
        public static int modified_data_restore_selected = 0x7f1001a2;
        public static int modified_data_restore_start = 0x7f1001a3;
        public static int modified_data_restore_success = 0x7f1001a4;
        public static int modified_data_scan = 0x7f1001a5;
        public static int modified_data_scan_error = 0x7f1001a6;
        public static int modified_data_scan_progress = 0x7f1001a7;
        public static int modified_data_scanning = 0x7f1001a8;
        public static int modified_data_select_in_changes = 0x7f1001a9;
        public static int modified_data_source_backup = 0x7f1001aa;
        public static int modified_data_source_download = 0x7f1001ab;
        public static int modified_data_summary_copied = 0x7f1001ac;
        public static int modified_data_title = 0x7f1001ad;
        public static int modified_data_unknown = 0x7f1001ae;
        public static int modified_data_verification_required = 0x7f1001af;
        public static int modified_data_view_changes = 0x7f1001b0;

        public static int modified_package_back = 0x7f1001b1;
        public static int modified_package_backup_and_continue = 0x7f1001b2;
        public static int modified_package_cancel = 0x7f1001b3;
        public static int modified_package_cancelling = 0x7f1001b4;
        public static int modified_package_checking_removal = 0x7f1001b5;
        public static int modified_package_compatibility = 0x7f1001b6;
        public static int modified_package_copy_diagnostic = 0x7f1001b7;
        public static int modified_package_copy_summary = 0x7f1001b8;
        public static int modified_package_detail_message = 0x7f1001b9;
        public static int modified_package_details = 0x7f1001ba;
        public static int modified_package_diagnostic = 0x7f1001bb;
        public static int modified_package_diagnostic_actions = 0x7f1001bc;
        public static int modified_package_diagnostic_copied = 0x7f1001bd;
        public static int modified_package_diagnostics = 0x7f1001be;
        public static int modified_package_done = 0x7f1001bf;
        public static int modified_package_downgrade_confirm = 0x7f1001c0;
        public static int modified_package_downgrade_preview = 0x7f1001c1;
        public static int modified_package_downgraded_message = 0x7f1001c2;
        public static int modified_package_downgraded_title = 0x7f1001c3;
        public static int modified_package_downgrading = 0x7f1001c4;
        public static int modified_package_empty = 0x7f1001c5;
        public static int modified_package_enable_confirm = 0x7f1001c6;
        public static int modified_package_enable_message = 0x7f1001c7;
        public static int modified_package_enable_title = 0x7f1001c8;
        public static int modified_package_error = 0x7f1001c9;
        public static int modified_package_error_title = 0x7f1001ca;
        public static int modified_package_export_json = 0x7f1001cb;
        public static int modified_package_export_txt = 0x7f1001cc;
        public static int modified_package_generating_diagnostic = 0x7f1001cd;
        public static int modified_package_import = 0x7f1001ce;
        public static int modified_package_install = 0x7f1001cf;
        public static int modified_package_installed_list = 0x7f1001d0;
        public static int modified_package_installed_message = 0x7f1001d1;
        public static int modified_package_installed_title = 0x7f1001d2;
        public static int modified_package_installing = 0x7f1001d3;
        public static int modified_package_integrity_backup_missing = 0x7f1001d4;
        public static int modified_package_integrity_changed = 0x7f1001d5;
        public static int modified_package_integrity_conflict = 0x7f1001d6;
        public static int modified_package_integrity_intact = 0x7f1001d7;
        public static int modified_package_integrity_missing = 0x7f1001d8;
        public static int modified_package_integrity_recovery = 0x7f1001d9;
        public static int modified_package_integrity_result = 0x7f1001da;
        public static int modified_package_loading = 0x7f1001db;
        public static int modified_package_no = 0x7f1001dc;
        public static int modified_package_none = 0x7f1001dd;
        public static int modified_package_preference_error = 0x7f1001de;
        public static int modified_package_preview = 0x7f1001df;
        public static int modified_package_preview_title = 0x7f1001e0;
        public static int modified_package_reading = 0x7f1001e1;
        public static int modified_package_removal_backup_space = 0x7f1001e2;
        public static int modified_package_removal_preview = 0x7f1001e3;
        public static int modified_package_removal_user_changed_multiple = 0x7f1001e4;
        public static int modified_package_removal_user_changed_single = 0x7f1001e5;
        public static int modified_package_removal_user_changed_title = 0x7f1001e6;
        public static int modified_package_remove = 0x7f1001e7;
        public static int modified_package_remove_confirm = 0x7f1001e8;
        public static int modified_package_remove_title = 0x7f1001e9;
        public static int modified_package_removed_message = 0x7f1001ea;
        public static int modified_package_removed_preserved_message = 0x7f1001eb;
        public static int modified_package_removed_title = 0x7f1001ec;
        public static int modified_package_removing = 0x7f1001ed;
        public static int modified_package_restart_not_required = 0x7f1001ee;
        public static int modified_package_restart_pending = 0x7f1001ef;
        public static int modified_package_restore_files = 0x7f1001f0;
        public static int modified_package_rollback = 0x7f1001f1;
        public static int modified_package_rollback_complete_message = 0x7f1001f2;
        public static int modified_package_rollback_complete_title = 0x7f1001f3;
        public static int modified_package_rollback_confirm = 0x7f1001f4;
        public static int modified_package_rollback_message = 0x7f1001f5;
        public static int modified_package_rollback_title = 0x7f1001f6;
        public static int modified_package_rolling_back = 0x7f1001f7;
        public static int modified_package_row_details = 0x7f1001f8;
        public static int modified_package_selection_cancelled = 0x7f1001f9;
        public static int modified_package_state_broken = 0x7f1001fa;
        public static int modified_package_state_installed = 0x7f1001fb;
        public static int modified_package_state_partial = 0x7f1001fc;
        public static int modified_package_state_removal_pending = 0x7f1001fd;
        public static int modified_package_state_restore_pending = 0x7f1001fe;
        public static int modified_package_title = 0x7f1001ff;
        public static int modified_package_update_confirm = 0x7f100200;
        public static int modified_package_update_preview = 0x7f100201;
        public static int modified_package_updated_message = 0x7f100202;
        public static int modified_package_updated_title = 0x7f100203;
        public static int modified_package_updating = 0x7f100204;
        public static int modified_package_verify = 0x7f100205;
        public static int modified_package_verifying = 0x7f100206;
        public static int modified_package_warning = 0x7f100207;
        public static int modified_package_yes = 0x7f100208;

        public static int monetloader_accept_update = 0x7f100209;
        public static int monetloader_activate_script = 0x7f10020a;
        public static int monetloader_cancel = 0x7f10020b;
        public static int monetloader_cancel_import = 0x7f10020c;
        public static int monetloader_cancelling = 0x7f10020d;
        public static int monetloader_changed_hashes = 0x7f10020e;
        public static int monetloader_close = 0x7f10020f;
        public static int monetloader_compatibility_blocked = 0x7f100210;
        public static int monetloader_compatibility_partial = 0x7f100211;
        public static int monetloader_compatibility_supported = 0x7f100212;
        public static int monetloader_compatibility_unknown = 0x7f10029d;
        public static int monetloader_count = 0x7f100213;
        public static int monetloader_count_loading = 0x7f100214;
        public static int monetloader_details = 0x7f100215;
        public static int monetloader_details_message = 0x7f100216;
        public static int monetloader_empty = 0x7f100217;
        public static int monetloader_global_consent_accept = 0x7f100218;
        public static int monetloader_global_consent_message = 0x7f100219;
        public static int monetloader_global_consent_title = 0x7f10021a;
        public static int monetloader_import = 0x7f10021b;
        public static int monetloader_import_confirm = 0x7f10021c;
        public static int monetloader_import_failed = 0x7f10021d;
        public static int monetloader_importing = 0x7f10021e;
        public static int monetloader_index_error = 0x7f10021f;
        public static int monetloader_manage = 0x7f100220;
        public static int monetloader_manager_description = 0x7f100221;
        public static int monetloader_manager_title = 0x7f100222;
        public static int monetloader_no_error = 0x7f100223;
        public static int monetloader_now_not = 0x7f100224;
        public static int monetloader_preview_message = 0x7f100225;
        public static int monetloader_preview_title = 0x7f100226;
        public static int monetloader_reading = 0x7f100227;
        public static int monetloader_register = 0x7f100228;
        public static int monetloader_registered = 0x7f100229;
        public static int monetloader_remove = 0x7f10022a;
        public static int monetloader_remove_confirm = 0x7f10022b;
        public static int monetloader_remove_message = 0x7f10022c;
        public static int monetloader_remove_title = 0x7f10022d;
        public static int monetloader_removed = 0x7f10022e;
        public static int monetloader_restart = 0x7f10022f;
        public static int monetloader_runtime_capabilities = 0x7f100230;
        public static int monetloader_safe_start = 0x7f100231;
        public static int monetloader_safe_start_description = 0x7f100232;
        public static int monetloader_scanning = 0x7f100233;
        public static int monetloader_script_consent_message = 0x7f100234;
        public static int monetloader_script_consent_title = 0x7f100235;
        public static int monetloader_script_enabled = 0x7f100236;
        public static int monetloader_script_size = 0x7f100237;
        public static int monetloader_selection_cancelled = 0x7f100238;
        public static int monetloader_settings_description = 0x7f100239;
        public static int monetloader_settings_switch = 0x7f10023a;
        public static int monetloader_settings_title = 0x7f10023b;
        public static int monetloader_state_changed = 0x7f10023c;
        public static int monetloader_state_disabled = 0x7f10023d;
        public static int monetloader_state_enabled = 0x7f10023e;
        public static int monetloader_state_found = 0x7f10023f;
        public static int monetloader_state_incompatible = 0x7f100240;
        public static int monetloader_state_invalid = 0x7f100241;
        public static int monetloader_state_loaded = 0x7f100242;
        public static int monetloader_state_missing = 0x7f100243;
        public static int monetloader_state_problem = 0x7f100244;
        public static int monetloader_state_script_error = 0x7f100245;
        public static int monetloader_state_unavailable = 0x7f100246;
        public static int monetloader_unavailable_description = 0x7f100247;

        public static int next = 0x7f10026d;

        public static int notification_channel_events = 0x7f10026e;
        public static int notification_channel_general = 0x7f10026f;
        public static int notification_channel_news = 0x7f100270;
        public static int notification_channel_server = 0x7f100271;
        public static int notification_channel_updates = 0x7f100272;
        public static int notification_news_unavailable = 0x7f100273;
        public static int notification_permission_blocked = 0x7f100274;
        public static int notification_permission_continue = 0x7f100275;
        public static int notification_permission_disabled = 0x7f100276;
        public static int notification_permission_enable = 0x7f100277;
        public static int notification_permission_enabled = 0x7f100278;
        public static int notification_permission_explanation = 0x7f100279;
        public static int notification_permission_manage = 0x7f10027a;
        public static int notification_permission_not_required = 0x7f10027b;
        public static int notification_permission_open_settings = 0x7f10027c;
        public static int notification_permission_title = 0x7f10027d;
        public static int notification_setting_enabled = 0x7f10027e;
        public static int notification_setting_events = 0x7f10027f;
        public static int notification_setting_news = 0x7f100280;
        public static int notification_setting_server = 0x7f100281;
        public static int notification_setting_updates = 0x7f100282;
        public static int notification_settings_title = 0x7f100283;

        public static int permission_continue = 0x7f100289;
        public static int permission_not_now = 0x7f10028a;
        public static int permission_open_settings = 0x7f10028b;
        public static int permission_state_unavailable = 0x7f10028c;
        public static int permissions_settings_title = 0x7f10028d;

        public static int previous = 0x7f10028e;
        public static int project_id = 0x7f10028f;
        public static int second_fragment_label = 0x7f100291;

        public static int storage_access_available = 0x7f100293;
        public static int storage_access_label = 0x7f100294;
        public static int storage_access_unavailable = 0x7f100295;
        public static int storage_available_space = 0x7f100296;
        public static int storage_no_runtime_permission = 0x7f100297;

        public static int texture_files_missing_message = 0x7f100298;
        public static int texture_profile_error_back = 0x7f100299;
        public static int texture_profile_error_title = 0x7f10029a;
        public static int texture_profile_unsupported_message = 0x7f10029b;
        public static int texture_variant_invalid_message = 0x7f10029c;
    }

    /**
     * Style identifiers.
     */
    public static final class style {

        private style() {
        }

        public static int BPGLauncher_Body = 0x7f110008;
        public static int BPGLauncher_CardTitle = 0x7f110009;
        public static int BPGLauncher_CategoryButton = 0x7f11000a;
        public static int BPGLauncher_DangerButton = 0x7f11000b;
        public static int BPGLauncher_Dialog = 0x7f11000c;
        public static int BPGLauncher_DialogShape = 0x7f11000d;
        public static int BPGLauncher_FieldLabel = 0x7f11000e;
        public static int BPGLauncher_Footer = 0x7f11000f;
        public static int BPGLauncher_HelperText = 0x7f110010;
        public static int BPGLauncher_LegalPrimaryButton = 0x7f110011;
        public static int BPGLauncher_LegalSecondaryButton = 0x7f110012;
        public static int BPGLauncher_NavButton = 0x7f110013;
        public static int BPGLauncher_NavPlayButton = 0x7f110014;
        public static int BPGLauncher_Placeholder = 0x7f110015;
        public static int BPGLauncher_PrimaryButton = 0x7f110016;
        public static int BPGLauncher_SecondaryButton = 0x7f110017;
        public static int BPGLauncher_SectionTitle = 0x7f110018;
        public static int BPGLauncher_SegmentButton = 0x7f110019;
        public static int BPGLauncher_SegmentShape = 0x7f11001a;
        public static int BPGLauncher_Status = 0x7f11001b;
        public static int BPGLauncher_Subtitle = 0x7f11001c;
        public static int BPGLauncher_Switch = 0x7f11001d;
        public static int BPGLauncher_Title = 0x7f11001e;

        public static int Theme_BPGLauncher = 0x7f1101b7;
        public static int Theme_Bpg_Splash = 0x7f1101b8;

        public static int Theme_SAMPLauncher = 0x7f1101f0;
        public static int Theme_SAMPLauncher_AppBarOverlay = 0x7f1101f1;
        public static int Theme_SAMPLauncher_NoActionBar = 0x7f1101f2;
        public static int Theme_SAMPLauncher_PopupOverlay = 0x7f1101f3;

        public static int tab_layout_title = 0x7f1102f2;
    }

    /**
     * Styleable identifiers used by the application runtime.
     */
    public static final class styleable {

        private styleable() {
        }

        public static int[] SeekArc = {
                0x7f030036, 0x7f030038, 0x7f0300cd, 0x7f03015a, 0x7f030285,
                0x7f0302ff, 0x7f030302, 0x7f030303, 0x7f03031a, 0x7f03031d,
                0x7f030367, 0x7f030383, 0x7f0303d8, 0x7f0303db, 0x7f0303ff
        };

        public static int SeekArc_arcColor = 0x00000000;

        public static int SeekArc_arcWidth = 0x00000001;

        public static int SeekArc_clockwise = 0x00000002;

        public static int SeekArc_enabled = 0x00000003;

        public static int SeekArc_max = 0x00000004;

        public static int SeekArc_progress = 0x00000005;

        public static int SeekArc_progressColor = 0x00000006;

        public static int SeekArc_progressWidth = 0x00000007;

        public static int SeekArc_rotation = 0x00000008;

        public static int SeekArc_roundEdges = 0x00000009;

        public static int SeekArc_startAngle = 0x0000000a;

        public static int SeekArc_sweepAngle = 0x0000000b;

        public static int SeekArc_thumb = 0x0000000c;

        public static int SeekArc_thumbOffset = 0x0000000d;

        public static int SeekArc_touchInside = 0x0000000e;

        public static int[] SeekArcTheme = {0x7f030328};

        public static int SeekArcTheme_seekArcStyle = 0x00000000;
    }

    /**
     * XML resource identifiers.
     */
    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130002;
        public static int provider_paths = 0x7f130003;
    }
}
