/*
 * Reacts to broadcasts about phone calls and connectivity. While the play screen is marked open
 * (isPlayActivity), an outgoing call sends MSG_PHONE_EVENT to CPlayActivity.hander at once. Any
 * other broadcast registers listener, so that a later ringing call sends the same message. A
 * connectivity change makes the application check the network again through MyApp.CheckNetWork.
 */
package com.hm.Ipcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MyAppReceiver extends BroadcastReceiver {

	private static final String JTAG = "JTAG";
	
	public static boolean isPlayActivity = false;

	PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// A listener left from an earlier play screen forwards nothing once it is closed.
				if (!isPlayActivity)
					break;
				Message msg = new Message();
				msg.what = MessageDefine.MSG_PHONE_EVENT;
				CPlayActivity.hander.sendMessage(msg);
				break;
			default:

				break;
			}
		}
	};

	/**
	 * 当广播接收者收到广播时这个方法被执行
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (intentAction.equals(Intent.ACTION_NEW_OUTGOING_CALL) && isPlayActivity) {
			Message msg = new Message();
			msg.what = MessageDefine.MSG_PHONE_EVENT;
			CPlayActivity.hander.sendMessage(msg);
		} else if(isPlayActivity) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		// Tested apart from the call branches, so the network check runs whether or not the play
		// screen is open.
		if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			Log.d(JTAG, "Network status has changed");
			// 检测网络状态
			MyApp app = ((MyApp) context.getApplicationContext());

			app.CheckNetWork();
		}
	}

}
