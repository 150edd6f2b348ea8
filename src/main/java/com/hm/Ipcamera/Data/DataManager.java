/*
 * Process-wide singleton, created lazily by getInstance. It holds the application context and the
 * logged-in user's name, password, token and save flag for other screens to read and write.
 */
package com.hm.Ipcamera.Data;

import android.content.Context;

public class DataManager {
	
	private DataManager(){}
	private Context mAppContext = null;
	
	public void setAppContext(Context c){
		mAppContext = c;
	}
	
	public Context getAppContext(){
		return mAppContext;
	}
	
	private static DataManager self = null;
	public static DataManager getInstance(){
		if(self == null){
			self = new DataManager();
		}
		return self;
	}
	
	public boolean mBSave = false;
	public String mCurrentUsername = "";
	public String mCurrentPassword = "";
	public String mToken = "";
	
	/**
	 * save user device data.
	 */
	public int mDeviceNumber = 0;
	/**
	 * An inner class, so instances need the DataManager that getInstance supplies.
	 */
	public class DeviceBean{
		public String name;
		public String sn;
		public boolean b_choiced;
		
		public DeviceBean(){
			b_choiced = false;
		}
	}
	

	public int mGroupNumber = 0;
	
}
