/*
 * Shows the device's contacts in a list fed by loader 0 and lets the user search, select, delete
 * and merge them. In the dialer app an enrich banner row can sit above the contacts inside a
 * MergeAdapter, so list positions shift by one while the banner shows. Typing in the host's search
 * view queries the local full-text repository, and the results replace the main list in a second
 * ListView. A long press starts an action mode whose selection lives in the shared ContactsLogic
 * checked map. Background tasks compute organization subtitles and fast-scroll sections for the
 * cursor adapter. onCreate must build the adapters before onViewCreated wires the views and starts
 * the loader.
 */
package com.milavio.ui.fragments.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.UiHandler;
import com.milavio.data.contact.ContactName;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.tasks.SimplerTask;
import com.milavio.data.tasks.SimplerTaskPriority;
import com.milavio.data.tasks.SimplerTaskType;
import com.milavio.domain.features.enrich.EnrichInteractor;
import com.milavio.events.SettingsChangeEvent;
import com.milavio.interfaces.IHandlerCallback;
import com.milavio.interfaces.OnQuickDialButtonClickListener;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.FiltersLogic;
import com.milavio.logic.GroupsLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.QueryLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.TasksLogic;
import com.milavio.model.data.FtsContact;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.ui.activities.ContactDetailsActivity;
import com.milavio.ui.activities.ContactsToDisplayActivity;
import com.milavio.ui.activities.EnrichDescriptionActivity;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.ui.adapters.EnrichBannerAdapter;
import com.milavio.ui.adapters.SearchContactsListAdapter;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.MergeAdapter;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.koin.java.KoinJavaComponent;

/**
 * Acts as the single receiver for list taps, UiHandler results, search results, loader callbacks,
 * quick-dial presses, contacts-database change notices and banner clicks.
 */
public class ContactsListFragment extends BaseFragment implements AdapterView.OnItemClickListener, IHandlerCallback, ContactsLogic.OnAlgoliaSearchResultListener, LoaderManager.LoaderCallbacks<Cursor>, OnQuickDialButtonClickListener, TasksLogic.OnContactsDataBaseChangedListener, EnrichBannerAdapter.OnEnrichClick
{
    /**
     * Filter modes, read from the "filter_type" argument. MODE_ALL_CONTACTS is the default and the
     * only mode that isFilterMode treats as unfiltered. The mode decides the title, the options
     * menu, fast scroll, the subtitle text and which contact ids the queries include.
     */
    public static final  int    MODE_ALL_CONTACTS              = 1;
    public static final  int    MODE_ACCOUNTS                  = 2;
    public static final  int    MODE_MOST_CONTACTED            = 3;
    public static final  int    MODE_COMPANY                   = 4;
    public static final  int    MODE_UNUSED_CONTACTS           = 5;
    public static final  int    MODE_JOB                       = 6;
    public static final  int    MODE_NO_NAME                   = 7;
    public static final  int    MODE_NO_PHONE                  = 8;
    public static final  int    MODE_NO_PHONE_AND_EMAIL        = 9;

    /**
     * Request code used when launching the ACTION_CALL intent from dialNumber.
     */
    private static final int    REQUEST_CALL_CODE              = 515;

    //widgets
    private ActionMode                  actionMode;
    /**
     * Adapter for the cursor from loader 0. It is created in onCreate and always added last to
     * mergeAdapter.
     */
    private ContactsCursorAdapter       contactsAdapter;
    /**
     * Set to null whenever no search results are shown; isSearchListShown depends on that null to
     * decide which list is active.
     */
    private SearchContactsListAdapter   searchAdapter;
    /**
     * Holds the banner adapter first (dialer app only), then contactsAdapter, and is the adapter
     * of bannerListView.
     */
    private MergeAdapter                mergeAdapter;
    private ListView                    searchListView;
    private BannerListView              bannerListView;
    private LinearLayout                emptyLayout;

    //data
    private boolean                             itemClickPending;
    /**
     * Last text from the search view; null after the search collapses. searchLocalFts passes it to
     * the repository.
     */
    private String                              searchQuery;
    /**
     * Search rows after filtering, cleared and refilled by showSearchResults on every result set.
     */
    private ArrayList                           searchResults;
    /**
     * One of the MODE_ constants, fixed in onCreate from the arguments.
     */
    private int                                 filterType;
    private ContactsLogic                       contactsLogic;
    /**
     * Replaced by a new list on each result set; ids equal to 0 are never added.
     */
    private ArrayList                           searchContactIds; // contains contact ids of the current search result
    /**
     * Null means stale. onLoadFinished resets it and getCachedContactIds queries it again on
     * demand.
     */
    private ArrayList                           allContactIds; // contain contact ids of the contact list view

    /**
     * The host activity when it implements the interface, otherwise null; every call site checks
     * for null first.
     */
    private OnContactsListFragmentInteractionListener listener;

    /**
     * Resolved lazily through Koin. Its isShowBanner answer decides whether list position 0 is the
     * banner and whether cursor rows are offset by one.
     */
    private final Lazy<EnrichInteractor> enrichInteractorLazy = KoinJavaComponent.inject(EnrichInteractor.class);
    /**
     * True between the expand and collapse delegates. It only decides whether scrolling the search
     * list hides the keyboard.
     */
    private boolean searchActive = false;
    /**
     * True while DeleteContactsTask runs, so a loader reload during deletion does not dismiss the
     * progress dialog that the task owns.
     */
    private boolean deleting = false;
    /**
     * Created in onCreate and read by searchLocalFts for every query.
     */
    private FtsContactsRepository ftsRepository = null;


    @Nullable
    private EnrichBannerAdapter enrichBannerAdapter = null;
    private Snackbar permissionSnackbar;

    public interface OnContactsListFragmentInteractionListener
    {
        void onFragmentScrollUp();

        void onFragmentScrollDown();

        /**
         * Receives true when the list has stopped scrolling (SCROLL_STATE_IDLE) and false
         * otherwise.
         */
        void onFragmentScrollStateChanged(boolean notScrolling);

        void onFragmentEditModeCreated();

        void onFragmentEditModeDestroyed();
    }

    /**
     * Stores the context as listener only when it implements the interface. Otherwise listener
     * stays null and the scroll and edit-mode callbacks are skipped.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            if (context instanceof OnContactsListFragmentInteractionListener)
            {
                listener = (OnContactsListFragmentInteractionListener) context;
            }
        } catch (ClassCastException e)
        {
            Logger.e(context.getClass().getSimpleName() + " must implement OnContactsListFragmentInteractionListener");
            e.printStackTrace();
        }
    }

    /**
     * Called by EnrichBannerAdapter when the banner is clicked.
     */
    @Override
    public void startEnrichActivity()
    {
        startActivity(new Intent(requireContext(), EnrichDescriptionActivity.class));
    }

    /**
     * Returns the work TasksLogic should run after the contacts database changes: rebuilding
     * organization subtitles at HIGH priority and making sure loader 0 exists at LOW priority.
     */
    @Override
    public ArrayList<SimplerTask> onContactsDataBaseChanged()
    {
        ArrayList<SimplerTask> taskList = new ArrayList<>();
        taskList.add(new OrganizationsTask(SimplerTaskType.ORGANIZATION, SimplerTaskPriority.HIGH));
        taskList.add(new RefreshContactsTask(SimplerTaskType.REFRESH_CONTACTS_LIST, SimplerTaskPriority.LOW));

        return taskList;
    }

