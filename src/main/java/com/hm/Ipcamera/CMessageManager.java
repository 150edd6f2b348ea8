/*
 * Singleton that native code calls to reach the UI. Most methods wrap a request in a Message for a
 * handler of the CActiveMessage given to SetActive, so SetActive must run before them. Play
 * results go to CPlayActivity.hander. It also plays PCM buffers handed to it and streams
 * microphone bytes back through SetAudio. setNum stores the group and device counts that
 * CListActivity uses to size its arrays.
 */
package com.hm.Ipcamera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.Log;

public class CMessageManager 
{
	//变量定义区
	private static AudioTrack audioTrack;
	
    protected static byte[] m_in_bytes;
    protected static AudioRecord m_in_rec;
    protected static int m_in_buf_size;
    protected static volatile boolean m_keep_running;
    
	/**
	 * Made on the first GetInstance call and kept for the life of the process.
	 */
	private static CMessageManager m_instance = null;//实例指针
	private static CActiveMessage m_active;//当前显示活动节点
		    
    //获取当前实例
    public static CMessageManager GetInstance()
    {
    	if(m_instance == null)
    	{
    		m_instance = new CMessageManager();
    	}
    	
    	return m_instance;
    }

    private CMessageManager()
    {
    	//建议不要在这里做复杂操作
    }
        
    //设置SDK语音数据
    public native void SetAudio(byte[] data_buf);  
    
    //获取SDK 图象数据
    public native char[] GetBmp(); 
    
