/*
 * Runs a one-tap contacts backup screen: tapping the round icon checks for a login token (opening
 * a login sheet otherwise), then for contacts and connectivity, and then runs BackupAndUploadTask.
 * The task backs up contacts through BackupLogic on a worker thread, relays progress Bundles to
 * the header switcher, progress bar and labels, waits a second, and uploads. On success it opens
 * BackupsActivity with the summary metadata; on failure it restores the idle layout. backupRunning
 * stops onResume from resetting the UI mid-run. backupCompleted and loveDialogText, the latter fed
 * by an EventBus event, decide on the next resume whether the love dialog or the rate check is
 * shown. initViews must run before setViewsInitialValues and setThemeValues because both use the
 * fields it fills.
 */
package com.milavio.ui.fragments.backup;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.events.ShowLoveDialogEvent;
import com.milavio.interfaces.OnBackupActivityInteractionListener;
import com.milavio.interfaces.OnMainActivityInteractionListener;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.BackupsActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.ConnectionUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnClickListener itself, so the icon and the restore row share onClick and are told
 * apart by view id.
 */
public class BackupFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Only one of these two listeners is set, depending on which interface the host activity
     * implements; every use null-checks it.
     */
    private OnMainActivityInteractionListener mainActivityListener;
    private OnBackupActivityInteractionListener backupActivityListener;

    private RelativeLayout restoreButton;
    private TextSwitcher backupNowTextSwitcher;
    private LinearLayout progressLayout;
    private ImageView imageView;
    private TextView subtitleTextView;
    private TextView progressTextView;
    private TextView contactNameTextView;
    private LinearProgressIndicator progressBar;
    private LinearLayout restoreLayout;

    /**
     * True from onPreExecute until onPostExecute ends; while true, onResume leaves the progress
     * layout as it is.
     */
    private boolean backupRunning;
    /**
     * Set only after a successful upload and cleared at the end of each onResume, so it affects
     * just the first resume after that backup.
     */
    private boolean backupCompleted;
    /**
     * Text from the latest ShowLoveDialogEvent; it is cleared once the love dialog has been shown,
     * so each text is shown at most once.
     */
    private String loveDialogText;
    private View socialUserView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host implements both interfaces, the first branch wins and backupActivityListener
        // stays null.
        if (context instanceof OnMainActivityInteractionListener) {
            try {
                mainActivityListener = (OnMainActivityInteractionListener) context;

            } catch (ClassCastException e) {
                Logger.e(context.getClass().getSimpleName() + " must implement OnMainActivityInteractionListener");
                e.printStackTrace();
            }
        } else if (context instanceof OnBackupActivityInteractionListener) {
            try {
                backupActivityListener = (OnBackupActivityInteractionListener) context;

            } catch (ClassCastException e) {
                Logger.e(context.getClass().getSimpleName() + " must implement OnBackupActivityInteractionListener");
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {

        imageView = view.findViewById(R.id.image_view);
        restoreButton = view.findViewById(R.id.restore_button);
        restoreLayout = view.findViewById(R.id.restore_layout);
        imageView.setOnClickListener(this);

        subtitleTextView = view.findViewById(R.id.subtitle);
        contactNameTextView = view.findViewById(R.id.contact_name_text_view);
        progressTextView = view.findViewById(R.id.progress_text_view);
        backupNowTextSwitcher = view.findViewById(R.id.backup_now_text_view);
        progressBar = view.findViewById(R.id.progress_bar);
        progressLayout = view.findViewById(R.id.progress_layout);
        ImageView arrowIcon = view.findViewById(R.id.arrow_icon);
        ImageView restoreIcon = view.findViewById(R.id.restore_icon);

        ImageView buttonBackground = view.findViewById(R.id.button_background);
        // Shows the pressed-state background while a finger is down and hides it on release or
        // cancel.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        buttonBackground.setVisibility(View.VISIBLE);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        buttonBackground.setVisibility(View.GONE);
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the click still reaches onClick
                // and starts the backup.
                return false;
            }
        });

        restoreButton.setOnClickListener(this);

        // Set colors
        final int primaryColor = SettingsLogic.getPrimaryColor();
        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        // Every view the switcher creates starts as centred 20sp primary-colour "Backup now" text,
        // so both of its internal TextViews match before any setText.
        backupNowTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView myText = new TextView(getActivity());
                myText.setGravity(Gravity.CENTER);
                myText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                myText.setTextColor(primaryColor);
                myText.setText(getString(R.string.Backup_now));
                return myText;
            }
        });
        backupNowTextSwitcher.clearAnimation();
        // New text slides in from the left while the old text slides out to the right.
        final Animation in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        final Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
        backupNowTextSwitcher.setInAnimation(in);
        backupNowTextSwitcher.setOutAnimation(out);

        imageView.setColorFilter(primaryColor, mode);
        restoreIcon.setColorFilter(primaryColor, mode);
        progressBar.setIndicatorColor(SettingsLogic.getPrimaryColor());
        // Track alpha 80 of 255 makes the track about 31% opaque in the primary colour.
        progressBar.setTrackColor(ColorUtils.setAlphaComponent(SettingsLogic.getPrimaryColor(), 80));
        buttonBackground.setColorFilter(getResources().getColor(ThemeUtils.getBigButtonPressedBackground()), mode);
        arrowIcon.setColorFilter(getResources().getColor(ThemeUtils.getSubtitleExtraColor()), mode);
    }

    /**
     * Reads fields assigned in initViews, so it must run after it; onViewCreated keeps that order.
     */
    @Override
    protected void setThemeValues(View view) {
        // Screen background
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());

        TextView restoreBackupTitle = view.findViewById(R.id.restore_layout_title_textView);

        int titleColor = getResources().getColor(ThemeUtils.getTitleColor());
        int subtitleColor = getResources().getColor(ThemeUtils.getSubtitleColor());

        subtitleTextView.setTextColor(subtitleColor);
        progressTextView.setTextColor(subtitleColor);
        contactNameTextView.setTextColor(titleColor);
        restoreBackupTitle.setTextColor(titleColor);

        int dividerRes = ThemeUtils.getDividerColor();
        view.findViewById(R.id.top_divider).setBackgroundResource(dividerRes);
        view.findViewById(R.id.bottom_divider).setBackgroundResource(dividerRes);
        view.findViewById(R.id.middle_divider).setBackgroundResource(dividerRes);
        progressBar.setIndicatorColor(SettingsLogic.getPrimaryColor());
        progressBar.setTrackColor(ColorUtils.setAlphaComponent(SettingsLogic.getPrimaryColor(), 80));
        restoreButton.setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_fragment_backup, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: the views must be bound first, then reset to the idle state, then
        // tinted for the theme.
        initViews(view);
        setViewsInitialValues();
        setHasOptionsMenu(false);
        setThemeValues(view);
    }

    public void setViewsInitialValues() {

        // Compares the shown header with "Backup now" and only switches when they differ, so an
        // idle screen gets no needless slide animation.
        final String subtitle = ((TextView) backupNowTextSwitcher.getCurrentView()).getText().toString();
        final String backupNowText = getString(R.string.Backup_now);
        if (!backupNowText.equals(subtitle)) {
            backupNowTextSwitcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backupNowTextSwitcher.setText(backupNowText);
                }
            }, 50);
        }

        // restoreLayout is hidden only after crossFade has run for a backup, so this block undoes
        // that swap and leaves an already idle layout untouched.
        if (restoreLayout.getVisibility() != View.VISIBLE) {
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setAlpha(1.0f);
            progressLayout.setVisibility(View.GONE);
            restoreLayout.setAlpha(1.0f);
            restoreLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backupRunning = false;
        backupCompleted = false;
        // Paired with the unregister in onDestroy, so events arrive during the whole fragment
        // lifetime, even while its view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A one-shot preference flag: the menu is rebuilt once and the flag cleared, so later
        // resumes skip this.
        if (FilesUtils.getBooleanFromPreferences("recreate_option_menu", false)) {
            getActivity().invalidateOptionsMenu();
            FilesUtils.saveToPreferences("recreate_option_menu", false);
        }

        // Reset UI
        if (!backupRunning) {
            // Skipped while the task runs, so returning mid-backup keeps the progress view instead
            // of flipping back to idle.
            setViewsInitialValues();
        }
        // checkRateDialog must read backupCompleted before the next line clears it; that is what
        // makes the love dialog appear on return from the summary screen.
        checkRateDialog();
        backupCompleted = false;

        if (socialUserView != null) {
            socialUserView.setVisibility(UserManager.Companion.getInstance().isSocialUser() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowLoveDialogEvent(ShowLoveDialogEvent event) {
        // Delivered on the main thread; the text is only stored here and shown later by
        // checkRateDialog.
        loveDialogText = event.text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            if (mainActivityListener != null) {
                mainActivityListener.openSettingsActivity();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the login sheet from requestBackup; after a successful login, the backup
        // is requested again, and that call may open the sheet once more if still no token exists.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                requestBackup();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_view: {
                requestBackup();
                break;
            }
            case R.id.restore_button: {
                openBackupsActivity();
                break;
            }
            default: {
                break;
            }
        }
    }

    private void requestBackup() {
        // With a token, the backup starts at once; otherwise the login sheet opens and
        // onActivityResult continues the flow.
        if (UserManager.Companion.getInstance().hasToken()) {
            startBackup();
        } else {
            Intent intent = new Intent(getContext(), LoginBottomSheetActivity.class);
            intent.putExtra("extra_subtitle_text_res_id", R.string.Please_login_to_upload_your_backup);
            intent.putExtra("extra_came_from", "warning_label_backup_summary_fragment_click_on_label");
            startActivityForResult(intent, 100);
        }
    }

    private void openBackupsActivity() {
        Intent backupsActivityIntent = new Intent(getActivity(), BackupsActivity.class);
        // false opens the backups list instead of the post-backup summary.
        backupsActivityIntent.putExtra("backup_activity_show_summary", false);
        getActivity().startActivity(backupsActivityIntent);
        getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);

        RateLogic.getInstance().increaseUserActions();
    }

    private void checkRateDialog() {
        RateLogic rateLogic = RateLogic.getInstance();
        // The love dialog needs both a finished backup and pending text; in every other case the
        // regular rate check runs instead.
        if (backupCompleted && loveDialogText != null) {
            showLoveDialogDelayed();
        } else {
            rateLogic.checkShowRateDialog(getActivity());
        }
    }

    private void showLoveDialogDelayed() {
        // Handler() binds to the calling thread's looper, which here is the main thread, so the
        // dialog shows 500 ms later on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RateLogic.getInstance().showLoveDialog(getContext(), loveDialogText, "backup");
                loveDialogText = null;
            }
        }, 500);
    }

    private void startBackup() {
        // Analytics are logged before the checks, so aborted attempts and each Retry are counted
        // too.
        AnalyticsUtils.fullBackupClick(getContext());
        AnalyticsUtils.onToolTriggered(getContext(), "backup");
        ContactsLogic contactsLogic = ContactsLogic.getInstance();
        // With no contacts, only a toast is shown and no task starts.
        if (!contactsLogic.hasContacts(getContext())) {
            Toast.makeText(getContext(), R.string.No_contacts_found, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ConnectionUtils.INSTANCE.isConnectedToInternet(requireContext())) {
            new BackupAndUploadTask().execute();
            RateLogic.getInstance().increaseUserActions();
        } else {
            // Retry calls startBackup again, repeating the analytics, contacts and connection
            // checks.
            Snackbar.make(requireView(), "No internet connection", Snackbar.LENGTH_SHORT).setActionTextColor(SettingsLogic.getPrimaryColor()).setAction("Retry", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRetryClicked(view);
                }
            }).show();
        }
    }

    private void onRetryClicked(View view) {
        startBackup();
    }


    /**
     * The BackupAndUploadTask backs up all user contacts and then uploads the backup.
     * It also reports the task progress to the UI.
     */
    private class BackupAndUploadTask extends AsyncTask<Void, Bundle, BackupMetaData> {

        /**
         * Turns the icon from 360 to 0 degrees, one turn each 1200 ms, without end until
         * onPostExecute sets the repeat count to 0.
         */
        private ObjectAnimator rotationAnimator;
        private Context appContext;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set before any work so that an onResume during the run does not reset the UI.
            backupRunning = true;
            // Rotate the upload button
            rotationAnimator = ObjectAnimator.ofFloat(imageView,
                    "rotation", 360f, 0f);
            rotationAnimator.setDuration(1200);
            rotationAnimator.setInterpolator(new LinearInterpolator());
            rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotationAnimator.start();

            // Clears any earlier stop request so it cannot cancel this new run.
            BackupLogic.getInstance().setStopBackup(false);

            // Kept for the worker thread, which may outlive this fragment's attachment.
            appContext = requireContext().getApplicationContext();

            UiUtils.keepScreenOn(getActivity(), true);

            if (mainActivityListener != null) {
                mainActivityListener.enableUserTouch(false);
            }

            if (backupActivityListener != null) {
                backupActivityListener.onBackupProcessStatusChange(true);
            }

            // Blocks a second tap from starting a parallel task while this one runs.
            imageView.setClickable(false);

            // update UI
            backupNowTextSwitcher.setText(getString(R.string.Preparing_Backup));
            fadeOutSubtitle();
            progressBar.setMax(100);
            progressBar.setProgress(0);
            contactNameTextView.setText("");
            progressTextView.setText("");
            // Shows the progress block and hides the restore row; setViewsInitialValues later
            // reverses this.
            crossFade(progressLayout, restoreLayout);
        }


        @Override
        protected BackupMetaData doInBackground(Void... params) {

            // BackupLogic calls this on the worker thread; publishProgress hands each Bundle to
            // onProgressUpdate on the main thread.
            OnProgressListener progressListener = new OnProgressListener() {
                @Override
                public void onProgress(Bundle contactData) {
                    publishProgress(contactData);
                }
            };

            // Backup all contacts
            BackupMetaData backupMetaData = BackupLogic.getInstance().backupAllContacts(appContext, 0, progressListener);

            // Upload backup file
            Bundle loadingBarData = new Bundle();
            // This Bundle carries only the upload flag, so onProgressUpdate takes its early-return
            // branch and never reads the contact keys.
            loadingBarData.putBoolean("progrees_bar_is_upload", true);
            publishProgress(loadingBarData);

            try {
                // Wait one second before uploading
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the upload call can still see the interruption.
                Thread.currentThread().interrupt();
            }

            // Metadata is returned only when the upload succeeds; null tells onPostExecute to
            // restore the idle layout instead of opening the summary.
            boolean isUploaded = BackupLogic.getInstance().uploadBackup(appContext, backupMetaData, null, false);
            if (isUploaded) {
                return backupMetaData;
            }
            return null;
        }

        /**
         * Update the UI with the progress change
         *
         * @param progress The task progress to use in order to update the UI
         */
        @Override
        protected void onProgressUpdate(Bundle... progress) {
            super.onProgressUpdate(progress);

            // Missing keys fall back to 0, null or false, which is how the upload-only Bundle is
            // told apart.
            Bundle data = progress[0];
            int precentageProgress = data.getInt("progress_bar_value");
            int contactCount = data.getInt("completed_process_value");
            int totalContactsCount = data.getInt("total_process_value");
            String currentContactName = data.getString("current_contact_name");
            boolean isFirstProgressUpdate = data.getBoolean("first_progress_update");
            boolean progreesBarIsUpload = data.getBoolean("progrees_bar_is_upload", false);

            // For the upload step, the bar switches to indeterminate and both text labels are
            // cleared, since no per-contact progress exists.
            if (progreesBarIsUpload) {
                backupNowTextSwitcher.setText(getString(R.string.Uploading));
                contactNameTextView.setText(null);
                progressTextView.setText(null);
                progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);

                return;
            }

            progressBar.setIndeterminate(false);


            contactNameTextView.setText(currentContactName);
            // The format takes the completed count first, then the total; for example 3 and 120
            // for the third of 120 contacts.
            String progresStr = String.format(getString(R.string.Backup_contact_s_of_s), contactCount, totalContactsCount);
            progressTextView.setText(progresStr);

            // Backing up
            if (isFirstProgressUpdate) {
                backupNowTextSwitcher.setText(getString(R.string.Backing_up_));
            }
            // Update progress bar value
            progressBar.setProgress(precentageProgress);
        }

        @Override
        protected void onPostExecute(BackupMetaData result) {
            super.onPostExecute(result);

            //release the screen from the "keepScreenOn" mode
            UiUtils.keepScreenOn(getActivity(), false);

            // Re-enable user's touch actions
            if (mainActivityListener != null) {
                mainActivityListener.enableUserTouch(true);
                mainActivityListener.dismissStopBackupDialog();
            }

            if (backupActivityListener != null) {
                backupActivityListener.onBackupProcessStatusChange(false);
            }

            imageView.setClickable(true);

            // Start backups activity with the backup summary
            if (result != null) {
                // Lets the next onResume, when the user returns from the summary, show the love
                // dialog if text has arrived.
                backupCompleted = true;
                Activity activity = getActivity();
                // getActivity() is null if the fragment has been detached by now; the summary
                // screen is then not opened.
                if (activity != null) {
                    Intent backupsActivityIntent = new Intent(activity, BackupsActivity.class);
                    backupsActivityIntent.putExtra("backup_activity_show_summary", true);

                    backupsActivityIntent.putExtra("backup_summary_metadata", result);
                    // Started from the activity with code 700, so its result goes to the activity,
                    // not to this fragment's onActivityResult.
                    activity.startActivityForResult(backupsActivityIntent, 700);
                    activity.overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
                }

            } else {
               setViewsInitialValues();
            }

            // A repeat count of 0 lets the current turn finish and then stops the animation,
            // instead of jumping back to the start angle.
            rotationAnimator.setRepeatCount(0);
            backupRunning = false;
        }
    }

    /**
     * The callback handed to BackupLogic for per-contact progress; the Bundle keys it must use are
     * the ones read in onProgressUpdate.
     */
    public interface OnProgressListener {
        void onProgress(Bundle contactData);
    }

    private void fadeOutSubtitle() {

        // The duration is the platform's long animation time, whatever the variable name suggests.
        int mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_longAnimTime);

        // Resetting alpha to 1 first makes every run fade from fully opaque, even if a previous
        // fade left it at 0.
        subtitleTextView.setAlpha(1);
        subtitleTextView.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);
    }

    private void crossFade(View showView, View hideView) {

        int mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_longAnimTime);

        // showView starts fully transparent and fades in to opaque over the platform long
        // animation time.
        showView.setAlpha(0f);
        showView.setVisibility(View.VISIBLE);
        showView.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);

        hideView.setAlpha(1f);
        // hideView is GONE at once, so its fade only leaves its alpha at 0; setViewsInitialValues
        // sets alpha back to 1 before showing it again.
        hideView.setVisibility(View.GONE);
        hideView.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);

    }
}
