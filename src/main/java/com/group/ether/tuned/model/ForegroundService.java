/*
 * Keeps an internet audio stream playing through BASS inside a foreground service, and reacts to
 * phone calls, network changes and audio becoming noisy. play hands each URL to a thread pool,
 * where playMusic raises the application's change count, frees the old stream, opens the URL, and
 * keeps the new stream only if no later play or stopMusic raised the count in the meantime.
 * startMusicContext takes the wake and Wi-Fi locks, and stopMusic releases them one second later
 * through stopHandler, so a quick restart keeps them held. BASS syncs update the notification text
 * and send the tuned frequency to a background thread, which logs listening intervals to
 * pending.dat and queues a SendStatWorker job when the service is destroyed. The stream handle,
 * title, last station and change count are kept in TunedApplication and shared with other code.
 */
package com.group.ether.tuned.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.group.ether.tuned.R;
import com.group.ether.tuned.controller.TunedApplication;
import com.group.ether.tuned.controller.TunerActivity;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs playback as a started and bound service. The current stream handle lives in the application
 * object (getStreamHandle), so every BASS call reads it from app, not from a field here.
 */
public class ForegroundService extends Service {
  /**
   * Guards raising and reading the change count in playMusic and stopMusic, so two requests cannot
   * take the same number or interleave between the increment and the compare.
   */
  private static final Object streamLock = new Object();
  /**
   * Guards the static-metadata check in updateMetadata, which runs on the play thread and on BASS
   * sync callbacks.
   */
  private static final Object metaLock = new Object();
  // Holds the current locking state
  private static final AtomicBoolean musicContextActive =
          new AtomicBoolean(false);

  private TunedApplication app;
  private final IBinder binder = new LocalBinder();
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Created without a looper, so it runs on the thread that builds the service; it only carries
   * message 8, which releases the locks.
   */
  private final Handler stopHandler = new Handler(new StopMusicCallback());
  /**
   * One background thread handles all stat messages, so file writes happen in the order they were
   * sent and stay off the main thread.
   */
  private HandlerThread statThread;
  private Handler statHandler;
  private WifiManager wifiManager;
  private LocalBroadcastManager broadcastManager;
  private PowerManager powerManager;
  /**
   * Effect handle of the compressor on the current stream; playMusic removes it before switching
   * streams.
   */
  private int compressorFx;

  /**
   * Sync callbacks that playMusic registers on every new stream; each lambda forwards to the
   * matching handler below.
   */
  private BASS.SYNCPROC freeSync = (int handle, int channel,
                             int data, Object user) -> onChannelFreed(handle, channel, data, user);

  private BASS.SYNCPROC metaSync = (int handle, int channel,
                            int data, Object user) -> onMetaSync(handle, channel, data, user);


  private BASS.SYNCPROC endSync = (int handle, int channel,
                            int data, Object user) -> onStreamEnd(handle, channel, data, user);


  private BASS.SYNCPROC posSync = (int handle, int channel,
                            int data, Object user) -> onPositionSync(handle, channel, data, user);


  /**
   * Runs when BASS frees a stream, whether stopMusic or playMusic freed it or autofree did; it
   * clears the shared handle and title so later calls see no stream.
   */
  private void onChannelFreed(int handle, int channel, int data, Object user) {
    Log.i("ForegroundService", "FreeSync: Bass Channel Freed");

    app.setStreamHandle(0);
    app.setStreamTitle("");
  }

  private void onMetaSync(int handle, int channel, int data, Object user) {
    updateMetadata();
  }

  /**
   * Clearing the last station at stream end means playMusic will not refuse the same URL as a
   * duplicate, and the network receiver can restart the station.
   */
  private void onStreamEnd(int handle, int channel, int data, Object user) {
    if (app.getLastStation() != null) {
      app.setLastStation(null);
    }
  }

