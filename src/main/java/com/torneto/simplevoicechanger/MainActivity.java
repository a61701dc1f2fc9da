/*
 * Runs a single-screen voice changer. The whole interface is painted on a SurfaceView by a
 * background draw thread. Touches set pressed flags, and those flags trigger recording, playback,
 * saving and sharing when the finger lifts. Audio work goes to a dedicated worker thread as
 * integer commands in a FIFO queue, and that thread calls the native methods. Native code reports
 * back through fmodCallback. A first-run tutorial, tracked by tutorialStep and firstTime, gates
 * which controls respond and which overlay is drawn. The last recording's path and duration are
 * kept in PrefsStore so the next launch can reload it.
 */
package com.torneto.simplevoicechanger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import com.torneto.simplevoicechanger.promo.MoreGames;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.io.File;
import java.util.Vector;

import org.fmod.FMOD;

/**
 * Implements the UI and controller.
 * 
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback, MoPubInterstitial.InterstitialAdListener,
        Runnable
{

    /**
     * Set to this activity in onResume and cleared in onPause, so it is non-null only while the
     * activity is resumed.
     */
    public static MainActivity instance = null;

    // UI elements
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * Stretched over the whole surface every frame; backgroundSrcRect covers the full bitmap and
     * backgroundDstRect covers the full surface.
     */
    Bitmap backgroundBitmap;
    Rect backgroundSrcRect;
    Rect backgroundDstRect;
    Bitmap recordBitmap, recordActiveBitmap;
    /**
     * recordSrcRect is the full record bitmap; recordRect is its on-screen destination, computed
     * in surfaceChanged and also used for hit testing.
     */
    Rect recordSrcRect, recordRect;
    boolean recordPressed;
    Bitmap infoBitmap, infoActiveBitmap;
    Rect infoRect, infoSrcRect;
    boolean infoPressed;
    /**
     * The share and save bitmaps are drawn with playSrcRect, so their source crop takes the play
     * bitmap's dimensions.
     */
    Bitmap playBitmap, playActiveBitmap, shareBitmap, shareActiveBitmap, saveBitmap, saveActiveBitmap;
    Rect playSrcRect, playRect, shareRect, saveRect;
    boolean playPressed, sharePressed, savePressed;
    Bitmap switchOnBitmap, switchOffBitmap;
    /**
     * switchRect is the source crop of the switch bitmaps; voiceRects holds one destination and
     * hit area per voiceNames entry, in the same order.
     */
    Rect switchRect, voiceRects[];
    Bitmap arrowBitmap, arrow2Bitmap, arrow3Bitmap;
    Rect arrowSrcRect, arrowDstRect, arrow2Rect, arrow3Rect;
    int surfaceWidth, surfaceHeight;
    TextPaint textPaint;
    /**
     * recordAreaHeight doubles as the baseline of the timer text, and timeTextX centres the
     * double-size timer horizontally.
     */
    int textPadding, recordAreaHeight, controlBarHeight, timeTextX;
    /**
     * Shown as minutes:seconds:centiseconds; drawFrame rebuilds it while recording and
     * loadLastAudio restores it from preferences.
     */
    String timeText;
    /**
     * Translucent black used only in tutorial step 3 to dim the record band and the control band.
     */
    Paint overlayPaint;
    /**
     * Layout view that is darkened while the tutorial runs and faded out at step 5.
     */
    View maskView;
    /**
     * Label size after the widest voice name has been fitted to its column; drawFrame resets
     * textPaint to it every frame.
     */
    int textSize;
    Resources resources;
    Thread drawThread;

    // tutorial
    TextLabel recordHint, tutorialHints[], stopHint, effectHint, playHint;

    // state
    volatile boolean running = true;
    boolean isRecording;
    /**
     * Index into voiceNames, or -1 for no effect; this value is passed to the native playSound and
     * saveSound calls.
     */
    int selectedVoice = -1; // NONE
    long recordStartTime;
    /**
     * Play, save and share act only in state 2. State 2 is entered through waitForSoundInit, after
     * native code has loaded the file.
     */
    int playState = 0; // 0=idle, 1=recording, 2=recorded
    /**
     * Assigned on the worker thread by command 3; read afterwards by shareFile, openFile,
     * scanMediaFile and the saved-file dialog.
     */
    File outputFile = null;
    /**
     * Values used here are 0 (press record), 1 (recording), 3 (pick a voice), 4 (press play) and 5
     * (fading out).
     */
    int tutorialStep = 0;
    /**
     * True while the tutorial is active. It is read from SHARED_FIRST_TIME and persisted as false
     * only once the fade at step 5 completes.
     */
    boolean firstTime = false;
    /**
     * Set by native callbacks 0 and 1; it keeps the play button lit while playback runs.
     */
    boolean soundActive = false;
    /**
     * Handshake flags: the UI thread clears one, queues a command, then polls until the worker
     * thread sets it after the native call returns.
     */
    public volatile boolean soundClosed;
    public volatile boolean soundInitialized;
    long fadeStartTime;
    ProgressDialog savingDialog;
    /**
     * Chosen in startSaving; when saving finishes it decides between sending a share intent and
     * showing dialog 0.
     */
    boolean shareAfterSave;
    Activity activity;
    Context context;
    /**
     * Its getPath is read on the worker thread by command 0, so it must be assigned before that
     * command is queued.
     */
    private SoundRecorder currentRecorder;
    /**
     * Supplies both the raw recording path and a new file for every save.
     */
    private StorageHelper outputFileProvider;
    PrefsStore preferences;
    /**
     * An interstitial may show only when more than 50000 ms have passed since this time;
     * onInterstitialShown updates it.
     */
    long lastAdTime = 0;
    /**
     * Stays 0 until a play request first finds a loaded recording.
     */
    long firstPlayTime = 0;

    private HorizontalScrollView moreAppsScroll;
    private MoPubInterstitial interstitialAd;
    private Handler scrollHandler;
    private Runnable scrollRunnable;
    /**
     * Direction of the auto-scroll, flipped whenever a one-pixel step leaves the scroll position
     * unchanged.
     */
    private boolean scrollRight = true;
    /**
     * Milliseconds between one-pixel scroll steps; recomputed from screen width in
     * startMoreAppsScroll.
     */
    private int scrollDelay = 40;

    /**
     * The index order is significant: it selects the switch row and is the effect option sent to
     * native code. The ten names split into two columns of five, and fmodCallback treats indices
     * 4, 6 and 7 specially.
     */
    public static final String[] voiceNames = { "HELIUM", "CAVE", "CYBORG", "MEGAPHONE", "ROBOT", "DEMON", "CHILD",
            "ALIEN", "ALIEN 2", "DRUNK" };

    public WearableSync wearableSync;

    /**
     * Loads the native libraries when the class is initialised, before any native method declared
     * below can be called; a failure to load fmod is swallowed, while a failure for the other two
     * propagates.
     */
    static
    {
        try
        {
            System.loadLibrary("fmod");
        }
        catch (UnsatisfiedLinkError e)
        {

        }
        System.loadLibrary("stlport_shared");
        System.loadLibrary("wrapper");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The ad SDK is initialised and its splash requested before the layout is set.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.showSplash(this, savedInstanceState,
                new SplashConfig().setTheme(SplashConfig.Theme.ASHEN_SKY).setLogo(R.drawable.startapp_icon));

        setContentView(R.layout.activity_main);

        // The interstitial starts loading at creation so it may be ready by the time a playback
        // finishes; it is reloaded after every dismissal.
        interstitialAd = new MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID");
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.load();

        activity = this;
        context = this;
        resources = this.getResources();

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // touchListener is an instance field initialiser, so it already exists here even though it
        // is declared further down.
        surfaceView.setOnTouchListener(touchListener);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.RGBA_8888);

        outputFileProvider = new StorageHelper(this);
        preferences = PrefsStore.getInstance(this);

        // Defaults to true, so a fresh install starts in tutorial mode.
        firstTime = preferences.getBoolean("SHARED_FIRST_TIME", true);

        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        // Alpha 0xB4 is 180 of 255, the same dimming shade drawFrame uses for its muted overlays.
        overlayPaint.setColor(0xB4000000);

        // FMOD is initialised before the worker thread that issues native calls starts; FMOD.close
        // in onDestroy runs only after that thread has been joined.
        FMOD.init(this);

        // fmodRunnable and pendingCommands are field initialisers, so both exist before the thread
        // starts.
        fmodThread = new Thread(fmodRunnable, "FMOD Thread");
        fmodThread.start();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the media stream to 75% of its maximum, truncated; for example a maximum of 15
        // gives 11.
        int volume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.75);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        moreAppsScroll = (HorizontalScrollView) findViewById(R.id.horizontalScroll_moreapps);
        maskView = findViewById(R.id.og_mask);

        // handle view/share intents
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Uri data = intent.getData();
        // An incoming audio send or view intent replaces the stored last audio path and skips the
        // tutorial for this launch only; the stored first-run flag is left unchanged, so
        // loadLastAudio opens the shared file.
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) && type != null
                && data != null && type.startsWith("audio/"))
        {
            preferences.putString("LAST_AUDIO_PATH", FileResolver.resolvePath(this, data));
            firstTime = false;
        }

        if (firstTime)
        {
            showTutorial();
        }
        else
        {
            loadLastAudio();
        }

        MoreGames.setViewIds(new int[] { R.id.iv_moregames1, R.id.iv_moregames2, R.id.iv_moregames3, R.id.iv_moregames4,
                R.id.iv_moregames5, R.id.iv_moregames6, R.id.iv_moregames7, R.id.iv_moregames8 });

        // When the user has already rated, the ad clock is moved back 30000 ms, so the 50000 ms ad
        // gap is reached after 20 seconds instead of 50.
        lastAdTime = System.currentTimeMillis() - (preferences.getBoolean("RATE", false) ? 30000 : 0);

        wearableSync = new WearableSync();
        wearableSync.initClient(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        wearableSync.connect();
        // Queues the native init command on every start; commands run in queue order on the worker
        // thread.
        sendCommand(5); // init
    }

    @Override
    protected void onStop()
    {
        wearableSync.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        interstitialAd.destroy();
        // If a recording is loaded, its path and duration are saved so loadLastAudio can restore
        // them, then closing and native teardown are queued before the worker loop is told to end.
        if (playState == 2 && currentRecorder.getPath() != null)
        {
            preferences.putString("LAST_AUDIO_PATH", currentRecorder.getPath());
            preferences.putString("LAST_AUDIO_TIME", timeText);
            sendCommand(2); // close sound
            sendCommand(6); // destroy
            playState = 0;
        }

        // The worker loop also continues while commands remain, so commands 2 and 6 queued just
        // above still run before join returns.
        fmodLoopRunning = false;

        // Wakes the worker if it is waiting, so it can see the cleared flag and leave its loop.
        synchronized (fmodRunnable)
        {
            fmodRunnable.notify();
        }
        try
        {
            fmodThread.join();
        }
        catch (InterruptedException e)
        {

        }

        FMOD.close();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cleared first so nothing reaches this activity through the static field while it is
        // paused.
        instance = null;

        stopMoreAppsScroll();

        // Queues a stop so playback does not continue in the background.
        sendCommand(4); // stop sound

        // Ends the draw loop; join then blocks until the frame in progress has been posted, so no
        // frame is drawn after pause.
        running = false;

        try
        {
            drawThread.join();
        }
        catch (InterruptedException e)
        {
        }
        drawThread = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        instance = this;

        MoreGames.setupIcons(this);

        startMoreAppsScroll();

        // Must be set before the thread starts, or the new draw loop would exit immediately.
        running = true;

        drawThread = new Thread(this);
        drawThread.start();
    }

    public void setRecording(boolean record)
    {
        // Toggles only when the requested state differs from the current one; toggleRecording's
        // one-second debounce can still drop the request.
        if ((!isRecording && record) || (isRecording && !record))
            toggleRecording();
    }

    private void loadLastAudio()
    {
        // Runs only when nothing has been saved yet this session. A stored path is reopened only
        // when it names an existing, non-empty file; otherwise an error toast is shown.
        if (outputFile == null)
        {
            String lastAudioPath = preferences.getString("LAST_AUDIO_PATH", null);
            if (lastAudioPath != null)
            {
                File file = new File(lastAudioPath);
                if (file.isFile() && file.exists() && file.length() > 0)
                {
                    playState = 2;
                    timeText = preferences.getString("LAST_AUDIO_TIME", "00:00:00");
                    // A recorder is created just to carry the source path, because command 0 on
                    // the worker thread reads currentRecorder.getPath().
                    currentRecorder = SoundRecorder.create(false);
                    currentRecorder.setSourcePath(lastAudioPath);
                    // Blocks until the worker thread has loaded the file, and then sets playState
                    // to 2.
                    waitForSoundInit();
                }
                else
                {
                    Toast.makeText(this, R.string.error_opening_sound, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Tells {@link #drawFrame(Canvas)} to display tutorial screens.
     */
    private void showTutorial()
    {
        // Restarts the tutorial at its first step and clears the voice selection; the caller is
        // responsible for setting firstTime.
        tutorialStep = 0;
        maskView.setVisibility(View.VISIBLE);
        maskView.setBackgroundColor(0xB4000000); // muted
        selectedVoice = -1; // NONE
    }

    public void startMoreAppsScroll()
    {
        scrollHandler = new Handler();
        // Wider screens scroll faster, with a floor of 30 ms: width 480 gives 50 ms, 800 gives 34
        // ms, 1080 gives 30 ms and 320 gives 58 ms.
        scrollDelay = Math.max(30, 50 - (getScreenWidth(this) - 480) / 20);

        scrollRunnable = new Runnable()
        {
            // Scroll position after the previous step; if a step leaves it unchanged the view is
            // at an edge, so the direction flips.
            int lastScroll = -1;

            @Override
            public void run()
            {
                try
                {
                    if (moreAppsScroll != null)
                    {
                        if (scrollRight)
                            moreAppsScroll.scrollBy(1, 0);
                        else
                            moreAppsScroll.scrollBy(-1, 0);

                        if (lastScroll == moreAppsScroll.getScrollX())
                            scrollRight = !scrollRight;

                        lastScroll = moreAppsScroll.getScrollX();

                        // Reschedules itself, so the loop runs until stopMoreAppsScroll clears the
                        // handler or a step throws.
                        scrollHandler.postDelayed(this, scrollDelay);
                    }
                }
                catch (Exception e)
                {
                    scrollHandler.removeCallbacks(this);
                }
            }
        };

        // The first scroll step is delayed by 4000 ms.
        scrollHandler.postDelayed(scrollRunnable, 4000);
    }

    public void stopMoreAppsScroll()
    {
        if (scrollHandler != null)
        {
            // Passing null removes every pending callback and message, which ends the
            // self-rescheduling loop; the next start creates a fresh handler.
            scrollHandler.removeCallbacksAndMessages(null);
            scrollHandler = null;
        }
    }

    /**
     * Handles taps on the {@link #infoRect}.
     */
    public void showInfoDialog()
    {
        // Dialog id 1 is built in onCreateDialog.
        showDialog(1);
    }

    /**
     * Handles taps on the {@link #shareRect}.
     */
    public void saveAndShare()
    {
        // Ignored during the tutorial and debounced to one request per 500 ms.
        if (!firstTime && (System.currentTimeMillis() - lastShareTime >= 500))
        {
            lastShareTime = System.currentTimeMillis();
            startSaving(true);
        }
    }

    private void showRecordFirstToast()
    {
        Toast.makeText(this, getString(R.string.please_record_audio_first), Toast.LENGTH_LONG).show();
    }

    /**
     * Intent to share a recording.
     */
    private void shareFile()
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        // Shares the saved file by its file Uri, typed as audio.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
        share.setType("audio/*");
        startActivity(share);
    }

    /**
     * Intent to play a recording.
     */
    private void openFile()
    {
        // Falls back to a WAV type when the extension has no known MIME type.
        String type = getMimeType(outputFile);
        if (type == null)
            type = "audio/x-wav";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(outputFile), type);

        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, R.string.no_app_to_play_the_sound_found, Toast.LENGTH_LONG).show();
        }
    }

    public static String getMimeType(File file)
    {
        // The extension is taken from the absolute path and mapped through the platform's MIME
        // table; null is returned when it is unknown.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        if (extension != null)
        {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return null;
    }

    /**
     * Shared by touch and setRecording, so both are held to one toggle per second.
     */
    private long lastRecordToggleTime = 0;

    /**
     * Starts or stops recording.
     */
    private void toggleRecording()
    {
        // A toggle within 1000 ms of the previous one is ignored.
        if (System.currentTimeMillis() - lastRecordToggleTime < 1000)
            return;

        lastRecordToggleTime = System.currentTimeMillis();

        isRecording = !isRecording;

        // Sends 0 when recording starts and 1 when it stops.
        wearableSync.sendStateToWearable(isRecording ? 0 : 1);

        if (isRecording)
        {
            // start recording
            int oldState = playState;
            playState = 1;
            recordStartTime = System.currentTimeMillis();

            // A previously loaded sound is closed natively before a new recording begins; the UI
            // thread polls every 50 ms until the worker thread confirms the close.
            if (oldState == 2)
            { // free old resources
                soundClosed = false;
                sendCommand(2); // close sound
                while (!soundClosed)
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {

                    }
                }
            }

            // First tap of the tutorial moves it to the recording step.
            if (firstTime && tutorialStep == 0)
            {
                tutorialStep = 1;
            }

            // A fresh recorder is created for each recording and writes to the path the storage
            // helper provides.
            currentRecorder = SoundRecorder.create(false);
            currentRecorder.setOutputPath(outputFileProvider.getRecordingPath());
            currentRecorder.prepare();
            currentRecorder.start();
        }
        else
        {
            // stop recording
            currentRecorder.stop();
            // The recorder is stopped and released before command 0 asks native code to load its
            // file.
            currentRecorder.release();
            waitForSoundInit();

            // The tutorial skips from step 1 to step 3 once recording stops.
            if (firstTime && tutorialStep == 1)
                tutorialStep = 3;
        }
    }

    /**
     * Loads the recorded sound in the native code and waits until it is done.
     */
    public void waitForSoundInit()
    {
        // Cleared before the command is queued; otherwise a true left over from an earlier load
        // would end the wait at once.
        soundInitialized = false;
        sendCommand(0); // init sound
        while (!soundInitialized)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
            }
        }
        // Recording-dependent actions are enabled only after native code has finished loading.
        playState = 2;
    }

    long lastPlayTime = 0;

    private long lastShareTime = 0;
    private long lastSaveTime = 0;

    /**
     * Play preview.
     */
    private void playPreview()
    {
        // Play requests are debounced to one per 500 ms.
        if (System.currentTimeMillis() - lastPlayTime < 500)
            return;

        lastPlayTime = System.currentTimeMillis();

        // Playback requires a loaded recording; otherwise the user is told to record first.
        if (playState == 2)
        {
            sendCommand(1); // play
            if (firstPlayTime == 0)
                firstPlayTime = System.currentTimeMillis();
        }
        else
        {
            showRecordFirstToast();
        }

        // In the tutorial, any accepted play tap starts the 500 ms fade and moves to step 5, even
        // without a recording.
        if (firstTime)
        {
            fadeStartTime = System.currentTimeMillis();
            tutorialStep = 5;
        }
    }

    /**
     * Start saving the converted recording.
     */
    private void saveVoiceFile()
    {
        // Disabled during the tutorial and debounced to 500 ms, like sharing.
        if (!firstTime && (System.currentTimeMillis() - lastSaveTime >= 500))
        {
            lastSaveTime = System.currentTimeMillis();

            startSaving(false);
        }
    }

    /**
     * Shows a non-cancelable progress dialog ranging 0 to 100. Native callback 3 advances it and
     * callback 2 dismisses it, then shares or shows dialog 0 according to shareAfterSave.
     */
    private void startSaving(boolean share)
    {
        if (playState == 2)
        {
            shareAfterSave = share;

            savingDialog = new ProgressDialog(this);
            savingDialog.setMessage(getString(R.string.saving_voice_please_wait));
            savingDialog.setTitle(getString(R.string.saving_file));
            savingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            savingDialog.setProgress(0);
            savingDialog.setMax(100);
            savingDialog.setCancelable(false);
            savingDialog.show();

            if (playState == 2)
            { // recorded sound still valid?
                sendCommand(3); // save
            }
        }
        else
        {
            showRecordFirstToast();
        }
    }

    /**
     * Force asynchronous scanning for the saved file to register it in the Android MediaStore.
     */
    private void scanMediaFile()
    {
        // Broadcasts a scan request for the saved file so it appears in the MediaStore.
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(outputFile));
        sendBroadcast(scanFileIntent);
    }

    /**
     * Selects or deselects the voice effect that will be applied during playback.
     * 
     * @param number
     *            index into {@link #voiceNames}.
     */
    private void selectVoice(int number)
    {
        // During the tutorial a voice tap counts only at step 3, where it advances to step 4.
        // Tapping the already selected voice clears the selection to -1.
        if (firstTime)
        {
            if (tutorialStep == 3)
            {
                if (number == selectedVoice)
                {
                    selectedVoice = -1; // NONE
                }
                else
                {
                    selectedVoice = number;
                }
                tutorialStep = 4;
            }
        }
        else
        {
            if (number == selectedVoice)
            {
                selectedVoice = -1; // NONE
            }
            else
            {
                selectedVoice = number;
            }
        }
    }

    /**
     * Main view display logic.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void drawFrame(Canvas canvas)
    {
        // wait for canvas initialization on first draw
        if (recordHint == null)
        {
            // Until surfaceChanged has built the layout, only a plain grey fill is drawn;
            // recordHint is among the last objects it creates.
            canvas.drawColor(0xFFE1E1E1);
            return;
        }

        // Reset every frame because the timer text below switches textPaint to double size.
        textPaint.setTextSize(textSize);

        // draw background
        canvas.drawBitmap(backgroundBitmap, backgroundSrcRect, backgroundDstRect, null);

        // During tutorial steps 0 and 1 the record button is skipped here, because the overlay
        // redraws it above the dimming layer.
        if (!firstTime || (tutorialStep != 0 && tutorialStep != 1))
        {
            drawRecordButton(canvas);
        }
        canvas.drawBitmap(!infoPressed ? infoBitmap : infoActiveBitmap, infoSrcRect, infoRect, null);

        // draw bottom buttons
        drawControls(canvas);

        // draw switches and voice labels
        drawVoiceButtons(canvas);

        if (playState != 0)
        { // recording or play
            if (playState == 1)
            { // recording
                // lastSeconds actually stores milliseconds. Example: 75430 ms gives 1 minute, 15
                // seconds and 43 centiseconds, so the text is 01:15:43.
                int recordTime = (int) (System.currentTimeMillis() - recordStartTime);
                if (recordTime != lastSeconds)
                {
                    lastSeconds = recordTime;

                    int seconds = (lastSeconds / 1000) % 60;
                    int minutes = (lastSeconds / 1000) / 60;
                    int csecond = (lastSeconds % 1000) / 10;

                    // Each field is zero-padded to two digits; minutes above 99 would print with
                    // more digits.
                    timeText = (minutes > 0 ? minutes > 9 ? minutes : "0" + minutes : "00") + ":"
                            + (seconds > 0 ? seconds > 9 ? seconds : "0" + seconds : "00") + ":"
                            + (csecond > 0 ? csecond > 9 ? csecond : "0" + csecond : "00");
                }
            }
            // The timer is drawn at double text size, with its baseline at the bottom edge of the
            // record area.
            textPaint.setTextSize(textSize * 2);
            textPaint.setColor(0xFF818181);
            canvas.drawText(timeText, timeTextX, recordAreaHeight, textPaint);
        }

        if (firstTime)
        {
            switch (tutorialStep)
            {
                case 0: // press rec button
                    canvas.drawColor(0xB4000000); // muted
                    drawRecordButton(canvas);
                    canvas.drawBitmap(arrowBitmap, arrowSrcRect, arrowDstRect, null);
                    recordHint.draw(canvas, textPaint);
                    break;

                case 1: // micro phone...
                    canvas.drawColor(0xB4000000); // muted
                    drawRecordButton(canvas);

                    // The stop hint appears after 3.5 s and the microphone hints vanish after 6 s,
                    // so both show between 3.5 and 6 s.
                    if (System.currentTimeMillis() - recordStartTime > 3500)
                    {
                        // press again to stop
                        canvas.drawBitmap(arrowBitmap, arrowSrcRect, arrowDstRect, null);
                        stopHint.draw(canvas, textPaint);
                    }

                    if (System.currentTimeMillis() - recordStartTime < 6000)
                    {
                        canvas.drawBitmap(arrow2Bitmap, arrowSrcRect, arrow2Rect, null);
                        tutorialHints[0].draw(canvas, textPaint);
                        tutorialHints[1].draw(canvas, textPaint);
                    }

                    break;

                case 3: // select voice effect to apply
                    // Step 3 dims only the record and control bands, which leaves the voice
                    // switches lit.
                    canvas.drawRect(0, 0, surfaceWidth, recordAreaHeight, overlayPaint);
                    canvas.drawRect(0, surfaceHeight - controlBarHeight, surfaceWidth, surfaceHeight, overlayPaint);
                    effectHint.draw(canvas, textPaint);
                    break;

                case 4:
                case 5: // press play button / fade out the overlay
                    if (tutorialStep == 5)
                    {
                        // Alpha falls linearly from 75 to 0 over 500 ms; at 250 ms it is 37. The
                        // mask view is a normal view, so it is updated on the UI thread.
                        final int fadeElapsed = (int) (System.currentTimeMillis() - fadeStartTime);
                        final int color = Color.argb(Math.max(0, (500 - fadeElapsed) * 75 / 500), 0, 0, 0);

                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (fadeElapsed >= 500)
                                {
                                    maskView.setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    maskView.setBackgroundColor(color);
                                }
                            }
                        });

                        // Once the fade has run for 500 ms the tutorial ends for good and the flag
                        // is persisted.
                        if (fadeElapsed >= 500)
                        {
                            firstTime = false;
                            preferences.putBoolean("SHARED_FIRST_TIME", false);
                        }
                        canvas.drawColor(color);
                    }
                    else
                    {
                        canvas.drawColor(0xB4000000); // muted
                    }

                    // The play button and its arrow are drawn above the overlay so the step's
                    // target stays bright.
                    drawPlayButton(canvas);
                    canvas.drawBitmap(arrow3Bitmap, arrowSrcRect, arrow3Rect, null);
                    playHint.draw(canvas, textPaint);
                    break;
            }
        }
    }

    /**
     * Reused every frame to blend the active record bitmap at a changing alpha.
     */
    Paint alphaPaint = new Paint();
    int lastSeconds = -1;
    /**
     * Scales a bitmap's width to the given height, keeping its aspect ratio; for example height
     * 100 on a 200x100 bitmap gives 200.
     */
    private int scaleWidth(int height, Bitmap bitmap)
    {
        return (int) (height * ((float) bitmap.getWidth() / bitmap.getHeight()));
    }
    /**
     * Scales a bitmap's height to the given width, keeping its aspect ratio.
     */
    private int scaleHeight(int width, Bitmap bitmap)
    {
        return (int) (width * ((float) bitmap.getHeight() / bitmap.getWidth()));
    }
    private void drawRecordButton(Canvas canvas)
    {
        if (isRecording)
        {
            // Alpha ramps 0 to 255 within each second and is reversed in even seconds, giving a
            // two-second pulse. At 250 ms it is 255 minus 63, so 192; at 1250 ms it is 63.
            int alpha = (int) ((System.currentTimeMillis() - recordStartTime) % 1000) * 255 / 1000;
            if (((System.currentTimeMillis() - recordStartTime) / 1000) % 2 != 1)
            {
                alpha = 255 - alpha;
            }
            canvas.drawBitmap(recordBitmap, recordSrcRect, recordRect, null);
            alphaPaint.setAlpha(alpha);
            canvas.drawBitmap(recordActiveBitmap, recordSrcRect, recordRect, alphaPaint);
        }
        else
        {
            canvas.drawBitmap(!recordPressed ? recordBitmap : recordActiveBitmap, recordSrcRect, recordRect, null);
        }
    }

    private void drawControls(Canvas canvas)
    {
        // At tutorial step 4 the overlay draws the play button instead, above the dimming.
        if (!firstTime || tutorialStep != 4)
        {
            drawPlayButton(canvas);
        }

        canvas.drawBitmap(!sharePressed ? shareBitmap : shareActiveBitmap, playSrcRect, shareRect, null);
        canvas.drawBitmap(!savePressed ? saveBitmap : saveActiveBitmap, playSrcRect, saveRect, null);
    }

    private void drawPlayButton(Canvas canvas)
    {
        // The active image shows while the button is held or while native code reports playback
        // running.
        canvas.drawBitmap(!playPressed && !soundActive ? playBitmap : playActiveBitmap, playSrcRect, playRect, null);
    }

    /**
     * Scratch rectangle reused for text measurement on the draw thread and during layout.
     */
    Rect textBounds = new Rect();

    private void drawVoiceButtons(Canvas canvas)
    {
        for (int i = 0; i < voiceNames.length; i++)
        {
            canvas.drawBitmap(selectedVoice != i ? switchOffBitmap : switchOnBitmap, switchRect, voiceRects[i], null);

            textPaint.getTextBounds(voiceNames[i], 0, voiceNames[i].length(), textBounds);

            if (selectedVoice == i)
            {
                textPaint.setColor(0xFF54C2F7);
            }
            else
            {
                textPaint.setColor(0xFF818181);
            }

            // The label starts textPadding right of the switch. It is centred vertically, with
            // textBounds.top subtracted because bounds are measured from the baseline.
            canvas.drawText(voiceNames[i], voiceRects[i].right + textPadding, voiceRects[i].top
                    + (voiceRects[i].height() - textBounds.height()) / 2 - textBounds.top, textPaint);
        }
    }

    /** A run loop that continually refreshes the view. */
    @Override
    public void run()
    {
        // Spins while the surface is invalid. Each frame is drawn while holding surfaceHolder's
        // monitor, which surfaceChanged also holds, so layout is never rebuilt mid-frame.
        Canvas c;
        while (running)
        {
            if (surfaceHolder.getSurface().isValid())
            {
                c = null;
                try
                {
                    c = surfaceHolder.lockCanvas(null);

                    if (c != null)
                    {
                        synchronized (surfaceHolder)
                        {
                            drawFrame(c);
                        }
                    }
                }
                finally
                { // do this in a finally so that if an exception is thrown
                  // during the above, we don't leave the Surface in an
                  // inconsistent state
                    if (c != null)
                    {
                        // Posting in finally releases the canvas lock even if drawFrame throws.
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {

    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Zero dimensions are ignored until a real size arrives.
        if (width == 0 || height == 0)
        { // wait for valid dimensions
            return;
        }

        synchronized (surfaceHolder)
        {
            // The layout is rebuilt only when the size changes or nothing has been loaded yet.
            if (width != surfaceWidth || height != surfaceHeight || backgroundBitmap == null)
            { // size changed

                surfaceWidth = width;
                surfaceHeight = height;

                recycleBitmap(backgroundBitmap);
                backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.bg);
                backgroundSrcRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                backgroundDstRect = new Rect(0, 0, width, height);

                recycleBitmap(this.recordBitmap);
                recycleBitmap(this.recordActiveBitmap);
                this.recordBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_record);
                this.recordActiveBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_record_active);
                this.recordSrcRect = new Rect(0, 0, this.recordBitmap.getWidth(), this.recordBitmap.getHeight());

                // ---------------------------------------------
                // 0 % ------------------------------------ 100 %
                // [ record area ] [ voice area ] [ control area ]

                recordAreaHeight = height * 35 / 100;
                // Vertical split: record area 35%, control bar 25%, voice area the remaining 40%.
                // At height 1920 that is 672, 480 and 768, with a record button 537 px tall.
                int recordHeight = recordAreaHeight * 80 / 100;
                int recordWidth = scaleWidth(recordHeight, recordBitmap);

                // The record button is centred horizontally and vertically within the record area.
                recordRect = new Rect((width - recordWidth) / 2, (recordAreaHeight - recordHeight) / 2, (width - recordWidth)
                        / 2 + recordWidth, (recordAreaHeight - recordHeight) / 2 + recordHeight);

                recycleBitmap(this.infoBitmap);
                this.infoBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_info);
                this.infoActiveBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_info_activated);
                this.infoSrcRect = new Rect(0, 0, this.infoBitmap.getWidth(), this.infoBitmap.getHeight());

                int infoHeight = recordAreaHeight * 20 / 100;
                int infoWidth = scaleWidth(infoHeight, infoBitmap);

                // The info button sits just left of the record button, aligned to its top, at 20%
                // of the record area's height.
                infoRect = new Rect(recordRect.left - infoWidth, recordRect.top, recordRect.left, recordRect.top + infoHeight);

                recycleBitmap(this.playBitmap);
                recycleBitmap(this.shareBitmap);
                recycleBitmap(this.saveBitmap);
                recycleBitmap(this.playActiveBitmap);
                recycleBitmap(this.shareActiveBitmap);
                recycleBitmap(this.saveActiveBitmap);

                this.playBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_play);
                this.playActiveBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_play_active);

                this.shareBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_share);
                this.shareActiveBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_share_active);

                this.saveBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_save);
                this.saveActiveBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_save_active);

                this.playSrcRect = new Rect(0, 0, this.playBitmap.getWidth(), this.playBitmap.getHeight());

                controlBarHeight = height * 25 / 100;
                int controlHeight = controlBarHeight * 85 / 100;
                int controlWidth = scaleWidth(controlHeight, playBitmap);

                // Three buttons and four equal gaps. If a gap falls below 5% of the width, the gap
                // is fixed at 5% and the buttons shrink. Example: width 1080 with square 408 px
                // buttons gives gap -36; gap becomes 54 and the buttons become 288.
                int gap = (width - controlWidth * 3) / 4;
                if (gap < (width) * 0.05)
                {
                    gap = (int) (width * 0.05);
                    controlWidth = (width - gap * 4) / 3;
                    controlHeight = scaleHeight(controlWidth, playBitmap);
                }

                // Each button is centred vertically inside the control bar.
                playRect = new Rect(gap, height - controlHeight - (controlBarHeight - controlHeight) / 2, gap + controlWidth,
                        height - (controlBarHeight - controlHeight) / 2);

                shareRect = new Rect(gap * 2 + controlWidth, height - controlHeight - (controlBarHeight - controlHeight) / 2,
                        gap * 2 + controlWidth * 2, height - (controlBarHeight - controlHeight) / 2);

                saveRect = new Rect(gap * 3 + controlWidth * 2, height - controlHeight - (controlBarHeight - controlHeight) / 2,
                        gap * 3 + controlWidth * 3, height - (controlBarHeight - controlHeight) / 2);

                switchOffBitmap = BitmapFactory.decodeResource(resources, R.drawable.switch_off);
                switchOnBitmap = BitmapFactory.decodeResource(resources, R.drawable.switch_on);

                switchRect = new Rect(0, 0, switchOffBitmap.getWidth(), switchOffBitmap.getHeight());

                int voiceAreaTop = recordAreaHeight; // start of voice control
                int voiceAreaHeight = height - recordAreaHeight - controlBarHeight; // height of voice control
                int maxSwitchWidth = width * 17 / 100; // a fraction of width
                int maxSwitchHeight = scaleHeight(maxSwitchWidth, switchOnBitmap);
                // Ten names give five rows per column.
                int rowsPerColumn = voiceNames.length / 2;

                // if there is not enough space, scale down the switches
                if ((voiceAreaHeight - (maxSwitchHeight * rowsPerColumn)) / (rowsPerColumn + 1) < (height) * 0.02)
                {
                    maxSwitchHeight = (voiceAreaHeight - (int) ((height * 0.02) * (rowsPerColumn + 1))) / rowsPerColumn;
                    maxSwitchWidth = scaleWidth(maxSwitchHeight, switchOnBitmap);
                }

                // Equal margins above, between and below the rows.
                int margin = (voiceAreaHeight - (rowsPerColumn * maxSwitchHeight)) / (rowsPerColumn + 1);

                // initial text size is the switch height
                this.textPaint = new TextPaint();
                textPaint.setTextSize(maxSwitchHeight);
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                int textMaxPixels = 0;
                int largestText = 0;
                textPadding = maxSwitchWidth * 10 / 100;

                voiceRects = new Rect[voiceNames.length];

                for (int i = 0; i < voiceNames.length; i++)
                {
                    // left or right column
                    int x = i < rowsPerColumn ? width / 4 - maxSwitchWidth : width / 2 + textPadding * 2;
                    int y = margin + (i % rowsPerColumn) * (maxSwitchHeight + margin);

                    voiceRects[i] = new Rect(x, voiceAreaTop + y, x + maxSwitchWidth, voiceAreaTop + y + maxSwitchHeight);

                    // Tracks the widest label at the starting size, so only that one needs fitting
                    // below.
                    if (textPaint.measureText(voiceNames[i]) > textMaxPixels)
                    {
                        textMaxPixels = (int) textPaint.measureText(voiceNames[i]);
                        largestText = i;
                    }
                }

                // fit the longest text to column width by scaling it down
                while (textPaint.measureText(voiceNames[largestText]) > width / 4 - textPadding * 2)
                {
                    textPaint.setTextSize(--maxSwitchHeight);
                }
                this.textSize = maxSwitchHeight;

                textPaint.setTextSize(maxSwitchHeight * 2);
                // Centres the timer using the width of 00:00:00 at the double size drawFrame uses.
                textPaint.getTextBounds("00:00:00", 0, 8, textBounds);
                this.timeTextX = width / 2 - textBounds.width() / 2;

                textPaint.setTextSize(maxSwitchHeight);

                // ---------------------------------------------
                // tutorial images
                // ---------------------------------------------

                this.arrowBitmap = BitmapFactory.decodeResource(resources, R.drawable.arrow);
                this.arrowSrcRect = new Rect(0, 0, this.arrowBitmap.getWidth(), this.arrowBitmap.getHeight());

                // The arrow is 85% of the record button's height and starts at its left edge, 30%
                // of its height above its bottom.
                int arrowHeight = (int) (recordRect.height() * 0.85);
                int arrowWidth = scaleWidth(arrowHeight, arrowBitmap);

                this.arrowDstRect = new Rect(recordRect.left, (int) (recordRect.bottom - (recordRect.height() * 0.3)),
                        recordRect.left + arrowWidth, (int) (recordRect.bottom - (recordRect.height() * 0.3)) + arrowHeight);

                this.arrow2Bitmap = BitmapFactory.decodeResource(resources, R.drawable.arrow2);

                // The second arrow sits at the bottom centre of the screen.
                this.arrow2Rect = new Rect((width - arrowWidth) / 2, height - arrowHeight, (width - arrowWidth) / 2 + arrowWidth,
                        height);

                // Tutorial hints keep 5% of the width free on each side.
                int hintPadding = (int) (width * 0.05);

                this.recordHint = new TextLabel(getString(R.string.press_rec_button_to_record_sound), hintPadding,
                        arrowDstRect.bottom + arrowDstRect.height() / 10, width - hintPadding * 2, textPaint, maxSwitchHeight * 2,
                        Color.WHITE);

                this.recordHint.centerHorizontally(width);

                this.tutorialHints = new TextLabel[2];

                this.tutorialHints[0] = new TextLabel(getString(R.string.tutorial_micrphone_1OF2), hintPadding, 0, width
                        - hintPadding * 2, textPaint, maxSwitchHeight * 2, Color.WHITE);

                this.tutorialHints[1] = new TextLabel(getString(R.string.tutorial_micrphone_2OF2), hintPadding, 0, width
                        - hintPadding * 2, textPaint, maxSwitchHeight * 2, Color.WHITE);

                // Both microphone hints take the smaller of their two text sizes and re-measure,
                // so the two lines match.
                if (tutorialHints[0].textSize > tutorialHints[1].textSize)
                {
                    tutorialHints[0].textSize = tutorialHints[1].textSize;
                    tutorialHints[0].measureBounds(textPaint);
                }
                else
                {
                    tutorialHints[1].textSize = tutorialHints[0].textSize;
                    tutorialHints[1].measureBounds(textPaint);
                }

                tutorialHints[0].centerHorizontally(width);
                tutorialHints[1].centerHorizontally(width);

                // The second hint sits above the bottom arrow with a 10% gap, and the first hint
                // is stacked above it.
                int baseline = height - (int) (arrow2Rect.height() * 1.1) - tutorialHints[1].getHeight();
                tutorialHints[1].setY(baseline);
                tutorialHints[0].setY(baseline - (int) (arrow2Rect.height() * 0.1) - tutorialHints[1].getHeight());

                this.stopHint = new TextLabel(getString(R.string.press_rec_again_to_stop_recording), hintPadding,
                        arrowDstRect.bottom + arrowDstRect.height() / 10, width - hintPadding * 2, textPaint, maxSwitchHeight * 2,
                        Color.WHITE);

                this.stopHint.centerHorizontally(width);

                this.effectHint = new TextLabel(getString(R.string.select_voice_effect_to_apply), hintPadding, recordAreaHeight
                        - maxSwitchHeight * 2, width - hintPadding * 2, textPaint, maxSwitchHeight * 2, Color.WHITE);

                // Positioned so its bottom is 5% of the record area above the voice area.
                this.effectHint.setY(recordAreaHeight - effectHint.getHeight() - (int) (recordAreaHeight * 0.05));
                this.effectHint.centerHorizontally(width);

                this.arrow3Bitmap = BitmapFactory.decodeResource(resources, R.drawable.arrow3);

                // The third arrow is centred over the play button, directly above it.
                this.arrow3Rect = new Rect(playRect.left + (playRect.width() - arrowWidth) / 2, playRect.top - arrowHeight,
                        playRect.left + (playRect.width() - arrowWidth) / 2 + arrowWidth, playRect.top);

                this.playHint = new TextLabel(getString(R.string.now_press_play_button), hintPadding, playRect.top, width
                        - hintPadding * 2, textPaint, maxSwitchHeight * 2, Color.WHITE);

                // The play hint sits above that arrow with a small gap.
                playHint.setY(playRect.top - playHint.getHeight() - arrow3Rect.height() - (int) (arrow3Rect.height() * 0.05));
            }
        }
    }

    private void recycleBitmap(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            // Frees the pixel memory of a bitmap that is about to be replaced; null is skipped for
            // the first layout.
            bitmap.recycle();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

    /**
     * ACTION_DOWN only records which control was hit, checked in priority order and gated by
     * tutorial step; voice switches toggle immediately on down. ACTION_UP runs the action of
     * whatever was pressed, regardless of where the finger lifts.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, android.view.MotionEvent event)
        {

            int action = event.getAction();
            int x = (int) event.getX(), y = (int) event.getY();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    if (infoRect.contains(x, y) && !firstTime)
                    {
                        infoPressed = true;
                    }
                    else if (recordRect.contains(x, y) && (!firstTime || (tutorialStep == 0 || tutorialStep == 1)))
                    {
                        recordPressed = true;
                    }
                    else if (playRect.contains(x, y) && (!firstTime || tutorialStep == 4))
                    {
                        playPressed = true;
                    }
                    else if (shareRect.contains(x, y) && !firstTime)
                    {
                        sharePressed = true;
                    }
                    else if (saveRect.contains(x, y) && !firstTime)
                    {
                        savePressed = true;
                    }
                    else
                    {
                        // A voice switch toggles on touch-down with no pressed state.
                        for (int i = 0; i < voiceRects.length; i++)
                        {
                            if (voiceRects[i].contains(x, y))
                            {
                                selectVoice(i);
                            }
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:

                    if (infoPressed)
                    {
                        showInfoDialog();
                        v.performClick();
                        infoPressed = false;
                    }
                    if (recordPressed)
                    {
                        toggleRecording();
                        v.performClick();
                        recordPressed = false;
                    }
                    if (playPressed)
                    {
                        playPreview();
                        v.performClick();
                        playPressed = false;
                    }
                    if (savePressed)
                    {
                        saveVoiceFile();
                        v.performClick();
                        savePressed = false;
                    }
                    if (sharePressed)
                    {
                        saveAndShare();
                        v.performClick();
                        sharePressed = false;
                    }

                    break;
            }
            // Returning true keeps the view receiving the ACTION_UP that completes a press.
            return true;
        }
    };

    public void sendCommand(int command)
    {
        // Vector.add is synchronized. The notify is done under fmodRunnable's monitor, the same
        // monitor the worker waits on.
        pendingCommands.add(command);
        synchronized (fmodRunnable)
        {
            fmodRunnable.notify();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    protected Dialog onCreateDialog(int id)
    {
        // Ids: 0 saved file, 1 info, 2 rating prompt, 3 promotion. The Activity dialog mechanism
        // calls this when an id is first shown.
        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id)
        {
            case 0:
                // A placeholder text is used when no file has been saved yet.
                String filePath = (outputFile == null ? "..." : outputFile.getAbsolutePath());
                String message = new StringBuilder().append(getString(R.string.voice_saved_1Of2)).append("\n\n")
                        .append(filePath).append("\n\n").append(getString(R.string.voice_saved_2Of2)).toString();
                builder.setMessage(message).setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(R.string.save_file_open, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                openFile();
                            }
                        }).setNeutralButton(R.string.save_file_share, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                shareFile();
                            }
                        }).setNegativeButton(R.string.save_file_leave, null);
                dialog = builder.create();
                break;
            case 1:
                builder.setMessage(R.string.info).setTitle(R.string.infoTitle).setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(R.string.ok, null).setNegativeButton("Tutorial", new Dialog.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Restarts the tutorial in memory only; the stored flag changes when the
                        // fade completes again.
                        showTutorial();
                        firstTime = true;
                    }
                });
                dialog = builder.create();
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                View rateLayout = factory.inflate(R.layout.rate_layout, null);

                builder.setTitle(R.string.rate_title).setIcon(R.drawable.ic_launcher).setView(rateLayout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // RATE suppresses future rating prompts and shifts the ad clock on
                                // later launches.
                                preferences.putBoolean("RATE", true);
                                openStorePage(MainActivity.this, getPackageName());
                            }
                        }).setNegativeButton(R.string.later, null);
                dialog = builder.create();
                break;
            case 3:

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.promoapp_layout, null);

                builder.setCancelable(false).setView(layout)
                        .setPositiveButton(R.string.change_my_voice, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Opens the store entry for the promoted package.
                                MoreGames.openStore(MainActivity.this, "com.torneto.firephonescreen");
                            }
                        }).setNegativeButton(R.string.maybe_later, null);

                dialog = builder.create();
                break;
        }

        return dialog;
    }

    /** Commands queued for the FMOD thread. */
    public Vector<Integer> pendingCommands = new Vector<Integer>();

    /**
     * Worker loop: drains the queue while holding its lock, then waits on its own monitor until
     * sendCommand notifies. It keeps going after fmodLoopRunning clears until the queue is empty.
     */
    public Runnable fmodRunnable = new Runnable()
    {
        public void run()
        {
            DebugLog.log("fmod loop started");
            while (fmodLoopRunning || !pendingCommands.isEmpty())
            {
                synchronized (pendingCommands)
                {
                    while (pendingCommands.size() > 0)
                    {
                        // The command is read first and removed only after it has run, so the
                        // queue is not empty while a command executes.
                        int currentCmd = pendingCommands.firstElement();

                        DebugLog.log("fmod have command :" + currentCmd);

                        switch (currentCmd)
                        {
                            case 0: // init sound
                                // Without a recorder there is nothing to load, and
                                // soundInitialized stays false.
                                if (currentRecorder != null)
                                {
                                    initSound(currentRecorder.getPath());
                                    soundInitialized = true;
                                }
                                break;

                            case 1: // play
                                // Playback runs on its own thread so the worker can go on to later
                                // commands, such as stop, while playSound runs.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playSound(selectedVoice, 598);
                                    }
                                }).start();
                                break;

                            case 2: // close sound
                                closeSound();
                                soundClosed = true;
                                break;

                            case 3: // save
                                // Each save creates a new output file and passes its absolute path
                                // to native code.
                                outputFile = outputFileProvider.createRecordingFile();
                                saveSound(selectedVoice, outputFile.getAbsolutePath());
                                break;

                            case 4: // stop sound
                                stopSound();
                                break;

                            case 5: // init
                                init();
                                break;

                            case 6: // destroy
                                destroy_2();
                                break;
                        }

                        pendingCommands.removeElementAt(0);

                    }// while Size>0
                }

                try
                {
                    synchronized (this)
                    {
                        // Waits only when no command is pending and the loop should continue; the
                        // emptiness check is done under the same monitor that sendCommand
                        // notifies.
                        if (pendingCommands.isEmpty() && fmodLoopRunning)
                            wait();
                    }
                }
                catch (Exception e)
                {
                }
            }// while fmodLoopRunning
        }
    };

    /** Native */
    private native void init();

    /** Native */
    private native void destroy_2();

    /** Native */
    private native void initSound(String path);

    /** Native */
    private native void stopSound();

    /** Native */
    private native void closeSound();

    /** Native */
    private native void playSound(int option, int sampleRate);

    /** Native */
    private native void saveSound(int option, String path);

    private Thread fmodThread;
    /**
     * Cleared in onDestroy to end the worker loop once the queue has drained.
     */
    public boolean fmodLoopRunning = true;

    /**
     * Counts finished playbacks; the rating prompt needs more than two.
     */
    private int playbackCount = 0;

    /**
     * Callback from FMOD/native.
     * 
     * @param cmd
     *            0 playback started, 1 playback finished, 2 saving finished, 3 saving progress.
     * @param value
     *            command-specific value.
     */
    public void fmodCallback(int cmd, final int value)
    {
        switch (cmd)
        {
            case 0:
                // Invoked from native code; cases 2 and 3 post their UI work to the UI thread.
                soundActive = true;
                break;
            case 1:
                playbackCount++;
                soundActive = false;
                if (!firstTime)
                {
                    // Rating prompt conditions: more than two playbacks, an effect selected other
                    // than 4, 6 or 7, not yet rated, and over 1800000 ms (30 minutes) since the
                    // last prompt. Otherwise an interstitial shows if it is ready and 50 s have
                    // passed.
                    if (playbackCount > 2 && selectedVoice != 4 && selectedVoice != 6 && selectedVoice != 7
                            && selectedVoice != -1 && !preferences.getBoolean("RATE", false)
                            && System.currentTimeMillis() - preferences.getLong("easyvoicechanger.ratelasttime", 0L) > 1800000)
                    {

                        // The time is stored before showing, so the next prompt waits another 30
                        // minutes.
                        preferences.putLong("easyvoicechanger.ratelasttime", System.currentTimeMillis());

                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                showDialog(2);
                            }
                        });
                    }
                    else
                    {
                        if (System.currentTimeMillis() - lastAdTime > 50000 && interstitialAd.isReady()) // 50
                                                                                                         // secs
                        {
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    interstitialAd.show();
                                }
                            });
                        }
                    }
                }
                break;
            case 2:
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Skipped when no save dialog exists. Otherwise the saved file is scanned,
                        // then shared or reported in dialog 0.
                        if (savingDialog != null)
                        {
                            savingDialog.dismiss();
                            scanMediaFile();
                            if (shareAfterSave)
                            {
                                shareFile();
                            }
                            else
                            {
                                showDialog(0);
                            }
                        }
                    }
                });
                break;
            case 3:
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (savingDialog != null)
                        {
                            // Progress values are expected in the dialog's 0 to 100 range.
                            savingDialog.setProgress(value);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Returns the width of the display in pixels.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public final static int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        // Uses Display.getSize where available and the older getWidth on earlier API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point pt = new Point();
            display.getSize(pt);
            return pt.x;
        }
        else
        {
            return display.getWidth();
        }
    }

    /**
     * Tries to start Google Play for the given package, or, as fallback, starts the generic web browser.
     */
    public static void openStorePage(Context context, String myPackage)
    {
        // Tries the store app's market scheme first; if no activity can handle it, opens the
        // store's web page for the same package.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myPackage));
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try
        {
            context.startActivity(marketIntent);
        }
        catch (Exception e1)
        {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                    + myPackage));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(webIntent);
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial)
    {

    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
    {

    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial)
    {
        // Restarts the 50 s gap that fmodCallback checks before showing another interstitial.
        lastAdTime = System.currentTimeMillis();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial)
    {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial)
    {
        // Reloads right after dismissal so isReady can be true again at a later playback.
        interstitialAd.load();
    }
}
