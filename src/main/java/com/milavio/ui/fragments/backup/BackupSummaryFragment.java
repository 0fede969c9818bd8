/*
 * Shows one contacts backup's details and lets the user upload it to the cloud, download it to the
 * device, email it, export it or preview it. onCreate reads the BackupMetaData and a summary flag
 * from the arguments, onViewCreated binds views through initViews, and initViews runs again after
 * a failed transfer to restore the idle layout. Two booleans, onCloud and onDevice, are shared by
 * every method: they choose the headline, the icon and whether the cloud area is tappable, and
 * they flip to true after a successful transfer. Uploads go through BackupViewModel and
 * handleUploadResponse, and downloads go through the inner AsyncTask. Actions that may need a
 * social login detour through LoginBottomSheetActivity and resume in onActivityResult.
 */
package com.milavio.ui.fragments.backup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.data.backup.VcardMetaData;
import com.milavio.events.ShowLoveDialogEvent;
import com.milavio.interfaces.OnNetworkProgressListener;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.DownloadLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.model.DataWrapper;
import com.milavio.model.responds.BackupResponse;
import com.milavio.ui.activities.BackupsActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FCMUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.Stopper;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.viewmodel.BackupViewModel;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements View.OnClickListener itself so initViews can register this fragment on the email,
 * export, preview and cloud views, with onClick dispatching by view id.
 */
