/*
 * Displays contact search results in a RecyclerView and, in contacts mode, a list of up to five
 * recently opened contacts that is saved to a file. initView must run first, because it inflates
 * the layout and binds both recyclers. setMode then rebuilds the results adapter and loads the
 * recent list, and setItems replaces the results for each query. A row click either opens contact
 * details and records the contact as a recent search, or, in dialer mode, dials the contact or
 * passes several numbers on to ContactsLogic. A long press in contacts mode starts an ActionMode
 * whose selected adapter positions can be deleted through the repository and the cache.
 */
package com.milavio.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.milavio.R;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.contact.SearchedContact;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.GroupsLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.model.data.FtsContact;
import com.milavio.model.helpers.local.ContactListHelper;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.ui.activities.ContactDetailsActivity;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class SearchResultsView extends RelativeLayout {

    /**
     * Values for setMode; only MODE_CONTACTS enables long-press selection, the row call button and
     * the recent list, while any other mode dials when a row is clicked.
     */
    public static int MODE_CONTACTS = 0;
    public static int MODE_DIALER = 1;
    /**
     * Backing list for ResultsAdapter; it is cleared and refilled in place rather than replaced,
     * so getItems, click handlers and selected positions all refer to this one instance.
     */
    private ArrayList<FtsContact> items = new ArrayList<>();
    private RecyclerView resultsRecycler, recentRecycler;
    private TextView emptyView;
    /**
     * Set to MODE_CONTACTS by initView and overwritten by setMode; view holders read it when they
     * are created, so it must be set before the adapter that creates them.
     */
    private int mode;
    private OnSearchResultsListener resultsListener;
    private LayoutInflater inflater;
    private ResultsAdapter resultsAdapter;
    /**
     * Most recent first and capped at five by recordRecentSearch; null until loadRecentSearches or
     * the first recordRecentSearch creates it.
     */
    private ArrayList<SearchedContact> recentSearches;
    private OnSearchResultsScrollListener scrollListener;
    /**
     * Raw set of Integer adapter positions, not contact ids, selected in action mode; positions
     * are turned into ids through items only when deleting, so the set is replaced whenever
     * setItems changes the list.
     */
    private HashSet selectedItems;
    /**
     * Non-null only between starting the selection ActionMode and onDestroyActionMode, which
     * resets it; isActionModeActive depends on this.
     */
    private ActionMode actionMode;

    public SearchResultsView(Context context) {
        super(context);
    }

    public SearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchResultsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the results list's window token, so it requires initView to have bound resultsRecycler.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(resultsRecycler.getWindowToken(), 0);
    }

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    private void hideRecentList(){
        recentRecycler.setVisibility(View.GONE);
    }

    private boolean isContactsMode() {
        return mode == MODE_CONTACTS;
    }

    /**
     * The adapter reads recentSearches directly, so later changes only need notifyDataSetChanged
     * on this adapter.
     */
    private void setupRecentList(){
        recentRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recentRecycler.setAdapter(new RecentSearchAdapter());
    }

    /**
     * Builds a new adapter on every call, so setMode gets fresh view holders; this matters because
     * ResultViewHolder decides at creation whether to attach the long-click listener.
     */
    private void setupResultsList() {
        resultsAdapter = new ResultsAdapter();
        resultsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Turning off change animations makes notifyItemChanged from a selection toggle redraw the
        // row in place.
        RecyclerView.ItemAnimator itemAnimator = resultsRecycler.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // setMode calls this method again, so existing listeners are removed first to keep the
        // callbacks from piling up.
        resultsRecycler.clearOnScrollListeners();
        resultsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (scrollListener != null) {
                        scrollListener.onSearchResultsScrollIdle();
                    }

                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                    if (scrollListener != null) {
                        scrollListener.onSearchResultsScrollDragging();
                    }
                }
            }
        });
        resultsRecycler.setAdapter(resultsAdapter);
    }

    /**
     * Returns false outside action mode even if the set still has entries, so rows bound after the
     * mode ends get the normal background.
     */
    private boolean isItemSelected(int position) {
        if (isActionModeActive() && selectedItems != null) {
            return selectedItems.contains(position);
        }
        return false;
    }

    /**
     * Adds or removes the position, then either redraws that row and updates the count title, or
     * finishes the mode once the set is empty. Example: with {2} selected, toggling 3 gives {2,3}
     * and the title shows 2; toggling 2 and 3 again empties the set and calls finish, which
     * triggers onDestroyActionMode. actionMode must be non-null here.
     */
    private void toggleItemSelection(int position) {
        if (selectedItems == null) {
            selectedItems = new HashSet();
        }
        if (selectedItems.contains(position)) {
            selectedItems.remove(position);
        } else {
            selectedItems.add(position);
        }
        if (!selectedItems.isEmpty()) {
            resultsAdapter.notifyItemChanged(position);
            updateSelectionTitle();

        } else {
            actionMode.finish();
        }
    }

    /**
     * The bounds check covers a click on a position that items no longer holds, for example after
     * clear.
     */
    private void onItemClicked(int position) {
        if (position >= items.size()) {
            return;
        }
        FtsContact itemClicked = items.get(position);
        // In action mode a tap only toggles selection and never opens or dials.
        if (isActionModeActive()) {
            toggleItemSelection(position);
            return;
        }

        // Contacts mode opens the details screen and then moves the contact to the top of the
        // recent list, which also saves that list.
        if (isContactsMode()) {
            openContactDetails(itemClicked.getId());
            recordRecentSearch(itemClicked.getId(), itemClicked.getName());
        } else {
            // The source string is passed on to the dialing analytics event.
            handleContactClick(itemClicked, "t9_search_result");
        }
    }

    /**
     * The loaded object is cast unchecked to a list of SearchedContact; a null result starts an
     * empty history.
     */
    private void loadRecentSearches() {
        Object items = FilesUtils.loadSearchedContactsFromFile();
        if (items != null) {
            recentSearches = (ArrayList<SearchedContact>) items;
        } else {
            recentSearches = new ArrayList<>();
        }
    }

    /**
     * Maps each selected position to its contact id through items and removes those ids from
     * ContactListHelper's cache; it must run while items still matches the selection.
     */
    private void removeSelectedFromCache() {
        ArrayList<Long> selectedIds = new ArrayList<>();
        for (int i : (HashSet<Integer>) selectedItems) {
            FtsContact searchedContact = items.get(i);
            selectedIds.add(searchedContact.getId());
        }

        ContactListHelper.Companion.getInstance(getContext()).deleteContacts(selectedIds);
    }

    private void saveRecentSearches() {
        FilesUtils.saveSearchedContactsToFile(recentSearches);
    }

    /**
     * Passes the contact both as a Contacts content URI and as an id extra. The cast to Activity
     * for the slide transition requires this view's context to be an Activity.
     */
    private void openContactDetails(long contactId) {
        Intent i = new Intent(getContext(), ContactDetailsActivity.class);
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contactId)));
        i.setData(uri);
        i.putExtra("launched_from_simpler", true);
        i.putExtra("arg_contact_id", contactId);
        getContext().startActivity(i);
        ((Activity) getContext()).overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
        RateLogic.getInstance().increaseUserActions();
    }

    /**
     * The title uses the single-contact string when exactly one row is selected. The positive
     * label appends the count to the Delete string, so three selected rows give the Delete text
     * followed by " (3)".
     */
    private void showDeleteDialog() {
        int selectedItemsCount = selectedItems.size();
        String actionText = String.format("%s (%s)", getContext().getString(R.string.Delete), selectedItemsCount);
        String negativeButtonText = getContext().getString(R.string.Cancel);
        String dialogTitle = selectedItemsCount == 1 ? getContext().getString(R.string.Delete_contact) : getContext().getString(R.string.Delete_selected_contacts);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    // Deleting also counts as a user action for RateLogic, as opening details
                    // does.
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteSelectedContacts();
                        RateLogic.getInstance().increaseUserActions();
                        break;
                }
            }
        };
        Dialog dialog = DialogUtils.createTwoButtonsDialog(getContext(), dialogTitle, actionText, negativeButtonText, clickListener);
        dialog.show();
    }

    /**
     * The recent list shows only in contacts mode with a non-empty history; otherwise it is
     * hidden.
     */
    private void updateRecentVisibility() {
        if (mode == MODE_CONTACTS && recentSearches != null && !recentSearches.isEmpty() ) {
            recentRecycler.setVisibility(View.VISIBLE);
        } else {
            hideRecentList();
        }
    }

    /**
     * The S_selected format string receives the selection count as its only argument.
     */
    private void updateSelectionTitle() {
        String selectedCount = String.format(getContext().getString(R.string.S_selected), selectedItems.size());
        actionMode.setTitle(selectedCount);
    }

    /**
     * Entries are matched case-insensitively on display name, not on id. Example: with [Ann, Bob],
     * recording "bob" with id 7 finds index 1, removes it and inserts at the front, giving [bob,
     * Ann]. Empty or null names are ignored.
     */
    private void recordRecentSearch(long id, String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        if (recentSearches == null) {
            recentSearches = new ArrayList<>();
        }
        String nameToCheck = name.toLowerCase();
        int index = -1;
        for (int i = 0; i < recentSearches.size(); i++) {
            final SearchedContact recentSearch = recentSearches.get(i);
            if (nameToCheck.equals(recentSearch.getDisplayName().toLowerCase())) {
                index = i;
                break;
            }
        }
        // Move an existing entry with the same name to the top instead of duplicating it
        if (index > -1) {
            recentSearches.remove(index);
        }
        recentSearches.add(0, new SearchedContact(id, name));
        // A sixth entry is cut off by copying the first five into a new list, since subList only
        // returns a view of the old list.
        if (recentSearches.size() > 5) {
            recentSearches = new ArrayList<>(recentSearches.subList(0, 5));
        }
        ((RecentSearchAdapter) recentRecycler.getAdapter()).notifyDataSetChanged();
        // The list is written to the file after every change so the history outlasts the view.
        saveRecentSearches();
    }

    /**
     * Sends the selected ids as strings to the repository and clears them from the cache only if
     * the repository reports success. The action mode is finished and the host activity's back
     * action runs whether or not anything was deleted.
     */
    private void deleteSelectedContacts() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i : (HashSet<Integer>) selectedItems) {
            FtsContact searchedContact = items.get(i);
            ids.add(String.valueOf(searchedContact.getId()));
        }
        if (!ids.isEmpty()) {
            FtsContactsRepository contactsRepository = new FtsContactsRepository(getContext());
            boolean deleteSuccess = contactsRepository.deleteContacts(ids.toArray(new String[ids.size()]));
            if (deleteSuccess) {
                removeSelectedFromCache();
            }
        }
        // Finishing triggers onDestroyActionMode, which clears selectedItems, so it has to come
        // after both loops that read the selection.
        if (actionMode != null) {
            actionMode.finish();
        }
        ((Activity) getContext()).onBackPressed();
    }

    /**
     * The analytics event is logged before the permission check, so it is recorded even when no
     * call is placed. Without phone permission nothing is dialed and the listener is not notified.
     * Uri.encode keeps characters such as '#' intact inside the tel: URI.
     */
    private void dialNumber(String number, String source) {
        AnalyticsUtils.dialingEvent(getContext(), source);
        if (PermissionUtils.hasPhonePermissions(getContext())) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            String encodedNumber = Uri.encode(number);
            intent.setData(Uri.parse("tel:" + encodedNumber));
            // A failure to start the call activity is dropped, and the listener is still told
            // about the number.
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
            }

            if (resultsListener != null) {
                resultsListener.onSearchResultContactDial(number);
            }
        }
    }

    /**
     * Asks ContactsLogic for the contact's dialable numbers: exactly one is dialed at once,
     * several are handed back to ContactsLogic with the source tag, and a null or empty result
     * shows a toast.
     */
    private void handleContactClick(FtsContact contact, String source) {
        if (contact == null) {
            return;
        }
        long id = contact.getId();
        ArrayList<ContactPhone> phoneNumbers = ContactsLogic.getInstance().getDialingPhoneNumber(getContext(), id);

        if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
            if (phoneNumbers.size() == 1) {
                String number = phoneNumbers.get(0).getNumber();
                dialNumber(number, source);

            } else {
                ContactsLogic.getInstance().handleMultiplePhonesClick(getContext(), id, phoneNumbers, source);

            }

        } else {
            String toastText = getContext().getString(R.string.No_phone_numbers);
            Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empties the results in place and refreshes the adapter; the empty view and the recent list
     * are left as they are.
     */
    public void clear(){
        if(items != null) {
            items.clear();
        }
        if(resultsAdapter != null){
            resultsAdapter.notifyDataSetChanged();
        }
    }

    public ArrayList<FtsContact> getItems() {
        return items;
    }

    public OnSearchResultsListener getResultsListener() {
        return resultsListener;
    }

    public OnSearchResultsScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * Must be called before setItems, setMode or any other method that touches the child views,
     * which are null until now. The layout is inflated straight into this view, and mode is reset
     * to contacts before the lists are set up.
     */
    public void initView() {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_results_view_layout, this, true);
        resultsRecycler = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = (TextView) findViewById(R.id.emptyView);
        recentRecycler = (RecyclerView) findViewById(R.id.recent_recyclerView);
        mode = MODE_CONTACTS;
        setupResultsList();
        setupRecentList();
        emptyView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor()));
        // Taps on the background area go to the listener, for example to let the host dismiss the
        // search.
        findViewById(R.id.main_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultsListener != null) {
                    resultsListener.onSearchResultEmptyListClick();
                }
            }
        });

    }

    /**
     * query and newItems must be non-null. Results are copied only for a non-empty query. An empty
     * query shows a blank empty view, and a query with no matches shows No_Results. Example: query
     * "an" with no items hides the recycler and shows No_Results.
     */
    public void setItems(String query, ArrayList<FtsContact> newItems) {
        items.clear();
        if (!query.isEmpty()) {
            items.addAll(newItems);
        }
        resultsAdapter.notifyDataSetChanged();
        if (query.isEmpty() || newItems.isEmpty()) {
            if (query.isEmpty()) {
                emptyView.setText("");
            } else {
                emptyView.setText(R.string.No_Results);
            }
            emptyView.setVisibility(View.VISIBLE);
            resultsRecycler.setVisibility(View.GONE);
            // The recent list is hidden in both branches once a query result arrives.
            hideRecentList();
        } else {
            resultsRecycler.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            hideRecentList();
        }
        // A new selection set is needed because the old positions pointed into the replaced list.
        selectedItems = new HashSet();
    }

    /**
     * Rebuilds the adapter so new holders pick up the mode, reloads history from the file, then
     * shows or hides the recent list.
     */
    public void setMode(int mode) {
        this.mode = mode;
        setupResultsList();
        loadRecentSearches();
        updateRecentVisibility();
    }

    public void setResultsListener(OnSearchResultsListener resultsListener) {
        this.resultsListener = resultsListener;
    }

    public void setScrollListener(OnSearchResultsScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Scroll state callbacks for the host: idle when scrolling stops, dragging when the user
     * starts to drag.
     */
    public interface OnSearchResultsScrollListener {
        void onSearchResultsScrollIdle();

        void onSearchResultsScrollDragging();
    }

    /**
     * Callbacks from the view to its host; onRecentSearchClick receives a recent name when its
     * contact no longer exists.
     */
    public interface OnSearchResultsListener {
        void onSearchResultContactDial(String number);

        void onSearchResultContactsDeleted(String number);

        void onSearchResultEmptyListClick();

        void onRecentSearchClick(String query);
    }

    /**
     * Holder for one result row; theme colors are applied once here rather than on each bind.
     */
    private class ResultViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, subtitleView;
        public ContactAvatar avatarView;
        public ImageView callButton;

        public ResultViewHolder(View v) {
            super(v);
            this.titleView = (TextView) v.findViewById(android.R.id.text1);
            this.subtitleView = (TextView) v.findViewById(android.R.id.text2);
            this.avatarView = (ContactAvatar) v.findViewById(android.R.id.icon);
            this.callButton = (ImageView) v.findViewById(R.id.call_image_view);
            titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));
            v.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
            int filter = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor());
            callButton.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the holder's data is being
                    // changed, so such clicks are ignored.
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    hideKeyboard();
                    onItemClicked(position);
                }
            });
            // Long press is only registered in contacts mode, and this is decided when the holder
            // is created.
            if (isContactsMode()) {
                v.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return false;
                        }
                        Activity context = (Activity) getContext();
                        // The first long press starts the ActionMode and then toggles the pressed
                        // row, so that row ends up selected.
                        if (!isActionModeActive()) {
                            actionMode = context.startActionMode(new SelectionCallback());
                        }
                        toggleItemSelection(position);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Adapter over items that uses the dialer_list_item layout for every row.
     */
    private class ResultsAdapter extends RecyclerView.Adapter {
        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.dialer_list_item, parent, false);
            return new ResultViewHolder(v);
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.size();
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, int position) {
            bindResult((ResultViewHolder) rawHolder, position);
        }

        /**
         * Sets the name as the title and, when a search string exists, highlights the first
         * matching field in this order: name, phone, T9 name, email, job title, address. A name or
         * T9 match highlights the title; the other matches show a highlighted subtitle. Example:
         * search "555" not in the name but in phone "555-1234" shows the phone as a subtitle with
         * 555 highlighted.
         */
        public void bindResult(ResultViewHolder holder, final int position) {
            FtsContact contact = items.get(position);
            String secondaryColor = "#37b1ff";
            int highlightedColor = Color.parseColor(secondaryColor);
            holder.titleView.setText(contact.getName());
            if (!StringsUtils.isNullOrEmpty(contact.getSearchString())) {
                String lowerCaseSearchString = contact.getSearchString().toLowerCase();
                String lowerCaseName = contact.getName().toLowerCase();

                if (StringsUtils.isContains(lowerCaseName, lowerCaseSearchString)) {
                    Spannable spannableFTSText = StringsUtils.createHighlightedText(highlightedColor, contact.getName(), lowerCaseSearchString);
                    holder.titleView.setText(spannableFTSText);
                    holder.subtitleView.setVisibility(GONE);
                } else if(!StringsUtils.isNullOrEmpty(contact.getPhone()) && StringsUtils.isContains(contact.getPhone().toLowerCase(), lowerCaseSearchString)){
                    Spannable spannableFTSText = StringsUtils.createHighlightedText(highlightedColor, contact.getPhone(), lowerCaseSearchString);
                    holder.subtitleView.setText(spannableFTSText);
                    holder.subtitleView.setVisibility(VISIBLE);

                } else if (!StringsUtils.isNullOrEmpty(contact.getT9Name()) && StringsUtils.isContains(contact.getT9Name(), lowerCaseSearchString)) {
                    Spannable spannableFTSText = StringsUtils.createHighlightedT9Text(highlightedColor, contact.getName(), contact.getT9Name(), lowerCaseSearchString);
                    holder.titleView.setText(spannableFTSText);
                    holder.subtitleView.setVisibility(GONE);
                }  else if (!StringsUtils.isNullOrEmpty(contact.getEmail()) && StringsUtils.isContains(contact.getEmail().toLowerCase(), lowerCaseSearchString)) {
                    Spannable spannableFTSText = StringsUtils.createHighlightedText(highlightedColor, contact.getEmail(), lowerCaseSearchString);
                    holder.subtitleView.setText(spannableFTSText);
                    holder.subtitleView.setVisibility(VISIBLE);
                } else if (!StringsUtils.isNullOrEmpty(contact.getJobTitle()) && StringsUtils.isContains(contact.getJobTitle().toLowerCase(), lowerCaseSearchString)) {
                    Log.d("Simmpler", "Job Title: " + contact.getJobTitle());
                    Spannable spannableFTSText = StringsUtils.createHighlightedText(highlightedColor, contact.getJobTitle(), lowerCaseSearchString);
                    holder.subtitleView.setText(spannableFTSText);
                    holder.subtitleView.setVisibility(VISIBLE);
                } else if(!StringsUtils.isNullOrEmpty(contact.getAddress()) && StringsUtils.isContains(contact.getAddress().toLowerCase(), lowerCaseSearchString)){
                    Spannable spannableFTSText = StringsUtils.createHighlightedText(highlightedColor, contact.getAddress(), lowerCaseSearchString);
                    holder.subtitleView.setText(spannableFTSText);
                    holder.subtitleView.setVisibility(VISIBLE);
                } else {
                    holder.subtitleView.setVisibility(GONE);
                }
            } else {
                holder.subtitleView.setVisibility(GONE);
            }

            // When the contact belongs to a group, the subtitle is replaced by the group name
            // line, overriding any match shown above.
            if (!StringsUtils.isNullOrEmpty(contact.getGroupId())) {
                String groupName = GroupsLogic.getInstance().getGroupName(contact.getGroupId());
                String groupText = String.format("%s: %s", getContext().getString(R.string.Group), groupName);
                holder.subtitleView.setText(groupText);
                holder.subtitleView.setVisibility(VISIBLE);


            }

            // A group photo is tried only when both photo and group id are set. It is used only if
            // the file exists and decodes; every other case falls back to the generated contact
            // avatar.
            if (!StringsUtils.isNullOrEmpty(contact.getPhoto()) && !StringsUtils.isNullOrEmpty(contact.getGroupId())) {
                Contact groupContact = GroupsLogic.getInstance().getGroupContact(contact.getGroupId(), contact.getId());

                if (groupContact != null && groupContact.getGroupPhotoPath() != null) {
                    File photoFile = new File(groupContact.getGroupPhotoPath());
                    if (photoFile.exists()) {
                        Bitmap groupBitmap = UiUtils.roundBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
                        if (groupBitmap != null) {
                            holder.avatarView.showBitmapOnUI(groupBitmap);
                        } else {
                            holder.avatarView.showContactAvatar(contact.getName(), contact.getId(), false);
                        }
                    } else {
                        holder.avatarView.showContactAvatar(contact.getName(), contact.getId(), false);
                    }
                } else {
                    holder.avatarView.showContactAvatar(contact.getName(), contact.getId(), false);
                }
            } else {
                holder.avatarView.showContactAvatar(contact.getName(), contact.getId(), false);
            }

            // The call button shows only outside action mode, in contacts mode, for contacts with
            // a phone.
            if (!isActionModeActive() && isContactsMode() && !StringsUtils.isNullOrEmpty(contact.getPhone())) {
                holder.callButton.setVisibility(View.VISIBLE);
            } else {
                holder.callButton.setVisibility(View.GONE);
            }

            // The listener keeps the position from this bind, and the bounds check guards against
            // items having shrunk since then.
            holder.callButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position >= 0 && position < items.size()) {
                        FtsContact clickedContact = items.get(position);
                        handleContactClick(clickedContact, "search_result_icon_click");
                        recordRecentSearch(clickedContact.getId(), clickedContact.getName());
                    }
                }
            });

            int backgroundResource;
            int iconBackground;
            int subTitleColor;
            if (isItemSelected(position)) {
                backgroundResource = ThemeUtils.getEditModeSelectedBackground();
                iconBackground = ThemeUtils.getEditModeSelectedBackground();
                subTitleColor = ThemeUtils.getEditModeSubtitleTextSelected();
            } else {
                backgroundResource = ThemeUtils.getClickableBackgroundNew();
                iconBackground = ThemeUtils.getClickableBackgroundTransparentNew();
                subTitleColor = ThemeUtils.getSubtitleColor();
            }
            subTitleColor = getResources().getColor(subTitleColor);
            holder.itemView.setBackgroundResource(backgroundResource);
            holder.callButton.setBackgroundResource(iconBackground);
            holder.subtitleView.setTextColor(subTitleColor);
        }
    }

    /**
     * Callback for Activity.startActionMode; it uses only the ActionMode.Callback methods here.
     */
    private class SelectionCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Tints the status bar for edit mode and rebinds every row so call buttons hide and
            // selection backgrounds apply.
            int colorDark = UiUtils.getPrimaryDarkColor(Color.parseColor("#9B9B9B"));
            ((Activity) getContext()).getWindow().setStatusBarColor(colorDark);
            mode.getMenuInflater().inflate(R.menu.search_view_edit_mode_menu, menu);
            resultsAdapter.notifyItemRangeChanged(0, items.size());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the delete item is handled; it opens the confirmation dialog rather than
            // deleting at once.
            if (item.getItemId() == R.id.action_delete) {
                showDeleteDialog();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (getContext() != null) {
                // Restores the status bar from the app's primary color.
                int colorDark = UiUtils.getPrimaryDarkColor(SettingsLogic.getPrimaryColor());
                ((Activity) getContext()).getWindow().setStatusBarColor(colorDark);
            }
            selectedItems.clear();
            // actionMode is reset before the rebind, so isItemSelected and the call-button check
            // see the mode as ended.
            actionMode = null;
            resultsAdapter.notifyItemRangeChanged(0, items.size());
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
        }


    }

    /**
     * Adapter over recentSearches plus one trailing clear-history row.
     */
    private class RecentSearchAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.recent_search_item_layout, parent, false);
            return new RecentSearchViewHolder(v);
        }

        // One extra row at the end for the "clear history" entry
        @Override
        public int getItemCount() {
            if (recentSearches != null && !recentSearches.isEmpty()) {
                return recentSearches.size() + 1;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, int position) {
            RecentSearchViewHolder holder = (RecentSearchViewHolder) rawHolder;
            // The row after the last entry is the clear row. Example: three recents bind positions
            // 0 to 2 as names and position 3 as the clear row, with the history icon hidden.
            if (position == recentSearches.size()) {
                holder.titleView.setText(R.string.clear_search_history);
                holder.historyIcon.setVisibility(View.INVISIBLE);
            } else {
                SearchedContact recentSearch = recentSearches.get(position);
                holder.titleView.setText(recentSearch.getDisplayName());
                holder.historyIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holder for a recent entry or the clear row; which one it is gets decided at click time from
     * the current position.
     */
    private class RecentSearchViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView historyIcon;

        public RecentSearchViewHolder(View v) {
            super(v);
            this.titleView = (TextView) v.findViewById(R.id.title);
            this.historyIcon = (ImageView) v.findViewById(R.id.history_imageView);
            titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            int filter = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor());
            historyIcon.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
            v.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // The clear row empties the history, saves it and hides the list.
                        if (position == recentSearches.size()) {
                            recentSearches.clear();
                            ((RecentSearchAdapter) recentRecycler.getAdapter()).notifyDataSetChanged();
                            saveRecentSearches();
                            hideRecentList();
                        } else {
                            // Entry clicks do nothing unless a resultsListener is set.
                            if (resultsListener != null) {
                                final SearchedContact recent = recentSearches.get(position);
                                final long id = recent.getId();
                                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(id)));
                                // Queries the contacts provider to check whether the stored id
                                // still exists.
                                Cursor contactCursor = getContext().getContentResolver().query(contactUri, null, null, null, null);
                                if (contactCursor != null && contactCursor.getCount() != 0) {
                                    openContactDetails(id);
                                    // A Handler created on the UI thread runs the Runnable on the
                                    // main looper after 700 ms, moving the entry back to the top
                                    // of the history.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            recordRecentSearch(id, recent.getDisplayName());
                                        }
                                    }, 700);
                                } else {
                                    // Contact no longer exists: run the name as a search query instead
                                    final String recentSearchName = recent.getDisplayName();
                                    resultsListener.onRecentSearchClick(recentSearchName);
                                }

                                // The cursor is closed after either branch.
                                if (contactCursor != null) {
                                    contactCursor.close();
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
