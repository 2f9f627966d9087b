package com.group.ether.tuned.controller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.group.ether.tuned.R;

/**
 * Initial idle screen. Touching the dummy button continues to {@link TunerActivity}.
 *
 */
public class WelcomeActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds between hiding or showing the action bar
     * and changing the status and navigation bar.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private View fullscreenContent;
    @SuppressLint("InlinedApi")
    private final Runnable hideSystemUiRunnable = () -> fullscreenContent.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    /**
     * Also needs a delay so that the system bars settle before the action bar appears.
     */
    private final Runnable showActionBarRunnable = this::showActionBar;

    private void showActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.show();
        }
    }

    private final Runnable autoHideRunnable = this::hideControls;
    private boolean controlsVisible;
    /**
     * Fires on the first touch event of any kind, so a touch down already opens the tuner. The
     * later events of the same gesture find this screen finishing and open nothing.
     */
    private final View.OnTouchListener touchListener = this::openTuner;

    /**
     * Opens the TunerActivity and closes this screen.
     */
    private boolean openTuner(View v, MotionEvent event) {
        if (isFinishing()) {
            return false;
        }
        // Calls performClick so accessibility services see the touch as a click.
        v.performClick();
        startActivity(new Intent(this, TunerActivity.class));
        // Finishing removes this screen from the back stack.
        finish();
        // Returning false leaves the event unconsumed.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Matches the action bar being visible at launch.
        controlsVisible = true;

        // Set up the user interaction to manually show or hide the system UI.
        fullscreenContent = findViewById(R.id.fullscreen_content);
        fullscreenContent.setOnClickListener(this::onContentClick);

        // Touching the button opens the tuner.
        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
    }

    private void onContentClick(View view) {
        toggleControls();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the controls shortly after the activity has been created.
        scheduleAutoHide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Toggles whether or not the system UI is shown on the screen.
     */
    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void hideControls() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        handler.removeCallbacks(showActionBarRunnable);
        handler.postDelayed(hideSystemUiRunnable, UI_ANIMATION_DELAY);
    }

    @SuppressLint("InlinedApi")
    private void showControls() {
        // Show the system bar
        fullscreenContent.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;

        // Schedule a runnable to display UI elements after a delay
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showActionBarRunnable, UI_ANIMATION_DELAY);
    }


    /**
     * Schedules a call to hideControls() in 100 milliseconds, canceling any
     * previously scheduled calls.
     */
    private void scheduleAutoHide() {
        // Removing first keeps at most one auto-hide pending.
        handler.removeCallbacks(autoHideRunnable);
        handler.postDelayed(autoHideRunnable, 100);
    }

}
