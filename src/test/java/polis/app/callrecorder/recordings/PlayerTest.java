/*
 * Robolectric tests of the Player activity, driven through its package-visible media player, seek
 * bar, buttons and state fields. Before each test the content URI is registered with
 * ShadowMediaPlayer as 65 seconds long. open starts Player with that URI and a file name, then
 * runs the looper for 50 ms so that preparing and starting finish. Tests advance the looper clock
 * to move playback forward and identify the play/pause icon by the resource id its drawable was
 * created from.
 */
package polis.app.callrecorder.recordings;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.*;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.R;
import polis.app.callrecorder.TestData;
import polis.app.callrecorder.data.AppSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String URI = "content://polis.app.callrecorder.fileprovider/a.amr";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final DataSource source = DataSource.toDataSource(app, Uri.parse(URI));

    @Before
    public void media() {
        // Duration 65000 ms with no preparation delay; the duration label shows it as 01:05.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    private ActivityController<Player> open() {
        Intent i = new Intent(app, Player.class).putExtra("play_Uri", URI).putExtra("file_Name", "a.amr");
        ActivityController<Player> c = Robolectric.buildActivity(Player.class, i).setup();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return c;
    }

    private static int icon(Player p) {
        return shadowOf(p.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    private static String text(Player p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseSeekSpeakerBackAndRelease() throws Exception {
        ActivityController<Player> c = open();
        Player p = c.get();
        assertEquals("a.amr", text(p, R.id.playerDescription));
        assertEquals("01:05", text(p, R.id.playerDuration));
        assertEquals(R.drawable.ic_pause_circle, icon(p));
        // Advancing the clock by two seconds moves the position label to 00:02 and the seek bar to
        // at least 2000 ms.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestData.await(() -> text(p, R.id.playerCurrentLoc).equals("00:02"));
        assertEquals("00:02", text(p, R.id.playerCurrentLoc));
        assertTrue(p.seekBar.getProgress() >= 2000);

        p.playPauseButton.performClick();
        assertFalse(p.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_circle, icon(p));
        // Progress set on the seek bar while paused is where playback resumes: 30000 ms after the
        // next click.
        p.seekBar.setProgress(30000);
        p.playPauseButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(p.mediaPlayer.isPlaying());
        assertEquals(30000, p.mediaPlayer.getCurrentPosition());
        // 36 more seconds from 30 s passes the 65 s end. On completion the bar returns to 0 and
        // the icon to play, and the next play starts within the first second.
        ShadowLooper.idleMainLooper(36, TimeUnit.SECONDS);
        TestData.await(() -> p.seekBar.getProgress() == 0);
        assertEquals(0, p.seekBar.getProgress());
        assertEquals(R.drawable.ic_play_circle, icon(p));
        p.playPauseButton.performClick();
        assertTrue(p.mediaPlayer.getCurrentPosition() < 1000);

        // The speaker button toggles two states: the first press gives MODE_IN_COMMUNICATION with
        // speakerphone off, the second gives MODE_NORMAL with speakerphone on.
        p.speakerButton.performClick();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        p.speakerButton.performClick();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        p.onBackPressed();
        assertTrue(p.isFinishing());
        // Destroying the screen must release the player, which the shadow reports as END.
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p.mediaPlayer).getState());
    }

    @Test
    public void dragSavesOffsetAndNextPlayerOpensThere() {
        Player p = open().get();
        View card = p.findViewById(R.id.card_view_player);
        // Dragging the card down by 120 px saves a positive vertical offset in AppSettings.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 220, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(AppSettings.getInstance().getViewOffsetY() > 0);
        // A tap on the surrounding frame finishes the activity.
        p.findViewById(R.id.player_FrameLayout).performClick();
        assertTrue(p.isFinishing());

        // The next Player restores the card from the saved offset; the 24 px tolerance covers the
        // status bar height that the offset leaves out.
        Player next = open().get();
        // within the status bar's height, which the saved offset leaves out
        assertEquals(card.getY(), next.findViewById(R.id.card_view_player).getY(), 24);
    }

    @Test
    public void proximityNearUsesEarpieceAndWakeLock() {
        // The proximity preference is switched on and a proximity sensor is registered before
        // open, so Player has a sensor to listen to.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("proximity_sensor", true).commit();
        ShadowSensorManager shadow = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadow.addSensor(sensor);
        ActivityController<Player> c = open();
        // A reading of 0 counts as near: audio switches to MODE_IN_COMMUNICATION and the wake lock
        // is held.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0}).build());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The wake lock follows the lifecycle: it is released on pause and held again on resume
        // while the sensor still reads near.
        c.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        c.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A reading of 8 counts as far: normal mode with the speaker on, and the lock is released.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{8}).build());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void fileGoneOrNoExtrasEndsQuietlyAndClosesCleanly() {
        // Preparing the source throws IOException, so Player ends in the Error state with the
        // media player released, and play does nothing afterwards.
        ShadowMediaPlayer.addException(source, new IOException("gone"));
        ActivityController<Player> c = open();
        Player p = c.get();
        assertEquals(Player.PlayerState.Error, p.state);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p.mediaPlayer).getState());
        p.playPauseButton.performClick();
        assertEquals(Player.PlayerState.Error, p.state);
        p.onBackPressed();
        c.pause().stop().destroy();
        assertTrue(p.isDestroyed());

        // Started with no extras at all, Player must still handle back and be destroyed without
        // throwing.
        c = Robolectric.buildActivity(Player.class).setup();
        c.get().onBackPressed();
        c.pause().stop().destroy();
        assertTrue(c.get().isDestroyed());
    }
}
