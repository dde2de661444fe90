/*
 * Keeps a static app Context and uses it to read bundled raw resources and private internal files
 * into byte arrays, to write, check and delete those files, and to store boolean flags in the
 * GameActivity shared preferences. Cloud save and load requests are not performed here; they are
 * packed into Messages and passed to a Handler set by setHandler. initialize must run before the
 * other methods, since nearly all of them dereference context. Read failures return null and write
 * failures return false instead of throwing.
 */
package elvatix.android.games.meteorblaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DataHelper {

    /**
     * Set by initialize and cleared by cleanup; after cleanup, the file and preference methods can
     * no longer work.
     */
    private static Context context;
    private static Resources resources;
    private static Handler handler;

    // Only one save slot is used for cloud data
    public static final int CLOUD_DATA_SLOT = 0;

    // 256 KB
    public static final int MAX_CLOUD_DATA_BYTES = 256 * 1024;

    /**
     * Mirrors the "CloudStorage" preference. It is loaded in initialize and updated together with
     * the preference in enableCloudStorage and disableCloudStorage.
     */
    private static boolean cloudEnabled;

    public static void initialize(Context context) {
        DataHelper.context = context;
        DataHelper.resources = context.getResources();
        // getPreferenceFlag reads context, so this has to come after the assignment above.
        cloudEnabled = getPreferenceFlag("CloudStorage", false);
    }

    public static void setHandler(Handler handler) {
        DataHelper.handler = handler;
    }

    /**
     * handler and cloudEnabled are left as they are.
     */
    public static void cleanup() {
        DataHelper.context = null;
        DataHelper.resources = null;
    }

    public static byte[] readFromBundledFile(String filename) {
        byte[] buffer = null;
        try {
            // getIdentifier yields 0 when no raw resource has this name; openRawResource then
            // throws, and the catch turns that into a null result.
            int id = resources.getIdentifier(filename, "raw", context.getPackageName());
            InputStream raw = resources.openRawResource(id);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] cache = new byte[16 * 1024];

            int bytes = 0;
            // Copies in chunks of up to 16 KB until read returns -1, so a 40 KB resource takes
            // reads of 16, 16 and 8 KB.
            while ((bytes = raw.read(cache, 0, cache.length)) != -1) {
                output.write(cache, 0, bytes);
            }

            output.flush();
            buffer = output.toByteArray();
            raw.close();
        } catch (Exception e) {
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    public static byte[] readFromFile(String filename) {
        byte[] buffer = null;
        try {
            FileInputStream inputStream = null;
            File file = context.getFileStreamPath(filename);
            // The buffer is sized from the file's current length in the app's private files
            // directory.
            buffer = new byte[(int)file.length()];
            inputStream = context.openFileInput(filename);
            inputStream.read(buffer);
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            buffer = null;
        }

        return buffer;
    }

    public static boolean writeToFile(String filename, byte[] value) {
        boolean success = true;
        try {
            Log.d("DataHelper", "writeToFile(): " + filename);
            // MODE_PRIVATE replaces any existing contents of the file.
            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                outputStream.write(value);
            } finally {
                outputStream.close();
            }
        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        }
        return success;
    }

    public static boolean fileExists(String filename) {
        // Exact, case-sensitive name match against the app's private file list.
        String[] files = context.fileList();
        for (int i = 0; i < files.length; i++) {
            if(filename.compareTo(files[i]) == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean deleteFile(String filename) {
        return context.deleteFile(filename);
    }

    /**
     * Does nothing while cloud storage is off. dispatchMessage runs the handler's handling on the
     * calling thread instead of queuing the message, so a handler must already be set.
     */
    public static void saveToCloud(byte[] value) {
        if(cloudEnabled) {
            Message message = Message.obtain();
            Bundle bundle = message.getData();
            bundle.putInt("Mode", GameActivity.HANDLER_MODE_GPG_SAVE_CLOUD_DATA);
            bundle.putInt("SaveCloudDataStateKey", DataHelper.CLOUD_DATA_SLOT);
            bundle.putByteArray("SaveCloudData", value);
            handler.dispatchMessage(message);
        }
    }

    /**
     * No data is returned here; any loaded data comes back through whatever the handler does with
     * this request.
     */
    public static void loadFromCloud() {
        if(cloudEnabled) {
            Message message = Message.obtain();
            Bundle bundle = message.getData();
            bundle.putInt("Mode", GameActivity.HANDLER_MODE_GPG_LOAD_CLOUD_DATA);
            bundle.putInt("LoadCloudDataStateKey", DataHelper.CLOUD_DATA_SLOT);
            handler.dispatchMessage(message);
        }
    }

    public static void enableCloudStorage() {
        cloudEnabled = true;
        setPreferenceFlag("CloudStorage", true);
    }

    public static void disableCloudStorage() {
        cloudEnabled = false;
        setPreferenceFlag("CloudStorage", false);
    }

    public static boolean isCloudStorageEnabled() {
        return cloudEnabled;
    }

    public static void setPreferenceFlag(String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(GameActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putBoolean(key, value);
        // commit writes synchronously, so the flag is stored before this method returns.
        prefsEditor.commit();
    }

    public static boolean getPreferenceFlag(String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(GameActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }
}
