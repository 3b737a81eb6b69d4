/*
 * Robolectric tests of PermissionsActivity's OK button. clickOk grants the given permissions
 * through the application shadow, builds the activity and taps OK, so each test decides which of
 * the seven permissions are already held.
 */
package polis.app.callrecorder.permissions;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polis.app.callrecorder.R;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private static PermissionsActivity clickOk(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        PermissionsActivity a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        a.findViewById(R.id.permissions_button_ok).performClick();
        return a;
    }

    @Test
    public void requestsMissingAndFinishesOkWhenAllGranted() {
        PermissionsActivity a = clickOk(RECORD_AUDIO, INTERNET);
        // With RECORD_AUDIO and INTERNET granted, only the other five are requested, in exactly
        // this order.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, READ_CONTACTS,
                ACCESS_NETWORK_STATE, MODIFY_AUDIO_SETTINGS}, asked);
        // A zero-filled array means every entry is PERMISSION_GRANTED (0), so the activity
        // finishes with RESULT_OK.
        a.onRequestPermissionsResult(80, asked, new int[5]);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void anyDeniedOpensHelpPageAndFinishesWithoutResult() {
        PermissionsActivity a = clickOk();
        // A single -1 (PERMISSION_DENIED) among the results is enough to open a view intent and
        // finish without setting a result.
        a.onRequestPermissionsResult(80, new String[]{RECORD_AUDIO, INTERNET}, new int[]{0, -1});
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void allAlreadyGrantedButtonDoesNothing() {
        // With all seven permissions held, no request is made and the activity stays open.
        PermissionsActivity a = clickOk(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE,
                READ_CONTACTS, INTERNET, ACCESS_NETWORK_STATE, MODIFY_AUDIO_SETTINGS);
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertFalse(a.isFinishing());
    }
}
