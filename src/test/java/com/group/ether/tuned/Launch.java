/*
 * Runs the whole app under Robolectric for a person to watch, printing output instead of
 * asserting. It builds the launcher activity and goes through the welcome screen when the tuner
 * finishes at once. It wires ForegroundService by hand: the service's binder is registered for
 * bindService, and the recorded start intent is replayed. It then advances the main looper
 * alongside real time, printing each change to the display and the notification, and finally
 * switches the tuner off and leaves.
 */
package com.group.ether.tuned;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.work.impl.WorkManagerInitializer;

import com.group.ether.tuned.controller.TunerActivity;
import com.group.ether.tuned.controller.WelcomeActivity;
import com.group.ether.tuned.model.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as Android does: the launcher activity through the
 * manifest's launcher intent (the welcome screen at the first opening, whose button opens the
 * tuner), the service created, started and bound, the network up. For tuned.seconds (60) it prints
 * what the tuner's display and notification show, then switches the tuner off and leaves it, so
 * the service ends and sends its statistics. Not part of the test run:
 * mvn -B test -Dtest=Launch -Dtuned.server=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager needs its initializer provider set up before any app code asks for it,
        // because Robolectric does not create content providers on its own.
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<TunerActivity> first = Robolectric.buildActivity(TunerActivity.class, intent).create();
        // A tuner that finishes during create has handed over to the welcome screen, which is its
        // next started activity.
        if (first.get().isFinishing()) {
            first.destroy();
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            System.out.println("welcome screen: " + ((TextView) welcome.findViewById(R.id.fullscreen_content)).getText());
            // Only an ACTION_DOWN at (1, 1) is dispatched. The activity the button starts is read
            // back and replaces the launcher intent for the tuner.
            welcome.findViewById(R.id.dummy_button).dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            intent = shadowOf(welcome).getNextStartedActivity();
        }
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class);
        // Robolectric connects bindService only for a component that has a registered binder, so
        // the service's own binder is registered before the tuner binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ForegroundService.class), service.get().onBind(null));
        ActivityController<TunerActivity> tuner = Robolectric.buildActivity(TunerActivity.class, intent).setup();
        // Under Robolectric, the activity's startService call is only recorded. Its intent is
        // replayed here to create the service and start it with flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TextView display = tuner.get().findViewById(R.id.scrolling_text);
        String shown = null;
        String notified = null;
        // tuned.seconds is read as a long system property, 60 when it is absent. For example,
        // -Dtuned.seconds=5 runs for 5000 ms.
        long end = System.currentTimeMillis() + Long.getLong("tuned.seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            // Each turn advances the main looper by 100 ms of fake time and sleeps 100 ms of real
            // time, so posted callbacks run while work on other threads goes on in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Only changes are printed, so a display that stays the same adds no output.
            if (!display.getText().toString().equals(shown)) {
                shown = display.getText().toString();
                System.out.println("display: " + shown);
            }
            Notification notification = shadowOf(notifications).getNotification(101);
            // Until the notification is posted it is null, and nothing is printed.
            String text = notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null && !text.equals(notified)) {
                notified = text;
                System.out.println("notification: " + notified);
            }
        }

        // Power off followed by back is the order that, in PlaybackTest, makes the activity send
        // the stop action to the service.
        tuner.get().findViewById(R.id.power_button).performClick();
        Thread.sleep(1000);
        tuner.get().onBackPressed();
        // Two seconds of looper time let the back press and its posted work run. Destroying the
        // service and sleeping three seconds then give its ending work time before the test
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        service.destroy();
        Thread.sleep(3000);
        System.out.println("tuner switched off and left; the service has ended");
    }
}
