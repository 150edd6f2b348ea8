/*
 * Loads the native ipcamera library once, when the class is first initialized, and exposes its
 * device-token, device-list and token-server calls through one lazily created instance.
 */
package com.hm.Ipcamera.Manager;

public class JniManager {

	public native int SaveDeviceToken(String devicetoken);
	public native int GetDevicesCount();
	public native void GetDevicesList(Object object);
	public native String GetTokenServer();

	private static JniManager self = null;

	/**
	 * Loads JNI library.
	 */
	static {
		System.loadLibrary("ipcamera");
	}

	public static JniManager getInstance() {
		if (self == null) {
			self = new JniManager();
		}
		return self;
	}
	/**
	 * Constructor. Use getInstance().
	 */
	private JniManager() {
	}
}
