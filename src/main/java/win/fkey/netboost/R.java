package win.fkey.netboost;

/* Class for constant resource IDs */
@SuppressWarnings("all")
public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int launch_bg = 2131099838;
    public static int ic_launcher_background = 2131099837;
  }
  public static final class drawable {
    private drawable() {}
    public static int background = 2131231089;
    public static int launch_background = 2131231168;
    public static int android12splash = 2131230843;
    public static int ic_launcher_foreground = 2131231156;
    public static int ic_launcher_background = 2131231155;
    public static int ic_xvpn = 2131231166;
    public static int splash = 2131231343;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int launcher_icon = 2131755008;
  }
  public static final class string {
    private string() {}
    public static int com_crashlytics_android_build_id = 2131951867;
    public static int voice_notification_group_missed_call = 2131952149;
    public static int notification_room_invite_body = 2131952100;
    public static int app_name = 2131951841;
    public static int notification_friend_request = 2131952096;
    public static int notification_channel_connected_voice_calls_description = 2131952090;
    public static int voice_notification_incoming_call = 2131952150;
    public static int vpn_notification_open_app = 2131952158;
    public static int default_web_client_id = 2131951891;
    public static int notification_channel_chat = 2131952088;
    public static int voice_notification_squad = 2131952155;
    public static int vpn_notification_running = 2131952159;
    public static int google_api_key = 2131951928;
    public static int voice_notification_connected_title = 2131952146;
    public static int voice_notification_join = 2131952152;
    public static int google_app_id = 2131951929;
    public static int google_crash_reporting_api_key = 2131951930;
    public static int notification_channel_general = 2131952091;
    public static int vpn_notification_channel = 2131952157;
    public static int gcm_defaultSenderId = 2131951927;
    public static int project_id = 2131952120;
    public static int voice_notification_voice_call = 2131952156;
    public static int voice_notification_disconnect = 2131952148;
    public static int notification_channel_missed_calls = 2131952093;
    public static int notification_friend_online = 2131952095;
    public static int google_storage_bucket = 2131951931;
    public static int notification_channel_incoming_voice_calls = 2131952092;
    public static int notification_member = 2131952098;
    public static int voice_notification_missed_call = 2131952153;
    public static int voice_notification_decline = 2131952147;
    public static int notification_someone = 2131952101;
    public static int notification_friend = 2131952094;
    public static int notification_channel_connected_voice_calls = 2131952089;
    public static int voice_notification_mute = 2131952154;
    public static int voice_notification_incoming_call_body = 2131952151;
    public static int notification_friend_request_body = 2131952097;
    public static int notification_new_message = 2131952099;
  }
  public static final class style {
    private style() {}
    public static int LaunchTheme = 2132017462;
    public static int NormalTheme = 2132017498;
  }
  public static final class xml {
    private xml() {}
    public static int network_security_config = 2132148229;
  }
  public static final class raw {
    private raw() {}
    public static int voice_call_unmuted = 2131886091;
    public static int voice_call_hangup = 2131886088;
    public static int voice_call_incoming = 2131886089;
    public static int voice_call_outgoing = 2131886090;
  }
}
