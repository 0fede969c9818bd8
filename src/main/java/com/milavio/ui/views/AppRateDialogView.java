/*
 * Builds a rating prompt view from app_rate_dialog_layout that starts on a face-choice question
 * when mode is MODE_INITIAL, and on an advanced rate layout for any other mode. Tapping a face
 * clears all three face listeners, cross-fades the question into a positive or negative follow-up
 * layout, updates the mode field and hides the never-show link. Each tap is passed to the optional
 * OnRateDialogClickListener. Face taps, and never-show taps made while still in MODE_INITIAL, are
 * also logged through AnalyticsUtils. getMode lets the host read which branch the user reached.
 */
package com.milavio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

public class AppRateDialogView extends LinearLayout implements View.OnClickListener
{
	/**
	 * When the layout is built, only MODE_INITIAL versus any other value matters. MODE_POSITIVE
	 * and MODE_NEGATIVE are assigned after a face tap.
	 */
	public static final int MODE_INITIAL = 0;
	public static final int MODE_POSITIVE = 1;
	public static final int MODE_NEGATIVE = 2;

	private String source;
	private OnRateDialogClickListener clickListener;

	private LinearLayout questionLayout;
	private LinearLayout positiveLayout;
	private LinearLayout negativeLayout;
	private LinearLayout advancedLayout;

	private ImageView positiveImageView;
	private ImageView negativeImageView1;
	private ImageView negativeImageView2;
	private TextView neverShowTextView;

	/**
	 * Read only in initViews, to decide whether the never-show link is visible and clickable.
	 */
	private boolean showNeverShow;
	/**
	 * Holds the starting mode from the constructor until a face tap replaces it with MODE_POSITIVE
	 * or MODE_NEGATIVE. It also decides whether a never-show tap is logged.
	 */
	private int mode;

	public AppRateDialogView(Context context, String source, boolean showNeverShow,int mode, OnRateDialogClickListener listener)
	{
		super(context);

		this.source = source;
		this.clickListener = listener;
		this.showNeverShow = showNeverShow;
		// These fields are assigned before initViews because it reads mode and showNeverShow to
		// pick the visible layouts.
		this.mode = mode;

		initViews();
	}

	/**
	 * Fades the negative follow-up in over the question layout and hides the never-show link, so
	 * the link can no longer be tapped after a face choice.
	 */
	private void showNegative()
	{
		crossFade(negativeLayout,questionLayout);
		mode = MODE_NEGATIVE;
		neverShowTextView.setVisibility(GONE);
	}

	private void showPositive()
	{
		crossFade(positiveLayout,questionLayout);
		mode = MODE_POSITIVE;
		neverShowTextView.setVisibility(GONE);
	}

