/*
 * Turns phone-state broadcasts into six call callbacks for a subclass. onReceive maps the state
 * text to a TelephonyManager state, and onCallStateChanged compares that state with the previous
 * one, fires at most one callback and then records the new state. Each broadcast carries only the
 * current state, so the start time, the direction and the number are kept in fields from one
 * broadcast to the next.
 */
package com.group.ether.tuned.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns android.intent.action.PHONE_STATE broadcasts into call events. The last state is kept,
 * so each callback is chosen by the change from it.
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * Starting at idle means a first IDLE broadcast fires nothing. The fields belong to this
     * receiver instance.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;
    private Date callStart;
    private boolean incoming;
    private String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        String stateText = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // Any state text other than RINGING or OFFHOOK counts as idle, including a missing extra.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateText)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateText)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        onCallStateChanged(context, state, number);
    }

    private void onCallStateChanged(Context context, int state, String number) {
        // A repeated state fires nothing, such as a second RINGING broadcast for the same call.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                incoming = true;
                callStart = new Date();
                savedNumber = number;
                onIncomingCallReceived(context, number, callStart);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK straight after RINGING answers the ringing call. The number saved at
                // RINGING is used because this broadcast's number may be null, and callStart moves
                // to the answer time.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    incoming = true;
                    callStart = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStart);
                } else {
                    // OFFHOOK from idle counts as an outgoing call and uses this broadcast's
                    // number.
                    incoming = false;
                    callStart = new Date();
                    savedNumber = number;
                    onOutgoingCallStarted(context, savedNumber, callStart);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // RINGING followed by IDLE with no OFFHOOK is a missed call. Otherwise the
                // incoming flag, set at RINGING or at the answer, picks which end callback fires.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStart);
                } else if (incoming) {
                    onIncomingCallEnded(context, savedNumber, callStart, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStart, new Date());
                }
                break;
        }
        lastState = state;
    }

    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);
}
