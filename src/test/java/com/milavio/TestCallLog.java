package com.milavio;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CallLog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The device's call log for tests: TestContacts serves CallLog.AUTHORITY too; this fills it as the phone app does. */
public final class TestCallLog {
    private TestCallLog() {
    }

    /** Registers the providers and grants the contacts and phone permissions. */
    public static void install() {
        TestContacts.install();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
    }

    /** Adds a call (type CallLog.Calls.*_TYPE); a missed call comes in new. Returns its id. */
    public static long add(String number, int type, long date, long duration) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, duration);
        v.put(CallLog.Calls.NEW, type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v));
    }
}
