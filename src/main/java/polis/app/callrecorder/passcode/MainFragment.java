package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.AppSettings;

/**
 * The passcode screen's first page: says whether a passcode is set; its button opens the keypad.
 */
public class MainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_passcode_main, container, false);
        AppSettings settings = AppSettings.getInstance();
        settings.init(getContext());
        ((TextView) view.findViewById(R.id.passcode_state)).setText(
                settings.getPasscode().isEmpty() ? R.string.passcode_off : R.string.passcode_on);
        view.findViewById(R.id.passcode_change_button).setOnClickListener(v ->
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_main_general, new PasscodeFragment()).commit());
        return view;
    }
}
