package polis.app.callrecorder.storage;

/**
 * Answer of the removable-storage dialog: true moves the storage path to the removable storage,
 * false restores the default.
 */
public interface StorageSettingsCallbacks {

    void applyStoragePath(boolean status);
}
