/*
 * Sets up process-wide state when the application starts. onCreate runs appInit, which creates the
 * app folder, gives DataManager the context, creates the shared AppData, resets wifiState and
 * reads the token into both DataManager and the AppData config. onCreate then installs the crash
 * handler. Static fields hold the loaded device tree (groups, devices, pids, rootGroups) and the
 * current screen and device, and clear() resets them. CheckNetWork, which MyAppReceiver calls on
 * connectivity changes, records whether Wi‑Fi is up, both in wifiState and in native code through
 * SaveWifiState.
 */
package com.hm.Ipcamera;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.hm.Ipcamera.Comm.Comm;
import com.hm.Ipcamera.Data.AppData;
import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Data.TreeBean;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MyApp extends Application {

	private static final String JTAG = "JTAG";
	private final String MYLOG_DIR = "/ipcLog/";
	private final String LOG_FILTER = " -s DEBUG AndroidRuntime";
	private static final String tag = "MyApp";
	
	public static boolean getted = false;

	public static int group_number = 0;

	public static int device_number = 0;

	public static TreeBean[] groups = null;
	public static TreeBean[] devices = null;
	public static int[] m_devices_pid = null;
	public static ArrayList<TreeBean> rootGroups = null;
	
	public static String curActivity = "";
	public static String curDeviceSn = "";
	
	public static Bundle mPushBundle = null; 
	
	public static boolean isAutoLogin = false;
	
	public static boolean isNeedUpdatePushSet = false;
	
	// wifi state
	private int wifiState;

	/**
	 * The setter and getter share the instance lock, so a value written on one thread is seen by a
	 * reader on another.
	 */
	public synchronized void setWifiState(int _wifiState) {
		Log.d(JTAG, "setWifiState==>" + _wifiState);
		wifiState = _wifiState;
	}

	public synchronized int getWifiState() {
		return wifiState;
	}

	static {
		// Runs when the class loads, before any instance exists, so the native SaveWifiState can
		// be resolved by the time it is called.
		System.loadLibrary("ipcamera");
	}

	// 共享的数据（存在内存当中）
	public static AppData appData;

	public MyApp() {

	}

	public void appInit() {
		// 初始化APP相关的应用
		// 创建APP工作用的目录
		Comm.createAppFolder();

		DataManager.getInstance().setAppContext(getApplicationContext());

		// appData exists only after this line, so clear() and every reader of appData need
		// onCreate to have run first.
		appData = new AppData();
		wifiState = StateDefine.WIFI_STATE_NOT_CONNECT;

		rootGroups = new ArrayList<TreeBean>();

		// If reading the token throws IOException, the rest of the block is skipped and the
		// exception is only printed, so startup continues without a token.
		try {
			DataManager.getInstance().mToken = Comm.getToken(this);

			appData.config.token = Comm.getToken(this);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Needs appInit to have run, because rootGroups and appData.config are used without null
	 * checks. The list is emptied in place, so anyone already holding rootGroups sees it empty.
	 */
	public static void clear() {
		getted = false;
		groups = null;
		devices = null;
		m_devices_pid = null;
		rootGroups.clear();
		group_number = 0;
		device_number = 0;

		appData.config.clear();
	}

	/**
	 * Returns true when either Wi‑Fi or mobile data is connected. wifiState becomes CONNECTED only
	 * for Wi‑Fi, so mobile data gives a true result with NOT_CONNECT. Every branch sends the same
	 * value to both the field and native code.
	 */
	public boolean CheckNetWork() {
		boolean connected = true;

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetworkInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
			setWifiState(StateDefine.WIFI_STATE_CONNECTED);
			this.SaveWifiState(StateDefine.WIFI_STATE_CONNECTED);
		} else if (mobileNetworkInfo != null
				&& mobileNetworkInfo.isConnected()) {
			setWifiState(StateDefine.WIFI_STATE_NOT_CONNECT);
			this.SaveWifiState(StateDefine.WIFI_STATE_NOT_CONNECT);
		} else {
			Log.d(JTAG, "Network is not connected");
			connected = false;
			setWifiState(StateDefine.WIFI_STATE_NOT_CONNECT);
			this.SaveWifiState(StateDefine.WIFI_STATE_NOT_CONNECT);
		}
		return connected;
	}

	/**
	 * Does anything only when mSwitch is true and an SD path exists. It clears the logcat buffer,
	 * then starts logcat writing to a file named ipc.log- plus a yyyyMMdd-HHmmss stamp plus .txt,
	 * without waiting for either process.
	 */
	public void logWrite(boolean mSwitch) {
		if (mSwitch) {
			String log_path = Comm.GetSDPath();
			if (log_path != null) {
				String log_name = log_path
						+ MYLOG_DIR
						+ "ipc.log-"
						+ Comm.getFormatDate(
								new SimpleDateFormat("yyyyMMdd-HHmmss"), null)
						+ ".txt";

				String cmd = "logcat -f " + log_name + LOG_FILTER;
				File file = new File(log_path + MYLOG_DIR);
				// mkdir creates only the last directory level, so the SD path itself must already
				// exist.
				if (!file.exists())
					file.mkdir();

				try {
					Runtime.getRuntime().exec("logcat -c");
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					Runtime.getRuntime().exec(cmd);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appInit();

		MyCrashHandler myCrashErr = MyCrashHandler.getInstance();
		myCrashErr.Init(getApplicationContext());
		
		logWrite(false);
	}

	public native void SaveWifiState(int state);

}
