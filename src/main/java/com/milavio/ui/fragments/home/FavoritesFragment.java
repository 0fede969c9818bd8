/*
 * Shows the user's favorite contacts as grid cells and, optionally, frequently used contacts as
 * full-width rows under a headline, all in one RecyclerView driven by the shared items list. In
 * onCreate the list is read from a file. It is then rebuilt by the FavoritesTask that
 * onContactsDataBaseChanged hands to TasksLogic: favorites are published first and frequent
 * contacts second, and each step replaces items and redraws the adapter. Favorites can be
 * reordered by dragging, and each step of a move swaps entries in items and writes the list back
 * to the file. Tapping a contact dials it or opens its details depending on a setting, and scroll
 * state goes to the host when it implements the listener interface.
 */
package com.milavio.ui.fragments.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.favorites.AddFavoriteRecyclerItem;
import com.milavio.data.favorites.ContactItem;
import com.milavio.data.favorites.FavoriteRecyclerItem;
import com.milavio.data.favorites.HeadlineItem;
import com.milavio.data.tasks.SimplerTask;
import com.milavio.data.tasks.SimplerTaskPriority;
import com.milavio.data.tasks.SimplerTaskType;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.FavoritesLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.TasksLogic;
import com.milavio.ui.activities.ChooseFavoritesActivity;
import com.milavio.ui.activities.ContactDetailsActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The span lookup, the drag callback, the adapter and every click handler index straight into the
 * items field, so positions in items must always match adapter positions.
 */
public class FavoritesFragment extends BaseFragment implements TasksLogic.OnContactsDataBaseChangedListener {

    // Item types: 0 = favorite contact, 1 = frequently used contact, 2 = headline, 3 = add favorite

    private RecyclerView recyclerView;
    /**
     * Mixed list in display order: favorites (or the add button) first, then optionally a headline
     * and frequent contacts. It is null until loaded, and getItemCount treats null as empty.
     */
    private ArrayList<FavoriteRecyclerItem> items;
    private FavoritesAdapter adapter;
    private LinearLayout emptyLayout;
    /**
     * Stays null when the host does not implement the interface, and scroll events are then
     * dropped.
     */
    private OnFavoritesFragmentInteractionListener listener;

    public FavoritesFragment() {
    }

    @Override
    public ArrayList<SimplerTask> onContactsDataBaseChanged() {
        ArrayList<SimplerTask> tasks = new ArrayList<>();
        tasks.add(new FavoritesTask(SimplerTaskType.FAVORITES, SimplerTaskPriority.MEDIUM));
        return tasks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the cached list before the view exists, so the first layout can already show saved
        // favorites.
        loadFavorites();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        // The span lookup and the adapter read items, which loadFavorites filled in onCreate.
        setupRecyclerView();
        updateEmptyState();
        // Stays registered until onDestroy, so a task can finish after the view is gone;
        // FavoritesTask checks isAdded and the context before touching the fragment.
        TasksLogic.getInstance().registerContactsChangeListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Only a host implementing the interface becomes the listener.
            if (context instanceof OnFavoritesFragmentInteractionListener) {
                listener = (OnFavoritesFragmentInteractionListener) context;
            }
        } catch (ClassCastException e) {
            Logger.e(context.getClass().getSimpleName() + " must implement OnFavoritesFragmentInteractionListener");
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops TasksLogic from creating further refresh tasks for this fragment.
        TasksLogic.getInstance().unregisterContactListener(this);
    }

    @Override
    protected void setThemeValues(View rootView) {
        rootView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
        TextView textView = (TextView) rootView.findViewById(R.id.no_contacts_found_textView);
        textView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
    }

    private void handleFavoriteClick(Contact contact, String screen) {
        // Setting value 0 dials the contact and 1 opens its details; any other value makes the tap
        // do nothing.
        int clickAction = SettingsLogic.getInstance().getFavoriteClickAction();
        switch (clickAction) {
            case 0: // dial
                dialContact(contact, screen);
                break;
            case 1: // open contact details
                openContactDetails(contact);
                break;
        }
    }

