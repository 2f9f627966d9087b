package com.group.ether.tuned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import com.group.ether.tuned.controller.RadioListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

public class StationListTest extends TunerTestBase {

    @Test
    public void launchDownloadsTheListAndShowsItsSize() {
        launch(1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        List<String> shown = new ArrayList<>();
        waitFor(() -> {
            // Records each display text once, only when it changes, so the order of messages can
            // be checked after the wait ends.
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(display())) shown.add(display());
            return display().startsWith("FM");
        });
        int loading = shown.indexOf("LOADING");
        // The served list has four lines, one of them not a station, so the count shown is three;
        // if that message never appeared, indexOf gives -1 and the check fails, printing the whole
        // sequence.
        assertTrue(shown.toString(), loading >= 0 && loading < shown.indexOf("> 3 STATIONS <"));
        assertEquals("FM 87.50MHz", display());
        // The station list is looked up by frequency here, not by position: 8800 is Beta's line in
        // the served list.
        assertEquals("Beta", app.getStationList().get(8800).getName());
    }

    @Test
    public void failedDownloadShowsOffline() {
        // A 500 from the list path leaves the list empty and the display on OFFLINE.
        responses.put("/list.php", new MockResponse().setResponseCode(500));
        launch(1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> display().equals("OFFLINE"));
        assertEquals(0, app.getStationList().size());
    }

    @Test
    public void touchStepsAndWrapsHoldingSeeksTheNextStation() {
        launchOnline();
        // Frequencies are in hundredths of a MHz with steps of 5: prev from the bottom of the band
        // (8750) wraps to 10800, and next from there wraps back to 8750.
        tap(R.id.prev);
        assertEquals(10800, app.getFrequency());
        tap(R.id.next);
        assertEquals(8750, app.getFrequency());
        tap(R.id.next);
        assertEquals(8755, app.getFrequency());
        tap(R.id.prev);

        // Holding next keeps the frequency climbing; after release it settles on the next listed
        // station, 8800, stays there a second later, and shows the tuned sign.
        touch(activity.findViewById(R.id.next), MotionEvent.ACTION_DOWN);
        waitFor(() -> app.getFrequency() > 8755);
        touch(activity.findViewById(R.id.next), MotionEvent.ACTION_UP);
        waitFor(() -> app.getFrequency() == 8800);
        idleFor(1000);
        assertEquals(8800, app.getFrequency());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.tuned_sign).getVisibility());
    }

    @Test
    public void listScreenShowsEachStationAndTunesToThePickedOne() {
        launchOnline();
        activity.findViewById(R.id.power_button).performClick();
        RadioListActivity list = Robolectric.buildActivity(RadioListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.radio_list);
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals(3, rows.getAdapter().getItemCount());
        RecyclerView.ViewHolder third = rows.findViewHolderForAdapterPosition(2);
        // Position 2 is the third station, Gamma at 10150, because the unreadable line is skipped.
        assertEquals("FM 101.50MHz", ((TextView) third.itemView.findViewById(R.id.radio_frequency)).getText());
        assertEquals("Gamma", ((TextView) third.itemView.findViewById(R.id.radio_name)).getText());

        third.itemView.performClick();
        Intent picked = shadowOf(list).getNextStartedActivity();
        // The pick starts an activity; handing its intent to the running tuner as a new intent
        // plays the system's part.
        controller.newIntent(picked);
        assertEquals(10150, app.getFrequency());
        assertTrue(app.isAudioEnabled());
    }

    @Test
    public void deepLinkTunesToItsFrequency() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tuned://10150"));
        // The link only reaches the tuner if the manifest declares a filter for it, which this
        // resolve checks.
        assertNotNull(app.getPackageManager().resolveActivity(link, 0));
        launch(1, link);
        assertEquals(10150, app.getFrequency());
    }
}
