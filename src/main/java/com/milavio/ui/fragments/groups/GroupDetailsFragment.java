/*
 * Shows one contact group: a row of three action tiles (text, email, edit), then one full-width
 * row per group contact, plus a search mode that swaps that grid for a list of matching contacts.
 * The group comes in as a serializable fragment argument, and buildItems turns it into a flat
 * items list whose contact entries are indexes into the contacts list, so the two lists must
 * always be rebuilt together. Typed search text goes to the host activity through the listener,
 * and results come back through the result callback, which toggles visibility among the grid, the
 * result list and the empty layout. Collapsing the search item restores the grid, and
 * onGroupModified refreshes everything after an edit, which assumes the views already exist.
 */
package com.milavio.ui.fragments.groups;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milavio.R;
import com.milavio.data.contact.Contact;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.GroupsLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.model.data.FtsContact;
import com.milavio.ui.activities.ContactDetailsActivity;
import com.milavio.ui.activities.GroupsActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the search-result callback so the host can push matches into this screen; the host
 * itself must implement the nested interface, which onAttach enforces.
 */
public class GroupDetailsFragment extends BaseFragment implements ContactsLogic.OnAlgoliaSearchResultListener {

    /**
     * One key serves two purposes: it reads the group from the fragment arguments and names the
     * group extra sent to GroupsActivity.
     */
    public static final String ARG_GROUP = "arg_group";

    private OnGroupDetailsFragmentInteractionListener listener;

    private GroupMetaData group;
    /**
     * Raw list of Contact objects; each ContactItem2 in items stores an index into this list, so
     * replacing it without rebuilding items would point rows at the wrong contacts.
     */
    private ArrayList contacts;

    private RecyclerView recyclerView;
    private GroupDetailsAdapter quickAdapter;

    private SearchAdapter searchAdapter;
    /**
     * This same list object backs searchAdapter, so results are replaced in place (clear then
     * addAll) rather than by assigning a new list.
     */
    private ArrayList searchResults;
    private ListView searchListView;
    private LinearLayout emptyLayout;

