package qv.zoontime.controlsys;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
