/*
 * A node of a group-and-device tree. A group keeps child groups and devices in its two lists, a
 * device carries its mSn, and mLevel, expanded and the choice flags hold display and selection
 * state.
 */
package com.hm.Ipcamera.Data;

import java.util.ArrayList;

public class TreeBean {
	public String mName;
	//for device, mParentId is the id of group, for group, mParentId is the parent group id.
	public int mParentId;
	public int mId;
	//if mCheckedCount exceeds mDeviceSize, it means all the device in this node is checked;
	public int mCheckedCount = 0;
	//the count of the device which belongs to this node.
	public int mDeviceSize;
	public int mTotalDevice;
	public boolean hasChild;
	public boolean hasParent;
	public boolean expanded;
	public boolean isChoice = false;
	public boolean isGroup;
	public boolean isSelected;
	public int mLevel;
	public ArrayList<TreeBean> mChildDeviceList;
	public ArrayList<TreeBean> mChildGroupList;
	
	public String mSn;
}
