package com.teltario.linkrim.pclink;

import android.content.Context;
import android.util.Log;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Dumps logcat into a zip under the app's data directory and opens the feedback screens. All state
 * is static.
 */
public class FeedbackUtils {
	
	private static String[] logFiles = new String[2];
	
	private static String logPath;
	private static String rotatedLogPath;
	private static String tempLogPath;
	static String zipPath;
	
	private static boolean initialized = false;
	
	private static Config config = new FeedbackConfig();
	
	static Context mContext;

	/**
	 * Each existing path is stored under its file name only. Null or missing paths are skipped, so
	 * a log that was never rotated is left out.
	 */
	private static void zipFiles(String[] filesToZip, String zipFileName) {
		final int BUFFER = 1024;

		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFileName);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < filesToZip.length; i++) {
				if (filesToZip[i] != null && new File(filesToZip[i]).exists()) {
					FileInputStream fi = new FileInputStream(filesToZip[i]);
					origin = new BufferedInputStream(fi, BUFFER);

					ZipEntry entry = new ZipEntry(filesToZip[i]
							.substring(filesToZip[i].lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
				}
			}
			out.close();

			dest.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Uses the paths set in initialize, so it must run after it.
	 */
	static void collectLog() {
		Log.d("FeedbackUtils", "saveLog");

		// Old files are deleted first so stale logs are not zipped with the new dump.
		File outputFile = new File(tempLogPath);
		if (outputFile.exists()) {
			outputFile.delete();
		}

		for (int i = 0; i < logFiles.length; i++) {
			if (logFiles[i] != null) {
				outputFile = new File(logFiles[i]);
				if (outputFile.exists()) {
					outputFile.delete();
				}
			}
		}

		// -d dumps the current buffer and exits, so waitFor returns once the file is written.
		String command = "logcat -v threadtime -d -f " + tempLogPath;
		try {
			java.lang.Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			InputStream in;
			OutputStream out;
			outputFile = new File(logPath);
			File topInputFile = new File(tempLogPath);
			in = new FileInputStream(topInputFile);
			out = new FileOutputStream(outputFile);
			// Recorded before copying, so the zip includes the main log even if copying fails
			// partway.
			logFiles[0] = logPath;
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				// Rotate the log once it reaches 5MB
				if (outputFile.length() >= 1024 * 1024 * 5) {
					Log.w("FeedbackUtils", "log file size over 5MB");
					// Each rotation overwrites log_1.txt, so only the most recent full chunk is
					// kept. A chunk can exceed the limit by up to one 1024-byte buffer.
					out.close();
					File rotatedfile = new File(rotatedLogPath);
					if (outputFile.renameTo(rotatedfile)) {
						logFiles[1] = rotatedLogPath;
					}
					outputFile = new File(logPath);
					out = new FileOutputStream(outputFile);
				}
			}

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		zipFiles(logFiles, zipPath);
	}
	
	/**
	 * Reinitializes on every call, unlike launch.
	 */
	public static void start(Context context){
		if(context != null){
			initialize(context);
			UserVoice.openForum(context);
		}	
	}
	
	public static void launch(Context context) {
		if (context != null) {
			if (!initialized) {
				initialize(context);
			}

			// getAttachmentPath collects the log again when the form requests the attachment.
			collectLog();

			UserVoice.openContactForm(context);
		}
	}
	
	private static void initialize(Context context){
		if(context != null){
			mContext = context;
			File logDir = new File(mContext.getApplicationInfo().dataDir, "Log/");
			if (!logDir.exists()) {
				Log.w("FeedbackUtils", "folder does not exist. mkdir");
				logDir.mkdirs();
			}

			tempLogPath = logDir.getAbsolutePath() + "/temp.txt";
			logPath = logDir.getAbsolutePath() + "/log.txt";
			rotatedLogPath = logDir.getAbsolutePath() + "/log_1.txt";
			zipPath = logDir.getAbsolutePath() + "/log.zip";

			// The paths above must be set before init, because the config reads zipPath.
			UserVoice.init(config, mContext);

			initialized = true;
		}
	}
}
