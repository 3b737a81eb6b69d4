/*
 * Drives the recordings list of MainActivity under Robolectric: each test seeds recordings through
 * TestData and opens the activity with start. It then taps, long-presses, searches or runs
 * action-mode items, and checks the fragment's recordings list, the database, files on disk and
 * the intents the activity started. start must run first, because it sets act and list, which the
 * other helpers read. Helpers that touch the UI idle the main looper before or after acting, so
 * posted loads, layouts and snackbars are in place before the checks. Private state (the static
 * action mode, the refresh listener, FileProvider's root cache) is reached by reflection.
 */
package polis.app.callrecorder.recordings;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.TestData;
import polis.app.callrecorder.data.Recording;
import polis.app.callrecorder.data.RecordingDatabase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private RecyclerView list;
    /**
     * Recordings returned by TestData in the order of start's arguments, so seeded.get(k) is the
     * k-th name.
     */
    private final List<Recording> seeded = new ArrayList<>();

    /** Seeds recordings, listed in this order, and opens the app. */
    private void start(String... names) throws Exception {
        // Dates fall with position. For start("a", "b"), a gets 2000 and b gets 1000, so the first
        // name is newest and the tests expect it on row 0. Likewise "cab" puts c, added at 5000,
        // first.
        for (int i = 0; i < names.length; i++)
            seeded.add(TestData.addRecording(app, names[i] + ".amr", 1000L * (names.length - i)));
        // setup() takes the activity through create, start and resume, so its fragment and list
        // exist before any check.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        // Drops intents started while opening, so getNextStartedActivity in a test returns only
        // what that test triggered.
        shadowOf(act).clearNextStartedActivities();
        ((Map<?, ?>) field(FileProvider.class, "sCache", null)).clear(); // roots outlive a test's folder
        // Runs work posted during startup, such as the first load of the list, before the list is
        // looked up.
        idle(50);
        list = act.findViewById(R.id.recordList);
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks due in that span; idle(11000) in
     * the pending-delete test relies on this to reach the delete timeout.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private RecordingsFragment frag() {
        return (RecordingsFragment) act.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Idles first so the RecyclerView has laid out rows for the current data. A position that is
     * not laid out has no view holder, and this line would then throw NullPointerException.
     */
    private View row(int i) {
        idle(50);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Joins the names in the fragment's current list order, so "bd" means exactly rows b then d.
     */
    private String names() {
        StringBuilder s = new StringBuilder();
        for (Recording r : frag().recordings) s.append(r.getName());
        return s.toString();
    }

    /**
     * Reads a possibly private field; pass null as o for a static field.
     */
    private static Object field(Class<?> c, String name, Object o) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * actionMode is static in RecordingsFragment, hence the null owner. It is null while no action
     * mode is open, and action would then throw.
     */
    private ActionMode mode() throws Exception {
        return (ActionMode) field(RecordingsFragment.class, "actionMode", null);
    }

    /**
     * Runs a contextual-menu item as if tapped, then idles so its list changes and started intents
     * are in place.
     */
    private void action(int id) throws Exception {
        mode().getMenu().performIdentifierAction(id, 0);
        idle(50);
    }

    /** A drag on the list (rows take a tap themselves). */
    private void touch() {
        // An ACTION_MOVE at (1, 1) dispatched to the list; the delete tests rely on such a touch
        // committing a pending delete.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
    }

    /**
     * Opens its own database and closes it, so the count shows committed rows rather than the
     * fragment's list, which drops rows before a delete is committed.
     */
    private int rowsInDb() {
        RecordingDatabase db = new RecordingDatabase(app);
        int n = db.getAllRecordings().size();
        db.close();
        return n;
    }

    /**
     * Reads the whole stream through the content resolver, so a content URI is judged by what it
     * serves. Seeded files hold their own name, as the "a.amr" check below shows.
     */
    private String read(Uri uri) throws Exception {
        return new String(app.getContentResolver().openInputStream(uri).readAllBytes());
    }

    private void search(String text) {
        Toolbar bar = act.findViewById(R.id.toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, false);
        idle(50);
    }

    @Test
    public void listShowsRowsAndPullToRefreshReloads() throws Exception {
        start("a", "b");
        assertEquals("a", ((TextView) row(0).findViewById(R.id.recording_name)).getText().toString());
        TestData.addRecording(app, "c.amr", 5000);
        SwipeRefreshLayout swipe = act.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener", swipe)).onRefresh();
        // c was added at 5000 after opening and now comes before a (2000) and b (1000), so the
        // refresh reloaded from the database.
        assertEquals("cab", names());
    }

    @Test
    public void searchMatchesNameNumberOrNote() throws Exception {
        start("alice", "bob", "carl");
        RecordingDatabase db = new RecordingDatabase(app);
        // Number and note are written to the database only after the list loaded, so matches on
        // "555" (bob's number) and "oss" (carl's note) show the search reads stored rows.
        seeded.get(1).setNumber("555");
        seeded.get(2).setNote("boss");
        db.updateRecording(seeded.get(1));
        db.updateRecording(seeded.get(2));
        db.close();
        search("lic");
        assertEquals("alice", names());
        search("555");
        assertEquals("bob", names());
        search("oss");
        assertEquals("carl", names());
    }

    @Test
    public void tapOpensPlayerWithContentUri() throws Exception {
        start("a", "b");
        row(1).performClick();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Player.class.getName(), i.getComponent().getClassName());
        assertEquals("b.amr", i.getStringExtra("file_Name"));
        // The play URI must be a FileProvider content URI under the app's authority, not a file
        // path.
        assertTrue(i.getStringExtra("play_Uri").startsWith("content://polis.app.callrecorder.fileprovider/"));
    }

    @Test
    public void externalPlayerGetsViewIntentOrToast() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_external_player", true).commit();
        start("a");
        row(0).performClick();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("audio/amr", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("a.amr", read(i.getData()));
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so the second tap takes the no-player branch and shows the toast.
        shadowOf(app).checkActivities(true);
        row(0).performClick();
        assertEquals(app.getString(R.string.no_player_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSelectAllAndShare() throws Exception {
        start("a", "b", "c");
        // A long press opens the action mode with that row selected. Its title is the selected
        // count, and taps now toggle selection instead of playing.
        row(1).performLongClick();
        assertEquals("1", mode().getTitle());
        row(0).performClick();
        assertEquals("2", mode().getTitle());
        row(2).performClick();
        assertEquals("3", mode().getTitle());
        // Tapping row 0 again deselects it, so the count goes from 3 to 2.
        row(0).performClick();
        assertEquals("2", mode().getTitle());
        action(R.id.menu_select_all);
        assertEquals("3", mode().getTitle());
        // Share wraps one ACTION_SEND_MULTIPLE, holding a content URI per selected recording, in a
        // chooser.
        action(R.id.menu_share);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        mode().finish();
    }

    @Test
    public void recordingOutsideFirstExternalFilesDirPlaysSharesAndOpensOutside() throws Exception {
        // The file sits under the internal files dir, outside the first external files dir.
        // Playing, sharing and the external player must still give URIs that read back its
        // content.
        File file = new File(app.getFilesDir(), "CallRecorder/card.amr");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "card".getBytes());
        RecordingDatabase db = new RecordingDatabase(app);
        db.addRecording(new Recording("card", file.getPath(), 1000));
        db.close();
        start();
        row(0).performClick();
        assertEquals("card", read(Uri.parse(shadowOf(act).getNextStartedActivity().getStringExtra("play_Uri"))));
        row(0).performLongClick();
        action(R.id.menu_share);
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("card", read(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)));
        mode().finish();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_external_player", true).commit();
        // A second start opens a new activity and seeds nothing; the tap below goes through it
        // with the external player on.
        start();
        row(0).performClick();
        assertEquals("card", read(shadowOf(act).getNextStartedActivity().getData()));
    }

    @Test
    public void lockRenamesUnlockRestoresAndDeleteKeepsLocked() throws Exception {
        start("a", "b");
        String path = seeded.get(0).getPath();
        row(0).performLongClick();
        action(R.id.menu_lock);
        // Locking renames the file, so a.amr becomes a_lock.amr in the same folder; locking again
        // unlocks it and restores the name.
        assertTrue(new File(path.replace(".amr", "_lock.amr")).exists());
        row(0).performLongClick();
        action(R.id.menu_lock);
        assertTrue(new File(path).exists());
        row(0).performLongClick();
        action(R.id.menu_lock);
        // The third lock leaves a locked. Select all then takes both rows into the delete, but the
        // locked row stays in the list and only b goes.
        row(0).performLongClick();
        action(R.id.menu_select_all);
        action(R.id.menu_delete);
        assertEquals("a", names());
        // Commits the pending delete so the database and disk can be checked.
        touch();
        RecordingDatabase db = new RecordingDatabase(app);
        assertEquals(1, db.getAllRecordings().size());
        assertEquals(1, db.getAllRecordings().get(0).getLocked());
        assertFalse(new File(seeded.get(1).getPath()).exists());
        db.close();

        String locked = path.replace(".amr", "_lock.amr");
        new File(locked).delete(); // a failed rename keeps the stored path
        row(0).performLongClick();
        action(R.id.menu_lock);
        db = new RecordingDatabase(app);
        assertEquals(locked, db.getAllRecordings().get(0).getPath());
        db.close();
    }

    @Test
    public void deleteThenUndoPutsRowsBackInPlace() throws Exception {
        start("a", "b", "c", "d");
        row(0).performLongClick();
        // Rows 0 and 2, a and c, are selected, which leaves "bd".
        row(2).performClick();
        action(R.id.menu_delete);
        assertEquals("bd", names());
        // Gives the snackbar time to appear; its text counts the 2 removed rows.
        idle(500);
        assertEquals("2 deleted", ((TextView) act.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // The snackbar action undoes the delete, and the rows return to their old positions rather
        // than being appended.
        act.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(500);
        assertEquals("abcd", names());
        // After a touch that would commit a pending delete, all 4 rows are still stored, so undo
        // cancelled it.
        touch();
        assertEquals(4, rowsInDb());
    }

    @Test
    public void pendingDeleteIsCommittedByTouchSearchTimeoutOrLeaving() throws Exception {
        start("a", "b", "c", "d", "e");
        // Each way of committing a pending delete is tried in turn. Destroying the activity comes
        // last, because later rounds still need it.
        Runnable[] commits = {
                this::touch,
                () -> search(""),
                () -> idle(11000),
                () -> ctl.pause().stop().destroy()};
        for (int k = 0; k < commits.length; k++) {
            // Row 0 is seeded.get(k), since earlier rounds removed the first k names.
            row(0).performLongClick();
            action(R.id.menu_delete);
            // While pending, the row is still stored: 5 - k rows before the commit and 4 - k
            // after, for example 5 then 4 when k = 0.
            assertEquals(5 - k, rowsInDb());
            commits[k].run();
            assertEquals(4 - k, rowsInDb());
            assertFalse(new File(seeded.get(k).getPath()).exists());
        }
    }
}
