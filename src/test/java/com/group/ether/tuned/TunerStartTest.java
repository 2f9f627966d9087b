package com.group.ether.tuned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.view.MotionEvent;

import com.group.ether.tuned.controller.TunerActivity;
import com.group.ether.tuned.controller.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TunerStartTest extends TunerTestBase {

    @Test
    public void firstLaunchShowsWelcomeWhoseButtonOpensTheTuner() {
        launch(0);
        assertTrue(activity.isFinishing());
        Intent welcomeIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        idleFor(500);
        assertFalse(welcome.getSupportActionBar().isShowing());
        welcome.findViewById(R.id.fullscreen_content).performClick();
        idleFor(500);
        assertTrue(welcome.getSupportActionBar().isShowing());

        // Up goes to the parent that the manifest names.
        assertTrue(shadowOf(welcome).clickMenuItem(android.R.id.home));
        assertEquals(TunerActivity.class.getName(), NavUtils.getParentActivityName(welcome));

        WelcomeActivity second = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        touch(second.findViewById(R.id.dummy_button), MotionEvent.ACTION_DOWN);
        assertEquals(TunerActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }
}
