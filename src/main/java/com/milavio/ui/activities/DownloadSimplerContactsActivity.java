/*
 * Shows a thank-you screen that puts the current app's name into a formatted string and shows the
 * icon found for its package name, plus a tappable layout that opens the store listing for
 * com.milavio.contacts. A tap goes through a nested listener that calls back into the activity.
 * The store page is started for a result under a fixed request code, and when a result with that
 * code returns, the activity acts as if Back were pressed.
 */
package com.milavio.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavio.logic.PackageLogic;
import com.milavio.merge.R;

public class DownloadSimplerContactsActivity extends BaseActivity
{
	/**
	 * Shared by both store launches and matched in onActivityResult, so results with other codes
	 * only reach the superclass.
	 */
	private final int requestCode = 676;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_download_simpler_contacts);

		showThankYouText();
		showAppIcon();

		RelativeLayout downloadLayout = (RelativeLayout) findViewById(R.id.download_layout);
		downloadLayout.setOnClickListener(new DownloadClickListener(this));
	}


	private void showThankYouText()
	{
		TextView thankYouTextView = (TextView) findViewById(R.id.thank_you_text_view);

		PackageLogic packageLogic = PackageLogic.getInstance();
		String appName = packageLogic.getAppName(this);

		thankYouTextView.setText(String.format(getString(R.string.thanks_for_downloading_simpler), appName));
	}


	private void showAppIcon()
	{
		ImageView currentAppIconImgView = (ImageView) findViewById(R.id.current_app_icon);

		PackageLogic packageLogic = PackageLogic.getInstance();
		String packageName = getPackageName();
		int appIconResId = packageLogic.getAppIconResId(packageName);

		currentAppIconImgView.setImageResource(appIconResId);
	}


	final void openPlayStorePage()
	{
		try
		{
			// The market scheme is tried first; if no activity can handle it, the web URL is tried
			// instead, and a failure there is only printed, leaving the screen open.
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.milavio.contacts")), requestCode);
		}
		catch (ActivityNotFoundException exception)
		{
			try
			{
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.milavio.contacts")), requestCode);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The parameter hides the field, so the field must be named through this.
		if (requestCode == this.requestCode)
		{
			onBackPressed();
		}
	}


	/**
	 * Opens the store listing when the download row is tapped.
	 */
	static class DownloadClickListener implements View.OnClickListener
	{
		private final DownloadSimplerContactsActivity activity;

		DownloadClickListener(DownloadSimplerContactsActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			activity.openPlayStorePage();
		}
	}
}
