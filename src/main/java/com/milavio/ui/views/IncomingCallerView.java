/*
 * Shows a caller card with a name and number as an overlay window above other apps, including over
 * the lock screen. show checks the draw-over permission, fills in the text and background, then
 * adds this view to the WindowManager and slides it in; dismiss slides it out and removes it from
 * the window. The user can drag the card vertically, and its y offset is saved to preferences on
 * release and read back each time the window is added. The dismissing flag ties dismiss and show
 * together, so a show during the exit animation reverses it instead of adding a second window.
 */
package com.milavio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.logic.NotificationsLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;

public class IncomingCallerView extends RelativeLayout {

    /**
     * Window y and raw finger y, both captured on ACTION_DOWN so each ACTION_MOVE measures the
     * drag from the start of the gesture.
     */
    private int initialWindowY;
    private int touchStartY;
    private Handler handler;
    private View mainLayout;
    private TextView fullNameView;
    private TextView phoneNumberView;
    /**
     * Set in show just before the view is added; onTouchEvent uses it to move the window.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * True from the start of the exit animation until its end listener runs, or until show
     * reverses the animation.
     */
    private boolean dismissing;

    public IncomingCallerView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.incoming_call_view_layout, this, true);

        mainLayout = findViewById(R.id.main_layout);
        fullNameView = (TextView) findViewById(R.id.fullname);
        phoneNumberView = (TextView) findViewById(R.id.phone_number);

        findViewById(R.id.close_image_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * handler stays null until the first autoDismiss, so before then there is nothing to cancel.
     */
    private void cancelAutoDismiss() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Full width with content height; NOT_FOCUSABLE keeps key input with the app underneath, and
     * the other flags wake the screen, keep it on and show the card over the lock screen.
     */
    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getViewLayoutParamType(),
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Restores the last dragged position, or the default gravity position (0) if nothing was
        // saved.
        layoutParams.y = FilesUtils.getIntFromPreferences("y_position", 0);
    }

    private void removeFromWindow() {
        // isShown is false once the view is detached, so a second removal does not reach
        // removeView.
        if (!isShown()) {
            return;
        }
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(this);
    }

    private int getViewLayoutParamType() {
        // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    /**
     * Only the latest delay counts, because earlier callbacks are removed first. For example,
     * autoDismiss(5000) followed one second later by autoDismiss(2000) closes the card three
     * seconds after the first call. The Handler binds to the looper of the thread that makes the
     * first call.
     */
    public void autoDismiss(long delayMs) {

        if (handler == null) {
            handler = new Handler();
        }

        cancelAutoDismiss();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delayMs);
    }

    /**
     * A repeated close tap or a timer that fires during the exit animation does nothing. The card
     * moves 100 px right and fades over 150 ms, and only then is it removed from the window.
     */
    public void dismiss() {
        if (!isShown() || dismissing) {
            return;
        }

        dismissing = true;

        mainLayout.animate().translationX(100).alpha(0f).setDuration(150).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                dismissing = false;
                removeFromWindow();
            }
        }).start();
    }

    /**
     * Raw screen coordinates are used because the window itself moves under the finger. For
     * example, with a window y of 200 and a touch at 500, a move to 560 sets y to 260. Errors are
     * printed and the event falls through to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {

            int Y = (int) event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = Y;
                    initialWindowY = layoutParams.y;
                    return true;
                case MotionEvent.ACTION_UP:
                    FilesUtils.saveToPreferences("y_position", layoutParams.y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int yDiff = Y - touchStartY;
                    layoutParams.y = initialWindowY + yDiff;
                    windowManager.updateViewLayout(IncomingCallerView.this, layoutParams);
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onTouchEvent(event);
    }

    public void show(String fullName, String phoneNumber, boolean isSpamCall) {

        // Without the permission the view is left untouched and a notification asks the user to
        // grant it.
        if (!PermissionUtils.hasDrawOverAppsPermissions(getContext())) {
            Logger.e("no draw over apps permission");
            NotificationsLogic.getInstance().postDrawOverPermissionNotification(getContext());
            return;
        }

        fullNameView.setText(fullName);
        phoneNumberView.setText(phoneNumber);

        if (isSpamCall) {
            mainLayout.setBackgroundResource(R.color.spam_call_background);
        } else {
            mainLayout.setBackgroundColor(SettingsLogic.getPrimaryColor());
        }

        // Stops an earlier timer from closing the card that has just been refreshed.
        cancelAutoDismiss();

        // If already attached, only the text and background are refreshed, and a running exit
        // animation is reversed. WindowManager rejects adding a view that is already added.
        if (isShown()) {
            if (dismissing) {
                // The listener is cleared before cancel because cancelling still triggers
                // onAnimationEnd, which would otherwise remove the window.
                mainLayout.animate().setListener(null).cancel();
                dismissing = false;
                mainLayout.animate().alpha(1f).translationX(0f).setDuration(250).setInterpolator(new DecelerateInterpolator()).start();
            }
            return;
        }

        // Sets the start state before adding the view so that its first frame is already hidden
        // and offset.
        mainLayout.setAlpha(0f);
        mainLayout.setTranslationX(100);

        initLayoutParams();

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(this, layoutParams);

        // The view's animator keeps its last listener, so the dismiss listener must be cleared or
        // it would remove the window when the fade-in ends.
        mainLayout.animate().alpha(1f).translationX(0f).setDuration(250).setInterpolator(new DecelerateInterpolator()).setListener(null).start();

        // Recorded only when the view is newly added, not when an attached card is refreshed.
        AnalyticsUtils.callerIdAppeared(getContext());
    }
}
