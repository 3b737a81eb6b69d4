/*
 * Robolectric tests of the cloud settings screens and of GCMService's upload task, mostly for
 * Google Drive. link runs the sign-in flow for a result and waits for a folder id. sync taps the
 * sync preference. state reads a recording's upload state back from the database. Uploads are
 * checked by comparing bytes in a directory under the app's files dir. The drive controller is
 * built on the first link and reused on later ones within the same test.
 */
package polis.app.callrecorder.cloud;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.android.gms.gcm.TaskParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.R;
import polis.app.callrecorder.TestData;
import polis.app.callrecorder.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.cloud.dropbox.DropboxPreferencesActivity;
import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    Application ctx = RuntimeEnvironment.getApplication();
    AppSettings settings = AppSettings.getInstance();
    /**
     * Directory where Drive uploads land in this setup; copies are looked up in it by file name.
     */
    File folder = new File(ctx.getFilesDir(), "google-drive/local@this.device/CallRecorder");
    /**
     * Stays null until link builds it, so tests that never link never create the Drive screen.
     */
    ActivityController<GoogleDrivePreferencesActivity> drive;

    /**
     * Static so DropboxTest can reuse it. Each call builds a fresh CloudSettingsActivity, so the
     * summaries read from it reflect the current settings.
     */
    public static PreferenceFragment cloud() {
        return (PreferenceFragment) Robolectric.buildActivity(CloudSettingsActivity.class).setup().get()
                .getFragmentManager().findFragmentById(R.id.content_main_general);
    }

    /**
     * Opens its own database on each call and returns -1 when the row is gone, which tests use to
     * detect a recording deleted after upload.
     */
    public static int state(Recording r) {
        RecordingDatabase db = new RecordingDatabase(RuntimeEnvironment.getApplication());
        Recording stored = db.getRecording(r.getId());
        db.close();
        return stored == null ? -1 : stored.getUploadState();
    }

    Recording add(String name) throws Exception {
        return TestData.addRecording(ctx, name, 1000);
    }

    GoogleDrivePreferencesActivity.DriveSettingsFragment fragment() {
        return (GoogleDrivePreferencesActivity.DriveSettingsFragment) drive.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_main_general);
    }

    Preference pref(String key) {
        return fragment().findPreference(key);
    }

    /**
     * Tapping link starts sign-in for a result. That intent is run in its own activity before the
     * OK result is delivered, and the folder id turning non-null marks the end of the background
     * folder lookup.
     */
    void link() throws Exception {
        // Reuses the existing controller on a second link, so relinking happens on the same
        // screen.
        if (drive == null)
            drive = Robolectric.buildActivity(GoogleDrivePreferencesActivity.class).setup();
        pref("google_drive_link").performClick();
        Intent signIn = shadowOf(drive.get()).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(SignInStandInActivity.class, signIn).setup();
        shadowOf(drive.get()).receiveResult(signIn, Activity.RESULT_OK, null);
        TestData.await(() -> settings.getGoogleDriveFolderId() != null);
    }

    void sync() {
        pref("google_drive_sync").performClick();
    }

    /**
     * Detects that the task ran only through its log line under the GCMService tag.
     */
    static boolean taskRan() {
        return ShadowLog.getLogsForTag("GCMService").stream().anyMatch(l -> l.msg.contains("onRunTask"));
    }

    @Test
    public void cloudListsProvidersAndOpensEach() {
        PreferenceFragment f = cloud();
        // Before any link, the Drive summary is empty.
        assertEquals("", f.findPreference("google_drive").getSummary());
        ListView list = f.getView().findViewById(android.R.id.list);
        // Clicks positions 0 and 1; the asserts below read the started activities in that same
        // order, Drive first and then Dropbox.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        assertEquals(GoogleDrivePreferencesActivity.class.getName(),
                shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DropboxPreferencesActivity.class.getName(),
                shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cloudNotAllowedShowsSignInToast() {
        // The flag is written before cloud() builds the screen, so the click finds cloud use
        // disallowed and starts nothing.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("cloud_allowed", false).commit();
        PreferenceFragment f = cloud();
        ((ListView) f.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        assertEquals(ctx.getString(R.string.sign_in_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
    }

    @Test
    public void driveLinkThenSyncUploadsEveryReadableRecording() throws Exception {
        Recording a = add("a.amr"), b = add("b.amr"), gone = add("gone.amr");
        // gone keeps its row but loses its file, so sync must skip it: its state stays 0 and no
        // copy appears in the folder.
        new File(gone.getPath()).delete();
        link();
        assertTrue(folder.isDirectory());
        // Linking enables all three dependent preferences; the unlink test checks that all three
        // are disabled again.
        assertTrue(pref("google_drive_sync").isEnabled() && pref("google_drive_wifi_only").isEnabled()
                && pref("google_drive_delete_uploaded_records").isEnabled());
        sync();
        // Waits for both states to reach 2 and the latest dialog to close. The asserts repeat
        // these checks because await does not fail on timeout.
        TestData.await(() -> state(a) == 2 && state(b) == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, state(a));
        assertEquals(2, state(b));
        assertEquals(0, state(gone));
        assertFalse(new File(folder, "gone.amr").exists());
        assertArrayEquals(Files.readAllBytes(new File(a.getPath()).toPath()),
                Files.readAllBytes(new File(folder, "a.amr").toPath()));
        // After linking, a freshly built cloud screen shows Drive as enabled.
        assertEquals(ctx.getString(R.string.enabled), cloud().findPreference("google_drive").getSummary());

        String id = settings.getGoogleDriveFolderId();
        // With the id cleared, the sync must still close its dialog. The saved id is restored
        // afterwards for the next step.
        settings.setGoogleDriveFolderId(null); // as if tapped before the folder lookup ends
        sync();
        TestData.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        settings.setGoogleDriveFolderId(id);

        fragment().uploadFile(new File(b.getPath()), b);
        // The upload started just above finishes after the screen is destroyed; this step passes
        // only if delivering its result to a destroyed screen throws nothing.
        drive.pause().stop().destroy(); // the upload ends after the screen is left
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unlinkCancelsTaskAndRelinkFindsFolderAndFiles() throws Exception {
        Recording a = add("a.amr");
        link();
        String id = settings.getGoogleDriveFolderId();
        sync();
        TestData.await(() -> state(a) == 2);
        // A task is scheduled just before unlinking. After the unlink it must never log onRunTask,
        // so await runs its full timeout and taskRan stays false.
        GCMService.scheduleGoogleDriveSync(ctx, a.getId());
        // A second click on link while signed in signs out, which is checked through
        // getLastSignedInAccount.
        pref("google_drive_link").performClick();
        assertNull(GoogleSignIn.getLastSignedInAccount(ctx));
        assertFalse(pref("google_drive_sync").isEnabled() || pref("google_drive_wifi_only").isEnabled()
                || pref("google_drive_delete_uploaded_records").isEnabled());
        TestData.await(CloudTest::taskRan);
        assertFalse(taskRan());

        // With the id cleared, relinking must look up the existing folder and recover the same id.
        settings.setGoogleDriveFolderId(null);
        link();
        assertEquals(id, settings.getGoogleDriveFolderId());
        // The row is reset to 0 while a.amr is already in the folder, and the test expects this
        // sync to leave the state at 0.
        a.setUploadState(0);
        RecordingDatabase db = new RecordingDatabase(ctx);
        db.updateRecording(a);
        db.close();
        sync();
        TestData.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, state(a));
    }

    @Test
    public void scheduledDriveTaskWaitsForWifiThenMarksOrDeletes() throws Exception {
        Recording a = add("a.amr"), b = add("b.amr");
        link();
        // Turns wifi-only on. Robolectric's default network is mobile data, so the scheduled task
        // must wait.
        pref("google_drive_wifi_only").performClick();
        GCMService.scheduleGoogleDriveSync(ctx, a.getId());
        // This wait is expected to time out; the assert then confirms that nothing was uploaded.
        TestData.await(() -> state(a) == 2); // Robolectric's network: mobile data
        assertEquals(0, state(a));
        // Making connected wifi the active network and advancing the clock by a minute lets the
        // waiting task run.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        TestData.await(() -> state(a) == 2);
        assertEquals(2, state(a));
        assertTrue(new File(folder, "a.amr").exists());

        // With delete-after-upload on, the next task removes both the local file and the row, so
        // state reads -1 while the copy stays in the folder.
        pref("google_drive_delete_uploaded_records").performClick();
        GCMService.scheduleGoogleDriveSync(ctx, b.getId());
        TestData.await(() -> state(b) == -1);
        assertEquals(-1, state(b));
        assertFalse(new File(b.getPath()).exists());
        assertTrue(new File(folder, "b.amr").exists());

        Recording gone = add("gone.amr");
        // A recording whose file is missing is left at 0 by the scheduled task, and nothing is
        // uploaded for it.
        new File(gone.getPath()).delete();
        GCMService.scheduleGoogleDriveSync(ctx, gone.getId());
        TestData.await(() -> state(gone) != 0);
        assertEquals(0, state(gone));
        assertFalse(new File(folder, "gone.amr").exists());
    }

    @Test
    public void taskForDeletedRecordingEndsWithResult2() {
        // No recordings are added in this test, so id 42 has no row, and onRunTask is expected to
        // return 2 for it.
        Bundle extras = new Bundle();
        extras.putLong("id", 42);
        assertEquals(2, Robolectric.setupService(GCMService.class)
                .onRunTask(new TaskParams("oneoff_sync_google_drive", extras)));
    }
}
