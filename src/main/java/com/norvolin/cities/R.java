package com.norvolin.cities;

/** Automatically-generated class with constants for application resources. */
public final class R {

  public static final class styleable {
	public static final int	CitiesConfig_dataSource = 0;
	public static final int	CitiesConfig_defaultGrouponIds = 4;
	public static final int	CitiesConfig_defaultTimeIds = 3;
	public static final int	CitiesConfig_defaultWeatherIds = 1;
	public static final int	CitiesConfig_defaultWorldTimeIds = 2;
	public static final int	DefaultLangRule_country = 0;
	public static final int	DefaultLangRule_lang = 1;
	public static final int	LocaleChecker_forced_sim_countries = 3;
	public static final int	LocaleChecker_language_rules = 0;
	public static final int	LocaleChecker_use_sim_country = 4;
	public static final int	LocaleChecker_yandex_countries = 1;
	public static final int	LocaleChecker_yandex_langs = 2;
	public static final int[] CitiesConfig = {2130771975, 2130771976, 2130771977, 2130771978, 2130771979};
	public static final int[] DefaultLangRule = {2130771973, 2130771974};
	public static final int[] LocaleChecker = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972};
  }

  public static final class style {
	public static final int	BYLandRule = 2131230729;
	public static final int	KZLandRule = 2131230728;
	public static final int	LocaleChecker = 2131230724;
	public static final int	RULandRule = 2131230725;
	public static final int	TRLandRule = 2131230727;
	public static final int	UALandRule = 2131230726;
  }

  public static final class string {
	public static final int	app_name = 2131034125;
	public static final int	cities_provider_asset_db_filename = 2131034126;
	public static final int	city_location_failed = 2131034137;
	public static final int	internet_connection_not_enabled = 2131034128;
	public static final int	searching_city_progress = 2131034136;
	public static final int	searching_city_title = 2131034135;
	public static final int	spb_logs_directory_pathname = 2131034112;
	public static final int	weather_city_title = 2131034129;
	public static final int	weather_current_location = 2131034133;
	public static final int	weather_enable_location = 2131034134;
	public static final int	weather_enter_city_name = 2131034130;
	public static final int	weather_locate_nearest_city = 2131034132;
	public static final int	weather_more_cities = 2131034131;
	public static final int	yandex_cities_provider_asset_db_filename = 2131034127;
  }

  public static final class layout {
	public static final int	logger_config_screen = 2130903059;
	public static final int	logger_header_check = 2130903060;
	public static final int	logger_header_plus = 2130903061;
	public static final int	logger_list_item = 2130903062;
	public static final int	logger_list_separator = 2130903063;
	public static final int	main = 2130903064;
	public static final int	weather_city_dropdown_list_item2 = 2130903068;
	public static final int	weather_city_selection = 2130903069;
  }

  public static final class integer {
	public static final int	citiesConfig = 2131361798;
	public static final int	cities_db_source_version = 2131361792;
	public static final int	current_location_default_update_period = 2131361797;
	public static final int	location_timeout_sec_gps = 2131361794;
	public static final int	location_timeout_sec_network = 2131361795;
	public static final int	location_timeout_sec_others = 2131361796;
	public static final int	yandex_cities_db_source_version = 2131361793;
  }

  public static final class id {
	public static final int	button_done = 2131427368;
	public static final int	button_revert = 2131427369;
	public static final int	current_location_choice = 2131427328;
	public static final int	enable_location_choice = 2131427330;
	public static final int	header_text1 = 2131427365;
	public static final int	header_text2 = 2131427366;
	public static final int	input_file = 2131427372;
	public static final int	input_tag = 2131427371;
	public static final int	minus = 2131427373;
	public static final int	nearest_cities_choice = 2131427329;
	public static final int	options_list = 2131427367;
	public static final int	plus = 2131427370;
	public static final int	spb = 2131427336;
	public static final int	weather_city_dropdown_item_country = 2131427377;
	public static final int	weather_city_dropdown_item_name = 2131427376;
	public static final int	weather_city_name_input = 2131427378;
	public static final int	yandex = 2131427337;
  }

  public static final class drawable {
	public static final int	btn_circle = 2130837515;
	public static final int	btn_circle_disable = 2130837516;
	public static final int	btn_circle_disable_focused = 2130837517;
	public static final int	btn_circle_normal = 2130837518;
	public static final int	btn_circle_pressed = 2130837519;
	public static final int	btn_circle_selected = 2130837520;
	public static final int	ic_btn_round_minus = 2130837522;
	public static final int	ic_btn_round_plus = 2130837523;
	public static final int	ic_launcher = 2130837526;
  }

  public static final class bool {
	public static final int	force_world_wide = 2131099652;
	public static final int	logging_enabled = 2131099648;
	public static final int	shell_addons_enabled = 2131099649;
	public static final int	shell_addons_enabled_ru_yandex_shell_addons_IGeoImages = 2131099651;
	public static final int	shell_addons_enabled_ru_yandex_shell_addons_IShellTheme = 2131099650;
  }

  public static final class attr {
	public static final int	country = 2130771973;
	public static final int	dataSource = 2130771975;
	public static final int	defaultGrouponIds = 2130771979;
	public static final int	defaultTimeIds = 2130771978;
	public static final int	defaultWeatherIds = 2130771976;
	public static final int	defaultWorldTimeIds = 2130771977;
	public static final int	forced_sim_countries = 2130771971;
	public static final int	lang = 2130771974;
	public static final int	language_rules = 2130771968;
	public static final int	use_sim_country = 2130771972;
	public static final int	yandex_countries = 2130771969;
	public static final int	yandex_langs = 2130771970;
  }

  public static final class array {
	public static final int	forced_sim_countries = 2131296259;
	public static final int	language_rules_array = 2131296256;
	public static final int	yandex_countries = 2131296257;
	public static final int	yandex_langs = 2131296258;
  }
}
