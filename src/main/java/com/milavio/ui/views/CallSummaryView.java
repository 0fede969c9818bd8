/*
 * Shows a caller summary as a floating overlay window, added to and removed from the WindowManager
 * by the view itself, with the mode deciding which sections of the inflated layout are visible.
 * show() checks the draw-over permission, fills in the name and number and sets the section
 * visibility, then adds the window and animates it in; if the window is already attached, only the
 * content is refreshed. Back, outside touches, the close button, the action buttons and the
 * auto-dismiss timer mostly record a lastAction label and then call dismiss(), which animates out
 * and removes the window. onDetachedFromWindow then reports the mode and that label to analytics.
 */
package com.milavio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.receivers.MissedCallsNotificationClickReceiver;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.PermissionUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

public class CallSummaryView extends RelativeLayout {

    /**
     * Mode values are read by updateViewVisibility and passed to analytics; MODE_CLIPBOARD has no
     * case in the switch, so it keeps the base visibility set before it.
     */
    public static final int MODE_ENDED_CALL = 0;
    public static final int MODE_MISSED_CALL = 1;
    public static final int MODE_CLIPBOARD = 2;
    public static final int MODE_EXISTS_IN_SEVER = 3;
    //region VARIABLES
    private int mode;
    /**
     * The text of these two views is read back by getCallerName and getCallerNumber, so whatever
     * show() last set is what call, SMS, save and the rate text use.
     */
    private TextView fullNameView;
    private TextView phoneNumberView;
    private View mainLayout;
    private View simplerView;
    private View byView;
    private View buttonsLayout;
    private View dividerView;
    private View callLayout;
    private View messageLayout;
    private View missedCallLayout;
    private View existsInServerLayout;
    private RelativeLayout rateLayout;
    /**
     * Created on first use in setAutoDismissTimer; it only ever holds the pending auto-dismiss
     * runnable.
     */
    private Handler handler;
    /**
     * Blocks a second exit animation from starting while one is running; cleared in onAnimationEnd
     * just before the window is removed.
     */
    private boolean isDismissing;
    /**
     * Label sent to analytics on detach; it is never reset between shows, so a path that dismisses
     * without setting it reports the previous value.
     */
    private String lastAction;
    /**
     * Rebuilt by createLayoutParams on each fresh show, before addView.
     */
    private WindowManager.LayoutParams layoutParams;
    //endregion
    //region CONSTRUCTOR
    public CallSummaryView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes this RelativeLayout the parent of the inflated content, so
        // findViewById below searches it directly.
        inflater.inflate(R.layout.call_summary_view_2, this, true);
        mainLayout = findViewById(R.id.main_layout);
        fullNameView = (TextView) findViewById(R.id.fullname);
        phoneNumberView = (TextView) findViewById(R.id.phone_number);
        callLayout = findViewById(R.id.call_layout);
        messageLayout = findViewById(R.id.message_layout);
        missedCallLayout = findViewById(R.id.missed_call);
        existsInServerLayout = findViewById(R.id.exists_in_server_layout);
        simplerView = findViewById(R.id.simpler);
        byView = findViewById(R.id.by);
        buttonsLayout = findViewById(R.id.buttons_layout);
        dividerView = findViewById(R.id.divider);
        rateLayout = (RelativeLayout)findViewById(R.id.rate_layout);
        // Fixed listeners and icon tints are set once here; the rate prompt's listeners are set
        // later, each time showRateDialog runs.
        setUpClickListeners();
        tintIcons();
    }
    //endregion
    //region PUBLIC API
    /**
     * Dismisses the view with an animation.
     */
    public void dismiss() {
        Logger.d("CallSummaryView Dismiss");
        // isShown() is false when the view is not attached, so this is a no-op before show() or
        // after removal, and isDismissing stops a repeat call during the 150 ms fade.
        if (!isShown() || isDismissing) return;
        isDismissing = true;
        // Slides down by 100 px while fading out, the same offset show() starts from, so the exit
        // mirrors the entrance.
        int dimens = 100;
        mainLayout
                .animate()
                .translationY(dimens)
                .alpha(0.0f)
                .setDuration(150)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Cleared before removal so that a later show() can be dismissed again.
                        isDismissing = false;
                        removeWindowView();
                    }
                })
                .start();
    }

    /**
     * Dismisses the view automatically after the delay time.
     */
    public void setAutoDismissTimer(long delayInMillis) {
        // new Handler() binds to the calling thread's Looper, so the first call fixes the thread
        // the dismiss runs on.
        if (handler == null) {
            handler = new Handler();
        }
        // Only one timer can be pending: calling again replaces the earlier delay instead of
        // adding a second dismiss.
        cancelPendingDismiss();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The reason is set before dismiss() because analytics reads lastAction only when
                // the window detaches after the animation.
                setAutoDismissReason();
                dismiss();
            }
        }, delayInMillis);
    }

    /**
     * Shows the view, or only updates its content if it is already shown.
     *
     * @param callerName  fullname to be displayed.
     * @param phoneNumber phone number to be displayed.
     * @param mode        determines what UI is going to be shown.
     */
    public void show(String callerName, String phoneNumber, int mode) {
        // Without overlay permission the window cannot be added, so a notification is posted
        // instead and nothing else changes, not even the mode or the text.
        if (!PermissionUtils.hasDrawOverAppsPermissions(getContext())) {
            NotificationsLogic.getInstance().postDrawOverPermissionNotification(getContext());
            return;
        }
        // Content and visibility are updated before the isShown() check, so calling show() on a
        // visible view refreshes it in place.
        this.mode = mode;
        fullNameView.setText(callerName);
        phoneNumberView.setText(phoneNumber);
        updateViewVisibility();

        // Every show() cancels a pending auto-dismiss, including a refresh; callers must set the
        // timer again afterwards if they want one.
        cancelPendingDismiss();
        if (isShown()) {
            return;
        }
        // Start state for the entrance: transparent and 100 px low, animated to alpha 1 and offset
        // 0 over 250 ms.
        mainLayout.setAlpha(0);
        mainLayout.setTranslationY(100);
        int color = SettingsLogic.getPrimaryColor();

        mainLayout.setBackgroundColor(color);
        createLayoutParams();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context
                .WINDOW_SERVICE);

        // The view must be in the window before animating; the rate prompt is checked only on this
        // first add, not on refreshes.
        windowManager.addView(this, layoutParams);
        // updateViewVisibility has just hidden rateLayout, so the prompt appears only when
        // showRateDialog turns it back on for ended or missed calls.
        if ((mode == MODE_ENDED_CALL || mode == MODE_MISSED_CALL) && CallerIdLogic.getInstance()
                .shouldShowCallerIdRate()) {
            showRateDialog();
        }
        // mainLayout.animate() returns the same animator that dismiss() used, so setListener(null)
        // clears its listener; otherwise the old onAnimationEnd would remove the window right
        // after it appears.
        mainLayout
                .animate()
                .alpha(1.0f)
                .translationY(0)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(null)
                .start();
    }
    //endregion
    //region KEY AND TOUCH EVENTS
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Handles back only on key release and consumes it: the first press closes a visible rate
        // prompt, a later one dismisses; ACTION_DOWN still goes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (isRateLayoutVisible()) {
                hideRateLayout();
            }
            else {
                lastAction = "back_click";
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH; a DOWN beyond the measured
        // bounds is treated the same way, with the same prompt-first order as back.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE
                || (event.getAction() == MotionEvent.ACTION_DOWN && isTouchOutside(event))) {
            if (isRateLayoutVisible()) {
                hideRateLayout();
            }
            else {
                lastAction = "outside_click";
                dismiss();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
    //endregion
    //region ANALYTICS
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach happens when removeWindowView runs at the end of the exit animation, so each
        // shown instance reports once per removal.
        AnalyticsUtils.callerIdSummaryClick(getContext(), mode, lastAction);
    }
    //endregion
    //region PRIVATE API
    private void callNumber() {
        lastAction = "call";
        AnalyticsUtils.dialingEvent(getContext(), "caller_id_view_missed_call");
        // The view is dismissed before the permission check, so without phone permission it closes
        // and nothing is dialed.
        dismiss();
        if (!PermissionUtils.hasPhonePermissions(getContext())) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        // Uri.encode escapes the displayed number, e.g. "+1 555" becomes "%2B1%20555" inside the
        // tel: URI.
        intent.setData(Uri.parse("tel:" + Uri.encode(getCallerNumber())));
        // startActivity needs NEW_TASK when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            // The notification and the badge count are cleared only if the call activity started
            // without throwing.
            NotificationsLogic.getInstance().clearSimplerNotification(getContext());
            ShortcutBadger.removeCount(getContext());
        }
        catch (Exception ignored) {
        }
    }

    private void cancelPendingDismiss() {
        if (handler != null) {
            // Passing null removes every callback and message on this handler, which here is just
            // the pending auto-dismiss.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void createLayoutParams() {

        // Full width, content height, pinned to the bottom. The window takes key focus, so back
        // reaches dispatchKeyEventPreIme, and NOT_TOUCH_MODAL passes outside touches on to other
        // windows.
        // SHOW_WHEN_LOCKED and TURN_SCREEN_ON let the view appear over the lock screen and wake
        // the display. KEEP_SCREEN_ON holds the display on while the view is attached.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                getViewLayoutParamType(),
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSLUCENT);
        // Anchors the window at the bottom of the screen.
        layoutParams.gravity = Gravity.BOTTOM;
    }

    @NonNull
    private String getCallerName() {
        // Returns "" rather than null, so callers can concatenate or measure the result directly.
        return fullNameView == null ? "" : fullNameView.getText().toString();
    }

    @NonNull
    private String getCallerNumber() {
        return phoneNumberView == null ? "" : phoneNumberView.getText().toString();
    }

    private int getViewLayoutParamType() {
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    private void hideRateLayout() {
        // The view becomes GONE only when the fade ends, so isRateLayoutVisible stays true during
        // it; a second back press in that window runs this again and logs another cancel.
        rateLayout.animate()
                .alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        rateLayout.setVisibility(GONE);
                    }
                }).start();
        // Logged on each call, whether it comes from back, an outside touch or the prompt's close
        // button.
        AnalyticsUtils.loveDialogClick(getContext(), "cancel", "identify_caller_id");
    }

    private boolean isRateLayoutVisible() {
       return rateLayout != null && rateLayout.getVisibility() == View.VISIBLE;
    }



    private boolean isTouchOutside(MotionEvent event) {
        // Coordinates are relative to this view; with a measured width of 1080, x = 1100 or x = -5
        // counts as outside.
        return event.getX() < 0 ||
                event.getY() < 0 ||
                event.getX() > getMeasuredWidth() ||
                event.getY() > getMeasuredHeight();
    }

    private void openCallerIdTapToReveal() {
        lastAction = "turn_on_caller_id";
        // Dismisses first, then launches the activity; a failed launch is ignored and the view is
        // already closing.
        dismiss();
        Intent intent = new Intent(getContext(), ContactsAppActivity.class);
        intent.putExtra("contains_simpler_notif_click", true);
        intent.setAction("caller_id_tap_to_reveal");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        }
        catch (Exception ignored) {
        }
    }

    private void openCallLog() {
        lastAction = "open_call_log";
        dismiss();
        Intent intent = new Intent(getContext(), MissedCallsNotificationClickReceiver.class);
        intent.putExtra(MissedCallsNotificationClickReceiver.ARG_POST_TIME, System
                .currentTimeMillis());
        intent.setAction(MissedCallsNotificationClickReceiver.ACTION_OPEN_CALL_LOG_HISTORY);
        try {
            // Request code 17 with FLAG_UPDATE_CURRENT means the current post time replaces the
            // extras of any matching PendingIntent before the broadcast is sent.
            PendingIntent
                    .getBroadcast(getContext(), 17,
                            intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    .send();
        }
        catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private void removeWindowView() {
        // removeView throws for a view the WindowManager does not hold, and this guard skips that
        // case.
        if (!isShown()) {
            return;
        }
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context
                .WINDOW_SERVICE);
        windowManager.removeView(this);
    }

    private void saveContact() {
        lastAction = "save_number";
        dismiss();
        // Opens the contact editor with the displayed name and number prefilled; if no app handles
        // the insert, only a stack trace is printed.
        Intent intent =
                new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, getCallerNumber());
        intent.putExtra(ContactsContract.Intents.Insert.NAME, getCallerName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        try {
            getContext().startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void sendSms() {
        lastAction = "sms";
        dismiss();
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with an sms: URI opens a messaging app addressed to the displayed number.
        intent.setData(Uri.parse("sms:" + Uri.encode(getCallerNumber())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        }
        catch (Exception ignore) {
        }
    }

    private void setAutoDismissReason() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // isInteractive() is true while the screen is on, giving labels such as
        // "auto_dismiss_screen_off".
        boolean isScreenOn = pm.isInteractive();
        lastAction = "auto_dismiss_" + (isScreenOn ? "screen_on" : "screen_off");
    }

    private void setUpClickListeners() {
        findViewById(R.id.incoming_call_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openCallLog();
            }
        });

        findViewById(R.id.close_image_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lastAction = "close_click";
                dismiss();
            }
        });
        findViewById(R.id.save_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContact();
            }
        });
        findViewById(R.id.call_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callNumber();
            }
        });
        findViewById(R.id.message_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });

        OnClickListener turnOnCallerIdClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                openCallerIdTapToReveal();
            }
        };
        // The exists-in-server banner and the caller-id button share one listener, so both lead to
        // openCallerIdTapToReveal.
        findViewById(R.id.exists_in_server_layout).setOnClickListener(turnOnCallerIdClickListener);
        findViewById(R.id.caller_id_button).setOnClickListener(turnOnCallerIdClickListener);
    }

    /**
     * SRC_IN keeps each icon's shape but paints it solid white.
     */
    private void tintIcons() {
        ((ImageView) findViewById(R.id.call_image)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.message_image)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.save_image)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    private void updateViewVisibility() {
        // Every section is reset to the base state first, so changing mode on a shown view leaves
        // nothing behind from the previous mode.
        rateLayout.setVisibility(GONE);
        existsInServerLayout.setVisibility(GONE);
        missedCallLayout.setVisibility(GONE);
        simplerView.setVisibility(VISIBLE);
        byView.setVisibility(VISIBLE);
        buttonsLayout.setVisibility(VISIBLE);
        dividerView.setVisibility(VISIBLE);
        callLayout.setVisibility(VISIBLE);
        messageLayout.setVisibility(VISIBLE);
        switch (mode) {
            // Ended call hides call and message; missed call adds the missed banner;
            // exists-in-server shows only its banner and hides the branding, buttons and divider.
            case MODE_ENDED_CALL: {
                callLayout.setVisibility(GONE);
                messageLayout.setVisibility(GONE);
                break;
            }
            case MODE_MISSED_CALL: {
                missedCallLayout.setVisibility(VISIBLE);
                break;
            }
            case MODE_EXISTS_IN_SEVER: {
                existsInServerLayout.setVisibility(VISIBLE);
                simplerView.setVisibility(GONE);
                byView.setVisibility(GONE);
                buttonsLayout.setVisibility(GONE);
                dividerView.setVisibility(GONE);
                break;
            }
        }
    }

    private void showRateDialog() {
        String textToDisplay = String.format(getContext()
                .getString(R.string.Simpler_just_identified_s_for_you),
                PackageLogic.getInstance().getAppName(getContext()), getCallerName());
        textToDisplay += " " + getContext().getString(R.string.does_it_worth_5_stars);
        // Bolds the first match of the caller name; with an empty name, start and end are both 0,
        // so the boldEnd > boldStart check adds no span.
        int boldStart = textToDisplay.indexOf(getCallerName());
        int boldEnd = boldStart + getCallerName().length();
        SpannableString spannableString = new SpannableString(textToDisplay);
        if (boldEnd > boldStart) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldEnd, Spanned
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) findViewById(R.id.rate_textView)).setText(spannableString, TextView
                .BufferType.SPANNABLE);
        rateLayout.setAlpha(1);
        rateLayout.setVisibility(View.VISIBLE);
        // These listeners are replaced on each call, so only the latest pair is active.
        findViewById(R.id.close_rate_imageView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRateLayout();
            }
        });
        findViewById(R.id.rate_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rate button does not set lastAction, so analytics on detach gets whatever
                // label was set before.
                SettingsLogic.getInstance().openAppInGooglePlay(getContext(), getContext().getPackageName());
                dismiss();
                AnalyticsUtils.loveDialogClick(getContext(), "rate", "identify_caller_id");
                RateLogic.getInstance().stopShowingRateDialogs();
            }
        });

    }
    //endregion
}
