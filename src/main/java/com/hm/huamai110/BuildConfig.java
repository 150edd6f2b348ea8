package com.hm.huamai110;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
