package com.google.android.gms.a;

/**
 * Holders of Android resource id constants, grouped by resource type.
 */
public final class R {
  /**
   * String resource ids. The names must match the resource names, and the values must match the
   * ids in the app's resource table, so change them only together with it.
   */
  public static final class string {
    public static final int common_google_play_services_enable_button = 2131558509;
    public static final int common_google_play_services_enable_text = 2131558510;
    public static final int common_google_play_services_enable_title = 2131558511;
    public static final int common_google_play_services_install_button = 2131558512;
    public static final int common_google_play_services_install_text = 2131558513;
    public static final int common_google_play_services_install_title = 2131558514;
    public static final int common_google_play_services_notification_channel_name = 2131558515;
    public static final int common_google_play_services_notification_ticker = 2131558516;
    /**
     * The ids are not contiguous: one value is skipped before the next entry, so never compute an
     * id by adding an offset.
     */
    public static final int common_google_play_services_unsupported_text = 2131558518;
    public static final int common_google_play_services_update_button = 2131558519;
    public static final int common_google_play_services_update_text = 2131558520;
    public static final int common_google_play_services_update_title = 2131558521;
    public static final int common_google_play_services_updating_text = 2131558522;
    public static final int common_google_play_services_wear_update_text = 2131558523;
    public static final int common_open_on_phone = 2131558524;
    public static final int common_signin_button_text = 2131558525;
    public static final int common_signin_button_text_long = 2131558526;
  }
  
  /**
   * Drawable resource ids. As with the strings, the values must stay in step with the resource
   * table.
   */
  public static final class drawable {
    public static final int common_full_open_on_phone = 2131165276;
    public static final int common_google_signin_btn_icon_dark = 2131165277;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165278;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165279;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165280;
    public static final int common_google_signin_btn_icon_disabled = 2131165281;
    public static final int common_google_signin_btn_icon_light = 2131165282;
    public static final int common_google_signin_btn_icon_light_focused = 2131165283;
    public static final int common_google_signin_btn_icon_light_normal = 2131165284;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165285;
    public static final int common_google_signin_btn_text_dark = 2131165286;
    public static final int common_google_signin_btn_text_dark_focused = 2131165287;
    public static final int common_google_signin_btn_text_dark_normal = 2131165288;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165289;
    public static final int common_google_signin_btn_text_disabled = 2131165290;
    public static final int common_google_signin_btn_text_light = 2131165291;
    public static final int common_google_signin_btn_text_light_focused = 2131165292;
    public static final int common_google_signin_btn_text_light_normal = 2131165293;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165294;
    /**
     * There is a gap in the sequence here too, so these two ids do not follow the previous entry.
     */
    public static final int googleg_disabled_color_18 = 2131165302;
    public static final int googleg_standard_color_18 = 2131165303;
  }
}
