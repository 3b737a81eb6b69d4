package polis.app.callrecorder.cloud.dropbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;

import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.data.AppSettings;

/**
 * Screen for linking and unlinking the Dropbox account and choosing the Wi-Fi-only option.
 */
public class DropboxPreferencesActivity extends AppCompatActivity {

    private void goBack(View v){
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Settings must be initialised before the theme check, and setTheme must come before
        // super.onCreate so the views use the chosen theme.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        if(settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar_general);
        mainToolbar.setTitle(getString(R.string.dropbox_settings_title));
        setSupportActionBar(mainToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mainToolbar.setNavigationOnClickListener(v -> goBack(v));

        getSupportFragmentManager().beginTransaction().replace(R.id.content_main_general, new DropboxSettingsFragment()).commit();
    }

    public static class DropboxSettingsFragment extends PreferenceFragmentCompat {

        AppSettings appSettings;

        private Preference linkPreference;
        private Preference wifiOnlyPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.dropbox_preferances);

            appSettings = AppSettings.getInstance();
            appSettings.init(getContext());

            // These keys must match dropbox_preferances.
            linkPreference = findPreference("dropbox_link");
            linkPreference.setOnPreferenceClickListener(preference -> onLinkClick(preference));

            wifiOnlyPreference = findPreference("dropbox_wifi_only");
        }

        /**
         * Runs when the screen shows and again on return from the SDK's auth screen, whose token
         * (if any) is stored here.
         */
        @Override
        public void onResume() {
            super.onResume();

            String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                // The SDK keeps its result until the next auth; clear it once stored, so a later
                // resume after unlinking does not link the old token again.
                AuthActivity.result = null;
                appSettings.setDropboxAccessToken(accessToken);
                appSettings.setDropboxEnabled(true);
                DropboxClientFactory.init(accessToken);
            }

            showLinkState();
        }

        private void showLinkState() {
            boolean linked = appSettings.isDropboxEnabled();
            linkPreference.setTitle(getString(linked ? R.string.dropbox_unlink : R.string.dropbox_link));
            linkPreference.setSummary(getString(linked ? R.string.dropbox_linked : R.string.dropbox_not_linked));
            wifiOnlyPreference.setEnabled(linked);
        }

        /**
         * Unlinks when linked, and cancels any pending Dropbox task so nothing uploads after
         * unlinking. Otherwise it starts the SDK's auth flow; the result arrives in onResume.
         */
        private boolean onLinkClick(Preference preference) {

            if(appSettings.isDropboxEnabled()) {
                appSettings.setDropboxAccessToken(null);
                appSettings.setDropboxEnabled(false);
                GCMService.cancelDropboxSync(getContext());
                showLinkState();
            }
            else
                Auth.startOAuth2Authentication(getContext(), getString(R.string.dropbox_app_key));

            return false;
        }
    }
}
