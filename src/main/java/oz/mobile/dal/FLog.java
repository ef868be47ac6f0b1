package oz.mobile.dal;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

public class FLog {
	public static final int MIN_DEBUG_LEVEL = 1;

	public static final int LEVEL_LOW = 0;

	public static final int LEVEL_STANDARD = 1;

	public static final int LEVEL_HIGH = 2;
	
	public static final int LEVEL_CRITICAL = 3;

	private static final int LOG_TYPE_DEBUG = 0;

	private static final int LOG_TYPE_WARNING = 1;

	private static final int LOG_TYPE_ERROR = 2;

	public static final String DEFAULT_LOG_FILE_NAME = "sdcard/call.txt";

	private static String logFileName = DEFAULT_LOG_FILE_NAME;

	private static boolean ATTACH_TIMESTAMP = true;

	public static boolean Enabled = true;

	private static boolean WriteToDisk = false;

	/**
	 * Not instantiable; all members are static.
	 */
	private FLog() {
	}

	/**
	 * @param fileName
	 *            path of the file that log lines are appended to.
	 */
	public static void setLogFile(final String fileName) {
		logFileName = fileName;
	}

	/**
	 * Does all the work of preparing warnings log.
	 * 
	 * @param TAG
	 *            application overall tag.
	 * @param text
	 *            warning text to be logged.
	 */
	public static synchronized void w(final String TAG, final String text) {
		FLog.add(LEVEL_CRITICAL, TAG, text, FLog.LOG_TYPE_WARNING);
	}

	/**
	 * Does all the work of preparing errors log.
	 * 
	 * @param TAG
	 *            application overall tag.
	 * @param text
	 *            error text to be logged.
	 */
	public static synchronized void e(final String TAG, final String text) {
		FLog.add(LEVEL_CRITICAL, TAG, text, FLog.LOG_TYPE_ERROR);
	}

	/**
	 * Does all the work of preparing debug messages log.
	 * 
	 * @param level
	 *            importance of the message; below MIN_DEBUG_LEVEL it is dropped.
	 * @param TAG
	 *            application overall tag.
	 * @param text
	 *            debug text to be logged.
	 */
	public static synchronized void d(int level, final String TAG,
			final String text) {
		FLog.add(level, TAG, text, FLog.LOG_TYPE_DEBUG);
	}

	/**
	 * Handles all logger alternatives.
	 * 
	 * @param level
	 *            importance of the message.
	 * @param tag
	 *            application overall tag.
	 * @param text
	 *            message body.
	 * @param type
	 *            log type warning, error, or debug.
	 */
	private static synchronized void add(final int level, final String tag,
			final String text, final int type) {

		if (Enabled && (level >= MIN_DEBUG_LEVEL)) {
			switch (type) {
			case LOG_TYPE_DEBUG:
				Log.d(tag, text);
				break;
			case LOG_TYPE_WARNING:
				Log.w(tag, text);
				break;
			case LOG_TYPE_ERROR:
				Log.e(tag, text);
				break;
			default:
				break;

			}

			if (WriteToDisk) {
				final File logFile = new File(logFileName);
				if (!logFile.exists()) {
					try {
						logFile.createNewFile();
					} catch (final IOException e) {
						return;
					}
				}
				String newText = text;
				try {
					if (ATTACH_TIMESTAMP) {
						Calendar c = Calendar.getInstance();
						int milli = c.get(Calendar.MILLISECOND) ;
						int seconds = c.get(Calendar.SECOND) ;
						int minutes = c.get(Calendar.MINUTE) ;
						int hours = c.get(Calendar.HOUR_OF_DAY) ;
						
						int timeToDisplay = (hours * 3600 * 1000) + (minutes * 60 * 1000) + 
										(seconds * 1000) + milli ;
						
						NumberFormat formatter = new DecimalFormat("00000000");
						String s = formatter.format(timeToDisplay);
						
						newText = s + ": " + "    " + tag + "    " + text;
					}
					
					String logPrint = (FLog.LOG_TYPE_ERROR == type)? (newText + "   <ERROR>") : newText ;
					final BufferedWriter buf = new BufferedWriter(new FileWriter(
							logFile, true));
					buf.append(logPrint);
					buf.newLine();
					buf.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
