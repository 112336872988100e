/*
 * Sends each log entry to the Android console and appends it to a file in a "kaikaiwifi" directory
 * on external storage. The synchronized writeEntry opens the file on first use through
 * rotateLogFile and appends a timestamped line plus any stack trace. It reopens through
 * rotateLogFile when the file passes 1500 KB or a write fails. rotateLogFile keeps at most three
 * log files. It turns file logging off for the rest of the process when it cannot open one,
 * because it only runs its body while fileLogEnabled is true.
 */
package com.vallevex.wifione.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {

	private static boolean consoleLogEnabled = true;
	/**
	 * Starts true so the first write tries to open a file. rotateLogFile leaves it true only while
	 * logFile is open.
	 */
	private static boolean fileLogEnabled = true;
	/**
	 * Holds the day of month and the time only. SimpleDateFormat is not thread-safe, and this one
	 * is used only inside the synchronized writeEntry.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("dd HH:mm:ss.SSS");
    private static String logDirName = "kaikaiwifi";
    /**
     * Opened in "rwd" mode, so the content of each write goes to storage synchronously.
     */
    private static RandomAccessFile logFile;

    private static void rotateLogFile() {
        File file = null;
        // Does nothing while a file is open, so callers must clear logFile before calling.
        if (logFile == null) {
        	File parentDir = null;
            if (fileLogEnabled
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    // 获取log目录
                    File externalStorageDirectory = Environment.getExternalStorageDirectory();

                    parentDir = new File(externalStorageDirectory, logDirName);
                    boolean logDirExists = true;
                    if (!parentDir.exists()) {
                        logDirExists = parentDir.mkdirs();
                    }
                    if (logDirExists && parentDir.isDirectory()) {
                        // Only names starting with "kaikaiwifi" count as log files.
                        File[] listFiles = parentDir.listFiles(new FileFilter() {

                            @Override
                            public boolean accept(File pathname) {
                                return pathname.getName().startsWith("kaikaiwifi");
                            }
                        });
                        if (listFiles == null || listFiles.length == 0) {
                            file = new File(parentDir, "kaikaiwifi" + System.currentTimeMillis());
                            file.createNewFile();
                        } else {
                            // 按日期排序
                            for (int i = 0; i < listFiles.length; i++) {
                                for (int j = i + 1; j < listFiles.length; j++) {
                                    long iTime = listFiles[i].lastModified();
                                    long jTime = listFiles[j].lastModified();
                                    if (jTime > iTime) {
                                        File temp = listFiles[i];
                                        listFiles[i] = listFiles[j];
                                        listFiles[j] = temp;
                                    }
                                }
                            }
                            // 检查文件大小,超过1MB则新建文件
                            if (listFiles[0].length() > 1 * 1024L * 1024L) {
                                file = new File(parentDir, "kaikaiwifi" + System.currentTimeMillis());
                                file.createNewFile();
                            }
                            // 删除多余的文件
                            int startIndex = file == null ? 3 : 2;
                            for (int k = startIndex; k < listFiles.length; k++) {
                                listFiles[k].delete();
                            }
                            if (file == null) {
                                file = listFiles[0];
                            }
                        }
                    } else {
                        fileLogEnabled = false;
                    }

                    if (file != null) {
                        logFile = new RandomAccessFile(file, "rwd");
                        // Moves to the end so writes append instead of overwriting.
                        logFile.seek(logFile.length());
                        fileLogEnabled = true;
                        return;
                    } else {
                        fileLogEnabled = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    fileLogEnabled = false;
                }
            }
            // Reached when storage is not mounted, the directory is unusable, or opening the file
            // failed.
            fileLogEnabled = false;
        }
    }

    private static synchronized void writeEntry(String level, String tag, String message, Throwable ex) {
        // The file is opened before the first entry is written.
        if (logFile == null) {
            rotateLogFile();
        }
        if (fileLogEnabled) {
            StringBuilder sb = new StringBuilder();
            sb.append(timestampFormat.format(new Date())).append(" ");
            sb.append(level).append(" ");
            sb.append(tag).append(" ");
            sb.append(message).append("\n");
            if (ex != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                sb.append(sw.toString());
            }
            // Encoded with the platform default charset.
            byte[] buffer = sb.toString().getBytes();
            try {
                logFile.write(buffer);
                // Checked after the write, so a file can end slightly past 1500 KB.
                if (logFile.length() > 1500 * 1024L) {
                    logFile.close();
                    logFile = null;
                    rotateLogFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A close failure is ignored so that the reopen below still runs.
                try {
                    logFile.close();
                } catch (Exception e0) {
                }
                // Cleared so that rotateLogFile opens a fresh file. If that fails, file logging
                // stays off.
                logFile = null;
                rotateLogFile();
            }
        }
    }

    public static void info(String tag, String msg) {
        // TextUtils.isEmpty treats null as empty, so a null tag or message is logged as "".
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        if (consoleLogEnabled) {
            Log.i(tag, msg);
        }
        writeEntry("info", tag, msg, null);
    }

    public static void info(String tag, String msg, Exception ex) {
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        if (consoleLogEnabled) {
            Log.i(tag, msg, ex);
        }
        writeEntry("info", tag, msg, ex);
    }


    public static void debug(String tag, String msg) {
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        if (consoleLogEnabled) {
            Log.d(tag, msg);
        }
        writeEntry("debug", tag, msg, null);
    }

    public static void verbose(String tag, String msg) {
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        if (consoleLogEnabled) {
            Log.v(tag, msg);
        }
        writeEntry("verbose", tag, msg, null);
    }

    public static void verbose(String tag, String msg, Exception ex) {
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        if (consoleLogEnabled) {
            Log.v(tag, msg, ex);
        }
        writeEntry("verbose", tag, msg, ex);
    }

    public static void error(String tag, String msg, Throwable ex) {
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        if (consoleLogEnabled) {
            Log.e(tag, msg, ex);
        }
        writeEntry("error", tag, msg, ex);
    }

}
