/*
 * Lists stored push alarm messages from PushMsgProvider and lets the user clear them all or open
 * live video for one. onCreate queries the provider into a cursor shown through a
 * SimpleCursorAdapter with time and message, and onDestroy unregisters the content observer and
 * closes that cursor. Both actions ask for confirmation through showAlartDialog, delete rows from
 * the provider and then broadcast PushService.ACTION_UPDATE_NOTIFI so the status bar icon is
 * refreshed. Opening a message stores its details in static MyApp fields and brings the screen
 * named by MyApp.curActivity to the front.
 */
package com.hm.Ipcamera.Activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.hm.Ipcamera.CActivityMain;
import com.hm.Ipcamera.CChnActivity;
import com.hm.Ipcamera.CListActivity;
import com.hm.Ipcamera.CPlayActivity;
import com.hm.Ipcamera.Comm.IDialogCallBack;
import com.hm.Ipcamera.Database.PushMsgProvider;
import com.hm.Ipcamera.MyApp;
import com.hm.Ipcamera.Services.PushService;
import com.hm.huamai110.R;

public class NotificationDetailsActivity extends ListActivity implements View.OnClickListener
{
	private final static String 		tag = "NotificationDetailsActivity";
	
	private Handler 					m_handler;	
	private final static int 			EVENT_LOAD_DATA_COMPLETE = 0x00000001;
	
	private Button 						m_btnIgnoreAll;

	private SimpleCursorAdapter 		m_adapter;
	private Cursor 						m_cursor;
	
