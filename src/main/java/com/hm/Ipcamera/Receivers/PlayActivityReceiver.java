/*
 * On the show-alarm-dialog broadcast, stores the broadcast extras and an auto-login flag in
 * MyApp's static fields, then posts a message to CPlayActivity's static handler.
 */
package com.hm.Ipcamera.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hm.Ipcamera.CPlayActivity;
import com.hm.Ipcamera.MessageDefine;
import com.hm.Ipcamera.MyApp;

public class PlayActivityReceiver extends BroadcastReceiver{

	public final static String ACTION_SHOW_ALARM_DIALOG = "com.hm.ipcamera.SHOW_ALARM_DIALOG";
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_SHOW_ALARM_DIALOG)) {
			MyApp.isAutoLogin = true;
			MyApp.mPushBundle = intent.getExtras();
			// 通知播放界面显示报警对话框
			CPlayActivity.hander.sendEmptyMessage(MessageDefine.MSG_SHOW_ALARM_DIALOG);
		}
	}
}
