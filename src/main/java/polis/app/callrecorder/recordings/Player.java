/*
 * Plays one recording in a small card that can be dragged. onCreate reads the Uri and file name
 * from the intent extras, wires the buttons, seek bar and drag handling, optionally sets up the
 * proximity sensor, and starts playback. The state field ties the parts together: startPlayback
 * builds a MediaPlayer only from Stopped and resumes from Paused. A background thread refreshes
 * the seek bar and time labels every half second while state is Playing, and pause, completion,
 * back and destroy each move state away from Playing to end that loop. The proximity sensor
 * switches audio to the earpiece and holds a screen-off wake lock while something is near. The
 * card's dragged position is saved in AppSettings and restored the next time the player opens.
 */
package polis.app.callrecorder.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.AppSettings;

public class Player extends AppCompatActivity
        implements SensorEventListener,
        MediaPlayer.OnCompletionListener,
        View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener
{

    private AudioManager audioManager;
    /**
     * Initialised in onCreate before super.onCreate. onTouch also uses it to store the card's
     * offset.
     */
    AppSettings settings;
    /**
     * Indicates current state of the player.
     */
    enum PlayerState {
        /**
         * Stopped is both the starting value and the value set by back and destroy. startPlayback
         * creates a player only from this state.
         */
        Stopped,
        Preparing,
        Playing,
        Paused,
        Error //playback could not be started
    }

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Acquired when the sensor switches to near and released when it switches back to far, so it
     * is held exactly while proximityFar is false and the activity is in front.
     */
    private PowerManager.WakeLock proximityWakeLock;

    /**
     * Platform MediaPlayer for playback.
     */
    MediaPlayer mediaPlayer;

    /**
     * Current state of the player
     */
    PlayerState state = PlayerState.Stopped;

    /**
     * Play/pause button
     */
    ImageView playPauseButton;

    /**
     * Switch speaker button
     */
    ImageButton speakerButton;

    /**
     * Set to false if we want to switch to the phone (vs the speakerphone). By the default use
     * speaker during playback.
     */
    boolean speakerOn = true;

    /**
     * Seekbar for progress navigation.
     */
    SeekBar seekBar;
    /**
     * Duration of the file in the human readable format
     */
    TextView durationView;
    /**
     * Current playback position in the human readable format
     */
    TextView positionView;
    /**
     * Thread updating the progress views.
     */
    Thread progressThread;

    /**
     * Field for a swipe movement
     */
    float dY;

    /**
     * Display height in pixels.
     */
    int displayHeight;

    /**
     * Whether the proximity sensor reports far.
     */
    boolean proximityFar = true;

    /**
     * Go from milliseconds to the format 00:00 etc
     */
    private String formatDuration(long duration) {
        // Each unit is the total minus the part carried into the next larger unit. For 3,725,000
        // ms: hours 1, minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, giving "01:02:05". Hours wrap
        // at 24, because whole days are subtracted.
        long hours = TimeUnit.MILLISECONDS.toHours(duration) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
        String formattedDuration;
        // Under an hour the hours field is left out, so 65,000 ms gives "01:05".
        if (hours == 0) {
            formattedDuration = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
        else {
            formattedDuration = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return formattedDuration;
    }

    private void startPlayback(Uri playUri) {
        // Only Stopped and Paused do anything. Playing, Preparing and Error fall to default, so
        // after an Error, pressing play has no effect.
        switch (state) {
            case Stopped:
                try {
                    mediaPlayer = new MediaPlayer();

                    // Audio attributes are set only on API 21 and later; older versions keep the
                    // player's default stream.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes aa = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();

                        mediaPlayer.setAudioAttributes(aa);
                    }
                    mediaPlayer.setDataSource(getApplicationContext(), playUri);
                    // prepare() is synchronous, so the calling thread waits until the source is
                    // ready. Any failure is thrown into the catch below.
                    mediaPlayer.prepare();
                    int mediaDuration = mediaPlayer.getDuration();

                    // A negative duration, which MediaPlayer reports when none is known, is
                    // treated as unplayable.
                    if (mediaDuration >= 0) {
                        mediaPlayer.start();

                        mediaPlayer.setOnCompletionListener(this);

                        // Seeks to the bar's current progress, which is 0 on the first play, sets
                        // state to Playing and starts the update thread. The bar's maximum and
                        // listener are set right after.
                        startProgressUpdates();

                        // The bar works in milliseconds, so its progress maps directly to seekTo
                        // and getCurrentPosition.
                        seekBar.setMax(mediaDuration);
                        seekBar.setOnSeekBarChangeListener(this);

                        durationView.setText(formatDuration(mediaDuration));
                    }
                    else {
                        //Seems like error with playing
                        state = PlayerState.Error;
                        mediaPlayer.release();
                        durationView.setText("00:00");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    AppLog.log("PlayerActivity", e.toString());
                    AppLog.log("PlayerActivity", e.getMessage());
                    // Any failure during setup, including a bad Uri, ends in Error with no
                    // playback, and the player is released.
                    state = PlayerState.Error;
                    if (mediaPlayer != null) mediaPlayer.release();
                }
                break;

            // Resuming seeks to the bar's position inside startProgressUpdates. This is how a drag
            // made while paused takes effect, since onProgressChanged ignores drags while the
            // player is not playing.
            case Paused:
                mediaPlayer.start();
                startProgressUpdates();
                break;
            default:
                break;
        }
    }

    /**
     * Pause the playback
     */
    private void pausePlayback() {
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_circle);
        // Leaving Playing ends the update loop after its current sleep.
        state = PlayerState.Paused;
    }

    /**
     * Start progess updates
     */
    public void startProgressUpdates() {
        // The player is moved to the bar's position before state becomes Playing, so the first
        // refresh shows a consistent position.
        mediaPlayer.seekTo(seekBar.getProgress());
        state = PlayerState.Playing;
        playPauseButton.setImageResource(R.drawable.ic_pause_circle);
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (state == PlayerState.Playing) {
                    try {
                        // Refreshes every 500 ms, so the labels can trail playback by up to half a
                        // second.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // The interrupt sent from onDestroy ends the thread at once instead of
                        // after the sleep.
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The update after onCompletion runs and puts the seek bar back to 0.
                            // onDestroy sets Stopped and releases the player, so an update queued
                            // before it is dropped.
                            if (state == PlayerState.Stopped) return;
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            positionView.setText(formatDuration(mediaPlayer.getCurrentPosition()));
                        }
                    });
                }
            }
        });
        progressThread.start();
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // withEndAction needs API 16. The listener is attached only on those versions as well.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

            // This local reads the screen height again on each event instead of using the field.
            int displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            switch (motionEvent.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // On touch-down, dY records the gap between the card's top and the finger, so
                    // the card keeps the same grip point while moving. With the card top at 300
                    // and the finger at 450, dY is -150; moving the finger to 600 puts the card at
                    // 450.
                    dY = view.getY() - motionEvent.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    AppLog.log("PlayerActivity", "dY = " + String.valueOf(view.getY()));
                    // Keeps the card's top between 0 and 200 px above the bottom of the screen.
                    // Moves that would go past either limit are ignored.
                    if (motionEvent.getRawY() + dY >= 0 &&
                            motionEvent.getRawY() + dY <= displayHeight - 200) {

                        // A duration of 0 moves the card at once. The end action stores where it
                        // landed.
                        view.animate().y(motionEvent.getRawY() + dY).setDuration(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                int[] viewPos;

                                viewPos = new int[2];
                                view.getLocationOnScreen(viewPos);

                                // Stored as the card's on-screen top minus the status bar height.
                                // onCreate reads it back into dY the next time the player opens.
                                settings.saveViewOffsetY((float)(viewPos[1] - getStatusBarHeight(getApplicationContext())));
                            }
                        }).start();
                    }
                    break;
                default:
                    // Other actions, including finger-up, return false and are not consumed.
                    return false;
            }
        }
        return true;
    }

    /**
     * When the playback completed, make gui changes like switch button icon.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Paused and the play icon mean the next click resumes through the Paused branch. The
        // player is rewound to 0.
        pausePlayback();
        this.mediaPlayer.seekTo(0);
    }

    /**
     * Sets up the views and the proximity sensor, then starts playback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Settings come before super.onCreate so the dark theme can be set before the layout is
        // inflated.
        settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if(settings.isDarkTheme()) {
            AppLog.log("PlayerActivity", "Set dark theme");
            setTheme(R.style.PlayerDarkTheme);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        // Without extras only a log line is written: no views are wired and nothing plays.
        Bundle playExtras = getIntent().getExtras();

        if (playExtras != null) {

            // The intent must carry "play_Uri", because Uri.parse throws on a null string.
            final Uri playUri = Uri.parse(playExtras.getString("play_Uri"));
            String fileName = playExtras.getString("file_Name");

            this.playPauseButton = (ImageView) this.findViewById(R.id.playerPauseButton);

            this.playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every state other than Playing goes to startPlayback, which acts only on
                    // Stopped and Paused.
                    if (state == PlayerState.Playing) {
                        pausePlayback();
                    }
                    else {
                        startPlayback(playUri);
                    }
                }
            });

            this.seekBar = (SeekBar) this.findViewById(R.id.playerSeekBar);
            this.durationView = (TextView) this.findViewById(R.id.playerDuration);
            this.positionView = (TextView) this.findViewById(R.id.playerCurrentLoc);
            this.positionView.setText("00:00");

            this.speakerButton = (ImageButton) this.findViewById(R.id.playerSpeakerSwitcherButton);

            this.speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current value is passed before it is flipped. The first press, with
                    // speakerOn true, moves audio to the earpiece; the next press moves it back to
                    // the speaker.
                    setEarpiece(speakerOn);
                    speakerOn = !speakerOn;
                }
            });

            TextView fileNameTv = (TextView) this.findViewById(R.id.playerDescription);
            fileNameTv.setText(fileName);

            final View cardView = findViewById(R.id.card_view_player);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

                dY = settings.getViewOffsetY();

                AppLog.log("PlayerActivity", "dY = " + String.valueOf(dY));

                displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

                AppLog.log("PlayerActivity", "displaydY = " + String.valueOf(displayHeight));

                // A saved offset is used only if it lies strictly between 0 and 200 px short of
                // the screen height; otherwise the card goes to the top. With a 1920 px screen, a
                // saved 1800 exceeds 1720, so the card is placed at 0.
                if (dY > 0 && dY < displayHeight - 200) {

                    cardView.animate().y(dY).setDuration(0).start();
                    AppLog.log("PlayerActivity", "moved to dY = " + String.valueOf(dY));

                } else {

                    cardView.animate().y(0).setDuration(0).start();
                }

                cardView.setOnTouchListener(this);
            }

            // Tapping the frame around the card stops playback and closes the player.
            View clickBackFrame = findViewById(R.id.player_FrameLayout);
            clickBackFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // stop() throws IllegalStateException when the player cannot stop, for
                        // example after the release in the Error path. The exception is caught so
                        // finish still runs.
                        mediaPlayer.stop();
                    }
                    catch (IllegalStateException stateException)
                    {
                        stateException.printStackTrace();
                    }
                    finish();
                }
            });

            // If proximity is disabled, sensorManager stays null. onPause and onResume then skip
            // registration, and onSensorChanged never runs.
            if(settings.isProximityEnabled()) {
                sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    PowerManager powerMgr = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                    // This lock type turns the screen off while the proximity sensor reports near.
                    proximityWakeLock = powerMgr.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "app:proximity");
                    if (proximityWakeLock != null) {
                        AppLog.log("PlayerActivity", "proximityWakeLock is not null");
                    } else {
                        AppLog.log("PlayerActivity", "proximityWakeLock is NULL !!!");
                    }
                } else {
                    AppLog.log("PlayerActivity", "sensorManager is NULL !!!");
                }
            }

            AppLog.log("PlayerActivity", "start !!!");

            // Playback starts right away, without waiting for a click.
            startPlayback(playUri);
        }
        else {
            AppLog.log("PlayerActivity", "No extra !!!!!!!!!!");
        }
    }

    private void setEarpiece(boolean on) {
        AppLog.log("PlayerActivity", "Speaked OFF = " + String.valueOf(on));
        // True routes audio to the earpiece: communication mode on API 21 and later, in-call mode
        // before that, with the speakerphone off. False restores normal mode with the speakerphone
        // on.
        if (on) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }

            audioManager.setSpeakerphoneOn(false);
            speakerButton.setImageResource(R.drawable.ic_player_switch_volume_speaker);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            speakerButton.setImageResource(R.drawable.ic_player_switch_volume_phone);
        }
    }

    private static int getStatusBarHeight(Context c) {
        int result = 0;
        Resources res = c.getResources();
        // Looks up the platform's status bar dimension by name. A result of 0 means it was not
        // found, and a fallback is computed instead.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        } else {
            // Use Fallback size:
            final float defaultSize = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? 24 : 25);
            final float scale = res.getDisplayMetrics().density;
            // The fallback is 24 dp on API 23 and later, 25 dp before, scaled by density and
            // rounded up. At density 2.75 on API 23 that is 66 px.
            result = (int) Math.ceil(defaultSize * scale);
        }
        return result;
    }

    /**
     * Paired with onResume, so the sensor is listened to and the proximity wake lock held only
     * while the activity is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregister a listener for the sensor.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // The lock is released only if it is held, which is when proximityFar is false. onResume
        // takes it back under the same condition.
        if (!proximityFar) proximityWakeLock.release();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser excludes the update loop's own setProgress calls. Drags made while paused are
        // applied on resume instead.
        if (fromUser && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(seekBar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register a listener for the sensor.
        if (sensorManager != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // A near reading from before the pause is still in effect, so the lock is taken back.
        if (!proximityFar) proximityWakeLock.acquire();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings under 5 count as near. Each branch acts only on a switch between near and far,
        // so repeated readings in the same range do nothing.
        if(event.values[0] < 5) {
            if(proximityFar) {
                proximityFar = false;
                AppLog.log("PlayerActivity", "isProximitySensorFar = false");
                // Near always sends audio to the earpiece.
                setEarpiece(!proximityFar);
                proximityWakeLock.acquire();
            }
        }
        else {
            if(!proximityFar) {
                proximityFar = true;
                AppLog.log("PlayerActivity", "isProximitySensorFar = true");
                // Far restores the speaker only if the user had not already chosen the earpiece
                // with the button.
                if(speakerOn) {
                    setEarpiece(!proximityFar);
                }
                proximityWakeLock.release();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onBackPressed() {
        // After an Error the player has already been released, so stopping it and resetting audio
        // are skipped. Otherwise audio is put back to normal mode with the speakerphone on.
        if (this.state != PlayerState.Error) {
            this.state = PlayerState.Stopped;
            if (this.mediaPlayer != null) this.mediaPlayer.stop();

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }

        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Setting Stopped makes any refresh already queued return early. interrupt wakes the
        // sleeping thread so it exits.
        if (this.state != PlayerState.Error) {
            this.state = PlayerState.Stopped;
            if (this.progressThread != null) this.progressThread.interrupt();

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        // Released in every case, after the update thread has been told to stop.
        if (this.mediaPlayer != null) this.mediaPlayer.release();
    }
}
