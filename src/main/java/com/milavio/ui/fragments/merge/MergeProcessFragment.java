/*
 * Runs a contact merge in two stages on one screen: it backs up the contacts that the merge logic
 * picks, then merges them, then shows counts of removed, new and total contacts. onCreate
 * registers the fragment's handler with the MergeLogic and BackupLogic singletons, and
 * onViewCreated binds the views and schedules the backup after a one-second delay. Results come
 * back through onGetDataDone, keyed by request code: 704 schedules the merge, 1000 carries
 * progress bundles and 202 carries the summary. The stage field is set before each phase and picks
 * the progress wording. The screen stays on until an error or completion.
 */
package com.milavio.ui.fragments.merge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.milavio.R;
import com.milavio.data.UiHandler;
import com.milavio.interfaces.IHandlerCallback;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;

public class MergeProcessFragment extends BaseFragment implements View.OnClickListener, IHandlerCallback {

	/**
	 * Set true in onCreate and cleared by onGetDataError or by the 202 completion runnable; it is
	 * public, so other code can read it.
	 */
	public boolean isMergeRun;
	private Button actionButton;
	private ProgressBar progressBar;
	private TextView headlineTextView;
	private TextView progressTextView;
	private TextView contactNameTextView;
	private TextView removedCounterTextView, newCounterTextView, totalCounterTextView;
	private ContactAvatar contactAvatar;
	private LinearLayout progressLayout;
	private RelativeLayout summaryLayout;
	private MergeLogic mergeLogic;
	private BackupLogic backupLogic;

	/**
	 * Holds backupStage or mergeStage; updateProgress reads it to choose between backup and merge
	 * wording.
	 */
	private int stage;
	private final int backupStage = 1;
	private final int mergeStage = 2;
	/**
	 * The same one-second delay is applied before the backup starts, before the merge starts and
	 * before the summary appears.
	 */
	private final int delayMillis = 1000;


	public MergeProcessFragment() {
		isMergeRun = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_merge_proccess, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen is kept on for the whole process; only onGetDataError and the 202 runnable
		// turn it off, onDestroy does not.
		UiUtils.keepScreenOn(getActivity(), true);
		// The result is set to OK up front, so the caller gets OK even if the activity closes
		// mid-merge or after an error.
		getActivity().setResult(Activity.RESULT_OK);
		// The handler must exist before registration, because both singletons deliver results
		// through it to onGetDataDone and onGetDataError.
		_handler = new UiHandler(this, getClass().getSimpleName());
		mergeLogic = MergeLogic.getInstance();
		mergeLogic.registerUiHandler(getHandler());
		backupLogic = BackupLogic.getInstance();
		backupLogic.registerUiHandler(getHandler());
		isMergeRun = true;
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		// bindViews must run first, because startBackup and setThemeValues both use the view
		// fields it assigns.
		bindViews(v);
		initActionBar();
		startBackup();
		setThemeValues(v);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops the singletons from posting to a destroyed fragment; onGetDataDone
		// also guards with isAdded.
		mergeLogic.unRegisterUiHandler(getHandler());
		backupLogic.unRegisterUiHandler(getHandler());
	}

	// region Init UI methods

