package com.calveFen.ifound;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
