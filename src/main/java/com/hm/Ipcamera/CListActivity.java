/*
 * Shows the group and device list. On the first creation in the process, it makes MyApp.groups and
 * MyApp.devices, sized by the counts CMessageManager.setNum stored, and native GetGroupAndDevice
 * fills them. After a login sets MyApp.isNeedUpdatePushSet, it saves the DataManager credentials
 * to preferences, broadcasts the push state read from the settings database, and saves the device
 * token on a background thread. It then connects to the device by ID.
 */
package com.hm.Ipcamera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Data.TreeBean;
import com.hm.Ipcamera.Manager.JniManager;
import com.hm.Ipcamera.Manager.Manager;
import com.hm.Ipcamera.Receivers.PSBroadcastReceiver;
import com.hm.huamai110.R;

public class CListActivity extends CActiveMessage
{

    private static final String tag = "CListActivity";
    protected static String str_username;
	protected static String str_password;
	protected static boolean isSaved;
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        PreActivity();
        setContentView(R.layout.list_view);
        OnDlgInitOK();
        
        // MyApp.getted ensures the lists are fetched once per process, not each time this activity
        // is made.
        if(!MyApp.getted)
        {
            getGroupAndDevice();
            MyApp.getted = true;
        }
        
        MyApp.curActivity = tag;
        // The flag is cleared first, so this block runs once per login.
        if (MyApp.isNeedUpdatePushSet) {
        	
        	MyApp.isNeedUpdatePushSet = false;
			
			final String SAVE_NAME = getString(R.string.app_name);
			SharedPreferences settings = getSharedPreferences(SAVE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString("user_name", DataManager.getInstance()
					.mCurrentUsername);
			editor.putString("pass_word", DataManager.getInstance()
					.mCurrentPassword);
			editor.putBoolean("bSave", DataManager.getInstance().mBSave);
			// commit writes the preferences synchronously, so CActivityMain reads these values the
			// next time it loads.
			editor.commit();
        	
    		Manager.SettingManager sm = (Manager.SettingManager) Manager
    				.getManager(Manager.PUSH_SETTING_MANAGER);
    		Manager.SettingManager.SettingConfig config = sm
    				.getCurrentSettingFromDateBase(this);
    		Intent intent = new Intent();
    		if (config.isOpen) {
    			intent.setAction(PSBroadcastReceiver.ACTION_OPEN_PUSHSERVICE);
    		}else{
    			intent.setAction(PSBroadcastReceiver.ACTION_CLOSE_PUSHSERVICE);
    		}
    		this.sendBroadcast(intent);
    		// The token save is native work, so it runs off the UI thread.
    		new Thread(){
    			public void run() {
    				JniManager.getInstance().SaveDeviceToken(
    						((Manager.SettingManager)Manager.getManager(Manager.PUSH_SETTING_MANAGER)).makeSaveTokenCmd(true));
    			};
    		}.start();
		}
        connectDeviceByID();
    }
    
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(tag, tag + "::onNewIntent");
        connectDeviceByID();
    };
   
   private int totalDeviceSize = 0;
   
   /**
    * Each array is filled with empty TreeBean objects for native code to fill, or set to null when
    * its count is zero or less; for example, group_number 3 and device_number 0 give three groups
    * and a null devices array.
    */
   private void getGroupAndDevice()
   {
	   Log.d(tag, "getGroupAndDevice...1");

	   Log.e(tag,"the group number is "+MyApp.group_number);
	   Log.e(tag,"the device number is "+MyApp.device_number);
	   if(MyApp.group_number > 0)
	   {
		   MyApp.groups = new TreeBean[MyApp.group_number];
		   for(int i = 0;i < MyApp.group_number;i++)
		   {
			   MyApp.groups[i] = new TreeBean();
		   }
	   }
	   else
	   {
		   MyApp.groups = null;
	   }

	   Log.d(tag, "getGroupAndDevice...2");

	   if(MyApp.device_number > 0)
	   {
		   MyApp.devices = new TreeBean[MyApp.device_number];
		   for(int i = 0;i<MyApp.device_number;i++)
		   {
			   MyApp.devices[i] = new TreeBean();
		   }
	   }
	   else
	   {
		   MyApp.devices = null;
	   }

	   Log.d(tag, "getGroupAndDevice...3");

	   	GetGroupAndDevice(MyApp.groups,MyApp.devices);
   }
    
    public native void GetGroupAndDevice(TreeBean[] groups,TreeBean[] devices);
    public native void SetListDlgOK();
    
    static {  
        System.loadLibrary("ipcamera");  
    }

    
}
