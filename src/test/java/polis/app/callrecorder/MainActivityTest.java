/*
 * Robolectric checks of MainActivity's first screen. Two seeded recordings must fill the list, the
 * launch must start PermissionsActivity for a result, and three menu items must each open their
 * own screen. Data is seeded before the activity is built, and the main looper is drained before
 * anything is read.
 */
package polis.app.callrecorder;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import polis.app.callrecorder.cloud.CloudSettingsActivity;
import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.permissions.PermissionsActivity;
import polis.app.callrecorder.storage.StorageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsRecordingsAndAsksForPermissions() throws Exception {
        // Recordings go in before setup() so the list's first load finds them; the count of 2
        // checked below depends on exactly these two calls.
        TestData.addRecording(RuntimeEnvironment.getApplication(), "a.amr", 1000);
        TestData.addRecording(RuntimeEnvironment.getApplication(), "b.amr", 2000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the main looper runs work posted during setup, such as loading the list, before
        // the adapter count is read.
        ShadowLooper.idleMainLooper();
        assertNotNull((Toolbar) activity.findViewById(R.id.toolbar));
        RecyclerView list = activity.findViewById(R.id.recordList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Items and screens are parallel arrays: index i of one is paired with index i of the
        // other.
        int[] items = {R.id.menu_storage, R.id.menu_cloud, R.id.menu_passcode};
        Class<?>[] screens = {StorageActivity.class, CloudSettingsActivity.class, PasscodeActivity.class};
        // Each click is followed by exactly one read of the next started activity, so the order of
        // the items must match the order of the screens.
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
