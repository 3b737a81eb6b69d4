/*
 * Builds the storage settings screen from an XML preference resource and wires its controls:
 * removable storage, hide from media player, import, auto-delete with a day-count dialog, and
 * delete old recordings. Changes are written to AppSettings. After a change to the path or media
 * visibility, it asks StorageActivity to refresh its storage figures. Import and deletion are
 * handed to NotificationHelper and only start when its in-progress flag is clear. Enabling
 * auto-delete also enables DeviceBootReceiver and schedules CleanupScheduler.
 */
package polis.app.callrecorder.storage;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import polis.app.callrecorder.DeviceBootReceiver;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage.cleanup.CleanupScheduler;

/**
 * Storage options screen. Preferences are loaded in onCreate(Bundle) rather than onCreatePreferences.
 */
public class StoragePreferenceFragment extends PreferenceFragmentCompat implements StorageSettingsCallbacks {

    private AppSettings settings;

    private SwitchPreferenceCompat autoDeletePref;
    private SwitchPreferenceCompat removableStoragePref;

    /**
     * Filled from StorageUtils.getStorageDirectories. Index 1 is taken as the removable volume,
     * which is why the removable switch is shown only when more than one directory exists.
     */
    private ArrayList<String> storagePaths = new ArrayList<>();

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    /**
     * Both dialog buttons route into applyStoragePath: Cancel restores the default path, and OK
     * switches to the removable volume.
     */
    private void onRemoveDialogCancel(DialogInterface dialog, int which){
        applyStoragePath(false);
    }
    private void onRemoveDialogOk(DialogInterface dialog, int which){
        applyStoragePath(true);
    }

    /**
     * Returning true lets the switch take its new value at once. Turning it on opens the days
     * dialog, which unchecks the switch again on Cancel or on a non-positive day count.
     */
    private boolean onAutoDeleteChanged(Preference preference, Object newValue){
        if (newValue.toString().contentEquals("true")) {
            showCleanDaysDialog();
        } else {
            autoDeletePref.setSummary(getString(R.string.delete_automatically));
        }
        return true;
    }

    /**
     * Empty input counts as 0. A positive count enables the boot receiver, shows a summary such as
     * "... > 30" and schedules cleanup. Zero or less disables the receiver and unchecks the
     * switch. The count is saved either way, and 0 makes StorageCleaner.clean do nothing.
     */
    private void onDaysEntered(EditText editText, DialogInterface dialog, int id){
        dialog.dismiss();
        int days = 0;
        if (!editText.getText().toString().equals("")) {
            days = Integer.valueOf(editText.getText().toString());
        }
        if (days > 0) {
            ComponentName receiver = new ComponentName(getActivity().getApplicationContext(), DeviceBootReceiver.class);
            PackageManager pm = getActivity().getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            autoDeletePref.setSummary(getString(R.string.delete_automatically) + " > "
                    + String.valueOf(days));
            CleanupScheduler.schedule(getContext());
        } else {
            ComponentName receiver = new ComponentName(getActivity().getApplicationContext(), DeviceBootReceiver.class);
            PackageManager pm = getActivity().getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            autoDeletePref.setChecked(false);
        }
        settings.setAutoDeleteDays(days);
    }

    /**
     * Taps while a deletion is running are ignored; the click is always reported as handled.
     */
    private boolean onDeleteOldRecordingsClick(Preference preference){
        if (!NotificationHelper.isDeletingInProgress()) {
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            notificationHelper.init(getContext());
            notificationHelper.deleteOldRecordings(getContext());
        }
        return true;
    }

    private boolean onImportClick(Preference preference){
        if (!NotificationHelper.isImportInProgress()) {
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            notificationHelper.init(getContext());
            notificationHelper.importRecordings(getContext());
        }
        return true;
    }

    /**
     * Re-applies media visibility to the current storage path and refreshes the figures, since the
     * .nomedia entry changes the file count shown.
     */
    private boolean onHideFromPlayerClick(Preference preference){
        settings.applyMediaVisibility(settings.getStoragePath());
        notifyStorageActivity();
        return true;
    }

