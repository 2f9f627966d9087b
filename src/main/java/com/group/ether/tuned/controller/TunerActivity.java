/*
 * Runs the tuner screen of a radio app that plays internet streams behind an FM-style dial.
 * Frequencies are in hundredths of MHz and map to stations in a list that StationListDownloadTask
 * downloads. Touch and key input goes through onTouch and onKeyDown. tuneTo changes the shared
 * frequency in TunedApplication, and requestStationMeta queues play or stop messages on a remote
 * thread, which passes them to the bound ForegroundService. The LED display is driven by
 * commandDisplay, which posts DisplayState messages to the main thread; showDisplayState renders
 * each one and usually schedules the next, and local broadcasts from the service move the screen
 * along as the network or playback changes.
 */
package com.group.ether.tuned.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.group.ether.tuned.R;
import com.group.ether.tuned.model.ForegroundService;
import com.group.ether.tuned.model.ScrollTextView;
import com.group.ether.tuned.model.Station;
import com.group.ether.tuned.model.StationList;
import com.group.ether.tuned.model.ThemeStyle;
import com.un4seen.bass.BASS;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Handles both clicks and touches for its own views. The views are told apart by string tags of
 * the form "name" or "name|index", which initViews sets and parseTag reads.
 */
public class TunerActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener
{
    /**
     * States the LED text can show. showDisplayState renders one and mostly schedules the next, so
     * FREQ, RADIO_NAME and META form a rotating cycle. While audio is off, only NONE is rendered.
     */
    private enum DisplayState
    {
        LOADING,
        OFFLINE,
        LOADED,
        FREQ,
        RADIO_NAME,
        META,
        MEMORIZED,
        VOLUME,
        NONE
    }

    /**
     * Shared state that this screen, the download task and the service all read: frequency,
     * station list, list state, audio flag, volume and preset number.
     */
    private TunedApplication        app;
    /**
     * Set only while bound and null after unbindForegroundService. RemoteHandlerCallback checks
     * serviceBound before it touches this field.
     */
    private ForegroundService       foregroundService;
    private SharedPreferences       preferences;
    /**
     * One editor is kept for the activity's whole life. The code calls apply after each batch of
     * puts.
     */
    private SharedPreferences.Editor preferencesEditor;
    private PowerManager            powerManager;
    private AudioManager            audioManager;
    private Vibrator                vibrator;

    /**
     * Main-thread handler; a "what 1" message carries the next DisplayState in obj.
     */
    private Handler                 displayHandler;
    /**
     * Main-thread handler; a "what 0" message is the 800 ms long-press timer that stores a memory
     * slot.
     */
    private Handler                 memoryHandler;
    /**
     * Runs on tuningThread; a "what 5" message is the repeat tick while a tuning button is held.
     */
    private Handler                 tuningHandler;
    private HandlerThread           tuningThread;
    private HandlerThread           remoteThread;
    /**
     * Runs on remoteThread; "what 6" plays the URL in obj and "what 7" stops playback.
     */
    private Handler                 remoteHandler;

    private Typeface                typeface;
    private Button                  powerButton;
    private Button                  prevButton;
    private Button                  nextButton;
    private ScrollTextView          scrollingText;
    private ImageView               glassView;
    private TextView                presetSign;
    private TextView                tunedSign;
    private AppCompatImageView      signalImage;
    private TextView                stereoSign;

    private boolean                 darkTheme       = false;
    /**
     * Set when a repeat tick first lands on a frequency that has a station, so that tick waits 800
     * ms. Later ticks go back to 38 ms until a release clears the flag.
     */
    private boolean                 tuningPending   = false;
    /**
     * Alternates at the band limits: the first tick past a limit only waits 400 ms, and the next
     * one goes through.
     */
    private boolean                 holdToggle      = false;
    /**
     * Holds -1 for prev, +1 for next, or 0 when no tuning direction is active. Each step moves 5
     * units, which is 0.05 MHz.
     */
    private int                     tuneStep        = 0;
    private boolean                 serviceBound    = false;
    /**
     * X position of the last volume step on the glass. It resets after each step, so every further
     * 5% of the view width gives one more step.
     */
    private float                   touchX          = 0.0f;
    /**
     * Parallel lists indexed 0 to 8 that initViews refills. savePreferences stores
     * memoryFrequencies under "memf" plus the index.
     */
    private List<Button>            memoryButtons   = new ArrayList<>();
    private List<Integer>           memoryFrequencies = new ArrayList<>();

    /**
     * The binding goes through the application context in bindForegroundService, so
     * unbindForegroundService has to unbind through that same context.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.i("TunerActivity", "onServiceConnected");
            ForegroundService.LocalBinder binder = (ForegroundService.LocalBinder)service;
            foregroundService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            Log.w("TunerActivity", "onServiceDisconnected");
            // Drops the reference through the same guarded path the exit code uses. Queued remote
            // messages then fall back to retrying every 500 ms.
            if (serviceBound) {
                unbindForegroundService();
            }
        }
    };

    /**
     * Kept static with weak references so that a running download does not keep the activity or
     * application alive. Each callback fetches both references, checks them for null and returns
     * quietly if either is gone.
     */
    private static class StationListDownloadTask extends AsyncTask<Void, Void, Boolean>
    {
        private WeakReference<TunedApplication> appRef;
        private WeakReference<TunerActivity>    activityRef;

        StationListDownloadTask(TunerActivity activity, TunedApplication app)
        {
            this.activityRef = new WeakReference<>(activity);
            this.appRef = new WeakReference<>(app);
        }

