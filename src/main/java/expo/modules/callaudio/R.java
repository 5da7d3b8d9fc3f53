package expo.modules.callaudio;

public final class R {
    private R() {}
}
