package com.sysato.radar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
