/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.hm.huamai110;

public final class Manifest {
    public static final class permission {
        public static final String pushnotify="com.hm.ipcamera.msg.permission.pushnotify";
    }
}
