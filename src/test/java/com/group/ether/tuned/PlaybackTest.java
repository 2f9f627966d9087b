/*
 * Exercises playback end to end against the mock server: tuning, power, the alternating display,
 * phone calls, headphones, network loss, the notification, and ICY and Ogg stream metadata. Each
 * test changes the app's surroundings through broadcasts, clicks or server responses. It then
 * waits for the BASS channel and the app's getters to reach the expected state before checking
 * views and the notification.
 */
package com.group.ether.tuned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import com.un4seen.bass.BASS;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

public class PlaybackTest extends TunerTestBase {

    private boolean playing() {
        // Only BASS_ACTIVE_PLAYING counts, so a stalled or paused channel is not playing.
        return BASS.BASS_ChannelIsActive(app.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private String notificationText() {
        // String.valueOf turns a missing text into the string "null" instead of throwing, so the
        // text can be polled before it is set.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void tuningOntoAStationPlaysItsStream() {
        launchOnline();
        waitFor(() -> playing() && app.getStreamTitle().equals("Song A"));
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.stereo_sign));
        assertEquals("Song A", notificationText());

        tuneTo(10150);
        waitFor(() -> playing() && app.getLastStation().endsWith("/s/3"));
        idle();
        assertEquals(View.INVISIBLE, visibility(R.id.stereo_sign));

        tuneTo(10155);
        // 10155 is not one of the three listed frequencies, so no stream remains and the handle
        // drops to 0.
        waitFor(() -> app.getStreamHandle() == 0);

        // With /s/1 answering 404, tuning back to 8750 leaves no stream and no last station, even
        // after a second of idling.
        responses.put("/s/1", new MockResponse().setResponseCode(404));
        tuneTo(8750);
        idleFor(1000);
        assertEquals(0, app.getStreamHandle());
        assertEquals(null, app.getLastStation());
    }

