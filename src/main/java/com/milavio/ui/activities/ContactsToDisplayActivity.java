/*
 * Shows the contacts-to-display setting, where the user picks either all contacts or a custom set;
 * the custom set lists each contacts account with its groups plus one catch-all group, each with a
 * checkbox. Once contacts permission is granted, accounts come from RawContacts, groups from the
 * Groups summary and ungrouped visibility from Settings, all held in two shared maps. Checkbox
 * taps change only the groupVisibility map. On OK, a background task compares that map with each
 * group's loaded state and writes only the differences back to the contacts provider.
 */
package com.milavio.ui.activities;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.milavio.R;
import com.milavio.events.SettingsChangeEvent;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.TasksLogic;
import com.milavio.ui.views.AnimatedExpandableListView;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ContactsToDisplayActivity extends BaseActivity
{
	/**
	 * Starting id for the per-account catch-all groups; loadGroups hands out -1, -2 and so on, one
	 * per account in map order.
	 */
	private final long noGroupId = -1;

	/**
	 * Keyed by accountKey(name, type) in the order each account is first seen in the RawContacts
	 * query, which sorts by account type; the adapter's top-level rows follow this order.
	 */
	private LinkedHashMap accounts;
	/**
	 * Edited visibility per group id (Long to Boolean). loadGroups puts an entry for every Group
	 * it creates, so the adapter, the click handler and SaveChangesTask can unbox lookups.
	 * Group.visible keeps the loaded value, and only ids where the two differ are written on save.
	 */
	private HashMap groupVisibility;

	private AnimatedExpandableListView listView;
	private AccountsAdapter adapter;

	private RadioButton allContactsRadio;
	private RadioButton customRadio;

	private Snackbar permissionSnackbar;

/***************************************************** Create *****************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contacts_to_display);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		setActivityColors();

		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.Contacts_to_display);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
		}

		accounts = new LinkedHashMap();
		groupVisibility = new HashMap();

		listView = (AnimatedExpandableListView) findViewById(R.id.list_view);

		allContactsRadio = (RadioButton) findViewById(R.id.all_contacts_radio);
		customRadio = (RadioButton) findViewById(R.id.custom_radio);
		
		// The list is built in both modes; the all-contacts mode only hides it, so switching
		// radios needs no reload.
		if (SettingsLogic.getInstance().shouldDisplayAllContacts())
		{
			showAllContactsView();
		}
		else
		{
			showCustomContactsView();
		}
		
		// Without permission the list stays unbuilt and adapter stays null until
		// onRequestPermissionsResult gets a grant and calls initContactsList.
		if (PermissionUtils.hasContactsPermissions(this))
		{
			initContactsList();
		}
		else
		{
			requestContactsPermission();
		}

		// The radio buttons only switch the view; nothing is saved until OK is pressed.
		allContactsRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showAllContactsView();
			}
		});

		customRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showCustomContactsView();
			}
		});
	}

	private void showAllContactsView()
	{
		allContactsRadio.setChecked(true);
		customRadio.setChecked(false);

		// INVISIBLE rather than GONE keeps the list's layout space, so the buttons around it stay
		// put.
		listView.setVisibility(View.INVISIBLE);
	}

	private void showCustomContactsView()
	{
		customRadio.setChecked(true);
		allContactsRadio.setChecked(false);

		listView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The close icon set as the home-as-up indicator leaves through onBackPressed, so it gets
		// the same exit animation as the other exits.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	private void initContactsList()
	{
		// The order is required: loadGroups attaches groups only to accounts already in the map,
		// and loadGroupVisibility finds each catch-all group as the last one loadGroups appended.
		loadAccounts();
		loadGroups();
		loadGroupVisibility();

		// Snapshot of the accounts in insertion order; adapter group positions index into this
		// list.
		ArrayList accountsList = new ArrayList(accounts.values());

		adapter = new AccountsAdapter(this, accountsList);
		listView.setAdapter(adapter);

		// Returning true consumes the click, so the default expand does not run as well and only
		// the animated expand or collapse happens.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				if (listView.isGroupExpanded(groupPosition))
				{
					listView.collapseGroupWithAnimation(groupPosition);
				}
				else
				{
					listView.expandGroupWithAnimation(groupPosition);
				}
				return true;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				// Only the map entry is toggled, never Group.visible. For example, a group loaded
				// as visible and tapped once has the map set to false and Group.visible still
				// true, so it is written as 0 on OK. A second tap restores a match and nothing is
				// written.
				Group group = (Group) adapter.getChild(groupPosition, childPosition);

				long groupId = group.getId();

				boolean currentVisible = (boolean) groupVisibility.get(groupId);
				groupVisibility.put(groupId, !currentVisible);

				// Redraws the rows so the checkbox for the toggled group shows its new drawable.
				adapter.notifyDataSetChanged();

				return true;
			}
		});

		TextView okButton = (TextView) findViewById(R.id.button_ok);
		okButton.setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// In all-contacts mode only the mode is saved and group edits are dropped. In
				// custom mode the task writes the edits and leaves the screen in onPostExecute.
				if (allContactsRadio.isChecked())
				{
					SettingsLogic.getInstance().saveContactsToDisplay("all_contacts");
					onBackPressed();
					EventBus.getDefault().post(new SettingsChangeEvent());
					TasksLogic.getInstance().handleContactsDataBaseChange();
				}
				else
				{
					SettingsLogic.getInstance().saveContactsToDisplay("custom");
					SaveChangesTask task = new SaveChangesTask();
					task.execute();
				}
			}
		});

		TextView cancelButton = (TextView) findViewById(R.id.button_cancel);
		cancelButton.setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	private void showPermissionSnackbar()
	{
		// The snackbar is anchored to the list view; if that view is missing, no snackbar is
		// shown.
		View rootView = findViewById(R.id.list_view);

		if (rootView == null)
		{
			return;
		}

		permissionSnackbar = Snackbar.make(rootView, R.string.Contacts_permissions_are_needed, Snackbar.LENGTH_INDEFINITE);

		permissionSnackbar.setAction(R.string.Allow, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// If a rationale may be shown, the permission is simply requested again. Otherwise
				// a dialog leads to the app settings, and its button callback shows this snackbar
				// again so the prompt returns until permission is given.
				if (PermissionUtils.shouldShowRequestPermissionRationale(ContactsToDisplayActivity.this, PermissionUtils.PERMISSIONS_CONTACTS))
				{
					requestContactsPermission();
				}
				else
				{
					PermissionUtils.showOpenAppSettingsDialog(ContactsToDisplayActivity.this, PermissionUtils.getContactsPermissionDetailedMessage(ContactsToDisplayActivity.this), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showPermissionSnackbar();
						}
					});
				}
			}
		});

		permissionSnackbar.show();
	}

	public void hidePermissionSnackbar()
	{
		// The field is null until the snackbar has been shown once, hence the guard.
		if (permissionSnackbar != null && permissionSnackbar.isShown())
		{
			permissionSnackbar.dismiss();
		}
	}

/***************************************************** Permission Result *****************************************************/

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			// 201 is the request code passed in requestContactsPermission.
			case 201:
			{
				if (PermissionUtils.verifyPermissions(grantResults))
				{
					initContactsList();
				}
				else
				{
					showPermissionSnackbar();
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

/***************************************************** Accessors *****************************************************/

	private void loadAccounts()
	{
		AccountManager accountManager = AccountManager.get(this);
		// Fetched once and reused to find the authenticator for every new account in the loop.
		AuthenticatorDescription[] accountTypes = accountManager.getAuthenticatorTypes();

		Cursor cursor = null;

		try
		{
			String[] projection = {ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
			String sortOrder = ContactsContract.RawContacts.ACCOUNT_TYPE;

			// One row per raw contact, so an account repeats many times; the key check below keeps
			// only its first occurrence.
			cursor = this.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, null, null, sortOrder);

			while (cursor.moveToNext())
			{
				String name = cursor.getString(0);
				String type = cursor.getString(1);

				// For example, name "me" and type "com.x" give "me_com.x"; String.format renders
				// null as "null", so a row with no name and no type gives "null_null".
				String key = accountKey(name, type);

				if (!accounts.containsKey(key))
				{
					AuthenticatorDescription authenticatorDescription = findAuthenticatorDescription(type, accountTypes);

					AccountData account = new AccountData(name, authenticatorDescription, type);
					accounts.put(key, account);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure ends the scan, but accounts already put in the map stay.
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	private String accountKey(String accountName, String accountType)
	{
		return String.format("%s_%s", accountName, accountType);
	}

	/**
	 * Linear search by type that returns null when no authenticator matches; the catch also covers
	 * a null array, which yields null too.
	 */
	private static AuthenticatorDescription findAuthenticatorDescription(String type, AuthenticatorDescription[] accountTypes)
	{
		try
		{
			for (AuthenticatorDescription desc : accountTypes)
			{
				if (desc.type.equals(type))
				{
					return desc;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private void loadGroupVisibility()
	{
		Cursor cursor = null;

		try
		{
			// Account key to the UNGROUPED_VISIBLE flag of that account's Settings row; any value
			// other than 1 counts as hidden.
			HashMap accountVisibility = new HashMap();

			// Read all account visibility settings from contacts provider.
			String[] projection = {ContactsContract.Settings.ACCOUNT_NAME, ContactsContract.Settings.ACCOUNT_TYPE, ContactsContract.Settings.UNGROUPED_VISIBLE};
			cursor = this.getContentResolver().query(ContactsContract.Settings.CONTENT_URI, projection, null, null, null);

			while (cursor.moveToNext())
			{
				String name = cursor.getString(0);
				String type = cursor.getString(1);
				boolean visible = cursor.getInt(2) == 1;

				String key = accountKey(name, type);
				accountVisibility.put(key, visible);
			}

			// matchedKeys is the live key view; the two remaining sets are copies, so removing
			// from them while looping over matchedKeys is allowed.
			Set matchedKeys = accountVisibility.keySet();
			Set remainingSettingsKeys = new HashSet(matchedKeys);
			Set remainingAccountsKeys = new HashSet(accounts.keySet());

			// Do easy matches: Where both are the same account (name + type).
			for (Object keyObj : matchedKeys)
			{
				String matchedKey = (String) keyObj;

				if (accounts.containsKey(matchedKey))
				{
					boolean visible = (boolean) accountVisibility.get(matchedKey);
					AccountData account = (AccountData) accounts.get(matchedKey);
					// The catch-all group stands for the account's ungrouped contacts, so it takes
					// the Settings flag. Both Group.visible and the map get the same value, so it
					// counts as unchanged until tapped.
					Group accountGroup = getAccountGroup(account);
					accountGroup.setVisibility(visible);
					groupVisibility.put(accountGroup.getId(), visible);

					remainingSettingsKeys.remove(matchedKey);
					remainingAccountsKeys.remove(matchedKey);
				}
			}

			// For all remaining, try to match where either name or type match.
			if (!remainingSettingsKeys.isEmpty() && !remainingAccountsKeys.isEmpty())
			{
				for (Object keyObj : remainingSettingsKeys)
				{
					String settingsKey = (String) keyObj;

					boolean visible = (boolean) accountVisibility.get(settingsKey);

					for (Object accountKeyObj : remainingAccountsKeys)
					{
						String accountsKey = (String) accountKeyObj;

						// Substring match in either direction. For example, settings key
						// "me_com.x.sub" contains account key "me_com.x". The first account that
						// matches wins and is removed, so no account is matched twice. Remaining
						// settings keys were never account keys, so an unmatched one fails the
						// containsKey check below and is skipped.
						if (settingsKey.contains(accountsKey) || accountsKey.contains(settingsKey))
						{
							settingsKey = accountsKey;
							remainingAccountsKeys.remove(accountsKey);
							// The break comes right after the removal, so the iterator of
							// remainingAccountsKeys is not advanced after it has been changed.
							break;
						}
					}

					if (accounts.containsKey(settingsKey))
					{
						AccountData account = (AccountData) accounts.get(settingsKey);
						Group accountGroup = getAccountGroup(account);
						accountGroup.setVisibility(visible);
						groupVisibility.put(accountGroup.getId(), visible);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	private Group getAccountGroup(AccountData account)
	{
		ArrayList groups = account.getGroups();
		// Precondition: loadGroups has run and appended the catch-all group last, so the list is
		// not empty and its last element is that group.
		return (Group) groups.get(groups.size() - 1);
	}

	private void loadGroups()
	{
		Cursor cursor = null;

		try
		{
			String[] projection = {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE,
					ContactsContract.Groups.ACCOUNT_NAME,
					ContactsContract.Groups.ACCOUNT_TYPE,
					ContactsContract.Groups.SOURCE_ID,
					ContactsContract.Groups.GROUP_VISIBLE};

			// Groups whose account key is not in the map, such as accounts with no raw contacts,
			// are dropped.
			cursor = this.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, projection, null, null, null);

			while (cursor.moveToNext())
			{
				long groupId = cursor.getLong(0);
				String title = cursor.getString(1);
				String accountName = cursor.getString(2);
				String accountType = cursor.getString(3);
				long sourceId = cursor.getLong(4);
				boolean visible = cursor.getInt(5) == 1;

				String key = accountKey(accountName, accountType);

				if (accounts.containsKey(key))
				{
					AccountData account = (AccountData) accounts.get(key);
					Group group = new Group(groupId, title, sourceId, visible, account);

					account.getGroups().add(group);
					groupVisibility.put(group.getId(), visible);
				}
			}

			// Each account gets a catch-all group with its own negative id.
			long allContactsGroupId = noGroupId;

			for (Object accountObject : accounts.values())
			{
				AccountData account = (AccountData) accountObject;
				ArrayList groupsList = account.getGroups();

				// "All contacts" when the account has no real groups, "All other contacts" when
				// the catch-all sits after some groups.
				String title = groupsList.isEmpty() ? getString(R.string.All_Contacts) : getString(R.string.All_other_contacts);


				// sourceId -1 tells SaveChangesTask to write this group's change to the account's
				// Settings row. The false state here is replaced by loadGroupVisibility when a
				// Settings row matches the account.
				groupsList.add(new Group(allContactsGroupId, title, -1, false, account));
				groupVisibility.put(allContactsGroupId, false);

				allContactsGroupId--;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	private void requestContactsPermission()
	{
		// The request code must match the case in onRequestPermissionsResult for the result to
		// rebuild the list.
		ActivityCompat.requestPermissions(this, PermissionUtils.PERMISSIONS_CONTACTS, 201);
	}

/***************************************************** Adapters *****************************************************/

	private class AccountsAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter
	{
		/**
		 * Fixed at construction from the accounts map; the adapter does not pick up later changes
		 * to that map.
		 */
		private ArrayList accounts;
		private LayoutInflater inflater;
		private Drawable checkOnIcon;
		private Drawable checkOffIcon;
		private Drawable arrowUpIcon;
		private Drawable arrowDownIcon;
		private int titleColor;
		private int subtitleColor;
		private int selectorBackground;

		public AccountsAdapter(Context context, ArrayList accounts)
		{
			this.accounts = accounts;
			this.inflater = LayoutInflater.from(context);

			Resources resources = context.getResources();

			// Each drawable is loaded and tinted once here and shared by every row that shows it.
			checkOnIcon = resources.getDrawable(R.drawable.btn_check_on_holo);
			checkOnIcon.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

			checkOffIcon = resources.getDrawable(R.drawable.btn_check_off_holo);
			checkOffIcon.setColorFilter(context.getResources().getColor(R.color.disabled_gray_color), PorterDuff.Mode.SRC_IN);

			arrowUpIcon = resources.getDrawable(R.drawable.expand__arrow_up);
			arrowUpIcon.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

			arrowDownIcon = resources.getDrawable(R.drawable.expand__arrow_down);
			arrowDownIcon.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

			titleColor = resources.getColor(ThemeUtils.getTitleColor());
			subtitleColor = resources.getColor(ThemeUtils.getSubtitleColor());

			selectorBackground = ThemeUtils.getClickableBackgroundSelector();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			ArrayList groups = ((AccountData) accounts.get(groupPosition)).getGroups();
			return groups.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids are simply positions; the list contents never change while the screen is open.
			return childPosition;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return accounts.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return accounts.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			AccountViewHolder viewHolder;

			AccountData item = (AccountData) getGroup(groupPosition);

			// A new row is inflated and its views are looked up once and cached in the tag; a
			// recycled row reuses the cached holder and only its content is rebound.
			if (rowView == null)
			{
				viewHolder = new AccountViewHolder();
				rowView = inflater.inflate(R.layout.contacts_to_display_account_layout, parent, false);
				viewHolder.subtitleView = (TextView) rowView.findViewById(R.id.subtitle_text_view);
				viewHolder.titleView = (TextView) rowView.findViewById(R.id.title_text_view);
				viewHolder.expandArrow = (ImageView) rowView.findViewById(R.id.image_expand_arrow);
				viewHolder.accountIcon = (ImageView) rowView.findViewById(R.id.account_icon);

				rowView.setBackgroundResource(selectorBackground);

				viewHolder.subtitleView.setTextColor(titleColor);
				viewHolder.titleView.setTextColor(subtitleColor);

				rowView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (AccountViewHolder) rowView.getTag();
			}

			CharSequence typeLabel = item.getTypeLabel();
			// The label is null for an account with no authenticator whose name is not one of the
			// two recognised by AccountData.
			typeLabel = typeLabel == null ? "Unknown Account" : typeLabel;

			viewHolder.subtitleView.setText(typeLabel);

			// Device and SIM accounts show only their label, since their names are the fixed
			// internal strings set in AccountData.
			if (typeLabel.equals("Sim") || typeLabel.equals("Device"))
			{
				viewHolder.titleView.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.titleView.setText(item.getName());
				viewHolder.titleView.setVisibility(View.VISIBLE);
			}

			if (isExpanded)
			{
				viewHolder.expandArrow.setImageDrawable(arrowUpIcon);
			}
			else
			{
				viewHolder.expandArrow.setImageDrawable(arrowDownIcon);
			}

			Drawable icon = item.getIcon();
			// Accounts without an icon (the unrecognised ones with no authenticator) get a
			// built-in menu icon.
			icon = icon == null ? getResources().getDrawable(android.R.drawable.ic_menu_search) : icon;
			viewHolder.accountIcon.setImageDrawable(icon);

			return rowView;
		}

		@Override
		public int getRealChildrenCount(int groupPosition)
		{
			// Includes the catch-all group, so after loading every account has at least one child.
			ArrayList groups = ((AccountData) accounts.get(groupPosition)).getGroups();
			return groups.size();
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			GroupViewHolder viewHolder;

			Group item = (Group) getChild(groupPosition, childPosition);

			if (rowView == null)
			{
				viewHolder = new GroupViewHolder();
				rowView = inflater.inflate(R.layout.contacts_to_display_group_layout, parent, false);
				viewHolder.titleView = (TextView) rowView.findViewById(R.id.title_text_view);
				viewHolder.checkbox = (ImageView) rowView.findViewById(R.id.checkbox);

				rowView.setBackgroundResource(selectorBackground);
				rowView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (GroupViewHolder) rowView.getTag();
			}

			viewHolder.titleView.setText(item.getName());
			viewHolder.titleView.setTextColor(titleColor);

			// Unboxing relies on loadGroups having put an entry for every group id.
			boolean visible = (boolean) groupVisibility.get(item.getId());

			if (visible)
			{
				viewHolder.checkbox.setImageDrawable(checkOnIcon);
			}
			else
			{
				viewHolder.checkbox.setImageDrawable(checkOffIcon);
			}

			return rowView;
		}
	}

	/**
	 * Cached child views of an account row, stored in the row's tag.
	 */
	private static class AccountViewHolder
	{
		TextView titleView;
		TextView subtitleView;
		ImageView expandArrow;
		ImageView accountIcon;
	}

	/**
	 * Cached child views of a group row, stored in the row's tag.
	 */
	private static class GroupViewHolder
	{
		TextView titleView;
		ImageView checkbox;
	}

	/**
	 * One checkbox row under an account. The id is either the provider group _ID or a negative
	 * catch-all id, and visible is the state as loaded, which SaveChangesTask compares with the
	 * edited map.
	 */
	public class Group
	{
		private long id;
		private String name;
		private long sourceId;
		private boolean visible;

		private AccountData account;

		public Group(long id, String name, long sourceId, boolean visible, AccountData account)
		{
			this.id = id;
			this.name = name;
			this.sourceId = sourceId;
			this.visible = visible;
			this.account = account;
		}

		public long getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public long getSourceId()
		{
			return sourceId;
		}

		public boolean isVisible()
		{
			return visible;
		}

		public AccountData getAccount()
		{
			return account;
		}

		/**
		 * Called only by loadGroupVisibility, to record the Settings value as the loaded state;
		 * taps never change it.
		 */
		public void setVisibility(boolean visibility)
		{
			this.visible = visibility;
		}
	}

	/**
	 * Account label and icon are resolved from the authenticator's package at construction. It is
	 * an inner class because it uses the activity's getPackageManager and getResources.
	 */
	public class AccountData
	{
		private String name;
		private String type;
		private ArrayList<Group> groups;
		private CharSequence typeLabel;
		private Drawable icon;

		public AccountData(String name, AuthenticatorDescription authenticatorDescription, String type)
		{
			this.name = name;
			this.groups = new ArrayList<>();

			if (authenticatorDescription != null)
			{
				// The type is taken from the description, which findAuthenticatorDescription
				// matched on the raw contact's type, so the two are equal.
				this.type = authenticatorDescription.type;

				String packageName = authenticatorDescription.packageName;

				PackageManager manager = getPackageManager();

				int labelId = authenticatorDescription.labelId;

				// A labelId of 0 gives an empty label rather than null, so the row shows a blank
				// subtitle instead of "Unknown Account".
				if (labelId != 0)
				{
					typeLabel = manager.getText(packageName, labelId, null);

					if (typeLabel == null)
					{
						typeLabel = name;
						// The exception leaves the constructor and reaches loadAccounts' catch,
						// which ends loading of any later accounts.
						throw new IllegalArgumentException("LabelID provided, but label not found");
					}
				}
				else
				{
					typeLabel = "";
				}

				int iconId = authenticatorDescription.iconId;

				// The default app icon is used when no icon id is set or the package's drawable
				// cannot be loaded.
				if (iconId != 0)
				{
					icon = manager.getDrawable(packageName, iconId, null);

					if (icon == null)
					{
						icon = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
					}
				}
				else
				{
					icon = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
				}
			}
			else
			{
				// With no registered authenticator, only these two names get a label, fixed type
				// and icon; any other account keeps its raw type, its label and icon stay null and
				// the adapter falls back for them.
				this.type = type;

				if ("vnd.sec.contact.phone".equals(name))
				{
					this.typeLabel = "Device";
					this.name = "vnd.sec.contact.phone";
					this.type = "vnd.sec.contact.phone";
					icon = getResources().getDrawable(ThemeUtils.getSmartPhoneDrawableResId());
				}
				else if ("primary.sim.account_name".equals(name))
				{
					this.typeLabel = "Sim";
					this.name = "primary.sim.account_name";
					this.type = "vnd.sec.contact.sim";
					icon = getResources().getDrawable(ThemeUtils.getSimCardDrawableResId());
				}
			}
		}

		public String getName()
		{
			return name;
		}

		public String getType()
		{
			return type;
		}

		public ArrayList<Group> getGroups()
		{
			return groups;
		}

		public CharSequence getTypeLabel()
		{
			return typeLabel;
		}

		public Drawable getIcon()
		{
			return icon;
		}
	}

/***************************************************** Tasks *****************************************************/

	private class SaveChangesTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Shown for the whole save and dismissed in onPostExecute.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			String caption = getString(R.string.Please_wait);

			// Not cancelable, so the user cannot change the visibility map while the background
			// thread reads it.
			progressDialog = ProgressDialog.show(ContactsToDisplayActivity.this, null, caption, false, false);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Reads both shared maps off the main thread; the modal dialog keeps them from
			// changing meanwhile.
			ArrayList accountsList = new ArrayList(accounts.values());

			for (Object accountObj : accountsList)
			{
				AccountData account = (AccountData) accountObj;
				ArrayList accountGroups = account.getGroups();

				for (Object groupObj : accountGroups)
				{
					Group group = (Group) groupObj;

					long groupId = group.getId();

					Boolean visible = (Boolean) groupVisibility.get(groupId);

					// Both sides are unboxed. For example, a catch-all group loaded as false and
					// tapped once has the map true, so its account's Settings row is set to 1.
					if (visible != group.isVisible())
					{
						// Catch-all groups carry sourceId -1, so their change goes to the
						// account-level ungrouped flag; every other group updates GROUP_VISIBLE on
						// its own row.
						if (group.getSourceId() < 0)
						{
							AccountData groupAccount = group.getAccount();
							updateAccountVisibility(groupAccount.getName(), groupAccount.getType(), visible);
						}

						else
						{
							updateGroupVisibility(groupId, visible);
						}
					}
				}
			}

			return null;
		}

		private void updateAccountVisibility(String accountName, String accountType, boolean visible)
		{
			try
			{
				// One operation per batch, so each change is committed on its own; a failure is
				// logged and the loop goes on with the next group.
				ArrayList operations = new ArrayList();

				ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Settings.CONTENT_URI);
				String where = ContactsContract.Settings.ACCOUNT_NAME + "=? AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?";
				// As an update, this changes only an existing Settings row for the account; if the
				// provider has none, nothing is written.
				builder.withSelection(where, new String[]{accountName, accountType});
				builder.withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);
				operations.add(builder.build());

				getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
				// Tells observers of the Settings URI that the data changed.
				getContentResolver().notifyChange(ContactsContract.Settings.CONTENT_URI, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private void updateGroupVisibility(long groupId, boolean visible)
		{
			try
			{
				ArrayList operations = new ArrayList();

				ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI);
				builder.withSelection(ContactsContract.Groups._ID + "=?", new String[]{String.valueOf(groupId)});
				builder.withValue(ContactsContract.Groups.GROUP_VISIBLE, visible ? 1 : 0);
				operations.add(builder.build());

				getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
				getContentResolver().notifyChange(ContactsContract.Groups.CONTENT_URI, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);

			// Runs on the main thread after every write has been attempted, then notifies
			// listeners and leaves the screen.
			progressDialog.dismiss();
			EventBus.getDefault().post(new SettingsChangeEvent());
			TasksLogic.getInstance().handleContactsDataBaseChange();
			onBackPressed();
		}
	}

/***************************************************** Activity *****************************************************/

	@Override
	public void onBackPressed()
	{
		// Every exit goes through here (close icon, Cancel, OK in all-contacts mode, end of the
		// save task), so each one gets the slide-down exit animation.
		super.onBackPressed();

		overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The snackbar is indefinite, so it is dismissed when the activity is no longer visible.
		hidePermissionSnackbar();
	}
}
