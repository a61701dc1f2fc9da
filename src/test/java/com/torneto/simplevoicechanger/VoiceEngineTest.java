/*
 * Tests recording, playback, saving, sharing, opening and the wearable link end to end, using the
 * native voice wrapper as the tests' runtime provides it. Recordings come either from
 * feedMicrophone through the REC button or from a WAV written beforehand and named in the
 * preferences. The helpers play and save wait on the activity's own fields until the background
 * work finishes. The effect checks then measure the saved WAVs by counting zero crossings and
 * taking RMS loudness.
 */
package com.torneto.simplevoicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Record, play, save and share through the native wrapper and its FMOD stand-in.
 */
public class VoiceEngineTest extends ActivityTestCase {

    /**
     * 0.15 s at 44100 Hz gives n = 6615, so 13230 samples: the tone followed by as much silence.
     */
    static final short[] VOICE = toneThenSilence(44100, 440, 0.15);

    /** Playbacks the native side has reported ended. */
    int playbacks() throws Exception {
        // playbackCount is private, so it is read by reflection on each call.
        Field count = MainActivity.class.getDeclaredField("playbackCount");
        count.setAccessible(true);
        return count.getInt(activity);
    }

    /** Plays the sound as the user does and waits for the native side's end of playback. */
    void play() throws Exception {
        final int played = playbacks();
        // 600 ms passes before the tap so it counts as a new press.
        later(600);
        tap(activity.playRect);
        // The count must grow past its value before the tap, and the sound must be inactive, so a
        // playback that hasn't started yet doesn't pass.
        await("the playback to end", () -> playbacks() > played && !activity.soundActive);
        later(50); // for what the end of playback posts to the main thread
    }

    /** Taps SAVE or SHARE and waits until the saving dialog has closed; gives the saved file. */
    File save(Rect button) throws Exception {
        later(600);
        tap(button);
        // The saving dialog shows at once on the tap. Checking it first keeps the await below from
        // passing before any save began.
        assertTrue(activity.savingDialog.isShowing());
        await("the saving to end", () -> !activity.savingDialog.isShowing());
        return activity.outputFile;
    }

    /** Starts the app on a made-up recording, as the last one kept. */
    void launchWithRecording(short[] samples, int sampleRate) throws Exception {
        File file = writeWav(new File(RuntimeEnvironment.getApplication().getFilesDir(), "last.wav"), sampleRate,
                samples);
        // The stored path and time are what the app reads at start to reload the last recording.
        preferences().edit().putString("LAST_AUDIO_PATH", file.getAbsolutePath())
                .putString("LAST_AUDIO_TIME", "00:01:50").commit();
        launch();
    }

    @Test
    public void recordWritesTheMicrophoneToAWavAndLoadsIt() throws Exception {
        launch();
        record(VOICE);
        File recording = new File(activity.getFilesDir(), "recording.wav");
        // Every sample fed, silence included, must come back unchanged from the file.
        assertArrayEquals(VOICE, readWav(recording));
        assertEquals(2, activity.playState);
        assertTrue(activity.soundInitialized);

        controller.pause().stop().destroy();
        assertEquals(recording.getAbsolutePath(), preferences().getString("LAST_AUDIO_PATH", null));
        // After destroy, the last path must be saved and the sound closed.
        assertTrue("the sound is closed before the FMOD thread ends", activity.soundClosed);
    }

    @Test
    public void playCallsBackStartThenEnd() throws Exception {
        launch();
        later(600);
        tap(activity.playRect);
        // Play before any recording only shows the toast.
        assertEquals(activity.getString(R.string.please_record_audio_first), ShadowToast.getTextOfLatestToast());

        record(toneThenSilence(44100, 440, 0.5));
        later(600);
        tap(activity.playRect);
        await("playback to start", () -> activity.soundActive);
        await("playback to end", () -> !activity.soundActive);
        assertEquals(1, playbacks());
    }

    @Test
    public void saveWritesTheChangedVoiceAndOffersToOpenIt() throws Exception {
        launchWithRecording(VOICE, 44100);
        tap(activity.voiceRects[0]);
        File saved = save(activity.saveRect);

        assertTrue(saved.getName(), saved.getName().matches("Simple Voice Changer_\\d{4}_\\d{6}\\.wav"));
        assertEquals("SimpleVoiceChanger", saved.getParentFile().getName());
        // 13230 × 48000 / 44100 = 14400. At least that many samples means the saved file holds the
        // whole voice, resampled to 48 kHz.
        assertTrue(readWav(saved).length >= VOICE.length * 48000 / 44100);
        // Index 0 is the first broadcast this test sent, the media scan of the new file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(saved.getAbsolutePath()));
        // The positive button opens the saved file in a viewer for audio.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(saved), open.getData());
        assertTrue(open.getType().startsWith("audio/"));
    }

