package ru.yandex.startup;

public final class R {
	
	public static final class string {
		public static final int spb_logs_directory_pathname = 0x7f050000;
	}
	
    public static final class layout {
    	
        public static final int logger_config_screen  = 0x7f030013;
        public static final int logger_header_check   = 0x7f030014;
        public static final int logger_header_plus    = 0x7f030015;
    	public static final int logger_list_item      = 0x7f030016;
        public static final int logger_list_separator = 0x7f030017;
    
    }
    
    public static final class id {

        public static final int button_done    = 0x7f0b0028;
        public static final int button_revert  = 0x7f0b0029;
        public static final int header_text1   = 0x7f0b0025;
        public static final int header_text2   = 0x7f0b0026;
        public static final int options_list   = 0x7f0b0027;
        public static final int input_file     = 0x7f0b002c;
        public static final int input_tag      = 0x7f0b002b;
        public static final int plus           = 0x7f0b002a;
        public static final int minus          = 0x7f0b002d;

    }
    
    public static final class drawable {

        public static final int btn_circle = 0x7f02000b;
        public static final int btn_circle_disable = 0x7f02000c;
        public static final int btn_circle_disable_focused = 0x7f02000d;
        public static final int btn_circle_normal = 0x7f02000e;
        public static final int btn_circle_pressed = 0x7f02000f;
        public static final int btn_circle_selected = 0x7f020010;
        public static final int ic_btn_round_minus = 0x7f020012;
        public static final int ic_btn_round_plus = 0x7f020013;

    }
    
    public static final class  bool {
    
        public static final int logging_enabled = 0x7f060000;

    }
}
