/*
 * Lets the user pick a set of contacts from a loader-backed list, with a second list for search
 * results that the host supplies. The host activity must implement the listener interface. It gets
 * the full search text on every edit and later pushes results back through onAlgoliaSearchResult.
 * It also gets the final id list on save. Both adapters read the shared selectedIds set to draw
 * their checkboxes. Every toggle refreshes the action-bar subtitle and invalidates the options
 * menu, so Save is enabled only while the selection is nonempty; "search mode" simply means the
 * search field has focus.
 */
package com.milavio.ui.fragments.groups;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.milavio.R;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.QueryLogic;
import com.milavio.model.data.FtsContact;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SelectContactsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ContactsLogic.OnAlgoliaSearchResultListener {

	/**
	 * Read in onCreate; only an ArrayList value preselects ids, and any other Serializable is
	 * ignored.
	 */
	public static final String ARG_SELECTED_IDS= "arg_selected_ids";
	/**
	 * When true, the save item is titled Add and the home indicator becomes a close icon; the flag
	 * is also handed back to the listener on save.
	 */
	public static final String ARG_IN_EDIT_MODE = "arg_in_edit_mode";
	private LinearLayout emptyLayout;
	private ListView contactsListView;

	private ListView searchListView;
	private SearchResultsAdapter searchAdapter;
	/**
	 * Shared by reference with searchAdapter; it is cleared and refilled in place so the adapter
	 * sees new results without being recreated.
	 */
	private ArrayList searchResults;
	private AppCompatEditText searchEditText;


	private ContactsCursorAdapter cursorAdapter;
	/**
	 * Holds contact ids as boxed Longs; long ids from the cursor and from FtsContact are
	 * autoboxed, so both lists test membership against the same set.
	 */
	private HashSet selectedIds;
	private OnSelectContactsFragmentInteractionListener listener;
	private boolean inEditMode;

	/**
	 * No-op once detached; uses the search field's window token, so it is only valid after
	 * initSearchViews has run.
	 */
	private void hideKeyboard() {
		if(getActivity() == null)
			return;

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	// returns contact ID from a cursor from contacts content provider
	private long readContactId(Cursor cursor) {
		// Relies on the loader's projection putting the id in column 0; bindView also reads the
		// display name from column 2, so the projection order must match both.
		return cursor.getLong(0);
	}

	private void selectAll() {
		// In search mode this only adds the visible results, skipping id 0 entries that cannot be
		// selected; it never deselects anything here.
		if(isInSearchMode()) {//if searching, select all search results
			for(FtsContact contact : (ArrayList<FtsContact>)searchResults) {
				long contactID = contact.getId();
				if(contactID == 0)
					continue;

				selectedIds.add(contactID);
				searchAdapter.notifyDataSetChanged();
			}
		} else {//select/deselect all contacts
			Cursor cursor = cursorAdapter.getCursor();
			if(cursor != null && cursor.getCount() > 0) {
				// Outside search this acts as a toggle decided by count alone: with 40 of 40 rows
				// selected it clears everything, while 39 of 40 selects all 40.
				if (selectedIds.size() == cursor.getCount()) {
					selectedIds.clear();
				} else {
					// The adapter may have left the cursor at any bound position, so rewind first;
					// the do-while is safe because the count was checked above.
					cursor.moveToFirst();
					do {
						long contactID = readContactId(cursor);
						selectedIds.add(contactID);
					} while (cursor.moveToNext());
				}

				cursorAdapter.notifyDataSetChanged();
			}
		}

		// Runs after either branch so the subtitle count and Save enablement follow the new
		// selection.
		updateSubtitle();
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Looks only at the contact cursor, not search results; hiding the search field when there are
	 * no contacts keeps search from starting on an empty list.
	 */
	private void updateEmptyState() {
		if (cursorAdapter.getCount() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			contactsListView.setVisibility(View.GONE);
			searchEditText.setVisibility(View.GONE);
		} else {
			contactsListView.setVisibility(View.VISIBLE);
			searchEditText.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
	}

	private void updateSubtitle() {
		int count = selectedIds.size();
		// Singular string only for exactly 1; 0 and everything else use the plural form.
		String text = count == 1 ? String.format(getString(R.string.S_selected_contact), String.valueOf(count)) : String.format(getString(R.string.S_selected_contacts), String.valueOf(count));

		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(actionBar != null)
			actionBar.setSubtitle(text);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a host without the listener interface fails immediately instead of later on
		// save or search.
		if (context instanceof OnSelectContactsFragmentInteractionListener) {
			listener = (OnSelectContactsFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts without a cursor; the loader supplies one in onLoadFinished.
		cursorAdapter = new ContactsCursorAdapter(getActivity(), null, 0);
		selectedIds = new HashSet();
		searchResults = new ArrayList();
		searchAdapter = new SearchResultsAdapter(getActivity(), searchResults);
		inEditMode = false;

		Bundle args = getArguments();
		if(args != null) {
			Serializable ids = args.getSerializable(ARG_SELECTED_IDS);
			if(ids instanceof ArrayList)
				selectedIds.addAll((ArrayList)ids);
			inEditMode = args.getBoolean(ARG_IN_EDIT_MODE, false);
		}

		// Required for onCreateOptionsMenu to be called at all.
		setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader id and args are ignored; this fragment uses a single loader.
		return QueryLogic.getInstance().getSelectContactCursorLoader(getContext());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.select_groups_contacts_menu, menu);

		MenuItem item = menu.findItem(R.id.menu_save);
		if(inEditMode)
			item.setTitle(R.string.Add);
		// Re-evaluated every time toggleContactCheckbox or selectAll invalidates the menu, so Save
		// is greyed out while nothing is selected.
		item.setEnabled(selectedIds != null && !selectedIds.isEmpty());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_select_contacts, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the listener cleared, saving and search-text changes become no-ops after detach.
		listener = null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands back the old cursor without closing it; the loader keeps ownership of
		// closing cursors.
		cursorAdapter.swapCursor(data);
		updateEmptyState();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so no row binds from
		// a closed cursor.
		cursorAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.menu_save:
				onSaveClick();
				return true;

			case R.id.menu_select_all:
				selectAll();
				return true;

			case android.R.id.home:
				// Up first leaves search mode and only leaves the screen when not searching.
				if(isInSearchMode())
					exitSearchMode();
				else
					getActivity().onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onSaveClick() {
		if(listener != null) {
			// Search is cleared before saving; the ids are copied into a new list so the listener
			// does not hold the live set, and their order follows the HashSet.
			exitSearchMode();
			ArrayList ids = new ArrayList(selectedIds);
			listener.onSelectContactsSaveClick(ids, inEditMode);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initSearchViews and emptyLayout must be set before initLoader, because onLoadFinished
		// can run right away and updateEmptyState touches both.
		initActionBar();
		initListView(view);
		initSearchViews(view);

		emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void setThemeValues(View rootView) {
		rootView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
	}

	/**
	 * Updates only the set, subtitle and menu; callers must refresh whichever adapter shows the
	 * row.
	 */
	public void toggleContactCheckbox(long contactId) {
		if(selectedIds.contains(contactId))
			selectedIds.remove(contactId);
		else
			selectedIds.add(contactId);

		updateSubtitle();
		getActivity().invalidateOptionsMenu();
	}

	/***********************************/
	/*************** Logic *************/
	/***********************************/

	public boolean isInSearchMode() {
		// Focus, not text, decides the mode, so a focused but empty field still counts as
		// searching.
		return searchEditText.isFocused();
	}

	public void exitSearchMode() {
		// Clearing the text fires afterTextChanged, which fades the delete icon out and sends an
		// empty query to the listener.
		searchEditText.getText().clear();
		searchEditText.clearFocus();
		hideKeyboard();
	}

	public void initActionBar() {
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(R.string.Add_Contacts);
			updateSubtitle();

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(inEditMode ? R.drawable.ic_close_white_24dp : R.drawable.ic_arrow_back_white_24dp);
		}
	}

	public void initListView(View rootView) {

		contactsListView = (ListView)rootView.findViewById(R.id.list_view);
		contactsListView.setFastScrollEnabled(true);
		contactsListView.setFastScrollAlwaysVisible(true);
		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows block clicks on their checkboxes, so the box is flipped here for immediate
				// feedback, while the selection itself changes in toggleContactCheckbox.
				CompoundButton checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);
				checkBox.setChecked(!checkBox.isChecked());

				// getItem returns the adapter's cursor already moved to this position.
				Cursor cursor = (Cursor) cursorAdapter.getItem(position);
				long contactId = readContactId(cursor);

				toggleContactCheckbox(contactId);
			}
		});
		contactsListView.setAdapter(cursorAdapter);
	}

	public void initSearchViews(View rootView) {
		final ImageView deleteSearchView = (ImageView) rootView.findViewById(R.id.delete_search);
		// Starts invisible; afterTextChanged fades it in or out.
		deleteSearchView.setAlpha(0);
		deleteSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.getText().clear();
			}
		});

		searchEditText = (AppCompatEditText) rootView.findViewById(R.id.search_edit_text);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key only hides the keyboard, because the query was already sent on
				// each edit.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					return true;
				}

				return false;
			}
		});

		final int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();

				// animate delete search icon
				float startAlpha = deleteSearchView.getAlpha();
				boolean isTextEmpty = text.isEmpty();
				// Animates only when visibility must change: from above 0 down to 0 when the text
				// empties, or from below 1 up to 1 when text appears. Starting from the current
				// alpha lets a reversal mid-fade continue smoothly.
				if((startAlpha > 0.0f && isTextEmpty) || (startAlpha < 1.0f && !isTextEmpty)) {
					float endAlpha = isTextEmpty ? 0.0f : 1.0f;
					ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(deleteSearchView, "alpha", startAlpha, endAlpha);
					fadeAnim.setDuration(animTime);
					fadeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
					fadeAnim.start();
				}

				//Algolia search
				if(listener != null) {
					ArrayList indices = new ArrayList();
					indices.add("search_tag_local_contacts");
					// Sends the full current text on every edit; results come back asynchronously
					// through onAlgoliaSearchResult.
					listener.onSelectContactAlgoliaSearchQuery(text);
				}
			}
		});

		searchListView = (ListView)rootView.findViewById(R.id.search_list_view);
		searchListView.setFastScrollEnabled(false);
		searchListView.setFastScrollAlwaysVisible(false);
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FtsContact contact = (FtsContact) searchAdapter.getItem(position);
				long contactId = contact.getId();
				// Results with id 0 are shown but cannot be selected.
				if(contactId == 0)
					return;

				toggleContactCheckbox(contactId);
				// Both adapters are refreshed so the main list already shows the new state when
				// search closes.
				searchAdapter.notifyDataSetChanged();
				cursorAdapter.notifyDataSetChanged();
			}
		});
		searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change hides the keyboard so it does not cover the results.
				hideKeyboard();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		searchListView.setAdapter(searchAdapter);
	}

	/***********************************/
	/**** OnAlgoliaSearchResult ********/
	/***********************************/

	@Override
	public void onAlgoliaSearchResult(ArrayList<FtsContact> searchResult) {
		// A null or empty result hides the search list and lets updateEmptyState bring back the
		// main list; the previous searchResults contents are left in place.
		if(searchResult == null || searchResult.isEmpty()) {
			searchListView.setVisibility(View.GONE);
			updateEmptyState();
			return;
		}

		contactsListView.setVisibility(View.GONE);

		// Copies into the shared list rather than replacing it, because searchAdapter holds that
		// exact list.
		searchResults.clear();
		for(FtsContact contact : searchResult)
			searchResults.add(contact);
		searchAdapter.notifyDataSetChanged();

		if(searchResults.isEmpty()) {
			emptyLayout.setVisibility(View.VISIBLE);
			searchListView.setVisibility(View.GONE);
		} else {
			searchListView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
	}

	/***********************************/
	/********* ContactsCursorAdapter ***/
	/***********************************/

	private class ContactsCursorAdapter extends CursorAdapter {

		/**
		 * Loaded once per adapter from file and looked up by autoboxed contact id; when it is
		 * null, every row hides its subtitle.
		 */
		private HashMap organizationsMap;

		public ContactsCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			organizationsMap = (HashMap) FilesUtils.loadOrganizationsMapFromFile();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ContactRowHolder viewHolder = (ContactRowHolder) view.getTag();

			String displayName = cursor.getString(2);
			viewHolder.titleView.setText(displayName);

			long contactId = readContactId(cursor);
			if(organizationsMap != null && organizationsMap.containsKey(contactId)) {
				viewHolder.subtitleView.setText((CharSequence) organizationsMap.get(contactId));
				viewHolder.subtitleView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.subtitleView.setVisibility(View.GONE);
			}

			viewHolder.avatarView.showContactAvatar(displayName, contactId, false);
			// Rows are recycled, so the checkbox is always reset from the selection set instead of
			// keeping a previous row's state.
			viewHolder.checkBox.setChecked(selectedIds.contains(contactId));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.select_contacts_list_item, parent, false);
			ContactRowHolder viewHolder = new ContactRowHolder();
			viewHolder.titleView = (TextView) view.findViewById(R.id.contact_title_text_view);
			viewHolder.subtitleView = (TextView) view.findViewById(R.id.contact_subtitle_text_view);
			viewHolder.avatarView = (ContactAvatar) view.findViewById(R.id.avatar_view);
			viewHolder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);

			viewHolder.titleView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
			viewHolder.subtitleView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
			view.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

			// making sure checkbox is not clickable and removing focus (otherwise when click on contact row - ListView does not get the event click)
			viewHolder.checkBox.setClickable(false);
			viewHolder.checkBox.setFocusable(false);
			viewHolder.checkBox.setFocusableInTouchMode(false);
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			// The holder is stored on the row so bindView can reuse the looked-up views without
			// searching again.
			view.setTag(viewHolder);
			return view;
		}

		private class ContactRowHolder {
			public TextView titleView;
			public TextView subtitleView;
			public ContactAvatar avatarView;
			public AppCompatCheckBox checkBox;
		}
	}

	/***********************************/
	/********* SearchResultsAdapter ****/
	/***********************************/

	private class SearchResultsAdapter extends ArrayAdapter {

		private HashMap organizationsMap;

		public SearchResultsAdapter(Context context, List resource) {
			// The layout id passed here is never used for rows, because getView always inflates
			// its own layout.
			super(context, R.layout.get_it_free_item_layout, resource);
			organizationsMap = (HashMap) FilesUtils.loadOrganizationsMapFromFile();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactRowHolder viewholder;

			if (convertView == null) {
				// Inflated without a parent, so the row layout's root layout params are not
				// applied.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.select_contacts_list_item, null);
				viewholder = new ContactRowHolder();
				viewholder.titleView = (TextView) convertView.findViewById(R.id.contact_title_text_view);
				viewholder.subtitleView = (TextView) convertView.findViewById(R.id.contact_subtitle_text_view);
				viewholder.avatarView = (ContactAvatar) convertView.findViewById(R.id.avatar_view);
				viewholder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.checkbox);

				viewholder.titleView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
				viewholder.subtitleView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
				convertView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

				// making sure checkbox is not clickable and removing focus (otherwise when click on contact row - ListView does not get the event click)
				viewholder.checkBox.setClickable(false);
				viewholder.checkBox.setFocusable(false);
				viewholder.checkBox.setFocusableInTouchMode(false);
				parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				((ViewGroup)convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

				convertView.setTag(viewholder);
			} else {
				viewholder = (ContactRowHolder) convertView.getTag();
			}

			FtsContact contact = (FtsContact) getItem(position);
			long contactId = contact.getId();

			viewholder.titleView.setText(contact.getName());

			int color = Color.parseColor("#37b1ff");
			String userStringToSearch;
			// Picks the first field that contains the lowercased query, in this order: name,
			// phone, T9 name, email, job title, address. A name match highlights the title and
			// hides the subtitle; any other match is shown highlighted as the subtitle. For
			// example, the query "ann" on the name "Joanna" highlights the title only.
			if (!StringsUtils.isNullOrEmpty(contact.getSearchString())) {
				userStringToSearch = contact.getSearchString().toLowerCase();

				if(contact.getName().toLowerCase().contains(userStringToSearch)) {
					viewholder.titleView.setText(StringsUtils.createHighlightedText(color, contact.getName(), userStringToSearch));
					viewholder.subtitleView.setVisibility(View.GONE);

				} else if (!StringsUtils.isNullOrEmpty(contact.getPhone()) && contact.getPhone().toLowerCase().contains(userStringToSearch)) {

					viewholder.subtitleView.setText(StringsUtils.createHighlightedText(color, contact.getPhone(), userStringToSearch));
					viewholder.subtitleView.setVisibility(View.VISIBLE);

				} else if (!StringsUtils.isNullOrEmpty(contact.getT9Name()) && contact.getT9Name().contains(userStringToSearch)) {

					viewholder.subtitleView.setText(StringsUtils.createHighlightedT9Text(color, contact.getName(), contact.getT9Name(), userStringToSearch));
					viewholder.subtitleView.setVisibility(View.VISIBLE);

				} else if (!StringsUtils.isNullOrEmpty(contact.getEmail()) && contact.getEmail().toLowerCase().contains(userStringToSearch)) {

					viewholder.subtitleView.setText(StringsUtils.createHighlightedText(color, contact.getEmail(), userStringToSearch));
					viewholder.subtitleView.setVisibility(View.VISIBLE);

				} else if (!StringsUtils.isNullOrEmpty(contact.getJobTitle()) && contact.getJobTitle().toLowerCase().contains(userStringToSearch)) {

					viewholder.subtitleView.setText(StringsUtils.createHighlightedText(color, contact.getJobTitle(), userStringToSearch));
					viewholder.subtitleView.setVisibility(View.VISIBLE);

				} else if (!StringsUtils.isNullOrEmpty(contact.getAddress()) && contact.getAddress().toLowerCase().contains(userStringToSearch)) {

					viewholder.subtitleView.setText(StringsUtils.createHighlightedText(color, contact.getAddress(), userStringToSearch));
					viewholder.subtitleView.setVisibility(View.VISIBLE);

				} else {
					viewholder.subtitleView.setVisibility(View.GONE);
				}
			} else {
				// Without a search string on the contact, only the plain name is shown.
				viewholder.subtitleView.setVisibility(View.GONE);
			}

			viewholder.avatarView.showContactAvatar(contact.getName(), contactId, false);
			// Same recycling rule as the cursor list: the check state always comes from the shared
			// selection set.
			viewholder.checkBox.setChecked(selectedIds.contains(contactId));

			return convertView;
		}

		private class ContactRowHolder {
			public TextView titleView;
			public TextView subtitleView;
			public ContactAvatar avatarView;
			public AppCompatCheckBox checkBox;
		}
	}


	/***********************************/
	/********** Listeners **************/
	/***********************************/

	public interface OnSelectContactsFragmentInteractionListener {
		/**
		 * Receives a copy of the selection and the edit-mode flag the fragment was created with.
		 */
		void onSelectContactsSaveClick(ArrayList<Long> ids, boolean inEditMode);
		/**
		 * Called on every text change, including with an empty string when search is cleared.
		 */
		void onSelectContactAlgoliaSearchQuery(String searchQuery);
	}
}
