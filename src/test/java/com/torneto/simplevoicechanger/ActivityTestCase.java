/*
 * A base for Robolectric tests that drive MainActivity the way a user would. launch builds the
 * activity and gives its surface a 480×800 size. tap, later and await then step it through touches
 * and main-looper work. feedMicrophone and record push samples through the shadowed AudioRecord.
 * writeWav and readWav build and check 44-byte-header WAV files. The @Before and @After hooks
 * reset PrefsStore's static instance and the microphone source, so state doesn't carry over
 * between tests.
 */
package com.torneto.simplevoicechanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts MainActivity as Robolectric hosts it, gives its surface a phone's size, taps it like a finger
 * and feeds its microphone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestCase {

    static final int WIDTH = 480, HEIGHT = 800;

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetPreferences() throws Exception {
        // Reflection sets the static instance field to null, so nothing held from an earlier
        // test's preferences carries into this one.
        Field instance = PrefsStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void closeActivity() {
        // It clears the microphone source first, because the source is static and would otherwise
        // feed the next test.
        ShadowAudioRecord.clearSource();
        // Tests that never launch, or that already destroyed the activity themselves, are skipped.
        // This also lets a test call closeActivity directly before relaunching.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_VOICE", Context.MODE_PRIVATE);
    }

    /** Starts the app as a returning user, past the tutorial. */
    MainActivity launch() {
        // commit, not apply, so the flag is on disk before the activity reads it during setup.
        preferences().edit().putBoolean("SHARED_FIRST_TIME", false).commit();
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    MainActivity launch(Intent intent) {
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup runs the activity through create, start, resume and visible before the surface
        // exists.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        ShadowDrawingSurfaceView.DrawingHolder holder = (ShadowDrawingSurfaceView.DrawingHolder) shadowOf(
                activity.surfaceView).getFakeSurfaceHolder();
        // Until this call the shadow surface has width 0 and reports itself invalid.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        return activity;
    }

    void tap(Rect rect) {
        long now = SystemClock.uptimeMillis();
        activity.surfaceView.dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        activity.surfaceView.dispatchTouchEvent(
                MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
    }

    /** Lets time pass, past the app's debounces (on the wall clock), running what the main thread has due. */
    void later(long millis) throws InterruptedException {
        // The real sleep covers work timed on the wall clock or done on other threads. idleFor
        // moves the paused main looper's clock by the same amount and runs what falls due.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, running the main thread's posted work, until the condition holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // A 20-second deadline on the monotonic clock. The condition is checked before any idling,
        // so one that already holds returns at once.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads such as the recorder or the draw thread
            // time to make progress between checks.
            Thread.sleep(5);
        }
    }

    /** A tone of the given frequency, then as long a silence, as 16-bit samples. */
    static short[] toneThenSilence(int sampleRate, double frequency, double seconds) {
        // For 44100 Hz and 0.5 s, n is 22050 and the array holds 44100 samples. The second half
        // stays at Java's default of zero, which is the silence.
        int n = (int) (sampleRate * seconds);
        short[] samples = new short[n * 2];
        for (int i = 0; i < n; i++) {
            // Amplitude 12000 stays well inside the 16-bit range of ±32767.
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * frequency * i / sampleRate));
        }
        return samples;
    }

    /** Feeds the samples to the microphone once, then nothing, as a quiet room would. */
    static void feedMicrophone(final short[] samples) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Reads take as much as is left, so 44100 samples in reads of 4096 come as ten
                // full reads and then one of 3140.
                int n = Math.min(sizeInShorts, samples.length - position);
                if (n <= 0) {
                    // Once the samples run out it returns 0 after a 5 ms pause. The recorder loop
                    // treats 0 as nothing read, and the pause keeps it from spinning.
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                    return 0;
                }
                System.arraycopy(samples, position, audioData, offsetInShorts, n);
                position += n;
                return n;
            }
        });
    }

    /** Records the samples through REC, as a user does. */
    void record(short[] samples) throws Exception {
        feedMicrophone(samples);
        tap(activity.recordRect);
        // The file is complete once it holds the 44-byte header plus two bytes for every sample
        // fed.
        await("the microphone to be read", () -> new File(activity.getFilesDir(), "recording.wav").length() >= 44
                + samples.length * 2);
        // 1.1 s passes before the second tap so it counts as a new press.
        later(1100);
        tap(activity.recordRect);
    }

    /** Writes a 16-bit PCM mono WAV file. */
    static File writeWav(File file, int sampleRate, short[] samples) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The same layout as SoundRecorder's header, with WAVE and the fmt tag written as one
        // 8-byte run.
        data.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16);
        data.putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2);
        data.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) {
            data.putShort(s);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.array());
        }
        return file;
    }

    /** The samples of a 16-bit PCM WAV file, of its first channel. */
    static short[] readWav(File file) throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue("RIFF", new String(bytes, 0, 4).equals("RIFF") && new String(bytes, 8, 4).equals("WAVE"));
        // Offsets 22 and 40 are the channel count and data size in the canonical 44-byte layout. A
        // file with extra chunks before the data wouldn't read correctly here.
        int channels = data.getShort(22);
        int size = data.getInt(40);
        // Only the first channel is kept, one 2-byte sample per frame. 8 data bytes in stereo give
        // 2 samples.
        short[] samples = new short[size / 2 / channels];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = data.getShort(44 + i * 2 * channels);
        }
        return samples;
    }
}
