package com.solrenex.mUtils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's own log: one file a month, the one DashActivity.sendemail mails.
 */
public class LogUtil {

    /**
     * Appends "dd/MM/yyyy HH:mm:ss text" as a line to getExternalFilesDir(null)/IGL_SWP<MMMyyyy>.log,
     * the month written as DashActivity names it (default locale). Without external storage nothing
     * is written.
     */
    public static synchronized void logText(Context context, String text) {
        Date now = new Date();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        File file = new File(dir, "IGL_SWP" + new SimpleDateFormat("MMMyyyy").format(now) + ".log");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(now) + " " + text + "\n");
        } catch (IOException e) {
            Log.e("LogUtil", "log not written", e);
        }
    }
}
