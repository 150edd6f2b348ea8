package com.hm.Ipcamera;

/**
 * One entry posted to an activity's list handler.
 */
public class CListMessageDef 
{
	public final static int TYPE_GROUP	=	0x00;//房间
	public final static int TYPE_DVS		=	0x01;//DVS
	public final static int TYPE_DEVICE		=	0x02;//设备（摄像机）
	
	public int m_type;//类型 TYPE_GROUP TYPE_DVS TYPE_DEVICE
	public String m_title;//标题
	public String m_text;//内容
	public int m_channel;//通道号数
	public int IsOnline;//是否在线
}
