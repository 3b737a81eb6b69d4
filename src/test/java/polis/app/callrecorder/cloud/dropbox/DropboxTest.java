/*
 * Robolectric tests of Dropbox linking and scheduled Dropbox uploads. The client's HTTP requestor
 * is pointed at a local server that stores files in a files-dir folder. setUp links the account
 * before each test: it seeds two recordings, runs the SDK's AuthActivity and feeds it a redirect
 * that echoes the state it sent out. tearDown restores the standard requestor and clears the
 * stored auth result, so no link carries over between tests.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.standin.LocalDropboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import polis.app.callrecorder.R;
import polis.app.callrecorder.TestData;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.data.AppSettings;
import polis.app.callrecorder.data.Recording;

import static org.junit.Assert.*;
import static polis.app.callrecorder.cloud.CloudTest.cloud;
import static polis.app.callrecorder.cloud.CloudTest.state;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    Application ctx = RuntimeEnvironment.getApplication();
    File server = new File(ctx.getFilesDir(), "dropbox-server");
    ActivityController<DropboxPreferencesActivity> prefs;
    Recording a, b;

    /** Links through the SDK's auth flow, its result delivered the way the browser would. */
    @Before
    public void setUp() throws Exception {
        // Set before any client is built, so uploads are written into the server folder.
        DropboxClientFactory.httpRequestor = new LocalDropboxServer(server);
        a = TestData.addRecording(ctx, "a.amr", 1000);
        b = TestData.addRecording(ctx, "b.amr", 2000);
        prefs = Robolectric.buildActivity(DropboxPreferencesActivity.class).setup();
        pref("dropbox_link").performClick();
        Intent toAuth = shadowOf(prefs.get()).getNextStartedActivity();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, toAuth).setup();
        // Idling lets AuthActivity start its outgoing intent. Its state parameter is read back and
        // echoed in the redirect, because the SDK matches it before accepting the result.
        shadowOf(Looper.getMainLooper()).idle();
        String state = shadowOf(auth.get()).getNextStartedActivity().getData().getQueryParameter("state");
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-localappkey://1/connect?oauth_token=oauth2:"
                + "&oauth_token_secret=test-token&uid=12345&state=" + Uri.encode(state))));
        // Pausing and resuming the settings screen lets it pick up the finished auth when it
        // resumes.
        prefs.pause().resume();
    }

    @After
    public void tearDown() {
        DropboxClientFactory.httpRequestor = StandardHttpRequestor.INSTANCE;
        AuthActivity.result = null;
    }

    Preference pref(String key) {
        return ((PreferenceFragmentCompat) prefs.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_main_general)).findPreference(key);
    }

    @Test
    public void linkShowsLinkedAndUnlinkForgetsAccount() {
        assertEquals(ctx.getString(R.string.dropbox_linked), pref("dropbox_link").getSummary());
        assertEquals(ctx.getString(R.string.enabled), cloud().findPreference("dropbox").getSummary());
        // A second click unlinks. The resume refreshes the summary, and the stored access token
        // must be gone.
        pref("dropbox_link").performClick();
        prefs.pause().resume();
        assertNull(AppSettings.getInstance().getDropboxAccessToken());
        assertEquals(ctx.getString(R.string.dropbox_not_linked), pref("dropbox_link").getSummary());
    }

    @Test
    public void scheduledSyncUploadsBothRecordings() throws Exception {
        GCMService.scheduleDropboxSync(ctx, a.getId());
        GCMService.scheduleDropboxSync(ctx, b.getId());
        // After a Dropbox upload the state reads 1, where Drive uses 2. Each server file must hold
        // the bytes TestData wrote, which are the file's own name.
        TestData.await(() -> state(a) == 1 && state(b) == 1);
        assertEquals(1, state(a));
        assertEquals(1, state(b));
        for (String name : new String[]{"a.amr", "b.amr"})
            assertArrayEquals(name.getBytes(), Files.readAllBytes(new File(server, name).toPath()));
    }

    @Test
    public void onMobileDataOnlyAnyNetworkTaskRuns() throws Exception {
        // Wifi-only is on when a is scheduled and off when b is scheduled. On mobile data a waits
        // and stays at 0, while b runs.
        pref("dropbox_wifi_only").performClick();
        GCMService.scheduleDropboxSync(ctx, a.getId());
        pref("dropbox_wifi_only").performClick();
        GCMService.scheduleDropboxSync(ctx, b.getId());
        // Expected to time out, since a stays at 0; the asserts below check both states.
        TestData.await(() -> state(a) == 1); // Robolectric's network: mobile data
        assertEquals(0, state(a));
        assertEquals(1, state(b));
    }

    @Test
    public void disabledAfterSchedulingUploadsNothing() throws Exception {
        GCMService.scheduleDropboxSync(ctx, a.getId());
        // Disabling Dropbox after scheduling must stop the upload when the task runs: the state
        // stays 0 and the server gets no file.
        AppSettings.getInstance().setDropboxEnabled(false);
        TestData.await(() -> state(a) == 1);
        assertEquals(0, state(a));
        assertFalse(new File(server, "a.amr").exists());
    }
}