 	/**
 	 * Every call after the first reuses the same track; in stream mode, write blocks until the
 	 * track takes the bytes.
 	 */
 	public void PlayAudio(byte[] buf)
 	{ 		
		Log.e("======_________audio:"+buf.length,"======_________audio:"+buf.length);
 		
 		// The track is made for the first buffer: 8000 Hz mono 16-bit PCM, as the recorder's.
 		if (audioTrack == null) {
 			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
 					AudioFormat.CHANNEL_CONFIGURATION_MONO,
 					AudioFormat.ENCODING_PCM_16BIT,
 					AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
 							AudioFormat.ENCODING_PCM_16BIT),
 					AudioTrack.MODE_STREAM);
 			audioTrack.play();
 		}
 		//播放声音
 		audioTrack.write(buf, 0, buf.length);
 	}
 	
 	/**
 	 * Each read takes 160 bytes, which is 80 16-bit samples, or 10 ms at 8000 Hz.
 	 */
 	public void StartRecord()//开始录音
 	{
 		m_in_buf_size = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
 		
 		m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size);
 		m_in_bytes = new byte[160];
 		m_keep_running = true;
 		Log.e("~~~~","=====StartRecord in!");
        new Thread() 
		{
			public void run() 
			{
				Log.e("~~~~","=====StartRecord thread run!");
				m_in_rec.startRecording();
				
				while (m_keep_running) {
					int r = m_in_rec.read(m_in_bytes, 0, 160);
					
					// The flag is checked again so that a read that comes back after StopRecord is
					// not forwarded.
					if (r > 0 && m_keep_running) 
					{
						SetAudio(m_in_bytes);
					}
				}	
			}
		}.start();
 	}
 	
 	public void StopRecord()throws InterruptedException//停止录音
 	{
 		// The recorder is stopped before the flag is cleared. The one-second sleep gives the read
 		// loop time to notice and leave; then the recorder is released, and the microphone with it.
 		m_in_rec.stop();
		m_keep_running = false;
		try {
			Thread.sleep(1000);
		}
		catch (Exception e) {
			Log.d("sleep exceptions...\n", "");
		}
		m_in_rec.release();
 	}

	public void SetActive(CActiveMessage _Active)
	{
		m_active = _Active;
	}
	//系统调用 广播消息
	public void setUpdateMessage(CUpdateInfo obj) 
	{
		Message msg = new Message();
		msg.what = StateDefine.STATE_UPDATE_DISPLAY;
		msg.obj = obj;
		m_active.update_handler.sendMessage(msg);
	}
		
	/**
	 * It posts begin, then the title only when style is true, then the text with error 0, then
	 * show; all go to the same queue, so the handler gets them in that order.
	 */
	public void setProcessMessage(int text,boolean style) 
	{ 
		setProcessBegin(style);
        if(style)
        	setProcessTitle();
		setProcessText(text,0);
		setProcessShow();
	}
	
	public void setProcessShow() 
	{ 
		Message msg = new Message();
		msg.what = MessageDefine.MSG_PROCESS_SHOW;
		m_active.myHandler.sendMessage(msg);
	}
	
	public void setProcessBegin(boolean style)
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_PROCESS_BEGIN;
		if(style)
        	msg.arg1 = 1;
		else
			msg.arg1 = 0;
		m_active.myHandler.sendMessage(msg);
	}
	
	public void setProcessEnd()
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_PROCESS_END;
		m_active.myHandler.sendMessage(msg);
	}
	public void setProcessText(int text,int err)
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_PROCESS_SET_TEXT;
		// The text id travels in arg2 and the error in arg1.
		msg.arg2 = text;
		msg.arg1 = err;
		m_active.myHandler.sendMessage(msg);
	}
	public void setProcessTitle()
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_PROCESS_SET_TITLE;
		m_active.myHandler.sendMessage(msg);
	}
	public void setProcessPos(int pos)
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_PROCESS_SET_PROCESS;
		msg.arg1 = pos;
		m_active.myHandler.sendMessage(msg);
	}
	public void setViewToLogin()//登录
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_ACTIVITY_TO;
		msg.arg1 = MessageDefine.UI_LOGIN;
		m_active.myHandler.sendMessage(msg);
	}
	
	/**
	 * Unlike setViewToLogin, this calls handleMessage directly, so the switch runs at once on the
	 * calling thread instead of going through the message queue; setViewToChannal, setViewToPlay
	 * and showChannelNum do the same.
	 */
	public void setViewToList()
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_ACTIVITY_TO;
		msg.arg1 = MessageDefine.UI_LIST;
		m_active.myHandler.handleMessage(msg);
	}
	
	public void setViewToChannal()
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_ACTIVITY_TO;
		msg.arg1 = MessageDefine.UI_CHANNAL;
		m_active.myHandler.handleMessage(msg);
	}
	
	public void setViewToPlay()
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_ACTIVITY_TO;
		msg.arg1 = MessageDefine.UI_PLAY;
		m_active.myHandler.handleMessage(msg);
	}

	public void clearList()
	{	
		Message msg = new Message();
		msg.what = MessageDefine.MSG_LIST_CLEAR;
		m_active.list_hander.sendMessage(msg);
	}

	public void addListItem(int type,String title,String text,int channel,int time)
	{	
		Message msg = new Message();
		CListMessageDef msg_list = new CListMessageDef();
		// IsOnline is set only for TYPE_DEVICE: 1 below 1200, 2 at 1200 or more. Other types keep the
		// default 0.
		if ((type == CListMessageDef.TYPE_DEVICE) && (time < 1200)) {
			msg_list.IsOnline= 1;
		} else if((type == CListMessageDef.TYPE_DEVICE) && (time >= 1200)){
			msg_list.IsOnline= 2;
		}
		msg_list.m_channel = channel;
		msg_list.m_type = type;
		msg_list.m_title = title;
		msg_list.m_text = text;
		msg.what = MessageDefine.MSG_LIST_ADD;
		msg.obj = msg_list;
		// obj carries the CListMessageDef built above.
		m_active.list_hander.sendMessage(msg);	
	}
	public void showList()
	{	
		Message msg = new Message();
		msg.what = MessageDefine.MSG_LIST_SHOW;
		m_active.list_hander.sendMessage(msg);
	}
	
	/**
	 * Calls Flash on the active screen's pv directly, on the calling thread.
	 */
	public void showBitmap()
	{
		m_active.pv.Flash();
	}
	
	public void showChannelNum(int num)
	{
		Message msg = new Message();
		msg.what = MessageDefine.MSG_CHANNEL_SHOW;
		msg.arg1 = num;
		m_active.myHandler.handleMessage(msg);
	}
	
	/**
	 * Only the armed and disarmed states send anything, to CPlayActivity.hander; any other type is
	 * ignored.
	 */
	public void ShowToastDialog(int type)
	{
		if(type == StateDefine.ARMOR_STATE_DEPLOYED)
		{
			Message msg = new Message();
			msg.what = MessageDefine.MSG_ARM_SUCCESS;
			CPlayActivity.hander.sendMessage(msg);
		}
		else if(type == StateDefine.ARMOR_STATE_DISARMED)
		{
			Message msg = new Message();
			msg.what = MessageDefine.MSG_UNARM_SUCCESS;
			CPlayActivity.hander.sendMessage(msg);
		}
	}
		
	/**
	 * Forwards only the talk, audio and stream results, the in-video dialog and the talk failure to
	 * CPlayActivity, using the same value as what. Only MSG_SHOW_DIALOG_IN_VIDEO carries errcode.
	 * Other codes are dropped.
	 */
	public void DistributeMessage(int _msg,int errcode)
	{
		switch(_msg)
		{
			case MessageDefine.MSG_OPEN_TALK_SUCCESS:
			{
				Message msg = new Message();
				msg.what = MessageDefine.MSG_OPEN_TALK_SUCCESS;
				CPlayActivity.hander.sendMessage(msg);
			}
			break;
			case MessageDefine.MSG_OPEN_AUDIO_SUCCESS:
			{
				Message msg = new Message();
				msg.what = MessageDefine.MSG_OPEN_AUDIO_SUCCESS;
				CPlayActivity.hander.sendMessage(msg);
			}
			break;
			case MessageDefine.MSG_SD2HD_SUCCESS:
			{
				Message msg = new Message();
				msg.what = MessageDefine.MSG_SD2HD_SUCCESS;
				CPlayActivity.hander.sendMessage(msg);
			}
			break;
			case MessageDefine.MSG_HD2SD_SUCCESS:
			{
				Message msg = new Message();
				msg.what = MessageDefine.MSG_HD2SD_SUCCESS;
				CPlayActivity.hander.sendMessage(msg);
			}
			break;
			case MessageDefine.MSG_SHOW_DIALOG_IN_VIDEO:
			{
				Message msg = new Message();
				msg.what = MessageDefine.MSG_SHOW_DIALOG_IN_VIDEO;
				msg.arg1 = errcode;
				CPlayActivity.hander.sendMessage(msg);
			}
			break;
			case MessageDefine.MSG_OPEN_TALK_FAIL:
			{
				Message msg = new Message();
				msg.what = MessageDefine.MSG_OPEN_TALK_FAIL;
				CPlayActivity.hander.sendMessage(msg);
			}
			break;
			default:
			break;
		}

		
	}
	
	public void exit()//代码处退出APP
	{
		System.exit(0);
	}
	
	/**
	 * Static, so native code can report a crash without the instance; it hands off to
	 * CActiveMessage.onNativeCrashed.
	 */
	public static void onNativeCrashed()
	{
		CActiveMessage.onNativeCrashed();
	}
	
	 static {  
	        System.loadLibrary("ipcamera");  
	    } 
	
	 
	 /**
	  * Stores the counts for CListActivity. A null pid leaves MyApp.m_devices_pid unchanged;
	  * otherwise the array is replaced only when missing or too short. With an existing length of
	  * 5 and a pid length of 3, the first three entries are overwritten and entries 3 and 4 keep
	  * their old values.
	  */
	 public void setNum(int groupCount,int deviceCount,int[] pid) {
			Log.d("JPush","group count: " + groupCount+"  device count: " + deviceCount);
			MyApp.device_number = deviceCount;
			MyApp.group_number = groupCount;
			if(pid != null){
				if(MyApp.m_devices_pid == null || MyApp.m_devices_pid.length < pid.length)
					MyApp.m_devices_pid = new int[pid.length];
				for(int i = 0; i < pid.length; i++){
					MyApp.m_devices_pid[i] = pid[i];
				}
			}
			
	 }
}
