package com.pelvara.awaaz;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
