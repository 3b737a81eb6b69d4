/*
 * Hosts the cloud settings screen: the activity applies the theme, sets up a toolbar whose
 * navigation arrow acts as Back, and shows a preference fragment with Dropbox and Google Drive
 * entries. Each entry's summary reads "enabled" when AppSettings reports that service on and is
 * blank otherwise, refreshed on creation and again on every resume. Tapping an entry opens that
 * service's own preferences activity only when AppSettings allows cloud use; otherwise a long
 * toast asks the user to sign in.
 */
package polis.app.callrecorder.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.cloud.dropbox.DropboxPreferencesActivity;
import polis.app.callrecorder.data.AppSettings;

public class CloudSettingsActivity extends AppCompatActivity {

    private void goBack(View v){
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be chosen before super.onCreate and setContentView so that the dark
        // style reaches the views inflated below.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        if(settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar_general);
        mainToolbar.setTitle(getString(R.string.cloud));
        setSupportActionBar(mainToolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's navigation arrow does exactly what the system Back key does.
        mainToolbar.setNavigationOnClickListener(v -> goBack(v));

        // The platform fragment manager is used because CloudSettingsFragment extends the
        // framework PreferenceFragment; replace removes whatever fragment already sits in the
        // container.
        getFragmentManager().beginTransaction().replace(R.id.content_main_general, new CloudSettingsFragment()).commit();

    }

    public static class CloudSettingsFragment extends PreferenceFragment {

        AppSettings settings;

        Preference dropboxPreference;
        Preference googleDrivePreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must run before the lookups below, which find the two entries by their keys
            // "dropbox" and "google_drive".
            addPreferencesFromResource(R.xml.cloud_preferances);

            settings = AppSettings.getInstance();
            settings.init(getActivity());

            dropboxPreference = (Preference) getPreferenceScreen().findPreference("dropbox");
            dropboxPreference.setOnPreferenceClickListener(preference -> onDropboxClick(preference));

            googleDrivePreference = (Preference) getPreferenceScreen().findPreference("google_drive");
            googleDrivePreference.setOnPreferenceClickListener(preference -> onGoogleDriveClick(preference));

            // The first fill happens here, before the screen is shown.
            updateSummaries();
        }

        private void updateSummaries() {

            if(settings.isDropboxEnabled()){
                dropboxPreference.setSummary(getString(R.string.enabled));
            }
            else{
                // The empty string clears a previous "enabled" text when the service has been
                // switched off since the last refresh.
                dropboxPreference.setSummary("");
            }

            if(settings.isGoogleDriveEnabled()){
                googleDrivePreference.setSummary(getString(R.string.enabled));
            }
            else
            {
                googleDrivePreference.setSummary("");
            }

        }

        private boolean onDropboxClick(Preference preference) {

            // Both branches fall through to return true, so the click counts as handled either
            // way.
            if(settings.isCloudAllowed()){
                getActivity().startActivity(new Intent(getActivity(), DropboxPreferencesActivity.class));
            }
            else
            {
                showSignInRequired();
            }

            return true;
        }

        private boolean onGoogleDriveClick(Preference preference) {

            if(settings.isCloudAllowed()){
                getActivity().startActivity(new Intent(getActivity(), GoogleDrivePreferencesActivity.class));
            }
            else
            {
                showSignInRequired();
            }

            return true;
        }

        private void showSignInRequired() {
            Toast.makeText(getActivity(), R.string.sign_in_required, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Coming back from the Dropbox or Drive preferences screen triggers this, so a service
            // enabled or disabled there is reflected at once.
            updateSummaries();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
