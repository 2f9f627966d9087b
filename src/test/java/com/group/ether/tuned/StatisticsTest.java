/*
 * Tests of listening statistics. They cover what is sent to the stat path when the foreground
 * service ends, the pending.dat file that holds the same text, the worker asking for a retry when
 * the server answers 503, and a replayed station keeping a single interval line.
 */
package com.group.ether.tuned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.group.ether.tuned.model.SendStatWorker;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class StatisticsTest extends TunerTestBase {

    /**
     * Read failures are rethrown unchecked so that pending() can be called inside waitFor's
     * BooleanSupplier, which cannot throw checked exceptions.
     */
    private String pending() {
        try {
            return new String(Files.readAllBytes(new File(app.getFilesDir(), "pending.dat").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String sentStatistics() throws Exception {
        // Skips the list and stream requests; takeRequest returns null once nothing arrives for 10
        // seconds, which ends the loop and fails the test.
        for (RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS); request != null;
                request = server.takeRequest(10, TimeUnit.SECONDS)) {
            if (request.getPath().equals("/stat.php")) return request.getBody().readUtf8();
        }
        throw new AssertionError("no statistics sent");
    }

    @Test
    public void endedServiceSendsOneIntervalPerStationHeard() throws Exception {
        responses.put("/stat.php", new MockResponse());
        launchOnline();
        waitFor(() -> app.getLastStation() != null);
        tuneTo(10150);
        // The last station ends with /s/3 once the tune to Gamma has taken effect.
        waitFor(() -> app.getLastStation() != null && app.getLastStation().endsWith("/s/3"));
        activity.findViewById(R.id.power_button).performClick();
        waitFor(() -> app.getStreamHandle() == 0);
        // Destroying the service ends the session, and that is what sends the statistics.
        serviceController.destroy();

        String sent = sentStatistics();
        // Two fixed header lines, then one "frequency start-end" line per station heard, in order:
        // Alpha at 8750, then Gamma at 10150.
        assertTrue(sent, sent.matches("1\\.5\\.4\n0\\.0\\.0\\.0\n8750 \\d+-\\d+\n10150 \\d+-\\d+\n"));
        // The body sent matches the pending file exactly.
        assertEquals(pending(), sent);

        responses.put("/stat.php", new MockResponse().setResponseCode(503));
        assertEquals(Worker.Result.retry(), new SendStatWorker(app, new WorkerParameters()).doWork());
    }

    @Test
    public void replayingTheSameStationKeepsItsOpenInterval() throws Exception {
        // One frame header and 1000 zero bytes, with no ICY header, so playback ends on its own
        // almost at once.
        serve("/s/1", new okio.Buffer().write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x44})
                .write(new byte[1000]), false);
        launchOnline();
        // The stream ends by itself; the network's return plays it again.
        waitFor(() -> app.getStreamHandle() == 0 && pending().contains("8750 "));
        // The full stereo stream is served again before the broadcast, so the replay has something
        // to play.
        serveStream("/s/1", true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> app.getLastStation() != null);
        activity.findViewById(R.id.power_button).performClick();
        // A single 8750 line after the replay shows the second play did not open a new interval.
        waitFor(() -> pending().matches("1\\.5\\.4\n0\\.0\\.0\\.0\n8750 \\d+-\\d+\n"));
    }
}