    /**
     * Always starts with exactly three ActionItems followed by one ContactItem2 per contact, and
     * the span lookup in onViewCreated relies on that order.
     */
    private ArrayList items;
    private final int spanCount = 3;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here matters because the edit tile and every search keystroke call into the
        // listener.
        if (context instanceof OnGroupDetailsFragmentInteractionListener)
            this.listener = (OnGroupDetailsFragmentInteractionListener) context;
        else throw new RuntimeException(context.toString() + " must implement OnGroupDetailsFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference avoids holding the activity after detach; the edit tile's click
        // handler checks for null before using it.
        this.listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init group data
        Bundle args = getArguments();
        if (args != null) {
            // If the arguments are missing or hold another type, group and contacts stay null, so
            // buildItems produces only the three action tiles and setTitle leaves the action bar
            // title unchanged.
            Serializable serializable = args.getSerializable(ARG_GROUP);
            if (serializable instanceof GroupMetaData) {
                group = (GroupMetaData) serializable;
                contacts = group.getContacts();
            }
        }

        // init search
        searchResults = new ArrayList();
        // The adapter is created before any view exists and keeps searchResults by reference; its
        // constructor also loads the organizations map from file.
        searchAdapter = new SearchAdapter(getActivity(), searchResults);

        setHasOptionsMenu(true);
        // buildItems calls getString, which needs an attached fragment; onCreate always runs after
        // onAttach, so resources are available here.
        buildItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_details, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle();
        quickAdapter = new GroupDetailsAdapter();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        // With 3 columns, positions 0 to 2 (the action tiles) take one column each and so share
        // the first row, while every later position takes all 3 columns, giving one contact per
        // full-width row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position < 3)
                    return 1;
                else
                    return spanCount;
            }
        });

        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(quickAdapter);

        searchListView = (ListView) view.findViewById(R.id.search_list_view);
        // disable fast scroll in list view
        searchListView.setFastScrollEnabled(false);
        searchListView.setFastScrollAlwaysVisible(false);
        // A search hit carries only search fields, so the full Contact is looked up again by group
        // id and contact id; when that lookup returns null the click does nothing.
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FtsContact c = (FtsContact)searchAdapter.getItem(position);
                // get contact based on contact id and group id
                Contact contact = GroupsLogic.getInstance().getGroupContact(c.getGroupId(), c.getId());
                if (contact != null)
                    openContactDetails(contact);
            }
        });

        // Any scroll state change, including the start of a drag, hides the keyboard so it does
        // not cover the results.
        searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        searchListView.setAdapter(searchAdapter);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
    }

    /**
     * The keyboard is closed through the window token of the fragment's root view, so this does
     * nothing when the fragment is detached or has no view.
     */
    private void hideKeyboard() {
        if (getActivity() != null) {
            View view = this.getView();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.group_details_menu, menu);
        // Get the SearchView and set the searchable configuration
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        // The searchable configuration is read from the hosting activity's component, which ties
        // the SearchView to that activity's search setup.
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getResources().getString(R.string.Find_contacts));

        // The text listener is attached only when the search item expands, so query changes start
        // reaching the host after the user opens search.
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // Returning false leaves the submit to SearchView's default handling; live
                        // results come only from text changes.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Every change, including clearing to an empty string, is sent to the
                        // host, and results arrive later through the result callback rather than
                        // as a return value.
                        listener.onSelectContactAlgoliaSearchQuery(newText);
                        return true;
                    }
                };
                searchView.setOnQueryTextListener(queryTextListener);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // when search closed: hide list view and other notices, bring back recycler view
                searchListView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                hideKeyboard();
                // Up navigation is handled as a back press, after the keyboard is closed so it
                // does not stay open over the previous screen.
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The activity is cast to AppCompatActivity, so the host must be one; the subtitle is always
     * cleared and the up arrow enabled, even when no group is set.
     */
    public void setTitle() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (group != null)
                actionBar.setTitle(group.getGroupName());
            actionBar.setSubtitle(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    /**
     * Called after the group is edited; group, contacts and items are replaced together so that
     * contact indexes stay valid, and quickAdapter must already exist, so the view must have been
     * created.
     */
    public void onGroupModified(GroupMetaData group) {
        this.group = group;
        this.contacts = group.getContacts();
        buildItems();
        setTitle();
        quickAdapter.notifyDataSetChanged();
    }

    /**
     * Feeds the grid from items: each entry's type picks the layout and view holder, and contact
     * rows read their data from contacts by stored index.
     */
    private class GroupDetailsAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        public GroupDetailsAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view;
            switch (viewType) {
                case 0: {
                    view = inflater.inflate(R.layout.group_details_quick_action, parent, false);
                    holder = new ActionViewHolder(view);
                    break;
                }
                case 1: {
                    view = inflater.inflate(R.layout.contact_in_goup_recycle_item, parent, false);
                    holder = new ContactViewHolder(view);
                    break;
                }
                case -1: {
                    view = new View(getActivity());
                    int htInPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
                    view.setMinimumHeight(htInPix);
                    holder = new ActionViewHolder(view);
                    break;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is read again to choose the binder, so each cast matches the holder that
            // onCreateViewHolder built for that type.
            ListItem item = (ListItem) items.get(position);
            int type = getItemViewType(position);
            switch (type) {
                case 0: {
                    bindActionItem((ActionItem) item, (ActionViewHolder) holder);
                    break;
                }

                case 1: {
                    bindContactItem((ContactItem2) item, (ContactViewHolder) holder);
                    break;
                }
            }
        }

        private void bindActionItem(ActionItem item, ActionViewHolder holder) {
            holder.textView.setText(item.title);
            holder.imageView.setImageResource(item.iconResId);
            // The click listener comes from the item, so each tile's action is set in buildItems
            // rather than in the holder.
            holder.itemView.setOnClickListener(item.clickListener);
        }

        private void bindContactItem(ContactItem2 item, ContactViewHolder holder) {
            // The contact is fetched by the index stored in the item, not by the adapter position;
            // position 3 maps to index 0 because of the three action tiles before it.
            Contact contact = (Contact) contacts.get(item.position);
            String name = contact.getDisplayName();
            holder.titleView.setText(name);
            String company = StringsUtils.createOrganizationString(contact.getCompany(),contact.getJobTitle());
            // Holders are recycled, so visibility is set on both branches; a row without company
            // data must not keep a previous row's subtitle.
            if(company!=null){
                holder.subtitleView.setText(company);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
            // A stored group photo takes priority; if the file is missing, or decoding or rounding
            // gives null, the code falls through to the generated avatar below.
            if (contact.getGroupPhotoPath() != null) {
                File groupAvatarFile = new File(contact.getGroupPhotoPath());
                if (groupAvatarFile.exists()) {
                    Bitmap bitmapOfContact = BitmapFactory.decodeFile(groupAvatarFile.getAbsolutePath());
                    bitmapOfContact = UiUtils.roundBitmap(bitmapOfContact);
                    if (bitmapOfContact != null) {
                        holder.avatarView.showBitmapOnUI(bitmapOfContact);
                        return;
                    }
                }
            }
            // Ids below 1 fall back to the parsed simpler id, for example id 0 with simpler id
            // "42" gives 42; if parsing throws, such as for "abc", the original id 0 is kept.
            long contactId = contact.getId();
            if (contactId < 1) {
                try {
                    contactId = Long.parseLong(contact.getSimplerId());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    contactId = contact.getId();
                }
            }
            holder.avatarView.showContactAvatar(name, contactId, false);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the ListItem's own type, so buildItems alone decides whether a
            // position is a tile or a contact row.
            return ((ListItem) items.get(position)).getType();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * The theme colors are applied once when the holder is created, not on each bind, so rebinding
     * a row does not reapply them.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public ContactAvatar avatarView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.contact_title_text_view);
            this.subtitleView = (TextView) itemView.findViewById(R.id.contact_subtitle_text_view);
            this.avatarView = (ContactAvatar) itemView.findViewById(R.id.avatar_view);
            // set theme colors
            titleView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
            subtitleView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
            itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that arrive while the adapter is mid-update can have no position, and
                    // indexing items with NO_POSITION would throw.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;

                    ListItem item = (ListItem) items.get(position);
                    int type = item.getType();
                    // Only contact entries open details, and the contact is resolved through the
                    // item's stored index, as in bindContactItem.
                    if (type == 1) {
                        ContactItem2 contactItem = (ContactItem2) item;
                        Contact contact = (Contact) contacts.get(contactItem.position);
                        openContactDetails(contact);
                    }
                }
            });
        }
    }

    /**
     * The whole Contact goes in as an extra together with its id and several launch flags that
     * ContactDetailsActivity reads; the slide animation is applied through the hosting activity.
     */
    private void openContactDetails(Contact contact) {
        Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);

        intent.putExtra("arg_contact_object", contact);
        intent.putExtra("arg_from_groups_screen", true);
        intent.putExtra("arg_contact_id", contact.getId());
        intent.putExtra("launched_from_simpler", true);
        intent.putExtra("launched_from_merged_contact_details", true);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
    }

    /**
     * Action tiles use the primary color from settings as their background, with the icon and text
     * tinted white so they stand out on it.
     */
    private class ActionViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public ImageView imageView;

        public ActionViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.text_view);
            this.imageView = (ImageView) itemView.findViewById(R.id.image_view);

            itemView.setBackgroundColor(SettingsLogic.getPrimaryColor());
            imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            textView.setTextColor(Color.WHITE);
        }
    }

    /**
     * The type is fixed at construction: 0 for action tiles and 1 for contact rows, and it drives
     * both getItemViewType and the casts in onBindViewHolder.
     */
    private abstract class ListItem {

        protected int type;

        public ListItem(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Holds the label, icon resource and click behavior that bindActionItem applies to a tile.
     */
    private class ActionItem extends ListItem {

        private String title;
        private int iconResId;
        private View.OnClickListener clickListener;

        public ActionItem(String title, int iconResId, View.OnClickListener listener) {
            super(0);
            this.title = title;
            this.iconResId = iconResId;
            this.clickListener = listener;
        }
    }

    /**
     * Holds only an index into contacts, so the row shows whatever contact sits at that index when
     * it is bound.
     */
    private class ContactItem2 extends ListItem {

        private int position;

        public ContactItem2(int position) {
            super(1);
            this.position = position;
        }
    }

    /**
     * A fresh list is built on every call, and buildItems runs from both onCreate and
     * onGroupModified, so tiles are never duplicated.
     */
    private void buildItems() {
        items = new ArrayList();
        items.add(new ActionItem(getString(R.string.Text), R.drawable.ic_message_grey600_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value passed here becomes the "arg_mode" extra for GroupsActivity; the email
                // tile passes 202 through the same path.
                openGroupsActivity(201);
                AnalyticsUtils.groupActionClick(getContext(),"text","group details screen");
            }
        }));
        items.add(new ActionItem(getString(R.string.Email), R.drawable.ic_email_black_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGroupsActivity(202);
                AnalyticsUtils.groupActionClick(getContext(),"email","group details screen");
            }
        }));
        items.add(new ActionItem(getString(R.string.Edit), R.drawable.ic_edit_grey600_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The edit action sends the current group to the host, which is expected to
                    // call onGroupModified when editing finishes.
                    listener.onEditGroupClick(group);
                    AnalyticsUtils.groupActionClick(getContext(),"edit","group details screen");
                }
            }
        }));

        // A null contacts list, for example from missing arguments, leaves just the three tiles.
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                items.add(new ContactItem2(i));
            }
        }
    }

    /**
     * The activity, not the fragment, starts GroupsActivity for a result, so the result with
     * request code 530 goes to the activity's onActivityResult.
     */
    private void openGroupsActivity(int value) {
        Intent intent = new Intent(getActivity(), GroupsActivity.class);
        intent.putExtra("arg_first_fragment", 5);
        intent.putExtra(ARG_GROUP, group);
        intent.putExtra("arg_mode", value);
        getActivity().startActivityForResult(intent, 530);
        getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
    }

    @Override
    public void onAlgoliaSearchResult(final ArrayList<FtsContact> searchList) {
        // hide recycler view
        recyclerView.setVisibility(View.GONE);
        // The adapter is notified only after the shared list has been refilled, so the list view
        // never sees a half-updated list.
        searchResults.clear();
        searchResults.addAll(searchList);
        searchAdapter.notifyDataSetChanged();
        if (searchResults.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            searchListView.setVisibility(View.GONE);
        } else {
            searchListView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Host contract: edit requests for the current group, and search queries whose results the
     * host must deliver back to this fragment.
     */
    public interface OnGroupDetailsFragmentInteractionListener {

        void onEditGroupClick(GroupMetaData group);

        void onSelectContactAlgoliaSearchQuery(String query);
    }

    private class SearchAdapter extends ArrayAdapter {

        private HashMap organizationsMap;

        public SearchAdapter(Context context, List contacts) {
            super(context, R.layout.get_it_free_item_layout, contacts);
            organizationsMap = (HashMap) FilesUtils.loadOrganizationsMapFromFile();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            SearchViewHolder holder;

            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.search_contact_item_layout, null);
                holder = new SearchViewHolder();

                holder.titleView = (TextView) view.findViewById(R.id.contact_title_text_view);
                holder.subtitleView = (TextView) view.findViewById(R.id.contact_subtitle_text_view);

                holder.avatarView = (ContactAvatar) view.findViewById(android.R.id.icon);
                holder.callImageView = (ImageView) view.findViewById(R.id.call_image_view);
                // The call button in the shared row layout is always hidden in this list.
                holder.callImageView.setVisibility(View.GONE);

                // set theme colors
                holder.titleView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
                holder.subtitleView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
                view.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

                view.setTag(holder);
            } else holder = (SearchViewHolder) view.getTag();


            FtsContact contact = (FtsContact) getItem(position);
            long contactId = contact.getId();
            // Color used to highlight the matching text in the title or subtitle.
            int color = Color.parseColor("#37b1ff");

            // The title is reset to the plain name first so a recycled row does not keep a
            // highlight from its previous contact.
            holder.titleView.setText(contact.getName());
            // Fields are checked in order (name, phone, T9 name, email, job title, address) and
            // the first one that contains the query is highlighted, for example query "ann"
            // against name "Anna" highlights the title and hides the subtitle; the T9 name is
            // compared without lowercasing.
            if (!StringsUtils.isNullOrEmpty(contact.getSearchString())) {
                String searchString = contact.getSearchString().toLowerCase();
                // find the field that contains the search string
                if (contact.getName().toLowerCase().contains(searchString)) {
                    holder.titleView.setText(StringsUtils.createHighlightedText(color, contact.getName(), searchString));
                    holder.subtitleView.setVisibility(View.GONE);
                } else if (!StringsUtils.isNullOrEmpty(contact.getPhone()) && contact.getPhone().toLowerCase().contains(searchString)) {
                    holder.subtitleView.setText(StringsUtils.createHighlightedText(color, contact.getPhone(), searchString));
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else if (!StringsUtils.isNullOrEmpty(contact.getT9Name()) && contact.getT9Name().contains(searchString)) {
                    // A T9 match is shown by highlighting the readable name, with the T9 form used
                    // to find which part to highlight.
                    holder.subtitleView.setText(StringsUtils.createHighlightedT9Text(color, contact.getName(), contact.getT9Name(), searchString));
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else if (!StringsUtils.isNullOrEmpty(contact.getEmail()) && contact.getEmail().toLowerCase().contains(searchString)) {
                    holder.subtitleView.setText(StringsUtils.createHighlightedText(color, contact.getEmail(), searchString));
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else if (!StringsUtils.isNullOrEmpty(contact.getJobTitle()) && contact.getJobTitle().toLowerCase().contains(searchString)) {
                    holder.subtitleView.setText(StringsUtils.createHighlightedText(color, contact.getJobTitle(), searchString));
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else if (!StringsUtils.isNullOrEmpty(contact.getAddress()) && contact.getAddress().toLowerCase().contains(searchString)) {
                    holder.subtitleView.setText(StringsUtils.createHighlightedText(color, contact.getAddress(), searchString));
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitleView.setVisibility(View.GONE);
                }

            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            // check if has group avatar
            String groupId = contact.getGroupId();
            boolean setAvatar = false;
            if (groupId != null && !groupId.isEmpty()) {
                Contact groupContact = GroupsLogic.getInstance().getGroupContact(groupId, contactId);
                if (groupContact != null && groupContact.getGroupPhotoPath() != null) {
                    // show group avatar
                    File groupAvatar = new File(groupContact.getGroupPhotoPath());
                    if (groupAvatar.exists()) {
                        Bitmap bitmapOfContactGroup = BitmapFactory.decodeFile(groupAvatar.getAbsolutePath());
                        bitmapOfContactGroup = UiUtils.roundBitmap(bitmapOfContactGroup);
                        if (bitmapOfContactGroup != null) {
                            holder.avatarView.showBitmapOnUI(bitmapOfContactGroup);
                            setAvatar = true;
                        }
                    }
                }
            }
            // This covers every case where no group photo was shown: no group id, no contact
            // found, no photo path, a missing file or a null bitmap.
            if (!setAvatar) {
                holder.avatarView.showContactAvatar(contact.getName(), contactId, false);

            }
            return view;
        }

        /**
         * Caches a row's views in the view tag so recycled rows skip findViewById.
         */
        private class SearchViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public ContactAvatar avatarView;
            public ImageView callImageView;
        }
    }

}
