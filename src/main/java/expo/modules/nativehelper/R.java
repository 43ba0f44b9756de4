package expo.modules.nativehelper;

public final class R {
    private R() {}
}
