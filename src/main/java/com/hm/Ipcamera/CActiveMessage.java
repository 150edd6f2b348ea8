/*
 * Activity that turns Message codes from worker threads into UI: progress dialogs, a device/group
 * list, screen changes, a token-save result and a self-update download. PreActivity must run
 * before any of that; it registers this activity with CMessageManager and builds three Handlers:
 * myHandler for the progress dialog and navigation, list_hander for the list, and update_handler
 * for the update flow. Worker threads (native calls, the APK download, the token save) never touch
 * views. They post what codes instead, while fields such as mpDialog, list, list_view, isUpdating
 * and update_progress carry state from the posting thread to the handler that reads it.
 */
package com.hm.Ipcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.hm.Ipcamera.Comm.Comm;
import com.hm.Ipcamera.Data.AppData;
import com.hm.huamai110.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CActiveMessage extends Activity{

    private static final String tag = "CActiveMessage";

	/**
	 * Builds the list view; PreActivity creates it, and it expects MSG_LIST_CLEAR, then any number
	 * of MSG_LIST_ADD, then MSG_LIST_SHOW.
	 */
	public Handler list_hander;
	LinearLayout list_layout;
	ListView list_view;
	/**
	 * Rows for the SimpleAdapter, keyed by "title", "info", "img", "status" and "channel";
	 * MSG_LIST_CLEAR replaces it and MSG_LIST_ADD appends to it.
	 */
	List<Map<String, Object>> list;
	/**
	 * Dialog created anew on every MSG_PROCESS_BEGIN; MSG_PROCESS_END, SET_TITLE, SET_TEXT,
	 * SET_ICON, SET_STYLE and SET_PROCESS use it without a null check, so BEGIN has to arrive
	 * first.
	 */
	private ProgressDialog mpDialog;
	private ProgressDialog update_dialog;
	/**
	 * Written by the UI thread (true on Download, false on Cancel) and read by the download
	 * thread, which stops writing and posts nothing more once it turns false.
	 */
	private boolean isUpdating;
	/**
	 * Percentage written by the download thread and read later by update_handler, so the bar shows
	 * the latest value at handling time, not every step.
	 */
	private int update_progress = 0;
	/**
	 * Set true by the Cancel button of the horizontal progress dialog and reset to false by
	 * PreActivity.
	 */
	public boolean canceled;
	PlayView pv;
	public Handler update_handler;
	public Handler myHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {	
    	super.onCreate(savedInstanceState);		
    }

	/**
	 * These natives are bound from the "ipcamera" library loaded in the static block below;
	 * calling one before that load succeeds is not possible, because the block runs when the class
	 * initialises.
	 */
	public native void CloseSpeex(); 
	public native void OnJNIDlgInitOK();
	public native void StartVedeo(String netvideo);
	public native void OnCancel();
	public native void GotoGroup(int chn,int pos);
	public native void ConnectDeviceByID(int id,int chn);
	
	/**
	 * Called from saveDeviceToken's worker thread; its int result is 0 on success as far as the
	 * toast logic goes, any other value being shown as failure.
	 */
	public native int  SaveDeviceToken(AppData.SettingConfig config);
	
	public void OnDlgInitOK() {
		OnJNIDlgInitOK();
	}

    static 
    {
        // Runs once, on class initialisation; if the library can't be loaded the class fails to
        // initialise with UnsatisfiedLinkError.
        System.loadLibrary("ipcamera");
    }
    
    /**
     * Suffix for status lines: 0 gives an empty string, so only nonzero codes show, e.g. 7 gives "
     * [Err:7]".
     */
    public String MakeErrMsg(int err){	
		return err == 0? "" : " [Err:"+err+"]";
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
        	case R.id.menu_settings:
        		
        		// Request code 0; the result comes back in onActivityResult, which ignores the
        		// code and looks only at the result.
        		Intent intent = new Intent(this, SettingActivity.class);
        		startActivityForResult(intent, 0);
        		break;        		
            case R.id.menu_exit:
                // Ends the whole process at once, skipping the normal Activity finish path.
                System.exit(0);
                break;
            default:
                result = false;
        }
        return result;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// Any request that returns RESULT_OK triggers a save with a toast; other results do
    	// nothing.
    	switch (resultCode){
    	case Activity.RESULT_OK:
    		saveDeviceToken(true);
    		break;
    	}
    }
    
	/**
	 * Reads preferences and builds SN and key on the calling thread, then runs the native save on
	 * a new thread. With needTip true the result goes to myHandler as
	 * MSG_SHOW_SAVEDEVICETOKEN_RESULT, so PreActivity must already have created myHandler; with
	 * false the result is dropped.
	 */
	public void saveDeviceToken(final boolean needTip){
		Log.d(tag, "saveDeviceToken...");
		readSettingConfig(MyApp.appData.config);
		MyApp.appData.config.makeSN();
		MyApp.appData.config.makeKey();
		new Thread(){
			public void run(){
				int ret = SaveDeviceToken(MyApp.appData.config);

				if (needTip) {
					Message msg = new Message();
					msg.what = MessageDefine.MSG_SHOW_SAVEDEVICETOKEN_RESULT;
					msg.arg1 = ret;
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}
    
	/**
	 * Always clears MyApp.appData.config and then fills the config passed in, so callers are
	 * expected to pass that same object, as saveDeviceToken does.
	 */
	public void readSettingConfig(AppData.SettingConfig config){
		MyApp.appData.config.clear();

		// The "<package>_preferences" file in private mode, the same name the platform's default
		// shared preferences use.
		SharedPreferences settings = getSharedPreferences(
				getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		
		config.isOpen = settings.getBoolean("push_setting", false);
		config.isRecvAll = settings.getBoolean("receive_all", true);
		
		// Defaults when nothing is stored are a fixed day at 00:00:00 and 23:59:00 local time,
		// given as epoch milliseconds; the deprecated Date constructor counts years from 1900 and
		// months from 0.
		config.startTimeValue = settings.getLong("start_time", new Date(113, 1, 1, 0, 0,0).getTime());		
		config.endTimeValue   = settings.getLong("end_time", new Date(113, 1, 1, 23,59,00).getTime());
		
		// Turns the stored millisecond values into text with a 'T' between date and time, e.g. an
		// end value at 23:59 ends in "T23:59:00".
		config.startTime = Comm
				.getFormatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
						new Date(config.startTimeValue));
		config.endTime = Comm
				.getFormatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
						new Date(config.endTimeValue));
		
		//device choices
		settings = getSharedPreferences("device_setting",
				Context.MODE_PRIVATE);
		Map<String, String> list =  new HashMap<String,String>();
		// Only the keys matter: a key equal to a device's decimal id, such as "42", marks it
		// chosen whatever value is stored.
		Map m = settings.getAll();
		list.putAll(m);
		if (list.size() != 0) {
			// Devices without a key keep whatever isChoice they already had; this loop only ever
			// sets it to true and counts those hits in choiceCount.
			for (int i = 0; i < MyApp.device_number; i++) {
				if (list.get(Integer.toString(MyApp.devices[i].mId)) != null) {
					MyApp.devices[i].isChoice = true;
					config.choiceCount++;
				}
			}
		}
	}
	
    /**
     * Streams the APK to <sd>/ipcLog/ipcamera_down.apk on a new thread, overwriting any earlier
     * download, and reports only through update_handler: SDCARD_ERROR, SET_PROCESS for each chunk,
     * then OVER or EXCEPTION.
     */
    private void downloadApk(final String apkUrl){ 
        new Thread() { 
            public void run() { 
            	String fpath = Comm.GetSDPath();
            	if (fpath == null){
            		update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_SDCARD_ERROR);
            		return;
            	}
                try { 
                    URL url  = new URL(apkUrl); 
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
                    conn.connect(); 
                    Log.d(tag, "HttpURLConnection ok!"); 
                    int length = conn.getContentLength(); 
                    InputStream is = conn.getInputStream();
                    
                    fpath += "/ipcLog/";
                    File file = new File(fpath);
                    // mkdir creates just this one level; the SD path itself has to exist already.
                    if (!file.exists())	file.mkdir();
                    
                    fpath += "ipcamera_down.apk";
                    File ApkFile = new File(fpath); 
                    FileOutputStream fos = new FileOutputStream(ApkFile); 

                    int count = 0; 
                    byte buf[] = new byte[1024]; 

                    // Reads up to 1024 bytes at a time; InputStream.read with a non-empty buffer
                    // returns at least 1 or -1, so the <= 0 branch is the end of the stream.
                    do{ 
                        int numread = is.read(buf); 
                        // A complete body has count equal to the Content-Length, e.g. 1024000 of
                        // 1024000 gives OVER; a short stream gives EXCEPTION. After a cancel
                        // neither is sent.
                        if (numread <= 0) { 
                            // -1: the server gave no length (chunked), and the end of the stream ends the file
                            if(isUpdating && (count == length || length == -1))
                            	update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_OVER);
                            else if (isUpdating)
                            	update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_EXCEPTION);
                            break; 
                        } 

                        count += numread; 

                        // Float division keeps the fraction: 512000 of 1024000 bytes gives 50.
                        update_progress = (int)(((float)count / length) * 100); 
                        update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_SET_PROCESS); 

                        fos.write(buf,0,numread); 
                    } while(isUpdating); 

                    // Reached both at end of stream and when a cancel clears isUpdating; after a
                    // cancel the partial file stays on disk.
                    fos.close(); 
                    is.close(); 
                    conn.disconnect();
                } catch(MalformedURLException e) { 
                    e.printStackTrace(); 
                } catch(IOException e) { 
                    e.printStackTrace(); 
                    // An I/O error after the user cancelled is not reported, since the dialog is
                    // already gone.
                    if (isUpdating)
                    	update_handler.sendEmptyMessage(StateDefine.STATE_UPDATE_EXCEPTION);
                } 
            } 
        }.start(); 
    }
    public void closeDialog(){
    	if (mpDialog != null && mpDialog.isShowing())
    		mpDialog.dismiss();
    }  
	/**
	 * Runs on the UI thread after STATE_UPDATE_OVER and checks the SD card and the downloaded file
	 * again, toasting and returning if either is missing.
	 */
	private void installApk(){
		String fpath = Comm.GetSDPath();
    	if (fpath == null){
    		Toast.makeText(this,  "安装失败，请检查sd卡！", Toast.LENGTH_LONG).show();
    		return;
    	}
    	File apkfile = new File(fpath + "/ipcLog/ipcamera_down.apk");
    	if (!apkfile.exists()){
    		Toast.makeText(this, "安装失败，文件不存在！", Toast.LENGTH_LONG).show();
    		return;
    	}
		
        Intent i = new Intent(); 
        // NEW_TASK lets the installer run on its own, since this process ends on the next line but
        // one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        i.setAction(Intent.ACTION_VIEW); 
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),  
                "application/vnd.android.package-archive"); 
        startActivity(i);
        // Kills this process straight after handing the file to the installer, so nothing after
        // startActivity runs.
        System.exit(0);
	}    

    /**
     * Must be called before any message reaches the three handlers. The no-argument Handler
     * constructor binds each one to the calling thread's Looper, so this needs a thread with a
     * Looper, normally the UI thread.
     */
    public void PreActivity(){
    	canceled = false;    	
    	
		CMessageManager man = CMessageManager.GetInstance();
		// Registers this activity with the singleton manager; each call replaces the activity it
		// holds.
		man.SetActive(this);
		
		update_handler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case StateDefine.STATE_UPDATE_DISPLAY:
			        AlertDialog.Builder builder = new AlertDialog.Builder(CActiveMessage.this);
			        // msg.obj must be a CUpdateInfo; its release notes fill the dialog and
			        // m_FileAddr is the download URL.
			        final CUpdateInfo updateInfo = (CUpdateInfo)msg.obj;
			        builder.setMessage(updateInfo.m_ReleaseNotes)
					       	   .setTitle(getString(R.string.update_title))
					           .setCancelable(false)
					           .setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					                    dialog.dismiss();
					                    // Set before downloadApk starts so the download loop runs;
					                    // the Cancel button below clears it to stop the loop.
					                    isUpdating = true;
					                    update_dialog = new ProgressDialog(CActiveMessage.this); 
					                    update_dialog.setTitle("正在下载"); 
					                    update_dialog.setMessage("请稍后..."); 
					                    update_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
					                    update_dialog .setCancelable(false); 
					                    update_dialog .setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel), 
					                    		new DialogInterface.OnClickListener() {
											
											public void onClick(DialogInterface dialog, int which) {
												Log.e("CActiveMessage", "update download cancel!");
												isUpdating = false;
												dialog.dismiss();
											}
										}); 
					                    update_dialog.show(); 
					                    downloadApk(updateInfo.m_FileAddr); 
					               }
					           })
					           .setNegativeButton(getString(R.string.next_time), new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					                    dialog.dismiss();
					               }
					           });
			        // Showing a dialog for a finishing activity would throw, so the prompt is
			        // dropped in that case.
			        if (!CActiveMessage.this.isFinishing())
			        	builder.create().show();
			        break;
				case StateDefine.STATE_UPDATE_SDCARD_ERROR:
					if (update_dialog != null && update_dialog.isShowing())
						update_dialog.dismiss(); 
					Toast.makeText(CActiveMessage.this, "下载失败，请检查sd卡！", Toast.LENGTH_LONG).show();
					break;
				case StateDefine.STATE_UPDATE_SET_PROCESS:
					if (update_dialog != null && update_dialog.isShowing())
						update_dialog.setProgress(update_progress); 
					break;
				case StateDefine.STATE_UPDATE_OVER:
					Log.d(tag, "update over!");
					if (update_dialog != null && update_dialog.isShowing()){
						update_dialog.dismiss(); 
					}
					installApk();
					break;
				case StateDefine.STATE_UPDATE_EXCEPTION:
					if (update_dialog != null && update_dialog.isShowing()){
						update_dialog.dismiss();
					}
					Toast.makeText(CActiveMessage.this, "下载更新出错！", Toast.LENGTH_LONG).show();
				}
			}
		};		
		myHandler = new Handler(){
    		public void handleMessage(Message msg){
    			switch(msg.what){
    			case MessageDefine.MSG_PROCESS_BEGIN:
    				// Creates the dialog but does not show it; MSG_PROCESS_SHOW does that. arg1 1
    				// gives a horizontal bar out of 100 with a Cancel button, 0 a spinner, and any
    				// other value keeps the default style.
    				mpDialog = new ProgressDialog(CActiveMessage.this);
    				
    				if (msg.arg1 == 1){//进度
    		    		mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		    		mpDialog.setMax(100);   
    		    		mpDialog.setProgress(0);
    		    		mpDialog.setSecondaryProgress(50);
    		    		mpDialog.setTitle("see1000");    		    		
    		    		mpDialog.setIcon(R.drawable.icon);
    		    		
    		    		mpDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
    		    			
    						// Order matters: canceled is set and the button disabled first, the
    						// list is re-enabled for another choice and auto login switched off,
    						// and only then is the dialog closed and the native OnCancel called.
    						public void onClick(DialogInterface dialog, int which) {
    							Log.e("start", "click");
    				    		canceled = true;
    				    		mpDialog.getButton(ProgressDialog.BUTTON_NEUTRAL).setEnabled(false);

    				    		if (list_view != null){
    				    			list_view.setEnabled(true);
    				    		}
    				    		
    				    		MyApp.isAutoLogin = false;

    							dialog.cancel();
    				    		OnCancel(); 
    				    		Log.e("end", "click");
    						}
    					});

    		    	}else if (msg.arg1 == 0){//圈圈
    		    		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);        		
    		    	};    
    				mpDialog.setMessage("");
    	    		mpDialog.setIndeterminate(false);  
    	    		mpDialog.setCancelable(false);

    				break;
    			case MessageDefine.MSG_PROCESS_SHOW:
    				// Skipped while the activity is finishing, because showing a dialog then would
    				// throw.
    				if ((mpDialog != null) && !isFinishing()) {
    					Log.e("tag", "MSG_PROCESS_SHOW");
    					mpDialog.show();
    				}
    				break;
    			case MessageDefine.MSG_PROCESS_END:
    				mpDialog.cancel();
    				break;
    			case MessageDefine.MSG_PROCESS_SET_TITLE:
    				mpDialog.setTitle(R.string.app_name);
    				break;
    			case MessageDefine.MSG_PROCESS_SET_TEXT:
    				// arg2 picks a status string code from 100 to 166, with gaps, and arg1 is an
    				// error code added by MakeErrMsg. For example arg2 103 with arg1 7 gives the
    				// connect-error text plus " [Err:7]"; unlisted codes leave the message
    				// unchanged.
    				switch(msg.arg2){

    				case 100:
    					mpDialog.setMessage(getString(R.string.STR_COMPLETE)+MakeErrMsg(msg.arg1));
    					break;
    				case 101:
    					mpDialog.setMessage(getString(R.string.STR_CONNECT_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 102:
    					mpDialog.setMessage(getString(R.string.STR_CONNECT_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 103:
    					mpDialog.setMessage(getString(R.string.STR_CONNCET_ERROR)+MakeErrMsg(msg.arg1));
    					break;
    				case 104:
    					mpDialog.setMessage(getString(R.string.STR_LOGIN_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 105:
    					mpDialog.setMessage(getString(R.string.STR_LOGIN_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 106:
    					mpDialog.setMessage(getString(R.string.STR_LOGIN_ERROR)+MakeErrMsg(msg.arg1));
    					break;
    				case 107:
    					mpDialog.setMessage(getString(R.string.STR_GETGROUP_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 108:
    					mpDialog.setMessage(getString(R.string.STR_GETGROUP_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 109:
    					mpDialog.setMessage(getString(R.string.STR_GETGROUP_ERROR)+MakeErrMsg(msg.arg1));
    					break;    				
    				case 110:
    					mpDialog.setMessage(getString(R.string.STR_GETDEVICE_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 111:
    					mpDialog.setMessage(getString(R.string.STR_GETDEVICE_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 112:
    					mpDialog.setMessage(getString(R.string.STR_GETDEVICE_ERROR)+MakeErrMsg(msg.arg1));
    					break;

    				case 113:
    					mpDialog.setMessage(getString(R.string.STR_GETUSERINFO_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 114:
    					mpDialog.setMessage(getString(R.string.STR_GETUSERINFO_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 115:
    					mpDialog.setMessage(getString(R.string.STR_GETUSERINFO_ERROR)+MakeErrMsg(msg.arg1));
    					break;


    				case 116:
    					mpDialog.setMessage(getString(R.string.STR_GETCONNECTINFO_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 117:
    					mpDialog.setMessage(getString(R.string.STR_GETCONNECTINFO_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 118:
    					mpDialog.setMessage(getString(R.string.STR_GETCONNECTINFO_ERROR)+MakeErrMsg(msg.arg1));
    					break;
    				case 119:
    					mpDialog.setMessage(getString(R.string.STR_DEVICE_CONNECT_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 120:
    					mpDialog.setMessage(getString(R.string.STR_DEVICE_CONNECT_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 121:
    					mpDialog.setMessage(getString(R.string.STR_DEVICE_CONNECT_ERROR)+MakeErrMsg(msg.arg1));
    					break;


    				case 122:
    					mpDialog.setMessage(getString(R.string.STR_CERTIFICATION_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 123:
    					mpDialog.setMessage(getString(R.string.STR_CERTIFICATION_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 124:
    					mpDialog.setMessage(getString(R.string.STR_CERTIFICATION_ERROR)+MakeErrMsg(msg.arg1));
    					break;
    				case 125:
    					mpDialog.setMessage(getString(R.string.STR_GETDEVICE_INFO_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 126:
    					mpDialog.setMessage(getString(R.string.STR_GETDEVICE_INFO_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 127:
    					mpDialog.setMessage(getString(R.string.STR_GETDEVICE_INFO_ERROR)+MakeErrMsg(msg.arg1));
    					break;
    				case 128:
    					mpDialog.setMessage(getString(R.string.STR_GETVIDEO_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 129:
    					mpDialog.setMessage(getString(R.string.STR_GETVIDEO_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 130:
    					mpDialog.setMessage(getString(R.string.STR_GETVIDEO_ERROR)+MakeErrMsg(msg.arg1));
    					break;
    				case 131:
    					mpDialog.setMessage(getString(R.string.STR_CHANNEL)+MakeErrMsg(msg.arg1));
    					break;
    				case 132:
    					mpDialog.setMessage(getString(R.string.STR_GETTRAFFIC_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 133:
    					mpDialog.setMessage(getString(R.string.STR_GETTRAFFIC_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 134:
    					mpDialog.setMessage(getString(R.string.STR_GETTRAFFIC_ERROR)+MakeErrMsg(msg.arg1));
    					break;
    				case 136:
    					mpDialog.setMessage(getString(R.string.STR_ARMOR_ERROR)+MakeErrMsg(msg.arg1));
    					break;
    				case 137:
    					mpDialog.setMessage(getString(R.string.STR_DISARMOR_ERROR)+MakeErrMsg(msg.arg1));
    					break;
                    				case 138:
    					mpDialog.setMessage(getString(R.string.STR_ARMOR_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 139:
    					mpDialog.setMessage(getString(R.string.STR_ARMOR_OK)+MakeErrMsg(msg.arg1));	
    					break;
    				case 140:
    					mpDialog.setMessage(getString(R.string.STR_DISARMOR_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 141:
    					mpDialog.setMessage(getString(R.string.STR_DISARMOR_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 147:
    					mpDialog.setMessage(getString(R.string.STR_CONECT_OUTTIME)+MakeErrMsg(msg.arg1));
    					break; 
    				case 148:
    					mpDialog.setMessage(getString(R.string.STR_CER_FAIL)+MakeErrMsg(msg.arg1));
    					break;
    				case 149:
    					mpDialog.setMessage(getString(R.string.STR_GETARM_FAIL)+MakeErrMsg(msg.arg1));
    					break;
    				case 150:
    					mpDialog.setMessage(getString(R.string.STR_GETONLINE_FAIL)+MakeErrMsg(msg.arg1));
    					break;
    				case 162: 
    					mpDialog.setMessage(getString(R.string.STR_AGAIN_CONNECT)+MakeErrMsg(msg.arg1));
    					break;
    				case 163:
    					mpDialog.setMessage(getString(R.string.STR_USERORPASS_ERROR)+MakeErrMsg(msg.arg1));
    					break;
    				case 164:
    					mpDialog.setMessage(getString(R.string.STR_GET_DEVICE_TRANSFER_CONFIG_ING)+MakeErrMsg(msg.arg1));
    					break;
    				case 165:
    					mpDialog.setMessage(getString(R.string.STR_GET_DEVICE_TRANSFER_CONFIG_OK)+MakeErrMsg(msg.arg1));
    					break;
    				case 166:
    					mpDialog.setMessage(getString(R.string.STR_GET_DEVICE_TRANSFER_CONFIG_FAIL)+MakeErrMsg(msg.arg1));
    					break;
    				}
    				break;
    			case MessageDefine.MSG_PROCESS_SET_ICON:
    				mpDialog.setIcon(msg.arg1);
    				break;
    			case MessageDefine.MSG_PROCESS_SET_STYLE:
					mpDialog.setProgressStyle(msg.arg1);
    				break;
    			case MessageDefine.MSG_PROCESS_SET_PROCESS:
    				mpDialog.setProgress(msg.arg1);
    				break;
    			case MessageDefine.MSG_ACTIVITY_TO:
    				// arg1 picks the next screen; UI_LOGIN also clears MyApp state. finish() runs
    				// afterwards for every arg1, even one that starts no activity.
    				switch(msg.arg1){
    				case MessageDefine.UI_LOGIN://goto entrance
    					Intent intent = new Intent(CActiveMessage.this,CActivityMain.class);
    					startActivity(intent);
    					MyApp.clear();
    					break;
    				case MessageDefine.UI_LIST://goto list
    					intent = new Intent(CActiveMessage.this,CListActivity.class);
    					startActivity(intent);
    					break;
    				case MessageDefine.UI_CHANNAL://goto chn
    					Log.e("chn", "chn goto channel");
    					intent = new Intent(CActiveMessage.this, CChnActivity.class);
    					startActivity(intent);
    					break;

				case MessageDefine.UI_PLAY://goto play.
					intent = new Intent(CActiveMessage.this, CPlayActivity.class);
    					startActivity(intent);
					break;
				}	
    				finish();
    				break;
    			case MessageDefine.MSG_PLAY_REFLASH:
    				// pv must already be set when this message arrives.
    				pv.Flash();
    				break;
    			case MessageDefine.MSG_SHOW_SAVEDEVICETOKEN_RESULT:
    				String tips;
    				// 0 from the native save counts as success; any other value shows the failure
    				// text.
    				if (msg.arg1 == 0){
    					tips = "保存设置成功！";
    				}else{
    					tips = "保存设置失败！";
    				}
    				Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_LONG)
    						.show();
    				break;

    			}
    		}
    	};
		

		list_hander = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MessageDefine.MSG_LIST_CLEAR:
					// Looks up the container in the current content view, so a layout with
					// LinearLayout_For_List must already be set; the new ListView is only added to
					// it on MSG_LIST_SHOW.
					list_layout = (LinearLayout) findViewById(R.id.LinearLayout_For_List);
					list_view = new ListView(CActiveMessage.this);
					list_layout.removeAllViewsInLayout();
					list = new ArrayList<Map<String, Object>>();
					break;
				case MessageDefine.MSG_LIST_ADD:
					// msg.obj must be a CListMessageDef. Device rows get a status from IsOnline (0
					// unknown, 1 online, any other value offline); group and DVS rows get only an
					// icon.
					CListMessageDef msg_list = (CListMessageDef) msg.obj;
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", msg_list.m_title);
					map.put("info", msg_list.m_text);
					map.put("channel", msg_list.m_channel);
					if (CListMessageDef.TYPE_DEVICE == msg_list.m_type){
						map.put("img", R.drawable.device);
						
						if (msg_list.IsOnline == 0)
							map.put("status", getString(R.string.unknown));
						else if (msg_list.IsOnline == 1)
							map.put("status", getString(R.string.online));
						else
							map.put("status", getString(R.string.offline));
					}
					if (msg_list.m_type == CListMessageDef.TYPE_GROUP) {
						map.put("img", R.drawable.folder);
					}
					if (CListMessageDef.TYPE_DVS == msg_list.m_type) {
						map.put("img", R.drawable.dvs);
					}
					list.add(map);
					break;
				case MessageDefine.MSG_LIST_SHOW:
					// Binds four map keys to the row views in order; "channel" is not displayed
					// but is read back on click.
					SimpleAdapter adapter = new SimpleAdapter(CActiveMessage.this,
							list, R.layout.list,
							new String[] { "title", "info", "img", "status" }, new int[] {
									R.id.title, R.id.info, R.id.ImageView_list, R.id.status });

					list_view.setAdapter(adapter);
					list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								final int position, long id) {
							// Disabled at once so a second tap can't start another GotoGroup; it
							// is enabled again on the tip path below or by the progress dialog's
							// Cancel button.
							list_view.setEnabled(false);
							
							final Map<String, Object> map = (Map<String, Object>) parent
									.getItemAtPosition(position);
							CPlayActivity.deviceName = map.get("title").toString();
							String str = (String)map.get("info");
							
							// A device row with no info text only shows a tip, and the list is
							// re-enabled because no work starts.
							if (Integer.parseInt(map.get("img").toString()) == R.drawable.device && str == null){
								list_view.setEnabled(true);
								Toast.makeText(getApplicationContext(), R.string.tip, Toast.LENGTH_SHORT).show();
							}else{
								
								// The native call runs off the UI thread; it receives the row
								// position first and the row's channel value second.
								new Thread() {
									public void run() {//goto group
										GotoGroup(position,Integer.parseInt(map.get("channel").toString()));
									}

								}.start();								
							}
						}
					});
					
					list_layout.addView(list_view);
					break;
				}
			}
		};
    }

    /**
     * Static so it can be called without an instance. It writes the current logcat buffer (-d) for
     * the DEBUG and AndroidRuntime tags only (-s) to a timestamped file under <sd>/ipcLog/, and
     * does nothing without an SD path.
     */
    public static void onNativeCrashed()
    {
        Log.e("crashed", "crashed here (native trace should follow after the Java trace)");
        
        String LOG_FILTER = " -s DEBUG AndroidRuntime";
        String MYLOG_DIR = "/ipcLog/";

		String SDPath = Comm.GetSDPath();
		if (SDPath == null){
			return;
		}
        String filePath = SDPath + MYLOG_DIR + "ipc.crashlog-" +
                Comm.getFormatDate(new SimpleDateFormat("yyyyMMdd-HHmmss"), new Date()) + ".txt";        
        String exeString = "logcat -d -f " + filePath + LOG_FILTER;
        Log.d("tag",exeString);
        
        File file = new File(SDPath + MYLOG_DIR);
        if(!file.exists()){
            file.mkdir();
        }
        try {      
           // exec starts logcat and returns without waiting, so the file may still be being
           // written when this method returns.
           Runtime.getRuntime().exec(exeString);      
        } catch (IOException e1) {
        	e1.printStackTrace();
        } 
    }
    
    /**
     * Acts only while MyApp.isAutoLogin is set, finding the device whose serial matches "PushSn"
     * in MyApp.mPushBundle and connecting to it on the calling thread.
     */
    public void connectDeviceByID(){
    	if(!MyApp.isAutoLogin)
    		return;
    	
    	int deviceID = -1;
		String sn = MyApp.mPushBundle.getString("PushSn");		
		Log.e("tag", "=========sn:"+sn);
		// There is no break, so if several devices share the serial the last one wins.
		for(int  i =0; i < MyApp.device_number; i++){
			if(MyApp.devices[i].mSn.equals(sn)){
				deviceID = MyApp.devices[i].mId;				
			}
		}	
		// -1 means no match; auto login is switched off so later calls return early.
		if(deviceID == -1){
			Toast.makeText(this, R.string.not_found_sn, Toast.LENGTH_LONG).show();
			MyApp.isAutoLogin = false;
			return;
		}			
		
		// Integer.parseInt throws NumberFormatException if "PushChannel" is missing or not
		// numeric.
		int channel = Integer.parseInt(MyApp.mPushBundle.getString("PushChannel"));						
		ConnectDeviceByID(deviceID,channel);
    }
    
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flags = false;  
		switch (keyCode) { 
			// Back is consumed after calling the native OnCancel, so the default back handling
			// that finishes the activity never runs; all other keys go to the superclass.
			case KeyEvent.KEYCODE_BACK:
				OnCancel();
				flags = true; 	
				break;
		}
		return flags?flags:super.onKeyDown(keyCode, event);
	} 

}
