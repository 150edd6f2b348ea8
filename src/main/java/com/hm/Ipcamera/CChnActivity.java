/*
 * On creation, shows the channel layout, reports the screen ready with OnDlgInitOK, records itself
 * as the current activity and connects to the device by ID; it connects again when the running
 * instance is reused through onNewIntent.
 */
package com.hm.Ipcamera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.hm.huamai110.R;

public class CChnActivity extends CActiveMessage
{
	private final static String tag = "CChnActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		Log.v("android", "play Activity create!!");
        super.onCreate(savedInstanceState);
        PreActivity();
        setContentView(R.layout.channel); 
        OnDlgInitOK();
        MyApp.curActivity = tag;
        connectDeviceByID();
	}
	
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(tag, tag + "::onNewIntent");
        connectDeviceByID();
    };

    static {  
        System.loadLibrary("ipcamera");  
    }
}
