package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.AppSettings;

/**
 * The passcode keypad: four dots, twelve keys (index = key code: 0..9, 10 clear, 11 backspace) and
 * a message line. Subclasses wire the keys in setupViews.
 */
public abstract class PasscodeBaseFragment extends Fragment {

    private static final int[] DOT_IDS = {R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4};
    private static final int[] KEY_IDS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3,
            R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9,
            R.id.key_clear, R.id.key_backspace};

    List<TextView> dots = new ArrayList<>();
    List<Button> keypadButtons = new ArrayList<>();
    TextView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_passcode, container, false);
        for (int id : DOT_IDS) {
            dots.add((TextView) view.findViewById(id));
        }
        for (int id : KEY_IDS) {
            keypadButtons.add((Button) view.findViewById(id));
        }
        messageView = view.findViewById(R.id.passcode_message);
        setupViews();
        return view;
    }

    /**
     * Stores the passcode; "" turns the passcode off.
     */
    void savePasscode(String passcode) {
        AppSettings settings = AppSettings.getInstance();
        settings.init(getContext());
        settings.setPasscode(passcode);
    }

    abstract void setupViews();
}
