/*
 * Edits one time of day in a dialog with a 24-hour TimePicker and keeps it as a millisecond value
 * in the push-setting config from SettingManager. When the dialog binds, the key decides whether
 * this item is the start or the end time and loads that value into the picker. When it closes with
 * OK, the chosen hour and minute become a Date on a fixed day, which is written back to the
 * matching field and passed to callChangeListener, reaching SettingActivity.onPreferenceChange.
 * Nothing is stored in SharedPreferences: onGetDefaultValue returns null and onSetInitialValue
 * does nothing.
 */
package com.hm.Ipcamera;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import com.hm.Ipcamera.Manager.Manager;
import com.hm.huamai110.R;

import java.util.Date;

public class TimePreference extends DialogPreference {	
	
	  private Manager.SettingManager.SettingConfig localNewConfig;
	  private TimePicker mPicker;
	  private long mValue;
	  
	  /**
	   * Set in onBindDialogView and read in onDialogClosed, so the dialog must be bound before it
	   * closes.
	   */
	  private boolean isStartTime;
	  
	  public TimePreference(Context context, AttributeSet attrs) { 
		  super(context, attrs); 
		  setDialogLayoutResource(R.layout.time_preference);
		  
		  localNewConfig = ((Manager.SettingManager) 
				  Manager.getManager(Manager.PUSH_SETTING_MANAGER))
				  .getNewSettingConfig(false);
		  
		  Log.d("tag", "TimePreference create");
	  } 
	      
	  @Override 
	  protected void onBindDialogView(View view) { 
	      super.onBindDialogView(view); 
	      mPicker = (TimePicker)view.findViewById(R.id.id_time_setting); 
	      if (mPicker != null)  
	      {  
	          if(getKey().equals(getContext().getString(R.string.time_setting_start_item_key))) {
	        	  isStartTime = true;
	        	  mValue = localNewConfig.startTimeValue;
	          } else {
	        	  isStartTime = false;
	        	  mValue = localNewConfig.endTimeValue;
	          }
	          
	          mPicker.setIs24HourView(true); 
	          
	          // Date reads hour and minute in the local time zone, the same zone the Date
	          // constructor in onDialogClosed uses.
	          Date d = new Date(mValue);
	          mPicker.setCurrentHour(d.getHours()); 
	          mPicker.setCurrentMinute(d.getMinutes()); 
	          
	          Log.d("tag", "onBindDialogView: " + String.format("%tR", mValue));
	      } 
	  } 
 
	  @Override 
	  protected void onDialogClosed(boolean positiveResult) { 
	      super.onDialogClosed(positiveResult); 
	      if (positiveResult) { 
	          mPicker.clearFocus(); 
	          // Every value shares the same calendar day, so only the hour and minute differ;
	          // picking 8:30 gives a value that %tR shows as 08:30.
	          Date d = new Date(113, 1, 1, mPicker.getCurrentHour(), mPicker 
	                  .getCurrentMinute(), 0); 
	          mValue = d.getTime();
	          
	          if(isStartTime)
	        	  localNewConfig.startTimeValue = mValue;
	          else
	        	  localNewConfig.endTimeValue = mValue;
	          
	          // The config field has already changed by this point, so a listener that returns
	          // false does not undo it.
	          callChangeListener(mValue); 
	      }
	      Log.d("tag","onDialogClosed");
	  } 
 
	  @Override 
	  protected Object onGetDefaultValue(TypedArray a, int index) { 
		  Log.d("tag","onGetDefaultValue");
	      return null; 
	  } 
	      
	  @Override 
	  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		  Log.d("tag","onSetInitialValue");
	  } 
}
