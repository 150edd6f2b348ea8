/*
 * Drives the background push service from broadcasts. At boot it reads the saved user name and, if
 * that user's stored push state is on, starts a repeating alarm. Each alarm broadcast comes back
 * to this receiver and starts PushService again. The open action starts the alarm; the close
 * action cancels it and stops the service.
 */
package com.hm.Ipcamera.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.hm.Ipcamera.Manager.Manager;
import com.hm.Ipcamera.Services.PushService;
import com.hm.huamai110.R;

public class PSBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Alarm interval in milliseconds, so 30 seconds.
	 */
	public static final int ALIVE_TIME=30*1000;
	public static final String tag="PSBroadcastReceiver";
	public static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_ALARM = "com.hm.ipcamera.alarm";
	public static final String ACTION_OPEN_PUSHSERVICE = "com.hm.ipcamera.open_ps";
	public static final String ACTION_CLOSE_PUSHSERVICE = "com.hm.ipcamera.close_ps";
	
	public static final String ACTION_PUSH_SERVICE = "com.hm.Ipcamera.Services.PushService";
	private static Intent g_intent = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.w(tag, "recv a ps broadcast: "+intent.getAction());
		
		if(intent.getAction().equals(ACTION_ALARM))
		{
			openService(context);
		}else if (intent.getAction().equals(ACTION_BOOT)) {
			
			// The empty default means no saved user, which skips the database lookup and leaves
			// push off.
			String username  = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("user_name", "");
			
			boolean isOpen = false;
			if(!username.equals(""))
			{
				isOpen = ((Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER))
						 .getPushStateByName(context,username);
			}
			
			if(isOpen == true)
				openAlarm(context);
		}else if(intent.getAction().equals(ACTION_OPEN_PUSHSERVICE))
		{
			openAlarm(context);

		}else if(intent.getAction().equals(ACTION_CLOSE_PUSHSERVICE))
		{
			closeAlarm(context);
			closeService(context);
		}
	}
	

	/**
	 * 打开定时闹钟
	 * @param context 
	 */
	private void openAlarm(Context context){
		// closeAlarm builds the same component, action and request code 0, so its PendingIntent
		// matches this one and cancel removes the alarm.
		Intent i = new Intent(context, PSBroadcastReceiver.class);
		i.setAction(ACTION_ALARM);
		PendingIntent sender = PendingIntent.getBroadcast(context,0, i, 0);
		//立即启动闹铃
		long firstime = SystemClock.elapsedRealtime(); 
		AlarmManager am = 
		(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		//每30秒唤醒一次
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 
		ALIVE_TIME, sender);
	}
	
	
	private void closeAlarm(Context context)
	{
		Intent i = new Intent(context, PSBroadcastReceiver.class);
		i.setAction(ACTION_ALARM);
		PendingIntent sender = PendingIntent.getBroadcast(context,0, i, 0);
		AlarmManager am = 
		(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	
	private void openService(Context context){
		//启动服务  
		if(g_intent == null){
			g_intent = new Intent(context, PushService.class);
		}
		g_intent.setAction(ACTION_PUSH_SERVICE);
		context.startService(g_intent);
	}
	
	private void closeService(Context context){
		//停止服务  
		Intent i = new Intent(context, PushService.class);
		i.setAction(ACTION_PUSH_SERVICE);
		context.stopService(i);
	}
	
}