	private void crossFade(final View viewToShow,final View viewToHide)
	{
		// Both fades use the platform medium animation time, so they run in parallel for the same
		// length.
		int animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

		// Prepare the View for the animation
		viewToShow.setAlpha(0f);
		// Alpha is zeroed before the view becomes visible, so it never appears at full opacity
		// before the fade-in.
		viewToShow.setVisibility(View.VISIBLE);

		// Start the animation
		viewToShow.animate().alpha(1f).setDuration(animationDuration).setListener(null);
		// The hidden view is set GONE only when its fade ends, so it keeps its space and stays
		// drawn while fading out.
		viewToHide.animate().alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				viewToHide.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * With all three face listeners detached, a second face tap during or after the fade cannot
	 * start another cross-fade or report a second choice. Nothing in this view reattaches them.
	 */
	private void clearImageClickListeners()
	{
		positiveImageView.setOnClickListener(null);
		negativeImageView1.setOnClickListener(null);
		negativeImageView2.setOnClickListener(null);
	}

	private void initViews()
	{
		// Inflating with attachToRoot true makes the layout's children children of this view,
		// which is what lets the findViewById calls below find them.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.app_rate_dialog_layout,this,true);

		questionLayout = findViewById(R.id.question_layout);
		positiveLayout = findViewById(R.id.positive_layout);
		negativeLayout = findViewById(R.id.negative_layout);
		advancedLayout = findViewById(R.id.advanced_layout);

		//Show the question layout or the advanced layout according to the mode
		if (mode == MODE_INITIAL){
			questionLayout.setVisibility(VISIBLE);
			advancedLayout.setVisibility(GONE);
		} else {
			advancedLayout.setVisibility(VISIBLE);
			questionLayout.setVisibility(GONE);
		}
		// Whatever the mode, both follow-up layouts start GONE and appear only through crossFade.
		positiveLayout.setVisibility(GONE);
		negativeLayout.setVisibility(GONE);

		ImageView cancelImageView = findViewById(R.id.cancel_imageView);
		cancelImageView.setOnClickListener(this);

		Button closeButton = findViewById(R.id.close_button);
		Button rateButton = findViewById(R.id.rate_button);
		Button advancedRateButton = findViewById(R.id.advanced_rate_button);
		TextView sendFeedbackTextView = findViewById(R.id.send_feedback_textView);

		sendFeedbackTextView.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		rateButton.setOnClickListener(this);
		advancedRateButton.setOnClickListener(this);

		int primaryColor = SettingsLogic.getPrimaryColor();
		UiUtils.styleEnabledButton(closeButton,primaryColor);
		UiUtils.styleEnabledButton(rateButton,primaryColor);
		UiUtils.styleEnabledButton(advancedRateButton,primaryColor);

		positiveImageView = findViewById(R.id.positive_imageView);
		negativeImageView1 = findViewById(R.id.negative_imageView_1);
		negativeImageView2 = findViewById(R.id.negative_imageView_2);

		positiveImageView.setOnClickListener(this);
		negativeImageView1.setOnClickListener(this);
		negativeImageView2.setOnClickListener(this);

		TextView questionTextView = findViewById(R.id.question_textView);
		// The question string is a format string filled with the app name from PackageLogic.
		questionTextView.setText(String.format(getContext().getString(R.string.How_happy_are_you_with_s),
				PackageLogic.getInstance().getAppName(getContext())));

		neverShowTextView = findViewById(R.id.never_show_textView);

		// When showNeverShow is false the link stays GONE and gets no listener, so its onClick
		// case cannot fire.
		if (showNeverShow)
		{
			neverShowTextView.setVisibility(VISIBLE);
			neverShowTextView.setOnClickListener(this);
		}
		else
		{
			neverShowTextView.setVisibility(GONE);
		}

		//Set colors according to theme
		int textColor = ContextCompat.getColor(getContext(),ThemeUtils.getTitleColor());
		int secondTextColor = ContextCompat.getColor(getContext(),ThemeUtils.getSubtitleExtraColor());

		questionTextView.setTextColor(textColor);
		neverShowTextView.setTextColor(secondTextColor);
		cancelImageView.setColorFilter(secondTextColor, PorterDuff.Mode.SRC_IN);

		((TextView)findViewById(R.id.question_headline)).setTextColor(textColor);
		((TextView)findViewById(R.id.thank_you_textView)).setTextColor(textColor);
		TextView loveSimplerTextView = findViewById(R.id.love_simpler_text_view);
		loveSimplerTextView.setTextColor(textColor);
		String appName = PackageLogic.getInstance().getAppName(getContext());
		loveSimplerTextView.setText(getContext().getString(R.string.Love_Simpler_question,appName));
		((TextView)findViewById(R.id.please_rate_textView)).setTextColor(textColor);

		((TextView)findViewById(R.id.thank_you_negative_textView)).setTextColor(textColor);
		((TextView)findViewById(R.id.email_us_textView)).setTextColor(textColor);
		((TextView)findViewById(R.id.if_you_find_useful_textView)).setTextColor(textColor);

	}

	public int getMode()
	{
		return this.mode;
	}

	@Override
	public void onClick(View v)
	{
		// Each listener call is guarded because the listener may be null, while the analytics
		// calls run whether or not a listener is set.
		switch (v.getId())
		{
			// Listeners are cleared before the fade starts. The host is then told of the choice,
			// and the tap is logged as happy.
			case R.id.positive_imageView:
			{
				//Don't allow click on the others while fading
				clearImageClickListeners();

				showPositive();
				if (clickListener != null)
				{
					clickListener.onPositiveImageClick();
				}

				//Analytics
				AnalyticsUtils.faceDialogClick(getContext(),"happy");

				break;
			}
			// Both negative faces lead to the same negative layout and callback. They differ only
			// in the analytics label: sad here, normal for the second face.
			case R.id.negative_imageView_1:
			{
				//Don't allow click on the others while fading
				clearImageClickListeners();

				showNegative();
				if (clickListener != null)
				{
					clickListener.onNegativeImageClick();
				}

				//Analytics
				AnalyticsUtils.faceDialogClick(getContext(),"sad");

				break;
			}
			case R.id.negative_imageView_2:
			{
				//Don't allow click on the others while fading
				clearImageClickListeners();


				showNegative();
				if (clickListener != null)
				{
					clickListener.onNegativeImageClick();
				}

				//Analytics
				AnalyticsUtils.faceDialogClick(getContext(),"normal");

				break;
			}
			case R.id.send_feedback_textView:
			{
				if (clickListener != null)
				{
					clickListener.onSendFeedbackClick();
				}
				break;
			}
			// The question-flow rate button and the advanced layout's rate button both report the
			// same onRateClick.
			case R.id.rate_button:
			case R.id.advanced_rate_button:
			{
				if (clickListener != null)
				{
					clickListener.onRateClick();
				}
				break;
			}
			// A cancel tap reports onCancelClick and, having no break, continues into the close
			// case, so onDismissed is reported as well. A close tap reports only onDismissed.
			case R.id.cancel_imageView:
				if (clickListener != null){
					clickListener.onCancelClick();
				}
			case R.id.close_button:
			{
				if (clickListener != null)
				{
					clickListener.onDismissed();
				}
				break;
			}
			case R.id.never_show_textView:
			{
				if (clickListener != null)
				{
					clickListener.onNeverShowClick();
				}

				//Analytics only if it was clicked from the initial question
				if (mode == MODE_INITIAL)
				{
					AnalyticsUtils.faceDialogClick(getContext(), "never_show_again");
				}
				break;
			}
		}
	}

	/**
	 * The host implements these callbacks. Each tap reaches exactly one of them, except cancel,
	 * which calls onCancelClick and then onDismissed.
	 */
	public interface OnRateDialogClickListener
	{
		void onPositiveImageClick();

		void onNegativeImageClick();

		void onRateClick();

		void onSendFeedbackClick();

		void onNeverShowClick();

		void setDialog(AlertDialog dialog);

		void onCancelClick();

		void onDismissed();
	}
}