        @Override
        protected void onPreExecute()
        {
            TunedApplication app = appRef.get();
            TunerActivity activity = activityRef.get();
            if (app == null || activity == null) {
                Log.e("DownloadStationList",
                        "onPreExecute: Got null from WeakReference | " +
                            "application=" + (app == null) + " | activity=" + (activity == null));
                return;
            }

            // A list already present cancels the download. Otherwise the download is marked as
            // running and LOADING is shown until onPostExecute or onCancelled clears the mark.
            if (app.getStationList().size() > 0) {
                cancel(true);
            } else {
                app.setDownloading(true);
                activity.commandDisplay(DisplayState.LOADING, 0);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            Log.i("DownloadStationList", "doInBackground: Downloading stations list");
            // A task that was cancelled before its work started returns false here without doing
            // any network work.
            if (isCancelled()) return false;

            TunedApplication app = appRef.get();
            if (app == null) {
                Log.e("DownloadStationList", "doInBackground: Got null from WeakReference | application=null");
                return false;
            }

            Request.Builder builder = new Request.Builder();
            // Builds a GET for the list endpoint with a custom User-Agent. A new OkHttpClient is
            // created for every download.
            builder.url(TunedApplication.serverAddress() + "/list.php");
            builder.header("User-Agent", "android-tuned-agent/1.2");
            Request request = builder.build();
            OkHttpClient httpClient = new OkHttpClient();

            StationList stationList = null;
            boolean noError = false;
            try {
                // execute blocks this background thread. An IOException from the call itself lands
                // in the outer catch and leaves noError false.
                Response response = httpClient.newCall(request).execute();
                // try-with-resources closes the body after it is read. Any failure while reading
                // or parsing is swallowed by the inner catch, so the task reports failure rather
                // than crashing.
                try (ResponseBody body = response.body()) {
                    // Only an HTTP 200 with a body counts; any other status leaves noError false.
                    if (response.code() == 200 && body != null) {
                        String responseText = body.string();
                        if (responseText != null) {
                            // The whole body is already in memory. It is wrapped in a reader only
                            // so it can be split into lines.
                            InputStream responseStream = new ByteArrayInputStream(responseText.getBytes("UTF-8"));
                            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                            // Each line reads "<frequency> <url> <number> <0|1> <name>" with an
                            // optional trailing ";". For "10120 <url> 3 1 News;" this gives 101.20
                            // MHz, number 3, static metadata, name "News". Lines that do not
                            // match are skipped. The url cannot contain spaces and the name cannot
                            // contain ";".
                            Pattern pattern = Pattern.compile("^(\\d{4,5}) ([^ ]+) ([0-9]+) ([01]) ([^;]+);?$");
                            stationList = new StationList();

                            for (String line = reader.readLine(); line != null; line = reader.readLine())
                            {
                                Matcher matcher = pattern.matcher(line);
                                if (matcher.matches()) {
                                    // The pattern allows only four or five digits for the
                                    // frequency, so this parse stays in int range.
                                    int frequency = Integer.parseInt(matcher.group(1));
                                    String url = matcher.group(2);
                                    int number = Integer.parseInt(matcher.group(3));
                                    boolean staticMetadata = matcher.group(4).equals("1");
                                    String name = matcher.group(5);
                                    Station station = new Station(frequency, url, name, number, staticMetadata);
                                    // Stations are keyed by frequency, the same key that the
                                    // tuning tick and currentStation lookups use.
                                    stationList.put(frequency, station);
                                }
                            }
                            // The new list replaces the application's list before noError is set.
                            // A response with no matching lines still counts as success, with an
                            // empty list; showDisplayState then stays on the loading text, because
                            // LOADING needs a non-empty list to advance.
                            app.setStationList(stationList);
                            reader.close();
                            responseStream.close();
                            noError = true;
                        }
                    }
                } catch (Exception e) {
                    // Nothing to do here.
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.i("DownloadStationList", "doInBackground: Stations list download complete");
            return noError;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            TunedApplication app = appRef.get();
            TunerActivity activity = activityRef.get();
            if (app == null || activity == null) {
                Log.e("DownloadStationList",
                        "onPostExecute: Got null from WeakReference | " +
                            "application=" + (app == null) + " | activity=" + (activity == null));
                return;
            }

            Log.i("DownloadStationList", "---------- onPostExecute");
            // Clears the running mark first, so isDownloadIdle reports idle again whether the
            // download worked or not.
            app.setDownloading(false);

            // List state 1 marks a loaded list and 0 a failed one. The LOADING command below
            // then turns into LOADED or OFFLINE.
            if (success) {
                app.setListState(1);
                if (app.isAudioEnabled()) {
                    // Starts the stream for the current frequency only when the tuner is powered
                    // on.
                    activity.requestStationMeta();
                }
            } else {
                app.setListState(0);
            }

            // Runs LOADING again so that showDisplayState can pick LOADED or OFFLINE from the list
            // state set just above.
            activity.commandDisplay(DisplayState.LOADING, 0);
        }

        @Override
        protected void onCancelled()
        {
            TunedApplication app = appRef.get();
            if (app == null) {
                Log.e("DownloadStationList", "onCancelled: Got null from WeakReference | application=null");
                return;
            }
            // Also reached when onPreExecute cancelled because a list already existed; the mark
            // was never set in that case.
            app.setDownloading(false);
        }
    }

    private ScrollingTextCallback       scrollingTextCallback;

    /**
     * Runs on the main thread and renders the DisplayState carried in msg.obj. Any following state
     * is scheduled by showDisplayState itself.
     */
    private class ScrollingTextCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            Log.d("ScrollingTextHandler", "handleMessage");
            DisplayState state = (DisplayState)msg.obj;
            showDisplayState(state);
            return false;
        }
    }

    private MemoryHandlerCallback       memoryHandlerCallback;

