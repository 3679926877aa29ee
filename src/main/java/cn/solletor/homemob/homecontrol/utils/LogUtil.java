/*
 * Sends log messages to Android's logcat and, on a background thread, to a text file on external
 * storage. The static initializer reads switches from a bundled properties resource. Each public
 * level method checks the global switch and the minimum level, joins its message pieces, prints to
 * logcat and passes a formatted line to writeLogToFile. That method appends the line to the shared
 * concurrent queue and then either starts the single LogThread or wakes it through lock. The
 * thread drains the queue into the shared writer bw, which initWriter reopens, trimming the cache
 * and rotating the file.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <B>功能:</B>日志类<BR/>
 */
public class LogUtil {

	private static final String TAG = "LogUtil";

	/**
	 * Master switch: when false, no level method prints to logcat or queues a file line, whatever
	 * LOG_DEGREE says.
	 */
	private static boolean ADB = true;

	/**
	 * 默认定义日志打印级别日志开启
	 */
	private static int LOG_DEGREE = Log.VERBOSE;

	/**
	 * 默认定义日志打印级别日志写文件开启
	 */
	private static boolean IS_NEED_FILELOG = true;

	/**
	 * Default path under the external storage root; the static initializer may replace it with
	 * root + "/" + ua.log.LOGFILENAME, and initWriter treats everything before the last slash as
	 * the directory.
	 */
	private static String LOGFILENAME = Environment.getExternalStorageDirectory()
			.getPath() + "/smarthome/log/app_name.log";

	/**
	 * 缓存记录写入文件异常的日志，最大缓存容量
	 */
	private static final int MAX_CACHE_SIZE = 128;

	/**
	 * 缓存记录写入文件异常的日志及日志队列
	 */
	private static Queue<String> Logs = null;

	/**
	 * 日志记录的唯一的 Writer 对象
	 */
	private static BufferedWriter bw = null;

	/**
	 * Created lazily on the first queued line and never replaced, so at most one writer thread is
	 * started.
	 */
	private static LogThread logThread = null;
	/**
	 * Shared monitor: writeLogToFile notifies on it and LogThread waits on it.
	 */
	private static final Object lock;
	
	/**
	 * Maps Log level ints to one-letter labels for file lines; a level not put here is appended as
	 * "null".
	 */
	private static SparseArray<String> degreeLabel;

	static {

		// Any exception, including load failing on a null stream when the resource is absent, is
		// only logged and the defaults stay; fields parsed before the failure keep their new
		// values.
		InputStream in = null;

		try {

			// 从配置文件读取参数
			Properties props = new Properties();
			in = LogUtil.class.getResourceAsStream("/assets/ua.properties");
			props.load(in);
			Log.d(TAG, "load config: " + props.toString());

			ADB = Boolean.parseBoolean(props
					.getProperty("ua.log.ADB", Boolean.TRUE.toString()));

			// Compared against the android.util.Log constants VERBOSE 2 through ERROR 6, e.g. 4
			// lets i, w and e through but drops v and d; a non-numeric value throws here and
			// leaves LOGFILENAME at its default.
			LOG_DEGREE = Integer.parseInt(props.getProperty(
					"ua.log.LOG_DEGREE", String.valueOf(Log.VERBOSE)));

			String logFileName = props.getProperty("ua.log.LOGFILENAME");
			// An absent or empty key keeps the default path.
			if (!TextUtils.isEmpty(logFileName)) {
				LOGFILENAME = Environment.getExternalStorageDirectory()
						.getPath() + "/" + logFileName;
			}

			Log.d(TAG, "ADB = " + ADB);
			Log.d(TAG, "LOG_DEGREE = " + LOG_DEGREE);
			Log.d(TAG, "LOGFILENAME = " + LOGFILENAME);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {

			if (null != in) {

				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}

		// Set outside the try so the lock, queue and labels exist even when config loading fails.
		lock = new Object();

		Logs = new ConcurrentLinkedQueue<String>();

		degreeLabel = new SparseArray<String>();
		degreeLabel.put(Log.VERBOSE, "V");
		degreeLabel.put(Log.DEBUG, "D");
		degreeLabel.put(Log.INFO, "I");
		degreeLabel.put(Log.WARN, "W");
		degreeLabel.put(Log.ERROR, "E");
	}

	public static void v(String tag, String... msg) {

		// Every level method uses the same two guards: ADB on and LOG_DEGREE no higher than its
		// own level.
		if (LogUtil.ADB && LogUtil.LOG_DEGREE <= Log.VERBOSE) {

			final String log = LogUtil.combineLogMsg(msg);
			Log.v(tag, log);

			LogUtil.writeLogToFile(Log.VERBOSE, tag, log, null);
		}
	}

	public static void d(String tag, String... msg) {

		if (LogUtil.ADB && LOG_DEGREE <= Log.DEBUG) {

			final String log = combineLogMsg(msg);
			Log.d(tag, log);

			LogUtil.writeLogToFile(Log.DEBUG, tag, log, null);
		}
	}

	public static void i(String tag, String... msg) {

		if (LogUtil.ADB && LOG_DEGREE <= Log.INFO) {

			final String log = LogUtil.combineLogMsg(msg);
			Log.i(tag, log);

			LogUtil.writeLogToFile(Log.INFO, tag, log, null);
		}
	}

	public static void w(String tag, String... msg) {

		if (LogUtil.ADB && LOG_DEGREE <= Log.WARN) {

			final String log = LogUtil.combineLogMsg(msg);
			Log.w(tag, log);

			LogUtil.writeLogToFile(Log.WARN, tag, log, null);
		}
	}

	/**
	 * Takes one message plus a throwable; the stack trace goes both to logcat and to the file
	 * line.
	 */
	public static void w(String tag, String msg, Throwable tr) {

		if (LogUtil.ADB && LOG_DEGREE <= Log.WARN) {

			final String log = LogUtil.combineLogMsg(msg);
			Log.w(tag, log, tr);

			LogUtil.writeLogToFile(Log.WARN, tag, log, tr);
		}
	}

	public static void e(String tag, String... msg) {

		if (LogUtil.ADB && LogUtil.LOG_DEGREE <= Log.ERROR) {

			final String log = LogUtil.combineLogMsg(msg);
			Log.e(tag, log);

			LogUtil.writeLogToFile(Log.ERROR, tag, log, null);
		}
	}

	public static void e(String tag, Throwable tr, String... msg) {

		if (LogUtil.ADB && LOG_DEGREE <= Log.ERROR) {

			final String log = LogUtil.combineLogMsg(msg);
			Log.e(tag, log, tr);

			LogUtil.writeLogToFile(Log.ERROR, tag, log, tr);
		}
	}

	/**
	 * 合并字符串数组
	 * 
	 * @param msg
	 * @return
	 */
	private static String combineLogMsg(String... msg) {

		// A null array gives null, while a call with no pieces gives an empty string.
		if (null == msg) {
			return null;
		}

		StringBuilder builder = new StringBuilder();

		for (String item : msg) {
			builder.append(item);
		}

		return builder.toString();
	}

	private static void writeLogToFile(int degree, String tag, String msg,
			Throwable tr) {

		if (false == IS_NEED_FILELOG) {

			return;
		}

		StringBuffer sb = new StringBuffer();

		// Line layout: timestamp, <D>label, <T>tag, <M>message and optional <E>stack trace, e.g.
		// i("Net", "up") gives "<time>, <D>I, <T>Net, <M>up".
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
				Locale.getDefault()).format((Calendar.getInstance().getTime())));
		
		sb.append(", <D>");
		sb.append(degreeLabel.get(degree));
		
		sb.append(", <T>");
		sb.append(tag);

		sb.append(", <M>");
		sb.append(msg);

		if (null != tr) {
			sb.append(", <E>");
			sb.append(Log.getStackTraceString(tr));
		}

		// Queued before the thread check, so a newly started or newly woken thread finds the line.
		Logs.add(sb.toString());
		
		// 启动日志处理线程
		synchronized (LogUtil.class) {

			// The class monitor keeps two concurrent first calls from each starting a thread.
			if (null == logThread) {
				logThread = new LogThread();
				logThread.start();
			} else {

				// notify has to be issued while holding lock, the monitor LogThread waits on.
				synchronized (lock) {

					if (Logs.size() > 0) {
						lock.notify();
					}
				}
			}
		}
	}

