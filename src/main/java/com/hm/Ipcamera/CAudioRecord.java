/*
 * Captures microphone audio on its own thread. Init builds an 8000 Hz mono 16-bit AudioRecord with
 * four times the minimum buffer. run reads 160-sample frames and hands each one to native
 * AudioEncodeAndSend until Stop clears the flag, then stops and releases the recorder. An
 * exception ends the loop and releases the recorder if it still exists.
 */
package com.hm.Ipcamera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class CAudioRecord extends Thread {
	protected AudioRecord in_rec;
	protected int in_buf_size;
	protected volatile boolean keep_running;
	protected short[] in_bytes;
	long et;
	
	public void Init()
	{
		Log.e("Audio","Record Init!!!");
				
		in_buf_size = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		Log.e("MinSize","MinSize:"+in_buf_size);
		
		if(in_buf_size > 0)
		{
		in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, in_buf_size*4);
		in_bytes = new short[160];
		// Set only when the recorder was created; if it wasn't, the flag stays false and the read
		// loop is never entered.
		keep_running = true;
		}
	}
	
	public void run() {
				
		try
		{
		    if(in_rec != null)
			{
		    in_rec.startRecording();
			}

			while (keep_running) {
				int r = in_rec.read(in_bytes, 0, 160);
				if (r > 0) 
				{
					// Passes the fixed length 160, whatever count the read returned.
					AudioEncodeAndSend(in_bytes,160);  
                    this.sleep(0);
				}
			}	

			in_rec.stop();
			in_rec.release();
			in_rec = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if (in_rec != null)
				in_rec.release();
		}
		
		Log.e("Thread","RecordThread  over!");
	}

	public void Stop() {
		Log.e("Audio","Stop record! ");
		keep_running = false;
	}
	
	// JNI functions
	public native void SetAudioData(short[] data_buff,int buff_len);
	public native void AudioEncodeAndSend(short[] data_buff,int buff_len);		

    static {  
        System.loadLibrary("ipcamera");  
    }
}
