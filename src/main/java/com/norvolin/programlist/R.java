package com.norvolin.programlist;

public final class R
{
    public static final class styleable
    {
        public static final int[] DefaultLangRule =
        { R.attr.country, R.attr.lang };
        public static final int LocaleChecker_language_rules = 0;
        public static final int LocaleChecker_yandex_countries = 1;
        public static final int LocaleChecker_yandex_langs = 2;
        public static final int LocaleChecker_forced_sim_countries = 3;
        public static final int LocaleChecker_use_sim_country = 4;
        public static final int DefaultLangRule_country = 0;
        public static final int DefaultLangRule_lang = 1;
        public static final int[] LocaleChecker =
        { R.attr.language_rules, R.attr.yandex_countries, R.attr.yandex_langs,
                R.attr.forced_sim_countries, R.attr.use_sim_country };
    }

    public static final class style
    {
        public static final int UALandRule = 0x7f080006;
        public static final int LocaleChecker = 0x7f080004;
        public static final int BYLandRule = 0x7f080009;
        public static final int RULandRule = 0x7f080005;
        public static final int KZLandRule = 0x7f080008;
        public static final int TRLandRule = 0x7f080007;
    }

    public static final class string
    {
        public static final int spb_logs_directory_pathname = 0x7f050000;
    }

    public static final class layout
    {
        public static final int logger_list_separator = 0x7f030017;
        public static final int logger_config_screen = 0x7f030013;
        public static final int logger_header_plus = 0x7f030015;
        public static final int logger_header_check = 0x7f030014;
        public static final int logger_list_item = 0x7f030016;
    }

    public static final class id
    {
        public static final int header_text1 = 0x7f0b0025;
        public static final int button_done = 0x7f0b0028;
        public static final int button_revert = 0x7f0b0029;
        public static final int header_text2 = 0x7f0b0026;
        public static final int input_tag = 0x7f0b002b;
        public static final int options_list = 0x7f0b0027;
        public static final int plus = 0x7f0b002a;
        public static final int minus = 0x7f0b002d;
        public static final int input_file = 0x7f0b002c;
    }

    public static final class drawable
    {
        public static final int dummy_icon = 0x7f020011;
        public static final int ic_btn_round_minus = 0x7f020012;
        public static final int btn_circle = 0x7f02000b;
        public static final int btn_circle_selected = 0x7f020010;
        public static final int btn_circle_disable_focused = 0x7f02000d;
        public static final int ic_btn_round_plus = 0x7f020013;
        public static final int btn_circle_normal = 0x7f02000e;
        public static final int btn_circle_pressed = 0x7f02000f;
        public static final int btn_circle_disable = 0x7f02000c;
    }

    public static final class bool
    {
        public static final int logging_enabled = 0x7f060000;
        public static final int force_world_wide = 0x7f060004;
    }

    public static final class attr
    {
        public static final int yandex_countries = 0x7f010001;
        public static final int lang = 0x7f010006;
        public static final int use_sim_country = 0x7f010004;
        public static final int yandex_langs = 0x7f010002;
        public static final int forced_sim_countries = 0x7f010003;
        public static final int country = 0x7f010005;
        public static final int language_rules = 0x7f010000;
    }

    public static final class array
    {
        public static final int yandex_countries = 0x7f090001;
        public static final int language_rules_array = 0x7f090000;
        public static final int yandex_langs = 0x7f090002;
        public static final int forced_sim_countries = 0x7f090003;
    }
}
