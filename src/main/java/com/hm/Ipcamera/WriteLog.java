/*
 * Writes text to one file through a single FileOutputStream: open creates the stream (model true
 * appends, false truncates), write adds a string's bytes in the platform default charset, and
 * close ends it. open must succeed before write or close.
 */
package com.hm.Ipcamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteLog {
	public FileOutputStream fouts;

	public synchronized void open(String path, String filename, boolean model) {
		File logfile = new File(path, filename);
		try {
			fouts = new FileOutputStream(logfile, model);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void write(String content) {
		try {
			fouts.write(content.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void close() {
		try {
			fouts.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
