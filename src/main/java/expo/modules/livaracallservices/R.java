package expo.modules.livaracallservices;

public final class R {

  private R() {}

  public static final class color {

    private color() {}
    public static int dorrenia_call_answer_fill = 0x7f06007f;
    public static int dorrenia_call_decline_fill = 0x7f060080;
  }

  public static final class drawable {

    private drawable() {}
    public static int ic_notification = 0x7f0802af;
    public static int dorrenia_call_answer = 0x7f0802b6;
    public static int dorrenia_call_decline = 0x7f0802b7;
  }

  public static final class string {

    private string() {}
    public static int dorrenia_call_answer = 0x7f1300ed;
    public static int dorrenia_call_decline = 0x7f1300ee;
    public static int dorrenia_call_end = 0x7f1300ef;
    public static int dorrenia_call_return = 0x7f1300f0;
    public static int dorrenia_incoming_call = 0x7f1300f1;
    public static int dorrenia_incoming_calls = 0x7f1300f2;
    public static int dorrenia_incoming_video_call = 0x7f1300f3;
    public static int dorrenia_incoming_voice_call = 0x7f1300f4;
    public static int dorrenia_ongoing_call = 0x7f1300f5;
    public static int dorrenia_ongoing_call_channel = 0x7f1300f6;
    public static int dorrenia_voice_video_calls = 0x7f1300f7;
  }
}
