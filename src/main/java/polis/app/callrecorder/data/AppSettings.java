package polis.app.callrecorder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.storage.StorageUtils;

/**
 * The app's settings. They live in the default SharedPreferences, so the preference screens
 * write the same values that these getters read.
 */
public class AppSettings {

    private static final AppSettings instance = new AppSettings();

    private Context context;
    private SharedPreferences preferences;

    public static AppSettings getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    private void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("dark_theme", false);
    }

    public boolean useExternalPlayer() {
        return preferences.getBoolean("use_external_player", false);
    }

    public boolean isProximityEnabled() {
        return preferences.getBoolean("proximity_sensor", false);
    }

    public boolean isHideFromMediaPlayer() {
        return preferences.getBoolean("hide_from_media_player", false);
    }

    /** The day limit while the auto-delete switch is on, else 0 (auto-delete off). */
    public int getAutoDeleteDays() {
        if (!preferences.getBoolean("auto_delete_recordings", false)) {
            return 0;
        }
        return preferences.getInt("auto_delete_days", 0);
    }

    public void setAutoDeleteDays(int days) {
        put("auto_delete_days", days);
    }

    /**
     * The chosen folder, or the first storage directory + "/CallRecorder/".
     */
    public String getStoragePath() {
        String path = preferences.getString("storage_path", null);
        if (path == null) {
            path = StorageUtils.getStorageDirectories(context).get(0) + "/CallRecorder/";
        }
        return path;
    }

    public void setStoragePath(String path) {
        put("storage_path", path);
    }

    public void resetStoragePath() {
        preferences.edit().remove("storage_path").apply();
    }

    /**
     * Creates the folder; a ".nomedia" file in it hides it from media players exactly while
     * hide-from-media-player is on.
     */
    public void applyMediaVisibility(String path) {
        File dir = new File(path);
        dir.mkdirs();
        File noMedia = new File(dir, ".nomedia");
        if (isHideFromMediaPlayer()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                AppLog.log("AppSettings", e.toString());
            }
        } else {
            noMedia.delete();
        }
    }

    public void saveViewOffsetY(float offsetY) {
        put("view_offset_y", offsetY);
    }

    public float getViewOffsetY() {
        return preferences.getFloat("view_offset_y", 0);
    }

    public boolean isCloudAllowed() {
        return preferences.getBoolean("cloud_allowed", true);
    }

    public boolean isDropboxEnabled() {
        return preferences.getBoolean("dropbox_enabled", false);
    }

    public void setDropboxEnabled(boolean enabled) {
        put("dropbox_enabled", enabled);
    }

    public boolean isDropboxWifiOnly() {
        return preferences.getBoolean("dropbox_wifi_only", false);
    }

    public String getDropboxAccessToken() {
        return preferences.getString("dropbox_access_token", null);
    }

    public void setDropboxAccessToken(String token) {
        put("dropbox_access_token", token);
    }

    public boolean isGoogleDriveEnabled() {
        return preferences.getBoolean("google_drive_enabled", false);
    }

    public void setGoogleDriveEnabled(boolean enabled) {
        put("google_drive_enabled", enabled);
    }

    public boolean isGoogleDriveWifiOnly() {
        return preferences.getBoolean("google_drive_wifi_only", false);
    }

    public boolean isGoogleDriveDeleteUploaded() {
        return preferences.getBoolean("google_drive_delete_uploaded_records", false);
    }

    public String getGoogleDriveFolderId() {
        return preferences.getString("google_drive_folder_id", null);
    }

    public void setGoogleDriveFolderId(String folderId) {
        put("google_drive_folder_id", folderId);
    }

    public void setGoogleDriveAccount(String account) {
        put("google_drive_account", account);
    }

    public String getPasscode() {
        return preferences.getString("passcode", "");
    }

    public void setPasscode(String passcode) {
        put("passcode", passcode);
    }
}
