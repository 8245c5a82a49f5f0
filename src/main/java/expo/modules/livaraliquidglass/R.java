package expo.modules.livaraliquidglass;

public final class R {

  private R() {}
}
