package androidx.media3.ui.compose.material3;

public final class R {

  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int media3_icon_minus = 0x7f040007;
    public static int media3_icon_next = 0x7f040008;
    public static int media3_icon_pause = 0x7f040009;
    public static int media3_icon_play = 0x7f04000a;
    public static int media3_icon_plus = 0x7f04000b;
    public static int media3_icon_previous = 0x7f04000c;
    public static int media3_icon_repeat_all = 0x7f04000d;
    public static int media3_icon_repeat_all_filled = 0x7f04000e;
    public static int media3_icon_repeat_off = 0x7f04000f;
    public static int media3_icon_repeat_one = 0x7f040010;
    public static int media3_icon_repeat_one_filled = 0x7f040011;
    public static int media3_icon_shuffle_off = 0x7f040012;
    public static int media3_icon_shuffle_on = 0x7f040013;
    public static int media3_icon_shuffle_on_filled = 0x7f040014;
    public static int media3_icon_skip_back = 0x7f040015;
    public static int media3_icon_skip_back_10 = 0x7f040016;
    public static int media3_icon_skip_back_15 = 0x7f040017;
    public static int media3_icon_skip_back_30 = 0x7f040018;
    public static int media3_icon_skip_back_5 = 0x7f040019;
    public static int media3_icon_skip_forward = 0x7f04001a;
    public static int media3_icon_skip_forward_10 = 0x7f04001b;
    public static int media3_icon_skip_forward_15 = 0x7f04001c;
    public static int media3_icon_skip_forward_30 = 0x7f04001d;
    public static int media3_icon_skip_forward_5 = 0x7f04001e;
    public static int media3_icon_volume_off = 0x7f04001f;
    public static int media3_icon_volume_up = 0x7f040020;
  }

  public static final class plurals {
    private plurals() {}

    public static int seek_back_by_amount_button = 0x7f090000;
    public static int seek_forward_by_amount_button = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int mute_button_shown_muted = 0x7f0a005d;
    public static int mute_button_shown_unmuted = 0x7f0a005e;
    public static int next_button = 0x7f0a0060;
    public static int playback_speed_decrease = 0x7f0a0062;
    public static int playback_speed_format = 0x7f0a0063;
    public static int playback_speed_increase = 0x7f0a0064;
    public static int playpause_button_pause = 0x7f0a0065;
    public static int playpause_button_play = 0x7f0a0066;
    public static int previous_button = 0x7f0a0067;
    public static int repeat_button_repeat_all = 0x7f0a006a;
    public static int repeat_button_repeat_off = 0x7f0a006b;
    public static int repeat_button_repeat_one = 0x7f0a006c;
    public static int seek_back_button = 0x7f0a006d;
    public static int seek_forward_button = 0x7f0a006e;
    public static int shuffle_button_shuffle_off = 0x7f0a0070;
    public static int shuffle_button_shuffle_on = 0x7f0a0071;
  }
}