public class BackupSummaryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes for login sheets launched by startLoginForResult; onActivityResult matches the
     * three login codes to resume the action the user first tapped.
     */
    public static final int BACKUP_SUMMARY_REQ_CODE = 700;
    public static final int LOGIN_UPLOAD_BACKUP_REQ_CODE = 701;
    public static final int LOGIN_EMAIL_BACKUP_REQ_CODE = 702;
    public static final int LOGIN_EXPORT_BACKUP_REQ_CODE = 703;

    /**
     * View references. initViews assigns them all and assigns them again when it reruns after a
     * failed transfer, so other code must not keep its own copies.
     */
    private LinearLayout emailLayout,
            exportLayout,
            previewLayout,
            buttonsLayout;
    private TextSwitcher headlineSwitcher;
    private TextView backupTypeText,
            contactsNumText,
            dateText,
            statusText,
            exportInfoText;
    private RelativeLayout cloudLayout;
    private ImageView actionImage,
            localImage;
    private ProgressBar progressBar;
    private View warningLabel;


    /**
     * Backup being shown, taken from the fragment arguments; openPreview fills in missing vcard
     * paths on this same object before handing it on.
     */
    private BackupMetaData backupMetaData;

    /**
     * True when the screen is shown right after a backup finished rather than from the backups
     * list; it hides the preview row, enables the Done menu and allows the love dialog.
     */
    private boolean showSummary;
    /**
     * Location flags read in onCreate and set to true after a successful upload or download;
     * initViews, handleCloudClick and both completion paths read them to pick text, icon and
     * clickability.
     */
    private boolean onCloud;
    private boolean onDevice;

    /**
     * Pulse animator for the viewmodel upload path; it is created in uploadBackup and ended in
     * handleUploadResponse, which therefore relies on uploadBackup having run first.
     */
    ObjectAnimator uploadAnimator;
    /**
     * Animation lengths in milliseconds: the long one for icon pulses and fades, the short one for
     * the progress bar and the status text.
     */
    final int longDuration = 1000;
    final int shortDuration = 250;

    /**
     * Created lazily by uploadBackup and scoped to this fragment through ViewModelProviders.
     */
    private BackupViewModel viewModel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backup_summary, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each login code resumes its action only on RESULT_OK; a cancelled login leaves the
        // screen unchanged.
        switch (requestCode) {
            case LOGIN_UPLOAD_BACKUP_REQ_CODE: {
                // The upload is posted 300 ms later through a new main-thread Handler instead of
                // starting inside the result callback.
                if (resultCode == Activity.RESULT_OK)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startNetworkTask(NetworkBackupAsyncTask.MODE_UPLOAD);
                        }
                    }, 300);
            }
            break;

            case LOGIN_EMAIL_BACKUP_REQ_CODE: {
                // Runs the check again instead of sending directly, so if the user is still not a
                // social user the login sheet opens again.
                if (resultCode == Activity.RESULT_OK)
                    checkEmailLogin();
            }
            break;

            case LOGIN_EXPORT_BACKUP_REQ_CODE: {
                if (resultCode == Activity.RESULT_OK)
                    checkExportLogin();
            }
            break;
        }

        // The base call runs for every request code, including ones not matched above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        // Ids match the views initViews registers; the cloud layout has this listener only when
        // the backup is missing from the cloud or from the device.
        switch (v.getId()) {
            case R.id.email_layout:
                checkEmailLogin();
                break;

            case R.id.preview_layout:
                openPreview();
                break;

            case R.id.export_layout:
                checkExportLogin();
                break;

            case R.id.cloud_layout:
                handleCloudClick();
                break;

        }
    }

    @Override
    protected void setThemeValues(View v) {
        // Depends on initViews having set the view fields, which onViewCreated guarantees by
        // calling it first. Colors come from ThemeUtils resource ids that are resolved through
        // getResources.
        v.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());

        int clickableBackgroundResId = ThemeUtils.getClickableBackgroundSelector();
        emailLayout.setBackgroundResource(clickableBackgroundResId);
        exportLayout.setBackgroundResource(clickableBackgroundResId);
        previewLayout.setBackgroundResource(clickableBackgroundResId);
        int titleColorResId = ThemeUtils.getTitleColor();
        int subTitleColorResId = ThemeUtils.getSubtitleColor();
        int dividerColorResId = ThemeUtils.getDividerColor();

        backupTypeText.setTextColor(getResources().getColor(subTitleColorResId));
        contactsNumText.setTextColor(getResources().getColor(subTitleColorResId));
        dateText.setTextColor(getResources().getColor(subTitleColorResId));
        statusText.setTextColor(getResources().getColor(subTitleColorResId));
        exportInfoText.setTextColor(getResources().getColor(subTitleColorResId));

        TextView previewText = (TextView) v.findViewById(R.id.preview_textView);
        previewText.setTextColor(getResources().getColor(titleColorResId));
        TextView emailText = (TextView) v.findViewById(R.id.email_textView);
        emailText.setTextColor(getResources().getColor(titleColorResId));
        TextView exportText = (TextView) v.findViewById(R.id.export_textView);
        exportText.setTextColor(getResources().getColor(titleColorResId));

        View verticalDivider = v.findViewById(R.id.vertical_divider);
        verticalDivider.setBackgroundResource(dividerColorResId);

        View verticalDivider2 = v.findViewById(R.id.vertical_divider2);
        verticalDivider2.setBackgroundResource(dividerColorResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry a BackupMetaData under this key; a missing entry fails at the
        // state checks below.
        backupMetaData = (BackupMetaData) getArguments().getSerializable("backup_summary_metadata");
        showSummary = getArguments().getBoolean("backup_activity_show_summary");
        // Each location counts as present only when its state value equals 3; any other value
        // leaves the flag false.
        onCloud = backupMetaData.getOnCloudState() == 3;
        onDevice = backupMetaData.getOnDeviceState() == 3;

        // Only summary mode gets the Done menu, and with the up arrow hidden, Done or back is the
        // way out.
        setHasOptionsMenu(showSummary);

        if (showSummary) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Order matters: initViews fills the fields that setThemeValues and setupAnimations use,
        // and setupWarningLabel sets warningLabel before onResume reads it.
        initViews(v);
        setThemeValues(v);
        setupAnimations();
        setupWarningLabel(v);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.backup_summary_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Done delegates to the activity's back handling; the base call still runs afterwards.
        if (item.getItemId() == R.id.action_done) {
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateActionBarTitle();

        // Checked on every resume so that the label hides once the user has logged in through it,
        // since the label opens the login sheet without waiting for a result.
        warningLabel.setVisibility(UserManager.Companion.getInstance().isSocialUser() ? View.GONE : View.VISIBLE);
    }

    /**
     * Upload path used by startNetworkTask. It blocks taps on the cloud area, starts the pulse and
     * progress animations, runs the viewmodel upload with a progress listener and observes the
     * outcome, which handleUploadResponse turns into success or failure UI.
     */
    public void uploadBackup() {
        final Stopper stopper = new Stopper("uploadBackup");

        if (viewModel == null) {
            viewModel = ViewModelProviders.of(this).get(BackupViewModel.class);
        }

        cloudLayout.setClickable(false);
        headlineSwitcher.setText(getString(R.string.Uploading));
        // Fades the action icon from fully visible to transparent over 1000 ms and back,
        // endlessly, until handleUploadResponse ends it.
        uploadAnimator = ObjectAnimator.ofFloat(actionImage, "alpha", 1f, 0f);
        uploadAnimator.setDuration(1000);
        uploadAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        uploadAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        uploadAnimator.start();

        statusText.animate().alpha(0f).setDuration(shortDuration).start();
        AnalyticsUtils.backupSummaryUserAction(getContext(), "upload_backup");

        // A generated ten-character value sent alongside the user's token.
        final String fakeToken = FCMUtils.fakedTokenGenerator(10);

        // The progress bar is reset to zero and made transparent, then faded in over the short
        // duration.
        progressBar.setAlpha(0);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        ObjectAnimator.ofFloat(progressBar, "alpha", 0f, 1f).setDuration(shortDuration).start();

        // Reset because the listener below adds to this fragment field, which would otherwise
        // carry bytes over from an earlier upload.
        uploadedBytes = 0;
        // The listener's totalSize starts at 0 and changes only when the upload code calls
        // setTotalSize. onNetworkProgress adds each report to uploadedBytes and sets the bar to
        // the computed percent, or to the raw byte count once done is true.
        OnNetworkProgressListener onNetworkProgressListener = new OnNetworkProgressListener() {
            private long totalSize = 0;

            @Override
            public void onNetworkProgress(long bytes, boolean done) {

                uploadedBytes += bytes;
                int percent = 0;

                if (totalSize > 0) {
                    percent = (int) (((double) uploadedBytes / totalSize) * 100);

                    if (done) {
                        percent = (int) uploadedBytes;
                    }
                }

                progressBar.setProgress(percent);
            }

            @Override
            public void setTotalSize(long totalSize) {
                this.totalSize = totalSize;
            }
        };

        // The result is observed with this fragment as lifecycle owner, so callbacks arrive on the
        // main thread and stop once the fragment is destroyed.
        viewModel.uploadGzipBackup(getContext(), UserManager.Companion.getInstance().getToken(), fakeToken, backupMetaData, onNetworkProgressListener)
                .observe(this, new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        // Three outcomes: no data means failure with the wrapper's throwable and
                        // result code -1; a nonzero result code means failure with the server's
                        // error message, or its exception message when that is empty; result code
                        // 0 means success.
                        DataWrapper wrapper = (DataWrapper) o;
                        if (wrapper.getData() == null) {
                            handleUploadResponse(false, wrapper.getThrowable(), -1, null);
                        } else {
                            BackupResponse response = (BackupResponse) wrapper.getData();
                            if (response.getResultCode() != 0)
                                handleUploadResponse(false, new Exception(!StringsUtils.isNullOrEmpty(response.getErrorMessage()) ? response.getErrorMessage() : response.getExceptionMassage()), response.getResultCode(), response.getTransactionId());
                            else
                                handleUploadResponse(true, null, response.getResultCode(), response.getTransactionId());
                        }

                        // The stopper is stopped after every outcome, failures included.
                        stopper.stop();
                    }
                });

    }

    /**
     * Running byte total for the current viewmodel upload, shared with the anonymous listener
     * created in uploadBackup.
     */
    private long uploadedBytes;

    /**
     * Handles the download and upload of backups
     */
    public class NetworkBackupAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Modes chosen at construction; they decide the headline, the analytics action, the
         * background call and which location flag is set on success.
         */
        public static final int MODE_UPLOAD = 0;
        public static final int MODE_DOWNLOAD = 1;
        /**
         * Bytes reported so far, written only by the listener in doInBackground.
         */
        private long progressBytes;
        private ObjectAnimator pulseAnimator;
        private int mode;


        public NetworkBackupAsyncTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground and blocks further taps on the cloud
            // area while the transfer runs.
            cloudLayout.setClickable(false);

            int resId = mode == MODE_UPLOAD ? R.string.Uploading : R.string.Downloading;
            headlineSwitcher.setText(String.format("%s...", getString(resId)));

            pulseAnimator = ObjectAnimator.ofFloat(actionImage, "alpha", 1f, 0f);
            pulseAnimator.setDuration(longDuration);
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            pulseAnimator.start();

            progressBar.setAlpha(0);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);

            ObjectAnimator.ofFloat(progressBar, "alpha", 0f, 1f).setDuration(shortDuration).start();

            statusText.animate().alpha(0f).setDuration(shortDuration).start();
            String userAction = mode == MODE_UPLOAD ? "upload_backup"
                    : "download_backup";
            AnalyticsUtils.backupSummaryUserAction(getContext(), userAction);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The backup size recorded in the metadata is the total used for percentages.
            long totalSize = backupMetaData.getBackupSize();
            progressBytes = 0;

            // The listener's own totalSize field shadows the local variable, so it is set
            // explicitly below. Percent is progressBytes over that total times 100, for example
            // 512 of 2048 bytes gives 25; once done is true it becomes the raw byte count.
            // publishProgress hands the value to onProgressUpdate on the main thread.
            OnNetworkProgressListener progressListener = new OnNetworkProgressListener() {
                private long totalSize = 0;

                @Override
                public void onNetworkProgress(long bytes, boolean done) {
                    progressBytes += bytes;
                    int percent = (int) (((double) progressBytes / totalSize) * 100);

                    if (done) {
                        percent = (int) progressBytes;
                    }

                    publishProgress(percent);
                }

                @Override
                public void setTotalSize(long totalSize) {
                    this.totalSize = totalSize;
                }
            };
            progressListener.setTotalSize(totalSize);

            if (mode == MODE_UPLOAD) {
                // Simulated progress before the actual upload call
                int max = 100;
                // Each of the 101 passes sleeps 10 ms and reports one byte with done set, so the
                // bar receives the running count 1 to 101, about a second in all; ProgressBar
                // clamps values above its max of 100. Interrupts are swallowed and the loop
                // continues.
                for (int i = 0; i <= max; i++) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    progressListener.onNetworkProgress(1, true);
                }

                // The upload result comes from BackupLogic after the simulated progress finishes;
                // no listener is passed there.
                return BackupLogic.getInstance().uploadBackup(getContext(), backupMetaData, null, false);
            } else {
                // The download reports real progress through the listener and returns whether it
                // succeeded.
                return DownloadLogic.getInstance().downloadBackup(backupMetaData, progressListener);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // The task can outlive the fragment's attachment; returning here avoids touching views
            // or resources of a detached fragment.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            // Ending the pulse first fixes the icon's alpha, so the fade-out below starts from its
            // current value.
            pulseAnimator.end();

            // Failure shows a toast and reruns initViews, which restores the headline, icon,
            // clickability and hidden progress bar for the current flags.
            if (!success) {
                Toast.makeText(getActivity(), R.string.Failed_to_connect_to_server, Toast.LENGTH_SHORT).show();
                initViews(getView());
                return;
            }

            // If the icon is still partly visible it fades out before the done icon fades in; at
            // alpha 0 the done icon appears at once.
            float alpha = actionImage.getAlpha();
            if (alpha > 0) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(actionImage, "alpha", alpha, 0f);
                anim.setDuration(longDuration);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showDoneIcon();
                    }
                });
                anim.start();
            } else {
                showDoneIcon();
            }

            // The progress bar fades out over the short duration and then becomes INVISIBLE,
            // keeping its space in the layout.
            ObjectAnimator anim = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f);
            anim.setDuration(shortDuration);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
            anim.start();

            // Only an upload brings back the status text and may offer the love dialog; a download
            // removes the status line.
            if (mode == MODE_UPLOAD) {
                statusText.setText(R.string.Your_contacts_are_safe);
                statusText.animate().alpha(1f).setDuration(shortDuration).start();
                maybeShowLoveDialog();
            } else {
                statusText.setVisibility(View.GONE);
            }

            // The flag set here feeds the clickability check below: after downloading a cloud
            // backup both flags are true, so the cloud area becomes unclickable.
            int headerStrId = mode == MODE_UPLOAD ? R.string.On_Cloud : R.string.Downloaded;
            if (mode == MODE_UPLOAD) {
                onCloud = true;
            } else {
                onDevice = true;
            }
            headlineSwitcher.setText(getString(headerStrId));

            // The email and export buttons are hidden when the backup was not on the device; they
            // fade in over one second the first time a transfer succeeds.
            if (buttonsLayout.getVisibility() != View.VISIBLE) {
                buttonsLayout.setAlpha(0);
                buttonsLayout.setVisibility(View.VISIBLE);
                exportInfoText.setAlpha(0);
                exportInfoText.setVisibility(View.VISIBLE);

                buttonsLayout.animate().alpha(1).setDuration(1000).start();
                exportInfoText.animate().alpha(1).setDuration(1000).start();
            }
            cloudLayout.setClickable(!onCloud || !onDevice);

            // Raises the static refresh flag on MyBackupsFragment; this class sets it but never
            // clears it.
            MyBackupsFragment._refreshList = true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Receives the percent published from doInBackground.
            progressBar.setProgress(values[0]);
        }

        /**
         * Swaps in the done icon and fades it in over the long duration; the fragment has an
         * identical helper for the viewmodel path.
         */
        private void showDoneIcon() {
            actionImage.setImageResource(R.drawable.done_upload_icon);
            ObjectAnimator.ofFloat(actionImage, "alpha", 0f, 1f).setDuration(longDuration).start();
        }
    }

    /**
     * Builds an HTML body: a line naming the attachment and contact counts, restore instructions,
     * and a link to the app's share URL labeled with the app name. With 3 vcards the file phrase
     * is the S_files string formatted with "3"; with one or none it is the A_file string. Blocks
     * are separated by double br tags because sendBackupEmail converts the body with
     * Html.fromHtml.
     */
    private String buildEmailBody(Context context) {
        String filesStr = context.getString(R.string.A_file);
        if (backupMetaData.getVcards().size() > 1)
            filesStr = String.format(context.getString(R.string.S_files), String.valueOf(backupMetaData.getVcards().size()));

        String contactsNum = String.format(context.getString(R.string.This_email_contains_s_with_your_d_selected_contacts), filesStr, backupMetaData.getNumOfContacts());
        StringBuilder sb = new StringBuilder(contactsNum);
        sb.append("<br/><br/>");
        sb.append(context.getString(R.string.To_restore_contacts_open_this_email_through_your_Mail_app_tap_on_the_attachment_and_import_your_contacts));
        sb.append("<br/><br/>");

        String appName = PackageLogic.getInstance().getAppName(context);
        // The link target comes from remote config rather than a fixed string.
        String url = String.format("<a href=\"%s\">%s</a>", RemoteConfigLogic.getInstance().getShareAppUrl(), appName);
        String sentVia = String.format(context.getString(R.string.Sent_via_s_app), url);
        sb.append(sentVia);

        return sb.toString();
    }

    /**
     * Shares the vcard files through a chooser instead of composing an email; it returns early
     * when there is no metadata or no vcard list.
     */
    private void exportBackup() {
        if (backupMetaData == null || backupMetaData.getVcards() == null)
            return;

        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/x-vcard");

        ArrayList<Uri> vcardsUri = new ArrayList<>();
        // Vcards with no path are skipped, so the shared list can be shorter than the vcard list
        // or empty. Paths become content URIs through FileProvider under this authority, which
        // must match a provider the app declares; getUriForFile throws for files outside the
        // provider's configured paths.
        for (VcardMetaData vcard : backupMetaData.getVcards()) {
            String filePath = vcard.getPath();
            if (filePath == null)
                continue;

            File file = new File(filePath);
            Uri uri = FileProvider.getUriForFile(getContext(), "com.milavio.merge.provider", file);
            vcardsUri.add(uri);
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, vcardsUri);

        // The rate counter, analytics and love dialog run only when the chooser starts; any
        // exception, including startActivity finding no handler, is swallowed and skips them.
        try {
            String title = getString(R.string.Upload_backup_to);
            Intent chooser = Intent.createChooser(emailIntent, title);
            startActivity(chooser);

            RateLogic.getInstance().increaseUserActions();
            AnalyticsUtils.backupSummaryUserAction(getContext(), "export");
            maybeShowLoveDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps the stored type code to a label: 0 full, 1 delete, 2 merge. Any other code returns
     * null, which leaves the type text empty.
     */
    private String getBackupTypeName(int backupType) {
        switch (backupType) {
            case 0:
                return getString(R.string.Full_Backup);

            case 1:
                return getString(R.string.Delete_Backup);

            case 2:
                return getString(R.string.Merge_Backup);
        }

        return null;
    }

    /**
     * Completes the viewmodel upload on the main thread and must follow uploadBackup, since it
     * ends uploadAnimator. Failure restores the idle layout and reports the result code, message
     * and transaction id to analytics; success runs the same completion animations as the download
     * task and marks the backup as on the cloud.
     */
    private void handleUploadResponse(
            boolean success,
            Throwable throwable,
            int resultCode,
            String transactionId
    ) {
        // Returns when the fragment is no longer attached, because everything below uses
        // getActivity, getContext and views.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        uploadAnimator.end();

        if (!success) {
            // The toast appends the throwable's message to the generic failure text.
            Toast.makeText(getActivity(), getContext().getResources().getString(R.string.Failed_to_connect_to_server) + " " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
            Logger.e("handleUploadBackUpResponse", throwable);
            initViews(getView());
            Logger.e("BackupSummaryFragment Error Message " + throwable.getMessage());
            // The message is passed twice, the flag is true for non-social users, and a missing
            // transaction id is sent as an empty string.
            AnalyticsUtils.errorUploadBackupFail(getContext(),
                    resultCode,
                    throwable.getMessage(),
                    throwable.getMessage(),
                    !UserManager.Companion.getInstance().isSocialUser(),
                    false,
                    StringsUtils.isNullOrEmpty(transactionId) ? "" : transactionId
            );
            return;
        }

        float alpha = actionImage.getAlpha();
        if (alpha > 0) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(actionImage, "alpha", alpha, 0f);
            anim.setDuration(longDuration);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showDoneIcon();
                }
            });
            anim.start();
        } else {
            showDoneIcon();
        }

        ObjectAnimator anim = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f);
        anim.setDuration(shortDuration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        anim.start();

        statusText.setText(R.string.Your_contacts_are_safe);
        statusText.animate().alpha(1f).setDuration(shortDuration).start();
        maybeShowLoveDialog();
        headlineSwitcher.setText(getString(R.string.On_Cloud));

        onCloud = true;

        if (buttonsLayout.getVisibility() != View.VISIBLE) {
            buttonsLayout.setAlpha(0);
            buttonsLayout.setVisibility(View.VISIBLE);
            exportInfoText.setAlpha(0);
            exportInfoText.setVisibility(View.VISIBLE);

            buttonsLayout.animate().alpha(1).setDuration(1000).start();
            exportInfoText.animate().alpha(1).setDuration(1000).start();
        }
        // After a successful upload onCloud is true, so the cloud area is always left unclickable
        // here, even when the backup is not on the device.
        cloudLayout.setClickable(!onCloud);
        MyBackupsFragment._refreshList = true;
    }

    private void showDoneIcon() {
        actionImage.setImageResource(R.drawable.done_upload_icon);
        ObjectAnimator.ofFloat(actionImage, "alpha", 0f, 1f).setDuration(longDuration).start();
    }

    /**
     * Binds all view fields and lays out the screen from backupMetaData, showSummary, onCloud and
     * onDevice. onViewCreated calls it first, and both completion paths call it again after a
     * failure to reset the screen, so every step here has to tolerate running twice.
     */
    private void initViews(View v) {
        emailLayout = (LinearLayout) v.findViewById(R.id.email_layout);
        exportLayout = (LinearLayout) v.findViewById(R.id.export_layout);
        previewLayout = (LinearLayout) v.findViewById(R.id.preview_layout);
        buttonsLayout = (LinearLayout) v.findViewById(R.id.buttons_layout);
        headlineSwitcher = (TextSwitcher) v.findViewById(R.id.headline);
        backupTypeText = (TextView) v.findViewById(R.id.backup_type);
        contactsNumText = (TextView) v.findViewById(R.id.contacts_num_text_view);
        dateText = (TextView) v.findViewById(R.id.date_text_view);
        statusText = (TextView) v.findViewById(R.id.status_text_view);
        exportInfoText = (TextView) v.findViewById(R.id.export_info_text_view);
        cloudLayout = (RelativeLayout) v.findViewById(R.id.cloud_layout);
        actionImage = (ImageView) v.findViewById(R.id.action_image_view);
        localImage = (ImageView) v.findViewById(R.id.local_image_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        // A ViewSwitcher's factory adds its two child views; clearing the children first keeps a
        // repeated call from adding more.
        headlineSwitcher.removeAllViews();
        headlineSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView myText = new TextView(getActivity());
                myText.setGravity(Gravity.CENTER);
                myText.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
                myText.setTextColor(SettingsLogic.getPrimaryColor());
                return myText;
            }
        });

        // The contact count is passed as a string, so 250 contacts fills the S_contacts text with
        // "250".
        String contacts = String.format(getString(R.string.S_contacts), String.valueOf(backupMetaData.getNumOfContacts()));
        contactsNumText.setText(contacts);

        String date = StringsUtils.getFullDateString(backupMetaData.getBackupDateMillis());
        dateText.setText(date);

        String backupTypeName = getBackupTypeName(backupMetaData.getBackupType());
        backupTypeText.setText(backupTypeName);

        emailLayout.setOnClickListener(this);
        exportLayout.setOnClickListener(this);
        previewLayout.setOnClickListener(this);

        // 0 = full, 1 = delete, 2 = merge
        switch (backupMetaData.getBackupType()) {
            // Full backups pick the headline and icon by location: present on both shows the done
            // state and safe status, cloud only offers a download, anything else offers an upload.
            case 0:
                if (onCloud && onDevice) {
                    headlineSwitcher.setText(getString(R.string.On_Cloud));
                    actionImage.setImageResource(R.drawable.done_upload_icon);
                    statusText.setText(R.string.Your_contacts_are_safe);
                } else if (onCloud) {
                    headlineSwitcher.setText(getString(R.string.Tap_to_Download));
                    actionImage.setImageResource(R.drawable.download_arrow);
                } else {
                    headlineSwitcher.setText(getString(R.string.Tap_to_Upload));
                    actionImage.setImageResource(R.drawable.upload_arrow);
                }

                actionImage.setAlpha(1f);

                // The arrow or done icon is tinted with the screen background color, and the cloud
                // image behind it with the primary color.
                int uploadIconColor = getResources().getColor(ThemeUtils.getScreenBackgroundColor());
                actionImage.setColorFilter(uploadIconColor, PorterDuff.Mode.SRC_IN);
                ImageView cloudImage = (ImageView) v.findViewById(R.id.cloud_image);
                cloudImage.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
                break;

            // Delete and merge backups show a local image and hide the cloud area, status and
            // headline, so no transfer can start from them.
            case 1:
                localImage.setVisibility(View.VISIBLE);
                localImage.setImageResource(R.drawable.backup_summary_delete);

                cloudLayout.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                headlineSwitcher.setVisibility(View.GONE);
                break;

            case 2:
                localImage.setVisibility(View.VISIBLE);
                localImage.setImageResource(R.drawable.backup_summary_merge);

                cloudLayout.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                headlineSwitcher.setVisibility(View.GONE);
                break;
        }

        // The click listener is attached only when a location is missing; when both are present
        // the cloud area, headline and status are made unclickable instead.
        if (!onCloud || !onDevice) {
            cloudLayout.setClickable(true);
            cloudLayout.setOnClickListener(this);
        } else {
            cloudLayout.setClickable(false);
            headlineSwitcher.setClickable(false);
            statusText.setClickable(false);
        }

        // Summary mode hides the preview row and its divider.
        int visibility = showSummary ? View.GONE : View.VISIBLE;

        previewLayout.setVisibility(visibility);
        v.findViewById(R.id.vertical_divider).setVisibility(visibility);

        ImageView previewImageView = (ImageView) v.findViewById(R.id.preview_image_view);
        ImageView emailImageView = (ImageView) v.findViewById(R.id.email_image_view);
        ImageView backupImageView = (ImageView) v.findViewById(R.id.backup_image_view);

        // The three row icons get a fixed grey tint whatever the theme.
        int greyColor = Color.parseColor("#575757");
        previewImageView.setColorFilter(greyColor, PorterDuff.Mode.SRC_IN);
        emailImageView.setColorFilter(greyColor, PorterDuff.Mode.SRC_IN);
        backupImageView.setColorFilter(greyColor, PorterDuff.Mode.SRC_IN);

        // The bar runs from 0 to 100 and stays hidden until a transfer starts.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.animate().cancel();
        statusText.setAlpha(1f);

        // Email and export act on local vcard files, so their row and info text stay hidden until
        // the backup is on the device or a transfer succeeds.
        if (!onDevice) {
            buttonsLayout.setVisibility(View.INVISIBLE);
            exportInfoText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The label opens the login sheet with a subtitle resource id and a source tag. It starts the
     * activity without asking for a result, so onResume rechecks the user's state to hide the
     * label afterwards.
     */
    private void setupWarningLabel(View v) {
        warningLabel = v.findViewById(R.id.warningLabel);
        warningLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), LoginBottomSheetActivity.class);
                intent.putExtra("extra_subtitle_text_res_id", R.string.Please_login_to_upload_your_backup);
                intent.putExtra("extra_came_from", "warning_label_backup_summary_fragment_click_on_label");
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * When remote config forces login for emailing and the user is not social, the login sheet
     * opens with the email request code; otherwise the email intent is sent right away.
     */
    private void checkEmailLogin() {
        if (RemoteConfigLogic.getInstance().forceLoginForEmailBackup() &&
                !UserManager.Companion.getInstance().isSocialUser()) {
            startLoginForResult(LOGIN_EMAIL_BACKUP_REQ_CODE, getString(R.string.Please_login_to_email_your_backup), "email backup");
        } else {
            sendBackupEmail(getActivity());
        }
    }

    /**
     * Same rule as for email, using the export flag from remote config and the export request
     * code.
     */
    private void checkExportLogin() {
        if (RemoteConfigLogic.getInstance().forceLoginForExportBackup() &&
                !UserManager.Companion.getInstance().isSocialUser()) {
            startLoginForResult(LOGIN_EXPORT_BACKUP_REQ_CODE, getString(R.string.Please_login_to_export_your_backup), "export backup");
        } else {
            exportBackup();
        }
    }

    /**
     * A backup already on the cloud is downloaded with no login check; an upload needs a stored
     * token, otherwise the login sheet opens and onActivityResult starts the upload after
     * RESULT_OK.
     */
    private void handleCloudClick() {
        boolean isDownload = onCloud;

        if (isDownload || UserManager.Companion.getInstance().hasToken()) {
            startNetworkTask(isDownload ? NetworkBackupAsyncTask.MODE_DOWNLOAD : NetworkBackupAsyncTask.MODE_UPLOAD);
        } else {
            String screenTitle = getString(R.string.Please_login_to_upload_your_backup);
            startLoginForResult(LOGIN_UPLOAD_BACKUP_REQ_CODE, screenTitle, "upload backup");
        }
    }

    /**
     * Downloads run on the inner AsyncTask; any other mode goes through uploadBackup and the
     * viewmodel.
     */
    public void startNetworkTask(int mode) {
        if (mode == NetworkBackupAsyncTask.MODE_DOWNLOAD)
            new NetworkBackupAsyncTask(mode).execute();
        else
            uploadBackup();
    }

    /**
     * Vcards without a path get one built from the vcards folder, the backup's millisecond
     * timestamp and the file name, as vcards path / backupDateMillis / fileName. The change is
     * made on the shared metadata, so email and export later see the same paths.
     */
    private void openPreview() {
        for (VcardMetaData vcard : backupMetaData.getVcards()) {
            if (vcard.getPath() == null) {
                String vcardsDirectory = FilesUtils.getVcardsPath() + File.separator;
                String vcardPath = vcardsDirectory + backupMetaData.getBackupDateMillis();
                vcard.setPath(vcardPath + File.separator + vcard.getFileName());
            }
        }

        // The preview fragment gets the metadata under the same key this fragment reads, and the
        // hosting activity must be a BackupsActivity for the cast to hold.
        Bundle args = new Bundle();
        args.putSerializable("backup_summary_metadata", backupMetaData);
        ((BackupsActivity) getActivity()).replaceFragment(BackupPreviewFragment.class, args, true, true);

        AnalyticsUtils.backupSummaryUserAction(getContext(), "preview");
    }

    private void sendBackupEmail(Context context) {
        if (backupMetaData == null || backupMetaData.getVcards() == null)
            return;

        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("plain/text");

        ArrayList<VcardMetaData> vcards = backupMetaData.getVcards();
        ArrayList<Uri> vcardsUri = new ArrayList<>();
        for (VcardMetaData vcard : vcards) {
            String filePath = vcard.getPath();
            if (filePath == null)
                continue;

            File file = new File(filePath);
            Uri uri = FileProvider.getUriForFile(context, "com.milavio.merge.provider", file);
            vcardsUri.add(uri);
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, vcardsUri);

        // The subject puts the contact count in parentheses, so 250 contacts gives the Easy_backup
        // text followed by "(250)".
        String subject = String.format("%s (%s)", getString(R.string.Easy_backup), backupMetaData.getNumOfContacts());
        String emailBody = buildEmailBody(context);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The HTML body is converted to styled text, so the line breaks and the link reach mail
        // apps as formatting rather than raw tags.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));

        // As with export, the rate counter, analytics and love dialog run only when the email
        // app starts; a failure to start it skips them.
        try {
            startActivity(emailIntent);

            RateLogic.getInstance().increaseUserActions();
            AnalyticsUtils.backupSummaryUserAction(getContext(), "email");

            maybeShowLoveDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * The title says completed in summary mode and details otherwise; it is refreshed on every
     * resume.
     */
    private void updateActionBarTitle() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar == null)
            return;

        if (showSummary) {
            actionBar.setTitle(R.string.Backup_completed);
        } else {
            actionBar.setTitle(R.string.Backup_details);
        }
    }

    /**
     * Only in summary mode, and only when RateLogic allows it, a ShowLoveDialogEvent with the
     * contact-count message and the source tag "backup" is posted on the default EventBus.
     */
    private void maybeShowLoveDialog() {
        if (showSummary) {
            if (RateLogic.getInstance().canShowLoveDialog()) {
                String msg = String.format(getString(R.string.Youve_successfully_backed_up_s_contacts), String.valueOf(backupMetaData.getNumOfContacts()));
                EventBus.getDefault().post(new ShowLoveDialogEvent(msg, "backup"));
            }
        }
    }

    /**
     * The headline slides in from the left and out to the right whenever its text changes through
     * setText.
     */
    private void setupAnimations() {
        headlineSwitcher.clearAnimation();

        Animation inAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        Animation outAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);

        headlineSwitcher.setInAnimation(inAnim);
        headlineSwitcher.setOutAnimation(outAnim);
    }

    /**
     * The parameter named resultCode is used as the request code that onActivityResult later
     * switches on; the title, subtitle and source tag travel as extras.
     */
    private void startLoginForResult(int resultCode, String screenSubtitle, String cameFromText) {
        Intent loginIntent = new Intent(getActivity(), LoginBottomSheetActivity.class);
        loginIntent.putExtra("screen_title", getString(R.string.Login));
        loginIntent.putExtra("screen_subtitle", screenSubtitle);
        loginIntent.putExtra("extra_came_from", cameFromText);
        startActivityForResult(loginIntent, resultCode);
        // The login sheet slides up while the current screen stays still.
        getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }
}
