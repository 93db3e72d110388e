/*
 * Appends timestamped lines to log.txt and data.txt in a folder on external storage; init sets the
 * folder and switches writing on or off.
 */
package com.vallanex.bledemo.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把日志和数据按行追加到外部存储上以应用名命名的文件夹里的 log.txt 和 data.txt，每行带时间。
 * 未开启时不写任何东西。
 */
public class FileUtils {

    public enum WRITE_LEVEL {VERBOSE, DEBUG, INFO, WARN, ERROR}

    private static final String TAG = "FileUtils";
    private static boolean sEnable = false;
    private static File sDir;

    /**
     * Has to run before any write; until then sDir is null and every line is dropped.
     */
    public static void init(String appName, boolean enable) {
        sEnable = enable;
        sDir = new File(Environment.getExternalStorageDirectory(), appName);
    }

    public static void write(WRITE_LEVEL level, String tag, String msg) {
        // After the timestamp a line reads like "WARN Tag: message".
        append("log.txt", level + " " + tag + ": " + msg);
    }

    public static void write(WRITE_LEVEL level, String tag, Throwable e) {
        StringWriter trace = new StringWriter();
        // The whole stack trace becomes one entry spanning several lines.
        e.printStackTrace(new PrintWriter(trace));
        write(level, tag, trace.toString());
    }

    public static void writeData(String data) {
        append("data.txt", data);
    }

    /**
     * Synchronized so lines from different threads are not interleaved within a file.
     */
    private static synchronized void append(String fileName, String line) {
        if (!sEnable || sDir == null) {
            return;
        }
        // Creates the folder on each write if it is missing; its result is not checked, so a
        // missing folder shows up as the IOException below.
        sDir.mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // true opens the file in append mode; try-with-resources closes it after each line.
        try (FileWriter writer = new FileWriter(new File(sDir, fileName), true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            // Failures only reach logcat, and the line is lost.
            Log.e(TAG, "write " + fileName + " failed: " + e.getMessage());
        }
    }
}
