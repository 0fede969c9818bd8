/*
 * Lets the user star or unstar contacts: a loader fills the main list, and a search view swaps in
 * a second list fed by the full-text repository. Starred ids are read from the contacts provider
 * once in onCreate into starredContacts, which both adapters read to tick their checkboxes. Each
 * tap flips the id in starredContacts and records it in selectedContacts. Nothing is written until
 * back is pressed, when saveFavorites batches one update per recorded id and then leaves; with no
 * taps, back leaves at once.
 */
package com.milavio.ui.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.milavio.R;
import com.milavio.logic.QueryLogic;
import com.milavio.model.data.FtsContact;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChooseFavoritesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView listView;
    private ListView searchListView;
    private LinearLayout emptyLayout;
    private FavoritesCursorAdapter adapter;
    private ContactSearchAdapter searchAdapter;
    private FtsContactsRepository repository;

    /**
     * Ids the user tapped at least once on this screen; saveFavorites writes an update for each,
     * and back saves instead of leaving while this set is not empty.
     */
    private HashSet<Long> selectedContacts;
    /**
     * Backing list of searchAdapter; searchResult(List) refills it in place so the adapter keeps
     * the same list instance.
     */
    private ArrayList<FtsContact> searchResult;

    /**
     * Working starred state: starts as the provider's starred ids and is flipped by
     * toggleFavorite; both adapters tick checkboxes from it.
     */
    private HashSet<Long> starredContacts;

    /**
     * Reads the ids of all contacts whose STARRED column is 1, synchronously on the calling
     * thread.
     */
    private void loadStarredContacts(){
        // Initialize to avoid null reference exception
        starredContacts = new HashSet<>();

        // Get the list of supposed to be checked contacts - ids only
        String[] projection = new String[]{ContactsContract.Contacts._ID};
        String selection = ContactsContract.Contacts.STARRED + "='1'";

        // Load the starred contacts
        Cursor contactsCursor = null;
        try {
            contactsCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    projection, selection, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);
            while (contactsCursor.moveToNext()){
                starredContacts.add(contactsCursor.getLong(0));
            }
        } catch (Exception e){
            e.printStackTrace();
            // Any failure, including a null cursor making moveToNext throw, discards the ids read
            // so far and leaves an empty set, so every checkbox starts unticked.
            starredContacts = new HashSet<>();
        } finally {
            // Closes the cursor on both paths; the ids have already been copied into the set.
            if (contactsCursor != null){
                contactsCursor.close();
            }
        }
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the main list's window token, which belongs to the same window as the search list.
        imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    }

    /**
     * Treats column 0 of a favorites cursor row as the contact id; bindView reads the name from
     * column 2 of the same row.
     */
    private long getContactIdFromCursor(Cursor cursor){
        return cursor.getLong(0);
    }

    /**
     * Runs when search collapses: hides the results and lets updateEmptyState choose the main list
     * or the empty layout from the adapter's row count.
     */
    private void hideSearchList() {

        searchListView.setVisibility(View.GONE);
        updateEmptyState();
    }

    private void setupContactsListView() {

        // Starts with no cursor; onLoadFinished swaps one in later.
        adapter = new FavoritesCursorAdapter(this, null, 0);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter moves its cursor to the given position, so reading from it here
                // gives the tapped row's id.
                Cursor cursor = (Cursor)adapter.getItem(position);
                long contactId = getContactIdFromCursor(cursor);
                toggleFavorite(contactId);
            }
        });
        listView.setAdapter(adapter);
    }

    private void setupSearchListView() {

        searchListView.setFastScrollEnabled(false);
        searchListView.setFastScrollAlwaysVisible(false);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FtsContact contact = (FtsContact)searchAdapter.getItem(position);
                // A contact with id 0 is not toggled, so its row ignores taps.
                if (contact.getId() != 0){
                    toggleFavorite(contact.getId());
                }
            }
        });
        searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard on every scroll state change, such as a drag starting or
                // scrolling stopping.
                hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        searchListView.setAdapter(searchAdapter);
    }

    /**
     * Flips one id in starredContacts and records it for saving. The id stays in selectedContacts
     * even when flipped back: a starred contact 5 tapped twice ends starred and is still written
     * with STARRED true, which leaves it unchanged. Both adapters are refreshed so checkboxes in
     * either list match.
     */
    private void toggleFavorite(long contactId) {

        selectedContacts.add(contactId);
        if (starredContacts.contains(contactId)){
            starredContacts.remove(contactId);
        } else {
            starredContacts.add(contactId);
        }

        adapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
    }

    private void updateEmptyState() {

        // Before the loader delivers, the adapter has no cursor and counts 0, so the empty layout
        // shows.
        if (adapter.getCount() == 0){
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used when search expands: all three views stay hidden until the first query text change
     * calls searchResult.
     */
    private void hideAllViews() {

        listView.setVisibility(View.GONE);
        searchListView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Writes the pending state on a pool thread behind a non-cancelable progress dialog, then
     * leaves the screen.
     */
    private void saveFavorites() {

        new AsyncTask<Void, Void, Boolean>() {

            private ProgressDialog progressDialog;

            @Override
            protected Boolean doInBackground(Void... params) {

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // Only touched ids are written; untouched contacts keep their provider value.
                for (long id : selectedContacts){

                    boolean isStarred = starredContacts.contains(id);

                    ContentProviderOperation.Builder updateOp = ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI);
                    updateOp.withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(id)});
                    // Stores the current set membership, so a contact removed from starredContacts
                    // is written as not starred.
                    updateOp.withValue(ContactsContract.Contacts.STARRED, isStarred);

                    ops.add(updateOp.build());
                }

                // applyBatch is skipped when nothing was toggled. A failed batch is logged and
                // reported to the user, and the activity still closes.
                if (!ops.isEmpty()){
                    try {
                        getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    } catch (Exception e){
                        e.printStackTrace();
                        return false;
                    }
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                progressDialog.dismiss();
                if (!success){
                    Toast.makeText(ChooseFavoritesActivity.this, R.string.Something_went_wrong, Toast.LENGTH_LONG).show();
                }
                // Cleared before onBackPressed so that call sees an empty set and finishes the
                // activity instead of saving again.
                selectedContacts.clear();

                ChooseFavoritesActivity.this.onBackPressed();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(ChooseFavoritesActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getString(R.string.Please_wait));
                progressDialog.show();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {

        // With no taps, leaves at once with the slide-down exit; otherwise saveFavorites runs and
        // its onPostExecute calls back here after clearing the set.
        if (selectedContacts.isEmpty()){
            super.onBackPressed();
            overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
            return;
        }

        saveFavorites();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_favorites);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityColors();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle(R.string.Choose_Favorites);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
        repository = new FtsContactsRepository(this);

        listView = (ListView) findViewById(R.id.list_view);
        searchListView = (ListView) findViewById(R.id.search_list_view);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);

        // selectedContacts and searchAdapter must exist before the list setup, which attaches
        // searchAdapter to the search list and whose listeners use both.
        selectedContacts = new HashSet<>();
        searchResult = new ArrayList<>();
        searchAdapter = new ContactSearchAdapter(this, searchResult);
        setupContactsListView();
        setupSearchListView();

        // Loaded before the loader starts so bindView has the starred set when rows first appear.
        loadStarredContacts();

        // Loader id 0; the cursor arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        QueryLogic queryLogic = QueryLogic.getInstance();
        return queryLogic.getChooseFavoritesCursorLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.choose_favorites_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchInfo = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(searchInfo);
        searchView.setQueryHint(getString(R.string.Find_contacts));

        // Runs a repository lookup on each text change, on the UI thread, and shows the result;
        // returning false leaves default handling to the SearchView.
        final SearchView.OnQueryTextListener searchQueryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                List<FtsContact> contactsList = repository.getFtsContactsList(newText);
                searchResult(contactsList);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        };

        // The text listener is attached only while search is expanded, so text changes while
        // collapsed do not fill the search list.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                searchView.setOnQueryTextListener(null);
                hideSearchList();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                hideAllViews();
                searchView.setOnQueryTextListener(searchQueryTextListener);
                return true;
            }
        });

        return true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            // Home acts like back, so it also saves pending changes.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-empty result list in place of the main list. A null or empty list hides all
     * three views, so no empty layout shows while the typed text matches nothing.
     */
    public void searchResult(List<FtsContact> searchList) {

        if(searchList != null && !searchList.isEmpty()){

            // Refilled in place so searchAdapter, which holds this list, sees the new rows on
            // notifyDataSetChanged.
            searchResult.clear();
            searchResult.addAll(searchList);

            if(searchResult.isEmpty()){
                emptyLayout.setVisibility(View.VISIBLE);
                searchListView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            } else {
                searchListView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }

            searchAdapter.notifyDataSetChanged();
        } else {
            searchListView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open; the loader owns and closes it.
        adapter.swapCursor(data);
        updateEmptyState();
    }

    /**
     * Binds rows of the loader cursor; the checkbox shows the pending state in starredContacts,
     * not the provider's.
     */
    private class FavoritesCursorAdapter extends CursorAdapter {

        public FavoritesCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            // Column 2 holds the display name
            String name = cursor.getString(2);
            holder.titleView.setText(name);

            long contactId = getContactIdFromCursor(cursor);
            holder.avatarView.showContactAvatar(name, contactId, false);
            holder.checkBox.setChecked(starredContacts.contains(contactId));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // The holder stored in the tag is read back by bindView each time the row is recycled.
            View view = LayoutInflater.from(context).inflate(R.layout.contact_selection_layout, parent, false);

            ContactViewHolder holder = new ContactViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.contact_title_text_view);
            holder.avatarView = (ContactAvatar)view.findViewById(R.id.avatar_view);
            holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);

            holder.titleView.setTextColor(ContextCompat.getColor(context, ThemeUtils.getTitleColor()));
            CompoundButtonCompat.setButtonTintList(holder.checkBox, UiUtils.getCheckboxColorStateList(context));
            view.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

            view.setTag(holder);
            view.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());

            return view;
        }
    }

    /**
     * Binds FtsContact rows from searchResult, highlighting the field where the query matched.
     */
    private class ContactSearchAdapter extends ArrayAdapter{

        public ContactSearchAdapter(Context context, List<FtsContact> list) {
            super(context, R.layout.contact_selection_layout, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ContactViewHolder holder;
            View view = convertView;

            // New rows get a holder in their tag; recycled rows reuse theirs.
            if (view == null) {

                view = LayoutInflater.from(getContext()).inflate(R.layout.contact_selection_layout, parent, false);

                holder = new ContactViewHolder();

                holder.titleView = (TextView) view.findViewById(R.id.contact_title_text_view);
                holder.subtitleView = (TextView) view.findViewById(R.id.contact_subtitle_text_view);
                holder.avatarView = (ContactAvatar) view.findViewById(R.id.avatar_view);
                holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);

                holder.titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
                holder.subtitleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));
                CompoundButtonCompat.setButtonTintList(holder.checkBox, UiUtils.getCheckboxColorStateList(getContext()));
                view.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

                view.setTag(holder);
                view.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
                view.setTag(holder);

            } else {
                holder = (ContactViewHolder)view.getTag();
            }

            FtsContact contact = (FtsContact) getItem(position);

            long contactId = contact.getId();

            int titleColor = getContext().getResources().getColor(ThemeUtils.getTitleColor());
            holder.titleView.setText(contact.getName());

            // The first field containing the search string wins, checked in the order name, phone,
            // T9 name, email, job title, address. A name match highlights the title and hides the
            // subtitle; any other match shows that field highlighted in the subtitle. For search
            // string "ann" and name "Joanna" the title is highlighted; for "12" with a name
            // lacking it and phone "3123", the subtitle shows the phone.
            if (!StringsUtils.isNullOrEmpty(contact.getSearchString())){

                // Lowercased once so the name, phone, email, job title and address checks ignore
                // case; the T9 name is compared as stored.
                String searchString = contact.getSearchString().toLowerCase();

                if (contact.getName().toLowerCase().contains(searchString)){
                    holder.titleView.setText(StringsUtils.createHighlightedText(titleColor, contact.getName(), searchString));
                    holder.subtitleView.setVisibility(View.GONE);
                } else if (!StringsUtils.isNullOrEmpty(contact.getPhone()) && contact.getPhone().toLowerCase().contains(searchString)){
                    holder.subtitleView.setText(StringsUtils.createHighlightedText(titleColor, contact.getPhone(), searchString));
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else if (!StringsUtils.isNullOrEmpty(contact.getT9Name()) && contact.getT9Name().contains(searchString)){
                    holder.subtitleView.setText(StringsUtils.createHighlightedT9Text(titleColor, contact.getName(), contact.getT9Name(), searchString));
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else if (!StringsUtils.isNullOrEmpty(contact.getEmail()) && contact.getEmail().toLowerCase().contains(searchString)){
                    holder.subtitleView.setText(StringsUtils.createHighlightedText(titleColor, contact.getEmail(), searchString));
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else if (!StringsUtils.isNullOrEmpty(contact.getJobTitle()) && contact.getJobTitle().toLowerCase().contains(searchString)){
                    holder.subtitleView.setText(StringsUtils.createHighlightedText(titleColor, contact.getJobTitle(), searchString));
                    holder.subtitleView.setVisibility(View.VISIBLE);
                }else if (!StringsUtils.isNullOrEmpty(contact.getAddress()) && contact.getAddress().toLowerCase().contains(searchString)){
                    holder.subtitleView.setText(StringsUtils.createHighlightedText(titleColor, contact.getAddress(), searchString));
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitleView.setVisibility(View.GONE);
                }
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            holder.avatarView.showContactAvatar(contact.getName(), contactId, false);
            // Ticked from the pending starred state, so rows match toggles made in either list.
            holder.checkBox.setChecked(starredContacts.contains(contactId));

            return view;
        }
    }

    /**
     * Holds a row's child views; subtitleView is set only by the search adapter and stays null in
     * main list rows.
     */
    private class ContactViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public ContactAvatar avatarView;

        public AppCompatCheckBox checkBox;

    }

}
