package com.android.internal.telephony;

/**
 * The platform's hidden telephony interface, with only the members that CallLogReceiver calls on
 * the instance it gets from TelephonyManager by reflection (below API 28).
 */
public interface ITelephony {

    void silenceRinger();

    boolean endCall();
}
