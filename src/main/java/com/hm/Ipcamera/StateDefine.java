/*
 * Holds int codes in separate groups: Wi‑Fi state (1–2), HD/LD stream action, update progress
 * steps (1–5) and arming states (6–9). Wi‑Fi and update values overlap, so each code only has
 * meaning within its own group.
 */
package com.hm.Ipcamera;

public class StateDefine {

	// wifi state
	public static final int WIFI_STATE_CONNECTED = 1;
	public static final int WIFI_STATE_NOT_CONNECT = 2;

	public static final int VSTREAM_ACTION_HD = 0x10;
	public static final int VSTREAM_ACTION_LD = 0x11;

	public static final int STATE_UPDATE_DISPLAY = 1;
	public static final int STATE_UPDATE_SDCARD_ERROR = 2;
	public static final int STATE_UPDATE_SET_PROCESS = 3;
	public static final int STATE_UPDATE_OVER = 4;
	public static final int STATE_UPDATE_EXCEPTION = 5;

	public static final int ARMOR_STATE_DISARMED = 6;
	public static final int ARMOR_STATE_DEPLOYED = 7;
	public static final int ARMOR_STATE_DEPLOYING = 8;
	public static final int ARMOR_STATE_DISARMING = 9;

}
