/*
 * Robolectric tests of the passcode keypad in PasscodeActivity. A code is saved only after it is
 * typed twice the same way; a mismatch resets to the first entry; backspace and clear act on the
 * digits and on the saved code. openKeypad builds the activity and taps the change button. press
 * clicks keys by id and then drains the main looper, so posted UI updates land before the asserts.
 */
package polis.app.callrecorder.passcode;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import polis.app.callrecorder.data.AppSettings;

import static org.junit.Assert.assertEquals;
import static polis.app.callrecorder.R.id.*;
import static polis.app.callrecorder.R.string.*;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {

    private PasscodeActivity activity;

    private void openKeypad() {
        activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        activity.findViewById(passcode_change_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void press(int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sameCodeTwiceSavesItAndMainPageShowsItSet() {
        openKeypad();
        press(key_1, key_2, key_3, key_4);
        assertEquals(activity.getString(reenter_passcode), text(passcode_message));
        press(key_1, key_2, key_3, key_4);
        // The code is saved as its four digits, and the state text on the main page switches to
        // on.
        assertEquals("1234", AppSettings.getInstance().getPasscode());
        assertEquals(activity.getString(passcode_on), text(passcode_state));
    }

    @Test
    public void mismatchShowsToastAndAsksForFirstEntryAgain() {
        openKeypad();
        // Eight presses: 1234 and then 4321. The second group of four completes the re-entry and
        // fails to match.
        press(key_1, key_2, key_3, key_4, key_4, key_3, key_2, key_1);
        assertEquals(activity.getString(passcode_did_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(enter_passcode), text(passcode_message));
        // The first dot is empty again, so the digits entered so far were cleared.
        assertEquals("", text(dot_1));
        press(key_5, key_6, key_7, key_8);
        assertEquals(activity.getString(reenter_passcode), text(passcode_message));
        // After a new first entry of 5678, nothing has been saved, so the passcode is still empty.
        assertEquals("", AppSettings.getInstance().getPasscode());
    }

    @Test
    public void backspaceRemovesLastDigitAndClearTurnsPasscodeOff() {
        openKeypad();
        // A code is saved directly, so the clear key has one to remove.
        AppSettings.getInstance().setPasscode("9999");
        press(key_1, key_2, key_backspace, key_3);
        // Pressing 1, 2, backspace and 3 leaves 1 and 3 in the first two dots and the third dot
        // empty, so the three joined read 13.
        assertEquals("13", text(dot_1) + text(dot_2) + text(dot_3));
        press(key_clear);
        assertEquals("", AppSettings.getInstance().getPasscode());
        assertEquals(activity.getString(passcode_off), text(passcode_state));
    }
}