    @Test
    public void powerStopsAndRestartsPlaybackAndBackWithPowerOffStopsTheService() {
        // The list request fails with 500 first, so the display reads OFFLINE. The list is then
        // served again before power is pressed.
        responses.put("/list.php", new MockResponse().setResponseCode(500));
        launch(1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> display().equals("OFFLINE"));
        responses.put("/list.php", new MockResponse().setBody(stations));
        activity.findViewById(R.id.power_button).performClick();
        // After the first press the display is empty. The second press loads the three-station
        // list and plays.
        idle();
        assertEquals("", display());
        activity.findViewById(R.id.power_button).performClick();
        waitFor(() -> playing() && app.getStationList().size() == 3);

        activity.findViewById(R.id.power_button).performClick();
        waitFor(() -> !playing());
        // With power off the scrolling text is hidden, not just emptied.
        assertEquals(View.INVISIBLE, visibility(R.id.scrolling_text));
        activity.findViewById(R.id.power_button).performClick();
        waitFor(this::playing);

        // Power off and then back make the stop-foreground intent the last started service intent.
        // Replaying it with start id 2 makes the service stop itself.
        activity.findViewById(R.id.power_button).performClick();
        activity.onBackPressed();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent stop = started.get(started.size() - 1);
        assertEquals("com.group.ether.tuned.model.foregroundservice.action.stopforeground", stop.getAction());
        serviceController.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf());
    }

    @Test
    public void displayTakesTurnsBetweenFrequencyNameAndTitle() {
        launchOnline();
        // The display cycles through the station name, the stream title and the frequency, and the
        // waits follow that order.
        waitFor(() -> display().equals("Alpha"));
        waitFor(() -> display().equals("Song A"));
        waitFor(() -> display().equals("FM 87.50MHz"));

        // A station with static metadata shows no stream title.
        tuneTo(8800);
        // For Beta the cycle has only two entries: the name and the frequency.
        waitFor(this::playing);
        waitFor(() -> display().equals("Beta"));
        waitFor(() -> display().equals("FM 88.00MHz"));
        assertEquals("", app.getStreamTitle());
    }

    private void sendCallState(String state) {
        // Only the state extra is sent, with no number.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void callsStopTheStreamWhichPlaysAgainAfterwards() throws Exception {
        launchOnline();
        waitFor(this::playing);
        // Both a ringing call and an answered call stop the stream, and going idle afterwards
        // plays it again.
        sendCallState(TelephonyManager.EXTRA_STATE_RINGING);
        waitFor(() -> !playing());
        sendCallState(TelephonyManager.EXTRA_STATE_IDLE);
        waitFor(this::playing);
        sendCallState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        waitFor(() -> !playing());
        sendCallState(TelephonyManager.EXTRA_STATE_IDLE);
        waitFor(this::playing);

        // A call while the next station's stream is still connecting keeps that stream silent.
        responses.get("/s/3").setHeadersDelay(1, TimeUnit.SECONDS);
        // The request count is taken before tuning. The wait below therefore ends once the /s/3
        // request has reached the server, while its headers are still held back.
        int requests = server.getRequestCount();
        tuneTo(10150);
        waitFor(() -> server.getRequestCount() > requests);
        // Ringing arrives while the stream is connecting. After the one-second header delay and
        // 2.5 s of real time, the handle is still 0.
        sendCallState(TelephonyManager.EXTRA_STATE_RINGING);
        idle();
        Thread.sleep(2500);
        idle();
        assertEquals(0, app.getStreamHandle());
        // Going idle then connects to /s/3 and plays it.
        sendCallState(TelephonyManager.EXTRA_STATE_IDLE);
        waitFor(() -> playing() && app.getLastStation().endsWith("/s/3"));
    }

    @Test
    public void headphonesOutStopPlayback() {
        launchOnline();
        waitFor(this::playing);
        // Android sends ACTION_AUDIO_BECOMING_NOISY when audio output is about to leave the
        // headphones. The app stops and clears isAudioEnabled.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> !playing());
        assertFalse(app.isAudioEnabled());
    }

    @Test
    public void networkLossStopsAndItsReturnPlaysAgain() {
        launchOnline();
        waitFor(this::playing);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network together with EXTRA_NO_CONNECTIVITY reports the network as gone,
        // so the app stops and shows OFFLINE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        waitFor(() -> !playing() && display().equals("OFFLINE"));

        // Restoring a connected Wi-Fi network and broadcasting again resumes playback without any
        // tuning.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(this::playing);
    }

    @Test
    public void notificationShowsStationAndTitleOrFrequency() {
        launchOnline();
        // The foreground notification carries FLAG_ONGOING_EVENT, so the user cannot dismiss it.
        assertTrue((shadowOf(serviceController.get()).getLastForegroundNotification().flags
                & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification title is the station name. Its text is the stream title when there is
        // one, and otherwise "Listening to" with the frequency, as for Gamma and Beta here.
        waitFor(() -> "Song A".equals(notificationText()));
        assertEquals("Alpha", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        tuneTo(10150);
        waitFor(() -> "Listening to 101.50 MHz".equals(notificationText()));
        assertEquals("Gamma", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        tuneTo(8800);
        waitFor(() -> "Listening to 88.00 MHz".equals(notificationText()));
        assertEquals("Beta", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void icyTitlesWithoutClosingQuoteClearTheName() {
        // The second ICY block lacks its closing quote, and after it the title becomes empty
        // instead of staying "Song A".
        serveStream("/s/1", true, "StreamTitle='Song A';StreamUrl='';", "StreamTitle='Broken");
        launchOnline();
        waitFor(() -> app.getStreamTitle().equals("Song A"));
        waitFor(() -> app.getStreamTitle().isEmpty());
    }

    /** An Ogg page holding one packet. */
    private static void oggPage(okio.Buffer body, byte[] packet) {
        // Only the minimal page fields are written: the capture pattern, 22 zero bytes for the
        // rest of the header, one segment, and a lacing value equal to the packet length. Packets
        // must therefore be shorter than 255 bytes.
        body.writeUtf8("OggS").write(new byte[22]).writeByte(1).writeByte(packet.length).write(packet);
    }

    private static byte[] vorbisComments(String... comments) {
        // Type 3 and "vorbis" open a comment header. The zero int is an empty vendor string,
        // followed by the comment count and each comment as a little-endian length and its text.
        // Lengths count chars, which equal bytes for ASCII.
        okio.Buffer packet = new okio.Buffer().writeByte(3).writeUtf8("vorbis").writeIntLe(0).writeIntLe(comments.length);
        for (String comment : comments) {
            packet.writeIntLe(comment.length()).writeUtf8(comment);
        }
        return packet.readByteArray();
    }

    @Test
    public void oggCommentsGiveArtistAndTitle() {
        okio.Buffer body = new okio.Buffer();
        // An identification header of type 1, "vorbis", a zero version, 2 channels and 44100 Hz,
        // which fills the 16 bytes exactly.
        oggPage(body, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1)
                .put("vorbis".getBytes()).putInt(0).put((byte) 2).putInt(44100).array());
        oggPage(body, vorbisComments("ARTIST=Band", "title=Tune"));
        // 2000 pages of 64 zero bytes follow, with a second comment header as page 250, so the
        // title changes part way through the stream.
        for (int i = 0; i < 2000; i++) oggPage(body, i == 250 ? vorbisComments("TITLE=Solo") : new byte[64]);
        serve("/s/1", body, false);
        launchOnline();
        // ARTIST and the lowercase title are joined as "Band - Tune". The later header, holding
        // only TITLE, gives "Solo" on its own.
        waitFor(() -> app.getStreamTitle().equals("Band - Tune"));
        waitFor(() -> app.getStreamTitle().equals("Solo"));
        // The value 2 for chans comes from the channel byte of the identification header.
        assertEquals(2, app.getChannelInfo().chans);
    }
}
