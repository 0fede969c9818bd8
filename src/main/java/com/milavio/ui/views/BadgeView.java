/*
 * Shows a tinted badge with text, plus an optional alert icon or facebook icon, from
 * badge_view_layout. It starts hidden at zero alpha and zero scale. show animates it up to full
 * size, and hideWithAnimation shrinks it back. showAlert and showFacebookLogin reveal their icon
 * and then call show with null text.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.milavio.R;

public class BadgeView extends RelativeLayout
{
	private ImageView backgroundView;
	private TextView textView;
	private ImageView facebookIcon;
	private ImageView alertIcon;

	public BadgeView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		initViews();
	}

	public BadgeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initViews();
	}

	public BadgeView(Context context)
	{
		super(context);

		initViews();
	}

	private void initViews()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.badge_view_layout,this,true);

		backgroundView = (ImageView) findViewById(R.id.background);
		textView = (TextView) findViewById(R.id.text);
		facebookIcon = (ImageView) findViewById(R.id.facebook);
		alertIcon = (ImageView) findViewById(R.id.alert);

		// Default background tint, which showAlert replaces with the alert badge color.
		backgroundView.setColorFilter(Color.parseColor("#FB5A80"), PorterDuff.Mode.SRC_IN);
		hide();
	}

	/**
	 * Hides instantly with no animation and also hides both icons. hideWithAnimation, by contrast,
	 * leaves icon visibility as it is.
	 */
	public void hide()
	{
		setAlpha(0);
		setScaleX(0);
		setScaleY(0);
		facebookIcon.setVisibility(GONE);
		alertIcon.setVisibility(GONE);
	}

	public void hideWithAnimation()
	{
		animate().alpha(0).scaleX(0).scaleY(0).setInterpolator(new FastOutSlowInInterpolator()).start();
	}

	public void show(String text)
	{
		// Non-null text hides the facebook icon. Null text, as passed by showAlert and
		// showFacebookLogin, leaves the icons as they are.
		if (text != null)
		{
			facebookIcon.setVisibility(GONE);
		}

		textView.setText(text);

		// Animates only when not already fully shown, so repeated calls just update the text. A
		// badge partway through hideWithAnimation also has alpha below 1 and is brought back up.
		if (getAlpha() < 1)
		{
			animate().alpha(1).scaleX(1).scaleY(1).setInterpolator(new FastOutSlowInInterpolator()).start();
		}
	}

	public void showAlert()
	{
		//Show the alert icon
		alertIcon.setVisibility(VISIBLE);
		//Use the alert badge color for the background
		backgroundView.setColorFilter(ContextCompat.getColor(getContext(), R.color.backup_tool_badge_color), PorterDuff.Mode.SRC_IN);
		show(null);
	}

	public void showFacebookLogin()
	{
		facebookIcon.setVisibility(VISIBLE);
		show(null);
	}
}
