/*
 * Lets the user edit push-notification settings and save them to the server. onCreate loads the
 * stored config (mCurrtenConfig) to fill the checkboxes and summaries. Edits go into mNewConfig
 * through onPreferenceChange, while the two TimePreference items write their times into a config
 * they fetch for themselves. Save shows a blocking wait dialog and runs mSaveTokenWorker on a new
 * thread, which calls native SaveDeviceToken and posts the result to mHandler. Back on the main
 * thread, mHandler closes the dialog and, if the result is 0, broadcasts the push open/close
 * action and writes the new config to the database.
 */
package com.hm.Ipcamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.hm.Ipcamera.Activity.DevicesTreeActivity;
import com.hm.Ipcamera.Manager.JniManager;
import com.hm.Ipcamera.Manager.Manager;
import com.hm.Ipcamera.Receivers.PSBroadcastReceiver;
import com.hm.huamai110.R;

public class SettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private static final String tag = "SettingActivity";

	private CheckBoxPreference push_setting;
	private CheckBoxPreference recv_all_device_setting;
	private Preference device_setting;
	private Preference about_setting;

	private TimePreference startTimePre;
	private TimePreference endTimePre;

	/**
	 * mCurrtenConfig only feeds the first display. mNewConfig collects the edits and decides which
	 * broadcast is sent after a successful save.
	 */
	private Manager.SettingManager.SettingConfig mCurrtenConfig;
	private Manager.SettingManager.SettingConfig mNewConfig;
	
	/**
	 * Assigned near the end of onCreate. A Save click can only come after onCreate returns, so the
	 * worker exists by then.
	 */
	private Runnable mSaveTokenWorker;
	
	// handler
	private Handler mHandler;
	
	// ui
	private ProgressDialog mProcess = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		// The preference tree must be loaded before the findPreference calls below, or they find
		// nothing.
		addPreferencesFromResource(R.xml.preferencesii);

		// get listview
		ListView listView = this.getListView();
		listView.setItemsCanFocus(true);

		mCurrtenConfig = ((Manager.SettingManager) Manager
				.getManager(Manager.PUSH_SETTING_MANAGER))
				.getCurrentSettingFromDateBase(this);

		mNewConfig = ((Manager.SettingManager) Manager
				.getManager(Manager.PUSH_SETTING_MANAGER)).getNewSettingConfig(true);

		push_setting = (CheckBoxPreference) findPreference(getString(R.string.push_setting_item_key));
		recv_all_device_setting = (CheckBoxPreference) findPreference(getString(R.string.device_setting_recv_all_item_key));
		device_setting = findPreference(getString(R.string.device_setting_item_key));
		about_setting = findPreference(getString(R.string.about_setting_item_key));

		startTimePre = (TimePreference) findPreference(getString(R.string.time_setting_start_item_key));
		endTimePre = (TimePreference) findPreference(getString(R.string.time_setting_end_item_key));

		Button btn_save = (Button) findViewById(R.id.id_save_setting);
		Button btn_cancel = (Button) findViewById(R.id.id_cancle);
		
		btn_save.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWaitDialog();
				
				// A new thread is started for each click, so the native call never blocks the UI
				// thread.
				new Thread(mSaveTokenWorker).start();
			}
		});
		
		btn_cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});

		// 设置Preference不持久化，每次写回数据库
		push_setting.setPersistent(false);
		recv_all_device_setting.setPersistent(false);
		startTimePre.setPersistent(false);
		endTimePre.setPersistent(false);

		push_setting.setOnPreferenceChangeListener(this);
		recv_all_device_setting.setOnPreferenceChangeListener(this);

		device_setting.setOnPreferenceClickListener(this);
		about_setting.setOnPreferenceClickListener(this);

		startTimePre.setOnPreferenceChangeListener(this);
		endTimePre.setOnPreferenceChangeListener(this);

		// set values
		if (mCurrtenConfig.isOpen)
			push_setting.setChecked(true);
		else
			push_setting.setChecked(false);

		// When not receiving from all devices, the summary is "chosen/total"; 3 chosen of 10
		// devices shows "3/10".
		if (mCurrtenConfig.isRecvAll) {
			recv_all_device_setting.setSelectable(true);
			recv_all_device_setting.setChecked(true);
			device_setting.setSummary(R.string.recv_all_device);
		} else {
			recv_all_device_setting.setChecked(false);
			device_setting
					.setSummary(new StringBuilder(
							String.valueOf(mCurrtenConfig.choiceCount))
							.append("/")
							.append(JniManager.getInstance()
									.GetDevicesCount()).toString());
		}

		// %tR formats the millisecond value as a 24-hour HH:MM time in the local zone, such as
		// 08:30.
		startTimePre.setSummary(String.format("%tR", mCurrtenConfig.startTimeValue));
		endTimePre.setSummary(String.format("%tR", mCurrtenConfig.endTimeValue));
		
		mSaveTokenWorker = new Runnable() {
			public void run() {
				
				// The command text comes from SettingManager. The returned code goes to the
				// handler, where 0 counts as success.
				int ret = JniManager.getInstance().SaveDeviceToken(
						((Manager.SettingManager)Manager
						.getManager(Manager.PUSH_SETTING_MANAGER))
						.makeSaveTokenCmd(false));
				
				Message msg = new Message();
				msg.what = EVENT_DIMSS_WAIT_DIALOG;
				msg.arg1 = ret;
				
				mHandler.sendMessage(msg);
			}
		};
		
		// A Handler made with no arguments is bound to the creating thread's looper, here the main
		// thread, so handleMessage may touch dialogs and toasts.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == EVENT_SHOW_WAIT_DIALOG) {
					showWaitDialog();
				} else if (msg.what == EVENT_DIMSS_WAIT_DIALOG) {
					if(mProcess != null || mProcess.isShowing())
						mProcess.dismiss();
					
					// Only success broadcasts and writes the database. On failure, the stored
					// config and the push service stay as they were.
					if (msg.arg1 == 0) {
						Intent intent = new Intent();
						// The action follows mNewConfig.isOpen, the value the user just chose, not
						// the loaded one.
						if (mNewConfig.isOpen)
							intent.setAction(PSBroadcastReceiver.ACTION_OPEN_PUSHSERVICE);
						else
							intent.setAction(PSBroadcastReceiver.ACTION_CLOSE_PUSHSERVICE);
						SettingActivity.this.sendBroadcast(intent);
						// 正常更新
						((Manager.SettingManager) Manager
								.getManager(Manager.PUSH_SETTING_MANAGER))
								.setNewSettingConfigToDatabase(SettingActivity.this);
						
						Toast.makeText(SettingActivity.this, "保存设置成功！", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(SettingActivity.this, "保存设置失败！", Toast.LENGTH_LONG).show();
					}
				}
			}
		};
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.d(tag, "onPreferenceClick & key:" + preference.getKey());
		
		if (preference == device_setting) {
			Intent intent = new Intent(SettingActivity.this,
					DevicesTreeActivity.class);
			// The request code is 0, and onActivityResult looks only at the result code.
			SettingActivity.this.startActivityForResult(intent, 0);
			return false;
		} else if (preference == about_setting) {
			AlertDialog.Builder normalDia = new AlertDialog.Builder(
					SettingActivity.this);
			normalDia.setIcon(R.drawable.icon);
			normalDia.setTitle(R.string.about_setting_item);
			normalDia.setMessage(R.string.app_version);
			normalDia.setPositiveButton(R.string.STR_OK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 按钮事件
							dialog.cancel();
						}
					});
			normalDia.create().show();
			
			return false;
		}

		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.d(tag, "onPreferenceChange & key:" + preference.getKey());
		if (preference == push_setting) {
			// A CheckBoxPreference hands over its new value as a Boolean, so the cast holds for
			// both checkbox branches.
			mNewConfig.isOpen = (Boolean) newValue;
		} else if (preference == recv_all_device_setting) {
			mNewConfig.isRecvAll = (Boolean) newValue;

			if ((Boolean) newValue) {
				device_setting.setSummary(R.string.recv_all_device);
			} else {
				device_setting
						.setSummary(new StringBuilder(
								String.valueOf(mNewConfig.choiceCount)).append(
								"/").append(
								JniManager.getInstance().GetDevicesCount())
								.toString());
			}
		} else if (preference == startTimePre) {
			// TimePreference has already written the time into its config before calling the
			// listener, so only the summary changes here.
			startTimePre.setSummary(String.format("%tR", newValue));
		} else if (preference == endTimePre) {
			endTimePre.setSummary(String.format("%tR", newValue));
		}

		// Returning true lets every change stand. The checkboxes then show the new state even
		// though nothing is saved until Save succeeds.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "onActivityResult");
		// Only RESULT_OK refreshes the summary, using mNewConfig.choiceCount as it stands when the
		// device tree screen returns. Any other result keeps the old text.
		switch (resultCode) {
		case RESULT_OK:
			device_setting.setSummary(new StringBuilder(String.valueOf(mNewConfig.choiceCount))
					.append("/").append(JniManager.getInstance().GetDevicesCount())
					.toString());
			break;
		}
	}

	private void showWaitDialog() {
		mProcess = ProgressDialog.show(
				SettingActivity.this,
	            null, 
	            "正在保存设置到服务平台，此过程最长需要等待30秒...", 
	            true);
		// Not cancelable, so Back cannot close it while the save thread runs; mHandler closes it
		// when the result arrives.
		mProcess.setCancelable(false);
	}

	@Override
	public void onResume() {
		Log.d(tag, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The wait dialog goes with its screen; a save still running reports to mHandler.
		if (mProcess != null && mProcess.isShowing())
			mProcess.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Message.what codes passed from the save worker to mHandler.
	 */
	private static final int EVENT_SHOW_WAIT_DIALOG = 1;
	private static final int EVENT_DIMSS_WAIT_DIALOG = 2;
}
