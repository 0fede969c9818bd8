/*
 * Decides when to show an app rating dialog and a separate love dialog, and keeps its counters in
 * preferences through FilesUtils. increaseUserActions raises the stored action count up to a
 * remote trigger. checkShowRateDialog shows the face dialog only when the count equals that
 * trigger, then moves the count one past it so the dialog is not shown twice. What the user does
 * in a dialog either sets the count back to zero so the cycle can repeat, or raises it to twice
 * the trigger, which stops both counting and showing until resetUserActionCount zeroes it.
 */
package com.milavio.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.milavio.ui.views.AppRateDialogView;
import com.milavio.ui.views.LoveViewDialog;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.SupportUtils;

import zendesk.configurations.Configuration;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;

public class RateLogic extends BaseLogic {

    private static RateLogic instance;
    /**
     * Sets the blocked state: trigger times two is above the trigger, so increaseUserActions no
     * longer raises the count and checkShowRateDialog never matches it.
     */
    private final int triggerMultiplier = 2;
    /**
     * In-memory copy of the remote trigger; it stays 0 until a positive value is read, and a new
     * instance created after killLogic reads it again.
     */
    private int cachedTrigger = 0;

    private RateLogic() {}

    public static RateLogic getInstance() {
        if (instance == null) {
            instance = new RateLogic();
        }
        return instance;
    }

    private int getRateDialogTrigger() {
        // A zero or negative remote value is not cached, so it is read again on every call; the
        // double is truncated, so 5.9 gives 5.
        if (cachedTrigger <= 0) {
            cachedTrigger = (int) RemoteConfigLogic.getInstance().getRateDialogUserActionsTrigger();
        }
        return cachedTrigger;
    }

    private int getPopupCount() {
        return FilesUtils.getIntFromPreferences("poped_up_counter", 0);
    }

    private int getRateViewMode() {
        return FilesUtils.getIntFromPreferences("rate_view_mode", 0);
    }

    private int getUserActionCount() {
        return FilesUtils.getIntFromPreferences("users_actions", 0);
    }

    private int getLoveDialogPopupCount() {
        return FilesUtils.getIntFromPreferences("love_dialog_poped_up_counter ", 0);
    }

    private void setUserActionsToTwiceTrigger() {
        setUserActionCount(getRateDialogTrigger() * triggerMultiplier);
    }

    private void resetUserActionsIfBelowTrigger() {
        // don't reset the count once it was raised to double the trigger
        // (negative image, never show or rate click)
        if(getUserActionCount() < getRateDialogTrigger() * triggerMultiplier){
            // Example with trigger 5: after a showing the count is 6, so it drops to 0 and five
            // more actions bring the dialog back, while a count of 10 is kept.
            setUserActionCount(0);
        }
    }

    private void setPopupCount(int popupCount) {
        FilesUtils.saveToPreferences("poped_up_counter", popupCount);
    }

    private void setRateViewMode(int rateViewMode) {
        FilesUtils.saveToPreferences("rate_view_mode", rateViewMode);
    }

    private void setUserActionCount(int userActionCount) {
        FilesUtils.saveToPreferences("users_actions", userActionCount);
    }

    private void setLoveDialogPopupCount(int loveDialogCount) {
        FilesUtils.saveToPreferences("love_dialog_poped_up_counter ", loveDialogCount);
    }

    /**
     * The rate paths store 1000 as the count, which blocks the love dialog whenever the remote
     * limit is 1000 or lower.
     */
    public boolean canShowLoveDialog() {
        int maxPopupCount = (int) RemoteConfigLogic.getInstance().getLoveDialogShowLimit();
        return getLoveDialogPopupCount() < maxPopupCount;
    }

    public void checkShowRateDialog(Activity context) {
        int userActionCount = getUserActionCount();
        // Exact equality keeps the dialog from repeating: after the increment the count is trigger
        // + 1 and stays there until a reset. A null activity shows nothing and leaves the count at
        // the trigger.
        if (userActionCount == getRateDialogTrigger() && context != null) {
            showFaceDialog(context);
            setUserActionCount(++userActionCount);
        }
    }

    public void increaseUserActions() {
        int userActionCount = getUserActionCount();
        // Counting stops at the trigger, so a count already above it (trigger + 1 or twice the
        // trigger) is never changed here.
        if (userActionCount < getRateDialogTrigger()) {
            setUserActionCount(++userActionCount);
        }
    }

    @Override
    public void killLogic() {
        instance = null;
    }

    /**
     * Zeroes all three counters so both dialogs can appear again; the stored rate view mode is
     * kept.
     */
    public void resetUserActionCount() {
        setPopupCount(0);
        setUserActionCount(0);
        setLoveDialogPopupCount(0);
    }

