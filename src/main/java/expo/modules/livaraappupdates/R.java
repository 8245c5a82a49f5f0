package expo.modules.livaraappupdates;

public final class R {

  private R() {}

  public static final class xml {

    private xml() {}
    public static int dorrenia_update_paths = 0x7f160005;
  }
}
