package com.alpha.voicenotification;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int bg = 0x7f050021;
        public static final int bg_light = 0x7f050022;
        public static final int black = 0x7f050023;
        public static final int colistUsername = 0x7f050030;
        public static final int colorAccent = 0x7f050031;
        public static final int colorPrimary = 0x7f050032;
        public static final int colorPrimaryDark = 0x7f050033;
        public static final int navigationBarColor = 0x7f05026c;
        public static final int purple_200 = 0x7f050278;
        public static final int purple_500 = 0x7f050279;
        public static final int purple_700 = 0x7f05027a;
        public static final int reconnect_bg = 0x7f05027b;
        public static final int statusColor = 0x7f050282;
        public static final int tabsScrollColor = 0x7f050289;
        public static final int teal_200 = 0x7f05028a;
        public static final int teal_700 = 0x7f05028b;
        public static final int textColorPrimary = 0x7f05028c;
        public static final int transparent = 0x7f05028f;
        public static final int tvChatUserName = 0x7f050290;
        public static final int white = 0x7f050291;
        public static final int windowBackground = 0x7f050292;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 0x7f060051;
        public static final int activity_vertical_margin = 0x7f060052;
        public static final int conversation_emoji_size = 0x7f06005f;
        public static final int conversation_text_size = 0x7f060060;
        public static final int custom_tab_layout_height = 0x7f060061;
        public static final int tab_label = 0x7f0602c6;
        public static final int tab_max_width = 0x7f0602c7;
        public static final int tab_padding_bottom = 0x7f0602c8;
    }

    public static final class drawable {
        private drawable() {}

        public static final int baseline_campaign_24 = 0x7f070079;
        public static final int baseline_close_20 = 0x7f07007a;
        public static final int baseline_manage_accounts_24 = 0x7f07007b;
        public static final int baseline_person_add_24 = 0x7f07007c;
        public static final int baseline_sort_24 = 0x7f07007d;
        public static final int baseline_volume_off_24 = 0x7f07007e;
        public static final int baseline_volume_up_24 = 0x7f07007f;
        public static final int close = 0x7f070088;
        public static final int ic_arrow_down_24dp = 0x7f07008f;
        public static final int ic_clock_black_24dp = 0x7f070091;
        public static final int ic_close = 0x7f070092;
        public static final int ic_edit_24px = 0x7f070093;
        public static final int ic_more_24px = 0x7f070098;
    }

    public static final class id {
        private id() {}

        public static final int action_filter = 0x7f08003d;
        public static final int action_policy = 0x7f080044;
        public static final int action_rate = 0x7f080045;
        public static final int action_share = 0x7f080046;
        public static final int adView = 0x7f08004a;
        public static final int adViewFilter = 0x7f08004b;
        public static final int buttonAdd = 0x7f080069;
        public static final int button_apply = 0x7f08006b;
        public static final int button_cancel = 0x7f08006c;
        public static final int cbSelect = 0x7f080071;
        public static final int content_frame = 0x7f08008a;
        public static final int content_title = 0x7f08008b;
        public static final int dialog_button = 0x7f0800a2;
        public static final int iconClose = 0x7f0800e1;
        public static final int iconMute = 0x7f0800e2;
        public static final int icon_container = 0x7f0800e3;
        public static final int list_custom = 0x7f0800fd;
        public static final int my_toolbar = 0x7f08013d;
        public static final int notification_main = 0x7f08014e;
        public static final int rbGroupShowFilter = 0x7f08016d;
        public static final int rbShowAll = 0x7f08016e;
        public static final int rbShowSelected = 0x7f08016f;
        public static final int rbShowUnSelected = 0x7f080170;
        public static final int title = 0x7f0801e9;
        public static final int toolbar = 0x7f0801ed;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_filter = 0x7f0b001c;
        public static final int content_custom_list = 0x7f0b001e;
        public static final int custom_dialog = 0x7f0b001f;
        public static final int filter_bottomsheet = 0x7f0b0030;
        public static final int notification = 0x7f0b0065;
        public static final int pref_with_actionbar = 0x7f0b006c;
    }

    public static final class menu {
        private menu() {}

        public static final int menu_filter = 0x7f0d0000;
        public static final int menu_main = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_adaptive_back = 0x7f0e0001;
        public static final int ic_launcher_adaptive_fore = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f10001c;
        public static final int font_fontFamily_medium = 0x7f100030;
        public static final int menu_settings = 0x7f100055;
    }

    public static final class style {
        private style() {}

        public static final int EditTextStyle = 0x7f11011d;
        public static final int MyMaterialTheme = 0x7f110132;
        public static final int MyMaterialTheme_Base = 0x7f110133;
        public static final int Theme_SetsAndReps = 0x7f110286;
        public static final int Theme_SetsAndReps_AppBarOverlay = 0x7f110287;
        public static final int Theme_SetsAndReps_NoActionBar = 0x7f110288;
        public static final int Theme_SetsAndReps_PopupOverlay = 0x7f110289;
        public static final int Theme_SetsAndReps_WhiteAccent = 0x7f11028a;
        public static final int Theme_VoiceNotification = 0x7f11028b;
    }

    public static final class xml {
        private xml() {}

        public static final int settings = 0x7f130000;
    }
}
