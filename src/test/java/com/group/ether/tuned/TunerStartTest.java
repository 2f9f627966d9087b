/*
 * Robolectric tests of the tuner's start-up and controls. They cover the welcome screen on first
 * launch, saving and recalling memory presets across a restart, volume by drag and by keys, the
 * power button's context menu, the prompts shown at given launch counts, and rotation. The opening
 * count passed to launch selects which of these start-up paths the activity takes.
 */
package com.group.ether.tuned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.app.NavUtils;
import android.view.MotionEvent;

import com.group.ether.tuned.controller.RadioListActivity;
import com.group.ether.tuned.controller.TunerActivity;
import com.group.ether.tuned.controller.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TunerStartTest extends TunerTestBase {

    @Test
    public void firstLaunchShowsWelcomeWhoseButtonOpensTheTuner() {
        // Opening 0 is the first launch: the tuner finishes in onCreate and starts the welcome
        // screen instead.
        launch(0);
        assertTrue(activity.isFinishing());
        Intent welcomeIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        // The action bar is hidden at first, and a click on the content shows it; each check waits
        // half a second of looper time first.
        idleFor(500);
        assertFalse(welcome.getSupportActionBar().isShowing());
        welcome.findViewById(R.id.fullscreen_content).performClick();
        idleFor(500);
        assertTrue(welcome.getSupportActionBar().isShowing());

        // Up goes to the parent that the manifest names.
        assertTrue(shadowOf(welcome).clickMenuItem(android.R.id.home));
        assertEquals(TunerActivity.class.getName(), NavUtils.getParentActivityName(welcome));

        // A fresh welcome screen, so the button's start is the only one recorded: exactly one
        // tuner start, then none, and the screen finishes.
        WelcomeActivity second = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        touch(second.findViewById(R.id.dummy_button), MotionEvent.ACTION_DOWN);
        touch(second.findViewById(R.id.dummy_button), MotionEvent.ACTION_UP);
        assertEquals(TunerActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
    }

    @Test
    public void holdingAMemoryButtonStoresAndAShortPressRecalls() {
        launchOnline();
        tap(R.id.next);
        // A hold of 850 ms is long enough to store the current 8755 in preset 2, with MEMORY SAVED
        // on the display.
        touch(activity.findViewById(R.id.memb2), MotionEvent.ACTION_DOWN);
        idleFor(850);
        assertEquals("MEMORY SAVED", display());
        touch(activity.findViewById(R.id.memb2), MotionEvent.ACTION_UP);
        idle();
        assertEquals("P2", ((TextView) activity.findViewById(R.id.preset_sign)).getText());
        // Moves off 8755 to 8750 so that the short press's recall is visible.
        tap(R.id.prev);
        assertEquals(8750, app.getFrequency());
        tap(R.id.memb2);
        assertEquals(8755, app.getFrequency());

        // A restart of the app finds the frequency and the preset again.
        controller.pause().stop().destroy();
        serviceController.destroy();
        // The application reports 8750 after both are destroyed, yet the relaunch shows 87.55 MHz,
        // so the frequency comes back from storage rather than from the application object.
        assertEquals(8750, app.getFrequency());
        launchOnline();
        assertEquals("FM 87.55MHz", display());
        // Next moves to 8760, so the recall of 8755 proves preset 2 also survived.
        tap(R.id.next);
        tap(R.id.memb2);
        assertEquals(8755, app.getFrequency());
    }

    @Test
    public void dragOnTheGlassAndVolumeKeysChangeTheVolume() {
        launchOnline();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        int volume = 7;
        View glass = activity.findViewById(R.id.glass);
        // A horizontal drag at a fixed height, from x 0 to half the glass's width, raises the
        // music volume one step, from 7 to 8.
        glass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        glass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, glass.getWidth() / 2f, 10, 0));
        idle();
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("VOLUME  80", display());

        // The key is sent straight to onKeyDown, and one step down brings the volume back to 7.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(display().startsWith("VOLUME"));
    }

    private MenuItem powerMenuItem(int id) {
        // A new menu is built on each call so that titles reflect the current state, such as the
        // theme's label.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.power_button), null);
        return menu.findItem(id);
    }

    @Test
    public void powerMenuSwitchesThemeAndOpensListStoreAndPrivacyPages() {
        launchOnline();
        assertEquals("Night mode", powerMenuItem(R.id.change_theme_item).getTitle());
        // Choosing the item stores dark under theme in the activity's preferences, and the label
        // flips from Night mode to Day mode.
        activity.onContextItemSelected(powerMenuItem(R.id.change_theme_item));
        assertEquals("dark", activity.getPreferences(Context.MODE_PRIVATE).getString("theme", null));
        assertEquals("Day mode", powerMenuItem(R.id.change_theme_item).getTitle());

        activity.onContextItemSelected(powerMenuItem(R.id.radio_list_item));
        assertEquals(RadioListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onContextItemSelected(powerMenuItem(R.id.privacy_item));
        assertEquals("https://www.fm-radio.example/manager/confidentialite-android",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // With no activity check, the store intent is recorded as started even though nothing
        // handles it.
        activity.onContextItemSelected(powerMenuItem(R.id.review_item));
        assertEquals("market://details?id=com.group.ether.tuned",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // No store app: the web page opens instead.
        String web = "https://play.google.com/store/apps/details?id=com.group.ether.tuned";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // From here Robolectric throws ActivityNotFoundException for intents that nothing
        // resolves; only the web page is registered, so the store link fails and the tuner opens
        // the web page instead.
        shadowOf(app).checkActivities(true);
        activity.onContextItemSelected(powerMenuItem(R.id.review_item));
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Reads each shown dialog's title view, in the order the dialogs were shown.
            titles.add(((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void launchesBringTheirPrompts() {
        launch(3);
        // Launch 3 brings these three prompts, and the stored opening count goes from 3 to 4.
        assertEquals(Arrays.asList("Battery optimisation", "Phone calls", "Station list"), dialogTitles());
        assertEquals(4, activity.getPreferences(Context.MODE_PRIVATE).getInt("opening", 0));
        controller.pause().stop().destroy();

        // Clears the recorded dialogs, then grants the phone permission and the battery exemption,
        // so that launch 5 shows only the rating prompt.
        ShadowDialog.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        launch(5);
        assertEquals(Arrays.asList("Enjoying Tuned?"), dialogTitles());
    }

    @Test
    public void rotationRebuildsViewsAndKeepsState() {
        launchOnline();
        // Dark theme, then 8755 stored in preset 3 by a long press, all set before the rotation.
        activity.onContextItemSelected(powerMenuItem(R.id.change_theme_item));
        tap(R.id.next);
        touch(activity.findViewById(R.id.memb3), MotionEvent.ACTION_DOWN);
        idleFor(850);
        touch(activity.findViewById(R.id.memb3), MotionEvent.ACTION_UP);
        View glass = activity.findViewById(R.id.glass);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        idle();
        ImageView rebuilt = activity.findViewById(R.id.glass);
        // A different glass object shows the layout was inflated again, and its dark drawable
        // shows the theme was kept.
        assertNotSame(glass, rebuilt);
        assertEquals(R.drawable.dark_glass, shadowOf(rebuilt.getDrawable()).getCreatedFromResId());
        assertEquals("FM 87.55MHz", display());
        // Back to 8750 and recall from preset 3, which must still hold 8755.
        tap(R.id.prev);
        tap(R.id.memb3);
        assertEquals(8755, app.getFrequency());
    }
}
