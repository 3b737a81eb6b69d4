package polis.app.callrecorder.cloud.dropbox;

import android.content.Context;

import polis.app.callrecorder.data.AppSettings;

/**
 * The linked Dropbox account. Creating it readies DropboxClientFactory with the stored token, when
 * there is one.
 */
public class Dropbox {

    public Dropbox(Context context) {
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.init(context);

        String accessToken = appSettings.getDropboxAccessToken();
        if (accessToken != null)
            DropboxClientFactory.init(accessToken);
    }
}
