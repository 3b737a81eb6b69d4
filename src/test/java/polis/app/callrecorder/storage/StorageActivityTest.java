/*
 * Tests the storage settings screen under Robolectric: its file count and space figures, the
 * .nomedia toggle, moving recordings to a second external dir, importing loose audio files, and
 * auto-delete of old recordings. Auto-delete is covered through the alarm, the boot receiver and a
 * delete-now item. Each test first puts recordings and files into the app's database and storage
 * path. start then opens StorageActivity and returns one preference by key, and clicks on it,
 * dialog answers and sent alarms drive the app. Background work is waited on with TestData.await
 * or a short sleep.
 */
package polis.app.callrecorder.storage;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import polis.app.callrecorder.DeviceBootReceiver;
import polis.app.callrecorder.R;
import polis.app.callrecorder.TestData;
import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;
import polis.app.callrecorder.notification.NotificationHelper;

import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same AppSettings singleton the app uses, so the storage path and auto-delete days the
     * screen writes can be read back here.
     */
    private final AppSettings settings = AppSettings.getInstance();
    private StorageActivity activity;

    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class TwoDirs extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File card = new File(getExternalFilesDir(type).getParentFile(), "card");
            // Created so the second dir exists, as a mounted card would.
            card.mkdir();
            return new File[]{getExternalFilesDir(type), card};
        }
    }

    private File file(String name, int size) throws Exception {
        // init runs before getStoragePath so the path is set up for this app; the file holds size
        // zero bytes.
        settings.init(app);
        File f = new File(settings.getStoragePath(), name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    private Preference start(String key) {
        // Keeps the activity for figure, which reads its text views.
        activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        return ((StoragePreferenceFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.storage_preference_fragment)).findPreference(key);
    }

    /**
     * The boot receiver's enabled state, which the auto-delete dialog switches on and off.
     */
    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, DeviceBootReceiver.class));
    }

    private String figure(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void count(String files) throws InterruptedException {
        // The figures are filled in asynchronously, so this waits for the expected count. The
        // assert then fails the test if the wait ended without it.
        TestData.await(() -> figure(R.id.text_sd_card_total_files_value).equals(files));
        assertEquals(files, figure(R.id.text_sd_card_total_files_value));
    }

    private static void answer(String days, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // null is for dialogs without a days field, such as the removable-storage one.
        if (days != null) {
            ((EditText) dialog.findViewById(R.id.edit_text_input_clean_storage_deys)).setText(days);
        }
        dialog.getButton(button).performClick();
        // Runs the work the button click posted before the test checks its results.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsFileCountUsedAndFreeSpace() throws Exception {
        file("a.amr", 1500);
        file("b.amr", 500);
        // With a single external dir, the removable-storage switch is hidden.
        assertFalse(start("removable_storage").isVisible());
        count("2");
        // 1500 + 500 bytes gives 2 files and 2.0 kB.
        assertEquals("2.0 kB", figure(R.id.text_sd_card_memory_occupied_value));
        // Free space depends on the host disk, so only its format is checked.
        assertTrue(figure(R.id.text_sd_card_free_memory_value).matches("[0-9.]+ [kMGT]?B"));
    }

    @Test
    public void hideFromMediaPlayerTogglesNomediaAndRefreshes() throws Exception {
        File noMedia = new File(file("a.amr", 1).getParent(), ".nomedia");
        Preference hide = start("hide_from_media_player");
        count("1");
        // b.amr and later c.amr are added behind the screen's back, so counts of 2 and then 3 show
        // that each toggle refreshed the figures.
        file("b.amr", 1);
        hide.performClick();
        count("2");
        assertTrue(noMedia.exists());
        file("c.amr", 1);
        hide.performClick();
        count("3");
        assertFalse(noMedia.exists());
    }

    @Test
    @Config(shadows = TwoDirs.class)
    public void removableStorageCancelKeepsDefaultOkMovesToSecondDir() {
        SwitchPreferenceCompat removable = (SwitchPreferenceCompat) start("removable_storage");
        String defaultPath = settings.getStoragePath();
        assertTrue(removable.isVisible());
        removable.performClick();
        // Cancel leaves the switch off and the path at its default.
        answer(null, BUTTON_NEGATIVE);
        assertFalse(removable.isChecked());
        assertEquals(defaultPath, settings.getStoragePath());
        removable.performClick();
        answer(null, BUTTON_POSITIVE);
        assertTrue(removable.isChecked());
        // OK moves the storage path to CallRecorder/ inside the second dir.
        assertEquals(ContextCompat.getExternalFilesDirs(app, null)[1] + "/CallRecorder/",
                settings.getStoragePath());
    }

    @Test
    public void importAddsEachUnknownAudioFileOnce() throws Exception {
        // known.amr is already stored; new.amr is audio the database lacks; notes.txt is not
        // audio.
        TestData.addRecording(app, "known.amr", 1000);
        file("new.amr", 10);
        file("notes.txt", 10);
        // Import runs twice. The first run adds new and the second finds nothing, hence the
        // notification text with 0 and only 2 rows.
        for (int i = 0; i < 2; i++) {
            start("import_recordings").performClick();
            TestData.await(() -> !NotificationHelper.isImportInProgress());
        }
        List<Recording> all = new RecordingDatabase(app).getAllRecordings();
        assertEquals(2, all.size());
        assertEquals("new", all.get(0).getName());
        assertEquals(app.getString(R.string.recordings_imported, 0), shadowOf(shadowOf(
                app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void thirtyDaysSchedulesCleanupOfOldNonFavouritesAgainAfterBoot() throws Exception {
        // old and fav lie two hours (7200000 ms) before the 30-day cutoff and recent two hours
        // after, so only old qualifies once fav is a favourite.
        long cutoff = System.currentTimeMillis() - 30 * AlarmManager.INTERVAL_DAY;
        Recording old = TestData.addRecording(app, "old.amr", cutoff - 7200000);
        Recording fav = TestData.addRecording(app, "fav.amr", cutoff - 7200000);
        TestData.addRecording(app, "recent.amr", cutoff + 7200000);
        fav.setFavorite(1);
        new RecordingDatabase(app).updateRecording(fav);
        SwitchPreferenceCompat autoDelete = (SwitchPreferenceCompat) start("auto_delete_recordings");
        autoDelete.performClick();
        answer("30", BUTTON_POSITIVE);
        // Setting the days enables the boot receiver, and the summary gains " > 30".
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        assertEquals(app.getString(R.string.delete_automatically) + " > 30", autoDelete.getSummary());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        PendingIntent cleanup = shadowOf(alarms).peekNextScheduledAlarm().operation;
        // The scheduled alarm's PendingIntent is fired by hand instead of waiting for its time.
        cleanup.send();
        File oldFile = new File(old.getPath());
        TestData.await(() -> !oldFile.exists());
        assertFalse(oldFile.exists());
        List<Recording> left = new RecordingDatabase(app).getAllRecordings();
        assertEquals(2, left.size());
        assertEquals("recent", left.get(0).getName());
        assertTrue(new File(fav.getPath()).exists());
        alarms.cancel(cleanup);
        // With the alarm cancelled, the boot broadcast must schedule an equal PendingIntent again
        // through the enabled receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(cleanup, shadowOf(alarms).peekNextScheduledAlarm().operation);
        // Turning the switch off makes the same cleanup intent do nothing: old2 is past the cutoff
        // but survives the 300 ms sleep.
        autoDelete.performClick();
        Recording old2 = TestData.addRecording(app, "old2.amr", cutoff - 7200000);
        cleanup.send();
        Thread.sleep(300);
        assertTrue(new File(old2.getPath()).exists());
        assertEquals(app.getString(R.string.delete_automatically), start("auto_delete_recordings").getSummary());
    }

    @Test
    public void emptyDaysTurnsAutoDeleteOffAndCleanupDoesNothing() throws Exception {
        // Date 0 puts old past any cutoff, so its survival shows that cleanup did nothing.
        Recording old = TestData.addRecording(app, "old.amr", 0);
        SwitchPreferenceCompat autoDelete = (SwitchPreferenceCompat) start("auto_delete_recordings");
        autoDelete.performClick();
        // An empty days field turns auto-delete off: the switch goes off, the receiver is disabled
        // and the days become 0.
        answer("", BUTTON_POSITIVE);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertFalse(autoDelete.isChecked());
        assertEquals(0, settings.getAutoDeleteDays());
        new StorageCleaner(app).clean();
        Thread.sleep(300);
        assertTrue(new File(old.getPath()).exists());
    }

    @Test
    public void deleteOldNowRemovesOldRecordingsOnlyWhenAutoDeleteOn() throws Exception {
        Recording old = TestData.addRecording(app, "old.amr", 0);
        TestData.addRecording(app, "recent.amr", System.currentTimeMillis());
        settings.setAutoDeleteDays(30);
        // The delete-now item runs with auto-delete off, then on. old is removed only on the
        // second pass and recent stays, leaving 1 row.
        for (boolean on : new boolean[]{false, true}) {
            // The switch state is written straight to preferences, and the days were set to 30
            // through settings, bypassing the dialog.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_delete_recordings", on).commit();
            start("delete_old_recordings").performClick();
            TestData.await(() -> !NotificationHelper.isDeletingInProgress());
            assertEquals(!on, new File(old.getPath()).exists());
        }
        assertEquals(1, new RecordingDatabase(app).getAllRecordings().size());
    }
}
