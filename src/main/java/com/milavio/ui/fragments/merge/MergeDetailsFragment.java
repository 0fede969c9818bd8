/*
 * Shows one duplicate group as a list: a header, the merged contact, a second header, then every
 * duplicate that the merge would delete. The screen mode read from the fragment arguments decides
 * which buttons appear. In details mode, accept and ignore record a checked or ignored state in
 * the shared MergeLogic singleton under the list item id, then go back. In the merge modes, the
 * merge button checks the login requirement, then the free-merge quota, then permissions, before
 * starting the merge through MergeLogic. The UiHandler is registered with MergeLogic in onCreate
 * and unregistered in onDestroy, and the merge-finished result arrives in onGetDataDone.
 */
package com.milavio.ui.fragments.merge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.MergeEntity;
import com.milavio.data.UiHandler;
import com.milavio.data.contact.Contact;
import com.milavio.interfaces.ICheckboxClickListener;
import com.milavio.interfaces.IHandlerCallback;
import com.milavio.interfaces.IMergeDetailsEditListener;
import com.milavio.logic.ConfigurationLogic;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.ContactDetailsActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.adapters.MergeDetailsAdapter;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.EditContactNameView;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;

/**
 * One object serves as the listener for list rows, the adapter checkbox, the buttons, the name
 * edit action and the MergeLogic results, so each callback below is dispatched by view id or
 * request code.
 */
public class MergeDetailsFragment extends BaseFragment implements AdapterView.OnItemClickListener, ICheckboxClickListener, View.OnClickListener, IMergeDetailsEditListener, IHandlerCallback
{
	//==============================================================================================
	// Constants
	//==============================================================================================
	public static final int MODE_DETAILS = 0;
	/**
	 * The three modes pick the buttons in setupButtons. MODE_DETAILS (0) is also the default when
	 * the arguments carry no mode.
	 */
	public static final int MODE_MANUAL_MERGE = 1;
	public static final int MODE_FILTERS_MERGE = 2;
	/**
	 * An argument key for the count shown on the merge-all button. A count of zero, or no value,
	 * hides that button in filters mode.
	 */
	public static final String MORE_DUPLICATES_COUNTER_KEY = "more_duplicates_counter_key";
	public static final String SCREEN_MODE_INTENT_EXTRA_KEY = "screen_mode_intent_extra_key";
	/**
	 * A request code for the login screen. Only a RESULT_OK answer retries onMergeClick.
	 */
	public static final int LOGIN_FOR_MANUAL_MERGE_REQ_CODE = 217;

	//==============================================================================================
	// Callbacks
	//==============================================================================================
	public interface OnMergeAllClickListener
	{
		/**
		 * Implemented by the host activity and picked up in onAttach. mergeAll hands control to
		 * it.
		 */
		void onMergeAllClick ();
	}

	//==============================================================================================
	// Members
	//==============================================================================================
	private MergeEntity mergeEntity;
	private MergeDetailsAdapter adapter;
	private ListView listView;
	/**
	 * A raw list mixing String headers with Contact objects. Index 0 is a header, 1 is the merged
	 * contact, 2 is a header, and 3 onward are the duplicates. onItemClick relies on this layout.
	 */
	private ArrayList details;
	/**
	 * The key for this group's checked and ignored state in MergeLogic. It stays -1 only when
	 * there are no arguments; getLong returns 0 for a missing key.
	 */
	private long listItemId = -1;
	private MergeLogic mergeLogic;
	private int screenMode;
	private int moreDuplicatesCount;
	private OnMergeAllClickListener mergeAllListener;
	private Snackbar permissionSnackbar;

	//==============================================================================================
	// Override Methods
	//==============================================================================================
	@Nullable
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		return inflater.inflate(R.layout.fragment_merge_details, container, false);
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The handler must exist before it is registered on the next lines, because MergeLogic
		// reports back through it to onGetDataDone.
		_handler = new UiHandler(this, getClass().getSimpleName());
		mergeLogic = MergeLogic.getInstance();
		// Paired with the unregister call in onDestroy.
		mergeLogic.registerUiHandler(getHandler());

