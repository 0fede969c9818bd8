/*
 * Picks the screen that follows launch. A dial or view intent with a tel URI, or with a contact or
 * phone item URI whose first "data1" value can be read, has its number saved to preferences and
 * opens MainActivity in a fresh task. Any other start resets the saved tab counter and uses the
 * first-run flag to choose WelcomeActivity or MainActivity. onNewIntent runs the same dial check
 * but does nothing when it fails.
 */
package com.milavio.ui.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.milavio.utils.FilesUtils;

/**
 * Entry activity that routes the program to the next activity.
 */
public class LaunchActivity extends BaseActivity
{
	private final String telScheme = "tel";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (handleDialIntent(intent))
		{
			startActivityAndFinish(MainActivity.class, true);
		}
		else
		{
			routeToStartScreen();
		}
	}


	private void routeToStartScreen()
	{
		FilesUtils.saveToPreferences("last_used_tab_counter", 0);

		// Defaults to true when the flag was never saved, so a first launch goes to
		// WelcomeActivity.
		boolean isFirstRun = FilesUtils.getBooleanFromPreferences("is_first_run", true);
		Class clazz = isFirstRun ? WelcomeActivity.class : MainActivity.class;
		startActivityAndFinish(clazz, false);
	}


	private void startActivityAndFinish(Class clazz, boolean finishAll)
	{
		Intent intent = new Intent(this, clazz);

		if (finishAll)
		{
			// Clears any existing task, so MainActivity starts as the only activity rather than on
			// top of old screens.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}


	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (handleDialIntent(intent))
		{
			startActivityAndFinish(MainActivity.class, true);
		}
	}


	private boolean handleDialIntent(Intent intent)
	{
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action))
		{
			Uri uri = intent.getData();

			if (uri != null)
			{
				if (telScheme.equals(uri.getScheme()))
				{
					// For a URI such as "tel:123", this stores "123".
					FilesUtils.saveToPreferences("show_phone_number_in_dailpad", uri.getSchemeSpecificPart());
					return true;
				}
				else if ("vnd.android.cursor.item/contact".equals(type) || "vnd.android.cursor.item/phone_v2".equals(type))
				{
					// A null cursor or an empty result falls through to false, so the normal start
					// screen is used.
					Cursor phone = getContentResolver().query(uri, new String[] {"data1"}, null, null, null);
					if (phone != null)
					{
						try
						{
							if (phone.moveToFirst())
							{
								String number = phone.getString(0);
								FilesUtils.saveToPreferences("show_phone_number_in_dailpad", number);
								return true;
							}
						}
						finally
						{
							phone.close();
						}
					}
				}
			}
		}

		return false;
	}
}
