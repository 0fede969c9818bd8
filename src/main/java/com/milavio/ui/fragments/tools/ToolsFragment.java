/*
 * Shows three tool rows (backup, cleanup, duplicates) and drives their background checks. After
 * the view is built, a delayed call starts the cleanup and duplicate calculations for each logic
 * that has not yet run, and shows a progress strip. Results come back as ToolEvent objects on the
 * EventBus, or as direct calls when a tool is already done: type 3 enables the cleanup row, and
 * type 2 enables the duplicates row and shows a count badge. The strip hides once both logics
 * report they ran. Separately, the newest backup metadata file is read on a worker thread, cached
 * in BackupLogic and turned into the backup subtitle and warning badge.
 */
package com.milavio.ui.fragments.tools;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.milavio.R;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.events.ShowLoveDialogEvent;
import com.milavio.events.ToolEvent;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.FiltersLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.FragmentParamActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.fragments.backup.BackupFragment;
import com.milavio.ui.fragments.filters.FiltersFragment;
import com.milavio.ui.views.BadgeView;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class ToolsFragment extends BaseFragment {

    /**
     * Stored by onShowLoveDialogEvent and cleared by the delayed runnable once the dialog is
     * shown, so each stored event produces at most one dialog.
     */
    private ShowLoveDialogEvent loveDialogEvent;

    private LinearLayout cleanupLayout;
    private LinearLayout duplicatesLayout;
    private LinearLayout backupLayout;
    private LinearLayout progressLayout;
    private BadgeView backupBadge;
    private BadgeView duplicatesBadge;
    private TextView backupSubtitle;
    private View warningLabel;

    /**
     * True from showProgressLayout until the hide animation ends; it blocks a second show
     * animation and makes the delayed calculation start skip its run.
     */
    private boolean progressAnimating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tools, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, which matches the unregister call in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first creation, onViewCreated has already queued a run, so two runnables fire. The
        // first one shows progress and sets progressAnimating when a tool still has to run, and
        // the second then returns early.
        if (!toolsAlreadyCalculated()) {
            startToolCalculationsDelayed();
        }

        // Rereads the metadata files half a second after every resume, so the backup row reflects
        // the newest file each time the screen returns.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                loadLastBackupDate();
            }
        }, 500);

        // An event that arrived while the fragment was paused is shown here, after a delay.
        if (loveDialogEvent != null) {
            showLoveDialogDelayed();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cleanupLayout = (LinearLayout) view.findViewById(R.id.cleanup_layout);
        duplicatesLayout = (LinearLayout) view.findViewById(R.id.duplicates_layout);
        backupLayout = (LinearLayout) view.findViewById(R.id.backup_layout);
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);

        // Uses the same subtitle id that configureToolView fills in every row, looked up inside
        // the backup row only.
        backupSubtitle = (TextView) backupLayout.findViewById(R.id.subtitle);
        warningLabel = view.findViewById(R.id.warningLabel);

        // The layout fields above must be assigned first: setupBackupTool ends in
        // updateBackupState, which reads backupSubtitle and warningLabel.
        setupBackupTool();
        setupDuplicatesTool();
        setupCleanupTool();
        setupWarningLabel(view);

        ((TextView) view.findViewById(R.id.headline)).setTextColor(SettingsLogic.getPrimaryColor());
        TextView headline = (TextView) view.findViewById(R.id.headline);
        headline.setText(headline.getText().toString().toUpperCase());

        // The same subtitle colour tints both the progress text and the spinner.
        int thirdColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor());
        ((TextView) view.findViewById(R.id.progress_text_view)).setTextColor(thirdColor);
        ((TextView) view.findViewById(R.id.progress_text_view)).setText(String.format("%s...", getString(R.string.Updating)));

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(thirdColor, PorterDuff.Mode.SRC_IN);

        // Always scheduled here, while onResume schedules only when a tool is still pending.
        startToolCalculationsDelayed();
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    private void showLoveDialogDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // Rechecked because two resumes within 500ms queue two runnables; the first one
                // shows the dialog and clears the field, and the second then does nothing.
                if (loveDialogEvent == null) {
                    return;
                }
                RateLogic.getInstance().showLoveDialog(getContext(), loveDialogEvent.text, loveDialogEvent.toolCompleted);
                loveDialogEvent = null;
            }
        }, 500);
    }

    /**
     * Starts the tool calculations after 300ms
     */
    private void startToolCalculationsDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressAnimating) {
                    return;
                }

                startToolCalculations();
            }
        }, 300);
    }

    private boolean toolsAlreadyCalculated() {
        return FiltersLogic.getInstance().didAlreadyRun() && MergeLogic.getInstance().didAlreadyRun();
    }

    /**
     * Runs the cleanup tool and the duplicates search in separate threads
     */
    private void startToolCalculations() {
        startCleanupTool();
        startDuplicatesSearch();
    }

    /**
     * Sets the backup tool UI elements
     */
    private void setupBackupTool() {
        // Kept as a field because updateBackupState toggles this badge on every date refresh.
        backupBadge = (BadgeView) backupLayout.findViewById(R.id.badge);
        String title = getString(R.string.Backups_short_phrase).toUpperCase();
        // The subtitle is left empty here, because updateBackupState writes the date text right
        // after configureToolView.
        String subtitle = null;
        int iconRes = R.drawable.tools_backup;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragmentActivity(BackupFragment.class, getString(R.string.Backup));
                AnalyticsUtils.onToolClick(getContext(), "backup");
            }
        };

        configureToolView(backupLayout, title, subtitle, iconRes, onClickListener);
        // Shows the date cached in BackupLogic at once; loadLastBackupDate replaces it after the
        // resume delay.
        updateBackupState(BackupLogic.getInstance().getLastBackupDate());
        backupSubtitle.setSingleLine(true);
    }

    /**
     * Sets the duplicates tool UI elements
     */
    private void setupDuplicatesTool() {
        duplicatesBadge = (BadgeView) duplicatesLayout.findViewById(R.id.badge);
        // Hidden and disabled until a type 2 ToolEvent arrives.
        duplicatesBadge.hide();

        duplicatesLayout.setEnabled(false);

        String title = getString(R.string.Duplicates).toUpperCase();
        String subtitle = getString(R.string.Show_possible_merges_short_phrase);
        int iconRes = R.drawable.tools_duplicates;
        View.OnClickListener duplicatesOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.onToolClick(getContext(), "duplicates");

                // The count is read at click time, so the latest search result decides between
                // opening the merge screen and showing the toast.
                if (MergeLogic.getInstance().getTotalDuplicatesCount() > 0) {
                    startActivity(new Intent(getActivity(), MergeActivity.class));
                    getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
                } else {
                    Toast.makeText(getActivity(), R.string.Woohoo_you_have_no_duplicate_contacts, Toast.LENGTH_LONG).show();
                }
            }
        };

        configureToolView(duplicatesLayout, title, subtitle, iconRes, duplicatesOnClickListener);
    }

    /**
     * Sets the cleanup tool UI elements
     */
    private void setupCleanupTool() {
        // Not kept as a field; nothing in this class shows the cleanup badge later, so it stays
        // hidden.
        BadgeView cleanupBadge = (BadgeView) cleanupLayout.findViewById(R.id.badge);
        cleanupBadge.hide();

        cleanupLayout.setEnabled(false);

        String title = getString(R.string.Cleanup).toUpperCase();
        String subtitle = getString(R.string.Remove_unnecessary);
        int iconRes = R.drawable.tools_cleanup;
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openFragmentActivity(FiltersFragment.class, getString(R.string.Cleanup));
                AnalyticsUtils.onToolClick(getContext(), "cleanup");
            }
        };

        configureToolView(cleanupLayout, title, subtitle, iconRes, onClickListener);
    }

    /**
     * Configures the tool layout view in the UI, by filling it with the given values
     * @param view The tool layout view
     * @param title The tool title
     * @param subtitle The tool subtitle
     * @param iconRes The tool icon resource ID
     * @param onClickListener the tool's click listener
     */
    private void configureToolView(ViewGroup view, String title, String subtitle, int iconRes, View.OnClickListener onClickListener) {
        // Expects every row layout to contain views with the title, subtitle and image ids.
        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        titleTextView.setText(title);
        int titleColor = ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor());
        titleTextView.setTextColor(titleColor);

        TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle);
        subtitleTextView.setText(subtitle);
        int subtitleColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor());
        subtitleTextView.setTextColor(subtitleColor);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageResource(iconRes);
        imageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        view.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
        view.setOnClickListener(onClickListener);
    }

    /**
     * Runs the cleanup tool and shows progress
     */
    private void startCleanupTool() {
        FiltersLogic logic = FiltersLogic.getInstance();

        // When the context is gone or the cleanup already ran, it skips straight to the completion
        // handler, so the row is enabled without new work.
        if (getContext() != null && !logic.didAlreadyRun()) {
            cleanupLayout.setEnabled(false);
            showProgressLayout();

            if (getContext() != null) {
                logic.startCleanupToolAsync(getContext());
            }
        } else {
            // Calls the handler directly rather than posting to the bus, so it runs synchronously
            // on the current thread.
            onToolCalcCompletedEvent(new ToolEvent(3));
        }
    }

    /**
     * Runs the duplicates search tool and shows progress
     */
    private void startDuplicatesSearch() {
        final MergeLogic mergeLogic = MergeLogic.getInstance();

        if (getContext() != null && !mergeLogic.didAlreadyRun()) {
            duplicatesLayout.setEnabled(false);
            hideBadgeDelayed(duplicatesBadge);
            showProgressLayout();

            // The duplicate search runs on the thread pool so it can overlap with the cleanup.
            // Nothing here posts a completion event, so the row stays disabled until a type 2
            // ToolEvent arrives on the bus.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    // The fragment may have detached by the time the worker runs, in which case
                    // the search is skipped.
                    if (getContext() != null) {
                        mergeLogic.findDuplicates(getContext());
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onToolCalcCompletedEvent(new ToolEvent(2));
        }
    }

    /**
     * Hides a badge after a small delay
     * @param badgeView The badge view to hide
     */
    private void hideBadgeDelayed(final BadgeView badgeView) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                badgeView.hideWithAnimation();
            }
        }, 200);
    }

    /**
     * Opens a fragment activity for the clicked tool
     * @param fragmentClass The tool's fragment class
     * @param title The tool's title
     */
    private void openFragmentActivity(Class fragmentClass, String title) {
        Intent intent = new Intent(getActivity(), FragmentParamActivity.class);
        // The fragment class travels as a Serializable extra, which FragmentParamActivity reads
        // back under FRAGMENT_EXTRA.
        intent.putExtra(FragmentParamActivity.FRAGMENT_EXTRA, fragmentClass);
        intent.putExtra(FragmentParamActivity.TITLE_EXTRA, title);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    /**
     * Loads the last backup date
     */
    private void loadLastBackupDate() {
        new AsyncTask<Void, Void, Long>() {

            @Override
            protected Long doInBackground(Void... voids) {
                // -1 is the "not found" value, which updateBackupState turns into "never backed
                // up" with a warning.
                long backupDateMillis = -1;

                File fileRoot = new File(FilesUtils.getBackupMetaDataPath());
                final File[] filesArray = fileRoot.listFiles();

                if (filesArray != null && filesArray.length > 0) {

                    // Sort files in reverse order, from latest to first
                    Arrays.sort(filesArray, new Comparator<File>() {
                        public int compare(File file1, File file2) {
                            // Compares file2 against file1 for a descending order; for example,
                            // modification times 100 and 200 sort as 200, then 100.
                            return Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
                        }
                    });

                    // Stops at the newest file that loads as BackupMetaData with backup type 0 and
                    // a non-zero date. Files of other types or dates are skipped, so an older file
                    // can supply the result.
                    for (File file : filesArray) {
                        Object object = FilesUtils.loadFile(file.getPath());

                        if (object instanceof BackupMetaData) {
                            BackupMetaData metaData = (BackupMetaData) object;

                            if (metaData.getBackupType() == 0 && metaData.getBackupDateMillis() != 0) {
                                backupDateMillis = metaData.getBackupDateMillis();
                                break;
                            }
                        }
                    }
                }

                // Cached from the worker thread so that setupBackupTool can show the value
                // immediately the next time the view is created.
                BackupLogic.getInstance().setLastBackupDate(backupDateMillis);

                return backupDateMillis;
            }

            @Override
            protected void onPostExecute(Long backupDate) {
                super.onPostExecute(backupDate);
                // onPostExecute runs on the main thread, and the null check skips the UI update
                // once the fragment has detached.
                if (getContext() != null) {
                    updateBackupState(backupDate);
                }
            }
        }.execute();
    }

    /**
     * Updates the backup label
     * @param backupDate backup date in ms
     */
    private void updateBackupState(long backupDate) {
        String backupText;
        boolean setWarning = false;

        // Any negative value, including the -1 "not found" value, means no backup.
        if (backupDate < 0) {
            backupText = getString(R.string.Never_backed_up);
            setWarning = true;
        } else {
            LocalDate now = LocalDate.now();
            LocalDate lastBackupDate = new LocalDate(backupDate);

            // Counts whole calendar days in the default time zone. A backup dated 30 days before
            // today gives 30 and triggers the warning, while 29 days does not.
            Days daysSinceLastBackup = Days.daysBetween(lastBackupDate, now);

            if (daysSinceLastBackup.getDays() >= 30) {
                setWarning = true;
            }

            // The date text is formatted by StringsUtils, and the "Latest" label is prefixed to
            // it.
            String lastBackup = StringsUtils.getLastBackupDateString(getContext(), backupDate);
            backupText = String.format("%s: %s", getString(R.string.Latest), lastBackup);
        }

        // A warning shows the alert badge and the badge colour on the subtitle; otherwise the
        // badge animates away and the normal subtitle colour returns.
        if (setWarning) {
            backupBadge.showAlert();
            backupSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.backup_tool_badge_color));
        } else {
            backupBadge.hideWithAnimation();
            backupSubtitle.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));
        }

        backupSubtitle.setText(backupText);

        // Visibility is decided separately from the text, using the user's login type.
        updateBackupVisibility(backupDate);
    }

    private void updateBackupVisibility(long backupDate) {
        // For users who are not social users, the login warning shows and the subtitle is hidden
        // whatever the date.
        if (!UserManager.Companion.getInstance().isSocialUser()) {
            warningLabel.setVisibility(View.VISIBLE);
            backupSubtitle.setVisibility(View.GONE);
        } else {
            // Only a positive date shows the subtitle, so both -1 and 0 leave it hidden.
            if (backupDate > 0) {
                backupSubtitle.setVisibility(View.VISIBLE);
            } else {
                backupSubtitle.setVisibility(View.GONE);
            }

            warningLabel.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolCalcCompletedEvent(ToolEvent toolEvent) {
        // Type 3 is cleanup and type 2 is duplicates, the same values the direct calls in
        // startCleanupTool and startDuplicatesSearch pass.
        if (toolEvent.type == 3) {
            cleanupLayout.setEnabled(true);
        }

        if (toolEvent.type == 2) {
            int totalDuplicatesCount = MergeLogic.getInstance().getTotalDuplicatesCount();

            // A count of zero leaves the badge hidden, as set in setupDuplicatesTool or by
            // hideBadgeDelayed.
            if (totalDuplicatesCount > 0) {
                duplicatesBadge.show(String.valueOf(totalDuplicatesCount));
            }

            duplicatesLayout.setEnabled(true);
        }

        // Checks both logics, so the first tool to finish leaves the strip visible until the other
        // one is done too.
        if (toolsAlreadyCalculated()) {
            hideProgressLayout();
        }
    }

    private synchronized void showProgressLayout() {
        if (progressAnimating) {
            return;
        }
        progressAnimating = true;

        // A strip resting at 0 is moved 16px up first, so it always slides down into place; after
        // a hide it is already at -16.
        if (progressLayout.getTranslationY() == 0f) {
            progressLayout.setTranslationY(-16f);
        }

        // setListener(null) clears the listener set by hideProgressLayout, which the animator
        // would otherwise keep. Without it, the end of this show animation would reset
        // progressAnimating too early.
        progressLayout.animate()
                .alpha(1f).translationY(0)
                .setDuration(300)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setListener(null)
                .start();
    }

    private void hideProgressLayout() {
        progressLayout.animate()
                .alpha(0f).translationY(-16f)
                .setDuration(300)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // progressAnimating is reset only when the fade-out finishes, so show
                        // requests during the fade are ignored.
                        progressAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowLoveDialogEvent(ShowLoveDialogEvent event) {
        // The event is only stored here; the dialog is shown on the next onResume.
        this.loveDialogEvent = event;
    }

    private void setupWarningLabel(View parent) {
        warningLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 100 is matched in onActivityResult below.
                String cameFrom = "backup_warning_label_tools";
                Intent intent = new Intent(getContext(), LoginBottomSheetActivity.class);
                intent.putExtra("extra_subtitle_text_res_id", R.string.Please_login_to_upload_your_backup);
                intent.putExtra("extra_came_from", cameFrom);
                startActivityForResult(intent, 100);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

       // On a successful login only the warning label is hidden; the subtitle's visibility is
       // recomputed on the next updateBackupState call.
       if (requestCode == 100) {
           if (resultCode == Activity.RESULT_OK) {
               warningLabel.setVisibility(View.GONE);
           }
       }
    }
}
