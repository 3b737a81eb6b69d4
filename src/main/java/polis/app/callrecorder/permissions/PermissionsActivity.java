/*
 * Shows a screen that asks for the app's runtime permissions. onCreate applies the saved theme,
 * creates a PermissionsChecker bound to this activity, sets up a toolbar whose up arrow acts like
 * Back, and shows PermissionsFragment. The fragment's OK button requests whatever is still
 * missing. The platform's answer arrives in onRequestPermissionsResult and is passed to the
 * checker, which finishes the activity. The public checker field is the state the fragment and the
 * activity share.
 */
package polis.app.callrecorder.permissions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.AppSettings;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Created in onCreate before the fragment is added, so the fragment's button and the result
     * callback can rely on it being set.
     */
    public PermissionsChecker checker;

    private void onNavigateUp(View v)
    {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Settings are read before super.onCreate and setContentView because the theme has to be
        // set before any views are inflated.
        final AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        if(settings.isDarkTheme()) {
            AppLog.log("PermissionsActivity", "Set dark theme");
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        checker = new PermissionsChecker(this);

        setContentView(R.layout.activity_general);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.permissions));

        // Use the toolbar as the action bar
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so it is checked before the up arrow is enabled.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The up arrow does the same as the Back key.
        toolbar.setNavigationOnClickListener( view -> onNavigateUp(view));

        // A new fragment replaces whatever is in the container each time onCreate runs, including
        // after recreation.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main_general, new PermissionsFragment()).commit();
    }

    public static class PermissionsFragment extends Fragment {

        private void requestMissingPermissions(View view)
        {
            // When everything is already granted the button does nothing and the screen stays
            // open.
            if (!PermissionsChecker.hasAllPermissions(getContext())) {

                // The casts require getActivity() to be a PermissionsActivity. Request code 80 is not
                // checked when the result comes back.
                android.support.v4.app.ActivityCompat.requestPermissions(getActivity(),
                        ((PermissionsActivity)getActivity()).checker.getMissingPermissions().toArray(
                                new String[((PermissionsActivity)getActivity()).checker.getMissingPermissions().size()]),
                        80);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            View v = inflater.inflate(R.layout.fragment_permissions, container, false);

            Button ok_button = (Button) v.findViewById(R.id.permissions_button_ok);
            ok_button.setOnClickListener( view -> requestMissingPermissions(view) );
            return v;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The checker finishes this activity on either outcome, granted or not.
        checker.handlePermissionResult(requestCode, permissions, grantResults);
    }
}
