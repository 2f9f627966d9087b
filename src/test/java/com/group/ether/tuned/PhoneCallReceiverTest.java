/*
 * Feeds a sequence of phone-state broadcasts straight into a PhoneCallReceiver whose callbacks
 * record strings, then checks the recorded events in order. Calling onReceive directly skips
 * broadcast delivery, so only the receiver's state logic is exercised.
 */
package com.group.ether.tuned;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.group.ether.tuned.model.PhoneCallReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallReceiverTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * A single receiver serves the whole test, because the last state it keeps carries from one
     * broadcast to the next.
     */
    private final PhoneCallReceiver receiver = new PhoneCallReceiver() {
        @Override
        protected void onIncomingCallReceived(Context ctx, String number, Date start) {
            calls.add("received " + number);
        }

        @Override
        protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
            calls.add("answered " + number);
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            calls.add("incoming ended " + number);
        }

        @Override
        protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
            calls.add("outgoing started " + number);
        }

        @Override
        protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
            calls.add("outgoing ended " + number);
        }

        @Override
        protected void onMissedCall(Context ctx, String number, Date start) {
            calls.add("missed " + number);
        }
    };

    /**
     * The number extra is put even when it is null, just as a broadcast without a number would
     * arrive.
     */
    private void state(String state, String number) {
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    @Test
    public void stateChangesGiveTheCallEvents() {
        state(TelephonyManager.EXTRA_STATE_RINGING, "111");
        // The repeated RINGING is ignored, so "received 111" is recorded only once.
        state(TelephonyManager.EXTRA_STATE_RINGING, "111");
        // This is an answer to the ringing call, and the null number is replaced by the 111 saved
        // when it rang.
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // After an answered call, IDLE ends it as incoming.
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        // OFFHOOK from idle starts an outgoing call with this broadcast's number, 222.
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, "222");
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        // RINGING followed directly by IDLE gives a missed call for 333.
        state(TelephonyManager.EXTRA_STATE_RINGING, "333");
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("[received 111, answered 111, incoming ended 111, outgoing started 222, "
                + "outgoing ended 222, received 333, missed 333]", calls.toString());
    }
}
