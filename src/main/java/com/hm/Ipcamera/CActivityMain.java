/*
 * Runs the login screen. On the first creation in the process, mainInit does one-time native
 * setup: version, SD card path, push-service broadcast, Speex check, update check and network
 * check. Each creation then loads the saved user name, password and save flag from the preferences
 * file named by app_name, and shows them when the flag was stored. A manual login and autoLogin
 * both store the credentials in DataManager and run the native login on a new thread. The exit
 * button and the Back key both lead to a confirmation that closes Speex and ends the process.
 */
package com.hm.Ipcamera;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.hm.Ipcamera.Comm.Comm;
import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Manager.Manager;
import com.hm.Ipcamera.Receivers.PSBroadcastReceiver;
import com.hm.huamai110.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CActivityMain extends CActiveMessage
{
	private final static String tag = "CActivityMain";
	
	private EditText et_username;
    private EditText et_password;
    private CheckBox cb_save;
    
    private Button botton_login;
    private Button botton_exit;
    
    private String str_username;
    private String str_password;
    boolean bSave;
    
    /**
     * Static, so it counts onCreate calls across every instance of this activity in the process;
     * mainInit runs only when it reaches 1, on the very first creation.
     */
    private static int bInit = 0;

    private PopupWindow popViewForUsers;
	private ImageButton mDropDown;
	private String[][] mUsers;
   
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        Log.d(tag,tag+" onCreate: "+this.getTaskId());
        
        bInit++;
        PreActivity();
        if( bInit == 1 )
        {
        	mainInit();
        }
        MyApp.curActivity = tag;
        
        setContentView(R.layout.main); 
		// CListActivity writes the same file and the keys user_name, pass_word and bSave after a
		// login, so the two classes must keep these names in step.
		final String SAVE_NAME = getString(R.string.app_name);
    	SharedPreferences settings = getSharedPreferences(SAVE_NAME, Context.MODE_PRIVATE);
    	str_username = settings.getString("user_name", "");
    	str_password = settings.getString("pass_word", "");
    	bSave = settings.getBoolean("bSave", false);
    	
    	
    	
    	et_username = (EditText) findViewById(R.id.EditText_UserName);
    	et_password = (EditText) findViewById(R.id.EditText_PassWord);
    	cb_save = (CheckBox) findViewById(R.id.bSave);
    	
    	// The fields are filled only when bSave was stored true, but str_username and str_password
    	// hold the saved values either way, and autoLogin uses them.
    	if(bSave)
    	{
    	et_username.setText(str_username);
    	et_password.setText(str_password);
    	cb_save.setChecked(bSave);
    	}
    	
    	// It must come after cb_save is found, because autoLogin reads the checkbox state.
    	autoLogin();
    	botton_login = (Button) findViewById(R.id.Button_Login);
    	botton_exit = (Button) findViewById(R.id.Button_exit);
    	
    	botton_login.setOnClickListener(new View.OnClickListener() {	
	        public void onClick(View v) {
	        	String username = et_username.getText().toString();
	    		String password = et_password.getText().toString();
	    		// Both fields must be non-empty; if either is empty, no login starts and the input
	    		// prompt is shown instead.
	    		if(!username.equals("") && !password.equals(""))
	    		{	
	    			// CListActivity.onCreate checks this flag, and when it is set it saves these
	    			// DataManager values to preferences and resends the push state.
	    			MyApp.isNeedUpdatePushSet = true;
	    			DataManager.getInstance().mCurrentUsername = username;
                    DataManager.getInstance().mCurrentPassword = password;
                    DataManager.getInstance().mBSave = cb_save.isChecked();
	         		// The native login is started on its own thread, not on the UI thread.
	         		new Thread(){
	  	    			public void run() {
	  	                    login(et_username.getText().toString(), et_password.getText().toString());
	  	                }
	  	    		}.start();
	    		}
	    		else
	    		{
	    		Toast.makeText(getApplicationContext(), getString(R.string.STR_LOGIN_INPUT),
	    				Toast.LENGTH_SHORT).show();	
	    		}
	    	}
	    });	
    	
    	botton_exit.setOnClickListener(new View.OnClickListener() {	
	        public void onClick(View v) {
	         	ShowExitAlertDialog();
	    	}
	    });
    }
	
    /**
     * When the running instance is reused, it tries auto-login again with the values loaded in
     * onCreate.
     */
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	Log.d(tag,tag + "::onNewIntent");
    	autoLogin();
    };
    
    public void mainInit()
    {
    	// Passes the app_version string from its ninth character onward.
    	SetVersion(getString(R.string.app_version).substring(8));
    	InitJni();//开启Native服务
    	SetSDCardPath(Comm.GetSDPath());
    	
    	// With no saved user name, push is treated as off; otherwise the per-user state from the
    	// push settings manager chooses the open or close action sent to PSBroadcastReceiver.
    	boolean b_open = false;
    	final String SAVE_NAME = getString(R.string.app_name);
    	SharedPreferences settings = getSharedPreferences(SAVE_NAME, Context.MODE_PRIVATE);
		String user_name = settings.getString("user_name", "");
		if (user_name.equals("")) {
			b_open = false;
		} else {
			b_open = ((Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER))
					.getPushStateByName(this, user_name);
		}
		Intent intent = new Intent();
		if (b_open) {
			intent.setAction(PSBroadcastReceiver.ACTION_OPEN_PUSHSERVICE);
		} else {
			intent.setAction(PSBroadcastReceiver.ACTION_CLOSE_PUSHSERVICE);
		}
		sendBroadcast(intent);
		
		CheckSpeexEncodeCapacity();
		
		// The update check runs only when not auto-logging in; native CheckUpdate fills obj, and
		// only a result of 6 forwards it to the active screen through
		// CMessageManager.setUpdateMessage.
		if(!MyApp.isAutoLogin)
		{
	    	new Thread(){
	    		@Override
				public void run() 
	            {
	    			//检测是否有新客户端更新版本 
	    			CUpdateInfo obj = new CUpdateInfo();
	            	int result = CheckUpdate(obj);
	            	
	            	if(result == 6)
	            	{
	            		Log.e("update", "have update!");
	            		CMessageManager.GetInstance().setUpdateMessage(obj);
	            	}
	            	else
	            		Log.e("update", "have not update!");
	            }
	    	}.start();
		}
				
		//检查网络
		if(!((MyApp)getApplication()).CheckNetWork())
		{
			ShowAlarm();
		}
    }
    
    /**
     * The dialog can't be dismissed by Back. Yes closes Speex and ends the whole process with
     * System.exit(0); No only closes the dialog.
     */
    private void ShowExitAlertDialog()
	{
    	AlertDialog alert = new AlertDialog.Builder(this).setTitle(getString(R.string.STR_TIPS)).setCancelable(false)
		.setMessage(getString(R.string.STR_EXIT_ALERT))
		.setPositiveButton(getString(R.string.STR_YES),new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				CloseSpeex();
				System.exit(0);
			}
		}).setNegativeButton(R.string.STR_NO, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		}).create();
		
	   alert.show();
	}
    
	/**
	 * Yes opens the system wireless settings; No only closes the dialog.
	 */
	public void ShowAlarm() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
	        builder.setMessage(R.string.net_tip).setCancelable(false)
	                .setPositiveButton(R.string.net_tip_yes, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	                    }
	                })
	                .setNegativeButton(R.string.net_tip_no, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                    }
	                });
	        AlertDialog alert = builder.create();

	        // show alert
	        alert.show(); 
	}

    /**
     * Back is consumed (it returns true) and opens the exit dialog instead of finishing the
     * activity; other keys go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean ret_code = true;
    	switch (keyCode)
    	{
    		case KeyEvent.KEYCODE_BACK:
    				ShowExitAlertDialog();
    			break;
    		default:
    			ret_code = super.onKeyDown(keyCode, event);
    			break;
    	}
    	return ret_code;
    }
    
    //自动登录 
    public void autoLogin()
    {
    	// Does nothing unless MyApp.isAutoLogin is set. If either saved value is empty, it clears
    	// that flag, so later calls such as onNewIntent won't retry. Unlike a manual login, it
    	// leaves MyApp.isNeedUpdatePushSet untouched.
    	if(MyApp.isAutoLogin)
    	{
    		if(!str_username.equals("") && !str_password.equals(""))
    		{
    			MyApp.appData.config.userName = str_username;
    			DataManager.getInstance().mCurrentUsername = str_username;
                DataManager.getInstance().mCurrentPassword = str_password;
                DataManager.getInstance().mBSave = cb_save.isChecked();
                
    		    new Thread()
    		    {
    		    	public void run() 
    		    	{
    	                login(str_username, str_password);
    	            }
    		    }.start();
    		}
    		else
    		{
    			Toast.makeText(getApplicationContext(), getString(R.string.STR_LOGIN_INPUT),
    					Toast.LENGTH_SHORT).show();
    			MyApp.isAutoLogin = false;
    		}	
    	}
    }
    
    /**
     * Reads up to 1600 bytes of the audio_test.pcm asset and always passes the full 1600-byte
     * length to native code; on a short read, the unread tail stays zero. It always returns 0.
     */
    public int CheckSpeexEncodeCapacity()
    {
        AssetManager assetManager = getAssets();
        
        InputStream file_stream = null;
		try {
			file_stream = assetManager.open("audio_test.pcm");
		} catch (IOException e) {
			e.printStackTrace();
		}   
        
        byte[] read_buff = new byte[1600];	
        try {
			file_stream.read(read_buff);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        try {
			file_stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        OnCheckSpeexEncodeCapacity(read_buff,read_buff.length);
    
        return 0;
    }
    
    
    static {  
        // Loads the ipcamera native library when the class loads, before any of the native methods
        // below can be called.
        System.loadLibrary("ipcamera");  
    } 
    
   // JNI functions
    public native void InitJni();
    public native void SetLoginDlgOK();
    public native void SetSDCardPath(String sPath);
    public native void SetVersion(String sVersion);
    public native int CheckUpdate(CUpdateInfo obj);
    
    /**
     * In this file it is called only from background threads.
     */
    public native void login(String sUser, String sPassword);
    
    public native void OnCheckSpeexEncodeCapacity(byte[] data_buff,int buff_len);  
    
	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * Asks for at most 100 running services and returns true as soon as one's class name equals
	 * serviceName exactly.
	 */
	private boolean getServiceStatus(Context ctx, String serviceName) {
		boolean isWork = false;
		ActivityManager myManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService =
				myManager.getRunningServices(100);
		Log.d(tag,"running service num : "+runningService.size());
		for (int i = 0; i < runningService.size(); i++) {
			if (serviceName.equals(runningService.get(i).service
					.getClassName().toString())) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}
	
}