	private void initActionBar() {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.Automatic_Merge));
			actionBar.setSubtitle(null);
		}
	}

	private void bindViews(View v) {

		actionButton = (Button) v.findViewById(R.id.button);
		actionButton.setOnClickListener(this);
		progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		headlineTextView = (TextView) v.findViewById(R.id.headline_text_view);
		removedCounterTextView = (TextView) v.findViewById(R.id.removed_counter_text_view);
		newCounterTextView = (TextView) v.findViewById(R.id.new_counter_text_view);
		totalCounterTextView = (TextView) v.findViewById(R.id.total_counter_text_view);
		contactNameTextView = (TextView) v.findViewById(R.id.contact_name_text_view);
		progressTextView = (TextView) v.findViewById(R.id.progress_text_view);
		contactAvatar = (ContactAvatar) v.findViewById(R.id.contact_image_view);
		progressLayout = (LinearLayout) v.findViewById(R.id.progress_layout);
		summaryLayout = (RelativeLayout) v.findViewById(R.id.summary_layout);

		// The settings primary colour tints the headline, the button and the merge image; theme
		// colours are applied later in setThemeValues.
		int color = SettingsLogic.getPrimaryColor();
		headlineTextView.setTextColor(color);
		UiUtils.styleEnabledButton(actionButton, color);
		ImageView mergeImageView = (ImageView) v.findViewById(R.id.merge_image_view);
		mergeImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	// endregion

	// region Methods

	private void closeActivity() {
		getActivity().finish();
		// The transition is set after finish so that this screen slides down on exit, with no
		// animation for the screen beneath.
		getActivity().overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
	}

	private void startBackup() {
		stage = backupStage;
		headlineTextView.setText(R.string.Performing_backup);
		// The ids are read immediately and captured by the runnable; the backup starts delayMillis
		// later and receives mergeStage (2) as its first argument.
		final ArrayList<Long> ids = mergeLogic.getIdsForBackup();
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				backupLogic.startSemiBackupContactsRunnable(mergeStage, ids);
			}
		}, delayMillis);
	}

	/**
	 * The shown view fades from 0 to 1 over config_longAnimTime, while the hidden view becomes
	 * GONE at once, so its fade-out is never seen.
	 */
	private void crossFadeViews(final View showView, final View hideView) {

		// Set the shown view to alpha 0 before we change its visibility.
		int animationDuration = getResources().getInteger(
				android.R.integer.config_longAnimTime);
		showView.setAlpha(0f);
		showView.setVisibility(View.VISIBLE);
		showView.animate().alpha(1f).setDuration(animationDuration).setListener(null);

		// Hide the other view right away and animate it to 0% opacity.
		hideView.setAlpha(1f);
		hideView.setVisibility(View.GONE);
		hideView.animate().alpha(0f).setDuration(animationDuration).setListener(null);
	}

	private void showCompletedSummary(Bundle bundle) {
		headlineTextView.setText(R.string.Merge_Completed);
		// Bundle.getInt returns 0 for a missing key, so an absent count is shown as "0".
		int removedCounter = bundle.getInt("merged_removed_contacts_value");
		int newCounter = bundle.getInt("new_contacts_value");
		int totalCounter = bundle.getInt("total_process_value");
		removedCounterTextView.setText(String.valueOf(removedCounter));
		newCounterTextView.setText(String.valueOf(newCounter));
		totalCounterTextView.setText(String.valueOf(totalCounter));
		crossFadeViews(summaryLayout, progressLayout);
	}

	private void updateProgress(Bundle bundle) {

		int progressBarValue = bundle.getInt("progress_bar_value");
		int completedProcessValue = bundle.getInt("completed_process_value");
		int totalProcessValue = bundle.getInt("total_process_value");
		long contactId = bundle.getLong("current_contact_id");
		String contactName = bundle.getString("current_contact_name");

		Bitmap avatarBitmap = null;
		contactAvatar.setVisibility(View.VISIBLE);

		// The photo is looked up only for a nonzero id; an id of 0 or a missing id falls through
		// to the first-letter avatar.
		if (contactId != 0) {
			avatarBitmap = UiUtils.getContactRoundPhotoBitmapUiThread(contactId, getActivity().getContentResolver());
		}

		if (avatarBitmap != null) {
			contactAvatar.showBitmapOnUI(avatarBitmap);
		} else {
			contactAvatar.showFirstLetterOnUI(contactName, contactId);
		}

		contactNameTextView.setText(contactName);

		String progressText;
		// For example, in backupStage with completed 3 and total 10, the Backup_contact_s_of_s
		// string is formatted with 3 and 10.
		if (stage == backupStage) {
			progressText = String.format(getString(R.string.Backup_contact_s_of_s), completedProcessValue, totalProcessValue);
		} else {
			progressText = String.format(getString(R.string.Merging_contact_s_of_s), completedProcessValue, totalProcessValue);
		}

		progressTextView.setText(progressText);
		// The bar takes progress_bar_value exactly as sent; it is not derived here from completed
		// and total.
		progressBar.setProgress(progressBarValue);
	}

	// endregion

	// region Handler

	@Override
	public void onGetDataError(String errorDescription, int errorCode) {
		// The flag is cleared before the attachment check, so it resets even when the fragment is
		// detached.
		isMergeRun = false;
		if (!isAdded() || getActivity() == null)
			return;
		// Undoes the keepScreenOn(true) from onCreate and shows the error text.
		UiUtils.keepScreenOn(getActivity(), false);
		headlineTextView.setText(errorDescription);
	}

	@Override
	public void onGetDataDone(final Object data, int requestCode) {
		if (!isAdded() || getActivity() == null)
			return;

		// Any other request code is ignored.
		switch (requestCode) {
			case 704:
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// stage is switched before the merge starts, so the progress bundles
						// (1000) that follow use the merge wording and the bar starts again from
						// 0.
						stage = mergeStage;
						headlineTextView.setText(R.string.Merging_);
						progressBar.setProgress(0);
						mergeLogic.startMergeContactsRunnable(false);
					}
				}, delayMillis);

				break;

			case 1000:
				// Progress data that is not a Bundle is dropped without an update.
				if (data instanceof Bundle) {
					Bundle progressBundle = (Bundle) data;
					updateProgress(progressBundle);
				}

				break;

			case 202:
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// isAdded is checked again because the fragment may detach during the
						// delay; the resets below still run in that case.
						if (data instanceof Bundle && isAdded()) {
							Bundle summaryBundle = (Bundle) data;
							showCompletedSummary(summaryBundle);
						}

						isMergeRun = false;
                        // All three singletons are reset after completion, whether or not the
                        // summary was shown.
                        AccountsLogic.getInstance().resetLogic();
                        MergeLogic.getInstance().resetLogic();
                        BackThreadLogic.getInstance().resetLogic();
						// getActivity may be null by the time this delayed runnable runs.
						if (getActivity() != null)
							UiUtils.keepScreenOn(getActivity(), false);
					}
				}, delayMillis);
				break;
		}
	}

	// endregion

	// region Listeners

	@Override
	public void onClick(View view) {
		// Only the action button is handled; it closes the activity at any stage, including
		// mid-merge.
		switch (view.getId()) {
			case R.id.button:
				closeActivity();
				break;
		}
	}

	// endregion

	@Override
	protected void setThemeValues(View view) {
		// Background
		view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());

		// The title colour goes to the contact name and the removed counter and label; the
		// subtitle colour goes to the progress text and the new and total counters and labels.
		int statsTextColor = getResources().getColor(ThemeUtils.getTitleColor());
		int statsSubtitleColor = getResources().getColor(ThemeUtils.getSubtitleColor());

		contactNameTextView.setTextColor(statsTextColor);
		removedCounterTextView.setTextColor(statsTextColor);
		TextView removedTextView = (TextView) view.findViewById(R.id.removed_text_view);
		removedTextView.setTextColor(statsTextColor);

		progressTextView.setTextColor(statsSubtitleColor);
		newCounterTextView.setTextColor(statsSubtitleColor);
		totalCounterTextView.setTextColor(statsSubtitleColor);
		TextView newTextView = (TextView) view.findViewById(R.id.new_text_view);
		newTextView.setTextColor(statsSubtitleColor);
		TextView totalTextView = (TextView) view.findViewById(R.id.total_text_view);
		totalTextView.setTextColor(statsSubtitleColor);
	}
}
