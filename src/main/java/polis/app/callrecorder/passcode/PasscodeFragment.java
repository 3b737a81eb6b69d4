/*
 * Runs a two-step passcode setup on a four-dot keypad screen. Each key press goes through
 * handleKey, which works out how many digits are entered from the dot views themselves, then fills
 * or empties a dot. When the fourth dot fills, onPasscodeEntered either stores the code and asks
 * for it again, or compares the second entry with the first. A match saves the code and replaces
 * the screen with MainFragment. The Clear key takes the same save-and-leave path with an empty
 * code.
 */
package polis.app.callrecorder.passcode;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import polis.app.callrecorder.R;

public class PasscodeFragment extends PasscodeBaseFragment {

    /**
     * Holds the first complete entry until the confirming entry arrives. It is overwritten on the
     * next first entry after a mismatch.
     */
    private String firstPasscode = "";

    /**
     * False while the first entry is being typed and true while waiting for the re-entry. A
     * mismatch sets it back to false.
     */
    private boolean awaitingConfirm = false;

    /**
     * When the key pad button clicked.
     *
     * @param key  - key code (0..9 - button numbers, 10 - clear, 11 - backspace)
     */

    private void onKeyPressed(int key, View view)
    {
        handleKey(key);
    }

    private void clearDots() {
        // Assumes exactly four dots, at indexes 0 to 3.
        for (int i = 0; i < 4; i++) {
            dots.get(i).setText("");
            dots.get(i).setBackgroundResource(R.drawable.text_rounded_empty);
        }
    }

    private void clearPasscode() {
        // Clear does more than blank the dots: it saves an empty string as the passcode and moves
        // on to MainFragment, the same path a confirmed code takes.
        saveAndContinue("");
    }

    /**
     * When 4 digits of the password have been entered.
     * @param passcode - 4 digits combination.
     */
    private void onPasscodeEntered(String passcode) {

        // The dots are blanked so that handleKey counts from zero again for the second entry.
        if(!awaitingConfirm) {
            awaitingConfirm = true;
            this.firstPasscode = passcode;
            messageView.setText(R.string.reenter_passcode);
            clearDots();
        }
        else {
            // contentEquals compares the characters. For example, "1234" then "1234" saves the
            // code, while "1234" then "1243" returns to the first step.
            if(firstPasscode.contentEquals(passcode)) {
                saveAndContinue(passcode);
            }
            else {
                awaitingConfirm = false;
                messageView.setText(R.string.enter_passcode);
                clearDots();
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.passcode_did_not_match,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves the passcode and shows the next fragment.
     */
    private void saveAndContinue(String passcode)
    {
        // The code is saved before the content view is swapped. commit() schedules the replacement
        // rather than running it at once.
        savePasscode(passcode);

        FragmentManager fragmentManager = getFragmentManager();
        MainFragment fragment = new MainFragment();
        fragmentManager.beginTransaction().replace(R.id.content_main_general, fragment).commit();
    }

    /**
     * Handles a key press from the key pad.
     */
    private void handleKey(int key)
    {
        // The count is not stored anywhere; it is rebuilt from the dots on each press. Dots fill
        // left to right, so for "1","2","","" the count is 2: the next digit goes to index 2 and
        // backspace empties index 1.
        int digitsEntered = 0;
        for (int i = 0; i < 4; i++) {
            if (this.dots.get(i).getText().length() > 0)
                digitsEntered++;
        }

        switch (key) {
            case 10:
                //Clear
                clearPasscode();
                break;
            case 11:
                //BackSpace
                if (digitsEntered > 0) {
                    this.dots.get(digitsEntered - 1).setText("");
                    this.dots.get(digitsEntered - 1).setBackgroundResource(R.drawable.text_rounded_empty);
                    digitsEntered--;
                }
                break;
            default:
                // This guard keeps the dot index within 0 to 3.
                if (digitsEntered < 4) {
                    this.dots.get(digitsEntered).setText(String.valueOf(key));
                    this.dots.get(digitsEntered).setBackgroundResource(R.drawable.text_rounded_filled);
                    digitsEntered++;
                }
                break;
        }

        // Reached once a digit fills the fourth dot. The code is the dot texts joined in order, so
        // 1,2,3,4 gives "1234".
        if (digitsEntered >= 4) {
            String tempCode = "";
            for (int i = 0; i < 4; i++) {
                tempCode += this.dots.get(i).getText();
            }

            onPasscodeEntered(tempCode);
        }
    }

    public void bindKeypadButtons()
    {
        // Each button's list position is its key code: positions 0 to 9 are digits, 10 is clear
        // and 11 is backspace. The index is copied to a final local so the lambda can capture it.
        for (int i = 0; i < 12; i++) {
            final int index = i;
            this.keypadButtons.get(i).setOnClickListener(v -> onKeyPressed(index, v));
        }
    }

    /**
     * Overrides the base class's package-private setupViews. Here it only wires the keypad.
     */
    @Override
    void setupViews()
    {
        bindKeypadButtons();
    }
}