  /**
   * Registered at position 0 on each stream. If audio was switched off meanwhile it stops
   * playback; otherwise it stores the channel info, announces music.started locally and logs the
   * frequency for stats.
   */
  private void onPositionSync(int handle, int channel, int data,
                              Object user) {

    Log.i("ForegroundService", "PosSync");
    if (!app.isAudioEnabled()) {
      Log.w("ForegroundService",
              "PosSync: tuner is off");
      stopMusic();
      return;
    }
    BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
    BASS.BASS_ChannelGetInfo(app.getStreamHandle(), info);

    app.setChannelInfo(info);

    Log.d("ForegroundService", "PosSync: freq=" + info.freq);
    Log.d("ForegroundService", "PosSync: chans=" + info.chans);
    Log.d("ForegroundService", "PosSync: flags=" + info.flags);
    Log.d("ForegroundService", "PosSync: ctype=" + info.ctype);
    Log.d("ForegroundService", "PosSync: origres=" + info.origres);
    Log.d("ForegroundService", "PosSync: plugin=" + info.plugin);
    Log.d("ForegroundService", "PosSync: filename=" + info.filename);

    if (broadcastManager != null) {
      Intent intent = new Intent("com.group.ether.tuned.music.started");
      broadcastManager.sendBroadcast(intent);
    }
    // The handle can already be 0 if the stream was freed, and then no frequency is recorded.
    if (app.getStreamHandle() != 0) {
      sendStatFrequency(app.getFrequency());
    }
  }

  private PowerManager.WakeLock wakeLock = null;
  private WifiManager.WifiLock wifiLock = null;

