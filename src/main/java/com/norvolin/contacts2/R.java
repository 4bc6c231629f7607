package com.norvolin.contacts2;

public final class R {
    public static final class array {
        public static final int forced_sim_countries=0x7f090003;
        public static final int language_rules_array=0x7f090000;
        public static final int yandex_countries=0x7f090001;
        public static final int yandex_langs=0x7f090002;
    }
    public static final class attr {
        public static final int country=0x7f010005;
        public static final int forced_sim_countries=0x7f010003;
        public static final int lang=0x7f010006;
        public static final int language_rules=0x7f010000;
        public static final int use_sim_country=0x7f010004;
        public static final int yandex_countries=0x7f010001;
        public static final int yandex_langs=0x7f010002;
    }
    public static final class bool {
        public static final int config_editor_field_order_primary=0x7f060005;
        public static final int force_world_wide=0x7f060004;
        public static final int logging_enabled=0x7f060000;
    }
    public static final class drawable {
        public static final int btn_circle=0x7f02000b;
        public static final int btn_circle_disable=0x7f02000c;
        public static final int btn_circle_disable_focused=0x7f02000d;
        public static final int btn_circle_normal=0x7f02000e;
        public static final int btn_circle_pressed=0x7f02000f;
        public static final int btn_circle_selected=0x7f020010;
        public static final int ic_btn_round_minus=0x7f020012;
        public static final int ic_btn_round_plus=0x7f020013;
        public static final int ic_launcher=0x7f020016;
        public static final int ic_launcher_contacts=0x7f020018;
    }
    public static final class id {
        public static final int button_done=0x7f0b0028;
        public static final int button_revert=0x7f0b0029;
        public static final int header_text1=0x7f0b0025;
        public static final int header_text2=0x7f0b0026;
        public static final int input_file=0x7f0b002c;
        public static final int input_tag=0x7f0b002b;
        public static final int minus=0x7f0b002d;
        public static final int options_list=0x7f0b0027;
        public static final int plus=0x7f0b002a;
    }
    public static final class layout {
        public static final int logger_config_screen=0x7f030013;
        public static final int logger_header_check=0x7f030014;
        public static final int logger_header_plus=0x7f030015;
        public static final int logger_list_item=0x7f030016;
        public static final int logger_list_separator=0x7f030017;
        public static final int main=0x7f030018;
    }
    public static final class string {
        public static final int account_phone=0x7f05001b;
        public static final int audio_chat=0x7f050077;
        public static final int call_assistant=0x7f050062;
        public static final int call_callback=0x7f050057;
        public static final int call_car=0x7f050058;
        public static final int call_company_main=0x7f050059;
        public static final int call_custom=0x7f05004f;
        public static final int call_fax_home=0x7f050054;
        public static final int call_fax_work=0x7f050053;
        public static final int call_home=0x7f050050;
        public static final int call_isdn=0x7f05005a;
        public static final int call_main=0x7f05005b;
        public static final int call_mms=0x7f050063;
        public static final int call_mobile=0x7f050051;
        public static final int call_other=0x7f050056;
        public static final int call_other_fax=0x7f05005c;
        public static final int call_pager=0x7f050055;
        public static final int call_radio=0x7f05005d;
        public static final int call_telex=0x7f05005e;
        public static final int call_tty_tdd=0x7f05005f;
        public static final int call_work=0x7f050052;
        public static final int call_work_mobile=0x7f050060;
        public static final int call_work_pager=0x7f050061;
        public static final int chat=0x7f050076;
        public static final int chat_aim=0x7f05006e;
        public static final int chat_gtalk=0x7f050073;
        public static final int chat_icq=0x7f050074;
        public static final int chat_jabber=0x7f050075;
        public static final int chat_msn=0x7f05006f;
        public static final int chat_qq=0x7f050072;
        public static final int chat_skype=0x7f050071;
        public static final int chat_yahoo=0x7f050070;
        public static final int email=0x7f050069;
        public static final int emailLabelsGroup=0x7f050036;
        public static final int email_custom=0x7f050068;
        public static final int email_home=0x7f050064;
        public static final int email_mobile=0x7f050065;
        public static final int email_other=0x7f050067;
        public static final int email_work=0x7f050066;
        public static final int eventLabelsGroup=0x7f050032;
        public static final int full_name=0x7f050024;
        public static final int ghostData_company=0x7f050079;
        public static final int ghostData_title=0x7f05007a;
        public static final int groupsLabel=0x7f050034;
        public static final int imLabelsGroup=0x7f050037;
        public static final int label_notes=0x7f05007b;
        public static final int label_sip_address=0x7f05007c;
        public static final int spb_logs_directory_pathname=0x7f050000;
        public static final int map_custom=0x7f05006d;
        public static final int map_home=0x7f05006a;
        public static final int map_other=0x7f05006c;
        public static final int map_work=0x7f05006b;
        public static final int nameLabelsGroup=0x7f05002e;
        public static final int name_family=0x7f050026;
        public static final int name_given=0x7f050025;
        public static final int name_middle=0x7f050028;
        public static final int name_phonetic=0x7f05002d;
        public static final int name_phonetic_family=0x7f05002c;
        public static final int name_phonetic_given=0x7f05002a;
        public static final int name_phonetic_middle=0x7f05002b;
        public static final int name_prefix=0x7f050027;
        public static final int name_suffix=0x7f050029;
        public static final int nicknameLabelsGroup=0x7f05002f;
        public static final int organizationLabelsGroup=0x7f050030;
        public static final int phoneLabelsGroup=0x7f050035;
        public static final int postalLabelsGroup=0x7f050038;
        public static final int postal_address=0x7f05001c;
        public static final int postal_city=0x7f050020;
        public static final int postal_country=0x7f050023;
        public static final int postal_neighborhood=0x7f05001f;
        public static final int postal_postcode=0x7f050022;
        public static final int postal_pobox=0x7f05001e;
        public static final int postal_region=0x7f050021;
        public static final int postal_street=0x7f05001d;
        public static final int relationLabelsGroup=0x7f050033;
        public static final int sms=0x7f050039;
        public static final int sms_assistant=0x7f05004d;
        public static final int sms_callback=0x7f050042;
        public static final int sms_car=0x7f050043;
        public static final int sms_company_main=0x7f050044;
        public static final int sms_custom=0x7f05003a;
        public static final int sms_fax_home=0x7f05003f;
        public static final int sms_fax_work=0x7f05003e;
        public static final int sms_home=0x7f05003b;
        public static final int sms_isdn=0x7f050045;
        public static final int sms_main=0x7f050046;
        public static final int sms_mms=0x7f05004e;
        public static final int sms_mobile=0x7f05003c;
        public static final int sms_other=0x7f050041;
        public static final int sms_other_fax=0x7f050047;
        public static final int sms_pager=0x7f050040;
        public static final int sms_radio=0x7f050048;
        public static final int sms_telex=0x7f050049;
        public static final int sms_tty_tdd=0x7f05004a;
        public static final int sms_work=0x7f05003d;
        public static final int sms_work_mobile=0x7f05004b;
        public static final int sms_work_pager=0x7f05004c;
        public static final int video_chat=0x7f050078;
        public static final int view_updates_from_group=0x7f05001a;
        public static final int websiteLabelsGroup=0x7f050031;
    }
    public static final class style {
        public static final int BYLandRule=0x7f080009;
        public static final int KZLandRule=0x7f080008;
        public static final int LocaleChecker=0x7f080004;
        public static final int RULandRule=0x7f080005;
        public static final int TRLandRule=0x7f080007;
        public static final int UALandRule=0x7f080006;
    }
    public static final class styleable {
        public static final int[] LocaleChecker = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        public static final int[] DefaultLangRule = {
            0x7f010005, 0x7f010006
        };
        public static final int DefaultLangRule_country = 0;
        public static final int DefaultLangRule_lang = 1;
        public static final int LocaleChecker_language_rules = 0;
        public static final int LocaleChecker_forced_sim_countries = 3;
        public static final int LocaleChecker_use_sim_country = 4;
        public static final int LocaleChecker_yandex_countries = 1;
        public static final int LocaleChecker_yandex_langs = 2;
    };
}
