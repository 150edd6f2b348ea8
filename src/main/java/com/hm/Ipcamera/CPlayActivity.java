/*
 * Shows a camera's live video through the native "ipcamera" library and adds a pop-up menu of
 * buttons for talk, listening, snapshots, arming and switching between high and standard stream.
 * StartTalk and StartAudio are only requests: flags mark each channel as opening, open or asked to
 * close, and the static handler settles them when MSG_OPEN_TALK_SUCCESS, MSG_OPEN_AUDIO_SUCCESS or
 * MSG_OPEN_TALK_FAIL arrives. Buttons post MSG_NO_PERMISSION to the same handler when the native
 * actor value forbids the action. Talk and listening exclude each other, so holding the talk
 * button stops audio and releasing it restores audio. The wake lock and the alarm receiver are
 * held only between onResume and onPause. Leaving through ExitThisPage or the back key stops both
 * channels and then calls OnCancel.
 */
package com.hm.Ipcamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.hm.Ipcamera.Comm.Comm;
import com.hm.Ipcamera.Receivers.PlayActivityReceiver;
import com.hm.huamai110.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class CPlayActivity extends CActiveMessage{

	private static final String tag = "CPlayActivity";
	
	/**
	 * Read from GetActor in onCreate and static so every listener can check it. Actor 0 may not
	 * talk, listen, zoom, take snapshots or arm. Actor 1 may not zoom, take snapshots or arm.
	 */
	public static int actor;
	
	/**
	 * Created in initPopMenu and shown at the bottom of Menu_com by showPopMenu; callers check it
	 * for null before use.
	 */
	public static PopupWindow popMenu = null;
	private ImageButton imgBtn_duijiang;
	private ImageButton imgBtn_yinpin;
	private ImageButton imgBtn_zhuatu;
	private ImageButton imgBtn_bufang;
	private ImageButton imgBtn_gaoqing;
	
	private ImageButton imgBtn_zoomout, imgBtn_zoomin;
	private LinearLayout zoom_com;
	
	private View play_interface_menu;
	
	/**
	 * Created on MSG_OPEN_AUDIO_SUCCESS and stopped and nulled by onCloseAudio, ExitThisPage or
	 * the back key, so non-null means listening is playing.
	 */
	protected CAudioPlay player;		
	/**
	 * Created on MSG_OPEN_TALK_SUCCESS and stopped and nulled by onCloseTalk, ExitThisPage or the
	 * back key.
	 */
	protected CAudioRecord recorder;	
	
	/**
	 * Each "Opening" flag is true from the Start call until its success or fail message, and each
	 * "OK" flag is true while the channel is open.
	 */
	public boolean isAudioOpening;
	public boolean isTalkOpening;
	public boolean isOpenAudioOK;
	public boolean isOpenTalkOK;
	
	/**
	 * A close asked for while the channel is still opening; the success handler then closes the
	 * channel at once and starts no player or recorder.
	 */
	public boolean isCloseAudio;
	public boolean isCloseTalk;
	
	/**
	 * Set when a long press on the talk button closes open audio, so that releasing the button
	 * calls StartAudio again.
	 */
	public boolean isListenBeforTalk;
	
	/**
	 * Picks the stream that the next gaoqing click asks for; changed only by the stream success
	 * messages or by the Wi-Fi check in onCreate.
	 */
	boolean isHighStream;
	public boolean isHDSDSwitching;
	
	PowerManager powerManager  = null;
	PowerManager.WakeLock wakeLock  = null;
	
	/**
	 * Set by onLongClick and cleared on ACTION_UP, so a release after a hold ends talk, while a
	 * short tap only shows the long-press hint.
	 */
	public boolean longPress;
	
	private ImageView speakTip;
	
	public static boolean isWifi = false;
	
	public AlertDialog push_msg_dialog;	
	
	Dialog net_tip_dialog;
	
	private PlayActivityReceiver mReceiver;
	
	public Toast toast;
	
	/**
	 * Static and replaced by each onCreate; every button that posts MSG_NO_PERMISSION sends to
	 * whichever instance is current.
	 */
	public static Handler hander = null;
	
	static {
		// Runs once at class load, before any native method below can be called.
		System.loadLibrary("ipcamera");
	}
	
	public native String GetCurDeviceSn();
	public native int GetActor();
	
	public native void StartAudio();
	public native void AudioCancel();
	
	public native void StartTalk();
	public native void StopTalk();
	
	public native boolean IsSupportTalk(); 
	public native boolean IsSupportAudio();
	
	public native int GetArmorStatus();
	public native boolean GetArmorSupport();
	public native void VideoOpenArmor();
	public native void VideoCloseArmor();
	public native void SetPlayDlgOK();
	
	public native void SwitchVideoStream(int nStrem);
	public native byte[] GetBitmapData();
	
	/**
	 * Used as the prefix of snapshot file names.
	 */
	static String deviceName;
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(tag, "CPlayActivity::onNewIntent");
		
		if ( MyApp.isAutoLogin )
		{
			if(push_msg_dialog != null && push_msg_dialog.isShowing())
			{
				push_msg_dialog.cancel();
				push_msg_dialog = null;
			}			
			
			MyApp.isAutoLogin = false;			
			
			
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.STR_TIPS).setMessage(
					MyApp.mPushBundle.getString("PushContent")).setCancelable(true);

			alert.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					
				}
			});


			// The view button is offered only when the push concerns another device. Pressing it
			// sets isAutoLogin again and empties curDeviceSn before leaving the page.
			if (!MyApp.curDeviceSn.equals(MyApp.mPushBundle.getString("PushSn"))) {
				alert.setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MyApp.isAutoLogin = true;
						MyApp.curDeviceSn = "";
						
						ExitThisPage();						
					}
				});
			}			
			
			push_msg_dialog = alert.show();
		}
	
	}
	
	public void onCreate(Bundle savedInstanceState) {
		Log.d("JTAG", "++++++++++++play Activity create!!");
		super.onCreate(savedInstanceState);
		

		// Clears any pending auto-login so the push logic in onNewIntent and the handler starts
		// idle.
		MyApp.isAutoLogin = false;
		
		// Runs before setContentView and before any of the native calls below.
		PreActivity();		
		
		setContentView(R.layout.play);
		pv = (PlayView) findViewById(R.id.ViewForPlay);
		MyAppReceiver.isPlayActivity = true;
		
		actor = GetActor();
		MyApp.curDeviceSn = GetCurDeviceSn();
		
		Log.e("JTAG", "Actor:" + actor);
		
		// One Toast is reused by showToast, so a new message replaces the old text instead of
		// queueing behind it.
		toast = Toast.makeText(getApplicationContext(), "",
				 Toast.LENGTH_SHORT);
		
		MyApp.curActivity = "CPlayActivity";		
		
		
		mReceiver = new PlayActivityReceiver();
		
		//tip image animation
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.direction_tip_anim);
		// Declared final so the animation listener can hide the tip once the animation ends.
		final LinearLayout tip_layout = (LinearLayout)findViewById(R.id.tip_layout);
		tip_layout.startAnimation(animation);
		
		
		animation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation animation) {
				tip_layout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
		});
		
		
		zoom_com = (LinearLayout)findViewById(R.id.zoom_com);
		imgBtn_zoomin  = (ImageButton)findViewById(R.id.zoomin);
		imgBtn_zoomout = (ImageButton)findViewById(R.id.zoomout);
		// Actors 0 and 1 get the no-permission toast through the handler; any other actor changes
		// the PlayView zoom.
		imgBtn_zoomin.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Log.e("Zoom","Zoom in");
				if (actor == 0 || actor == 1) {
					Message msg = new Message();
					msg.what = MessageDefine.MSG_NO_PERMISSION;
					hander.sendMessage(msg);
				}
				else {
					PlayView.ZoomOut();
				}
			}		
		});
		
		imgBtn_zoomout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Log.e("Zoom","Zoom out");
				if (actor == 0 || actor == 1) {
					Message msg = new Message();
					msg.what = MessageDefine.MSG_NO_PERMISSION;
					hander.sendMessage(msg);
				}
				else
					PlayView.ZoomIn();
			}				
		});
		
		// Has to run before the Wi-Fi check below, because that check sets the image on
		// imgBtn_gaoqing, which is assigned here.
		initPopMenu();
		
		isAudioOpening = false;
		isTalkOpening = false;
		isOpenTalkOK = false;
		isOpenAudioOK = false;
		isListenBeforTalk = false;
		
		isCloseAudio = false;
		isCloseTalk = false;	
		
		longPress = false;
		
		isHDSDSwitching = false;
		
		MyApp myApp = ((MyApp)this.getApplication());
		// A connected Wi-Fi starts the view in high stream and shows the button that switches
		// back.
		if (myApp.getWifiState() == StateDefine.WIFI_STATE_CONNECTED)
		{
			isHighStream = true;
			imgBtn_gaoqing.setImageResource(R.drawable.biaoqing_selector);
		}
		else 
			isHighStream = false;
		
		powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		// Created here but only acquired in onResume and released in onPause, so the screen stays
		// on just while the activity is in the foreground.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		
		hander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case MessageDefine.MSG_OPEN_TALK_SUCCESS: // talk opened
						
						// A release of the talk button while the channel was still opening set
						// isCloseTalk. The late success is then turned straight into a close.
						if(isCloseTalk && isTalkOpening) //如果在按下close talk的过程中，通道回调过来的信息为open talk
						{
							Log.e("JTAG", "   ###Talk callback & close talk");
							onCloseTalk();
						}
						else //如果没有按下close talk
						{
							Log.e("JTAG", "   ###MSG_OPEN_TALK_SUCCESS");
							
							isOpenTalkOK = true;
							isTalkOpening = false;
							isCloseTalk = false;
						
							// The speak tip is shown only when the pop-up menu that holds it is on
							// screen.
							if(!speakTip.isShown())
							{
								if(popMenu.isShowing())
									speakTip.setVisibility(View.VISIBLE);
							}
							imgBtn_duijiang.setImageResource(R.drawable.duijiang_on_selector);
							
							// A new recorder is made for every successful open; onCloseTalk stops
							// it and drops the reference.
							recorder = new CAudioRecord();
							recorder.Init();
							recorder.start();			
						}		
						
						Log.e("", "onStartTalk over");
						break;
						
					case MessageDefine.MSG_OPEN_AUDIO_SUCCESS: // audio opened
						
						if(isAudioOpening && isCloseAudio) //如果在按下close yinpin的过程中，通道回调过来的信息为open audio
						{
							Log.e("JTAG", "   ###Audio callback & close audio");

							onCloseAudio();
						}
						else //如果没有按下close yinping
						{
							Log.e("JTAG", "   ###MSG_OPEN_AUDIO_SUCCESS");
							
							isOpenAudioOK = true;
							isAudioOpening = false;
							isCloseAudio = false;
					
							imgBtn_yinpin.setImageResource(R.drawable.yinpin_on_selector);
							
							player = new CAudioPlay();
							player.Init();
							player.start();	
						}	
						
						break;
					case MessageDefine.MSG_OPEN_TALK_FAIL: // talk channel used by someone else
						// Clearing all three flags lets the next long press call StartTalk again.
						isTalkOpening = false;
						isOpenTalkOK = false;
						isCloseTalk = false;
						
						showToast(getString(R.string.STR_OTHER_USE));
						
						break;
					case MessageDefine.MSG_SHOW_POPMENU:
						showPopMenu();
						break;
					case MessageDefine.MSG_CLOSE_POPMENU:
						closePopMenu();
						break;
					case MessageDefine.MSG_ARM_SUCCESS: // armed
						showToast(getString(R.string.STR_ARMOR_OK));
						imgBtn_bufang.setImageResource(R.drawable.chefang_selector);
						break;
					case MessageDefine.MSG_UNARM_SUCCESS: // disarmed
						showToast(getString(R.string.STR_DISARMOR_OK));
						imgBtn_bufang.setImageResource(R.drawable.bufang_selector);
						break; 
					// The button shows the image of the other stream: biaoqing while high stream
					// is active and gaoqing while standard stream is active.
					case MessageDefine.MSG_SD2HD_SUCCESS: // high stream active
						isHighStream = true;
						isHDSDSwitching = false;
						imgBtn_gaoqing.setImageResource(R.drawable.biaoqing_selector);
						break;
					case MessageDefine.MSG_HD2SD_SUCCESS: // standard stream active
						isHighStream = false;
						isHDSDSwitching = false;
						imgBtn_gaoqing.setImageResource(R.drawable.gaoqing_selector);
						break;
					case MessageDefine.MSG_SHOW_ALARM_DIALOG: // push alarm
						// Any push dialog already showing is cancelled, even when isAutoLogin is
						// false and no new dialog follows.
						if(push_msg_dialog != null && push_msg_dialog.isShowing())
						{
							push_msg_dialog.cancel();
							push_msg_dialog = null;
						}			
						
						if ( MyApp.isAutoLogin )
						{
							MyApp.isAutoLogin = false;			
							
							Bundle bundle = MyApp.mPushBundle;
							
							AlertDialog.Builder alert = new AlertDialog.Builder(CPlayActivity.this).setTitle(R.string.STR_TIPS).setCancelable(true).setMessage(
									bundle.getString("PushContent")).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}															
								});
							
							if ( !MyApp.curDeviceSn.equals(bundle.getString("PushSn"))) {
								alert.setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										MyApp.isAutoLogin = true;
										MyApp.curDeviceSn = "";
										
										ExitThisPage();
									}
								});
							}
							
							push_msg_dialog = alert.show();
						}						
						
						break;
					case MessageDefine.MSG_PHONE_EVENT: // exit
						ExitThisPage();
						break;
					
					case MessageDefine.MSG_NO_PERMISSION: // no permission
						showToast(getString(R.string.STR_NO_PERMISSION));
						break;
						
					case MessageDefine.MSG_SHOW_DIALOG_IN_VIDEO: // network exception
						// Cannot be cancelled, so the user has to press OK, which leaves the page
						// without auto-login.
						new AlertDialog.Builder(CPlayActivity.this).setTitle(getString(R.string.STR_TIPS)).setCancelable(false).setMessage
						(getString(R.string.STR_NET_EXCEPTION)).setPositiveButton(getString(R.string.STR_OK), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {			
								dialog.dismiss();
								MyApp.isAutoLogin = false;
							
								ExitThisPage();
							}																
						}).create().show();
						
						break;
				}
			}
		};
		
		// canceled comes from the parent class; when it is set it is only reset and OnDlgInitOK is
		// skipped for this creation.
		if(canceled)
			canceled = false;
		else
			OnDlgInitOK();
	}
	
	public void showToast(String str)
	{
		// The major version is the first character of the release string: "2.3.6" gives 2, so the
		// previous toast is cancelled; "4.4" gives 4, so it is not.
		if(Integer.valueOf(android.os.Build.VERSION.RELEASE.substring(0, 1)) < 4 )
			toast.cancel();
		toast.setText(str);
		// Forces a long duration even though the toast was created with a short one.
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Clears all talk flags first, then calls the native StopTalk and stops the local recorder. It
	 * also works when no recorder exists, as in the pending-close path.
	 */
	public void onCloseTalk() {
		isOpenTalkOK = false;
		isTalkOpening = false;
		isCloseTalk = false;		
		
		StopTalk();
		if(recorder != null){
			recorder.Stop();
			recorder = null;
		}		
		
		if(speakTip.isShown()) {
			speakTip.setVisibility(View.INVISIBLE);
		}
		
		imgBtn_duijiang.setImageResource(R.drawable.duijiang_selector);
	}
	
	/**
	 * Clears the audio flags, calls the native AudioCancel, then stops and drops any player.
	 */
	public void onCloseAudio() {
		isOpenAudioOK = false;
		isAudioOpening = false;
		isCloseAudio = false;
		
		AudioCancel();
		
		if(player != null){
			player.Stop();
			player = null; 		
		}
	
		imgBtn_yinpin.setImageResource(R.drawable.yinpin_selector);
	}
	
	public void initPopMenu() {
		// Inflated without a parent, because the view lives in the PopupWindow and not in the
		// activity layout.
		play_interface_menu = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.play_interface_menu, null);
				
		popMenu = new PopupWindow(play_interface_menu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		imgBtn_duijiang = (ImageButton) play_interface_menu.findViewById(R.id.duijiang);
		imgBtn_yinpin = (ImageButton) play_interface_menu.findViewById(R.id.yinpin);
		imgBtn_zhuatu = (ImageButton) play_interface_menu.findViewById(R.id.zhuatu);
		imgBtn_bufang = (ImageButton) play_interface_menu.findViewById(R.id.bufang);
		imgBtn_gaoqing = (ImageButton) play_interface_menu.findViewById(R.id.gaoqing);
		
		speakTip = (ImageView) play_interface_menu.findViewById(R.id.speakTip);
		
		// The deployed state shows the chefang image. A click then sends VideoCloseArmor; any other
		// state sends VideoOpenArmor.
		int armorType = GetArmorStatus();
		if (armorType == StateDefine.ARMOR_STATE_DEPLOYED)
		{
			imgBtn_bufang.setImageResource(R.drawable.chefang_selector);
		}
		else 
		{
			imgBtn_bufang.setImageResource(R.drawable.bufang_selector);
		} 
		
		imgBtn_duijiang.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				
				// Set before the permission check, so even a denied hold ends on the close branch
				// of ACTION_UP and not on the hint toast.
				longPress = true;
				// Actor 0 may not talk. The request is routed to MSG_NO_PERMISSION so the no-permission
				// toast is shown from the handler.
				if (actor == 0) {
					Message msg = new Message();
					msg.what = MessageDefine.MSG_NO_PERMISSION;
					hander.sendMessage(msg);
				}
				else {
					if(IsSupportTalk()) {				
						// Talk and listening do not run together. Open audio is closed and
						// remembered for later, and audio that is still opening is marked to close
						// as soon as it arrives.
						if(isOpenAudioOK) {
							Log.e("JTAG", "   ###Close audio in talk");
							
							isListenBeforTalk = true;							
							onCloseAudio();
							
						}
									
						if(isAudioOpening) {
							Log.e("JTAG", "   ###Is opening audio in talk");
							
							isCloseAudio = true;							
						}
							
						// A second hold while talk is still opening does not call StartTalk again.
						if(isTalkOpening) {
							Log.e("JTAG", "   ###Is opening talk #2");
						}
						else {
							Log.e("JTAG", "   ###Open talk");
							
							isTalkOpening = true;
							isOpenTalkOK = false;
							isCloseTalk = false;
							
							StartTalk();
						}
					}
				}
				
				return false;
			}
			
		});
		
		imgBtn_duijiang.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On release after a hold, open talk is closed, audio is reopened if talk
				// interrupted it, and talk still opening is marked to close when its success
				// arrives.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (longPress) {
						longPress = false;
						
						imgBtn_yinpin.setEnabled(false);
						
						if (isOpenTalkOK) {
							Log.e("JTAG", "   ###Close talk");
							onCloseTalk();
						}
						
						if (isListenBeforTalk) {
							isAudioOpening = true;
							isOpenAudioOK = false;
							isCloseAudio = false;

							isListenBeforTalk = false;
							Log.e("JTAG", "   ###Open audio #2");												
							
							StartAudio();
						}	
						
						imgBtn_yinpin.setEnabled(true);
							
						if(isTalkOpening) {
							Log.e("JTAG", "   ###Is opening talk #1");
							
							isCloseTalk = true;
						}
						
						
					} else {
						
						showToast(getString(R.string.STR_LONG_PRESS_TO_SPEAK));
					}
				}

				// Returning false lets the button still handle the touch itself, which long-click
				// detection depends on.
				return false;
			}

		});

		// The button is a toggle: open talk is closed first, a tap while audio is opening is
		// ignored, open audio is closed, and otherwise StartAudio is requested.
		imgBtn_yinpin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {						
				if (actor == 0) {
					Message msg = new Message();
					msg.what = MessageDefine.MSG_NO_PERMISSION;
					hander.sendMessage(msg);
				}
				else if(!IsSupportAudio()) {
					Log.e("JTAG", "   ###Does not support audio");
				}
				else {
					if(isOpenTalkOK) {
						Log.e("JTAG", "   ###Close talk");
						onCloseTalk();
					}
					
					if(isAudioOpening) {
						Log.e("JTAG", "   ###Is opening audio");
					}
					else if(isOpenAudioOK) {
						Log.e("JTAG", "   ###Close audio");
						onCloseAudio();
					}
					else {
						Log.e("JTAG", "   ###Open audio #1");
						
						isAudioOpening = true;
						isOpenAudioOK = false;
						isCloseAudio = false;
						
						StartAudio();
					}
				}					
			}
		});

		imgBtn_zhuatu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {			
				if (actor == 1 || actor == 0) {
					Message msg = new Message();
					msg.what = MessageDefine.MSG_NO_PERMISSION;
					hander.sendMessage(msg);
				}
				else
				{
					// With no SD path the snapshot stops after a toast and nothing is written.
					String SDPath = Comm.GetSDPath();
			
					if(SDPath == null){
						showToast(getString(R.string.STR_CHECK_SDCARD_TO_CAMERA));
						return;
					}
					else{
						// Snapshots go into a folder named after the app on the SD path, created
						// on first use.
						String filepath = SDPath + "/" + getString(R.string.app_name) + "/";
						Log.e("filepath",filepath);
						File f = new File(filepath);
						if(!f.exists()){
							f.mkdirs();
						}	
						
						// The name is deviceName followed by twelve digits, two each for year,
						// month, day, hour, minute and second, plus ".jpg".
						SimpleDateFormat   formatter   =   new   SimpleDateFormat("yyMMddHHmmss");
						Date   curDate   =   new   Date(System.currentTimeMillis());//获取当前时间
						String   localTime   =   formatter.format(curDate);
						String fileName = deviceName+localTime+".jpg";
						Log.e("fileName",fileName);
						// A null frame from the native side ends the snapshot with the failure
						// toast.
						byte[] arr = GetBitmapData();
						
						if(arr == null){
							showToast(getString(R.string.STR_CAMERA_FAIL));
							return;
						}
						
						Bitmap bmp1 = BitmapFactory.decodeByteArray(arr, 0, arr.length);
						FileOutputStream out;		
						try {
							out = new FileOutputStream(  
							filepath+fileName);
						} catch (FileNotFoundException e1) {					
							showToast(getString(R.string.STR_CAMERA_FAIL));
							e1.printStackTrace();
							return;
						}					
						// The decoded frame is written again as JPEG at quality 80.
						bmp1.compress(Bitmap.CompressFormat.JPEG, 80, out);
						try {
							out.flush();
							out.close();
						} catch (IOException e) {					
							e.printStackTrace();
						}	

						Uri data = Uri.parse("file://"+filepath+fileName);
						// Asks the media scanner to index the new file so gallery apps can list
						// it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
						
						showToast(getString(R.string.STR_CAMERA_SUCCESS));
					}
				}
			}
		});

		imgBtn_bufang.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (actor == 1 || actor == 0) {
					Message msg = new Message();
					msg.what = MessageDefine.MSG_NO_PERMISSION;
					hander.sendMessage(msg);
				}
				else
				{
					// The armor status is read fresh on each click; the button image changes only
					// when MSG_ARM_SUCCESS or MSG_UNARM_SUCCESS arrives.
					int armorType = GetArmorStatus();
					if (GetArmorSupport())
					{
						if (armorType == StateDefine.ARMOR_STATE_DEPLOYED)
						{
							showToast(getString(R.string.STR_DISARMOR_ING));
							VideoCloseArmor();
						}
						else 
						{
							showToast(getString(R.string.STR_ARMOR_ING));
							VideoOpenArmor();
						}
					}
					else 
					{
						showToast(getString(R.string.STR_NO_SUPPORT_ARMOR));
					}
				}
			}

		});
		
		imgBtn_gaoqing.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				// This stays true until the handler receives MSG_SD2HD_SUCCESS or MSG_HD2SD_SUCCESS
				// confirming the new stream.
				isHDSDSwitching = true;
				if ( isHighStream )
				{
					// switch to standard stream
					SwitchVideoStream(StateDefine.VSTREAM_ACTION_LD);
				}
				else
				{
					// switch to high stream
					SwitchVideoStream(StateDefine.VSTREAM_ACTION_HD);
				}
			}
		});
	}
	
	
	/**
	 * Shows the menu anchored to the bottom of Menu_com and also shows the zoom controls; each
	 * step is skipped if already visible, and the result is always true.
	 */
	public boolean showPopMenu() {
		if(popMenu != null && !popMenu.isShowing()) {
			popMenu.showAtLocation((View) findViewById(R.id.Menu_com),
					Gravity.BOTTOM, 0, 0);
		}
		
		if(zoom_com != null && !zoom_com.isShown())
		{
			zoom_com.setVisibility(View.VISIBLE);
		}
		
		return true;
	}

	/**
	 * Hides the menu and the zoom controls if visible; always returns true.
	 */
	public boolean closePopMenu() {
		if(popMenu != null && popMenu.isShowing()) {
			popMenu.dismiss();
		}
		
		if(zoom_com != null && zoom_com.isShown())
		{
			zoom_com.setVisibility(View.GONE);
		}
		
		return true;
	}
	
	@Override
	public void onResume() {
		Log.d(tag, "onResume");		
		super.onResume();
		
		wakeLock.acquire();		
		
		// Registered here and unregistered in onPause, so alarm broadcasts reach the page only
		// while it is in the foreground.
		registerReceiver(mReceiver, new IntentFilter(PlayActivityReceiver.ACTION_SHOW_ALARM_DIALOG));
	}
	
	protected void onPause() {
		super.onPause();		
		
		wakeLock.release();	
		
		this.unregisterReceiver(mReceiver);
	}
	
	/**
	 * Marks the play page as gone, dismisses its dialogs and stops audio and talk with their
	 * native cancels before the local objects. It closes the menu and finishes with OnCancel.
	 */
	protected void ExitThisPage()
    {    	    	
    	MyAppReceiver.isPlayActivity = false;
		
    	if ( push_msg_dialog != null && push_msg_dialog.isShowing()) {
			push_msg_dialog.cancel();
			push_msg_dialog = null;
		}
    	
    	closeDialog();
    	      	
    	if(net_tip_dialog != null && net_tip_dialog.isShowing())
    		net_tip_dialog.cancel();
    	
    	if(player != null){
    		AudioCancel();
			player.Stop();
			player = null;		
		}
        		
    	if(recorder != null){
    		StopTalk();
			recorder.Stop();
			recorder = null;		
		}        
    	
    	closePopMenu();    	
    	
    	//停接收数据  		    
		OnCancel();			
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press only closes the menu. Another press clears the current device,
			// stops both channels and calls OnCancel.
			if(popMenu != null && popMenu.isShowing()) {
				closePopMenu();
			}
			else {
				MyApp.curDeviceSn = "";
			
				if(player != null){
					AudioCancel();
		    		player.Stop();
		    		player = null;		
		    	}
		                		
		    	if(recorder != null){
		    		StopTalk();
					recorder.Stop();
					recorder = null;		
				}	
							
				MyAppReceiver.isPlayActivity = false;			
				//停接收数据
				OnCancel();
			}
			// The back key is consumed here, so the parent's onKeyDown never sees it.
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles the menu and is then passed on to the parent's onKeyDown.
			if(popMenu != null) {
				if(popMenu.isShowing()) {
					closePopMenu();
				}
				else {
					showPopMenu();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
