/*
 * Runs one screen that creates a group, creates a group from picked contacts, or edits an existing
 * group, depending on the mode passed in the arguments. In the edit modes it keeps the group from
 * the arguments untouched as originalGroup and edits a serialized deep copy, workingGroup. It
 * flattens workingGroup into an ordered list of typed ListItem rows, which GroupEditAdapter
 * renders by type. Each ContactItem stores an index into workingGroup's contact list, so any edit
 * to that list must be followed by rebuildItems or repositionContactItems. Save, next, delete and
 * add-contacts actions go to the hosting activity through OnGroupEditFragmentInteractionListener.
 */
package com.milavio.ui.fragments.groups;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milavio.R;
import com.milavio.comparator.ContactAdminComparator;
import com.milavio.data.contact.Contact;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class GroupEditFragment extends BaseFragment
{
	/**
	 * Argument keys: ARG_GROUP holds a Serializable GroupMetaData and is read only when ARG_MODE
	 * is not MODE_NEW_GROUP.
	 */
	public static final String ARG_GROUP = "arg_group";
	public static final String ARG_MODE = "arg_mode";

	// Fragment mode
	public static final int MODE_NEW_GROUP = 1;
	/**
	 * Create-from-contacts mode shows the name and contact rows but no add-contacts row and no
	 * delete button.
	 */
	public static final int MODE_CREATE_FROM_CONTACTS = 2;
	public static final int MODE_EDIT_GROUP = 3;

	// Fragment state
	private GroupMetaData originalGroup; // original group as passed in the arguments:
	// 	 * NULL for MODE_NEW_GROUP
	private GroupMetaData workingGroup; // working copy of group:
	// 	 * NOT NULL for MODE_CREATE_FROM_CONTACTS
	// 	 * NOT NULL for MODE_NEW_GROUP (may have null name)
	// 	 * NOT NULL for MODE_EDIT_GROUP
	private boolean dirty; // flag indicating whether data has been changed by user in ways the comparison of original vs working group does not detect
	/**
	 * One of the MODE_ constants, fixed in onCreate; it picks the row layout, the action bar title
	 * and whether Next or Save is shown.
	 */
	private int mode;

	// Views & data
	private ArrayList<ListItem> items;
	/**
	 * Created in onViewCreated, so it is null until the view exists; onContactsUpdated calls
	 * notifyDataSetChanged on it and needs the view to have been created first.
	 */
	private GroupEditAdapter adapter;

	/**
	 * The host activity, bound in onAttach and cleared in onDetach; every callback checks it for
	 * null so clicks after detach do nothing.
	 */
	private OnGroupEditFragmentInteractionListener listener;

	/**
	 * Must be implemented by the hosting activity, otherwise onAttach throws.
	 */
	public interface OnGroupEditFragmentInteractionListener
	{
		/**
		 * Receives the local ids (only those above zero) of the contacts already in the working
		 * group, so the picker can preselect them.
		 */
		void onAddContactsClick(ArrayList<Long> existingContacts);

		/**
		 * Receives the working copy, not the original, together with the current mode.
		 */
		void onGroupSaveClick(GroupMetaData group, int mode);

		/**
		 * Used only in new-group mode, where the screen shows a Next item instead of Save.
		 */
		void onGroupEditNextClick(String groupName);

		/**
		 * Called only after the user confirms the delete or unfollow dialog.
		 */
		void onGroupDeleteClick(GroupMetaData group);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Fails fast at attach time rather than later when a callback is first needed.
		if (context instanceof OnGroupEditFragmentInteractionListener)
		{
			listener = (OnGroupEditFragmentInteractionListener) context;
		}
		else
		{
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropping the reference keeps later clicks from calling into a detached activity.
		listener = null;
	}

	/**
	 * Merges the picker result into workingGroup. Example: the group holds ids 5 and 7, both added
	 * by me (7 has a simpler id), plus 9 added by someone else; the picker returns 5 and 8.
	 * Contact 5 is dropped from the picked list because it is already present. Contact 7 was added
	 * by me, has an id and was not picked again, so it is queued for deletion and removed. Contact
	 * 9 stays because it was not added by me. Contact 8 is inserted at the front, which gives [8,
	 * 5, 9]. newContacts is changed in place.
	 */
	public void onContactsUpdated(ArrayList<Contact> newContacts)
	{
		// Drop picked contacts which are already in the group
		HashSet<Long> foundIds = new HashSet<>();
		// Contacts with an id of zero or below have no local id and can never match a picked
		// contact.
		for (Contact contact : workingGroup.getContacts())
		{
			if (contact.getId() > 0)
			{
				foundIds.add(contact.getId());
			}
		}
		// newIds is built before the duplicates are pruned from newContacts, so contacts that were
		// picked again still count as selected in the stale check below.
		HashSet<Long> newIds = new HashSet<>();
		for (Contact contact : newContacts)
		{
			if (contact.getId() > 0)
			{
				newIds.add(contact.getId());
			}
		}
		// Picked contacts already in the group are removed here so addAll below does not insert
		// them twice.
		for (Iterator<Contact> iterator = newContacts.iterator(); iterator.hasNext(); )
		{
			Contact contact = iterator.next();
			if (foundIds.contains(contact.getId()))
			{
				iterator.remove();
			}
		}
		// Remove stale contacts, which no longer selected in contacts picker
		for (Iterator<Contact> iterator = workingGroup.getContacts().iterator(); iterator.hasNext(); )
		{
			Contact contact = iterator.next();
			// Only contacts added by me with a local id can be deselected in the picker; contacts
			// added by others are never removed here.
			if (contact.isContactAdmin() && contact.getId() > 0 && !newIds.contains(contact.getId())) // Has ID
			{
				// Contact can't be found in new group contacts, considered removed
				if (contact.getSimplerId() != null) // Contact has simpler id so it is marked for deletion
				{
					workingGroup.addContactToDelete(contact);
					dirty = true;
				}
				iterator.remove();
			}
		}
		// Add all new contacts
		workingGroup.getContacts().addAll(0, newContacts);
		// Rebuild & refresh
		rebuildItems();
		// The whole list is rebuilt because contacts were both removed and inserted at the front,
		// which shifts every ContactItem index.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retrieve mode & group if passed on creation (group is read for all modes except MODE_NEW_GROUP)
		dirty = false;
		// Defaults keep workingGroup non-null and the mode at new-group when there are no
		// arguments, the group argument has the wrong type, or the copy fails.
		mode = MODE_NEW_GROUP;
		workingGroup = new GroupMetaData("");
		if (getArguments() != null)
		{
			// An unknown mode number produces no rows in rebuildItems and an empty action bar
			// title.
			mode = getArguments().getInt(ARG_MODE, MODE_NEW_GROUP);
			if (!isNewGroupMode()) // MODE_CREATE_FROM_CONTACTS or MODE_EDIT_GROUP
			{
				// originalGroup stays null unless this is a GroupMetaData, and isDirty then
				// reports no changes.
				Serializable arg = getArguments().getSerializable(ARG_GROUP);
				if (arg instanceof GroupMetaData)
				{
					originalGroup = (GroupMetaData) arg;
					// The copy is edited and the original is kept as it arrived, so isDirty and
					// saveGroup can compare privacy, permissions and name against it.
					Object copy = deepCopy(arg);
					if (copy instanceof GroupMetaData)
					{
						workingGroup = (GroupMetaData) copy;
						// Sorting only the working copy changes the display order without touching
						// the original.
						Collections.sort(workingGroup.getContacts(), new ContactAdminComparator());
					}
				}
			}
		}
		// Setup actionbar
		setHasOptionsMenu(true);
		// Rebuild items
		rebuildItems();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// This runs again on every invalidateOptionsMenu, which the name watcher and contact
		// deletion both call, so the enabled state follows the current name and contact count.
		inflater.inflate(R.menu.group_edit_menu, menu);
		// Get items
		MenuItem saveMenuItem = menu.findItem(R.id.menu_save);
		MenuItem nextMenuItem = menu.findItem(R.id.menu_next);
		String name = workingGroup.getGroupName();
		// Update items
		if (isNewGroupMode())
		{
			// A name made only of whitespace counts as empty and keeps Next disabled.
			nextMenuItem.setEnabled(name != null && !name.trim().isEmpty());
			saveMenuItem.setVisible(false);
		}
		else
		{
			// Save needs at least one contact and a name that is not blank; deleting the last
			// contact disables it.
			saveMenuItem.setEnabled(workingGroup.getContacts() != null && !workingGroup.getContacts().isEmpty() && name != null && !name.trim().isEmpty());
			nextMenuItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				hideKeyboard();
				// The back press waits 100 ms after the keyboard is hidden, and it runs later on
				// the main thread through the Handler.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						getActivity().onBackPressed();
					}
				}, 100);
				return true;
			}
			case R.id.menu_save:
			{
				saveGroup();
				return true;
			}
			case R.id.menu_next:
			{
				onNextButtonClick();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_group_edit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Setup action bar
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// The close icon replaces the up arrow, and the home press is handled in
		// onOptionsItemSelected.
		if (actionBar != null)
		{
			actionBar.setTitle(getActionBarTitle());
			actionBar.setSubtitle(null);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
		}
		// Recycler view
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter reads the items list that onCreate already built, so the rows exist before
		// the first layout.
		recyclerView.setAdapter(adapter = new GroupEditAdapter());
	}

	@Override
	protected void setThemeValues(View view)
	{
		view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
	}

	/**
	 * Always replaces items with a new list, which is why the adapter reads the field on every
	 * call and keeps no reference to the list.
	 */
	private void rebuildItems()
	{
		items = new ArrayList<>();
		switch (mode)
		{
			case MODE_NEW_GROUP:
			{
				buildNewGroupItems();
				break;
			}
			case MODE_CREATE_FROM_CONTACTS:
			{
				buildCreateFromContactsItems();
				break;
			}
			case MODE_EDIT_GROUP:
			{
				buildEditGroupItems();
				break;
			}
		}
	}

	/**
	 * Row order: name title, name field, spacer, contacts title, add-contacts row, one ContactItem
	 * per contact in list order, two spacers, delete button.
	 */
	private void buildEditGroupItems()
	{
		items.clear();
		// Add group name
		items.add(new TitleItem(getString(R.string.Group_Name)));
		items.add(new GroupNameItem());
		// Add contacts
		items.add(new SpacerItem());
		items.add(new TitleItem(getString(R.string.Contacts)));
		items.add(new AddContactsItem());
		// Index i matches the position in workingGroup.getContacts(), which bindContactItem and
		// the delete click rely on.
		for (int i = 0; i < workingGroup.getContacts().size(); i++)
		{
			items.add(new ContactItem(i));
		}
		// Add delete
		items.add(new SpacerItem());
		items.add(new SpacerItem());
		items.add(new DeleteButtonItem());
	}

	/**
	 * Same as edit mode minus the add-contacts row and the delete button, ending with one spacer.
	 */
	private void buildCreateFromContactsItems()
	{
		items.clear();
		// Add group name
		items.add(new TitleItem(getString(R.string.Group_Name)));
		items.add(new GroupNameItem());
		// Add contacts
		items.add(new SpacerItem());
		items.add(new TitleItem(getString(R.string.Contacts)));
		for (int i = 0; i < workingGroup.getContacts().size(); i++)
		{
			items.add(new ContactItem(i));
		}
		items.add(new SpacerItem());
	}

	/**
	 * New-group mode shows only the name; contacts are chosen after Next by the host.
	 */
	private void buildNewGroupItems()
	{
		items.clear();
		// Add group name
		items.add(new TitleItem(getString(R.string.Group_Name)));
		items.add(new GroupNameItem());
	}

	/**
	 * Copies an object by writing it to a byte array with Java serialization and reading it back;
	 * the whole object graph must be Serializable.
	 */
	private Object deepCopy(Object object)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Returns null after any failure; onCreate then keeps the empty placeholder group.
		return null;
	}

	/**
	 * Does nothing when the fragment has no activity or no view, for example after it is detached.
	 */
	private void hideKeyboard()
	{
		if (getActivity() != null)
		{
			View view = getView();
			if (view != null)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Both creation modes share one title.
	 */
	private String getActionBarTitle()
	{
		switch (mode)
		{
			case MODE_NEW_GROUP:
			case MODE_CREATE_FROM_CONTACTS:
			{
				return getString(R.string.Create_Group);
			}
			case MODE_EDIT_GROUP:
			{
				return getString(R.string.Edit_Group);
			}
		}
		// Reached only for a mode number outside the three constants.
		return "";
	}

	private boolean isContactsMode()
	{
		return mode == MODE_CREATE_FROM_CONTACTS;
	}

	private boolean isNewGroupMode()
	{
		return mode == MODE_NEW_GROUP;
	}

	// Gets a value indicating wheter user has changed anything to the group
	public boolean isDirty()
	{
		// Make sure groups are initialized
		if (workingGroup == null || originalGroup == null)
		{
			// Not dirty in case new group mode
			return false;
		}
		// Check for changes
		return dirty || workingGroup.hasContactsToAdd() || originalGroup.getPrivacy() != workingGroup.getPrivacy() || originalGroup.getPermissions() != workingGroup.getPermissions() || !isGroupNameSame();
	}

	/**
	 * Null-aware name comparison used by isDirty: two nulls are equal, a single null differs,
	 * otherwise equals decides. Example: "Team" against "Team " differs because no trimming is
	 * done here.
	 */
	private boolean isGroupNameSame()
	{
		String a = originalGroup.getGroupName();
		String b = workingGroup.getGroupName();
		if (a == null && b == null)
		{
			return true;
		}
		if (a != null && b == null)
		{
			return false;
		}
		if (a == null && b != null)
		{
			return false;
		}
		return a.equals(b);
	}

	/**
	 * A missing working group counts as admin, which shows the full delete and name-editing
	 * controls.
	 */
	private boolean isGroupAdmin()
	{
		return workingGroup == null || workingGroup.isAdmin();
	}

	/**
	 * Save is only visible outside new-group mode, so originalGroup was read from the arguments
	 * whenever this runs from the menu.
	 */
	private void saveGroup()
	{
		if (listener != null)
		{
			hideKeyboard();
			// Check for change of privacy to 0
			if (isGroupAdmin() && originalGroup.getPrivacy() != workingGroup.getPrivacy() && workingGroup.getPrivacy() == 0)
			{
				// Keep only the contacts added by this user
				ArrayList<Contact> followers = workingGroup.getContacts();
				// When an admin changes privacy to 0, every contact not added by me is stripped
				// from the working copy before it is handed off, and the follower count is set to
				// "1".
				if (followers != null && !followers.isEmpty())
				{
					for (Iterator<Contact> iterator = followers.iterator(); iterator.hasNext(); )
					{
						Contact contact = iterator.next();
						if (!contact.isContactAdmin())
						{
							iterator.remove();
						}
					}
				}
				// Update local group to a single follower
				workingGroup.setNumOfFollowers("1");
			}
			// The mutated working copy is passed on; this fragment does not refresh its rows
			// afterwards.
			listener.onGroupSaveClick(workingGroup, mode);
		}
	}

	/**
	 * Collects the ids the picker should treat as already selected; its result comes back through
	 * onContactsUpdated.
	 */
	private void onAddContactsClick()
	{
		if (listener != null)
		{
			ArrayList<Long> existingContacts = new ArrayList<>();
			ArrayList<Contact> contacts = workingGroup.getContacts();
			for (Contact contact : contacts)
			{
				// Contacts without a local id (zero or below) are left out because the picker
				// cannot match them.
				if (contact.getId() > 0)
				{
					existingContacts.add(contact.getId());
				}
			}
			listener.onAddContactsClick(existingContacts);
		}
	}

	/**
	 * Chooses the dialog text from the user's role and the group contents, then asks the host to
	 * delete only on confirmation.
	 */
	public void onDeleteClick()
	{
		// The local name shadows the listener field, so the host is reached through
		// GroupEditFragment.this.listener.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Any other button, including Cancel, just closes the dialog.
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					if (GroupEditFragment.this.listener != null)
					{
						GroupEditFragment.this.listener.onGroupDeleteClick(workingGroup);
					}
				}
			}
		};
		String message;
		String primaryAction;
		String negativeAction;
		// Admins get a stronger warning unless the follower count is exactly "1".
		if (isGroupAdmin())
		{
			// A null follower count is not equal to "1", so it gets the warning text.
			message = !"1".equals(workingGroup.getNumOfFollowers()) ? getString(R.string.Deleting_this_group_will_permanently_remove_all_contacts_added_by_others) : getString(R.string.Delete_Group_question);
			primaryAction = getString(R.string.Delete);
			negativeAction = getString(R.string.Cancel);
		}
		else
		{
			// For a non-admin, one contact added by me is enough to show the warning that
			// unfollowing removes those contacts; the loop shows the dialog and returns at the
			// first match.
			for (Contact contact : workingGroup.getContacts())
			{
				if (contact.isContactAdmin())
				{
					message = getString(R.string.Unfollowing_this_group_will_permanently_remove_from_it_all_the_contacts_that_you_added);
					primaryAction = getString(R.string.Unfollow);
					negativeAction = getString(R.string.Cancel);
					DialogUtils.createTwoButtonsDialog(getActivity(), message, primaryAction, negativeAction, listener).show();
					return;
				}
			}
			// No contacts added by me, so the plain unfollow question is shown.
			message = getString(R.string.Unfollow_Group_question);
			primaryAction = getString(R.string.Unfollow);
			negativeAction = getString(R.string.Cancel);
		}
		// The same DialogUtils call serves both the admin branch and the non-admin branch with no
		// own contacts.
		DialogUtils.createTwoButtonsDialog(getActivity(), message, primaryAction, negativeAction, listener).show();
	}

	/**
	 * Hides the keyboard first, then passes only the name; workingGroup holds the latest text
	 * because the name watcher updates it on each edit.
	 */
	public void onNextButtonClick()
	{
		if (listener != null)
		{
			hideKeyboard();
			// The name may be blank here only if Next was invoked other than through the menu
			// item, which is disabled for blank names.
			listener.onGroupEditNextClick(workingGroup.getGroupName());
		}
	}

	/**
	 * Renumbers ContactItem indices 0, 1, 2... in list order so they match workingGroup's contacts
	 * again after a removal. Example: items pointing at 0, 1 and 2 lose the middle one; the rest
	 * become 0 and 1.
	 */
	public void repositionContactItems()
	{
		int position = 0;
		for (ListItem item : items)
		{
			// Only contact rows count; titles, spacers and other rows do not advance the index.
			if (item.getType() == ListItem.TYPE_CONTACT)
			{
				((ContactItem) item).setPosition(position++);
			}
		}
	}

	// region INNER CLASSES

	private abstract class ListItem
	{
		/**
		 * These values double as RecyclerView view types in GroupEditAdapter.
		 */
		static final int TYPE_TITLE = 0;
		static final int TYPE_GROUP_NAME = 1;
		static final int TYPE_ADD_CONTACTS = 2;
		static final int TYPE_CONTACT = 3;
		static final int TYPE_DELETE_BUTTON = 4;
		/**
		 * Spacer uses -1 so it cannot clash with the other type numbers.
		 */
		static final int TYPE_SPACER = -1;

		protected int type;

		ListItem(int type)
		{
			this.type = type;
		}

		int getType()
		{
			return type;
		}
	}

	private class SpacerItem extends ListItem
	{
		SpacerItem()
		{
			super(TYPE_SPACER);
		}
	}

	private class TitleItem extends ListItem
	{
		private String text;

		TitleItem(String text)
		{
			super(TYPE_TITLE);
			this.text = text;
		}
	}

	private class GroupNameItem extends ListItem
	{
		GroupNameItem()
		{
			super(TYPE_GROUP_NAME);
		}
	}

	private class AddContactsItem extends ListItem
	{
		AddContactsItem()
		{
			super(TYPE_ADD_CONTACTS);
		}
	}

	/**
	 * Holds an index into workingGroup.getContacts(), not a Contact, so it goes stale after the
	 * list changes unless it is renumbered.
	 */
	private class ContactItem extends ListItem
	{
		/**
		 * Read directly as item.position by bindContactItem and through getPosition by the delete
		 * click.
		 */
		private int position;

		ContactItem(int position)
		{
			super(TYPE_CONTACT);
			this.position = position;
		}

		int getPosition()
		{
			return position;
		}

		void setPosition(int position)
		{
			this.position = position;
		}
	}

	private class DeleteButtonItem extends ListItem
	{
		DeleteButtonItem()
		{
			super(TYPE_DELETE_BUTTON);
		}
	}

	// region Holders

	private class TitleHolder extends RecyclerView.ViewHolder
	{
		public TextView textView;

		TitleHolder(View itemView)
		{
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.text_view);
			// The primary color is read once, when the holder is created.
			textView.setTextColor(SettingsLogic.getPrimaryColor());
		}
	}

	/**
	 * Edits to the name go straight into workingGroup; non-admins see a read-only field.
	 */
	private class GroupNameHolder extends RecyclerView.ViewHolder
	{
		public EditText editText;

		GroupNameHolder(View itemView)
		{
			super(itemView);
			// Get views
			editText = (EditText) itemView.findViewById(R.id.edit_text);
			// Listeners
			TextWatcher watcher = new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{

				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// Also fires when bindGroupNameItem calls setText, which stores the same name
					// again.
					workingGroup.setGroupName(s.toString());
					// Recomputes the Next and Save enabled state in onCreateOptionsMenu as the
					// user types.
					getActivity().invalidateOptionsMenu();
				}
			};
			editText.addTextChangedListener(watcher);
			// Removing the key listener and focus makes the field read-only for non-admins while
			// keeping the text visible.
			if (!isGroupAdmin())
			{
				editText.setFocusable(false);
				editText.setCursorVisible(false);
				editText.setKeyListener(null);
				editText.setBackgroundColor(Color.TRANSPARENT);
			}
			// Focus is requested only in the creation modes, where the name is the first thing to
			// enter.
			if (isNewGroupMode() || isContactsMode())
			{
				editText.requestFocus();
			}
			View divider = itemView.findViewById(R.id.divider);
			// Non-admins see a themed divider under the read-only name; admins do not.
			if (!isGroupAdmin())
			{
				divider.setBackgroundResource(ThemeUtils.getDividerColor());
				divider.setVisibility(View.VISIBLE);
			}
			else
			{
				divider.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static row: it is never rebound, and its click starts the picker flow through
	 * onAddContactsClick.
	 */
	private class AddContactsHolder extends RecyclerView.ViewHolder
	{
		AddContactsHolder(View itemView)
		{
			super(itemView);
			TextView titleTextView = (TextView) itemView.findViewById(R.id.title_text_view);
			TextView subTitleTextView = (TextView) itemView.findViewById(R.id.subtitle_text_view);
			ImageView imageView = (ImageView) itemView.findViewById(R.id.image_view);
			ImageView nextImageView = (ImageView) itemView.findViewById(R.id.next_image_view);
			titleTextView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
			itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
			titleTextView.setText(R.string.Add_Contacts);
			subTitleTextView.setVisibility(View.GONE);
			imageView.setImageResource(R.drawable.ic_add_white_24dp);
			imageView.setVisibility(View.VISIBLE);
			imageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
			nextImageView.setColorFilter(getContext().getResources().getColor(ThemeUtils.getSubtitleColor()), PorterDuff.Mode.SRC_IN);
			itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
			// The click goes to the host with the current local ids; the result returns through
			// onContactsUpdated.
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onAddContactsClick();
				}
			});
		}
	}

	/**
	 * Contact row with a delete icon; the row's content is filled in by bindContactItem.
	 */
	private class ContactHolder extends RecyclerView.ViewHolder
	{
		public TextView titleView;
		public TextView subtitleView;
		public ContactAvatar avatarView;
		public ImageView deleteView;

		ContactHolder(View itemView)
		{
			super(itemView);
			// Get views
			titleView = (TextView) itemView.findViewById(R.id.contact_title_text_view);
			subtitleView = (TextView) itemView.findViewById(R.id.contact_subtitle_text_view);
			avatarView = (ContactAvatar) itemView.findViewById(R.id.avatar_view);
			deleteView = (ImageView) itemView.findViewById(R.id.delete_image_view);
			// Setup theme
			titleView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
			subtitleView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
			itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
			int subtitleColor = getContext().getResources().getColor(ThemeUtils.getSubtitleColor());
			deleteView.setColorFilter(subtitleColor, PorterDuff.Mode.SRC_IN);
			// Listeners
			deleteView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// NO_POSITION is returned while the holder is detached or its removal is still
					// pending, so a second quick tap is ignored.
					int adapterPosition = getAdapterPosition();
					if (adapterPosition != RecyclerView.NO_POSITION)
					{
						// The adapter position indexes items; the ContactItem's stored index is
						// what addresses the contact list.
						ListItem item = items.get(adapterPosition);
						if (item.getType() == ListItem.TYPE_CONTACT)
						{
							int contactPosition = ((ContactItem) item).getPosition();
							// The contact is removed from the working copy and queued for
							// deletion, whether or not it has a simpler id.
							Contact contact = workingGroup.getContacts().remove(contactPosition);
							workingGroup.addContactToDelete(contact);
							// Removing the row with notifyItemRemoved animates it instead of
							// rebuilding the list.
							items.remove(adapterPosition);
							adapter.notifyItemRemoved(adapterPosition);
							// Needed because every ContactItem after the removed one now points
							// one slot too far.
							repositionContactItems();
							// Removing the last contact disables Save through onCreateOptionsMenu.
							getActivity().invalidateOptionsMenu();
							dirty = true;
						}
					}
				}
			});
		}
	}

	/**
	 * The label depends on admin status: delete for admins, unfollow otherwise.
	 */
	private class DeleteButtonHolder extends RecyclerView.ViewHolder
	{
		public Button button;

		public DeleteButtonHolder(View itemView)
		{
			super(itemView);
			button = (Button) itemView.findViewById(R.id.button);
			// Admin status is read once when the holder is created.
			int textId = isGroupAdmin() ? R.string.Delete_Group : R.string.Unfollow_Group;
			button.setText(textId);
			// The button uses a fixed color and does not follow the theme.
			int color = Color.parseColor("#D43E35");
			UiUtils.styleEnabledButton(button, color);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					GroupEditFragment.this.onDeleteClick();
				}
			});
		}
	}

	private class SpacerHolder extends RecyclerView.ViewHolder
	{
		SpacerHolder(View itemView)
		{
			super(itemView);
		}
	}

	// endregion

	private class GroupEditAdapter extends RecyclerView.Adapter
	{
		/**
		 * Inflater taken from the activity when the adapter is built in onViewCreated.
		 */
		private final LayoutInflater inflater;

		public GroupEditAdapter()
		{
			// Requires an attached activity, which holds when this runs from onViewCreated.
			inflater = LayoutInflater.from(getActivity());
		}

		/**
		 * Maps each ListItem type to its layout and holder; an unknown type yields a null holder.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			RecyclerView.ViewHolder holder;
			switch (viewType)
			{
				case ListItem.TYPE_SPACER:
				{
					View v = new View(getActivity());
					// Converts 14 dp to pixels for the current screen density, so spacers keep the
					// same physical height on every device.
					int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
					v.setMinimumHeight(height);
					holder = new SpacerHolder(v);
					break;
				}
				case ListItem.TYPE_TITLE:
				{
					View v = inflater.inflate(R.layout.edit_group_headline_item_layout, parent, false);
					holder = new TitleHolder(v);
					break;
				}
				case ListItem.TYPE_GROUP_NAME:
				{
					View v = inflater.inflate(R.layout.edit_group_text_box_item_layout, parent, false);
					holder = new GroupNameHolder(v);
					break;
				}
				case ListItem.TYPE_CONTACT:
				{
					View v = inflater.inflate(R.layout.edit_group_contact_item_layout, parent, false);
					holder = new ContactHolder(v);
					break;
				}
				case ListItem.TYPE_ADD_CONTACTS:
				{
					View v = inflater.inflate(R.layout.edit_group_texts_cell_item_layout, parent, false);
					holder = new AddContactsHolder(v);
					break;
				}
				case ListItem.TYPE_DELETE_BUTTON:
				{
					View v = inflater.inflate(R.layout.edit_group_button_item_layout, parent, false);
					holder = new DeleteButtonHolder(v);
					break;
				}
				// No rebuild path creates a type outside the listed cases.
				default:
				{
					holder = null;
				}
			}
			return holder;
		}

		/**
		 * Only title, name and contact rows carry data; spacer, add-contacts and delete rows are
		 * fully set up in their holder constructors.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			ListItem item = items.get(position);
			// The view type comes from the same list entry, so each cast matches the holder that
			// onCreateViewHolder built for that type.
			switch (getItemViewType(position))
			{
				case ListItem.TYPE_TITLE:
				{
					bindTitleItem((TitleItem) item, (TitleHolder) holder);
					break;
				}
				case ListItem.TYPE_GROUP_NAME:
				{
					bindGroupNameItem((GroupNameHolder) holder);
					break;
				}
				case ListItem.TYPE_CONTACT:
				{
					bindContactItem((ContactItem) item, (ContactHolder) holder);
					break;
				}
			}
		}

		/**
		 * The row's ListItem type is used directly as the RecyclerView view type.
		 */
		@Override
		public int getItemViewType(int position)
		{
			ListItem item = items.get(position);
			return item.getType();
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}


		private void bindTitleItem(TitleItem item, TitleHolder holder)
		{
			holder.textView.setText(item.text);
		}

		/**
		 * Rebinding resets the field from workingGroup, which the watcher keeps in step with the
		 * typed text.
		 */
		private void bindGroupNameItem(GroupNameHolder holder)
		{
			holder.editText.setHint(getString(R.string.Insert_group_name));
			holder.editText.setText(workingGroup.getGroupName());
		}

		/**
		 * Fills a contact row from workingGroup using the item's stored index.
		 */
		private void bindContactItem(ContactItem item, ContactHolder holder)
		{
			// Get contact
			Contact contact = workingGroup.getContacts().get(item.position);
			// Setup name
			String name = contact.getDisplayName();
			holder.titleView.setText(name);
			// Setup subtitle
			String subtitle = contact.isContactAdmin() ? getString(R.string.Added_by_Me) : String.format(getString(R.string.Added_by_s), contact.getOwnerName());
			holder.subtitleView.setText(subtitle);
			holder.subtitleView.setVisibility(View.VISIBLE);
			// Contacts without a simpler id get the primary color on their subtitle; the rest use
			// the theme subtitle color.
			@ColorInt int subtitleColor = contact.getSimplerId() == null ? SettingsLogic.getPrimaryColor() : getResources().getColor(ThemeUtils.getSubtitleColor());
			holder.subtitleView.setTextColor(subtitleColor);
			// Setup avatar
			Bitmap bitmap = null;
			// A stored group photo wins if its file exists; otherwise a generated avatar is shown.
			if (contact.getGroupPhotoPath() != null)
			{
				File file = new File(contact.getGroupPhotoPath());
				if (file.exists())
				{
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					// Rounds the decoded bitmap to a circle before display.
					bitmap = UiUtils.roundBitmap(bitmap); // Round bitmap to circle
				}
			}
			if (bitmap != null)
			{
				holder.avatarView.showBitmapOnUI(bitmap);
			}
			else
			{
				long contactId;
				// With no local id, the simpler id is parsed as a long to seed the avatar.
				if (contact.getId() < 1) // No local id, use the simpler id instead
				{
					try
					{
						// A null or non-numeric simpler id throws NumberFormatException, and the
						// local id is then used.
						contactId = Long.valueOf(contact.getSimplerId());
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
						contactId = contact.getId();
					}
				}
				else
				{
					contactId = contact.getId();
				}
				holder.avatarView.showContactAvatar(name, contactId, false);
			}
			// Show delete
			int deleteVisibility = contact.isContactAdmin() || isGroupAdmin() ? View.VISIBLE : View.GONE;
			// The delete icon shows for contacts added by me, or for every contact when the user
			// is the group admin.
			holder.deleteView.setVisibility(deleteVisibility);
		}
	}

	// endregion
}
