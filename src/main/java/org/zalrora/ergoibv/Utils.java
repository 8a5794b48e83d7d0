package org.zalrora.ergoibv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.StatFs;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.List;

/**
 * Static helpers shared by the screens.
 */
public class Utils {

    /**
     * Free space of the volume that holds path, human readable; "" when path is null.
     */
    public static String getAvailableStorage(File path) {
        if (path == null)
            return "";
        return humanReadableByteCount(getAvailableStorageBytes(path), false);
    }

    public static long getAvailableStorageBytes(File path) {
        if (path == null || !path.exists())
            return 0;
        return Math.max(0, new StatFs(path.getAbsolutePath()).getAvailableBytes());
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The name with the characters that a folder name cannot hold replaced by '_', trimmed.
     */
    public static String getSafeFolderName(String name) {
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    public static String getStringFromFile(String filePath) throws Exception {
        return NoteEditor.getStringFromFile(filePath);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Each path is passed to MediaScannerConnection and also sent as a scan broadcast, as
     * TaskDetail does for its own files.
     */
    public static void updateScanFiles(Context context, List<String> pathnames) {
        MediaScannerConnection.scanFile(context, pathnames.toArray(new String[0]), null, null);
        for (String pathname : pathnames)
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(pathname))));
    }

    /**
     * 0 → "A", 25 → "Z", 26 → "AA", 27 → "AB"…
     */
    public static String getLetterAcronym(int index) {
        String letters = "";
        for (int i = index; i >= 0; i = i / 26 - 1)
            letters = (char) ('A' + i % 26) + letters;
        return letters;
    }

    /**
     * True only for what Integer.parseInt accepts.
     */
    public static boolean isNumeric(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
