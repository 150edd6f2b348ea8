/*
 * Static helpers shared by the app. getToken keeps a 32-character device token in step between
 * private preferences and a file in the ipcLog folder on external storage, which GetSDPath and
 * createAppFolder also locate. The other helpers format dates, map Wi-Fi and mobile connection
 * state to Define.Status codes, and build uppercase hex MD5 digests. No state is kept between
 * calls, and getToken may read and write both stores on every call.
 */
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
	
	/**
	 * Reads the preference copy first and then the file copy, and returns the file value when both
	 * are valid. A store whose token is not valid is rewritten from the other store. If neither is
	 * valid, a fresh token is generated and written to both. I/O errors propagate to the caller.
	 */
	public static String getToken(Context context) throws IOException{
		SharedPreferences tokenSp = context.getSharedPreferences("device_token", Context.MODE_PRIVATE);
		String token = null;
		boolean sp_valid = false;
		boolean sdcard_valid = false;
		
		token = tokenSp.getString("token", null);
		if(token == null){
			sp_valid = false;
		}else{
			if(32 != token.length()){
				//invalied token
				sp_valid = false;
			}else{
				sp_valid = true;
			}
		}
		String sdcardtpath = GetSDPath();
		File f = null;
		if(sdcardtpath == null){
			sdcard_valid = false;
		}else{
			String token_folder = sdcardtpath+"/ipcLog/";
			String token_file = token_folder+"device-token";
			File folder = new File(token_folder);
			f = new File(token_file);
			// If the folder is missing, it and an empty token file are created, so the file copy
			// counts as invalid this time and is filled in further down.
			if(folder.exists()){
				if(f.exists()){
					InputStream in = new FileInputStream(f);
					InputStreamReader inputreader = new InputStreamReader(in, "UTF-8");
					BufferedReader br = new BufferedReader(inputreader);
					// Only the first line is read; an empty file gives null and is treated as
					// invalid.
					String theline = br.readLine();
					br.close();
					if(theline == null){
						sdcard_valid = false;
					}else{
						if(theline.length() != 32){
							//invalied token
							sdcard_valid = false;
						}else{
							sdcard_valid = true;
							// A valid file token replaces the preference one, so the file copy
							// wins when both exist.
							token = theline;
						}
					}
				}
			}else{
				folder.mkdir();
				sdcard_valid = false;
				if(!f.exists()){
					f.createNewFile();
				}
			}
		}
		
		SharedPreferences.Editor edit = context.getSharedPreferences("device_token", Context.MODE_PRIVATE).edit();
		if((sdcard_valid == false) && (sp_valid == false)){
			DeviceUuidFactory duf = new DeviceUuidFactory(context);
			// A UUID string has 36 characters including four dashes, so removing the dashes leaves
			// the 32 that the length checks expect.
			token = duf.getDeviceUuid().toString().replaceAll("-", "");
			edit.putString("token", token);
			edit.commit();
			
			// f is set whenever storage was available, so this creates or overwrites the file
			// copy.
			if(sdcardtpath != null){
				if(f != null){
					FileOutputStream out = new FileOutputStream(f);
					out.write(token.getBytes());
					out.close();
				}
			}
		}else{
			// When both copies are valid, neither branch runs and nothing is written.
			if((sdcard_valid == false) && (sp_valid == true)){
				if(sdcardtpath != null){
					if(f != null){
						FileOutputStream out = new FileOutputStream(f);
						out.write(token.getBytes());
						out.close();
					}
				}
			}else if((sdcard_valid == true) && (sp_valid == false)){
				edit.putString("token", token);
				edit.commit();
			}
		}
		return token;
	}
	
    /**
     * Returns null when storage is not mounted or not writable, and every caller treats null as no
     * storage.
     */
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
    
	/**
	 * Returns false only when no storage path exists; the result does not show whether mkdir
	 * succeeded.
	 */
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
	
	/**
	 * A null date means the current time.
	 */
	public static String getFormatDate(SimpleDateFormat formatter, Date date){
		if(date == null){
			date = new Date();
		}
		return formatter.format(date);
	}
	
	/**
	 * A missing NetworkInfo counts as not connected. For example, Wi-Fi connected and mobile not
	 * gives WIFI_CONNECTED (0), and both connected gives WIFI_MOBILE_CONNECTED (2).
	 */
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
			// If MD5 is unavailable, the stack trace is printed and the initial empty result is
			// returned.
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
	
	/**
	 * Writes each byte as two hex digits, high nibble first, then uppercases the text. The masks
	 * stop a negative byte from sign-extending, so 0xFF gives "FF" and 0x0A gives "0A", and a
	 * 16-byte MD5 digest becomes 32 characters.
	 */
	private static String HexEncode(byte[] toencode){
		StringBuilder sb = new StringBuilder(toencode.length * 2);
		for(byte b : toencode){
			sb.append(Integer.toHexString((b & 0xF0) >>> 4));
			sb.append(Integer.toHexString(b & 0x0F));
		}
		return sb.toString().toUpperCase();
	}
	
}