    public void saveValuesOnLoveDialogAppear() {
        setLoveDialogPopupCount(getLoveDialogPopupCount() + 1);
        resetUserActionsIfBelowTrigger();
    }

    /**
     * Builds and shows the face dialog; any exception is printed and swallowed, and in that case
     * the popup count is not raised.
     */
    public void showFaceDialog(final Context context) {
        try {
            int popupCount = getPopupCount();
            // Most callbacks close the dialog through the alertDialog field, so setDialog has to
            // fill it before the dialog is shown.
            final AppRateDialogView.OnRateDialogClickListener listener = new AppRateDialogView.OnRateDialogClickListener() {

                private AlertDialog alertDialog;

                @Override
                public void onCancelClick() {
                    alertDialog.cancel();
                }

                @Override
                public void onDismissed() {
                    alertDialog.dismiss();
                }

                @Override
                public void onNegativeImageClick() {
                    // The negative image blocks further rate dialogs but leaves this one open.
                    setUserActionsToTwiceTrigger();
                }

                @Override
                public void onNeverShowClick() {
                    setUserActionsToTwiceTrigger();
                    alertDialog.dismiss();
                }

                @Override
                public void onPositiveImageClick() {
                    // Mode 1 is stored for later showings and also turns off the cancel analytics
                    // event.
                    setRateViewMode(1);
                }

                @Override
                public void onRateClick() {
                    SettingsLogic.getInstance().openAppInGooglePlay(context, context.getPackageName());
                    setUserActionsToTwiceTrigger();
                    // Also blocks the love dialog, as stopShowingRateDialogs does.
                    setLoveDialogPopupCount(1000);
                    alertDialog.dismiss();
                }

                @Override
                public void onSendFeedbackClick() {
                    if (context != null) {
                        Configuration config = RequestActivity.builder()
                                .withTags(SupportUtils.getZendeskTags(context)).config();
                        HelpCenterActivity.builder().show(context, config);
                    }
                    alertDialog.dismiss();
                }

                @Override
                public void setDialog(AlertDialog dialog) {
                    alertDialog = dialog;
                }
            };
            final String appName = PackageLogic.getInstance().getAppName(context);
            // The never-show option appears from the third showing on, because the count is read
            // here and raised only at the end.
            boolean showNeverShow = popupCount >= 2;
            int rateViewMode = getRateViewMode();
            AppRateDialogView appRate = new AppRateDialogView(context, appName, showNeverShow,
                    rateViewMode, listener);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(appRate);
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Must run before show, or the callbacks that close the dialog would have no dialog to
            // act on.
            listener.setDialog(alertDialog);
            // Cancelling, from the back key or from onCancelClick, runs the listener below;
            // touches outside the dialog do not cancel it.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    resetUserActionsIfBelowTrigger();
                    if (getRateViewMode() == 0) {
                        AnalyticsUtils.faceDialogClick(context, "cancel");
                    }
                }
            });

            // show it
            alertDialog.show();
            // Raised only after show returns, so a failed show is not counted.
            setPopupCount(popupCount+1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the context or title is null; otherwise shows a dialog that cannot be
     * cancelled, so only its two buttons close it, and counts the showing.
     */
    public void showLoveDialog(final Context context, String title, final String source) {
        if (context == null || title == null) {
            return;
        }
        // Setup the AlertDialog
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        LoveViewDialog.OnLoveViewDialogClick onLoveViewDialogClickListener = new LoveViewDialog.OnLoveViewDialogClick() {
            @Override
            public void onPositiveButtonClick() {
                SettingsLogic.getInstance().openAppInGooglePlay(context, context.getPackageName());
                dialog.dismiss();
                stopShowingRateDialogs();
                AnalyticsUtils.loveDialogClick(context, "rate", source);
            }

            @Override
            public void onNegativeButtonClick() {
                dialog.dismiss();
                AnalyticsUtils.loveDialogClick(context, "cancel", source);
            }
        };
        LoveViewDialog loveViewDialog = new LoveViewDialog(context, title, onLoveViewDialogClickListener);
        dialog.setView(loveViewDialog);

        // transparent window background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Show the AlertDialog
        dialog.setCancelable(false);
        dialog.show();

        // Counts the showing and restarts the action count unless it is already at twice the
        // trigger, so the rate dialog can still follow later.
        saveValuesOnLoveDialogAppear();
    }

    /**
     * Blocks both dialogs until resetUserActionCount runs.
     */
    public void stopShowingRateDialogs() {
        setLoveDialogPopupCount(1000);
        setUserActionsToTwiceTrigger();
    }
}
