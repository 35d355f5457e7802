package me.branelia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