	private MyContentObserver 			m_observer;
	
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);	
		
		Log.d(tag, "<---- ENTER "+tag+" ENTER ----"+"\u003E"+getTaskId());
		
		setContentView(R.layout.notification_details_activity);
        
        initialization();
        Log.d(tag, "   [initialization finish]");

        m_btnIgnoreAll.setOnClickListener(this);
        
        registerHandler();
        // The observer is built on m_handler, so registerHandler must run first; passing true also
        // registers it for URIs below the message URI.
        m_observer = new MyContentObserver(m_handler);
        getContentResolver().registerContentObserver(PushMsgProvider.PUSH_MESSAGE_RUI, true, m_observer);
        Log.d(tag, "   [create and register ContentObserver finish:"+m_observer+"]");
        
        m_cursor = getDataFromDatabase();
        // query can return null, in which case no adapter is set and the list stays empty.
        if(m_cursor != null)
        {
        	// SimpleCursorAdapter needs an _id column, which the row click below also reads from
        	// this cursor.
        	m_adapter = new SimpleCursorAdapter(this, R.layout.notification_details_list_row, m_cursor,
					new String[]{"time", "message"},
					new int[]{R.id.id_tv_time, R.id.id_tv_msg});
        	
        	setListAdapter(m_adapter);
        }
        Log.d(tag, "   [get data from database finish:"+m_cursor+"]");
	}
	

	public void onDestroy() 
	{
		super.onDestroy();
		
		// Undoes the registration made in onCreate before the cursor it watched is closed.
		getContentResolver().unregisterContentObserver(m_observer);
		m_observer = null;
		Log.d(tag, "   [unregister ContentObserver finish]");
		
		if(m_cursor != null)
		{
			m_cursor.close();
			m_cursor = null;
		}
		Log.d(tag, "   [close cursor finish]");
		
		Log.d(tag, "<---- LEAVE "+tag+" LEAVE ---->");
	}
	
	
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.btn_ignore_all) 
		{
			showAlartDialog("提示", "是否忽略所有报警消息？", new IDialogCallBack() 
			{				
				@Override
				public void onClickOK() 
				{
					// A null selection deletes every stored message.
					getContentResolver().delete(PushMsgProvider.PUSH_MESSAGE_RUI, null, null);

					// 发送广播更新状态栏消息图标
					Intent intent = new Intent();
					// The "row" extra is 0 after clearing everything and 1 after deleting a single
					// message below.
					intent.putExtra("row", 0);
					intent.setAction(PushService.ACTION_UPDATE_NOTIFI);
					sendBroadcast(intent);					
				}
				
				@Override
				public void onClickCancel() 
				{
					
				}
			});
		} 
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) 
	{
		// The row's fields are read at tap time: a redraw while the dialog is open moves the cursor.
		final Cursor cursor = (Cursor)listView.getItemAtPosition(position);
		final String rowId = cursor.getString(cursor.getColumnIndex("_id"));
		final String message = cursor.getString(cursor.getColumnIndex("message"));
		final String sn = cursor.getString(cursor.getColumnIndex("sn"));
		final String channel = cursor.getString(cursor.getColumnIndex("channel"));
		showAlartDialog("提示", "是否查看实时视频？", new IDialogCallBack() 
		{				
			@Override
			public void onClickOK() 
			{	
				// delete notification
				String where = "_id="+rowId;
				// rowId is the tapped row's _id, so only that message is deleted.
				getContentResolver().delete(PushMsgProvider.PUSH_MESSAGE_RUI, where, null);
				
				// update notification
				Intent intent = new Intent();
				intent.putExtra("row", 1);
				intent.setAction(PushService.ACTION_UPDATE_NOTIFI);
				sendBroadcast(intent);
				
				// load bundle
				Bundle bundle = new Bundle();
				bundle.putString("PushContent", message);
				bundle.putString("PushSn", sn);
				bundle.putString("PushChannel", channel);				
				
				// The push details go into static MyApp fields rather than the intent, so they
				// stay set whichever screen is opened below.
				MyApp.mPushBundle = bundle;
				MyApp.isAutoLogin = true;
				
				Log.e("NotificationDetailsActivity", "curActivity = "+MyApp.curActivity);
				
				Intent intentJump = null;				
				// An unrecognised name in MyApp.curActivity falls back to CActivityMain, the same
				// target as "CActivityMain" itself.
				if(MyApp.curActivity.equals("CActivityMain"))
				{
					intentJump = new Intent(NotificationDetailsActivity.this, CActivityMain.class);					
				}
				else if(MyApp.curActivity.equals("CListActivity"))
				{
					intentJump = new Intent(NotificationDetailsActivity.this, CListActivity.class);
				}
				else if(MyApp.curActivity.equals("CChnActivity"))
				{
					intentJump = new Intent(NotificationDetailsActivity.this, CChnActivity.class);
				}
				else if(MyApp.curActivity.equals("CPlayActivity"))
				{
					intentJump = new Intent(NotificationDetailsActivity.this, CPlayActivity.class);
				}
				else
				{
					intentJump = new Intent(NotificationDetailsActivity.this, CActivityMain.class);
				}
				
				// With CLEAR_TOP and SINGLE_TOP, a target already in the task has the activities
				// above it cleared and receives this intent through onNewIntent instead of being
				// created again.
				intentJump.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentJump.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intentJump.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				startActivity(intentJump);
				
				finish();	
			}
			
			@Override
			public void onClickCancel() 
			{
				
			}
		});
	}
	

	private void initialization()
	{
		m_btnIgnoreAll = (Button)findViewById(R.id.btn_ignore_all);
	}
	
	/**
	 * A null projection and selection return every column of every stored message, ordered by _id
	 * descending so the highest _id comes first.
	 */
	private Cursor getDataFromDatabase()
	{
		return getContentResolver().query(PushMsgProvider.PUSH_MESSAGE_RUI, 
											null, 
											null, 
											null, 
											"_id DESC");
	}
	
	private void registerHandler()
	{
		m_handler = new Handler()
		{	
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case EVENT_LOAD_DATA_COMPLETE:

					break;

				default:
					break;
				}
			}		
		};
	}
	
	/**
	 * Only the positive button calls back, dismissing the dialog before running cb.onClickOK; the
	 * negative button just closes it, so onClickCancel is not called from here.
	 */
	private void showAlartDialog(String title, String msg, final IDialogCallBack cb)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		{	
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				cb.onClickOK();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.setMessage(msg);
		builder.show();	
	}
	
	private class MyContentObserver extends ContentObserver 
	{
        public MyContentObserver(Handler handler) 
        {
            super(handler);
        }
        
        public void onChange(boolean selfChange) 
        {		
        	super.onChange(selfChange);
        }
    }
}
