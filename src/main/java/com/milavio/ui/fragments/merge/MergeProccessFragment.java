/*
 * Shows the progress of a contact backup and then a merge, and ends on a summary of counts.
 * onCreateView binds the widgets and sets the action bar. It then schedules a BackupRunnable one
 * second later with the ids that mergeLogic returns. Results come back through onGetDataDone by
 * request code: progress bundles refresh the contact photo, name, text and bar, and two other
 * codes each schedule a further runnable after one second. currentPhase picks which progress text
 * is shown. showMergeResult fills the counters and cross-fades from the progress layout to the
 * summary layout, and the button finishes the activity.
 */
package com.milavio.ui.fragments.merge;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher.ViewFactory;

import com.milavio.logic.BackupLogic;
import com.milavio.logic.LogicManager;
import com.milavio.logic.MergeLogic;
import com.milavio.merge.R;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;

public class MergeProccessFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Null until registerToLogic assigns it; startBackup dereferences it, so registration must
	 * have happened before onCreateView runs.
	 */
	MergeLogic mergeLogic;
	BackupLogic backupLogic;

	TextView headlineTextView;
	ProgressBar progressBar;

	private Button actionButton;
	private TextView removedCounterTextView;
	private TextView newCounterTextView;
	private TextView totalCounterTextView;
	private TextView contactNameTextView;
	private TextView progressTextView;

	private ImageSwitcher contactImageSwitcher;

	private LinearLayout progressLayout;
	private RelativeLayout summaryLayout;

	/**
	 * Only startBackup assigns this in the shown code; in updateProgress any value other than
	 * stepBackup selects the merging text.
	 */
	int currentPhase;
	private final int stepBackup = 1;
	private final int stepMerge = 2;
	
	/**
	 * Also used as a switch case label in onGetDataDone, which is allowed only because it is a
	 * final int with a constant initializer; making it non-final would break compilation.
	 */
	private final int progressUpdateCode = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.keepScreenOn(getActivity(), true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_merge_proccess, container, false);

		// Must run before startBackup and setThemeValues, since both dereference the view fields
		// assigned here.
		initViews(rootView);

		initActionBar();

		// start the backup proccess
		startBackup();
		
		setThemeValues(rootView);

		return rootView;
	}

	@Override
	protected void setThemeValues(View rootView) {
		
		rootView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
		int titleColor = getResources().getColor(ThemeUtils.getTitleColor());
		int subtitleColor = getResources().getColor(ThemeUtils.getSubtitleColor());
		
		contactNameTextView.setTextColor(titleColor);
		removedCounterTextView.setTextColor(titleColor);
		((TextView)rootView.findViewById(R.id.removed_text_view)).setTextColor(titleColor);
		
		progressTextView.setTextColor(subtitleColor);
		newCounterTextView.setTextColor(subtitleColor);
		totalCounterTextView.setTextColor(subtitleColor);
		((TextView)rootView.findViewById(R.id.new_text_view)).setTextColor(subtitleColor);
		((TextView)rootView.findViewById(R.id.total_text_view)).setTextColor(subtitleColor);
	}

	private void initViews(View rootView) {
		actionButton = (Button) rootView.findViewById(R.id.button);
		actionButton.setOnClickListener(this);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

		headlineTextView = (TextView) rootView.findViewById(R.id.headline_text_view);
		removedCounterTextView = (TextView) rootView.findViewById(R.id.removed_counter_text_view);
		newCounterTextView = (TextView) rootView.findViewById(R.id.new_counter_text_view);
		totalCounterTextView = (TextView) rootView.findViewById(R.id.total_counter_text_view);
		contactNameTextView = (TextView) rootView.findViewById(R.id.contact_name_text_view);
		progressTextView = (TextView) rootView.findViewById(R.id.progress_text_view);
		contactImageSwitcher = (ImageSwitcher) rootView.findViewById(R.id.contact_image_view);

		progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_layout);
		summaryLayout = (RelativeLayout) rootView.findViewById(R.id.summary_layout);

		// set the image  factory that defines how the switcher will load images
		contactImageSwitcher.setFactory(new ViewFactory() {

			@Override
			public View makeView() {
				// ImageSwitcher calls this factory to build its child views, and it needs them
				// before setImageDrawable or setImageResource in updateProgress can be used.
				ImageView myView = new ImageView(getActivity());
				myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				return myView;
			}
		});

	}

	private void initActionBar() {
		getActivity().getActionBar().setTitle(getString(R.string.merge));

		getActivity().getActionBar().setSubtitle(null);
	}

	private void startBackup() {
		currentPhase = stepBackup;
		headlineTextView.setText(R.string.performing_backup);

		// send the backup request after a short delay
		ArrayList entitiesToMerge =  mergeLogic.getIdsForBackup();
		// The request is not started directly but posted on _handler to run 1000 ms later.
		_handler.postDelayed(new BackupRunnable(this, entitiesToMerge), 1000);
	}

	@Override
	public void onGetDataDone(Object data, int requestCode) {

		// check that the fragment is attached to activity
		if (isAdded() && getActivity() != null) {
			switch (requestCode) {

				// Codes 202 and 704 do no work here, only post their runnables 1000 ms later;
				// unknown codes fall to default and are ignored.
				case 202:{
					_handler.postDelayed(new DataReadyRunnable(this, data), 1000);
					
					break;
				}
				
				case 704:{
					_handler.postDelayed(new ProgressCompleteRunnable(this), 1000);
					break;
				}
				
				case progressUpdateCode:{
					// Data that is not a Bundle is silently dropped, so the progress view keeps
					// its previous values.
					if (data instanceof Bundle) {
						updateProgress((Bundle)data);
					}

					break;
				}

				default:{
					break;}
			}
		}
	}

	// Package-private, as the fields above, for the runnable that receives the merge result.
	void showMergeResult(Bundle result) {
		// update the title
		headlineTextView.setText(R.string.merge_completed);

		// Bundle.getInt returns 0 for a missing key, so an incomplete result shows zeros rather
		// than failing.
		int mergedRemovedContactsValue = result.getInt("merged_removed_contacts_value");
		int newContactsValue = result.getInt("new_contacts_value");
		int totalProccessValue = result.getInt("total_proccess_value");

		removedCounterTextView.setText(String.valueOf(mergedRemovedContactsValue));
		newCounterTextView.setText(String.valueOf(newContactsValue));
		totalCounterTextView.setText(String.valueOf(totalProccessValue));

		crossFadeViews(summaryLayout, progressLayout);
	}

	private void updateProgress(Bundle bundle) {
		// Read as-is and passed to setProgress, so the sender must already scale it to the bar's
		// range.
		int progressBarpValue = bundle.getInt("progress_bar_value");

		int completedProccessValue = bundle.getInt("completed_proccess_value");
		int totalProccessValue = bundle.getInt("total_proccess_value");
		// getLong gives 0 when the key is absent, which skips the photo lookup below and goes to
		// the placeholder.
		long currentContactId =  bundle.getLong("current_contact_id");
		String currentContactName =  bundle.getString("current_contact_name");

		Bitmap contactPhotoBitmap = null;

		// A photo lookup runs only for a nonzero id; when it returns null, the placeholder chosen
		// from the same id is used instead.
		if (currentContactId != 0) {
			contactPhotoBitmap = UiUtils.getContactRoundPhotoBitmapUiThread(currentContactId, getActivity().getContentResolver());
		}

		if (contactPhotoBitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(getResources(), contactPhotoBitmap);
			contactImageSwitcher.setImageDrawable(drawable);
		}
		else {
			contactImageSwitcher.setImageResource(UiUtils.getContactRoundPlaceHolder(currentContactId));
		}

		// set the contact name
		contactNameTextView.setText(currentContactName);

		// update the progress text
		String progressText = (currentPhase == stepBackup ? String.format(getString(R.string.backup_contact_s_of_s), completedProccessValue, totalProccessValue) : String.format(getString(R.string.merging_contact_s_of_s), completedProccessValue, totalProccessValue));
		progressTextView.setText(progressText);

		progressBar.setProgress(progressBarpValue);
	}

	
	
	@Override
	public void onGetDataError(String errorMessage, int requestCode) {
		if (isAdded() && getActivity() != null) {
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			exitActivity();
		}
	}

	@Override
	protected void registerToLogic() {
		// register to MergeLogic
		mergeLogic = LogicManager.getInstance().getMergeLogic();
		// Both logic objects get the same handler, so backup and merge results arrive through the
		// one onGetDataDone.
		mergeLogic.registerUiHandler(getHandler());

		// register to BackupLogic
		backupLogic = LogicManager.getInstance().getBackupLogic();
		backupLogic.registerUiHandler(getHandler());
	}

	@Override
	protected void unRegisterFromLogic() {
		// unregister from MergeLogic
		mergeLogic.unRegisterUiHandler(getHandler());

		// unregister from BackupLogic
		backupLogic.unRegisterUiHandler(getHandler());
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button:{
			exitActivity();
			break;}

		default:{
			break;}
		}
	}
	
	/**
	 * The transition is overridden right after finish so the exit uses the slide-down animation
	 * instead of the default.
	 */
	private void exitActivity() {
		// close the activity
		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
	}


	/**
	 * show one view when hiding the other
	 * 
	 * @param viewToShow the view to fade in
	 * @param viewToHide the view to hide
	 */
	private void crossFadeViews(View viewToShow, final View viewToHide) {

		// The duration comes from the platform's config_longAnimTime and is shared by both
		// animations.
		int shortAnimationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);

		// Set the content view to 0% opacity but visible, so that it is visible
		// (but fully transparent) during the animation.
		viewToShow.setAlpha(0f);
		viewToShow.setVisibility(View.VISIBLE);

		// Animate the content view to 100% opacity, and clear any animation
		// listener set on the view.
		viewToShow.animate().alpha(1f).setDuration(shortAnimationDuration).setListener(null);

		// Hide the loading view right away and animate it to 0% opacity.
		viewToHide.setAlpha(1f);
		viewToHide.setVisibility(View.GONE);
		viewToHide.animate().alpha(0f).setDuration(shortAnimationDuration).setListener(null);
	}

}