    /**
     * Requires the host to be StorageActivity; any other activity throws ClassCastException here.
     */
    private void notifyStorageActivity(){
        ((StorageActivity) getActivity()).refreshStorageFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = AppSettings.getInstance();
        settings.init(getActivity());

        // The resource must be loaded before the findPreference lookups below, which would
        // otherwise return null.
        addPreferencesFromResource(R.xml.storage_preferances);

        removableStoragePref = (SwitchPreferenceCompat) findPreference("removable_storage");
        SwitchPreferenceCompat hideFromPlayerPref = (SwitchPreferenceCompat) findPreference("hide_from_media_player");
        autoDeletePref = (SwitchPreferenceCompat) findPreference("auto_delete_recordings");

        storagePaths.addAll(StorageUtils.getStorageDirectories(getContext()));

        removableStoragePref.setVisible(storagePaths.size() > 1);

        // Turning the switch on returns false, so it stays off until the dialog's OK calls
        // applyStoragePath(true), which checks it. Turning it off resets the path to the default,
        // re-applies visibility there and accepts the change.
        removableStoragePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.toString().contentEquals("true")) {
                    showRemovableStorageDialog();
                } else {
                    settings.resetStoragePath();
                    settings.applyMediaVisibility(settings.getStoragePath());
                    notifyStorageActivity();
                    return true;
                }
                return false;
            }
        });

        hideFromPlayerPref.setOnPreferenceClickListener(this::onHideFromPlayerClick);

        Preference importPref = findPreference("import_recordings");
        importPref.setOnPreferenceClickListener(this::onImportClick);

        autoDeletePref = (SwitchPreferenceCompat) findPreference("auto_delete_recordings");
        // The summary shows the saved day count, for example "... > 14"; at 0 it keeps the summary
        // set by the resource.
        if (settings.getAutoDeleteDays() > 0){
            autoDeletePref.setSummary(getString(R.string.delete_automatically) + " > "
                    + String.valueOf(settings.getAutoDeleteDays()));
        }
        autoDeletePref.setOnPreferenceChangeListener(this::onAutoDeleteChanged);

        findPreference("delete_old_recordings").setOnPreferenceClickListener(this::onDeleteOldRecordingsClick);
    }

    @Override
    public void applyStoragePath(boolean status){
        if (status) {
            removableStoragePref.setChecked(true);
            settings.applyMediaVisibility(storagePaths.get(1) + "/CallRecorder/");
            settings.setStoragePath(storagePaths.get(1) + "/CallRecorder/");
        } else {
            settings.resetStoragePath();
            settings.applyMediaVisibility(settings.getStoragePath());
        }
        notifyStorageActivity();
    }

    /**
     * Because the dialog is cancelable, back or an outside tap dismisses it without either handler
     * running, and the switch stays unchecked because its change listener returned false.
     */
    private void showRemovableStorageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(getContext().
                getString(R.string.deleted_recordings_if_uninstall)).
                setTitle(getContext().getString(R.string.use_removable_storage))
                .setCancelable(true).setPositiveButton(getContext().getString(R.string.rateOk), this::onRemoveDialogOk)
                .setNegativeButton(getContext().getString(R.string.cancel), this::onRemoveDialogCancel);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Cancel must uncheck the switch because onAutoDeleteChanged has already accepted the checked
     * state.
     */
    private void showCleanDaysDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.number_of_days);

        LayoutInflater li = LayoutInflater.from(getContext());
        View dialogView = li
                .inflate(R.layout.storage_set_clean_days_dialog, (ViewGroup) getView(), false);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text_input_clean_storage_deys);

        builder.setView(dialogView).setPositiveButton(android.R.string.ok, (dialog, id) ->
                onDaysEntered(editText, dialog, id))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        autoDeletePref.setChecked(false);
                        dialog.cancel();
                    }
                });

        builder.show();
    }

}