    /**
     * Setup runs in a fixed order: the filter type is read before the title and the options menu
     * depend on it, and every adapter is built here so that setupListViews can attach them once
     * the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Paired with the unregister at the start of onDestroy; registration is what makes
        // onToolCalcCompletedEvent receive SettingsChangeEvent posts.
        EventBus.getDefault().register(this);
        this.ftsRepository = new FtsContactsRepository(getContext());
        // The handler is created with this fragment as its IHandlerCallback before it is
        // registered with ContactsLogic on the next lines.
        _handler = new UiHandler(this, getClass().getSimpleName());

        contactsLogic = ContactsLogic.getInstance();
        contactsLogic.registerUiHandler(getHandler());
        searchQuery = null;
        actionMode = null;
        // Read before setTitleFromArguments and setHasOptionsMenu, which both branch on it.
        filterType = readFilterType();
        searchContactIds = new ArrayList<>();
        // Null leaves the id cache empty until getCachedContactIds first needs it.
        allContactIds = null;
        contactsAdapter = new ContactsCursorAdapter(getContext());
        searchResults = new ArrayList<>();

        this.enrichBannerAdapter = new EnrichBannerAdapter(this.enrichInteractorLazy.getValue());
        mergeAdapter = new MergeAdapter();

        setTitleFromArguments();

        // Only filtered lists have an options menu
        setHasOptionsMenu(isFilterMode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_contacts_list, container, false);
    }

    /**
     * Called by the host when its search item expands. It routes ContactsLogic search results to
     * this fragment and attaches searchQueryListener to the SearchView. Returning true lets the
     * expansion proceed.
     */
    public boolean onMenuItemActionExpandDelegate(MenuItem item)
    {
        if (contactsLogic == null) contactsLogic = ContactsLogic.getInstance();

        contactsLogic.setAlgoliaListener(this);

        if (item != null)
        {
            SearchView searchView = (SearchView) item.getActionView();
            searchView.setOnQueryTextListener(searchQueryListener);
        }

        searchActive = true;

        return true;
    }

    /**
     * Clearing the query and nulling the adapter makes isSearchListShown false, so taps, selection
     * and empty-state handling fall back to the main list.
     */
    public boolean onMenuItemActionCollapseDelegate()
    {
        searchQuery = null;
        clearSearchAdapter();
        searchActive = false;
        return true;
    }

    /**
     * Any SettingsChangeEvent, delivered on the main thread, restarts loader 0 so onCreateLoader
     * builds a new query from the current settings and filter ids.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolCalcCompletedEvent(SettingsChangeEvent event)
    {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Wires the lists and theme, registers for database-change tasks (unregistered in onDestroy),
     * and starts SectionsTask on the thread pool so the sections are built alongside the loader
     * query.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setupListViews(view);
        setThemeValues(view);
        TasksLogic.getInstance().registerContactsChangeListener(this);
        new SectionsTask(SimplerTaskType.SECTIONS, SimplerTaskPriority.HIGH).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Results arrive through the UiHandler. Once the fragment is detached they are ignored.
     * Request type 204 closes the progress dialog and opens MergeActivity for a manual merge.
     */
    @Override
    public void onGetDataDone(Object result, int requestType)
    {
        if (!isAdded() || getActivity() == null) return;

        if (requestType == 204)
        {
            dismissProgressDialog();

            Intent i = new Intent(getActivity(), MergeActivity.class);
            i.putExtra("merge_activity_called_from", "Manual merge");
            i.putExtra("merge_entity_type", "merge_entity_type");
            startActivityForResult(i, -1);
            getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
        }
    }

    @Override
    public void onGetDataError(String errorCode, int requestType)
    {
    }

    /**
     * With contacts permission, the "contacts to display" text is styled as a link, and it and the
     * no-contacts text both open ContactsToDisplayActivity. Without permission the link text is
     * hidden.
     */
    @Override
    protected void setThemeValues(View rootView)
    {
        rootView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
        TextView siTextView = (TextView) rootView.findViewById(R.id.no_contacts_found_textView);
        siTextView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
        TextView contactsToDisplayTextView = (TextView) rootView.findViewById(R.id.contacts_to_display_text_view);
        if (PermissionUtils.hasContactsPermissions(getActivity()))
        {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(contactsToDisplayTextView.getText());
            // The span covers the whole text, from 0 to its length, so the full label is drawn as
            // a link. The tap itself is handled by the click listener set below.
            URLSpan span = new URLSpan("#");
            spannableStringBuilder.setSpan(span, 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            contactsToDisplayTextView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

            View.OnClickListener onContactsToDisplayTextViewClick = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(getActivity(), ContactsToDisplayActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
                }
            };

            contactsToDisplayTextView.setOnClickListener(onContactsToDisplayTextViewClick);
            siTextView.setOnClickListener(onContactsToDisplayTextViewClick);
        } else
        {
            contactsToDisplayTextView.setVisibility(View.GONE);
        }
    }

    /**
     * In MODE_ALL_CONTACTS the id list is null; otherwise FiltersLogic supplies the ids of the
     * contacts that the filter keeps. QueryLogic builds the loader from both values.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        ArrayList filteredContactIds = getFilteredContactIds();
        return QueryLogic.getInstance().getContactsListFragmentCursorLoader(getContext(), filteredContactIds, filterType);
    }

    /**
     * The empty state is updated before the cursor swap. A shown search is rerun so its rows match
     * the new data. The progress dialog is left open while a deletion is in progress.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        updateEmptyState(data != null && data.getCount() > 0);
        contactsAdapter.swapCursor(data);

        // The cached ids belong to the previous data, so they are queried again on next use.
        allContactIds = null;

        if (isSearchListShown())
        {
            searchLocalFts();
        }
        if(!deleting) {
            dismissProgressDialog();
        }
    }

    /**
     * Drops the adapter's reference to the cursor that the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        contactsAdapter.swapCursor(null);
    }

    /**
     * Shared by both lists. Search rows with id 0 do nothing. In the main list, position 0 is the
     * banner when it shows, and every other position maps one row back in the cursor: with the
     * banner, position 3 reads cursor row 2. Without the banner, position 3 reads row 3. Column 0
     * holds the contact id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        long contactId;

        if (isSearchListShown())
        {
            contactId = searchAdapter.getItem(position).getId();
            if (contactId == 0) return;
        } else
        {
            if (!enrichInteractorLazy.getValue().isShowBanner() || position != 0) {
                Cursor cursor = contactsAdapter.getCursor();
                if (enrichInteractorLazy.getValue().isShowBanner()) {
                    cursor.moveToPosition(position - 1);
                    contactId = cursor.getLong(0);
                } else {
                    cursor.moveToPosition(position);
                    contactId = cursor.getLong(0);
                }

            } else {
                return;
            }
        }

        // While an action mode is active, a tap changes the selection instead of opening the
        // contact.
        if (isActionModeActive())
        {
            toggleContactCheck(contactId);
        } else
        {
            // The flag blocks a second open until onResume clears it, so a quick double tap opens
            // the details screen once.
            if (!itemClickPending)
            {
                itemClickPending = true;
                openContactDetails(contactId);
            }
        }
    }

    /**
     * Called by the search adapter's dial button.
     */
    @Override
    public void onQuickDialButtonClick(FtsContact searchContact)
    {
        dialContactFromSearch(searchContact);
    }

