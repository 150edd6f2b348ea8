/*
 * Protocol and status constants. Each push reply code is its request code with bit 0x8000 set
 * (0x3a becomes 0x803a), and Status holds the network states that CheckNetWork returns.
 */
package com.hm.Ipcamera.Define;

public final class Define {
	
	public static final class Const{
		public static final int INVALID_HIGH = -65536;
		public static final int INVALID_LOW = 65535;
		
		/* Constants for push message protocol */
		public static final int HM_CMD_PUSH_MSG_REPLY = 0x803a;

		public static final int HM_CMD_HEART_REPLY = 0x802a;
		
		public static final int HM_CMD_PUSH_HEART = 0x2a;
		
		public static final int HM_CMD_PUSH_MSG = 0x3a;
	}
	
	public static final class Status{
		public static final int WIFI_CONNECTED = 0;
		public static final int MOBILE_CONNECTED = 1;
		public static final int WIFI_MOBILE_CONNECTED = 2;
		public static final int WIFI_MOBILE_DISCONNECTED = 3;
	}
}
