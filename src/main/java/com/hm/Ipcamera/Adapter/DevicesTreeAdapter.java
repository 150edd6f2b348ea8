/*
 * Feeds DeviceBean rows to the device selection list, building each row in code from an icon, the
 * device name and a check icon that shows only for chosen devices. The constructor pre-marks
 * devices whose sn appears in the push setting config's comma-separated sn and writes the number
 * of matches into that config's choiceCount. The caller's list is kept by reference, so flags
 * changed elsewhere appear after notifyDataSetChanged.
 */
package com.hm.Ipcamera.Adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hm.Ipcamera.Data.DataManager;
import com.hm.Ipcamera.Manager.Manager;
import com.hm.huamai110.R;

import java.util.ArrayList;

public class DevicesTreeAdapter extends BaseAdapter
{
	private ArrayList<DataManager.DeviceBean> deviceList;
	private Context 						context;
	private int 							correctChoiceCount = 0;
	private String[]						sns;
	private LinearLayout.LayoutParams 		lp;

	public DevicesTreeAdapter(Context context, ArrayList<DataManager.DeviceBean> depList) 
	{
		this.context = context;
		deviceList = depList;
		
		// For example, sn "A,C" splits to ["A","C"]; devices with sn A and C get b_choiced true
		// and correctChoiceCount becomes 2.
		sns = ((Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER)).getNewSettingConfig(false).sn.split(",");
		
		int isize = deviceList.size();
		int jsize = sns.length;
		DataManager.DeviceBean device;
		
		if(sns.length > 0)
		{
			for(int i = 0; i<isize; i++)
			{
				device = deviceList.get(i);
				for(int j=0; j<jsize; j++)
				{
					if(device.sn.equals(sns[j]))
					{
						device.b_choiced = true;
						correctChoiceCount++;
					}
				}
			}
		}
		((Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER)).getNewSettingConfig(false).choiceCount = correctChoiceCount;
		
		// Weight 1 lets the name take the row's spare width, which pushes the check icon to the
		// right end.
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
	}

	public int getCount() 
	{
		return deviceList.size();
	}

	public Object getItem(int position) 
	{
		return deviceList.get(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		DataManager.DeviceBean dev = deviceList.get(position);

		// A row is built once and its ViewHolder kept in the tag, so a recycled row only needs its
		// name and check state rebound.
		if (convertView == null) 
		{
			convertView = new LinearLayout(context);
			((LinearLayout) convertView).setGravity(Gravity.CENTER_VERTICAL);
			// setPadding takes pixels, unlike the dip text size set on the name.
			convertView.setPadding(0, 5, 10, 5);

			holder = new ViewHolder();
			addHolder(convertView, holder);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(dev.name);	
		if (dev.b_choiced)
			holder.checkIcon.setVisibility(View.VISIBLE);
		else
			holder.checkIcon.setVisibility(View.GONE);
			

		return convertView;
	}

	private void addHolder(View view, ViewHolder holder) 
	{
		((ViewGroup) view).addView(holder.icon);
		((ViewGroup) view).addView(holder.name);
		((ViewGroup) view).addView(holder.checkIcon);
	}

	class ViewHolder 
	{
		ImageView icon;
		TextView name;
		ImageView checkIcon;

		public ViewHolder() 
		{
			icon = new ImageView(context);
			name = new TextView(context);
			checkIcon = new ImageView(context);
			
			name.setLayoutParams(lp);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			icon.setBackgroundResource(R.drawable.device);
			checkIcon.setBackgroundResource(R.drawable.choice);
			// Id 100 lets DevicesTreeActivity find this icon in a tapped row and toggle it
			// directly.
			checkIcon.setId(100);
		}
	}
}
