/*
 * Holds the push-notification settings for the current user and turns them into storage rows and a
 * SOAP request. getManager hands out one shared SettingManager, which keeps two SettingConfig
 * objects: the current one, loaded from the database, and a new one that callers edit.
 * getNewSettingConfig(true) copies current into new before editing. setNewSettingConfigToDatabase
 * then stores the edited copy, and makeSaveTokenCmd builds the raw HTTP POST that sends either
 * copy to the token server. Database calls each open and close the shared DBHelper themselves.
 */
package com.hm.Ipcamera.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.hm.Ipcamera.Comm.Comm;
import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Manager {
	
	public static final int PUSH_SETTING_MANAGER = 1;
	private static SettingManager mSettingManager = null;
	
	/**
	 * Returns the shared SettingManager for PUSH_SETTING_MANAGER, creating it on first use, and
	 * null for any other code, so callers cast the result.
	 */
	public static Object getManager(int mManager)
	{
		Object object = null;
		
		switch (mManager) {
		case PUSH_SETTING_MANAGER:
			if(mSettingManager == null)
				mSettingManager = new SettingManager();
			object = mSettingManager;
			break;

		default:
			break;
		}
		return object;
	}
	
	public static class SettingManager
	{
		/**
		 * Mirrors the stored settings, and is overwritten in place by
		 * getCurrentSettingFromDateBase.
		 */
		private SettingConfig mCurrentSettingConfig = null;
		/**
		 * Edited copy, and the only config that setNewSettingConfigToDatabase writes.
		 */
		private SettingConfig mNewSettingConfig = null;
		
		/**
		 * Both configs start reset, so userName is taken from DataManager at the moment the
		 * manager is first built.
		 */
		private SettingManager()
		{
			if(mCurrentSettingConfig == null)
			{
				mCurrentSettingConfig = new SettingConfig();
				mCurrentSettingConfig.resetConfig();
			}
			
			if(mNewSettingConfig == null)
			{
				mNewSettingConfig = new SettingConfig();
				mNewSettingConfig.resetConfig();
			}
		}
		
		//about setting config
		public class SettingConfig
		{
			public boolean isOpen;					//默认为不开启，false
			public boolean isRecvAll;				//默认为全部接收，true
			public int choiceCount;					//默认为0个
			public long startTimeValue;				//默认为0:00
			public long endTimeValue;				//默认为23:59
			public String timestamp;				//时间戳，默认为 201211261423
			public String userName;
			public String key;
			public String sn;
			private SettingConfig()
			{
			}
			/**
			 * Date(113, 1, 1, ...) counts the year from 1900 and the month from zero, so start is
			 * 2013-02-01 00:00 and end is 23:59 that day, both in the local time zone, stored as
			 * epoch millis.
			 */
			public void resetConfig()
			{
				isOpen = false;
				isRecvAll = true;
				choiceCount = 0;
				startTimeValue = new Date(113, 1, 1, 0, 0, 0).getTime();
				endTimeValue = new Date(113, 1, 1, 23, 59, 0).getTime();
				timestamp = "201211261423";
				userName = DataManager.getInstance().mCurrentUsername;
				key = "";
				sn = "";
			}
			/**
			 * Copies every field except key, so the target keeps its own key.
			 */
			public void clone(SettingConfig object)
			{
				this.isOpen = object.isOpen;
				this.isRecvAll = object.isRecvAll;
				this.choiceCount = object.choiceCount;
				this.startTimeValue = object.startTimeValue;
				this.endTimeValue = object.endTimeValue;
				this.timestamp = object.timestamp;
				this.userName = object.userName;
				this.sn = object.sn;
			}
		}
		
		public SettingConfig getCurrentSettingConfig() {
			return mCurrentSettingConfig;
		}

		/**
		 * Always returns the same object, so a caller's edits change the stored new config
		 * directly; passing true first discards those edits in favour of the current values.
		 */
		public SettingConfig getNewSettingConfig(boolean isCloneCurrent) {
			if(isCloneCurrent == true)
			{
				mNewSettingConfig.clone(mCurrentSettingConfig);
			}
			return mNewSettingConfig;
		}

		// 转义XML特殊字符
		private static String escapeXml(String value) {
			return String.valueOf(value).replace("&", "&amp;")
					.replace("<", "&lt;").replace(">", "&gt;");
		}

		/**
		 * Builds the complete HTTP request text, headers and SOAP body, from the current config
		 * when the flag is true and otherwise from the new one.
		 */
		public String makeSaveTokenCmd(boolean isCurrentConfig) {
			StringBuilder request = new StringBuilder();
			StringBuilder body = new StringBuilder();
			
			SettingConfig localCofig = mNewSettingConfig;
			if(isCurrentConfig == true)
			{
				localCofig = mCurrentSettingConfig;	
			}
			
			body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
			body
					.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n");
			body.append("<soap:Body>\r\n");
			body
					.append("<SaveDeviceToken xmlns=\"http://Provider.huamaitel.com/\">\r\n");
			body.append("<deviceType>1</deviceType>\r\n");
			body.append("<username>"
					+ escapeXml(localCofig.userName) + "</username>\r\n");
			body.append("<deviceToken>"
					+ DataManager.getInstance().mToken + "</deviceToken>\r\n");

			body.append("<forall>");
			if (localCofig.isRecvAll) {
				body.append("1");
			} else {
				body.append("0");
			}
			body.append("</forall>\r\n");
			body.append("<status>");
			if (localCofig.isOpen) {
				body.append("1");
			} else {
				body.append("0");
			}
			body.append("</status>\r\n");
			
			// Sends the fixed literal, not the config's timestamp field; the same literal goes
			// into the key hash below.
			body.append("<timestamp>"
					+ "201211261423" + "</timestamp>\r\n");
			
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			body.append("<starttime>");
			body.append(Comm.getFormatDate(mSimpleDateFormat, new Date(localCofig.startTimeValue)));
			body.append("</starttime>\r\n");
			body.append("<endtime>");
			body.append(Comm.getFormatDate(mSimpleDateFormat, new Date(localCofig.endTimeValue)));
			body.append("</endtime>\r\n");
			// Receiving from all devices sends an empty sn element; otherwise the stored sn string
			// is sent.
			if (localCofig.isRecvAll) {
				body.append("<sn/>\r\n");
			} else {
				body.append("<sn>");
				body.append(escapeXml(localCofig.sn));
				body.append("</sn>\r\n");
			}
			
			// The hash input joins the raw user name, the token, the status flag, then the forall
			// flag, the fixed timestamp and a fixed suffix; the flags use the same 1/0 values
			// written into the body.
			String md5Str = localCofig.userName
					+ DataManager.getInstance().mToken
					+ (localCofig.isOpen ? "1" : "0")
					+ (localCofig.isRecvAll ? "1" : "0")
					+ "201211261423"
					+ "huamai";
			String	mKey = Comm.MD5Encode(md5Str.getBytes());
			body.append("<key>"
					+ mKey + "</key>\r\n");
			body
					.append("</SaveDeviceToken>\r\n</soap:Body>\r\n</soap:Envelope>\r\n");

			request.append("POST /TokenService.asmx HTTP/1.1\r\n");
			// Host comes from the native library at request time.
			request.append("Host: " + JniManager.getInstance().GetTokenServer() + "\r\n");
			request.append("Content-Type: text/xml; charset=utf-8\r\n");
			// Counts encoded bytes rather than characters, in the platform default charset (UTF-8
			// on Android), so a non-ASCII user name still yields the right length.
			request.append("Content-Length: " + body.toString().getBytes().length+ "\r\n");
			request.append("SOAPAction: \"http://Provider.huamaitel.com/SaveDeviceToken\"\r\n\r\n");
			request.append(body);

			return request.toString();
		}
		
		/**
		 * Fills the current config only when exactly one row matches the user; zero rows, several
		 * rows or a null cursor reset it to defaults instead. Returns the same shared object.
		 */
		public SettingConfig getCurrentSettingFromDateBase(Context context)
		{
			DBHelper.getInstance(context).open(true);
			Cursor cursor = DBHelper.getInstance(context).queryByName("push_setting_table",
					DataManager.getInstance().mCurrentUsername);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				mCurrentSettingConfig.userName = DataManager.getInstance().mCurrentUsername;
				mCurrentSettingConfig.isOpen = cursor.getInt(cursor.getColumnIndex("isopen")) == 1;
				mCurrentSettingConfig.isRecvAll = cursor.getInt(cursor.getColumnIndex("isforall")) == 1;
				mCurrentSettingConfig.sn = cursor.getString(cursor.getColumnIndex("sn"));
				mCurrentSettingConfig.startTimeValue = cursor.getLong(cursor.getColumnIndex("starttime"));
				mCurrentSettingConfig.endTimeValue = cursor.getLong(cursor.getColumnIndex("endtime"));
				mCurrentSettingConfig.choiceCount = cursor.getInt(cursor.getColumnIndex("choice"));

			} else {
				mCurrentSettingConfig.resetConfig();
			}
			if (cursor != null) {
				cursor.close();
			}
			DBHelper.getInstance(context).close();
			return mCurrentSettingConfig;
		}
		
		/**
		 * Reads only the first matching row; no row or a null cursor gives false.
		 */
		public boolean getPushStateByName(Context context,String username)
		{
			boolean isOpen = false;
			DBHelper mDBHelper = DBHelper.getInstance(context);
			mDBHelper.open(true);
			Cursor cursor = mDBHelper.queryByName(
					"push_setting_table", username);
			if (cursor != null) {
				if(cursor.moveToFirst())
				{
					isOpen = (cursor.getInt(cursor.getColumnIndex("isopen")) == 1);
				}
				cursor.close();
			}
			mDBHelper.close();
			return isOpen;
		}
		
		/**
		 * Writes the new config as an insert or an update keyed on username, then trims the table
		 * to the five most recently saved rows.
		 */
		public void setNewSettingConfigToDatabase(Context context)
		{
			ContentValues cv = new ContentValues();

			cv.put("username",mNewSettingConfig.userName);
			// The boolean flags are stored as SQLite integers 1/0, which is why the readers
			// compare getInt(...) with 1.
			cv.put("isopen",mNewSettingConfig.isOpen);
			cv.put("isforall",mNewSettingConfig.isRecvAll);
			cv.put("sn",mNewSettingConfig.sn);
			cv.put("starttime",mNewSettingConfig.startTimeValue);
			cv.put("endtime",mNewSettingConfig.endTimeValue);
			cv.put("choice",mNewSettingConfig.choiceCount);
			cv.put("savetime",System.currentTimeMillis());
			// 存入数据库
			DBHelper mDBHelper = DBHelper.getInstance(context);
			mDBHelper.open(false);
			Cursor cursor = mDBHelper.queryByName("push_setting_table",
					mNewSettingConfig.userName);
			// When the query returns null, nothing is written, though the trimming step still
			// runs.
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					mDBHelper.updateByName("push_setting_table", cv,mNewSettingConfig.userName);
				} else {
					mDBHelper.insert("push_setting_table", cv);
				}
				cursor.close();
			}
			
			
			cursor = mDBHelper.queryAllBySaveTimeDESC("push_setting_table");
			if (cursor != null) {
				// 只保留最新的5条记录，删除其余记录
				if (cursor.getCount() > 5) {
					// Rows are sorted newest first, so positions 5 and up are the oldest; with 7
					// rows, i = 0 and 1 delete the users at positions 5 and 6.
					for (int i = 0; i < cursor.getCount() - 5; i++) {
						cursor.moveToPosition(i + 5);
						mDBHelper.deleteByName("push_setting_table",cursor.getString(cursor
										.getColumnIndex("username")));
					}
				}
				cursor.close();
			}
			mDBHelper.close();
		}
	}
}
