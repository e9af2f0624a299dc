/*
 * Android service that watches the panic report directory and files each finished report into
 * DropBox, together with device headers, recent radio logcat output and kernel dmesg output.
 * onStartCommand swaps any earlier static FileObserver for a new one that listens for CLOSE_WRITE.
 * Every event rescans the whole directory through addDirectoryToDropBox. That method builds one
 * shared header block, picks a DropBox tag from each file name and passes each file to
 * addFileToDropBox. addFileToDropBox skips files whose last-modified time is unchanged in
 * SharedPreferences, then starts a thread that runs getLogs for both commands before adding the
 * entry.
 */
package com.motorola.modempanicreporter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.FileObserver;
import android.os.FileUtils;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ModemPanicReporterService extends Service {
    /**
     * Byte budget of 32768. It caps the radio log, half of it (16384) caps dmesg, and negated it
     * makes readTextFile keep the last 32768 bytes of a report file.
     */
    private static final int LOG_SIZE = 32 * 1024;
    private static final String TAG = "ModemPanicReporter";

    /**
     * Static, so a later start or onDestroy can stop the observer created by an earlier start.
     */
    private static FileObserver sBpPanicObserver = null;
    private static final File BP_PANIC_DIR = new File("/data/panicreports");

    // Dmesg command
    private static final String[] KERNEL_COMMAND = new String[] {
        "/system/bin/sh",
        "-c",
        "dmesg"
    };

    // Radio logcat command
    private static final String[] RADIO_COMMAND = new String[] {
        "/system/bin/logcat",
        "-v",
        "time",
        "-b",
        "radio",
        "-t",
        "400"
    };

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);

        // Create the FileObserver watching for files written into the panic report directory,
        // in place of the one from an earlier start.
        if (sBpPanicObserver != null) sBpPanicObserver.stopWatching();
        // CLOSE_WRITE fires once the writer closes the file, so a report is not picked up while it
        // is still being written.
        sBpPanicObserver = new FileObserver(BP_PANIC_DIR.getPath(), FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                try {
                    // The event's path is ignored and the whole directory is rescanned; the
                    // timestamp check in addFileToDropBox stops files that are already filed from
                    // being added twice.
                    addDirectoryToDropBox(ModemPanicReporterService.this.getBaseContext());
                } catch (IOException e) {
                    Log.e(TAG, "Can't Log Bp Panic", e);
                } catch (Exception e) {
                    Log.e(TAG, "Can't Log Bp Panic", e);
                }
            }
        };
        sBpPanicObserver.startWatching();

        // START_STICKY asks the system to restart the service after it is killed, and the restart
        // creates a new observer.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (sBpPanicObserver != null) sBpPanicObserver.stopWatching();
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    // Add each file in directory
    private void addDirectoryToDropBox(Context context) throws IOException {
        DropBoxManager db = (DropBoxManager) getSystemService(Context.DROPBOX_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences("modem_logs", Context.MODE_PRIVATE);

        StringBuilder report = new StringBuilder(512);
        report.append("Build: ").append(Build.FINGERPRINT).append("\n");
        report.append("Hardware: ").append(Build.BOARD).append("\n");
        report.append("Bootloader: ").append(Build.BOOTLOADER).append("\n");
        report.append("Radio: ").append(Build.RADIO).append("\n");
        report.append("Blur: ").append(SystemProperties.get("ro.build.version.full", "")).
                append("\n");
        report.append("Kernel: ").
                append(FileUtils.readTextFile(new File("/proc/version"), 1024, "...\n")).
                append("\n");
        report.append("CpuInfo: ").
                append(FileUtils.readTextFile(new File("/proc/cpuinfo"), 1024, "...\n")).
                append("\n");

        String headers = report.toString();

        // Checked after the headers are built, so a missing directory only costs the header work.
        if (!BP_PANIC_DIR.isDirectory()) {
            Log.e(TAG, "addDirectoryToDropBox failed " + BP_PANIC_DIR.getPath() +
                    " is not a directory");
            return;
        }

        // Add each entry, but do not recurse into subdirectories
        final File[] files = BP_PANIC_DIR.listFiles();
        for (File file : files) {
            try {
                String filename = file.getPath();
                // Order matters: a name holding both "critical" and "qmodem", such as
                // "qmodem_critical.log", gets MODEM_CRITICAL_PANIC because this test runs first.
                if (filename.contains("critical")) {
                    addFileToDropBox(db, prefs, headers, file.getPath(), -LOG_SIZE,
                            "MODEM_CRITICAL_PANIC");
                } else if (filename.contains("qmodem") || filename.contains("qril")) {
                    addFileToDropBox(db, prefs, headers, file.getPath(), -LOG_SIZE,
                            "MODEM_SILENT_PANIC");
                } else {
                    addFileToDropBox(db, prefs, headers, file.getPath(), -LOG_SIZE,
                            "SYSTEM_PANIC");
                }
            } catch (Exception e) {
                Log.e(TAG, "IO Error copying " + file.getCanonicalPath() +
                        " to DropBox - continuing...");
            }
        }
    }

    // Add the file to the dropbox and call getLogs
    private void addFileToDropBox(DropBoxManager db, SharedPreferences prefs, String headers,
            final String filename, int maxSize, final String tag) throws IOException {
        // Bail early if we're not going to add anything
        if (db == null || !db.isTagEnabled(tag)) return;

        // Skip any files that haven't changed since we last checked them
        final File file = new File(filename);
        long fileTime = file.lastModified();
        // lastModified returns 0 for a missing or unreadable file, so such files are skipped.
        if (fileTime <= 0) return;

        if (prefs != null) {
            // The key is the full path, and 0 means never seen.
            long lastTime = prefs.getLong(filename, 0);
            if (lastTime == fileTime) return;
            // The time is saved before the logs are gathered, so a second event arriving while
            // this entry is still being built skips the same file.
            prefs.edit().putLong(filename, fileTime).apply();
        }

        // Fetch the radio and kernel logs on a separate thread, then add the DropBox entry
        // about the crash dump
        // Running the log commands here keeps the observer's event thread from blocking on dmesg
        // and logcat.
        Thread taskThread = new Thread("Error dump: ModemPanicReporterService") {
            public void run() {
                try {
                    // Radio logcat is limited to its last 400 lines by the command, then to its
                    // last 32768 bytes. Dmesg keeps its last 16384 bytes.
                    String radioLog = getLogs(RADIO_COMMAND, LOG_SIZE, "\n[[TRUNCATED]] : ");
                    String systemLog = getLogs(KERNEL_COMMAND,
                            (LOG_SIZE / 2), "\n[[TRUNCATED]] : ");

                    Log.i(TAG, "Copying " + filename + " and add logs to DropBox (" + tag + ")");
                    // The entry holds, in order, the headers, the tail of the report, the radio
                    // log and the kernel log.
                    db.addText(tag, headers +
                               FileUtils.readTextFile(file, maxSize, "[[TRUNCATED]]\n") +
                               radioLog +
                               systemLog);
                } catch (IOException e) {
                    Log.e(TAG, "IO Error getting logs");
                }
            }
        };
        taskThread.start();
    }

    private String getLogs(String[] commandLine, int sizeLimit, String label)
            throws IOException {
        String result = "";
        Process process = null;
        InputStream inputStream = null;
        try {
             process = new ProcessBuilder()
                     .command(commandLine)
                     .redirectErrorStream(true)
                     .start();
            if (process == null) {
                return result;
            }

            // Closing stdin tells the command that no input is coming. stderr is already merged
            // into stdout, so reading stdout alone drains all output.
            process.getOutputStream().close();
            process.getErrorStream().close();
            inputStream = process.getInputStream();

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;

            while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, n);
            }

            int size = output.size();
            // A sizeLimit of 0 means no limit. Example: with 40000 bytes of output and a limit of
            // 32768, bytes 7232 to 39999 are kept and the label is put in front.
            if (sizeLimit == 0 || size <= sizeLimit) {
                result = "\n" + output.toString();
            } else {
                byte[] bytes = output.toByteArray();
                result = new String(bytes, size - sizeLimit, sizeLimit);

                if (label != null) {
                    result = label + result;
                }
            }
        } catch (IOException e) {
            // On failure the error is logged and the empty result is returned, so the report is
            // still filed without this log.
            Log.e(TAG, "Error running " + commandLine + e);
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException e) {}
            }
            // Cleanup runs on every path and ignores its own errors, so it cannot hide the result.
            if (process != null) {
                try { process.getInputStream().close(); } catch (IOException e) {}
            }
            if (process != null) {
                try { process.destroy(); } catch (Exception e) { }
            }
        }
        return result;
    }
}