    private void dialContact(Contact contact, String eventName) {
        // A null contact gets the singular no-number toast, and a contact without dialing numbers
        // gets the plural one. Exactly one number is called directly, while two or more go to
        // ContactsLogic together with the event name.
        if (contact != null) {
            long id = contact.getId();
            ArrayList<ContactPhone> phones = ContactsLogic.getInstance().getDialingPhoneNumber(getActivity(), id);
            if (phones == null || phones.isEmpty()) {
                String text = getString(R.string.No_phone_numbers);
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                return;
            }
            if (phones.size() == 1) {
                callNumber(phones.get(0).getNumber(), eventName);
            } else {
                ContactsLogic.getInstance().handleMultiplePhonesClick(getActivity(), id, phones, eventName);
            }
        } else {
            showNoPhoneNumberToast();
        }
    }

    private void showNoPhoneNumberToast() {
        String message = getString(R.string.No_phone_number);
        UiUtils.makeToast(message);
    }

    private void callNumber(String phoneNumber, String eventName) {
        // The dialing event is logged before the permission check, so it is recorded even when no
        // call is placed.
        AnalyticsUtils.dialingEvent(getContext(), eventName);
        if (!PermissionUtils.hasPhonePermissions(getActivity())) {
            return;
        }
        Intent callIntent = new Intent(android.content.Intent.ACTION_CALL);
        // Encoding stops characters such as '#' or spaces from being read as URI syntax inside the
        // tel: URI.
        phoneNumber = Uri.encode(phoneNumber);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        // If the call cannot be started, the exception is swallowed and the user sees nothing.
        try {
            startActivity(callIntent);
        } catch (Exception e) {
            // the call could not be started; ignore
        }
    }

