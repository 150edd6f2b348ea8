/*
 * Plays audio that it pulls from native code. Init must run before start: it builds an 8000 Hz
 * mono 16-bit streaming AudioTrack at the platform's minimum buffer size. The thread then copies
 * 160-sample frames from GetAudioData to the track until Stop clears the flag, and then stops and
 * releases the track. If the minimum size is not positive, no track is made and run returns at
 * once.
 */
package com.hm.Ipcamera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class CAudioPlay extends Thread   
{
	protected AudioTrack out_trk;	
	protected short[] out_bytes;
	protected int out_buf_size;			
	/**
	 * Volatile because Stop writes it from another thread while the run loop reads it.
	 */
	protected volatile boolean keep_running;

	public void Init()
	{
		Log.e("Audio","Play Init!!!");
		keep_running = true;
		
		out_buf_size = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		Log.e("size","Play min buf size:"+out_buf_size);

		if(out_buf_size > 0)
		{
		out_trk = new AudioTrack(AudioManager.STREAM_MUSIC,8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,out_buf_size,
				AudioTrack.MODE_STREAM);	

		// 160 samples at 8000 Hz is one 20 ms frame.
		out_bytes = new short[160];
		}
	}

	public void run() 
	{  		
        if(out_trk != null)
        {
			out_trk.play();

			while (keep_running)
			{
				try 
				{				
					// When no frame is ready, it yields with sleep(0) and polls again instead of
					// writing.
					if(GetAudioData(out_bytes,160) == false)
					{
						this.sleep(0);
						continue;
					}				
	                out_trk.write(out_bytes, 0, out_bytes.length); 								
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			out_trk.stop();	
			out_trk.release();
			out_trk = null;
		}
	}

	public void Stop()
	{
		Log.e("Audio","Stop play!");
		keep_running = false;
	}
	
	// JNI functions
	public native boolean GetAudioData(short[] data_buff,int buff_len);
	
		
	static {  
        System.loadLibrary("ipcamera");  
    }
}
