package jp.taldatia.superloudtrial;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
