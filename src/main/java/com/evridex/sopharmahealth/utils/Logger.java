/*
 * Appends timestamped, dash-framed text entries to a file on external storage. getInstance lazily
 * creates a shared instance that writes Logger.txt in a DebugLogs folder. The constructor fixes
 * the target directory. Each write call creates the directory and file if needed and then appends
 * one entry.
 */
package com.evridex.sopharmahealth.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

	private static Logger mInstance;

	private String mDirectory;
	/**
	 * Static, so building any Logger overwrites the file name and directory used by every
	 * instance.
	 */
	private static String mFilename;
	private static String mStorageDir;

	public Logger(String dir, String filename){
		mDirectory = dir;
		mFilename = filename;

		// With a null directory, the file goes straight into the external storage root.
		if (mDirectory != null) {
			mStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mDirectory;
		} else {
			mStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}

	public static Logger getInstance() {
		if (mInstance == null) {
			mInstance = new Logger ("DebugLogs", "Logger.txt");
		}
		return mInstance;
	}

	public void init() {
		// Replaces the shared instance with a new one built from this instance's directory and the
		// current static file name.
		mInstance = new Logger(mDirectory, mFilename);
	}

	public void write(String logText) {
		File dir = new File(mStorageDir);
		// mkdir creates only the last path level, and its result is ignored; a failure shows up
		// later as an IOException.
		dir.mkdir();

		File logFile = new File(dir, mFilename);

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss",
				Locale.getDefault());
		String dateNow = formatter.format(new Date());

		try {
			// Append mode adds to the end of the file instead of truncating it, and
			// try-with-resources flushes and closes the writer on every path.
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
				buf.append("----------------------------------------------");
				buf.newLine();
				buf.append(dateNow);
				buf.newLine();
				buf.append(logText);
				buf.newLine();
				buf.append("----------------------------------------------");
				buf.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
