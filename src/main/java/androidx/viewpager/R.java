package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int alpha = 2130837547;
        public static int font = 2130837652;
        public static int fontProviderAuthority = 2130837654;
        public static int fontProviderCerts = 2130837655;
        public static int fontProviderFetchStrategy = 2130837656;
        public static int fontProviderFetchTimeout = 2130837657;
        public static int fontProviderPackage = 2130837658;
        public static int fontProviderQuery = 2130837659;
        public static int fontStyle = 2130837660;
        public static int fontVariationSettings = 2130837661;
        public static int fontWeight = 2130837662;
        public static int ttcIndex = 2130837841;
    }

    public static final class color {
        private color() {}

        public static int notification_action_color_filter = 2130968642;
        public static int notification_icon_bg_color = 2130968643;
        public static int ripple_material_light = 2130968654;
        public static int secondary_text_default_material_light = 2130968656;
    }

    public static final class dimen {
        private dimen() {}

        public static int compat_button_inset_horizontal_material = 2131034190;
        public static int compat_button_inset_vertical_material = 2131034191;
        public static int compat_button_padding_horizontal_material = 2131034192;
        public static int compat_button_padding_vertical_material = 2131034193;
        public static int compat_control_corner_material = 2131034194;
        public static int compat_notification_large_icon_max_height = 2131034195;
        public static int compat_notification_large_icon_max_width = 2131034196;
        public static int notification_action_icon_size = 2131034212;
        public static int notification_action_text_size = 2131034213;
        public static int notification_big_circle_margin = 2131034214;
        public static int notification_content_margin_start = 2131034215;
        public static int notification_large_icon_height = 2131034216;
        public static int notification_large_icon_width = 2131034217;
        public static int notification_main_column_padding_top = 2131034218;
        public static int notification_media_narrow_margin = 2131034219;
        public static int notification_right_icon_size = 2131034220;
        public static int notification_right_side_padding_top = 2131034221;
        public static int notification_small_icon_background_padding = 2131034222;
        public static int notification_small_icon_size_as_large = 2131034223;
        public static int notification_subtext_size = 2131034224;
        public static int notification_top_pad = 2131034225;
        public static int notification_top_pad_large_text = 2131034226;
    }

    public static final class drawable {
        private drawable() {}

        public static int notification_action_background = 2131099746;
        public static int notification_bg = 2131099747;
        public static int notification_bg_low = 2131099748;
        public static int notification_bg_low_normal = 2131099749;
        public static int notification_bg_low_pressed = 2131099750;
        public static int notification_bg_normal = 2131099751;
        public static int notification_bg_normal_pressed = 2131099752;
        public static int notification_icon_background = 2131099753;
        public static int notification_template_icon_bg = 2131099754;
        public static int notification_template_icon_low_bg = 2131099755;
        public static int notification_tile_bg = 2131099756;
        public static int notify_panel_notification_icon_bg = 2131099757;
    }

    public static final class id {
        private id() {}

        public static int action_container = 2131165230;
        public static int action_divider = 2131165232;
        public static int action_image = 2131165233;
        public static int action_text = 2131165239;
        public static int actions = 2131165240;
        public static int async = 2131165246;
        public static int blocking = 2131165248;
        public static int chronometer = 2131165256;
        public static int forever = 2131165275;
        public static int icon = 2131165280;
        public static int icon_group = 2131165282;
        public static int info = 2131165285;
        public static int italic = 2131165286;
        public static int line1 = 2131165289;
        public static int line3 = 2131165290;
        public static int normal = 2131165298;
        public static int notification_background = 2131165299;
        public static int notification_main_column = 2131165300;
        public static int notification_main_column_container = 2131165301;
        public static int right_icon = 2131165310;
        public static int right_side = 2131165311;
        public static int tag_transition_group = 2131165350;
        public static int tag_unhandled_key_event_manager = 2131165351;
        public static int tag_unhandled_key_listeners = 2131165352;
        public static int text = 2131165353;
        public static int text2 = 2131165354;
        public static int time = 2131165357;
        public static int title = 2131165358;
    }

    public static final class integer {
        private integer() {}

        public static int status_bar_notification_info_maxnum = 2131230724;
    }

    public static final class layout {
        private layout() {}

        public static int notification_action = 2131361823;
        public static int notification_action_tombstone = 2131361824;
        public static int notification_template_custom_big = 2131361825;
        public static int notification_template_icon_group = 2131361826;
        public static int notification_template_part_chronometer = 2131361827;
        public static int notification_template_part_time = 2131361828;
    }

    public static final class string {
        private string() {}

        public static int status_bar_notification_info_overflow = 2131492904;
    }

    public static final class style {
        private style() {}

        public static int TextAppearance_Compat_Notification = 2131558668;
        public static int TextAppearance_Compat_Notification_Info = 2131558669;
        public static int TextAppearance_Compat_Notification_Line2 = 2131558670;
        public static int TextAppearance_Compat_Notification_Time = 2131558671;
        public static int TextAppearance_Compat_Notification_Title = 2131558672;
        public static int Widget_Compat_NotificationActionContainer = 2131558780;
        public static int Widget_Compat_NotificationActionText = 2131558781;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] ColorStateListItem = new int[]{android.R.attr.color, android.R.attr.alpha, R.attr.alpha};
        public static int ColorStateListItem_alpha = 2;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int[] FontFamily = new int[]{
                R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery
        };
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int[] FontFamilyFont = new int[]{
                android.R.attr.font,
                android.R.attr.fontWeight,
                android.R.attr.fontStyle,
                android.R.attr.ttcIndex,
                android.R.attr.fontVariationSettings,
                R.attr.font,
                R.attr.fontStyle,
                R.attr.fontVariationSettings,
                R.attr.fontWeight,
                R.attr.ttcIndex
        };
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int[] GradientColor = new int[]{
                android.R.attr.startColor,
                android.R.attr.endColor,
                android.R.attr.type,
                android.R.attr.centerX,
                android.R.attr.centerY,
                android.R.attr.gradientRadius,
                android.R.attr.tileMode,
                android.R.attr.centerColor,
                android.R.attr.startX,
                android.R.attr.startY,
                android.R.attr.endX,
                android.R.attr.endY
        };
        public static int[] GradientColorItem = new int[]{
                android.R.attr.color,
                android.R.attr.offset
        };
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
    }
}