    private void openContactDetails(Contact contact) {
        Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
        // Appends the contact id to the Contacts content URI, so id 42 ends in "/42"; the same id
        // is also passed as an extra.
        Uri data = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contact.getId())));
        intent.setData(data);
        intent.putExtra("launched_from_simpler", true);
        intent.putExtra("arg_contact_id", contact.getId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
        // Each opened contact counts as one user action for RateLogic.
        RateLogic.getInstance().increaseUserActions();
    }

    /**
     * Returns the Contact of every favorite (type 0) or frequent (type 1) item, skipping headline
     * and add-button entries. Null or empty input gives an empty list.
     */
    private ArrayList<Contact> extractContacts(ArrayList<FavoriteRecyclerItem> items) {
        ArrayList<Contact> contacts = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return contacts;
        }
        for (FavoriteRecyclerItem item : items) {
            if (item.getType() == 0 || item.getType() == 1) {
                contacts.add(((ContactItem) item).getContact());
            }
        }
        return contacts;
    }

    // Keeps the current order of favorites and appends newly added ones at the end
    private ArrayList<FavoriteRecyclerItem> buildFavoriteItems(ArrayList<FavoriteRecyclerItem> newContactsItems) {
        // Example: on screen [A, B, C] and fetched [C, D, A] gives [A, C, D]. A and C keep their
        // on-screen order but take the freshly fetched Contact objects, B is dropped because it
        // was not fetched, and D is appended.
        ArrayList<FavoriteRecyclerItem> items = new ArrayList<>();
        ArrayList<Contact> currentFavorites = extractContacts(getFavoriteItems());
        ArrayList<Contact> newContacts = extractContacts(newContactsItems);
        // Keyed by id so each on-screen favorite is matched in constant time; if ids repeat, the
        // last fetched Contact wins.
        HashMap<Long, Contact> newContactsMap = new HashMap<>();
        for (Contact contact : newContacts) {
            newContactsMap.put(contact.getId(), contact);
        }
        // Ids already placed in the first pass, so the second pass appends only contacts that were
        // not on screen.
        HashSet<Long> handledContactsIds = new HashSet<>();
        for (Contact contact : currentFavorites) {
            long id = contact.getId();
            if (newContactsMap.containsKey(id)) {
                Contact newContact = newContactsMap.get(id);
                items.add(new ContactItem(0, newContact));
                handledContactsIds.add(id);
            }
        }
        for (Contact contact : newContacts) {
            if (handledContactsIds.contains(contact.getId())) {
                continue;
            }
            items.add(new ContactItem(0, contact));
        }
        return items;
    }

    private void persistFavorites() {
        // Writes the whole items list, including any headline and frequent entries, to the file
        // that loadFavorites reads back.
        FilesUtils.saveFavoritesContactsToFile(items);
    }

    private void updateEmptyState() {
        // Null or empty items shows the empty layout instead of the list. This runs only after
        // view setup and after a FavoritesTask finishes.
        if (items == null || items.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private ArrayList<FavoriteRecyclerItem> getFavoriteItems() {
        // Returns a new list, never null, holding the type 0 items in their current order.
        ArrayList<FavoriteRecyclerItem> items = new ArrayList<>();
        if (this.items != null && !this.items.isEmpty()) {
            for (FavoriteRecyclerItem item : this.items) {
                if (item.getType() == 0) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private ArrayList<FavoriteRecyclerItem> getFrequentItems() {
        // Returns a new list, never null, holding the type 1 items in their current order.
        ArrayList<FavoriteRecyclerItem> items = new ArrayList<>();
        if (this.items != null && !this.items.isEmpty()) {
            for (FavoriteRecyclerItem item : this.items) {
                if (item.getType() == 1) {
                    items.add(item);
                }
            }
        }
        return items;
    }


    private void setupRecyclerView() {
        adapter = new FavoritesAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Three columns; how many each item takes is decided by the span lookup below.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3, LinearLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // favorites and the add button take one column, everything else spans the row
                int type = items.get(position).getType();
                // Frequent rows and the headline take all 3 columns, while favorites and the add
                // button take 1 each, so favorites wrap three per row.
                if (type != 0 && type != 3) {
                    return 3;
                }
                return 1;
            }
        });
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Without change animations, notifyDataSetChanged rebinds items with no crossfade.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        // Swipe directions are 0, so swiping never triggers. The drag directions given here are
        // replaced per holder by getDragDirs.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override
            public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only favorites (type 0) can be dragged; every other holder returns no
                // directions.
                return viewHolder.getItemViewType() == 0 ? ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // A favorite can only be dropped on another favorite, which keeps the favorites
                // together as the leading block.
                if (viewHolder.getItemViewType() != target.getItemViewType()) {
                    return false;
                }
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                if (fromPosition == toPosition) {
                    return false;
                }
                adapter.notifyItemMoved(fromPosition, toPosition);
                // move the item one step at a time towards its new position
                int position = fromPosition;
                // Distance between the two positions, made positive below.
                int absAngle = toPosition - fromPosition;
                if (absAngle < 0) {
                    absAngle *= -1;
                }
                // Walks one swap per step. Dragging from 2 to 5 swaps (2,3), (3,4), (4,5): the
                // dragged item lands at 5 and the three items between move back one index.
                // Dragging from 5 to 2 swaps (5,4), (4,3), (3,2).
                for (int i = 0; i < absAngle; i++) {
                    int position2 = position;
                    position = fromPosition > toPosition ? position2 - 1 : position2 + 1;
                    Collections.swap(items, position2, position);
                    position2 = fromPosition < toPosition ? fromPosition + 1 : fromPosition - 1;
                    fromPosition = position2;
                }
                // The file is rewritten on every onMove call, so a long drag writes it several
                // times.
                persistFavorites();
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Runs when the dragged holder is released and fades its shadow back out.
                if (viewHolder instanceof FavoriteContactViewHolder) {
                    FavoriteContactViewHolder vh = (FavoriteContactViewHolder) viewHolder;
                    vh.fadeOut();
                }
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Fades in the shadow when a drag or swipe starts on a favorite.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof FavoriteContactViewHolder) {
                    FavoriteContactViewHolder vh = (FavoriteContactViewHolder) viewHolder;
                    vh.fadeIn();
                }
                super.onSelectedChanged(viewHolder, actionState);
            }
        }).attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(listener != null){
                    // State 0 is SCROLL_STATE_IDLE, so the host learns whether scrolling has
                    // stopped; the start of a drag is reported separately.
                    listener.onFragmentScrollStateChanged(newState == 0);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        listener.onFragmentScrollDragging();
                    }
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void loadFavorites() {
        // Without contacts permission items keeps its current value, which is null on first
        // creation.
        if (!PermissionUtils.hasContactsPermissions(getActivity())) {
            return;
        }
        items = FilesUtils.loadFavoritesContactsFromFile();
    }

    public class FavoritesTask extends SimplerTask {

        /**
         * The first value of each publishProgress call, telling onProgressUpdate whether the
         * second value holds favorites or frequent contacts.
         */
        private final int favoritesProgress = 1;
        private final int frequentProgress = 2;

        public FavoritesTask(SimplerTaskType taskType, SimplerTaskPriority priority) {
            super(taskType, priority);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs off the main thread and may find the fragment already detached; nothing is
            // loaded then.
            if (!isAdded() || getContext() == null) {
                return null;
            }
            if (!PermissionUtils.hasContactsPermissions(getContext())) {
                return null;
            }
            ArrayList<ContactItem> favorites = new ArrayList<>();
            FavoritesLogic logic = FavoritesLogic.getInstance();
            ArrayList<Contact> favoritesContacts = logic.fetchFavoriteContacts(getContext());
            if (favoritesContacts != null && !favoritesContacts.isEmpty()) {
                for (Contact contact : favoritesContacts) {
                    favorites.add(new ContactItem(0, contact));
                }
            }
            // Favorites are published before frequent contacts are fetched, so they can appear
            // first. An empty result is sent as null.
            publishProgress(favoritesProgress, favorites.isEmpty() ? null : favorites);
            boolean showFrequent = SettingsLogic.getInstance().getShowFrequentlyUsed();
            boolean hasPermission = PermissionUtils.hasPhonePermissions(getContext());
            // Fetches frequent contacts only when the setting is on and phone permission is
            // granted. Otherwise only the favorites update runs, and it keeps or drops the
            // existing frequent rows depending on the setting.
            if (showFrequent && hasPermission) {
                // A null favorites result becomes an empty list before its ids are taken.
                if (favoritesContacts == null) {
                    favoritesContacts = new ArrayList<>();
                }
                // The frequent query receives the ids of the favorites just fetched.
                ArrayList<Contact> frequent = logic.fetchFrequentlyUsedContacts(getContext(), logic.getFavoritesIds(favoritesContacts));
                ArrayList<ContactItem> frequentItems = new ArrayList<>();
                if (frequent != null && !frequent.isEmpty()) {
                    for (Contact contact : frequent) {
                        frequentItems.add(new ContactItem(1, contact));
                    }
                }
                // An empty frequent result is sent as null, and the update then shows no frequent
                // section.
                publishProgress(frequentProgress, frequentItems.isEmpty() ? null : frequentItems);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            if (!isAdded() || getContext() == null) {
                return;
            }
            int progress = (int) values[0];
            // The second value may be null when the matching fetch found nothing.
            ArrayList<FavoriteRecyclerItem> temp = (ArrayList<FavoriteRecyclerItem>) values[1];
            ArrayList<FavoriteRecyclerItem> items = new ArrayList<>();
            // Favorites step: the fetched favorites are merged into the on-screen order, and the
            // add button is shown if none remain. The frequent rows already on screen are kept
            // under a fresh headline while the setting is on.
            if (progress == favoritesProgress) {
                if (temp != null) {
                    items.addAll(buildFavoriteItems(temp));
                }
                if (items.isEmpty()) {
                    items.add(new AddFavoriteRecyclerItem());
                }
                boolean showFrequent = SettingsLogic.getInstance().getShowFrequentlyUsed();
                ArrayList<FavoriteRecyclerItem> frequent = getFrequentItems();
                if (showFrequent && !frequent.isEmpty()) {
                    items.add(new HeadlineItem());
                    items.addAll(frequent);
                }
            } else if (progress == frequentProgress) {
                items.addAll(getFavoriteItems());
                if (items.isEmpty()) {
                    items.add(new AddFavoriteRecyclerItem());
                }
                if (temp != null) {
                    items.add(new HeadlineItem());
                    items.addAll(temp);
                }
            }
            // Replaces the field rather than changing it and then redraws everything, so adapter
            // positions follow the new list.
            FavoritesFragment.this.items = items.isEmpty() ? null : items;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (!isAdded() || getContext() == null) {
                return;
            }
            // The empty state and the file are updated once, after both steps, rather than on each
            // progress update.
            updateEmptyState();
            persistFavorites();
        }
    }

    private class FavoritesAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;


        public FavoritesAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the item's own type code, which onCreateViewHolder maps to a layout
            // and holder class.
            FavoriteRecyclerItem item = items.get(position);
            return item.getType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 3: {
                    View view = inflater.inflate(R.layout.add_favorite_contact_layout, parent, false);
                    return new AddFavoriteViewHolder(view);
                }
                case 2: {
                    View view = inflater.inflate(R.layout.edit_group_headline_item_layout, parent, false);
                    return new HeadlineViewHolder(view);
                }
                case 0: {
                    View view = inflater.inflate(R.layout.favorite_contact_layout, parent, false);
                    return new FavoriteContactViewHolder(view);
                }
                case 1: {
                    View view = inflater.inflate(R.layout.frequently_contact_layout, parent, false);
                    return new FrequentContactViewHolder(view);
                }
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FavoriteRecyclerItem item = items.get(position);
            int type = getItemViewType(position);
            switch (type) {
                // Only contact rows need per-position binding; the headline and add-button holders
                // set their content in their constructors.
                case 0:
                    bindContactViewHolder((ContactItem) item, (FavoriteContactViewHolder) holder);
                    break;
                case 1:
                    bindFrequentViewHolder((ContactItem) item, (FrequentContactViewHolder) holder);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        private void bindContactViewHolder(ContactItem item, FavoriteContactViewHolder holder) {
            Contact contact = item.getContact();
            // The display name is passed to the avatar as well as shown as the title.
            holder.avatar.showContactAvatar(contact.getDisplayName(), contact.getId(), true);
            holder.title.setText(contact.getDisplayName());
        }

        private void bindFrequentViewHolder(ContactItem item, FrequentContactViewHolder holder) {
            Contact contact = item.getContact();
            holder.avatar.showContactAvatar(contact.getDisplayName(), contact.getId(), false);
            holder.title.setText(contact.getDisplayName());
        }
    }

    private class FavoriteContactViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView shadow;
        private ContactAvatar avatar;

        public FavoriteContactViewHolder(View itemView) {
            super(itemView);
            avatar = (ContactAvatar) itemView.findViewById(R.id.avatar);
            shadow = (ImageView) itemView.findViewById(R.id.shadow);
            title = (TextView) itemView.findViewById(R.id.textView);
            title.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // -1 is RecyclerView.NO_POSITION, returned while the holder has no current
                    // adapter position; the tap is ignored then.
                    if (position == -1) {
                        return;
                    }
                    ContactItem item = (ContactItem) items.get(position);
                    handleFavoriteClick(item.getContact(), "favorite_contact_click");
                    // true marks a favorite tap for analytics; the frequent row passes false.
                    AnalyticsUtils.favoriteScreenClick(getContext(), true);
                }
            });
        }

        public void fadeOut() {
            // The shadow goes to fully transparent over 150 ms when a drag ends.
            shadow.animate().alpha(0).setDuration(150);
        }

        public void fadeIn() {
            shadow.animate().alpha(1).setDuration(150);
        }
    }

    private class FrequentContactViewHolder extends RecyclerView.ViewHolder {
        private ContactAvatar avatar;
        private TextView title;
        private TextView subtitle;

        public FrequentContactViewHolder(View itemView) {
            super(itemView);
            avatar = (ContactAvatar) itemView.findViewById(R.id.avatar_view);
            title = (TextView) itemView.findViewById(R.id.contact_title_text_view);
            subtitle = (TextView) itemView.findViewById(R.id.contact_subtitle_text_view);
            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
            title.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
            subtitle.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
            View divider = itemView.findViewById(R.id.divider);
            divider.setBackgroundResource(ThemeUtils.getDividerColor());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Same NO_POSITION guard as favorites; a stale tap is ignored.
                    if (position == -1) {
                        return;
                    }
                    ContactItem item = (ContactItem) items.get(position);
                    handleFavoriteClick(item.getContact(), "frequently_contact_click");
                    AnalyticsUtils.favoriteScreenClick(getContext(), false);
                }
            });
        }
    }

    private class AddFavoriteViewHolder extends RecyclerView.ViewHolder {

        public AddFavoriteViewHolder(View itemView) {
            super(itemView);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.image_view);
            TextView textView = (TextView) itemView.findViewById(R.id.textView);
            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
            imageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            textView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
            textView.setText(R.string.Add_Favorite);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores the tap once the fragment is no longer attached to an activity.
                    if (getActivity() == null) {
                        return;
                    }
                    Intent intent = new Intent(SimplerApplication.getContext(), ChooseFavoritesActivity.class);
                    getActivity().startActivity(intent);
                    // The chooser slides up from the bottom instead of using the default
                    // transition.
                    getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
                }
            });
        }
    }

    private class HeadlineViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public HeadlineViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.text_view);
            // The headline uses the primary color in bold with fixed text, so it never needs
            // binding.
            title.setTextColor(SettingsLogic.getPrimaryColor());
            title.setTypeface(null, Typeface.BOLD);
            title.setText(R.string.Frequently_used);
        }
    }

    /**
     * Callbacks to the host activity; isIdle is true only when the list's scroll state is idle.
     */
    public interface OnFavoritesFragmentInteractionListener {
        void onFragmentScrollStateChanged(boolean isIdle);
        void onFragmentScrollDragging();
    }
}
