/*
 * Hosts the storage screen. It applies the dark theme from AppSettings before the base onCreate
 * and content inflation, and sets up a toolbar whose up arrow behaves like Back.
 * refreshStorageFragment lets code running on this screen ask the embedded StorageFragment to
 * recompute its figures.
 */
package polis.app.callrecorder.storage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.AppSettings;

public class StorageActivity extends AppCompatActivity{

    /**
     * StoragePreferenceFragment calls this after it changes the storage path or media visibility,
     * so the counts shown match the new settings.
     */
    public void refreshStorageFragment(){
        StorageFragment storageFragment = (StorageFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.storage_fragment);
        storageFragment.updateStorageInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // settings must be initialised before isDarkTheme is read, and setTheme only takes effect
        // when called before super.onCreate and setContentView.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        if (settings.isDarkTheme()){
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_activity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.storage));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Add a listener to catch when the navigation icon in the toolbar is pressed
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StorageActivity.this.onBackPressed();
            }
        });
    }
}
