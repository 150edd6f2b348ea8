/*
 * Names the SQLite tables and columns used by DBHelper's create statements.
 */
package com.hm.Ipcamera.Database;

import android.provider.BaseColumns;

public final class DBDefine {
	public DBDefine(){
		
	}
	
	public static final class Table{
		public static final String USERINFO_TABLE_NAME = "userinfo_table";
		public static final String PUSH_NOTIFICATION_TABLE_NAME = "push_notification_table";
		public static final String PUSH_SETTING_TABLE_NAME = "push_setting_table";
	}
	
	/**
	 * Implementing BaseColumns adds _ID, which is "_id", the integer primary key in each table
	 * DBHelper creates. USERNAME is the column the helper's by-name calls match on.
	 */
	public static final class Field implements BaseColumns{
		//userinfo table field
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String ISSAVED = "issaved";
        public static final String SAVETIME = "savetime";
        //push table field
        public static final String MESSAGE = "message";
        public static final String TIME = "time";
        public static final String IS_OPEN = "isopen";
        public static final String IS_FOR_ALL = "isforall";
        public static final String SN = "sn";
        public static final String CHANNEL = "channel";
        /**
         * Stored as LONG columns next to SAVETIME, which queryAllBySaveTimeDESC sorts on, newest
         * first.
         */
        public static final String START_TIME = "starttime";
        public static final String END_TIME = "endtime";
        public static final String CHOICE = "choice";
	}
}
