package com.welrenor.mobile;

/**
 * Fixed resource IDs for the native Android surface.
 */
public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131165187;
    public static int channel_push = 2131165189;
    public static int channel_service = 2131165190;

    public static int accessibility_description = 2131165184;
    public static int accessibility_repair_hint = 2131165186;
    public static int permission_on = 2131165224;
    public static int permission_off = 2131165223;
    public static int permission_open = 2131165225;
    public static int permission_reopen = 2131165226;
    public static int permission_line = 2131165221;
    public static int permission_accessibility = 2131165219;
    public static int permission_notifications = 2131165222;
    public static int permission_battery = 2131165220;
    public static int permission_usage = 2131165227;
    public static int conn_unconfigured = 2131165194;
    public static int conn_auth_failed = 2131165191;
    public static int conn_connected = 2131165192;
    public static int conn_disconnected = 2131165193;

    public static int main_service_off = 2131165210;
    public static int main_accessibility_off = 2131165206;
    public static int main_accessibility_disconnected = 2131165205;
    public static int main_paused = 2131165207;
    public static int main_recording = 2131165209;
    public static int main_pending = 2131165208;
    public static int main_upload = 2131165212;
    public static int main_upload_never = 2131165213;
    public static int main_settings = 2131165211;
    public static int pause_half_hour = 2131165216;
    public static int pause_two_hours = 2131165218;
    public static int pause_tomorrow = 2131165217;
    public static int resume_collection = 2131165228;
    public static int notification_accessibility_disconnected = 2131165214;
    public static int notification_with_pending = 2131165215;

    public static int settings_title = 2131165265;
    public static int settings_url = 2131165269;
    public static int settings_connection = 2131165250;
    public static int settings_error_url = 2131165256;
    public static int settings_device_id = 2131165251;
    public static int settings_error_id = 2131165252;
    public static int settings_token = 2131165266;
    public static int settings_token_keep = 2131165267;
    public static int settings_token_required = 2131165268;
    public static int settings_error_token = 2131165255;
    public static int settings_verbose = 2131165270;
    public static int settings_error_service = 2131165254;
    public static int settings_error_save = 2131165253;
    public static int settings_save = 2131165257;
    public static int accessibility_label = 2131165185;
    public static int settings_agent_attention = 2131165229;
    public static int settings_agent_attention_hint = 2131165231;
    public static int settings_agent_attention_status = 2131165233;
    public static int settings_agent_attention_disabled = 2131165230;
    public static int settings_agent_attention_quiet = 2131165232;
    public static int settings_agent_attention_system = 2131165234;
    public static int settings_agent_attention_test = 2131165235;
    public static int settings_agent_attention_test_posted = 2131165236;
    public static int settings_state_island = 2131165258;
    public static int settings_state_island_hint = 2131165261;
    public static int settings_state_island_enabled = 2131165260;
    public static int settings_state_island_allowed = 2131165259;
    public static int settings_state_island_system = 2131165264;
    public static int settings_state_island_no_promotion = 2131165263;
    public static int settings_state_island_no_notifications = 2131165262;
    public static int settings_chart_frequency = 2131165237;
    public static int settings_chart_frequency_hint = 2131165240;
    public static int settings_chart_frequency_default = 2131165238;
    public static int settings_chart_frequency_low = 2131165241;
    public static int settings_chart_frequency_high = 2131165239;
    public static int settings_chart_strength = 2131165245;
    public static int settings_chart_strength_hint = 2131165246;
    public static int settings_chart_strength_standard = 2131165248;
    public static int settings_chart_strength_light = 2131165247;
    public static int settings_chart_strength_strong = 2131165249;
    public static int settings_chart_haptics = 2131165242;
    public static int settings_chart_haptics_enabled = 2131165243;
    public static int settings_chart_haptics_hint = 2131165244;

    private string() {}
  }

  public static final class xml {
    public static int input_service = 2131361793;
    public static int data_extraction_rules = 2131361792;

    private xml() {}
  }

  public static final class drawable {
    public static int ic_island_approval = 2130903042;
    public static int ic_island_check = 2130903043;
    public static int ic_island_close = 2130903044;
    public static int ic_island_cycle = 2130903045;
    public static int ic_island_energy = 2130903046;

    public static int ic_island_focus = 2130903047;
    public static int ic_island_interruption = 2130903048;
    public static int ic_island_load = 2130903049;
    public static int ic_island_open = 2130903050;
    public static int ic_island_question = 2130903051;

    public static int ic_notification = 2130903052;
    public static int ic_state_island = 2130903053;
    // The glass dialog surface and input backgrounds.
    public static int bg_glass_dialog = 2130903040;
    public static int bg_glass_input = 2130903041;

    private drawable() {}
  }

  public static final class style {
    public static int GlassDialogTheme = 2131230724;
    public static int GlassDialogAction = 2131230723;

    public static int DashboardTheme = 2131230722;
    public static int AgentReplyTheme = 2131230721;
    public static int AgentReplyAnimation = 2131230720;
    public static int GlassInput = 2131230725;

    private style() {}
  }
}
