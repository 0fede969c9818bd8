/*
 * Follows phone call state broadcasts to tell incoming, answered, missed and outgoing calls apart,
 * and drives call blocking, the caller ID popup and the call summary from those transitions.
 * onReceive first runs processCallIntent, which updates the static state, number and block flag.
 * It then compares the new state with the static wasRinging and wasOffHook flags to pick one
 * handler. The flags are static so they last across broadcasts, and they are reset only when an
 * idle state arrives, after the idle handler has read them. Blocked ringing calls are silenced and
 * ended; other calls may start an asynchronous lookup whose listener checks that the call is still
 * active.
 */
package com.milavio.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orhanobut.logger.Logger;
import com.milavio.domain.features.caller_id.models.Caller;
import com.milavio.interfaces.CheckCallerNameListener;
import com.milavio.logic.BlockLogic;
import com.milavio.logic.CallLogLogic;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.logic.ObserversLogic;
import com.milavio.logic.UserManager;
import com.milavio.services.IncreaseScoreCoroutineWorkerKt;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialerUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The following variables indicate call state for the phone on a specified time:
 * callState - used to save the current state of the phone call (whether it's RINGING, OFFHOOK, or IDLE)
 * wasRinging - used to save a phone call state of whether it's ringing
 * wasOffHook - used to save a phone call state of whether there's an offHook
 * isBlocked - used to save whether the calling number is blocked
 * phoneNumber - the calling number
 */
public class CallLogReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive. onIncomingCallAnswered reads it because it has no
     * context parameter, and the default-dialer check in processCallIntent also needs it, so it
     * must be set before processCallIntent runs.
     */
    private Context context;

    /**
     * Saves the current ringer mode only on the first mute of a call, so a repeated ringing
     * broadcast does not overwrite the saved mode with silent. Nothing happens without the mute
     * permission or an AudioManager.
     */
    private void muteRinger(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(PermissionUtils.hasMutePermission(context) && audioManager != null) {
            if (!ringerMuted) {
                ringerModeBefore = audioManager.getRingerMode();
            }
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            ringerMuted = true;
        }
    }

    /**
     * Undoes muteRinger once per call. If the permission is missing at this point, ringerMuted
     * stays true and the saved mode is kept for a later try.
     */
    private void restoreRingerMode(Context context) {
        if (ringerMuted) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (PermissionUtils.hasMutePermission(context) && audioManager != null) {
                audioManager.setRingerMode(ringerModeBefore);
                ringerMuted = false;
            }
        }
    }

    /**
     * Rejects the ringing call. From Android P onward it uses TelecomManager, which needs
     * ANSWER_PHONE_CALLS; on earlier versions it uses the hidden ITelephony interface, reached by
     * reflection.
     */
    private void endCall(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    telecomManager.endCall();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            } else {
                // Without the permission the method returns here, so the caller view is not
                // dismissed on this path.
                FirebaseCrashlytics.getInstance().recordException(new Throwable("No ANSWER_PHONE_CALLS permission"));
                return;
            }
        } else {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> classTelephony;
            try {
                // Reflection starts from the runtime class of the TelephonyManager. Any failure is
                // only printed, and the block notification is posted only after silenceRinger and
                // endCall both return.
                classTelephony = Class.forName(telephonyManager.getClass().getName());
                Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
                methodGetITelephony.setAccessible(true);
                ITelephony telephonyService = (ITelephony) methodGetITelephony.invoke(telephonyManager);
                telephonyService.silenceRinger();
                telephonyService.endCall();
                NotificationsLogic.getInstance().postBlockNotification(context, phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CallerIdLogic.getInstance().dismissIncomingCallerView();
    }

    /**
     * True only when the user has a token, caller ID is enabled, the number is not a contact and
     * the number is non-null; the terms are evaluated in that order.
     */
    private boolean shouldShowCallerView(Context context) {
        return UserManager.Companion.getInstance().hasToken()
                && CallerIdLogic.getInstance().isCallerIdEnabled()
                && !CallLogLogic.getInstance().isNumberBelongsToContact(context, phoneNumber)
                && phoneNumber != null;
    }

    /**
     * Static so they survive between separate broadcasts. They record which states were seen since
     * the last idle and are cleared only in the idle branch of onReceive.
     */
    static boolean wasRinging = false;
    static boolean wasOffHook = false;
    static boolean isBlocked = false;
    /**
     * callState holds the latest EXTRA_STATE value. phoneNumber keeps the last number seen and is
     * not cleared on idle, so the idle handlers still use the number from earlier in the call.
     */
    static String callState;
    static String phoneNumber;
    /**
     * ringerModeBefore is meaningful only while ringerMuted is true.
     */
    static int ringerModeBefore;
    static boolean ringerMuted;

    /**
     * A null callState makes all three state tests false.
     */
    private boolean isIdle() {
        return TelephonyManager.EXTRA_STATE_IDLE.equals(callState);
    }

    private boolean isOffHook() {
        return TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState);
    }

    private boolean isRinging() {
        return TelephonyManager.EXTRA_STATE_RINGING.equals(callState);
    }

    /**
     * Reads the state and number from the broadcast into the static fields. Its early return skips
     * only the block check; onReceive still dispatches on the state.
     */
    private void processCallIntent(Intent intent) {
        new CallLogTest();
        callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Logger.i("state = " + callState);

        // The number comes from EXTRA_PHONE_NUMBER when present, otherwise from
        // EXTRA_INCOMING_NUMBER; either may be missing.
        String tempPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        if (tempPhoneNumber == null) {
            tempPhoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        }

        // OFFHOOK without a number clears phoneNumber, and any broadcast with a number replaces
        // it. Any other broadcast without one keeps the earlier number. Example: RINGING with a
        // number stores it, and a later IDLE without a number leaves it in place for the
        // missed-call handler.
        boolean callOffHookAndNoNumber = "offhook".equalsIgnoreCase(callState) && tempPhoneNumber == null;
        if (callOffHookAndNoNumber) {
            phoneNumber = null;
        } else if (tempPhoneNumber != null) {
            phoneNumber = tempPhoneNumber;
        }

        // Ringing without a number also clears it, so a number left over from a previous call is
        // not reused for the popup.
        if (isRinging() && tempPhoneNumber == null) {
            phoneNumber = null;
        }

        if (phoneNumber == null) {
            return;
        }

        // isBlocked is recomputed only while this app is the default dialer. Otherwise it keeps
        // its value, which the idle branch resets to false.
        if (DialerUtils.INSTANCE.isDefaultDialer(context, context.getPackageName())) {
            isBlocked = BlockLogic.getInstance().
                    isBlocked(phoneNumber, CallLogLogic.getInstance().
                            isNumberBelongsToContact(context, phoneNumber));
        }

        Logger.e("Is blocked = %s", isBlocked);
    }

    /**
     * Looks up the single current number. When the lookup finishes, it shows the popup only if the
     * call is still active and the cached caller exists on the server with a non-empty name.
     */
    private void showIncomingCallerView2(final Context context, final boolean isOutgoingCall) {

        Log.d("CallLogReceiver", "showIncomingCallerView: ");

        if (!CallerIdLogic.getInstance().isCallerIdEnabled()) return;

        ArrayList<String> numbers = new ArrayList<>();
        numbers.add(phoneNumber);

        CheckCallerNameListener listener = new CheckCallerNameListener() {
            @Override
            public void onCompleted() {
                // The lookup is asynchronous, so the call may have ended by the time it completes;
                // this check reads the shared static state at that moment.
                if (isCallIdle(CallLogReceiver.this)) {
                    Log.d("CallLogReceiver", "showIncomingCallerView onCompleted is idle");
                    return;
                }

                // phoneNumber is read from the static field when the lookup completes, not
                // captured when it began.
                Caller caller = CallerIdLogic.getInstance().getCallerFromCache(phoneNumber, System.currentTimeMillis());
                if (caller == null || !caller.isExistOnServer() || caller.getName() == null || caller.getName().isEmpty()) {
                    AnalyticsUtils.callerIdShouldAppearIncomingCall(context, "no_matches_found_in_server");
                    return;
                }

                // Only the analytics label depends on the draw-over permission;
                // showIncomingCallerView is called in both cases.
                if (PermissionUtils.hasDrawOverAppsPermissions(context)) {
                    AnalyticsUtils.callerIdShouldAppearIncomingCall(context, "yes");
                } else {
                    AnalyticsUtils.callerIdShouldAppearIncomingCall(context, "no_draw_over_apps_permission");
                }

                CallerIdLogic.getInstance().showIncomingCallerView(context, caller, phoneNumber, isOutgoingCall);
            }
        };

        CallerIdLogic.getInstance().runCallerIdOnNumbers(context, numbers, 0, listener);
    }

    /**
     * Called from onReceive when an incoming call is ringing:
     * a blocked number is muted and rejected, otherwise the caller ID popup is shown if allowed
     */
    private void onIncomingCallRinging(Context context) {
        Logger.e("***********   onIncomingCallRinging   ***********");

        // The ringer is muted before the call is ended so it stops at once; the idle branch later
        // restores the mode that muteRinger saved.
        if(isBlocked){
            muteRinger(context);
            endCall(context);
        } else if (shouldShowCallerView(context)) {
            showIncomingCallerView2(context, false);
        } else {
            Logger.e("***********   can't show view   ***********");
        }
    }

    /**
     * Called when TelephonyManager.EXTRA_STATE_OFFHOOK follows ringing, i.e. the user answered an incoming call
     */
    private void onIncomingCallAnswered() {
        Logger.e("***********   onIncomingCallAnswered   ***********");

        // After 7 seconds the popup is dismissed unless the call has ended by then. new Handler()
        // binds to the looper of the thread that runs onReceive.
        long delayMillis = TimeUnit.SECONDS.toMillis(7);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isCallIdle(CallLogReceiver.this)) return;
                CallerIdLogic.getInstance().dismissIncomingCallerView();
            }
        }, delayMillis);

        // Starts the score worker only while scoreSent is false and at least 4 hours have passed
        // since the stored timeStamp. A missing timeStamp defaults to now, which gives a gap of 0,
        // so nothing starts. A timeStamp 5 hours old gives a gap of 5 h, which is at least 4 h, so
        // the worker starts.
        if (!FilesUtils.getBooleanFromPreferences("scoreSent", false)) {
            long currentTimeMillis = System.currentTimeMillis();
            long collectedTime = FilesUtils.getLongFromPreferences("timeStamp", System.currentTimeMillis());
            long fourHoursGap = TimeUnit.HOURS.toMillis(4);
            if (context != null && currentTimeMillis - collectedTime >= fourHoursGap) {
                IncreaseScoreCoroutineWorkerKt.startIncreaseScoreCoroutineWorker(context);
            }
        }
    }

    /**
     * Stores 1 under last_used_home_tab_2 and hides any popup. It shows a type 1 summary only for
     * an unblocked call with summaries enabled that passes shouldShowCallerView.
     */
    private void onMissedCall(Context context) {
        Logger.e("***********   onMissedCall   ***********");
        FilesUtils.saveToPreferences("last_used_home_tab_2", 1);
        CallerIdLogic.getInstance().dismissIncomingCallerView();
        if (isBlocked || !CallerIdLogic.getInstance().isCallSummaryViewEnabled() || !shouldShowCallerView(context)) {
            return;
        }

        showCallSummary(context, 1);
    }

    private void onOutgoingCallRinging(Context context) {
        Logger.e("***********   onOutgoingCallRinging   ***********");
        if (shouldShowCallerView(context)) {
            showIncomingCallerView2(context, true);
        } else {
            Logger.e("***********   can't show view   ***********");
        }
    }

    /**
     * Unlike the other end-of-call handlers, it does not dismiss the popup first. It tests only
     * the contact and token conditions rather than shouldShowCallerView, and shows a type 0
     * summary.
     */
    private void onAnsweredIncomingTerminated(Context context) {
        Logger.e("***********   onAnsweredIncomingTerminated   ***********");
        if (isBlocked || !CallerIdLogic.getInstance().isCallSummaryViewEnabled()) return;
        if (!CallLogLogic.getInstance().isNumberBelongsToContact(context, phoneNumber) && UserManager.Companion.getInstance().hasToken()) {
            showCallSummary(context, 0);
        }
    }

    /**
     * Hides the popup, then shows a type 0 summary under the same conditions as a missed call,
     * except that the block flag is not tested.
     */
    private void onOutgoingTerminated(Context context) {
        Logger.e("***********   onOutgoingTerminated   ***********");
        CallerIdLogic.getInstance().dismissIncomingCallerView();
        if (!CallerIdLogic.getInstance().isCallSummaryViewEnabled() || !shouldShowCallerView(context)) {
            return;
        }

        showCallSummary(context, 0);
    }

    /**
     * Needs a cached caller that has a name and is not marked as spam; otherwise any popup is
     * dismissed. The summary is requested with a delay argument of 5000 ms.
     */
    private void showCallSummary(Context context, int type) {
        Caller caller = CallerIdLogic.getInstance().getCallerFromCache(phoneNumber, System.currentTimeMillis());
        if (caller == null || caller.getName() == null || caller.isSpam()) {
            CallerIdLogic.getInstance().dismissIncomingCallerView();
            return;
        }
        long delay = TimeUnit.SECONDS.toMillis(5);
        CallerIdLogic.getInstance().showCallSummaryView(context, caller.getName(), phoneNumber, type, delay);
    }

    /**
     * Static helper that the anonymous Runnable and listener use to test the current shared call
     * state through a receiver instance.
     */
    static boolean isCallIdle(CallLogReceiver receiver) {
        return receiver.isIdle();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before processCallIntent, which needs it for the default-dialer check.
        this.context=context;
        Logger.i("on receive called");
        ObserversLogic.getInstance().init(context);

        processCallIntent(intent);
        Logger.i("init success");

        // Ringing always counts as an incoming call, and wasRinging stays set until the next idle.
        if (isRinging()) {
            Logger.i("ring");
            wasRinging = true;
            onIncomingCallRinging(context);
        }

        else {
            Logger.i("not ring");
        }

        // OFFHOOK after ringing means an incoming call was answered; OFFHOOK with no ringing
        // before it is handled as an outgoing call.
        if (isOffHook()) {
            Logger.i("offHook");
            wasOffHook = true;
            if (wasRinging) {
                onIncomingCallAnswered();
            }

            else {
                onOutgoingCallRinging(context);
            }
        }

        if (isIdle()) {
            // The two flags decide which kind of call ended. Ringing only means a missed call,
            // ringing then offhook means an answered incoming call, and offhook only means an
            // outgoing call. Idle with neither flag set runs only the reset.
            if (wasRinging && !wasOffHook) {
                onMissedCall(context);
            } else if (wasRinging && wasOffHook) { //user answered the call
                onAnsweredIncomingTerminated(context);
            } else if (!wasRinging && wasOffHook) { // user made outgoing call
                onOutgoingTerminated(context);
            }

            // The reset comes after the handler because the handlers read isBlocked. Restoring the
            // ringer here covers blocked calls that were muted.
            wasRinging = false;
            wasOffHook = false;
            isBlocked = false;
            restoreRingerMode(context);

            ObserversLogic.getInstance().notifyCallLogObserver();
        }
    }
}