		Bundle args = getArguments();

		if (args != null)
		{
			// The arguments must carry a merge entity, because the list, the title and the buttons
			// read it without null checks.
			this.mergeEntity = (MergeEntity) args.getSerializable("merge_entity_data");
			listItemId = args.getLong("merge__list_item_id");
			// Items are added in a fixed order that yields the header, merged contact, header and
			// duplicates layout described on the details field.
			this.details = new ArrayList();
			this.details.add(getString(R.string.Merged_Contact));
			this.details.add(mergeEntity.getMergedContact());

			// Builds a header such as "<Duplicates> (<Will be deleted>)" from two string
			// resources.
			String deletedContactsTitle = String.format("%s (%s)", getString(R.string.Duplicates), getString(R.string.Will_be_deleted));
			this.details.add(deletedContactsTitle);
			this.details.addAll(mergeEntity.getContacts());
			this.screenMode = args.getInt(SCREEN_MODE_INTENT_EXTRA_KEY, MODE_DETAILS);
			this.moreDuplicatesCount = args.getInt(MORE_DUPLICATES_COUNTER_KEY, 0);
			// Only filters mode gets the menu with the not-duplicate item.
			setHasOptionsMenu(screenMode == MODE_FILTERS_MERGE);
		}
	}

	@Override
	public void onViewCreated (View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setupButtons(view);
		setThemeValues(view);
	}

	@Override
	public void onResume ()
	{
		super.onResume();
		// Refreshed on every resume so the title is restored after returning from screens this
		// fragment opens.
		updateActionBarTitle();
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		mergeLogic.unRegisterUiHandler(getHandler());
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// A successful login runs onMergeClick again, which re-checks the quota and permissions. A
		// cancelled login does nothing.
		if (requestCode == LOGIN_FOR_MANUAL_MERGE_REQ_CODE && resultCode == Activity.RESULT_OK)
		{
			onMergeClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// The inflated menu holds menu_ignore, which is handled in onOptionsItemSelected.
		inflater.inflate(R.menu.merge_details_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_ignore:
				String ignoreContactTitle = getString(R.string.Set_as_not_duplicate);
				String ignorePositiveText = getString(R.string.Not_duplicate);
				String ignoreNegativeText = getString(R.string.Cancel);
				DialogInterface.OnClickListener ignoreClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							// Records the current time through FilesUtils, then marks the whole
							// group as ignored, clears the duplicate-found flag and asks for the
							// filter list to be rebuilt.
							FilesUtils.setContactsDirtyBitTime(System.currentTimeMillis());
							mergeLogic.addToIgnoreMap(mergeEntity.getContacts());
							mergeLogic.setDuplicateFound(false);
							mergeLogic.setRefreshFilterList(true);
							// The screen is left only outside filters mode; in filters mode it
							// stays open.
							if (screenMode != MODE_FILTERS_MERGE && getActivity() != null)
							{
								getActivity().onBackPressed();
							}
						}
					}
				};
				// Only the positive button acts; cancel just closes the dialog.
				DialogUtils.createTwoButtonsDialog(getActivity(), ignoreContactTitle, ignorePositiveText, ignoreNegativeText, ignoreClick).show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// 204 is the code used by requestMergePermissions; any other code goes to the base class.
		if (requestCode != 204)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// When every permission is granted the merge is retried. A denial ends here silently.
		if (PermissionUtils.verifyPermissions(grantResults))
		{
			onMergeClick();
		}
	}

	@Override
	public void onStop ()
	{
		super.onStop();
		// A visible snackbar is dismissed whenever the fragment stops.
		hidePermissionSnackbar();
	}
	//==============================================================================================
	// Callback Override Methods
	//==============================================================================================
	@Override
	public void onAttach (Context context)
	{
		super.onAttach(context);
		// The instanceof test comes before the cast. A host that does not implement the interface
		// leaves the listener null, which makes mergeAll do nothing.
		if (context instanceof OnMergeAllClickListener)
		{
			try
			{
				mergeAllListener = (OnMergeAllClickListener) context;
			}
			catch (ClassCastException e)
			{
				Logger.e(context.getClass().getSimpleName() + " must implement OnMergeAllClickListener");
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onGetDataDone (Object object, int requestCode)
	{
		// Results can arrive after the fragment has been detached, so they are dropped.
		if (!isAdded() || getActivity() == null)
		{
			return;
		}
		switch (requestCode)
		{
			// Merge finished
			case 202:
				// A merge-finished result is handled only while the fragment is visible.
				if (!isVisible())
				{
					return;
				}
				dismissProgressDialog();
				// RESULT_OK tells the caller of this activity that a merge took place.
				getActivity().setResult(Activity.RESULT_OK);

				try
				{
					// If the back press throws, the code falls back to popping the back stack.
					// When the stack is empty or popping also throws, it finishes the activity.
					getActivity().onBackPressed();
				}
				catch (Exception e)
				{
					if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0)
					{
						try
						{
							getFragmentManager().popBackStackImmediate();
						}
						catch (Exception innerException)
						{
							closeScreen();
						}
					}
					else
					{
						closeScreen();
					}
				}
		}
	}

	@Override
	public void onGetDataError (String error, int requestCode)
	{

	}

	//==============================================================================================
	// Listeners
	//==============================================================================================
	@Override
	public void onItemClick (AdapterView <?> parent, View view, int position, long id)
	{
		Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
		// Position 1 is the merged contact. It is rebuilt from the duplicates rather than opened
		// by URI.
		if (position == 1)
		{
			// Each duplicate is first filled with all its details in place, so the merged contact
			// built next combines full data under the current, possibly edited, display name.
			for (Contact duplicateContact : mergeEntity.getContacts())
			{
				addContactDetails(duplicateContact);
			}
			Contact mergedContact = mergeLogic.createMergedContact(mergeEntity.getMergedContact().getDisplayName(), mergeEntity.getContacts());
			intent.putExtra("arg_contact_object", mergedContact);
			intent.putExtra("arg_contact_id", mergedContact.getId());
		}
		else
		{
			Contact currentContact = adapter.getContact(position);
			// Any other row is opened by its contacts URI, with the contact id appended as the
			// last path segment.
			intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(currentContact.getId()))));
			intent.putExtra("arg_contact_id", currentContact.getId());
		}
		// These flags tell the details activity that it was opened from the merge screen.
		intent.putExtra("arg_from_merge_screen", true);
		intent.putExtra("launched_from_simpler", true);
		intent.putExtra("launched_from_merged_contact_details", true);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
	}

	@Override
	public void onCheckBoxClick ()
	{
		// Flips the adapter's checkbox, marks the merge data as modified, and stores the inverted
		// checked value for this group in MergeLogic.
		adapter.toggleCheckBox();
		MergeLogic.getInstance().setModified(true);
		// Re-verse the checked status of the selected contact
		boolean currentValue = mergeLogic.getCheckedValue(listItemId);
		//Set the new value after accepting
		mergeLogic.setCheckedValue(listItemId, !currentValue);
		// Close the screen after a short delay
		listView.postDelayed(new Runnable()
		{
			@Override
			public void run ()
			{
				if (getActivity() != null)
				{
					getActivity().onBackPressed();
				}
			}
		}, 300);
	}

	@Override
	public void onClick (View v)
	{
		switch (v.getId())
		{
			case R.id.merge_button:
				// Without permissions a request is made, and its answer returns through
				// onRequestPermissionsResult, which calls onMergeClick.
				if (PermissionUtils.hasBackupsMergePermissions(getActivity()))
				{
					onMergeClick();
				}
				else
				{
					requestMergePermissions();
				}
				break;
			case R.id.ignore_button:
				// Records this group as ignored in MergeLogic, then leaves.
				mergeLogic.setIgnoredItemFromDetailsId(listItemId);
				getActivity().onBackPressed();
				break;
			case R.id.accept_button:
				// An already checked group just goes back. Otherwise onCheckBoxClick checks it,
				// which also goes back after a delay.
				if (adapter.isChecked())
				{
					getActivity().onBackPressed();
				}
				else
				{
					onCheckBoxClick();
				}
				break;
			case R.id.merge_all_button:
				mergeAll();
				break;
		}
	}

	@Override
	public void onEditMergedContactClick ()
	{
		// Collects unique display names in order; for example "Ann", "Ann", "Bob" gives ["Ann",
		// "Bob"].
		ArrayList <String> namesToSuggest = new ArrayList <>();
		for (Contact contact : mergeEntity.getContacts())
		{
			String name = contact.getDisplayName();
			if (!namesToSuggest.contains(name))
			{
				namesToSuggest.add(name);
			}
		}
		final EditContactNameView editContactNameView = new EditContactNameView(getActivity(), namesToSuggest);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		AlertDialog dialog = alert.setTitle(R.string.Edit_contact_name)
				.setView(editContactNameView)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						String userInput = editContactNameView.getUserInput();
						// Renames the merged contact inside the entity the adapter also holds, so
						// notifyDataSetChanged shows the new name. A later tap on row 1 builds the
						// merged contact with it.
						mergeEntity.getMergedContact().setDisplayName(userInput);
						adapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				}).create();
		// EditContactNameView enables or disables the OK button through this listener, which is
		// why the dialog is created before the listener is set.
		editContactNameView.setListener(new EditContactNameView.IEnableDialogButtonListener()
		{
			@Override
			public void setButtonEnabled (boolean enabled)
			{
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
			}
		});
		dialog.show();
	}

	//==============================================================================================
	// Private Methods
	//==============================================================================================
	private void addContactDetails (Contact contact)
	{
		// Loads all details into the given contact object itself; the return value is not used.
		ContactsLogic.getInstance().addAllDetailsToContact(getContext(), contact);
	}

	private void requestMergePermissions ()
	{
		// A request is made only when backup/merge permissions are missing. The answer returns with
		// code 204.
		if (!PermissionUtils.hasBackupsMergePermissions(getActivity()))
		{
			String[] permissions = PermissionUtils.getBackupMergePermission(getActivity());
			PermissionUtils.shouldShowRequestPermissionRationale(getActivity(), permissions);
			// Uses 204, the code onRequestPermissionsResult checks for.
			requestPermissions(permissions, 204);
		}
	}

	private void closeScreen ()
	{
		try
		{
			// Any exception from finish, such as one caused by a missing activity, is swallowed.
			getActivity().finish();
		}
		catch (Exception ex)
		{

		}
	}

	public void hidePermissionSnackbar ()
	{
		if (permissionSnackbar != null && permissionSnackbar.isShown())
		{
			permissionSnackbar.dismiss();
		}
	}

	private void setupButtons (View view)
	{
		Button btnMerge = (Button) view.findViewById(R.id.merge_button);
		Button btnAccept = (Button) view.findViewById(R.id.accept_button);
		Button btnIgnore = (Button) view.findViewById(R.id.ignore_button);
		Button btnMergeAll = (Button) view.findViewById(R.id.merge_all_button);
		// Only the buttons listed for the current mode are shown and wired; the rest keep their
		// layout defaults.
		switch (screenMode)
		{
			case MODE_DETAILS:
				btnAccept.setVisibility(View.VISIBLE);
				btnIgnore.setVisibility(View.VISIBLE);
				btnAccept.setOnClickListener(this);
				btnIgnore.setOnClickListener(this);
				UiUtils.styleEnabledButton(btnAccept, SettingsLogic.getPrimaryColor());
				UiUtils.styleEnabledButton(btnIgnore, getResources().getColor(R.color.ignore_merge_button_background));
				break;
			case MODE_MANUAL_MERGE:
				btnMerge.setVisibility(View.VISIBLE);
				btnMerge.setOnClickListener(this);
				UiUtils.styleEnabledButton(btnMerge, SettingsLogic.getPrimaryColor());
				break;
			case MODE_FILTERS_MERGE:
				btnMerge.setVisibility(View.VISIBLE);
				btnMergeAll.setVisibility(View.VISIBLE);
				// With a count above zero the button gets two lines, a big title and small text; a
				// count of 5 gives the title over the "found 5 more" message. Otherwise the button
				// is hidden.
				if (moreDuplicatesCount > 0)
				{
					String mergeAllButtonTitle = getString(R.string.Merge_all_duplicates);
					String mergeAllButtonMoreDuplicatesText = String.format(getString(R.string.We_found_s_more_duplicate_contacts), String.valueOf(moreDuplicatesCount));
					String mergeAllButtonMoreDuplicatesHtml = String.format("<big>%s</big><br/><small>%s</small>", mergeAllButtonTitle, mergeAllButtonMoreDuplicatesText);
					btnMergeAll.setText(Html.fromHtml(mergeAllButtonMoreDuplicatesHtml));
				}
				else
				{
					btnMergeAll.setVisibility(View.GONE);
				}
				btnMerge.setOnClickListener(this);
				btnMergeAll.setOnClickListener(this);
				UiUtils.styleEnabledButton(btnMerge, SettingsLogic.getPrimaryColor());
				UiUtils.styleEnabledButton(btnMergeAll, getResources().getColor(R.color.ignore_merge_button_background));
				break;
		}
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		// The stored checked state is used only in details mode; the merge modes always start
		// unchecked.
		boolean isChecked = screenMode == MODE_DETAILS ? mergeLogic.getCheckedValue(listItemId) : false;
		// The fourth argument is true in both merge modes and false in details mode.
		adapter = new MergeDetailsAdapter(getActivity(), details, this, screenMode != MODE_DETAILS, mergeEntity, this, isChecked);
		listView.setAdapter(adapter);
	}

	private void mergeAll ()
	{
		if (mergeAllListener != null)
		{
			// Unregisters first so merge results no longer reach this fragment once the host takes
			// over.
			mergeLogic.unRegisterUiHandler(getHandler());
			mergeAllListener.onMergeAllClick();
		}
	}

	private void updateActionBarTitle ()
	{
		// The subtitle is cleared explicitly after setting the title
		String title = screenMode == MODE_DETAILS ? mergeEntity.getMergedContact().getDisplayName() : getString(R.string.Merge);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(title);
			actionBar.setSubtitle(null);
		}
	}

	public void onMergeClick ()
	{
		// The checks run in order: forced login for non-social users, then the free-merge quota,
		// then permissions. Each failure returns early.
		if (RemoteConfigLogic.getInstance().forceLoginForManualMerge() && !UserManager.Companion.getInstance().isSocialUser())
		{
			startLoginForResult(LOGIN_FOR_MANUAL_MERGE_REQ_CODE, getString(R.string.Please_login_to_merge_duplicate_contacts), "manual merge");
			return;
		}
		// the free version's merge limit: a merge here makes one contact
		if (!ConfigurationLogic.getInstance().canFreeMerge(1))
		{
			// The toast reports how many free merges remain.
			UiUtils.makeToast(String.format(getString(R.string.You_have_s_free_merges_left), ConfigurationLogic.getInstance().getFreeMergeLeftCount()));
			return;
		}
		if (PermissionUtils.hasBackupsMergePermissions(getActivity()))
		{
			showProgressDialog();
			// Registers again because mergeAll may have unregistered the handler. The result is
			// expected in onGetDataDone as code 202.
			mergeLogic.registerUiHandler(getHandler());
			if (screenMode == MODE_FILTERS_MERGE)
			{
				// In filters mode the filter list is flagged for rebuilding after the merge.
				mergeLogic.setRefreshFilterList(true);
			}
			mergeLogic.startMergeContactsRunnable(true);
		}
		else
		{
			requestMergePermissions();
		}
	}

	private void startLoginForResult (int requestCode, String screenSubtitle, String cameFrom)
	{
		// The subtitle explains why login is needed, and the came-from label names the manual
		// merge path.
		Intent intent = new Intent(getContext(), LoginBottomSheetActivity.class);
		intent.putExtra("screen_subtitle", screenSubtitle);
		intent.putExtra("extra_came_from", cameFrom);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void setThemeValues (View view)
	{
		// The background follows the current theme's screen color.
		view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
	}
}
