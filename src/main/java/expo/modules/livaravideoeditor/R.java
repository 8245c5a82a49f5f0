package expo.modules.livaravideoeditor;

public final class R {

  private R() {}
}