  /**
   * The lock is created once and reused, and acquire is skipped while held. The 43200000 ms
   * timeout (12 hours) lets the lock lapse even if it is never released. A missing permission is
   * caught and printed instead of crashing.
   */
  protected void acquireWakeLock() {
    if (powerManager != null) {
      try {
        if (wakeLock == null) {
          wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                  "tuned:listening");
        }

        if (!wakeLock.isHeld()) {
          wakeLock.acquire(43200000L);
        }
      }
      catch (SecurityException ex) {
        ex.printStackTrace();
      }
    }
  }

  protected void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
  }

  /**
   * The Wi-Fi lock is created once, reused, and acquired only when not already held.
   */
  protected void acquireWifiLock() {
    if (wifiManager != null) {
      if (wifiLock == null) {
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Listening");
      }

      if (!wifiLock.isHeld()) {
        wifiLock.acquire();
      }
    }
  }

  protected void releaseWifiLock() {
    if (wifiLock != null && wifiLock.isHeld()) {
      wifiLock.release();
    }
  }

  /**
   * Stops playback on ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged.
   */
  private class AudioNoisyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        stopMusic();
      }
    }
  }

  private AudioNoisyReceiver audioNoisyReceiver = new AudioNoisyReceiver();

  /**
   * A cached pool may run several playMusic calls at once, which is why the change count decides
   * which stream survives.
   */
  private ExecutorService executor = Executors.newCachedThreadPool();

  /**
   * On a connection it marks the network up and restarts the current station, but only if audio is
   * enabled and nothing is recorded as playing. On a loss it marks the network down and stops
   * playback. Either way it sends connectivity.changed locally.
   */
  private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i("FGNetworkStateReceiver", "---------- onReceive");
      ConnectivityManager cm = (ConnectivityManager) context
              .getSystemService(Context.CONNECTIVITY_SERVICE);

      if (cm != null) {
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
          Log.i("FGNetworkStateReceiver", "onReceive: Network is ON");
          app.setNetworkConnected(true);
          Station station = app.currentStation();

          if (app.isAudioEnabled() && station != null && app.getLastStation() == null) {
            play(station.getUrl());
          }
        }
        else {
          // A loss is acted on only when the broadcast reports no connectivity at all. Intents
          // without extras, or with that extra false, change nothing.
          if (intent.getExtras() != null) {
            boolean down = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    false);

            if (down) {
              Log.i("FGNetworkStateReceiver", "onReceive: Network is OFF");
              app.setNetworkConnected(false);
              stopMusic();
            }
          }
        }
      }

      if (broadcastManager != null) {
        broadcastManager.sendBroadcast(new Intent("com.group.ether.tuned.connectivity.changed"));
      }
    }
  };

  /**
   * Pauses playback for calls. setInCall(true) makes playMusic refuse every request until the
   * call ends.
   */
  private PhoneCallReceiver phoneCallReceiver = new PhoneCallReceiver() {
    // Records whether audio was on when the call began, so only a call that interrupted listening
    // restarts it afterward.
    private boolean resumeOnEnd = false;

    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
      Log.i("PhoneCallReceiver", "---------- onIncomingCallAnswered");
    }

    private void endCall() {
      // The call mark is cleared before play is queued, otherwise playMusic would drop the request.
      app.setInCall(false);

      if (resumeOnEnd) {
        Station station = app.currentStation();
        if (station != null) {
          play(station.getUrl());
        }
      }
    }

    private void beginCall() {
      // Read before the call mark is set and playback stops, so it reflects the state the user was
      // in.
      resumeOnEnd = app.isAudioEnabled();

      app.setInCall(true);
      stopMusic();
    }

    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {
      Log.i("PhoneCallReceiver", "---------- onIncomingCallReceived");
      beginCall();
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
      Log.i("PhoneCallReceiver", "---------- onIncomingCallEnded");
      endCall();
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
      Log.i("PhoneCallReceiver", "---------- onOutgoingCallEnded");
      endCall();
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
      Log.i("PhoneCallReceiver", "---------- onOutgoingCallStarted");
      beginCall();
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
      Log.i("PhoneCallReceiver", "---------- onMissedCall");
      // A missed call ends the pause in the same way as a finished call.
      endCall();
    }
  };

  /**
   * Returned from onBind; bound clients call getService to reach play, stopMusic and
   * updateNotification.
   */
  public class LocalBinder extends Binder {
    public ForegroundService getService() {
      // Return this instance so clients can call public methods
      return ForegroundService.this;
    }
  }

  /**
   * Message 8 drops both locks. getAndSet under the lock ensures a release happens only once per
   * acquire in startMusicContext.
   */
  private class StopMusicCallback implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == 8) {
        synchronized (musicContextActive) {
          if (musicContextActive.getAndSet(false)) {
            Log.i("ForegroundService", "stopMusicContext: releasing locks");
            releaseWifiLock();
            releaseWakeLock();
          }
        }
      }
      // Returning false lets the Handler fall through to its own handleMessage.
      return false;
    }
  }

  /**
   * Runs on statThread: message 2 starts the file, 3 appends a frequency carried as a boxed
   * Integer in obj, and 4 closes the file and hands it to the worker.
   */
  private class StatMessageCallback implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case 2:
          startStatFile();
          break;
        case 3:
          int freqToSave = (int) msg.obj;
          updateStatFile(freqToSave);
          break;
        case 4:
          endStatFile();
          break;
      }
      return false;
    }
  }

  @Override
  public void onCreate() {
    Log.i("ForegroundService", "---------- onCreate");

    // The setup order matters: stat handler, then BASS, then resuming the station. play can lead
    // to onPositionSync, which needs statHandler, and playMusic needs BASS initialized.
    super.onCreate();

    app = (TunedApplication) getApplication();
    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

    // Phone state broadcasts drive the call pause in phoneCallReceiver.
    registerReceiver(phoneCallReceiver,
            new IntentFilter("android.intent.action.PHONE_STATE"));
    registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    registerReceiver(audioNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

    Intent mainActivityIntent = new Intent(this, TunerActivity.class);
    mainActivityIntent.setAction(Intent.ACTION_MAIN);
    mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
            mainActivityIntent, 0);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O; on older versions the channel id given to
    // the builder has no effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel("TUNED Player Notification Channel",
              "TUNED Player", importance);
      channel.setDescription("TUNED Player");
      channel.setSound(null, null);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
    }

    // The ongoing flag keeps the notification in place while playback runs; updateNotification
    // later replaces its title and text.
    notificationBuilder = new NotificationCompat.Builder(this,
            "TUNED Player Notification Channel")
            .setContentTitle("TUNED")
            .setContentText("")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true);

    statThread = new HandlerThread("StatBackgroundThread",
            Thread.NORM_PRIORITY);
    statThread.start();

    StatMessageCallback callback = new StatMessageCallback();

    statHandler = new Handler(statThread.getLooper(), callback);
    // Sent first, so the file is reset before any frequency message is queued.
    statHandler.obtainMessage(2).sendToTarget();

    initBass();

    // Automatically play last played station
    String lastStation = app.getLastStation();

    // Resumes the station that was playing before, if audio is enabled.
    if (app.isAudioEnabled() && lastStation != null) {
      play(lastStation);
    }
  }

  /**
   * Opens the default device (-1) at 48000 Hz and throws if that fails, which makes onCreate fail.
   * It then sets configuration and loads the FX, AAC and SSL plugins.
   */
  private void initBass() {
    if (!BASS.BASS_Init(-1, 48000, 147456)) {
      throw new RuntimeException("BASS_Init failed.");
    }

    BASS.BASS_SetConfig(21, 0);

    BASS.BASS_SetConfig(0, 512);

    BASS.BASS_SetConfig(15, 0);

    BASS.BASS_SetConfig(12, 4096);

    BASS.BASS_SetConfigPtr(16, getResources().getString(R.string.app_name));

    BASS.BASS_SetConfig(11, 60000);

    BASS.BASS_SetConfig(58, 1);

    BASS.BASS_PluginLoad("libbass_fx.so", 0);

    BASS_FX.BASS_FX_GetVersion();

    BASS.BASS_PluginLoad("libbass_aac.so", 0);
    BASS.BASS_PluginLoad("libbass_ssl.so", 0);
  }

  private void freeBass() {
    BASS.BASS_Free();
  }

  private void startMusicContext() {
    // A pending release is removed first, so a stop followed quickly by a play does not drop the
    // locks after they were taken again.
    stopHandler.removeMessages(8);
    synchronized (musicContextActive) {
      if (!musicContextActive.getAndSet(true)) {
        Log.i("ForegroundService", "startMusicContext: acquiring locks");
        acquireWakeLock();
        acquireWifiLock();
      }
    }
  }

  private void updateMetadata() {
    // Stations with static metadata keep their own name, and stream tags are not read for them;
    // their notification shows the frequency text.
    synchronized (metaLock) {
      if (app.currentStation() == null) {
        return;
      }

      if (app.currentStation().hasStaticMetadata()) {
        updateNotification();
        return;
      }
    }

    Log.i("ForegroundService", "doMeta: Getting fresh meta data");

    // Get the ICY tags
    String meta = (String) BASS.BASS_ChannelGetTags(app.getStreamHandle(), BASS.BASS_TAG_META);

    if (meta != null) {
      // Got some meta data
      final String searchStreamTitle = "StreamTitle='";
      // Example: the tags "StreamTitle='Song';StreamUrl='';" give the stream title "Song". A title
      // without a closing "';" clears the title.
      int st = meta.indexOf(searchStreamTitle);
      // The end search starts after the prefix, so a "';" earlier in the tags is not matched.
      int ed = meta.indexOf("';", st + searchStreamTitle.length());

      if (st != -1 && ed != -1) {
        app.setStreamTitle(meta.substring(st + searchStreamTitle.length(), ed));
      }
      else {
        app.setStreamTitle("");
      }
    }
    else {
      // No ICY tags, try OGG comments
      String[] ogg = (String[]) BASS.BASS_ChannelGetTags(app.getStreamHandle(), BASS.BASS_TAG_OGG);

      if (ogg != null) {
        String artist = null;
        String title = null;

        for (String tag : ogg) {
          // The match ignores case, so "ARTIST=" also counts, and if a tag repeats, the last one
          // wins.
          if (tag.regionMatches(true, 0, "artist=", 0, 7)) {
            artist = tag.substring(7);
          }
          else if (tag.regionMatches(true, 0, "title=", 0, 6)) {
            title = tag.substring(6);
          }
        }

        // An artist without a title gives an empty stream title.
        if (title != null) {
          if (artist != null) {
            app.setStreamTitle(artist + " - " + title);
          }
          else {
            app.setStreamTitle(title);
          }
        }
        else {
          app.setStreamTitle("");
        }
      }
    }
    // With neither ICY nor OGG tags the stream title stays unchanged, but the notification is
    // still refreshed.
    updateNotification();
  }

  /**
   * The one-second delay lets a play that follows soon after a stop cancel the release in
   * startMusicContext.
   */
  private void scheduleStopMusicContext() {
    stopHandler.sendMessageDelayed(
            stopHandler.obtainMessage(8),
            1000L);
  }

  /**
   * With START_STICKY the system may restart the service with a null intent, which the null check
   * turns into a no-op.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i("ForegroundService", "---------- onStartCommand");

    if (intent != null) {
      String action = intent.getAction();

      if (action != null) {
        if (action.equals("com.group.ether.tuned.model.foregroundservice.action.startforeground")) {
          // Uses the same id 101 as updateNotification, so updates replace the foreground
          // notification instead of adding another.
          startForeground(101,
                  notificationBuilder.build());
        }
        else if (action.equals("com.group.ether.tuned.model.foregroundservice.action.stopforeground")) {
          stopForeground(true);
          stopSelf();
        }
      }
    }
    return START_STICKY;
  }

  /**
   * freq is in hundredths of a MHz: 10150 gives "101.50 MHz", and 8805 gives 88 with rem 5, padded
   * to "88.05 MHz".
   */
  private String formatFrequency(int freq) {
    int rem = freq % 100;

    return (freq / 100) + "." + (rem < 10 ? "0" : "") + rem + " MHz";
  }

  /**
   * Adds a compressor to the current stream (gain 10, threshold -18, ratio 10, on all channels)
   * and keeps the effect handle so the next playMusic can remove it.
   */
  private void applyCompressor() {
    BASS_FX.BASS_BFX_COMPRESSOR2 params = new BASS_FX.BASS_BFX_COMPRESSOR2();

    params.fGain = 10;
    params.fThreshold = -18;
    params.fRatio = 10;
    params.fAttack = 0.01f;
    params.fRelease = 1000;
    params.lChannel = BASS_FX.BASS_BFX_CHANALL;

    compressorFx = BASS.BASS_ChannelSetFX(app.getStreamHandle(), BASS_FX.BASS_FX_BFX_COMPRESSOR2, 0);

    BASS.BASS_FXSetParameters(compressorFx, params);
  }

  /**
   * Returns at once; all stream work runs on the executor.
   */
  public void play(String url) {
    executor.execute(() -> playMusic(url));
  }

  private void playMusic(String url) {
    // A request made while a call is marked is dropped, not queued, and endCall issues a new one.
    if (app.isInCall()) {
      Log.w("ForegroundService",
              "playMusic: Cancelled because user is calling");
      return;
    }

    if (app.getLastStation() != null && app.getLastStation().equals(url)) {
      Log.w("ForegroundService",
              "playMusic: Cancelled because same url is already playing");
      return;
    }

    Log.i("ForegroundService", "playMusic: before start music context");
    startMusicContext();

    Log.i("ForegroundService", "playMusic: " + url);

    int currentChange;

    // Each call takes a new change number. A later call or stopMusic raises the number, which is
    // how this call can tell it was overtaken.
    synchronized (streamLock) {
      app.incrementChangeCount();
      currentChange = app.getChangeCount();
      // Removes the compressor from the current stream before the stream is freed below.
      BASS.BASS_ChannelRemoveFX(app.getStreamHandle(), compressorFx);
    }

    if (app.getStreamHandle() != 0) {
      Log.i("ForegroundService", "playMusic: Close old stream");
      BASS.BASS_StreamFree(app.getStreamHandle());
    }

    // Connecting blocks this worker thread, so another play or a stop can arrive meanwhile; the
    // change number is passed as the sync user data.
    int nextStreamHandle = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK |
                    BASS.BASS_STREAM_AUTOFREE,
            null,
            currentChange);
    synchronized (streamLock) {
      // Another play or a stop came while this one was connecting, so the new stream is discarded
      // and only the latest request plays.
      if (currentChange != app.getChangeCount()) {
        if (nextStreamHandle != 0) {
          BASS.BASS_StreamFree(nextStreamHandle);
        }
        return;
      }
    }

    // Stored even when 0, so a failed open leaves the shared handle showing no stream.
    app.setStreamHandle(nextStreamHandle);

    if (nextStreamHandle != 0) {
      applyCompressor();

      // Grab the metadata tags now, before the first meta sync fires
      updateMetadata();
      BASS.BASS_ChannelSetSync(nextStreamHandle, BASS.BASS_SYNC_META, 0, metaSync, currentChange);
      BASS.BASS_ChannelSetSync(nextStreamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSync,  currentChange);
      BASS.BASS_ChannelSetSync(nextStreamHandle, BASS.BASS_SYNC_END, 0, endSync,  currentChange);
      BASS.BASS_ChannelSetSync(nextStreamHandle, BASS.BASS_SYNC_FREE, 0, freeSync, currentChange);
      BASS.BASS_ChannelSetSync(nextStreamHandle, BASS.BASS_SYNC_POS, 0, posSync, currentChange);

      Log.i("ForegroundService", "playMusic: Playing a new stream now");
      BASS.BASS_ChannelPlay(nextStreamHandle, false);
      // The last station is set only once playback has started, so a failed open never makes the
      // duplicate check refuse a retry.
      app.setLastStation(url);
    }
    else {
      Log.i("ForegroundService", "playMusic: Cant play BassChannel with id 0");
    }
  }

  /**
   * Clears the last station so the same URL can play again, raises the change count, and frees the
   * stream (freeSync clears the handle and title). It then closes the stat interval with frequency
   * 0 and schedules the lock release.
   */
  public void stopMusic() {
    app.setLastStation(null);
    // A new change number makes a stream that is still connecting in playMusic discard itself.
    synchronized (streamLock) {
      app.incrementChangeCount();
    }

    BASS.BASS_StreamFree(app.getStreamHandle());
    sendStatFrequency(0);
    scheduleStopMusicContext();
  }

  public void updateNotification() {
    // The channel name becomes the title, and the stream title or the frequency text becomes the
    // body.
    if (notificationManager != null) {
      String metadata = app.getStreamTitle();

      // An empty title falls back to the frequency text, for example "101.50 MHz" placed into
      // empty_metadata.
      if (metadata.isEmpty()) {
        metadata = String.format(getString(R.string.empty_metadata), formatFrequency(app.getFrequency()));
      }
      notificationBuilder
              .setContentText(metadata)
              .setContentTitle(app.currentStationName());
      notificationManager.notify(101,
              notificationBuilder.build());
    }
  }

  private void startStatFile() {
    Log.d("ForegroundService", "startStatFile");

    // Each service start begins a fresh file. statFrequency and statStart hold the last written frequency
    // and its start time, so they are zeroed together with the file.
    deleteFile("pending.dat");

    app.setStatFrequency(0);
    app.setStatStart(0);

    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    // Without a WifiManager no header is written, but later appends still create the file.
    if (wifiManager != null) {
      int ip = wifiManager.getConnectionInfo().getIpAddress();
      // The int holds the address lowest byte first, so ip & 0xff becomes the first number of the
      // dotted form.
      String formattedIp = String.format(Locale.getDefault(), "%d.%d.%d.%d",
              (ip & 0xff),
              (ip >> 8 & 0xff),
              (ip >> 16 & 0xff),
              (ip >> 24 & 0xff));

      String version = "1.5.4\n";

      version += formattedIp + "\n";
      try (FileOutputStream fos = openFileOutput("pending.dat", Context.MODE_PRIVATE)) {
        fos.write(version.getBytes());
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * The frequency is boxed into obj; StatMessageCallback casts it back to int on the stat thread.
   */
  private void sendStatFrequency(int freqToSave) {
    statHandler.obtainMessage(3, freqToSave).sendToTarget();
  }

  private void updateStatFile(int freqToSave) {
    Log.d("ForegroundService", "updateStatFile freqToSave=" + freqToSave);
    // statFrequency holds the frequency of the open interval, so writing the same value again is
    // skipped.
    if (app.getStatFrequency() != freqToSave) {
      int statFrequency = 0;
      long statStart = 0;
      long unixSec = System.currentTimeMillis() / 1000L;
      String reading = "";

      try {
        // Frequency 0 closes the open interval. With a start at second 1000 and a close at 1120,
        // "-120\n" is appended.
        if (freqToSave == 0) {
          if (app.getStatStart() != 0) {
            reading = "-" + (unixSec - app.getStatStart()) + "\n";
          }
        }
        else {
          if (app.getStatFrequency() != 0) {
            // Switching directly to another frequency first closes the open interval with a
            // recursive call with 0.
            updateStatFile(0);
          }
          // No newline here; the closing "-seconds\n" finishes the line, giving for example "10150
          // 1000-120".
          reading = freqToSave + " " + unixSec;
          statFrequency = freqToSave;
          statStart = unixSec;
          app.setStatStart(statStart);
        }
        // Setting 0 on close means a later close with no open interval is skipped by the outer
        // check; statStart keeps its old value.
        app.setStatFrequency(statFrequency);
        try (FileOutputStream fos = openFileOutput("pending.dat",
                Context.MODE_PRIVATE | Context.MODE_APPEND)) {
          Log.i("ForegroundService", "updateStatFile append: " + reading);
          fos.write(reading.getBytes());
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Runs on statThread itself. quit makes the looper drop any later messages, while this handler
   * finishes writing the closing entry and queues the upload work.
   */
  private void endStatFile() {
    Log.d("ForegroundService", "endStatFile");
    statHandler.getLooper().quit();
    statThread.quit();
    updateStatFile(0);
    enqueueSendStatWork();
  }

  private void enqueueSendStatWork() {
    OneTimeWorkRequest sendStatWork =
            new OneTimeWorkRequest.Builder(SendStatWorker.class).build();

    WorkManager.getInstance().enqueue(sendStatWork);
  }

  /**
   * Message 8 is sent without delay so the locks are released, and message 4 closes the stat file.
   * Unregistering ignores receivers that are not registered. App state is reset and BASS freed
   * last.
   */
  @Override
  public void onDestroy() {
    Log.i("ForegroundService", "---------- onDestroy");

    stopHandler.obtainMessage(8).sendToTarget();
    statHandler.obtainMessage(4).sendToTarget();

    try {
      unregisterReceiver(phoneCallReceiver);
      unregisterReceiver(networkReceiver);
      unregisterReceiver(audioNoisyReceiver);
    }
    catch (IllegalArgumentException ignored) {
    }

    if (notificationManager != null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager
              .deleteNotificationChannel("TUNED Player Notification Channel");
    }

    app.resetState();

    freeBass();

    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