	/**
	 * 初始化日志记录写入对象
	 */
	private static synchronized void initWriter() {

		// 在日志写入文件不成功时，为了防止缓存的的容量过大，到时候一次性写入文件耗时过长，
		// 加入缓存容量控制机制，超过指定容量，清空缓存，写入成功时将清空缓存
		if (MAX_CACHE_SIZE < Logs.size()) {
			// With more than 128 lines piled up while no file was writable, all are dropped rather
			// than written in one long burst.
			Logs.clear();
		}

		if (null != bw) {

			try {

				bw.close();
				bw = null;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		try {
			
			String sdStatus = Environment.getExternalStorageState();
			
			// If storage is not mounted bw stays null, and the thread calls initWriter again on
			// its next pass.
			if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
				
				File logDir = new File(LOGFILENAME.substring(0,
						LOGFILENAME.lastIndexOf("/")));
				
				if (!logDir.exists()) {
					logDir.mkdirs();
				}
				
				File logfile = new File(LOGFILENAME);
				int logFileSize = 1024 * 1024;
				// Rotation: a file over 1 MiB (1048576 bytes) is deleted and a fresh one started;
				// a smaller one is appended to.
				if (logfile.exists() && logfile.length() > logFileSize) {
					logfile.delete();
				}
				
				// Opens in append mode with UTF-8; any failure is logged and leaves bw null.
				bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(LOGFILENAME, true), "UTF-8"));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private static class LogThread extends Thread {

		boolean isRunning = false;

		/**
		 * Sets the flag and opens the writer before the thread begins, so the first pass of run
		 * sees both.
		 */
		@Override
		public synchronized void start() {
			this.isRunning = true;
			LogUtil.initWriter();
			super.start();
		}

		@Override
		public void run() {

			while (isRunning) {

				// Without a writer the queue is left intact and reopening is tried instead.
				if (null != bw) {

					for (String log = Logs.poll(); null != log; log = Logs
							.poll()) {

						try {

							LogUtil.bw.write(log);
							LogUtil.bw.write("\r\n");
							LogUtil.bw.flush();
						} catch (IOException e) {

							Log.e(TAG, e.getMessage(), e);
							// A failed write reopens the writer; that entry is not requeued and
							// the loop moves on, or, when the writer could not be reopened,
							// leaves the rest queued for the next pass.
							LogUtil.initWriter();
							if (null == bw) {
								break;
							}
						}
					}

				} else {
					LogUtil.initWriter();
				}

				// 释放线程 CPU 使用控制权，等待有日志记录写入时再被唤醒
				synchronized (lock) {
					try {
						// Waits only on an empty queue; a line added after the drain is seen here
						// or notified under this same lock.
						if (LogUtil.Logs.size() == 0) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}

		/**
		 * Only clears the flag; the loop ends after its current pass, which needs a wake-up if it
		 * is waiting.
		 */
		public synchronized void halt() {
			this.isRunning = false;
		}
	}
}