    @Test
    public void shareSavesThenSendsTheFile() throws Exception {
        launchWithRecording(VOICE, 44100);
        // Share saves first, the same as SAVE, then hands the saved file on once the dialog
        // closes.
        File saved = save(activity.shareRect);
        later(0);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(saved.length() > 44);
    }

    @Test
    public void tutorialWalksAFirstStartThroughRecordEffectAndPlay() throws Exception {
        // Launching without the helper leaves SHARED_FIRST_TIME unset, so the app starts in the
        // tutorial.
        launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.firstTime);
        assertEquals(View.VISIBLE, activity.maskView.getVisibility());
        tap(activity.infoRect);
        // No dialog must appear while the mask is up.
        assertEquals("info is blocked", null, ShadowDialog.getLatestDialog());

        record(VOICE);
        // Recording moves the tutorial to step 3, an effect to step 4 and play to step 5.
        assertEquals(3, activity.tutorialStep);
        tap(activity.voiceRects[1]);
        assertEquals(4, activity.tutorialStep);
        later(600);
        tap(activity.playRect);
        assertEquals(5, activity.tutorialStep);
        later(600);
        await("the tutorial to fade out", () -> activity.maskView.getVisibility() == View.INVISIBLE);
        assertFalse(activity.firstTime);
        // Finishing the tutorial must also persist the flag, so a later start skips it.
        assertFalse(preferences().getBoolean("SHARED_FIRST_TIME", true));
    }

    @Test
    public void thirdPlaybackWithAnEffectAsksForARating() throws Exception {
        launchWithRecording(VOICE, 44100);
        tap(activity.voiceRects[6]);
        // Three playbacks with switch 6 must bring no rating dialog.
        for (int i = 0; i < 3; i++) {
            play();
        }
        later(0);
        assertEquals("CHILD does not ask", null, ShadowDialog.getLatestDialog());

        // One more playback with switch 0 must bring the rating dialog.
        tap(activity.voiceRects[0]);
        play();
        later(0);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(0);
        // Accepting stores RATE and opens the app's store page.
        assertTrue(preferences().getBoolean("RATE", false));
        assertEquals("market://details?id=com.torneto.simplevoicechanger",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void interstitialShowsAfterAPlaybackAtMostEveryFiftySeconds() throws Exception {
        launchWithRecording(VOICE, 44100);
        play();
        // The time after the first playback is the baseline. The later(0) that follows must not
        // change it.
        long started = activity.lastAdTime;
        later(0);
        assertEquals(started, activity.lastAdTime);

        // Moving the stored time back 51 s makes the last ad look old enough without a real wait.
        activity.lastAdTime -= 51000; // 51 seconds pass
        play();
        later(0);
        long shown = activity.lastAdTime;
        assertTrue("shown", shown > started);
        play();
        later(0);
        // The next playback, within 50 s of the ad, must leave the time as it was.
        assertEquals("not again within 50 s", shown, activity.lastAdTime);
    }

    /** A media provider that reports the file behind its audio Uris, as MediaStore does. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, because Robolectric builds the provider itself. Tests set the path before
         * setupContentProvider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single row uses whatever projection the caller asked for. resolvePath asks for
            // the data column, so getString(0) gives the path.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void viewIntentOpensAnAudioFileReadyToPlay() throws Exception {
        File file = writeWav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.wav"), 22050, VOICE);
        // A file Uri must resolve through the plain-path branch with no provider involved.
        assertEquals(file.getAbsolutePath(), FileResolver.resolvePath(RuntimeEnvironment.getApplication(),
                Uri.fromFile(file)));
        MediaProvider.path = file.getAbsolutePath();
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse("content://media.test/audio/7"), "audio/x-wav");
        // The manifest must route a VIEW of audio/x-wav to MainActivity, or a VIEW from another
        // app wouldn't reach it.
        assertEquals("the app offers to open audio", MainActivity.class.getName(), RuntimeEnvironment
                .getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);

        launch(view);
        // The content Uri must resolve through the provider to the file. A 22050 Hz file must
        // still load ready to play.
        assertEquals(file.getAbsolutePath(), preferences().getString("LAST_AUDIO_PATH", null));
        assertEquals(2, activity.playState);
        play();
    }

    @Test
    public void newStartResumesTheLastRecordingOrSaysItIsMissing() throws Exception {
        launchWithRecording(VOICE, 44100);
        assertEquals(2, activity.playState);
        assertEquals("00:01:50", activity.timeText);
        // closeActivity is called directly so the test can relaunch in the same method. The @After
        // call then sees the second activity.
        closeActivity();

        new File(preferences().getString("LAST_AUDIO_PATH", null)).delete();
        // PrefsStore's cached instance must also go, so the relaunch doesn't reuse the first
        // activity's loaded values.
        resetPreferences();
        launch();
        // A stored path whose file is gone must give a toast and leave playback unavailable.
        assertEquals(0, activity.playState);
        assertEquals(activity.getString(R.string.error_opening_sound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wearableStartsAndStopsTheRecording() throws Exception {
        final List<Integer> sent = new ArrayList<Integer>();
        // The listener records each state the app sends on /state_wearable, in order.
        DataApi.DataListener watch = new DataApi.DataListener() {
            @Override
            public void onDataChanged(DataEventBuffer events) {
                for (DataEvent event : events) {
                    if (event.getDataItem().getUri().getPath().equals("/state_wearable")) {
                        sent.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap()
                                .getInt("com.torneto.simplevoicechanger.state"));
                    }
                }
            }
        };
        Wearable.DataApi.addListener(null, watch);
        try {
            launch();
            feedMicrophone(VOICE);
            // State 0 on /state_phone must start recording at once, and state 1 must stop it.
            putPhoneState(0);
            assertTrue(activity.isRecording);
            // 1.1 s passes so the stop counts as a new command.
            later(1100);
            putPhoneState(1);
            assertFalse(activity.isRecording);
            assertEquals(Arrays.asList(0, 1), sent);

            controller.pause().stop();
            later(1100);
            putPhoneState(0);
            // After pause and stop the app must no longer react to phone state.
            assertFalse("the listener is removed on disconnect", activity.isRecording);
            controller.destroy();
        } finally {
            // The listener is removed even when an assertion fails, so it can't collect states in
            // later tests.
            Wearable.DataApi.removeListener(null, watch);
        }
    }

    @Test
    public void effectsChangeTheSavedVoiceAsTheirNamesSay() throws Exception {
        // 0.25 s at 48000 Hz gives 12000 tone samples and then 12000 silent ones.
        short[] voice = toneThenSilence(48000, 400, 0.25);
        launchWithRecording(voice, 48000);
        short[] plain = readWav(save(activity.saveRect));
        for (int i = 0; i < voice.length; i++) {
            // A tolerance of 1 allows for rounding when the voice passes through unchanged.
            assertEquals("no effect leaves the voice as recorded", voice[i], plain[i], 1);
        }

        tap(activity.voiceRects[0]);
        short[] helium = readWav(save(activity.saveRect));
        tap(activity.voiceRects[5]);
        short[] demon = readWav(save(activity.saveRect));
        tap(activity.voiceRects[1]);
        short[] cave = readWav(save(activity.saveRect));

        // Samples 2400 to 9600 are 0.05 to 0.2 s into the tone. A 400 Hz tone crosses upward about
        // 60 times in those 0.15 s, so HELIUM needs more than 96 and DEMON fewer than 45.
        int pitch = upwardCrossings(plain, 2400, 9600);
        assertTrue("HELIUM is higher", upwardCrossings(helium, 2400, 9600) > pitch * 1.6);
        assertTrue("DEMON is lower", upwardCrossings(demon, 2400, 9600) < pitch * 0.75);
        // Samples 14400 to 21600 are 0.3 to 0.45 s, in the silence. The plain file must be exactly
        // quiet there, and CAVE must carry more than a tenth of the tone's RMS into that window.
        assertEquals("silence after the voice", 0, loudness(plain, 14400, 21600), 0);
        assertTrue("CAVE echoes into it", loudness(cave, 14400, 21600) > loudness(plain, 2400, 9600) * 0.1);
    }

    static int upwardCrossings(short[] samples, int from, int to) {
        int count = 0;
        for (int i = from + 1; i < to; i++) {
            // Each step from a negative sample to a zero or positive one counts once, so each full
            // cycle of a tone adds one.
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                count++;
            }
        }
        return count;
    }

    static double loudness(short[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) samples[i] * samples[i];
        }
        // An RMS over the half-open range from to to. An empty range divides zero by zero and
        // gives NaN.
        return Math.sqrt(sum / (to - from));
    }

    static void putPhoneState(int state) {
        // This writes the path and key the app listens on, as the phone side of the link.
        PutDataMapRequest request = PutDataMapRequest.create("/state_phone");
        request.getDataMap().putInt("com.torneto.simplevoicechanger.state", state);
        Wearable.DataApi.putDataItem(null, request.asPutDataRequest());
    }
}
