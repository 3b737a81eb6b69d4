package polis.app.callrecorder;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import polis.app.callrecorder.permissions.PermissionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsRecordingsAndAsksForPermissions() throws Exception {
        TestData.addRecording(RuntimeEnvironment.getApplication(), "a.amr", 1000);
        TestData.addRecording(RuntimeEnvironment.getApplication(), "b.amr", 2000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull((Toolbar) activity.findViewById(R.id.toolbar));
        RecyclerView list = activity.findViewById(R.id.recordList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
