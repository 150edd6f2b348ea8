/*
 * Shows the device list as a checkable list and records which devices the user picked in the push
 * setting config. Taps and the two menu actions flip each DeviceBean's b_choiced flag and move the
 * config's choiceCount along with it, while the adapter draws check icons from those flags.
 * Pressing Back joins the serial numbers of the chosen devices into the config's sn and finishes
 * with RESULT_OK.
 */
package com.hm.Ipcamera.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hm.Ipcamera.Adapter.DevicesTreeAdapter;
import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Manager.JniManager;
import com.hm.Ipcamera.Manager.Manager;
import com.hm.huamai110.R;

import java.util.ArrayList;

public class DevicesTreeActivity extends BaseActivity
{    
    private ListView 							treeListView;
    private DevicesTreeAdapter					adapter;
    private ArrayList<DataManager.DeviceBean> 	deviceList;
    private Manager.SettingManager.SettingConfig	localNewConfig;
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tree_view);
        
        // The DevicesTreeAdapter constructor also calls getNewSettingConfig(false), pre-marks
        // devices from its sn and resets choiceCount.
        localNewConfig = ((Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER)).getNewSettingConfig(false);
        
        treeListView = (ListView) findViewById(R.id.id_tree_list);          
        deviceList = new ArrayList<DataManager.DeviceBean>();
        // Fills deviceList in place; the adapter keeps this same list, so flag changes made here
        // show on the next redraw.
        JniManager.getInstance().GetDevicesList(deviceList);
        
        adapter = new DevicesTreeAdapter(this, deviceList);
        treeListView.setAdapter(adapter);          
        treeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {	        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				DataManager.DeviceBean device = (DataManager.DeviceBean)parent.getItemAtPosition(position);
				if(device.b_choiced)
				{
					localNewConfig.choiceCount--;
					device.b_choiced = false;
					// Id 100 is the check icon that DevicesTreeAdapter's ViewHolder creates, so
					// only this row's icon changes and the list is not redrawn.
					view.findViewById(100).setVisibility(View.GONE);
				}
				else
				{
					localNewConfig.choiceCount++;
					device.b_choiced = true;
					view.findViewById(100).setVisibility(View.VISIBLE);
				}				
			}	
		});
 	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.choice_device_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean b_options=false;
		int itemAmount = deviceList.size();
		
		switch (item.getItemId())
		{
		case R.id.item_choice_all:
			for(int i=0; i<itemAmount; i++)
				deviceList.get(i).b_choiced = true;
			
			// Every device is now chosen, so the count equals the list size: 5 devices give
			// choiceCount 5.
			localNewConfig.choiceCount = itemAmount;
			adapter.notifyDataSetChanged();
			b_options = true;
			break;
			
		case R.id.item_inverse:
			DataManager.DeviceBean device;
			// Each device moves the count one step, so with 2 of 5 chosen, two decrements and
			// three increments take choiceCount from 2 to 3.
			for(int i=0; i<itemAmount; i++)
			{
				device = deviceList.get(i);
				if(device.b_choiced)
				{
					device.b_choiced = false;
					localNewConfig.choiceCount--;
				}
				else
				{
					device.b_choiced = true;
					localNewConfig.choiceCount++;
				}
			}
			adapter.notifyDataSetChanged();
			b_options = true;
			break;
		default:
			break;
		}
		
		return b_options;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			boolean b_first = true;
			int snLen = deviceList.size();
			// Rebuilt from scratch, and b_first keeps a comma off the front: chosen devices with
			// sn "A" and "C" give "A,C", and no choice leaves it empty.
			localNewConfig.sn = "";
			for(int i=0; i<snLen; i++)
			{
				DataManager.DeviceBean device = deviceList.get(i);
				if(device.b_choiced)
				{
					if(b_first)
					{
						b_first = false;
						localNewConfig.sn += device.sn;
					}
					else
						localNewConfig.sn += ","+device.sn;
				}
			}
			
			Intent intent = new Intent();
			// The result intent carries no extras; the selection is held in the config's sn and
			// choiceCount.
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
