package com.hm.Ipcamera.Comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.hm.Ipcamera.DeviceUuidFactory;
import com.hm.Ipcamera.Define.Define.Status;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Comm {
	
	private static String tag = "Comm";
	
	public static String getToken(Context context) throws IOException{
		SharedPreferences tokenSp = context.getSharedPreferences("device_token", Context.MODE_PRIVATE);
		String sharepath = null;
		boolean sp_bore = false;
		boolean sdcard_bore = false;
		
		sharepath = tokenSp.getString("token", null);
		if(sharepath == null){
			sp_bore = false;
		}else{
			if(32 != sharepath.length()){
				//invalied token
				sp_bore = false;
			}else{
				sp_bore = true;
			}
		}
		String sdcardtpath = GetSDPath();
		File f = null;
		if(sdcardtpath == null){
			sdcard_bore = false;
		}else{
			String token_folder = sdcardtpath+"/ipcLog/";
			String token_file = token_folder+"device-token";
			File file = new File(token_folder);
			f = new File(token_file);
			if(file.exists()){
				if(f.exists()){
					InputStream in = new FileInputStream(f);
					InputStreamReader inputreader = new InputStreamReader(in, "UTF-8");
					BufferedReader br = new BufferedReader(inputreader);
					String theline = br.readLine();
					br.close();
					if(theline == null){
						sdcard_bore = false;
					}else{
						if(theline.length() != 32){
							//invalied token
							sdcard_bore = false;
						}else{
							sdcard_bore = true;
							sharepath = theline;
						}
					}
				}
			}else{
				file.mkdir();
				sdcard_bore = false;
				if(!f.exists()){
					f.createNewFile();
				}
			}
		}
		
		SharedPreferences.Editor edit = context.getSharedPreferences("device_token", Context.MODE_PRIVATE).edit();
		if((sdcard_bore == false) && (sp_bore == false)){
			DeviceUuidFactory duf = new DeviceUuidFactory(context);
			sharepath = duf.getDeviceUuid().toString().replaceAll("-", "");
			edit.putString("token", sharepath);
			edit.commit();
			
			if(sdcardtpath != null){
				if(f != null){
					FileOutputStream in = new FileOutputStream(f);
					in.write(sharepath.getBytes());
					in.close();
				}
			}
		}else{
			if((sdcard_bore == false) && (sp_bore == true)){
				if(sdcardtpath != null){
					if(f != null){
						FileOutputStream in = new FileOutputStream(f);
						in.write(sharepath.getBytes());
						in.close();
					}
				}
			}else if((sdcard_bore == true) && (sp_bore == false)){
				edit.putString("token", sharepath);
				edit.commit();
			}
		}
		return sharepath;
	}
	
    public static String GetSDPath(){  
        String sdDir = null;  
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在  
        if(sdCardExist){  
        	File sdcarddir = Environment.getExternalStorageDirectory();
        	if(!sdcarddir.canWrite()){
        		return null;
        	}
            sdDir = Environment.getExternalStorageDirectory().getPath();   
        }  
        return sdDir;  
    }
    
	public static boolean createAppFolder(){
		boolean flag = true;
		String path = GetSDPath();
		if(path == null){
			Log.e(tag, "createAppFolder fail. cause by: the sdcard path is null");
			flag = false;
		}else{
			String localfolderpath = path+"/ipcLog";
			File f = new File(localfolderpath);
			if(!f.exists()){
				f.mkdir();
			}
		}
		return flag;
	}
	
	public static String getFormatDate(SimpleDateFormat formatter, Date date){
		if(date == null){
			date = new Date();
		}
		return formatter.format(date);
	}
	
	public static int CheckNetWork(Context context){
		boolean isWifiEnabled=false;
		boolean isMobileEnabled=false;
		
		ConnectivityManager connMgr = (ConnectivityManager)  
		                context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (networkInfo != null) {
	        if (networkInfo.isConnected()) {
	        	isWifiEnabled=true;
	        }else{
	        	isWifiEnabled=false;
	        }
	    }else{
	    	isWifiEnabled=false;
	    }
	    NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
	    if (info != null) {
	        if (info.isConnected()) {
	        	isMobileEnabled=true;
	        }else{
	        	isMobileEnabled=false;
	        }
	    }else{
	    	isMobileEnabled=false;
	    }
	    int status = Status.WIFI_MOBILE_DISCONNECTED;
	    if(isWifiEnabled&&isMobileEnabled){
	    	status = Status.WIFI_MOBILE_CONNECTED;
	    }else if(isWifiEnabled&&(!isMobileEnabled)){
	    	status = Status.WIFI_CONNECTED;
	    }else if((!isWifiEnabled)&&isMobileEnabled){
	    	status = Status.MOBILE_CONNECTED;
	    }else{
	    	status = Status.WIFI_MOBILE_DISCONNECTED;
	    }
		return status;
	}
	
	/*
	 * Return the 32 character string of MD5
	 */
	public static String MD5Encode(byte[]toencode){
		MessageDigest digest = null;
		byte[] resultByte = null;
		String result = "";
		try
		{
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(toencode);
			resultByte = digest.digest();
			result = HexEncode(resultByte);
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	private static String HexEncode(byte[] toencode){
		StringBuilder sb = new StringBuilder(toencode.length * 2);
		for(byte b : toencode){
			sb.append(Integer.toHexString((b & 0xF0) >>> 4));
			sb.append(Integer.toHexString(b & 0x0F));
		}
		return sb.toString().toUpperCase();
	}
	
}
