package app.torlerio.remote.android;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes to android.util.Log under one tag and keeps the most recent lines for the bug report.
 * Once MAX_LINES are kept, the oldest line is dropped for each new one.
 */
final class AppLog {
    private static final String TAG = "TorleRioRemote";
    private static final int MAX_LINES = 300;
    private static final ArrayDeque<String> RECENT = new ArrayDeque<>();

    private AppLog() {
    }

    static void i(String message) {
        Log.i(TAG, message);
        remember("I", message);
    }

    static void e(String message) {
        Log.e(TAG, message);
        remember("E", message);
    }

    static void e(String message, Throwable error) {
        Log.e(TAG, message, error);
        remember("E", message + ": " + error);
    }

    /**
     * Oldest first.
     */
    static List<String> recentLines() {
        synchronized (RECENT) {
            return new ArrayList<>(RECENT);
        }
    }

    private static void remember(String level, String message) {
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date())
                + ' ' + level + ' ' + message;
        synchronized (RECENT) {
            if (RECENT.size() == MAX_LINES) RECENT.removeFirst();
            RECENT.addLast(line);
        }
    }
}