    /**
     * Clears the guard set in onItemClick when the user returns from the details screen.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        itemClickPending = false;
    }

    /**
     * Refreshes the banner rows so any change to its state made while the fragment was stopped is
     * shown.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (this.enrichBannerAdapter != null) {
            this.enrichBannerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        hidePermissionSnackbar();
    }

    /**
     * Undoes the registrations made in onCreate and onViewCreated: the event bus, the UI handler
     * and the database-change listener.
     */
    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        contactsLogic.unRegisterUiHandler(getHandler());
        TasksLogic.getInstance().unregisterContactListener(this);
    }

    /**
     * For request code 648, loader 0 is destroyed if present and recreated only when contacts
     * permission is now held, which forces a fresh query.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 648)
        {
            if (getLoaderManager().getLoader(0) != null)
            {
                getLoaderManager().destroyLoader(0);
            }
            {
                if (PermissionUtils.hasContactsPermissions(getActivity()))
                {
                    getLoaderManager().initLoader(0, null, this);
                }
            }
        }
    }

    /**
     * Receives search results from searchLocalFts and from ContactsLogic, where this fragment
     * registers as the listener. An empty list hides the search list, brings back the main list
     * and drops the adapter. Otherwise the search list is shown and filled. Exceptions are printed
     * and swallowed.
     */
    @Override
    public void onAlgoliaSearchResult(ArrayList<FtsContact> searchResults)
    {
        try
        {

            // The empty layout is hidden first; showSearchResults shows it again when filtering
            // leaves no rows.
            if (emptyLayout != null)
            {
                emptyLayout.setVisibility(View.GONE);
            }

            if (searchResults.isEmpty())
            {
                searchListView.setVisibility(View.GONE);
                bannerListView.setVisibility(View.VISIBLE);
                clearSearchAdapter();
            } else
            {
                bannerListView.setVisibility(View.GONE);
                searchListView.setVisibility(View.VISIBLE);
                showSearchResults(searchResults);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the adapter makes isSearchListShown false and makes the next non-empty result set
     * create a new adapter.
     */
    private void clearSearchAdapter()
    {
        if (searchAdapter != null)
        {
            searchAdapter.clear();
        }
        searchAdapter = null;
    }

    /**
     * The checked ids are read on the main thread and passed to the task as its single parameter.
     */
    private void deleteCheckedContacts()
    {
        new DeleteContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactsLogic.getCheckContactsIds());
    }

    /**
     * The analytics event is logged before the permission check, so it counts even when no call is
     * placed. Without phone permission the method returns silently. The number is URI-encoded
     * after "tel:", so "+1 555" becomes "tel:%2B1%20555". Failures to start the call are ignored.
     */
    private void dialNumber(String number, String dialSource) {
        AnalyticsUtils.dialingEvent(getContext(), dialSource);
        if (!PermissionUtils.hasPhonePermissions(getActivity())) {
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + Uri.encode(number)));
        try{
            startActivityForResult(callIntent, REQUEST_CALL_CODE);
        }
        catch (Exception ignored){}

    }

    /**
     * A contact carrying a non-empty group id takes its numbers from GroupsLogic first. If that
     * yields null, the contact's dialing numbers are used. No numbers shows a toast, exactly one
     * is dialed directly, and several are handed to ContactsLogic to choose from.
     */
    private void dialContactFromSearch(FtsContact contact)
    {
        String groupId = contact.getGroupId();
        long contactId = contact.getId();
        ArrayList<ContactPhone> phoneNumbers = null;

        if (groupId != null && !groupId.isEmpty())
        {
            phoneNumbers = GroupsLogic.getInstance().getGroupContactPhones(groupId, contactId);
        }

        if (phoneNumbers == null)
        {
            phoneNumbers = ContactsLogic.getInstance().getDialingPhoneNumber(getActivity(), contactId);
        }

        if (phoneNumbers == null || phoneNumbers.isEmpty())
        {
            String noNumbersStr = getString(R.string.No_phone_numbers);
            Toast.makeText(getActivity(), noNumbersStr, Toast.LENGTH_SHORT).show();
        } else if (phoneNumbers.size() == 1)
        {
            dialNumber(phoneNumbers.get(0).getNumber(), "search_result_icon_click");
        } else
        {
            ContactsLogic.getInstance().handleMultiplePhonesClick(getActivity(), contactId, phoneNumbers, "search_result_icon_click");
        }
    }

    /**
     * Hides the soft keyboard for the window that contains emptyLayout.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emptyLayout.getWindowToken(), 0);
    }

    /**
     * The id set that select-all and isAllSelected work on: the search ids while results are
     * shown, otherwise the cached ids of the main list.
     */
    private ArrayList getVisibleContactIds()
    {
        ArrayList ids;

        if (isSearchListShown())
        {
            ids = searchContactIds;
        } else
        {
            ids = getCachedContactIds();
        }

        return ids;
    }

    /**
     * Queries the ids of all contacts in the list, honoring the active filter.
     */
    private ArrayList queryAllContactIds()
    {
        // Runs the query synchronously on the calling thread and reads the contact id from column
        // 0. On an exception it returns whatever ids were read before the failure. The cursor is
        // always closed.
        ArrayList ids = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            ArrayList filteredContactIds = getFilteredContactIds();
            cursor = QueryLogic.getInstance().getContactsListFragmentCursor(getContext(), filteredContactIds);

            while (cursor.moveToNext())
            {
                ids.add(cursor.getLong(0));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (cursor != null) cursor.close();
        }

        return ids;
    }

    /**
     * An empty cache is treated like a missing one, so a filter that matches no contacts queries
     * again on every call.
     */
    private ArrayList getCachedContactIds()
    {
        if (this.allContactIds == null || this.allContactIds.isEmpty())
        {
            this.allContactIds = queryAllContactIds();
        }
        return this.allContactIds;
    }

    /**
     * Null means the queries are not restricted by id.
     */
    private ArrayList getFilteredContactIds()
    {
        if (isFilterMode())
        {
            return FiltersLogic.getInstance().getFilteredContactsListIds(filterType);
        }

        return null;
    }

    /**
     * Falls back to MODE_ALL_CONTACTS when there are no arguments or no "filter_type" key.
     */
    private int readFilterType()
    {
        Bundle arguments = getArguments();
        int filterType = MODE_ALL_CONTACTS;

        if (arguments != null)
        {
            filterType = arguments.getInt("filter_type", filterType);
            PackageLogic.getInstance().isContactsApp();
        }

        return filterType;
    }

    /**
     * True when a filter other than all contacts is applied
     */
    private boolean isFilterMode()
    {
        return filterType != MODE_ALL_CONTACTS;
    }

    private void openContactDetails(long contactId)
    {
        Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contactId))));
        intent.putExtra("launched_from_simpler", true);
        intent.putExtra("arg_contact_id", contactId);
        try
        {
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
            RateLogic.getInstance().increaseUserActions();
        } catch (Exception e)
        {
            Logger.d(e.getLocalizedMessage());
        }
    }


    /**
     * Builds a map from contact id to organization text off the main thread, saves it to a file
     * when it is not empty, and hands it to contactsAdapter in onPostExecute.
     */
    private class OrganizationsTask extends SimplerTask
    {
        /**
         * Written in doInBackground and read on the main thread in onPostExecute.
         */
        HashMap organizationsMap = null;

        public OrganizationsTask(SimplerTaskType taskType, SimplerTaskPriority priority)
        {
            super(taskType, priority);
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // The map is created before the attachment check, so the adapter receives an empty map
            // rather than null when the fragment is gone or permission is missing.
            this.organizationsMap = new HashMap<>();

            if (!isAdded() || getActivity() == null) return null;

            if (PermissionUtils.hasContactsPermissions(getActivity()))
            {
                Cursor cursor = null;
                String orgName = null;
                String jobTitle = null;
                String organization = null;

                try
                {
                    cursor = QueryLogic.getInstance().getOrganizationsCursor(getContext());

                    while (cursor.moveToNext())
                    {
                        long contactId = cursor.getLong(0);
                        orgName = cursor.getString(1);
                        jobTitle = cursor.getString(2);
                        // Column 1 is the organization name and column 2 the job title. A null
                        // combined string leaves the contact out, so its row shows no subtitle.
                        organization = StringsUtils.createOrganizationString(orgName, jobTitle);

                        if (organization != null)
                        {
                            organizationsMap.put(contactId, organization);
                        }
                    }

                    // An empty map is not written to the file.
                    if (!organizationsMap.isEmpty())
                        FilesUtils.saveOrganizationsMapToFile(organizationsMap);

                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    if (cursor != null) cursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            contactsAdapter.setOrganizationNames(organizationsMap);
        }
    }

    /**
     * Builds the fast-scroll sections from the main list's cursor: the alphabet string, section
     * index to first item position, and item position to section index. They are handed to
     * contactsAdapter once done.
     */
    private class SectionsTask extends SimplerTask
    {
        private HashMap sectionToPosition;
        private HashMap itemToSection;
        private String sectionsAlphabet;

        public SectionsTask(SimplerTaskType taskType, SimplerTaskPriority priority)
        {
            super(taskType, priority);
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // Without permission the fields stay null, so onPostExecute leaves the adapter's
            // sections unchanged.
            if (!PermissionUtils.hasContactsPermissions(getActivity()))
            {
                Logger.d("Dana", "!PermissionUtils.hasContactsPermissions(getActivity())");
                return null;
            }

            int filterType;
            if ((getArguments() != null))
            {
                filterType = getArguments().getInt("filter_type", 1);
            }

            Cursor cursor = null;
            try
            {
                ArrayList filteredContactIds = getFilteredContactIds();
                cursor = QueryLogic.getInstance().getContactsListFragmentCursor(getContext(), filteredContactIds);

                ArrayList<Character> sections = new ArrayList<>();
                sectionToPosition = new HashMap<>();
                itemToSection = new HashMap<>();

                // Starts at -1 so the first increment gives 0, matching cursor positions.
                int itemNum = -1;
                while (cursor.moveToNext())
                {
                    itemNum++;
                    // Index of the most recently opened section, or 0 before any section exists.
                    int sectionNum = sections.isEmpty() ? 0 : sections.size() - 1;

                    // Every item is first mapped to the current section; an item that opens a new
                    // section overwrites this below.
                    itemToSection.put(itemNum, sectionNum);

                    // Example, if the structured-name lookup returns a name with no prefix for
                    // each contact: "Adam", "Alice", "Bob" give sectionToPosition {0→0, 1→2},
                    // itemToSection {0→0, 1→0, 2→1} and the alphabet "AB".
                    String displayName = cursor.getString(2);

                    // A null name keeps the item in the current section but never opens one.
                    if (displayName == null) continue;

                    char firstLetter;
                    displayName = displayName.toUpperCase(Locale.getDefault());

                    // An empty name becomes " " so charAt(0) is valid; it then falls into the
                    // blank section below.
                    if (displayName.isEmpty()) displayName = ' ' + displayName;
                    firstLetter = displayName.charAt(0);

                    // A first character that is neither a letter nor a digit, such as "+", goes to
                    // ' '. A digit such as "7" goes to '#'. Letters are kept.
                    if (!Character.isLetter(firstLetter) && !Character.isDigit(firstLetter))
                    {
                        firstLetter = ' ';
                    } else if (!Character.isLetter(firstLetter))
                    {
                        firstLetter = '#';
                    } else if (firstLetter == 'Đ')
                    {
                        firstLetter = 'D';
                    }

                    // Stays 0 before the first section, so the first named item always differs
                    // from it.
                    char lastLetter = 0;
                    if (!sections.isEmpty()) lastLetter = sections.get(sections.size() - 1);
                    if (lastLetter != firstLetter)
                    {
                        // NFD splits an accented letter into its base and combining marks, and the
                        // strip keeps only ASCII: "Ě" becomes "E". A letter with no ASCII base,
                        // such as "Ж", becomes "".
                        String normalizedSectionString = Normalizer.normalize(String.valueOf(firstLetter), Normalizer.Form.NFD);

                        normalizedSectionString = normalizedSectionString.replaceAll("[^\\p{ASCII}]", "");

                        if (normalizedSectionString.equals(String.valueOf(lastLetter)))
                            continue; // We might have Ěxxxx and Exxxx in that case both in the E section

                        // Skip names whose prefix does not start with the current section letter
                        ContactName structuredName = contactsLogic.getContactStructuredNameFormId(cursor.getLong(0));
                        // An item with no structured name never opens a new section.
                        if (structuredName != null)
                        {
                            String prefix = structuredName.getPrefix();
                            // lastLetter here is the letter of the section already open. A
                            // non-null prefix that does not start with it skips the new section; a
                            // null prefix never skips.
                            if (prefix != null && !prefix.toUpperCase(Locale.getDefault()).startsWith(String.valueOf(lastLetter)))
                            {
                                continue;
                            }
                        } else
                        {
                            continue;
                        }

                        // The new section's index is the size before the add. That index maps to
                        // this item, and this item maps back to it.
                        sectionToPosition.put(sections.size(), itemNum);
                        itemToSection.put(itemNum, sections.size());

                        // Stores the ASCII base letter, or the original character when the strip
                        // left nothing.
                        if (!normalizedSectionString.isEmpty()) sections.add(normalizedSectionString.charAt(0));
                        else
                            sections.add(firstLetter);
                    }
                }

                // The section letters joined in order, for example "AB#".
                sectionsAlphabet = "";

                for (Character character : sections)
                {
                    sectionsAlphabet += character;
                }

                // Only the unfiltered alphabet is saved. loadSectionsConfig reads it back as the
                // starting alphabet for later adapters.
                if (!isFilterMode())
                {
                    FilesUtils.saveToPreferences("sections_alphabet", sectionsAlphabet);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (cursor != null) cursor.close();
            }

            return null;
        }

        /**
         * Runs on the main thread and skips the update when the alphabet was never built.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            if (sectionsAlphabet != null)
            {
                contactsAdapter.setSectionsData(sectionsAlphabet, sectionToPosition, itemToSection);
            }
        }
    }

    /**
     * Its work happens in onPreExecute on the main thread: it creates loader 0 when it does not
     * exist yet and contacts permission is held. An existing loader is left as it is.
     */
    private class RefreshContactsTask extends SimplerTask
    {
        public RefreshContactsTask(SimplerTaskType taskType, SimplerTaskPriority priority)
        {
            super(taskType, priority);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (!isAdded() || getActivity() == null) return;

            if (getLoaderManager().getLoader(0) == null)
            {
                if (PermissionUtils.hasContactsPermissions(getActivity()))
                {
                    getLoaderManager().initLoader(0, null, ContactsListFragment.this);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return null;
        }
    }

    /**
     * Sets the deleting flag and shows the progress dialog, deletes the ids in the background,
     * then updates the search index and ends the action mode.
     */
    private class DeleteContactsTask extends AsyncTask<ArrayList, Void, Void>
    {
        private ArrayList contactIds;

        @Override
        protected Void doInBackground(ArrayList... params)
        {
            // When the fragment is already detached nothing is deleted and contactIds stays null,
            // so onPostExecute skips the index update.
            if (getActivity() == null) return null;

            contactIds = params[0];
            contactsLogic.deleteContacts(getContext(), contactIds);
            contactsLogic.initCheckedMap();
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            deleting = true;
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            deleting = false;
            if (getActivity() == null) return;

            // Rows in the full-text index are removed only while the search list is shown, so the
            // visible results can drop the deleted contacts.
            if (isSearchListShown() && contactIds != null && !contactIds.isEmpty())
            {
                FtsContactsRepository repository = new FtsContactsRepository(getContext());
                repository.deleteContacts(StringsUtils.convertToStringArray(contactIds));
            }
            // Ends selection before closing the dialog that onLoadFinished left open because of
            // the deleting flag.
            finishActionMode();
            dismissProgressDialog();
        }
    }

    /**
     * Attaches the listeners, builds the merged adapter and then starts loader 0. The loader has
     * to come after the adapters exist because onLoadFinished swaps into contactsAdapter.
     */
    private void setupListViews(View rootView)
    {
        enrichBannerAdapter.setListener(this);
        if (PackageLogic.getInstance().isDialerApp()) {
            // In the dialer app the host activity must implement InvalidateRedDot; otherwise this
            // cast throws.
            this.enrichBannerAdapter.setRedDotListener((InvalidateRedDot) getActivity());
        }
        bannerListView = (BannerListView) rootView.findViewById(R.id.list_view);
        bannerListView.setOnItemClickListener(this);

        // A long press on the banner row returns false and does nothing. Any other row starts the
        // action mode and selects the pressed contact, using the same one-row banner offset as
        // onItemClick.
        bannerLongClickListener = new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (enrichInteractorLazy.getValue().isShowBanner() && position ==0) {
                    return false;
                }
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ContactsActionModeCallback());
                Cursor cursor = contactsAdapter.getCursor();
                long contactId;
                if (enrichInteractorLazy.getValue().isShowBanner()) {
                    cursor.moveToPosition(position-1);
                    contactId = cursor.getLong(0);
                    // The checked map is initialized before the first toggle of the new mode.
                    contactsLogic.initCheckedMap();
                    toggleContactCheck(contactId);
                } else {
                    cursor.moveToPosition(position);
                    contactId = cursor.getLong(0);
                    contactsLogic.initCheckedMap();
                    toggleContactCheck(contactId);
                }
                return true;
            }
        };

        bannerListView.setOnItemLongClickListener(bannerLongClickListener);
        // Reports the scroll direction to the host by comparing the first visible position and,
        // when that is unchanged, the top offset of the first child.
        bannerListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // -1 means no earlier callback, so the first call only records values.
            int previousFirstVisible = -1;
            int previousTop = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (listener != null)
                {
                    listener.onFragmentScrollStateChanged(scrollState == SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (isActionModeActive() || listener == null || bannerListView == null || bannerListView.getChildAt(0) == null)
                    return;

                int top = bannerListView.getChildAt(0).getTop();
                // Example: first visible goes from 4 to 5 means scrolling down. With first visible
                // unchanged, a top going from -10 to -30 also means scrolling down, because the
                // row moved up.
                if (previousFirstVisible > -1)
                {
                    if (previousFirstVisible < firstVisibleItem)
                    {
                        listener.onFragmentScrollDown();
                    } else if (previousFirstVisible > firstVisibleItem)
                    {
                        listener.onFragmentScrollUp();
                    } else if (previousTop > top)
                    {
                        listener.onFragmentScrollDown();
                    } else if (previousTop < top)
                    {
                        listener.onFragmentScrollUp();
                    }
                }
                previousFirstVisible = firstVisibleItem;
                previousTop = top;
            }
        });
        updateFastScroll();

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_layout);

        searchListView = (ListView) rootView.findViewById(R.id.search_list_view);
        searchListView.setOnItemClickListener(this);

        // Looks the contact up by the row id passed in. Rows with id 0 do nothing. Otherwise edit
        // mode starts in the search adapter and the contact is selected.
        searchLongClickListener = new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                long contactId = searchAdapter.getItem((int) id).getId();
                if (contactId != 0)
                {
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ContactsActionModeCallback());
                    searchAdapter.setEditModeEnabled(true);
                    contactsLogic.initCheckedMap();
                    toggleContactCheck(contactId);
                }

                return true;
            }
        };

        searchListView.setOnItemLongClickListener(searchLongClickListener);
        // While search is expanded, scrolling the results hides the keyboard.
        searchListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (isSearchActive())
                {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        // The banner adapter is added only in the dialer app, and always before contactsAdapter.
        // Item positions stay one ahead of cursor rows whenever isShowBanner is true.
        if (PackageLogic.getInstance().isDialerApp()) {
            mergeAdapter.addAdapter(enrichBannerAdapter);
        }
        mergeAdapter.addAdapter(contactsAdapter);
        bannerListView.setAdapter(mergeAdapter);

        // An existing loader 0 is destroyed and a new one is started with this fragment as its
        // callbacks, so a recreated view always runs a fresh query. Without permission the empty
        // state is shown.
        if (getLoaderManager().getLoader(0) != null)
        {
            getLoaderManager().destroyLoader(0);
        }
        {
            if (PermissionUtils.hasContactsPermissions(getActivity()))
            {
                getLoaderManager().initLoader(0, null, ContactsListFragment.this);
            }
            else
            {
                updateEmptyState(false);
            }
        }
    }

    /**
     * Compares sizes only: 12 visible ids and 12 checked contacts count as all selected.
     */
    private boolean isAllSelected()
    {
        return getVisibleContactIds().size() == contactsLogic.getCheckedContactsCount();
    }

    private boolean isActionModeActive()
    {
        return actionMode != null;
    }

    private boolean isSearchActive()
    {
        return searchActive;
    }

    /**
     * Both conditions are required; a visible list with no adapter counts as hidden.
     */
    private boolean isSearchListShown()
    {
        return searchListView.getVisibility() == View.VISIBLE && searchAdapter != null;
    }

    /**
     * When checkContact returns 0 the action mode ends; any other value updates the title and
     * rows.
     */
    private void toggleContactCheck(long id)
    {
        if (contactsLogic.checkContact(id) == 0)
        {
            finishActionMode();
        } else
        {
            updateSelectionTitle();
        }
    }

    /**
     * The title joins the Delete string and the count, e.g. "Delete (3)". The message is singular
     * for one contact. Confirming deletes the checked contacts, counts a user action and, in
     * filter modes, logs the "cleanup" tool event.
     */
    private void showDeleteDialog(final ActionMode mode)
    {
        int checkedCount = contactsLogic.getCheckedContactsCount();
        String negativeButton = getString(R.string.Cancel);
        String mainText;
        String title = String.format("%s (%s)", getString(R.string.Delete), checkedCount);

        if (checkedCount == 1)
        {
            mainText = getString(R.string.Delete_contact);
        } else
        {
            mainText = getString(R.string.Delete_selected_contacts);
        }

        DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteCheckedContacts();
                        RateLogic.getInstance().increaseUserActions();
                        // Restores the mode passed in, so that finishActionMode in
                        // DeleteContactsTask has a non-null mode to finish.
                        actionMode = mode;
                        if (isFilterMode())
                        {
                            AnalyticsUtils.onToolTriggered(getContext(), "cleanup");
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        DialogUtils.createTwoButtonsDialog(getActivity(), mainText, title, negativeButton, onDialogClick).show();
    }

    /**
     * Only acts while the search list is hidden. No items shows the empty layout in place of the
     * list. Items bring the list back only if it was hidden.
     */
    private void updateEmptyState(boolean hasItems)
    {
        if (!isSearchListShown())
        {
            if (!hasItems)
            {
                emptyLayout.setVisibility(View.VISIBLE);
                bannerListView.setVisibility(View.GONE);
            }
            else
            {
                if (bannerListView.getVisibility() != View.VISIBLE) {
                    bannerListView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds the ids and rows from a result set. In filter modes, a result whose id is not in
     * the filter's id list is dropped. Rows with id 0 stay visible but are left out of the ids
     * used for selection.
     */
    private void showSearchResults(ArrayList<FtsContact> contactsList)
    {
        FtsContact ftsContact;
        searchContactIds = new ArrayList<>();
        searchResults.clear();

        ArrayList filteredContactIds = getFilteredContactIds();
        for (Object searchResult : contactsList)
        {
            ftsContact = (FtsContact) searchResult;

            if (isFilterMode() && filteredContactIds != null && !filteredContactIds.contains(ftsContact.getId()))
                continue;

            searchResults.add(ftsContact);

            if (ftsContact.getId() != 0)
            {
                searchContactIds.add(ftsContact.getId());
            }
        }

        // The adapter is created on the first non-empty set. Later sets only notify it after
        // searchResults has been refilled. If filtering removed every row, the empty layout
        // replaces the search list.
        if (!searchResults.isEmpty())
        {
            if (searchAdapter == null)
            {
                searchAdapter = new SearchContactsListAdapter(getActivity(), searchResults, this);
                searchListView.setAdapter(searchAdapter);
            } else
            {
                searchAdapter.notifyDataSetChanged();
            }
        } else
        {
            searchListView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats the S_selected string with the checked count and refreshes whichever list is
     * visible. When everything is selected it invalidates the mode, so onPrepareActionMode
     * switches the menu title to Deselect all.
     */
    private void updateSelectionTitle()
    {
        String actionModeTitle = String.format(getString(R.string.S_selected), contactsLogic.getCheckedContactsCount());

        if (actionMode != null)
        {
            actionMode.setTitle(actionModeTitle);
        }

        if (isSearchListShown())
        {
            searchAdapter.notifyDataSetChanged();
        } else
        {
            contactsAdapter.notifyDataSetChanged();
        }

        if (isAllSelected() && actionMode != null)
        {
            actionMode.invalidate();
        }
    }

    /**
     * Fast scroll is turned off for the most-contacted and unused modes, which are not listed
     * alphabetically, and turned on and always visible otherwise.
     */
    private void updateFastScroll()
    {
        boolean isEnabled = true;
        if (filterType == MODE_UNUSED_CONTACTS || filterType == MODE_MOST_CONTACTED)
        {
            isEnabled = false;
        }

        bannerListView.setFastScrollEnabled(isEnabled);
        bannerListView.setFastScrollAlwaysVisible(isEnabled);
    }

    /**
     * A "contact_list_title" argument sets the action bar title. Without it, five filter modes set
     * the activity title. Other modes leave the title as it is.
     */
    private void setTitleFromArguments()
    {
        Bundle arguments = getArguments();

        if (arguments != null && arguments.containsKey("contact_list_title"))
        {
            String title = arguments.getString("contact_list_title", getString(R.string.All_Contacts));
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle(title);
            }

        } else if (filterType == MODE_MOST_CONTACTED)
        {
            getActivity().setTitle(R.string.Most_contacted);
        } else if (filterType == MODE_UNUSED_CONTACTS)
        {
            getActivity().setTitle(R.string.Unused_contacts);
        } else if (filterType == MODE_NO_NAME)
        {
            getActivity().setTitle(R.string.No_Name);
        } else if (filterType == MODE_NO_PHONE)
        {
            getActivity().setTitle(R.string.No_Phone);
        } else if (filterType == MODE_NO_PHONE_AND_EMAIL)
        {
            getActivity().setTitle(R.string.No_phone_and_email);
        }
    }

    public void hidePermissionSnackbar()
    {
        if (permissionSnackbar != null && permissionSnackbar.isShown())
        {
            permissionSnackbar.dismiss();
        }
    }

    /**
     * Clears the checked map, finishes the mode and nulls the field. Does nothing when no mode is
     * active.
     */
    public void finishActionMode()
    {
        if (actionMode != null)
        {
            contactsLogic.deleteCheckedMap();
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Kept as fields so onDestroyActionMode can reattach the listeners that onCreateActionMode
     * removes.
     */
    private ListView.OnItemLongClickListener bannerLongClickListener;

    private ListView.OnItemLongClickListener searchLongClickListener;

    /**
     * Drives the selection mode: the menu, the status bar color, the long-press listeners and the
     * delete, select-all and merge actions.
     */
    private class ContactsActionModeCallback implements ActionMode.Callback
    {

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu)
        {
            if (listener != null)
            {
                listener.onFragmentEditModeCreated();
            }

            // The status bar is tinted from a fixed gray while the mode is active;
            // onDestroyActionMode restores it from the primary color.
            int color = UiUtils.getPrimaryDarkColor(Color.parseColor("#9B9B9B"));
            getActivity().getWindow().setStatusBarColor(color);

            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.contacts_action_mode_menu, menu);
            // Long presses are disabled while a mode is running, so a second mode cannot be
            // started.
            bannerListView.setOnItemLongClickListener(null);
            searchListView.setOnItemLongClickListener(null);

            if (contactsAdapter != null)
            {
                contactsAdapter.notifyDataSetChanged();
            }

            MenuItem mergeMenuItem = menu.findItem(R.id.action_merge);

            // Merge is hidden in the dialer app and in filter modes. Where it is shown, its icon
            // is tinted to a light color.
            if (PackageLogic.getInstance().isDialerApp()) {
                mergeMenuItem.setVisible(false);
            }
            else {
                mergeMenuItem.setVisible(!isFilterMode());
                Drawable d = mergeMenuItem.getIcon();
                d.setColorFilter(Color.parseColor("#F5F5F5"), PorterDuff.Mode.SRC_IN);
            }

            return true;
        }

        /**
         * Sets the select-all item's title to Deselect all when every visible contact is checked,
         * and to Select all otherwise.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            MenuItem selectAllMenuItem = menu.findItem(R.id.action_select_all);
            String selectAll = getString(R.string.Select_all);
            String deselectAll = getString(R.string.Deselect_all);
            String itemTitle = isAllSelected() ? deselectAll : selectAll;
            selectAllMenuItem.setTitle(itemTitle);
            return false;
        }

        /**
         * Dispatches the delete, select-all and merge menu items.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            int id = item.getItemId();
            if (id == R.id.action_delete)
            {
                deleteFromMode(mode);
            } else if (id == R.id.action_select_all)
            {
                selectAll();
            } else if (id == R.id.action_merge)
            {
                mergeSelected();
            }

            return false;
        }

        /**
         * Reverses onCreateActionMode: restores the status bar, leaves search edit mode,
         * reattaches the long-press listeners, clears the selection and tells the host.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            if (getActivity() != null && getActivity().getWindow() != null)
            {
                int color = UiUtils.getPrimaryDarkColor(SettingsLogic.getPrimaryColor());
                getActivity().getWindow().setStatusBarColor(color);
            }

            if (isSearchListShown())
            {
                searchAdapter.setEditModeEnabled(false);
            }

            bannerListView.setOnItemLongClickListener(bannerLongClickListener);
            searchListView.setOnItemLongClickListener(searchLongClickListener);

            contactsLogic.deleteCheckedMap();
            actionMode = null;

            if (contactsAdapter != null)
            {
                contactsAdapter.notifyDataSetChanged();
            }

            if (listener != null)
            {
                listener.onFragmentEditModeDestroyed();
            }
        }

        private void deleteFromMode(ActionMode mode)
        {
            showDeleteDialog(mode);
        }

        /**
         * Toggles: checks every visible id, or ends the mode when all are already checked.
         */
        private void selectAll()
        {
            if (!isAllSelected())
            {
                contactsLogic.checkAllContacts(getVisibleContactIds());
                updateSelectionTitle();
            } else
            {
                finishActionMode();
            }
        }

        /**
         * Merging needs at least two checked contacts. The merge entity is built on a new thread,
         * the progress dialog is closed on the UI thread, and MergeActivity is started with
         * request code 876.
         */
        private void mergeSelected()
        {
            int checkedCount = contactsLogic.getCheckedContactsCount();

            if (checkedCount < 2)
            {
                String minSelectTwoContacts = getString(R.string.Please_select_more_than_one_contact_in_order_to_merge);
                UiUtils.makeToast(minSelectTwoContacts);
            } else
            {
                showProgressDialog();
                final Context context = getContext();

                Runnable createManualMergeRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AccountsLogic.getInstance().getContactToAccountMap(context);
                        ArrayList<Long> checkedContactsIds = contactsLogic.getCheckContactsIds();
                        MergeLogic.getInstance().createManualMergeEntity(context, checkedContactsIds);

                        final Activity activity = getActivity();
                        if (activity == null) return;

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dismissProgressDialog();
                            }
                        });

                        //start merge activity
                        Intent intent = new Intent(activity, MergeActivity.class);
                        intent.putExtra("merge_activity_called_from", "Manual merge");
                        intent.putExtra("merge_entity_type", "merge_entity_type");
                        activity.startActivityForResult(intent, 876);
                        activity.overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
                    }
                };

                new Thread(createManualMergeRunnable).start();
            }
        }
    }

    /**
     * Binds cursor rows by column: 0 is the contact id, 2 the display name, 3 the column the
     * alphabet indexer reads, and 6 the last-contacted time used in the unused mode. It serves the
     * fast-scroll sections through SectionIndexer.
     */
    private class ContactsCursorAdapter extends CursorAdapter implements SectionIndexer
    {
        private int titleColor;
        private int subtitleColor;
        private int clickableBackground;
        private int clickableTransparentBackground;
        private int editSelectedBackground;
        private int editBackground;
        private int editSubtitleSelectedColor;
        private ColorStateList editSubtitleColor;

        /**
         * Maps contact id to subtitle text. It is loaded from the file at construction and
         * replaced by OrganizationsTask.
         */
        private HashMap organizationNames;
        /**
         * Section maps from SectionsTask. While they are null or lack a key, alphabetIndexer
         * answers instead.
         */
        private HashMap sectionPositions;
        private HashMap positionSections;
        private AlphabetIndexer alphabetIndexer;

        public ContactsCursorAdapter(Context context)
        {
            super(context, null, 0);

            loadSectionsConfig();
            loadColors(context);
        }

        private void loadColors(Context context)
        {
            Resources resources = context.getResources();

            titleColor = resources.getColor(ThemeUtils.getTitleColor());
            subtitleColor = resources.getColor(ThemeUtils.getSubtitleColor());
            clickableBackground = ThemeUtils.getClickableBackgroundSelector();
            clickableTransparentBackground = ThemeUtils.getClickableBackgroundTransparentSelector();
            editSelectedBackground = ThemeUtils.getEditModeSelectedBackground();
            editBackground = ThemeUtils.getEditModeBackgroundSelector();
            editSubtitleSelectedColor = resources.getColor(ThemeUtils.getEditModeSubtitleTextSelected());
            editSubtitleColor = resources.getColorStateList(ThemeUtils.getEditModeSubtitleTextSelector());
        }

        /**
         * Starts from the saved alphabet, or A to Z when none is saved. The indexer has no cursor
         * until swapCursor.
         */
        private void loadSectionsConfig()
        {
            String sectionsAlphabet = FilesUtils.getStringFromPreferences("sections_alphabet", "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            sectionPositions = null;
            positionSections = null;
            organizationNames = (HashMap) FilesUtils.loadOrganizationsMapFromFile();
            alphabetIndexer = new AlphabetIndexer(null, getSortColumnIndex(), sectionsAlphabet);
        }

        /**
         * Caches the row's views in a ViewHolder. The selection badge layers an oval in the
         * primary color under a check icon.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View contactView = inflater.inflate(R.layout.contacts_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView) contactView.findViewById(R.id.contact_title_text_view);
            holder.subtitleView = (TextView) contactView.findViewById(R.id.contact_subtitle_text_view);
            holder.avatarView = (ContactAvatar) contactView.findViewById(R.id.avatar_view);
            holder.callImageView = (ImageView) contactView.findViewById(R.id.call_image_view);
            holder.selectedImageView = contactView.findViewById(R.id.is_selected_image_view);

            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            Paint paint = drawable.getPaint();
            paint.setColor(SettingsLogic.getPrimaryColor());
            Drawable[] drawables = {
                    drawable,
                    context.getDrawable(R.drawable.ic_baseline_check_24)
            };

            LayerDrawable layer = new LayerDrawable(drawables);
            holder.selectedImageView.setImageDrawable(layer);

            View divider = contactView.findViewById(R.id.divider);
            divider.setBackgroundResource(ThemeUtils.getDividerColor());
            contactView.setTag(holder);

            return contactView;
        }

        /**
         * The subtitle depends on the mode: a rank, the days since last contact, or the
         * organization text.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ViewHolder holder = (ViewHolder) view.getTag();

            String displayName = cursor.getString(2);
            long contactId = cursor.getLong(0);
            holder.titleView.setText(displayName);


            if (filterType == MODE_MOST_CONTACTED)
            {
                String rank = context.getString(R.string.Ranked_s);
                // Ranks count from 1: cursor position 0 shows rank "1".
                rank = String.format(rank, String.valueOf(cursor.getPosition() + 1));
                holder.subtitleView.setText(rank);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else if (filterType == MODE_UNUSED_CONTACTS)
            {
                String contactedDaysAgo;
                long lastContacted = cursor.getLong(6);

                // A last-contacted value of 0 is shown as never contacted from this phone.
                if (lastContacted == 0)
                {
                    contactedDaysAgo = context.getString(R.string.Never_contacted_from_this_phone);
                } else
                {
                    contactedDaysAgo = context.getString(R.string.Contacted_s_days_ago);
                    long differenceMillis = System.currentTimeMillis() - lastContacted;
                    // The conversion truncates: 3 days and 5 hours, which is 277,200,000 ms, gives
                    // 3.
                    long days = TimeUnit.DAYS.convert(differenceMillis, TimeUnit.MILLISECONDS);
                    contactedDaysAgo = String.format(contactedDaysAgo, String.valueOf(days));
                }

                holder.subtitleView.setText(contactedDaysAgo);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else
            {
                // The subtitle is set to GONE when there is no organization, because rows are
                // recycled and could still show a previous contact's text.
                if (organizationNames != null && organizationNames.containsKey(contactId))
                {
                    String organizationName = (String) organizationNames.get(contactId);
                    holder.subtitleView.setText(organizationName);
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else
                {
                    holder.subtitleView.setVisibility(View.GONE);
                }
            }

            holder.avatarView.showContactAvatar(displayName, contactId, false);
            updateItemBackground(view, holder, contactId);
        }

        /**
         * Colors and backgrounds are reset on every bind because rows are recycled. In action
         * mode, checked contacts get the selected background and the check badge.
         */
        private void updateItemBackground(View view, ViewHolder holder, long contactId)
        {
            holder.titleView.setTextColor(titleColor);
            holder.subtitleView.setTextColor(subtitleColor);
            holder.callImageView.setBackgroundResource(clickableTransparentBackground);

            if (!isActionModeActive()) // normal mode
            {
                view.setBackgroundResource(clickableBackground);

                holder.selectedImageView.setVisibility(View.GONE);
            } else // action mode
            {
                if (ContactsLogic.getInstance().isContactChecked(contactId)) // selected
                {
                    view.setBackgroundResource(editSelectedBackground);
                    holder.subtitleView.setTextColor(editSubtitleSelectedColor);

                    holder.selectedImageView.setVisibility(View.VISIBLE);
                } else // unselected (edit mode background)
                {
                    view.setBackgroundResource(editBackground);
                    holder.subtitleView.setTextColor(editSubtitleColor);

                    holder.selectedImageView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Rebuilds the indexer on the current cursor with the new alphabet and redraws the rows.
         */
        public void setSectionsData(String sectionsAlphabet, HashMap sectionPositions, HashMap positionSections)
        {
            this.sectionPositions = sectionPositions;
            this.positionSections = positionSections;
            alphabetIndexer = new AlphabetIndexer(getCursor(), getSortColumnIndex(), sectionsAlphabet);
            notifyDataSetChanged();
        }

        public void setOrganizationNames(HashMap organizationNames)
        {
            this.organizationNames = organizationNames;
            notifyDataSetChanged();
        }

        /**
         * Returns 0 while no cursor is set.
         */
        @Override
        public int getCount()
        {
            if (getCursor() == null)
            {
                return 0;
            }
            return super.getCount();
        }


        /**
         * Uses the precomputed map first, then the indexer, then 0 when there is no cursor or a
         * lookup throws. With the map {0→0, 1→2}, section 1 returns position 2.
         */
        @Override
        public int getPositionForSection(int section)
        {
            try
            {
                if (sectionPositions != null && sectionPositions.containsKey(section))
                {
                    return (int) sectionPositions.get(section);
                } else
                {
                    if (getCursor() != null)
                    {
                        return alphabetIndexer.getPositionForSection(section);
                    } else
                    {
                        return 0;
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * The same lookup order in the other direction: with {0→0, 1→0, 2→1}, position 1 returns
         * section 0.
         */
        @Override
        public int getSectionForPosition(int position)
        {
            try
            {
                if (positionSections != null && positionSections.containsKey(position))
                {
                    return (int) positionSections.get(position);
                } else
                {
                    if (getCursor() != null)
                    {
                        return alphabetIndexer.getSectionForPosition(position);
                    } else
                    {
                        return 0;
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public Object[] getSections()
        {
            return alphabetIndexer.getSections();
        }

        /**
         * The indexer is pointed at the new cursor before the swap, so both read the same data.
         */
        @Override
        public Cursor swapCursor(Cursor newCursor)
        {
            alphabetIndexer.setCursor(newCursor);
            return super.swapCursor(newCursor);
        }

        // Cursor column read by the alphabet indexer
        private int getSortColumnIndex()
        {
            // The indexers built in loadSectionsConfig and in setSectionsData both read this
            // column.
            return 3;
        }

        private class ViewHolder
        {
            TextView titleView;
            TextView subtitleView;
            ContactAvatar avatarView;
            ImageView selectedImageView;
            ImageView callImageView;
        }
    }

    /**
     * Every text change runs a synchronous local search. Submitting only hides the keyboard,
     * because the results already match the text.
     */
    private final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextChange(String newText)
        {
            ContactsListFragment.this.searchQuery = newText;
            return ContactsListFragment.this.searchLocalFts();
        }

        @Override
        public boolean onQueryTextSubmit(String query)
        {
            ContactsListFragment.this.searchQuery = query;
            hideKeyboard();
            return true;
        }
    };

    /**
     * Queries the repository with searchQuery and feeds the list into the same result callback as
     * other searches. It always returns true, which marks the query change as handled.
     */
    private boolean searchLocalFts()
    {
        List<FtsContact> result = ContactsListFragment.this.ftsRepository.getFtsContactsList(searchQuery);
        onAlgoliaSearchResult((ArrayList) result);
        return true;
    }

    /**
     * Implemented by the host activity in the dialer app, which setupListViews hands to the banner
     * adapter.
     */
    public interface InvalidateRedDot {
        void invalidate();
    }
}
