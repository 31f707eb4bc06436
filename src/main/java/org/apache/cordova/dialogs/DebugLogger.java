/*
 * Gives every caller one shared log file in external storage; SyncHost.drive reads the same file
 * through logFile() to see what the sync did.
 */
package org.apache.cordova.dialogs;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

// Appends each message, with its date and time, as one line to a log file on the device's storage.
public class DebugLogger {

    public static File logFile() {
        return new File(Environment.getExternalStorageDirectory(), "BackgroundSyncLog.txt");
    }

    /**
     * Synchronized on the class, so lines from different threads don't interleave. Each call opens
     * the file in append mode and closes it again; a failed write only prints its stack trace.
     */
    public static synchronized void WriteToFile(String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        try (FileWriter writer = new FileWriter(logFile(), true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