    /**
     * Runs only if a memory button is still held 800 ms after ACTION_DOWN, because an earlier
     * ACTION_UP removes the message. arg1 is the slot index and arg2 is the frequency at press
     * time. The slot is stored, the user gets feedback, and the 1-based preset number is marked.
     */
    private class MemoryHandlerCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            Log.d("MemoryHandlerCallback", "handleMessage");
            int memb = msg.arg1;
            int freq = msg.arg2;
            // Changes only the in-memory slot; savePreferences writes it on pause, rotation or
            // playback start.
            memoryFrequencies.set(memb, freq);
            vibrate(20);
            commandDisplay(DisplayState.MEMORIZED, 0);
            setPreset(memb + 1);
            return false;
        }
    }

    private TuningHandlerCallback   tuningHandlerCallback;
    private boolean                 repeating = false;

    /**
     * Runs on the tuning thread. Each tick moves one step and schedules the next tick, so holding
     * a button scans the dial. Delays are 38 ms between frequencies, 800 ms at the first station
     * found, and 400 ms once at a band limit.
     */
    private class TuningHandlerCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.what != 5) return false;

            // Power off, or a cancelled direction (tuneStep 0), ends the repeat.
            if (!app.isAudioEnabled() || tuneStep == 0) {
                repeating = false;
                return false;
            }

            repeating = true;
            // Released buttons end the scan only once the current frequency has a station. For
            // example, releasing next at 9000 with no station there keeps the scan stepping until
            // it reaches a frequency that has one.
            if (!nextButton.isPressed() &&
                    !prevButton.isPressed() &&
                    app.currentStation() != null)
            {
                repeating = false;
                tuningPending = false;
                tuneStep = 0;
                tuningHandler.removeMessages(5);
                return false;
            }

            // For example, 10050 with tuneStep +1 gives 10055, and with -1 gives 10045.
            int frequency = app.getFrequency() + tuneStep * 5;
            // Pause once at the band limits before wrapping around
            if (frequency < 8750 || (frequency > 10800 && repeating)) {
                if (!holdToggle) {
                    tuningHandler.removeMessages(5);
                    tuningHandler.sendMessageDelayed(tuningHandler.obtainMessage(5),400);
                    holdToggle = true;
                    return false;
                }
                holdToggle = false;
            }

            // tuneTo updates views, so it is posted to the main thread. The lambda captures the
            // local frequency computed for this tick.
            runOnUiThread(() -> applyFrequency(frequency));

            // Example: holding next from 9000, ticks come every 38 ms until the first station,
            // then one 800 ms wait. Because tuningPending stays set until release, later stations
            // in the same hold are passed at 38 ms.
            if (!tuningPending) {
                if (app.getStationList().get(frequency) == null) {
                    // Removing before sending keeps at most one tick queued, so taps and ticks
                    // cannot stack into parallel scans.
                    tuningHandler.removeMessages(5);
                    tuningHandler.sendMessageDelayed(tuningHandler.obtainMessage(5),38);
                } else {
                    tuningPending = true;
                    tuningHandler.removeMessages(5);
                    tuningHandler.sendMessageDelayed(tuningHandler.obtainMessage(5), 800);
                }
            } else {
                tuningHandler.removeMessages(5);
                tuningHandler.sendMessageDelayed(tuningHandler.obtainMessage(5),38);
            }

            return false;
        }

        private void applyFrequency(int frequency)
        {
            tuneTo(frequency);
        }
    }

    private RemoteHandlerCallback   remoteHandlerCallback;

    /**
     * Runs on the remote thread. Binding completes asynchronously after onCreate, so until
     * serviceBound is true each message is posted again every 500 ms with the same what and obj.
     */
    private class RemoteHandlerCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (!serviceBound) {
                Log.w("RemoteHandlerCallback",
                        "handleMessage: ForegroundService not bound ! Retrying...");
                remoteHandler.sendMessageDelayed(remoteHandler.obtainMessage(msg.what, msg.obj), 500);
                return false;
            }

            Log.i("RemoteHandlerCallback",
                    "handleMessage: Sending " + msg.what + " to ForegroundService");
            // Message 6 plays the station URL and 7 stops playback; any other code is ignored.
            switch (msg.what) {
                case 6:
                    foregroundService.play((String)msg.obj);
                    break;
                case 7:
                    foregroundService.stopMusic();
                    break;
            }
            return false;
        }
    }

    private LocalBroadcastManager   localBroadcastManager;

    /**
     * Receives the service's local connectivity broadcast. It first restores the saved frequency
     * so the stream restarts on the last station.
     */
    private BroadcastReceiver       networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("TANetworkStateReceiver", "---------- onReceive");
            app.setFrequency(preferences.getInt("freq", app.getFrequency()));

            // The service's network receiver has already set isNetworkConnected().
            if (app.isNetworkConnected()) {
                Log.i("TANetworkStateReceiver", "---------- onReceive: Network is ON");
                // On the first connection with an empty list and no download running, it starts
                // the download. requestStationMeta then shows the display state and queues play or
                // stop for the current frequency.
                if (app.isDownloadIdle() && app.getStationList().size() == 0) {
                    new StationListDownloadTask(TunerActivity.this, app).execute();
                    requestStationMeta();
                } else if (app.isAudioEnabled()) {
                    requestStationMeta();
                    commandDisplay(DisplayState.FREQ, 0);
                    setBufferingGlassOverlay();
                    refreshOverlays();
                }
            } else {
                Log.i("TANetworkStateReceiver", "---------- onReceive: Network is OFF");
                // Losing the network shows OFFLINE and clears the preset and signs.
                onNoSignal();
            }
        }
    };

    /**
     * Receives the service's local broadcast when playback starts. It shows the stereo sign for
     * two-channel streams and refreshes the signal bars. Preferences are saved whether or not
     * audio is on, so the frequency that actually started is kept.
     */
    private BroadcastReceiver       musicStartReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("MusicStartReceiver", "onReceive");
            if (app.isAudioEnabled()) {
                if (app.getChannelInfo().chans == 2 &&
                        app.currentStation() != null)
                {
                    stereoSign.setVisibility(View.VISIBLE);
                }
                updateSignalIcon();
            }
            savePreferences();
        }
    };

    /**
     * Handles the system broadcast sent when audio output is about to switch to the speaker, for
     * example when headphones are unplugged, by powering the tuner off. It is registered with the
     * context rather than the local manager because the broadcast comes from the system.
     */
    private class NoisyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                setPlaybackState(false);
            }
        }
    }

    private NoisyReceiver          noisyReceiver = new NoisyReceiver();

    /**
     * Input is in hundredths of MHz. 10120 gives "FM 101.20MHz", and 8805 has a fraction of 5,
     * which gets a leading zero, giving "FM 88.05MHz".
     */
    public static String formatFrequency(int freq)
    {
        int frac = freq % 100;
        return "FM " + (freq / 100) + "." + ((frac < 10) ? "0" : "") + frac + "MHz";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i("TunerActivity", "---------- onCreate");
        // The theme is set before super.onCreate so it applies to the window being created.
        setTheme(R.style.TunerTheme);
        super.onCreate(savedInstanceState);

        app = (TunedApplication)getApplication();

        preferences = getPreferences(MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // An "opening" count of 0 means first launch. The count becomes 1, the welcome screen
        // opens, and this activity finishes before any views, receivers or handlers exist;
        // onDestroy's null checks and try block cover that case.
        int openingCount = preferences.getInt("opening", 0);
        if (0 == openingCount) {
            preferencesEditor.putInt("opening", 1).apply();
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/led.ttf");

        // Must run before commandDisplay, which measures text in scrollingText.
        initViews();

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.registerReceiver(musicStartReceiver,
                new IntentFilter("com.group.ether.tuned.music.started"));
        localBroadcastManager.registerReceiver(networkReceiver,
                new IntentFilter("com.group.ether.tuned.connectivity.changed"));

        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        initVolume();

        checkStartupPermissions();

        tuningThread = new HandlerThread("TuningThread", 1);
        tuningThread.start();

        remoteThread = new HandlerThread("RemoteThread", 1);
        remoteThread.start();

        tuningHandlerCallback = new TuningHandlerCallback();
        // The tuning and remote handlers use their own threads' loopers, so ticks and service
        // calls stay off the main thread.
        tuningHandler = new Handler(tuningThread.getLooper(), tuningHandlerCallback);

        memoryHandlerCallback = new MemoryHandlerCallback();
        // No looper is given, so the memory and display handlers run on the thread creating them,
        // which is the main thread.
        memoryHandler = new Handler(memoryHandlerCallback);

        scrollingTextCallback = new ScrollingTextCallback();
        displayHandler = new Handler(scrollingTextCallback);

        remoteHandlerCallback = new RemoteHandlerCallback();
        remoteHandler = new Handler(remoteThread.getLooper(), remoteHandlerCallback);

        // Posts LOADING. showDisplayState ignores it while audio is off.
        commandDisplay(DisplayState.LOADING, 0);
        signalImage.setVisibility(View.VISIBLE);

        handleOpeningCount();

        // Starting the service keeps it running apart from this activity, and the bind that
        // follows delivers the reference asynchronously through serviceConnection.
        startForegroundService();
        bindForegroundService();

        updateTunedSign();
        updateStereoSign();
        updateSignalIcon();
    }

    /**
     * Unbinds first, then sends the stop action through startService, so the service receives it
     * as a command.
     */
    private void stopForegroundService()
    {
        unbindForegroundService();
        Intent serviceIntent = new Intent(this, ForegroundService.class);
        serviceIntent.setAction("com.group.ether.tuned.model.foregroundservice.action.stopforeground");
        startService(serviceIntent);
    }

    private void startForegroundService()
    {
        Intent servIntent = new Intent(this, ForegroundService.class);
        servIntent.setAction("com.group.ether.tuned.model.foregroundservice.action.startforeground");
        startForegroundCompat(this, servIntent);
    }

    private void bindForegroundService()
    {
        Intent servIntent = new Intent(this, ForegroundService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        getApplicationContext().bindService(servIntent,
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Guarded by serviceBound, so the several callers (disconnect, back, destroy) unbind at most
     * once per binding.
     */
    private void unbindForegroundService()
    {
        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
            foregroundService = null;
        }
        else
        {
            Log.w("TunerActivity", "unbindForegroundService: Has nothing to do");
        }
    }

    /**
     * The two checks are independent, so both dialogs can appear on the same launch.
     */
    private void checkStartupPermissions()
    {
        if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                showBatteryOptDialog(this);
            }
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            showPhonePermissionDialog(this);
        }
    }

    /**
     * Runs only after the first-launch branch, so the count here is at least 1. The radio-list
     * dialog shows at count 3 and the rate dialog at 5, 10 and 20. At 20 the count becomes 21 and
     * then stops rising, so no dialog appears again.
     */
    private void handleOpeningCount()
    {
        int openingCount = preferences.getInt("opening", 0);

        switch (openingCount) {
            case 5:
            case 10:
            case 20:
                showRateDialog(this);
                break;
            case 3:
                showRadioListDialog(this);
                break;
        }

        if (openingCount <= 20) {
            preferencesEditor.putInt("opening", openingCount + 1).apply();
        }
    }

    /**
     * The app stores ten times the stream volume. If there is no AudioManager it assumes 100.
     */
    private void initVolume()
    {
        if (audioManager != null) {
            app.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);
        } else {
            app.setVolume(100);
        }
        // Makes the hardware volume keys act on the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Removing "what 1" drops the pending next state, which freezes the display cycle until the
     * next commandDisplay.
     */
    private void cancelDisplayMessages()
    {
        if(displayHandler != null) displayHandler.removeMessages(1);
    }

    /**
     * Rotation is handled here by rebuilding the layout. Preferences are saved first because
     * initViews reloads the memory slots from preferences.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i("TunerActivity", "---------- onConfigurationChanged");
        savePreferences();
        super.onConfigurationChanged(newConfig);
        initViews();
        refreshOverlays();

        if (app.isNetworkConnected()) {
            commandDisplay(DisplayState.FREQ, 0);
        } else {
            commandDisplay(DisplayState.OFFLINE, 0);
        }
    }

    /**
     * While playing, the task moves to the background and the service keeps streaming. When off,
     * the service is stopped and the screen closes.
     */
    @Override
    public void onBackPressed()
    {
        Log.i("TunerActivity", "---------- onBackPressed");
        if (app.isAudioEnabled()) {
            moveTaskToBack(true);
        } else {
            stopForegroundService();
            super.onBackPressed();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.power, menu);
        menu.setHeaderTitle(R.string.power_menu_title);

        // The same item reads as night mode or day mode depending on the current theme.
        if (darkTheme) {
            MenuItem item = menu.findItem(R.id.change_theme_item);
            item.setTitle(R.string.power_menu_day_mode);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.change_theme_item:
                // The theme choice is stored under "theme", which initViews reads back on every
                // rebuild.
                if (!darkTheme)
                {
                    preferencesEditor.putString("theme", "dark");
                    setDarkTheme();
                } else {
                    preferencesEditor.putString("theme", "standard");
                    setGrayTheme();
                }
                preferencesEditor.apply();
                return true;
            case R.id.radio_list_item:
                startActivityForResult(new Intent(this, RadioListActivity.class), 0);
                return true;
            case R.id.review_item:
                openRatingPage();
                return true;
            case R.id.privacy_item:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.fm-radio.example/manager/confidentialite-android")));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onRestart()
    {
        Log.i("TunerActivity", "---------- onRestart");
        super.onRestart();
    }

    /**
     * A LIST intent carries the chosen frequency in "frequency_list_result". The tuner is powered
     * on first so that the new frequency starts playing.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.i("TunerActivity", "---------- onNewIntent");
        if (null != intent) {
            setIntent(intent);

            String action = intent.getAction();
            if (null != action && action.equals("android.intent.action.LIST")) {
                Bundle bundle = intent.getExtras();
                if (null != bundle) {
                    int desiredFreq = bundle.getInt("frequency_list_result");

                    if (!app.isAudioEnabled()) {
                        setPlaybackState(true);
                    }

                    tuneTo(desiredFreq);
                }
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume()
    {
        Log.i("TunerActivity", "---------- onResume");
        super.onResume();

        // When on, the display restarts at FREQ only if the network is up and the list is loaded;
        // otherwise it shows OFFLINE.
        if (app.isAudioEnabled()) {
            if (app.isNetworkConnected() && app.getListState() == 1) {
                commandDisplay(DisplayState.FREQ, 0);
            } else {
                commandDisplay(DisplayState.OFFLINE, 0);
            }
        }

        // A frequency link that opened or reached this screen is applied here.
        handleIntentData();
    }

    @Override
    protected void onPause()
    {
        Log.i("TunerActivity", "---------- onPause");
        super.onPause();
        // Stops the display cycle while hidden; onResume starts it again.
        cancelDisplayMessages();
        savePreferences();
    }

    @Override
    protected void onDestroy()
    {
        Log.i("TunerActivity", "---------- onDestroy");

        // Quitting the loopers discards pending ticks and remote messages, so nothing reaches the
        // service or views after this point.
        if(tuningHandler != null) {
            tuningHandler.removeMessages(5);
            tuningHandler.getLooper().quit();
        }

        if(remoteHandler != null) {
            remoteHandler.removeCallbacksAndMessages(null);
            remoteHandler.getLooper().quit();
        }

        if(memoryHandler != null) memoryHandler.removeMessages(0);

        if(displayHandler != null) displayHandler.removeMessages(1);

        if(tuningThread != null) tuningThread.quit();
        if(remoteThread != null) remoteThread.quit();

        cancelDisplayMessages();

        if(powerButton != null) unregisterForContextMenu(powerButton);

        // Inside a try because the first-launch path finishes before any receiver is registered.
        try {
            localBroadcastManager.unregisterReceiver(musicStartReceiver);
            localBroadcastManager.unregisterReceiver(networkReceiver);
            unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // Nothing to do here.
        }

        // If the tuner is off, the service is stopped. If it is playing, the activity only
        // unbinds, so the service keeps the stream running.
        if (!app.isAudioEnabled()) {
            stopForegroundService();
        } else {
            unbindForegroundService();
        }

        super.onDestroy();
    }

    /**
     * Splits a "name|index" tag. "memoryButton|4" gives ("memoryButton", 4), and "powerButton" has
     * no second token, so the index stays 0.
     */
    private Pair<String, Integer> parseTag(View v) {
        StringTokenizer t = new StringTokenizer(v.getTag().toString(), "|");
        String s = "", numStr = "";
        Integer num = 0;
        try {
            s = t.nextToken();
            numStr = t.nextToken();
            num = Integer.valueOf(numStr);
        } catch (NoSuchElementException nsee) {
            // Nothing to do here.
        }
        return new Pair<>(s, num);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        Pair<String, Integer> parts = parseTag(v);
        String tag = parts.first;
        Integer index = parts.second;
        switch (tag) {
            case "gray_glass":
                return handleVolumeTouch(v, event);
            case "tuningButton":
                return handleTuningTouch(v, event, index);
            case "memoryButton":
                return handleMemoryTouch(v, event, index);
            default:
                break;
        }
        return false;
    }

    /**
     * A short press tunes to the slot and a press held 800 ms stores the current frequency in it.
     * Returning false lets the button still draw its pressed state.
     */
    private boolean handleMemoryTouch(View v, MotionEvent event, int index)
    {
        // Ignored while a tuning button is held, when audio is off or when the network is down.
        // Returning false still lets the button show its pressed state.
        if (!app.isAudioEnabled() || !app.isNetworkConnected() ||
                prevButton.isPressed() || nextButton.isPressed())
        {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                v.performClick();
                // A pending message means the press was shorter than 800 ms. The store is
                // cancelled and the slot is recalled. After a long press the message is gone, so
                // release does nothing more.
                if (memoryHandler.hasMessages(0)) {
                    memoryHandler.removeMessages(0);
                    tuneTo(memoryFrequencies.get(index));
                    // Must follow tuneTo, because tuneTo goes through requestStationMeta, which
                    // clears the preset sign.
                    setPreset(index + 1);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                clearPreset();
                vibrate(8);
                // Setting tuneStep to 0 makes any tick in flight end the tuning repeat.
                tuneStep = 0;
                // The frequency is captured at press time, so the slot stores what was playing
                // when the finger went down.
                Message msg = memoryHandler.obtainMessage(0, index, app.getFrequency());
                memoryHandler.sendMessageDelayed(msg, 800);
                break;
            case MotionEvent.ACTION_CANCEL:
                memoryHandler.removeMessages(0);
                break;
        }
        return false;
    }

    private void vibrate(int duration) {
        if (vibrator != null) {
            try {
                vibrator.vibrate(duration);
            } catch (SecurityException se) {
                se.printStackTrace();
            }
        }
    }

    /**
     * Index 0 is prev (-1) and 1 is next (+1). Pressing steps once at once, and the repeat starts
     * 200 ms later. A tap shorter than that gives a single 0.05 MHz step.
     */
    private boolean handleTuningTouch(View v, MotionEvent event, int index)
    {
        if (!app.isAudioEnabled() || !app.isNetworkConnected()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                vibrate(8);
                // A new press stops a scan that is still running after a release.
                if (repeating) {
                    repeating = false;
                    tuningPending = false;
                    tuningHandler.removeMessages(5);
                }
                // Pressing one tuning button while the other is held sets tuneStep to 0, so the
                // next tick stops the repeat.
                if ((index == 0 && !nextButton.isPressed()) ||
                        (index == 1 && !prevButton.isPressed()))
                    {
                        tuneStep = index == 0 ? -1 : 1;
                        tuneTo(app.getFrequency() + tuneStep * 5);
                        tuningHandler.sendMessageDelayed(tuningHandler.obtainMessage(5),200);
                    } else {
                        tuneStep = 0;
                    }
                break;
            case MotionEvent.ACTION_UP:
                v.performClick();
                /* fall through */
            case MotionEvent.ACTION_CANCEL:
                tuningPending = false;
                // Before the repeat starts, release removes the queued tick. Once it is repeating,
                // the tick itself decides when to stop, which is when it lands on a station.
                if(!repeating) tuningHandler.removeMessages(5);
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * A horizontal drag on the glass changes the volume. Each move past 5% of the view width
     * raises the stream by one step (rightward) or lowers it (leftward); on a 400 px view that is
     * every 20 px. Returning true keeps the move events coming.
     */
    private boolean handleVolumeTouch(View v, MotionEvent event)
    {
        if (!app.isAudioEnabled())
            return false;

        int action = event.getActionMasked();
        float touchDelta;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                touchDelta = (event.getX() - touchX) / v.getWidth();
                if (Math.abs(touchDelta) > 0.05) {
                    if (audioManager != null) {
                        if (touchDelta > 0.0f) {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        } else {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        }
                        app.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);
                        commandDisplay(DisplayState.VOLUME, 0);
                    }
                    touchX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                v.performClick();
                break;
        }
        return true;
    }

    /**
     * Volume keys are handled here without FLAG_SHOW_UI, so the system volume panel stays hidden
     * and the LED display shows the level instead.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        if (audioManager != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP :
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    // The app keeps ten times the stream volume, so stream volume 7 is
                    // shown as 70.
                    app.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);
                    commandDisplay(DisplayState.VOLUME, 0);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN :
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    app.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 10);
                    commandDisplay(DisplayState.VOLUME, 0);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDisplayState(DisplayState displayState)
    {
        // While audio is off, only NONE is rendered, which blanks the display.
        if (!app.isAudioEnabled() && displayState != DisplayState.NONE) return;

        switch (displayState) {
            case LOADING:
                setDisplayText(getResources().getString(R.string.SERV_LOADING));
                // List state 1 with stations goes to LOADED and 0 goes to OFFLINE. Any other
                // case leaves the loading text up.
                if (app.getListState() == 1 && app.getStationList().size() > 0) {
                    commandDisplay(DisplayState.LOADED, 0);
                } else if (app.getListState() == 0) {
                    commandDisplay(DisplayState.OFFLINE, 0);
                }
                break;
            case OFFLINE:
                setDisplayText(getResources().getString(R.string.SERV_OFF));
                break;
            case LOADED:
                // Shows the station count, then moves to FREQ after 1.5 s.
                setDisplayText("> " + app.getStationList().size() + " STATIONS <");
                commandDisplay(DisplayState.FREQ, 1500);
                break;
            case FREQ:
                setDisplayText(formatFrequency(app.getFrequency()));
                // FREQ holds for 2 s, then goes to the station name, or the stream title, or FREQ
                // again when both are empty.
                if (!app.currentStationName().isEmpty()) {
                    commandDisplay(DisplayState.RADIO_NAME, 2000);
                } else if (!app.getStreamTitle().isEmpty()) {
                    commandDisplay(DisplayState.META, 2000);
                } else {
                    commandDisplay(DisplayState.FREQ, 2000);
                }
                break;
            case RADIO_NAME:
                // The name shows for 4 s before the title, or for 20 s before FREQ when there is
                // no title. Scroll time can stretch either delay.
                setDisplayText(app.currentStationName());
                if (!app.getStreamTitle().isEmpty()) {
                    commandDisplay(DisplayState.META, 4000);
                } else {
                    commandDisplay(DisplayState.FREQ, 20000);
                }
                break;
            case META:
                setDisplayText(app.getStreamTitle());
                commandDisplay(DisplayState.FREQ, 20000);
                break;
            case MEMORIZED:
                setDisplayText(getResources().getString(R.string.MEM_SAVED));
                commandDisplay(DisplayState.FREQ, 2000);
                break;
            case VOLUME:
                // Pads the number to three columns: 100 gives "VOLUME 100", 70 gives "VOLUME  70"
                // and 5 gives "VOLUME   5".
                int volume = app.getVolume();
                String spacer = "";
                if (volume >= 100) {
                    spacer = "";
                } else if (volume > 9) {
                    spacer = " ";
                } else {
                    spacer = "  ";
                }
                setDisplayText("VOLUME " + spacer + volume);
                if (app.getListState() == 1 && app.isNetworkConnected()) {
                    commandDisplay(DisplayState.FREQ, 1000);
                } else {
                    commandDisplay(DisplayState.OFFLINE, 1000);
                }
                break;
            case NONE:
                setDisplayText("");
                break;
        }
    }

    /**
     * Always cancels the pending state first, so at most one next state is queued. It measures the
     * text now shown. Wider text scrolls for textWidth*2000/dpi ms, so 840 px at 420 dpi gives
     * 4000 ms. A non-zero delay shorter than that scroll time is stretched to it so the text can
     * finish. A delay of 0 is never stretched.
     */
    private void commandDisplay(DisplayState displayState, int delay)
    {
        Log.d("TunerActivity", "commandDisplay: " + displayState + " d=" + delay);
        cancelDisplayMessages();

        Rect bounds = new Rect();
        String text = scrollingText.getText().toString();
        Paint textPaint = scrollingText.getPaint();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int desiredWidth = scrollingText.getWidth();
        int textWidth = bounds.width();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dpi = dm.densityDpi;

        int estimated = 0;
        // A width of 0 means the view is not laid out yet; no scrolling is started then.
        if (textWidth > desiredWidth && desiredWidth != 0) { //need scroll
            scrollingText.setGravity(Gravity.CENTER_VERTICAL);
            estimated = dpi <= 0 ? 5 * textWidth : textWidth * 2000 / dpi;

            scrollingText.setScrollDuration(estimated);
            // Uses the duration the view reports after it is set, which is also the value compared
            // with the delay below.
            estimated = scrollingText.getScrollDuration();
            scrollingText.restartScrolling();
        } else {
            scrollingText.stopScrolling();
            estimated = 0;
            scrollingText.setGravity(Gravity.CENTER);
        }
        if ((estimated != 0) && (delay != 0) && (estimated > delay))
            delay = estimated;

        Message msg = displayHandler.obtainMessage(1, displayState);
        if (delay > 0) displayHandler.sendMessageDelayed(msg, delay);
        else displayHandler.sendMessage(msg);
    }

    private void onNoSignal()
    {
        Log.i("TunerActivity", "onNoSignal");
        commandDisplay(DisplayState.OFFLINE, 0);
        clearPreset();
        refreshOverlays();
    }

    private void setDisplayText(String text)
    {
        scrollingText.setText(text);
    }

    private void refreshOverlays()
    {
        Log.i("TunerActivity", "refreshGlassOverlay");
        updateTunedSign();
        refreshPresetSign();
        updateStereoSign();
        updateSignalIcon();
    }

    private void refreshPresetSign()
    {
        int presetNumber = app.getPresetNumber();
        if (presetNumber == 0) {
            clearPreset();
        } else {
            setPreset(presetNumber);
        }
    }

    /**
     * The tuned sign needs power on, a station at the current frequency and a connected network.
     */
    private void updateTunedSign()
    {
        tunedSign.setVisibility(app.isAudioEnabled() &&
                app.currentStation() != null &&
                app.isNetworkConnected() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Also requires the BASS channel to be actively playing, so the sign stays off while a stream
     * buffers.
     */
    private void updateStereoSign()
    {
        stereoSign.setVisibility(app.isAudioEnabled() &&
                app.isNetworkConnected() &&
                app.getChannelInfo() != null &&
                app.getChannelInfo().chans == 2 &&
                BASS.BASS_ChannelIsActive(app.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING
                ? View.VISIBLE: View.INVISIBLE);
    }

    private void setBufferingGlassOverlay()
    {
        Log.i("TunerActivity", "setBufferingGlassOverlay");
        // runOnUiThread runs the reset at once on the main thread and posts it from any other
        // thread.
        runOnUiThread(() -> resetOverlayViews());
    }

    /**
     * This is the buffering look: preset cleared, stereo hidden and no signal bars, until
     * musicStartReceiver updates them.
     */
    private void resetOverlayViews()
    {
        updateTunedSign();
        clearPreset();
        stereoSign.setVisibility(View.INVISIBLE);
        signalImage.setImageResource(R.drawable.signal_0);
    }

    /**
     * Refreshes the display and resets the glass, then queues play for the station's URL, or stop
     * when the frequency has no station. Removing the opposite queued message keeps an older stop
     * from following a newer play, and the reverse.
     */
    private void requestStationMeta()
    {
        if (app.getListState() == 1 && app.isNetworkConnected()) {
            commandDisplay(DisplayState.FREQ, 0);
        } else if (app.getListState() == 0) {
            commandDisplay(DisplayState.OFFLINE, 0);
        }

        setBufferingGlassOverlay();

        Station station = app.currentStation();
        if (null == station) {
            remoteHandler.removeMessages(6);
            remoteHandler.obtainMessage(7).sendToTarget();
        } else {
            remoteHandler.removeMessages(7);
            remoteHandler.obtainMessage(6, station.getUrl()).sendToTarget();
        }
    }

    private void tuneTo(int frequency)
    {
        // Does nothing when the frequency is unchanged, so recalling the current preset does not
        // restart the stream. The old stream title is cleared so the META state is not chosen with
        // stale text.
        if (app.getFrequency() != frequency) {
            app.setFrequency(frequency);
            app.setStreamTitle("");
            requestStationMeta();
        }
    }

    /**
     * Powering on plays the current frequency if the list is loaded, shows offline if the network
     * is down, and starts a download if there is no list. Powering off blanks the display and
     * stops the service's playback.
     */
    private void setPlaybackState(boolean bool)
    {
        // Ignored during a call.
        if (app.isInCall()) return;

        app.setAudioEnabled(bool);
        refreshOverlays();

        if (bool) {
            if (app.getListState() == 1) {
                if (app.isNetworkConnected()) {
                    requestStationMeta();
                } else {
                    onNoSignal();
                }
            } else {
                // Without a loaded list, a download starts only when none is running and the list
                // is empty. Otherwise the loading text is shown.
                if (app.isDownloadIdle() && app.getStationList().size() == 0) {
                    new StationListDownloadTask(this, app).execute();
                } else {
                    commandDisplay(DisplayState.LOADING, 0);
                }
            }
            scrollingText.setVisibility(View.VISIBLE);
        } else {
            // NONE is the one state showDisplayState renders with audio off, so the display is
            // blanked before the view is hidden.
            commandDisplay(DisplayState.NONE, 0);
            scrollingText.setVisibility(View.INVISIBLE);
            clearPreset();
            // Sent without removing a queued play, so the stop follows any play already waiting.
            remoteHandler.obtainMessage(7).sendToTarget();
        }
    }

    /**
     * The preset number is kept through setPresetNumber. 0 means no preset, which
     * refreshPresetSign relies on.
     */
    private void setPreset(int preset)
    {
        app.setPresetNumber(preset);
        presetSign.setText(getString(R.string.preset, preset));
        presetSign.setVisibility(View.VISIBLE);
    }

    private void clearPreset()
    {
        app.setPresetNumber(0);
        presetSign.setVisibility(View.INVISIBLE);
    }

    private void handleIntentData()
    {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (null != uri)
        {
            String url = uri.toString();
            if (null != url) {
                // A link without "://" or without a number before the next "/" is dropped.
                try {
                    String[] split1 = url.split("://");
                    String[] split2 = split1[1].split("/");
                    int frequency = Integer.parseInt(split2[0]);
                    if (!app.isAudioEnabled()) {
                        setPlaybackState(true);
                    }
                    tuneTo(frequency);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    Log.w("TunerActivity", "handleIntentData: not a frequency link: " + url);
                }
                intent.setData(null);
            }
        }
    }

    /**
     * setContentView replaces the whole layout, so every view field, tag and listener is set again
     * here, on create and after rotation.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews()
    {
        setContentView(R.layout.tuner_activity);

        powerButton = findViewById(R.id.power_button);
        powerButton.setTag("powerButton");
        powerButton.setOnClickListener(this);
        registerForContextMenu(powerButton);

        glassView = findViewById(R.id.glass);
        glassView.setOnTouchListener(this);
        glassView.setTag("gray_glass");

        scrollingText = findViewById(R.id.scrolling_text);
        scrollingText.setTypeface(typeface);
        scrollingText.setFadingEdgeLength(20);
        scrollingText.setHorizontalFadingEdgeEnabled(true);

        presetSign = findViewById(R.id.preset_sign);
        tunedSign = findViewById(R.id.tuned_sign);

        signalImage = findViewById(R.id.signal_stength);
        stereoSign = findViewById(R.id.stereo_sign);

        prevButton = findViewById(R.id.prev);
        prevButton.setTag("tuningButton|0");
        prevButton.setOnTouchListener(this);

        nextButton = findViewById(R.id.next);
        nextButton.setTag("tuningButton|1");
        nextButton.setOnTouchListener(this);

        int[] memoryButtonIds = {
            R.id.memb1,
            R.id.memb2,
            R.id.memb3,
            R.id.memb4,
            R.id.memb5,
            R.id.memb6,
            R.id.memb7,
            R.id.memb8,
            R.id.memb9
        };
        // A rebuild after rotation replaces the old buttons and reloads the saved slots.
        memoryButtons.clear();
        memoryFrequencies.clear();
        for (int i = 0; i < memoryButtonIds.length; i++) {
            Button button = findViewById(memoryButtonIds[i]);
            button.setTag("memoryButton|" + i);
            button.setOnTouchListener(this);
            memoryButtons.add(button);
            // A slot that was never stored defaults to 8750, the bottom of the band.
            memoryFrequencies.add(preferences.getInt("memf" + i, 8750));
        }

        String theme = preferences.getString("theme", "standard");
        if ("dark".equals(theme)) {
            setDarkTheme();
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The screen is fullscreen in landscape and shows the status bar in portrait.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onClick(View v)
    {
        Pair<String, Integer> parts = parseTag(v);
        String tag = parts.first;
        // Only the power button is registered for clicks, and a click toggles power.
        if ("powerButton".equals(tag)) {
            setPlaybackState(!app.isAudioEnabled());
        }
    }

    /**
     * Bars come from the station's position in the list: quality = 1 - id/size. With 40 stations,
     * id 10 gives 0.75 and signal_4, id 40 gives 0 and signal_1, and id 4 gives 0.9 and signal_5.
     * id 1 gives 0.975 but is sent to signal_6.
     */
    public void updateSignalIcon()
    {
        if (app.isAudioEnabled()) {
            int resId = R.drawable.signal_0;
            if (app.currentStation() != null && app.isNetworkConnected()) {
                float quality = 1.0f - (float) app.currentStationId() / app.getStationList().size();
                resId = quality < 0.2f
                        ? R.drawable.signal_1
                        : quality < 0.4f
                        ? R.drawable.signal_2
                        : quality < 0.6f
                        ? R.drawable.signal_3
                        : quality < 0.8f
                        ? R.drawable.signal_4
                        : quality < 1.0f && app.currentStationId() != 1
                        ? R.drawable.signal_5
                        : R.drawable.signal_6;
            }
            signalImage.setImageResource(resId);
        }
        // The icon shows only while powered on, and it shows zero bars when no station or network
        // is available.
        signalImage.setVisibility(app.isAudioEnabled() ? View.VISIBLE: View.INVISIBLE);
    }

    public void startForegroundCompat(Context c, Intent serviceIntent)
    {
        // From API 26, a started service that must run in the background has to be started with
        // startForegroundService and then call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c.startForegroundService(serviceIntent);
        } else {
            c.startService(serviceIntent);
        }
    }

    /**
     * Looks up the labels and lines each time it is called, because the layout can be rebuilt.
     * presetText may be absent from a layout and is checked for null.
     */
    public void applyTheme(ThemeStyle themeStyle)
    {
        TextView tuningLeftArrow = findViewById(R.id.tuning_left_arrow);
        TextView tuningRightArrow = findViewById(R.id.tuning_right_arrow);
        TextView tuningText = findViewById(R.id.tuning_label);
        TextView powerText = findViewById(R.id.power_label);
        TextView presetText = findViewById(R.id.preset_label);

        View lineLeft = findViewById(R.id.lineLeft);
        View lineRight = findViewById(R.id.lineRight);
        View lineLeftCorner = findViewById(R.id.lineLeftCorner);
        View lineRightCorner = findViewById(R.id.lineRightCorner);

        View[] views = {
            lineLeft,
            lineRight,
            lineLeftCorner,
            lineRightCorner
        };

        TextView[] texts = {
            tuningLeftArrow,
            tuningText,
            tuningRightArrow
        };

        glassView.setImageResource(themeStyle.getGlassResource());

        getWindow().setBackgroundDrawableResource(themeStyle.getBackgroundResource());

        powerText.setTextColor(themeStyle.getLabelColor());
        if (null != presetText) {
            presetText.setTextColor(themeStyle.getLabelColor());
        }

        powerButton.setBackgroundResource(themeStyle.getButtonResource());

        prevButton.setBackgroundResource(themeStyle.getButtonResource());
        prevButton.setTextColor(themeStyle.getButtonTextColors());

        nextButton.setBackgroundResource(themeStyle.getButtonResource());
        nextButton.setTextColor(themeStyle.getButtonTextColors());

        for (TextView text : texts) {
            if (text == null) break;
            text.setTextColor(themeStyle.getLabelColor());
        }

        for (View view : views) {
            if (view == null) break;
            view.setBackgroundColor(themeStyle.getLabelColor());
        }

        for (Button button : memoryButtons) {
            button.setBackgroundResource(themeStyle.getButtonResource());
            button.setTextColor(themeStyle.getButtonTextColors());
        }
    }

    public void setDarkTheme()
    {
        ThemeStyle themeStyle = new ThemeStyle(
                R.drawable.dark_background,
                getResources().getColor(R.color.colorButtonDarkOn),
                getResources().getColorStateList(R.color.dark_button_text_color),
                R.drawable.dark_button_state,
                R.drawable.dark_glass);

        applyTheme(themeStyle);
        // darkTheme decides the theme menu item's title and which theme the next toggle picks.
        darkTheme = true;
    }

    public void setGrayTheme()
    {
        ThemeStyle themeStyle = new ThemeStyle(
                R.drawable.gray_background,
                getResources().getColor(R.color.colorLabel),
                getResources().getColorStateList(R.color.gray_button_text_color),
                R.drawable.gray_button_state,
                R.drawable.gray_glass);

        applyTheme(themeStyle);
        darkTheme = false;
    }

    /**
     * Tries the store app's link first and falls back to the web store page when no app can open
     * it.
     */
    public void openRatingPage()
    {
        try {
            startActivity(buildMarketIntent("market://details"));
        } catch (ActivityNotFoundException e) {
            startActivity(buildMarketIntent("https://play.google.com/store/apps/details"));
        }
    }

    public void showRateDialog(Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert_rate_title)
                .setMessage(R.string.alert_rate_body)
                .setPositiveButton(R.string.alert_rate_action, (dialogInterface, i) -> {
                    openRatingPage();
                })
                .setNegativeButton(R.string.alert_rate_cancel, null)
                .show();
    }

    public void showRadioListDialog(Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert_radio_list_title)
                .setMessage(R.string.alert_radio_list_body)
                .setPositiveButton(R.string.alert_radio_list_action, null)
                .show();
    }

    public void showPhonePermissionDialog(Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert_phone_perm_title)
                .setMessage(R.string.alert_phone_perm_body)
                .setPositiveButton(R.string.alert_phone_perm_action, (dialogInterface, i) -> {
                    // Asks for phone-state permission only after the user taps the dialog's
                    // action.
                    ActivityCompat.requestPermissions(TunerActivity.this,
                            new String[] {Manifest.permission.READ_PHONE_STATE}, 112);
                }).show();
    }

    public void showBatteryOptUnavailableDialog(Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert_battery_opt_not_found_title)
                .setMessage(R.string.alert_battery_opt_not_found_body)
                .setPositiveButton(R.string.alert_battery_opt_not_found_action, null)
                .show();
    }

    /**
     * The action opens the system screen for exempting this package from battery optimization. If
     * no activity handles that intent, a dialog explains that it is unavailable.
     */
    public void showBatteryOptDialog(Context context)
    {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert_battery_opt_title)
                .setMessage(R.string.alert_battery_opt_body)
                .setPositiveButton(R.string.alert_battery_opt_action, (dialogInterface, i) -> {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                        startActivity(intent);
                    } catch(ActivityNotFoundException e) {
                        showBatteryOptUnavailableDialog(context);
                    }
                })
                .show();
    }

    /**
     * Appends "?id=" plus this package name to the base URI. The flags open the page outside this
     * task and keep it out of history, so back returns to the tuner. Before Lollipop the older
     * flag is used instead of NEW_DOCUMENT.
     */
    protected Intent buildMarketIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", uri, getPackageName())));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        return intent;
    }

    /**
     * Saves the current frequency and the nine memory slots. It relies on initViews having filled
     * memoryFrequencies with nine entries, one per memory button.
     */
    protected void savePreferences() {
        preferencesEditor.putInt("freq", app.getFrequency());
        for (int i = 0; i < 9; i++) {
            preferencesEditor.putInt("memf" + i, memoryFrequencies.get(i));
        }
        preferencesEditor.apply();
    }
}
