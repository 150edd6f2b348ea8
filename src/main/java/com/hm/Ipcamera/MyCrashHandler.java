/*
 * Init installs the singleton as the default handler and keeps the handler it replaced. It only
 * needs to run once, early, before any crash it should catch. On a crash, uncaughtException logs
 * the trace, saves it through WriteLog when Comm.GetSDPath gives a path, and then passes the
 * exception to the kept handler.
 */
package com.hm.Ipcamera;

import android.content.Context;
import android.util.Log;

import com.hm.Ipcamera.Comm.Comm;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

/**
 * Default uncaught-exception handler: writes the stack trace to a crash log in the SD card's
 * ipcLog folder (named as CActiveMessage.onNativeCrashed names its crash logs), then hands the
 * exception on to the handler that was there before.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String tag = "MyCrashHandler";
	private static final String MYLOG_DIR = "/ipcLog/";

	private static MyCrashHandler m_instance = null;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private MyCrashHandler() {
	}

	/**
	 * Being synchronized makes two threads racing on the first call still share one instance, and
	 * Init's check for that instance depends on there being only one.
	 */
	public static synchronized MyCrashHandler getInstance() {
		if (m_instance == null) {
			m_instance = new MyCrashHandler();
		}
		return m_instance;
	}

	public void Init(Context context) {
		// A second Init keeps the handler found by the first, so the chain never points at itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(tag, "uncaught exception in " + thread.getName(), ex);
		saveCrashLog(ex);
		// This is null when there was no default handler at Init, or when Init never ran; then
		// nothing more is done here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashLog(Throwable ex) {
		String SDPath = Comm.GetSDPath();
		if (SDPath == null) {
			return;
		}
		File dir = new File(SDPath + MYLOG_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}
		StringWriter trace = new StringWriter();
		// The whole trace, including causes, is turned into one string for a single write.
		ex.printStackTrace(new PrintWriter(trace));

		WriteLog log = new WriteLog();
		log.open(dir.getPath(), "ipc.crashlog-"
				+ Comm.getFormatDate(new SimpleDateFormat("yyyyMMdd-HHmmss"), null) + ".txt", false);
		// A null fouts is taken to mean the open failed, and then nothing is written.
		if (log.fouts != null) {
			log.write(trace.toString());
			log.close();
		}
	}
}
