/*
 * Before each test, the fixture starts a MockWebServer that answers from the responses map, points
 * the app at it through the tuned.server system property, and serves the list and three streams;
 * after each test it frees BASS and shuts the server down. Tests call launch or launchOnline
 * first, which set the activity, controller and service fields, and only then the touch, tap,
 * display and waitFor helpers, which read those fields and drive the main looper.
 */
package com.group.ether.tuned;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.work.impl.WorkManagerInitializer;

import com.group.ether.tuned.controller.TunedApplication;
import com.group.ether.tuned.controller.TunerActivity;
import com.group.ether.tuned.model.ForegroundService;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Launches the app as Android does, playing the system's part: the tuner through the launcher
 * intent, its foreground service created, started and bound, and the broadcasts it waits for.
 * A local server answers for the station list, the streams and the statistics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TunerTestBase {

    protected final MockWebServer server = new MockWebServer();
    /** Responses by path; a path without one gets 404. */
    protected final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    /** The served station list: three stations, Beta with static metadata, and a line to skip. */
    protected String stations;
    protected TunedApplication app;
    protected ActivityController<TunerActivity> controller;
    protected TunerActivity activity;
    protected ServiceController<ForegroundService> serviceController;

    @Before
    public void startServer() throws Exception {
        app = (TunedApplication) RuntimeEnvironment.getApplication();
        // Robolectric does not create the manifest's providers: the host's part.
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // server.url("") ends in a slash; it is removed so that the app can append paths such as
        // /list.php.
        System.setProperty("tuned.server", server.url("").toString().replaceAll("/$", ""));
        // Each line holds a frequency, a stream URL, two numbers and a name, with an optional
        // trailing semicolon.
        stations = "8750 " + server.url("/s/1") + " 1 0 Alpha;\n" + "8800 " + server.url("/s/2") + " 2 1 Beta\n"
                + "not a station line\n" + "10150 " + server.url("/s/3") + " 3 0 Gamma;\n";
        responses.put("/list.php", new MockResponse().setBody(stations));
        // /s/1 is stereo with one title, /s/2 mono with one title, and /s/3 mono with no titles,
        // so it gets no ICY header.
        serveStream("/s/1", true, "StreamTitle='Song A';");
        serveStream("/s/2", false, "StreamTitle='Ignored';");
        serveStream("/s/3", false);
    }

    @After
    public void stopServer() throws Exception {
        // Frees BASS's resources so that audio state does not carry into the next test.
        BASS.BASS_Free();
        server.shutdown();
    }

    /**
     * An ICY stream of MP3 frame headers (stereo or mono), with the next title in a metadata block
     * every 500 frames (none without titles), throttled to last about a minute.
     */
    protected void serveStream(String path, boolean stereo, String... titles) {
        okio.Buffer body = new okio.Buffer();
        // Each frame is a 4-byte header plus 12 zero bytes, 16 bytes in all, matching the
        // icy-metaint of 16, so a metadata length byte follows every frame.
        for (int i = 0; i < 3000; i++) {
            body.write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) (stereo ? 0x44 : 0xC4)});
            body.write(new byte[12]);
            if (titles.length > 0) {
                // Titles go at frames 0, 500, 1000 and so on, one per slot while titles last;
                // every other frame gets an empty block.
                String meta = i % 500 == 0 && i / 500 < titles.length ? titles[i / 500] : "";
                // ICY counts metadata in 16-byte units: "StreamTitle='Song A';" is 21 characters,
                // rounded up to 32, so the length byte is 2; an empty title gives 0 and no block.
                byte[] block = new byte[(meta.length() + 15) / 16 * 16];
                System.arraycopy(meta.getBytes(), 0, block, 0, meta.length());
                body.writeByte(block.length / 16).write(block);
            }
        }
        serve(path, body, titles.length > 0);
    }

    protected void serve(String path, okio.Buffer body, boolean icy) {
        // At 300 bytes per 100 ms the stream stays open during a test instead of arriving all at
        // once.
        MockResponse response = new MockResponse().setBody(body).throttleBody(300, 100, TimeUnit.MILLISECONDS);
        responses.put(path, icy ? response.addHeader("icy-metaint", "16") : response);
    }

    /** Opens the tuner for the given time, as the launcher does. */
    protected TunerActivity launch(int opening) {
        return launch(opening, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected TunerActivity launch(int opening, Intent intent) {
        // Activity.getPreferences names its file after the activity's class relative to the
        // package, so this is the tuner's own file; commit writes it before onCreate reads the
        // count.
        app.getSharedPreferences("controller.TunerActivity", Context.MODE_PRIVATE).edit()
                .putInt("opening", opening).commit();
        serviceController = Robolectric.buildService(ForegroundService.class);
        // The service is built first and its binder registered, so the activity's bindService
        // connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ForegroundService.class), serviceController.get().onBind(null));
        controller = Robolectric.buildActivity(TunerActivity.class, intent).create();
        activity = controller.get();
        // An activity that finishes in onCreate goes straight to onDestroy.
        if (activity.isFinishing()) {
            controller.destroy();
            return activity;
        }
        controller.start().postCreate(null).resume().visible();
        // Robolectric only records startService; the recorded intent is replayed as create and
        // onStartCommand with flags 0 and start id 1, and with no recorded start the service is
        // never created.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            serviceController.withIntent(started).create().startCommand(0, 1);
        }
        // Runs the tasks the lifecycle posted, so the screen is settled when launch returns.
        idle();
        return activity;
    }

    /** Launches and brings the network up, so that the station list downloads. */
    protected TunerActivity launchOnline() {
        // Opening 1 skips the welcome screen that opening 0 shows.
        launch(1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> display().startsWith("FM"));
        return activity;
    }

    /** A touch event on view, as the screen delivers it. */
    protected static void touch(View view, int action) {
        // The event is at 1,1, inside the view, with down and event times of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /** A short touch on the view with that id. */
    protected void tap(int id) {
        touch(activity.findViewById(id), MotionEvent.ACTION_DOWN);
        touch(activity.findViewById(id), MotionEvent.ACTION_UP);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected String display() {
        return ((TextView) activity.findViewById(R.id.scrolling_text)).getText().toString();
    }

    /** Tunes as a pick in the station list screen does. */
    protected void tuneTo(int frequency) {
        // The same action and extra that the list screen's pick delivers as a new intent.
        controller.newIntent(new Intent("android.intent.action.LIST").putExtra("frequency_list_result", frequency));
        idle();
    }

    /** Runs the main looper, the clock going on, until condition holds; fails after 15 s. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The display and stream title in the message help show where the app stopped.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: display " + display() + ", title " + app.getStreamTitle());
            try {
                // The real sleep gives the server and playback threads time to run, while idleFor
                // advances the looper's clock by 100 ms, so delayed tasks fire: about 20 ms real
                // per 100 ms simulated, within 15 s of real time.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idleFor(100);
        }
    }
}
