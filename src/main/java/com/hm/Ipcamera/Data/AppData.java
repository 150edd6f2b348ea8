/*
 * Holds session data: a push-setting configuration built through the inner SettingConfig class,
 * and the current network state code, whose values match Define.Status.
 */
package com.hm.Ipcamera.Data;

import android.util.Log;

import com.hm.Ipcamera.MyApp;

public class AppData {
	private static final String tag = "AppData";
	public AppData(){
		
	}
	
	public class SettingConfig{
		public boolean isOpen;
		public boolean isRecvAll;
		public String startTime;
		public long startTimeValue;
		public String endTime;
		public long endTimeValue;
		public String sn;
		public String timestamp;
		public String key;
		public String userName;
		public String token;
		public int choiceCount;
		
		public SettingConfig(){
			choiceCount = 0;
			sn = "";
			timestamp = "201211261423";
		}
		public void clear(){
			choiceCount = 0;
			sn = "";
			key = "";
		}
		/**
		 * Joins the mSn of every chosen device in MyApp.devices, up to MyApp.device_number, with
		 * commas and drops the trailing comma, so chosen A and C give "A,C". It appends to the
		 * current sn, which the constructor and clear() reset to empty. When isRecvAll is set, sn
		 * becomes empty.
		 */
		public void makeSN(){
			if(isRecvAll == false){
				for(int i=0;i<MyApp.device_number;i++){
					if(MyApp.devices[i].isChoice == true){
						sn = sn +MyApp.devices[i].mSn+",";
					}
				}
				if(sn.equals("") == false){
					sn = sn.substring(0, sn.length()-1);
				}
			}else{
				sn = "";
			}
			Log.d(tag, "makeSN:"+sn);
		}
		public void makeKey(){
			// Each flag becomes "1" or "0"; isOpen true with isRecvAll false puts "10" between
			// token and timestamp.
			key = userName + token + (isOpen == true ? "1" : "0") + (isRecvAll == true ? "1" : "0") + timestamp + "huamai";
			Log.d(tag, "makeKey:"+key);
		}
	}
	
	/**
	 * SettingConfig is an inner class, so it is created through this AppData instance.
	 */
	public SettingConfig config = new SettingConfig();
	
	//0 : wifi connected.
	//1 : mobile connected.
	//2 : wifi and mobile connected.
	//3 : wifi and mobile disconnected.
	public int WifiState;
}
