/*
 * Shows the user's groups in a RecyclerView with a pull-to-refresh list and an empty-state panel,
 * and works in two modes taken from the fragment arguments: 1 for browsing groups and 2 for
 * picking a group to receive a list of contacts. refreshGroups rebuilds the shared groups list
 * from GroupsLogic, and GroupsAdapter and both view holders read rows from that same list by
 * adapter position. getGroupsFromServer downloads groups in an AsyncTask and calls refreshGroups
 * on the main thread each time the download reports progress. Group screens are opened in
 * GroupsActivity, and EventBus login events start a new download.
 */
package com.milavio.ui.fragments.groups;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.github.aakira.expandablelayout.Utils;
import com.milavio.R;
import com.milavio.comparator.GroupsModificationComparator;
import com.milavio.data.SimplerError;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.events.LoginEvent;
import com.milavio.logic.DownloadLogic;
import com.milavio.logic.GroupsLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UploadLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.GroupsActivity;
import com.milavio.ui.activities.LoginActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyGroupsFragment extends BaseFragment
{
    /**
     * Screen mode: 1 means view mode (the default) and 2 means add-to-group mode; set once in
     * onCreate and read by the click handlers and by the layout setup.
     */
    private int mode;
    private GroupsAdapter adapter;
    /**
     * Rows shown by the adapter, each a GroupMetaData; in view mode the last entry is a
     * placeholder with id "-1" that renders as the create-group row.
     */
    private ArrayList groups;
    /**
     * Contacts passed in the arguments under "arg_contacts_to_add"; stays null unless that
     * argument is an ArrayList, and addContactsToGroup does nothing while it is null.
     */
    private ArrayList contactsToAdd;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set while a server download runs so that getGroupsFromServer ignores further calls until
     * onPostExecute clears it.
     */
    private boolean loading;
    private RelativeLayout emptyLayout;

    private void setupSwipeRefresh(View view)
    {
        swipeRefreshLayout =  view.findViewById(R.id.swipe_refresh_layout);
        // The refresh spinner uses the primary color from the user's settings.
        swipeRefreshLayout.setColorSchemeColors(SettingsLogic.getPrimaryColor());

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                getGroupsFromServer();
            }
        });

        // In add-to-group mode the list is only a picker, so pull-to-refresh is turned off.
        if (mode == 2)
        {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    private void openGroupActivity(GroupMetaData groupMetaData, int mode)
    {
        Intent intent = new Intent(getActivity(), GroupsActivity.class);
        intent.putExtra("arg_first_fragment", 5);
        intent.putExtra("arg_group", groupMetaData);
        intent.putExtra("arg_mode", mode);
        // The launch goes through the activity rather than the fragment, so the result for request
        // code 530 is delivered to the hosting activity.
        getActivity().startActivityForResult(intent, 530);
        getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
    }

    private void refreshGroups()
    {
        // Replaces the list reference with whatever GroupsLogic returns, so positions held by
        // older callbacks can refer to different rows after this call.
        groups = GroupsLogic.getInstance().getGroupsList();

        // The emptiness check runs before the placeholder is added, so in view mode a list with no
        // real groups still shows the empty panel rather than a lone create-group row.
        if (groups.isEmpty())
        {
            showEmptyState();
        }
        else
        {
            showGroupList();
        }

        // Sorting comes before the placeholder is appended, which keeps the create-group row at
        // the end of the list instead of being sorted in with the groups.
        Collections.sort(groups, new GroupsModificationComparator());

        if (isViewMode())
        {
            // Placeholder item rendered as the "create group" row
            GroupMetaData groupMetaData = new GroupMetaData("-1");
            groupMetaData.setGroupAdmin(1);
            // The adapter recognizes this row only by the id "-1" in getItemViewType.
            groups.add(groupMetaData);
        }

        // The adapter is still null on the first call from onViewCreated, which runs before the
        // adapter is built; the RecyclerView then picks up the list when the adapter is attached.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private void showEmptyState()
    {
        // Builds the empty panel on demand, because this can be reached from getGroupsFromServer
        // before onViewCreated has finished setup; with no view yet it returns without changing
        // anything.
        if (emptyLayout == null)
        {
            View view = getView();

            if (view == null)
            {
                return;
            }

            setupEmptyLayout(view);
        }

        // The same lazy setup for the refresh layout, since both views are changed below and
        // either could still be null.
        if (swipeRefreshLayout == null)
        {
            View view = getView();

            if (view == null)
            {
                return;
            }

            setupSwipeRefresh(view);
        }

        emptyLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setVisibility(View.GONE);
    }

    /**
     * Relies on setupEmptyLayout and setupSwipeRefresh having run, as both fields are used without
     * a null check.
     */
    private void showGroupList()
    {
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Can be called from a background thread through the download listener, so the spinner is
     * stopped by posting to the UI thread.
     */
    private void stopRefreshingOnUiThread()
    {
        if (swipeRefreshLayout != null && getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The fragment may have been detached between posting and running, so the view
                    // is touched only while it is still added.
                    if (isAdded())
                    {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    private boolean isAddToGroupMode()
    {
        return mode == 2;
    }

    private boolean isViewMode()
    {
        return mode == 1;
    }

    private void setupEmptyLayout(View view)
    {
        emptyLayout = view.findViewById(R.id.empty_layout);

        Button createGroupButton = view.findViewById(R.id.create_group_button);
        TextView textView = view.findViewById(R.id.empty_group_title);

        createGroupButton.setTextColor(SettingsLogic.getPrimaryColor());
        textView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));

        createGroupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onAddNewGroupClick();
            }
        });

        // The sign-in prompt is hidden for social users, who can already load groups; other users
        // are sent to LoginActivity with a title, subtitle and source tag.
        LinearLayout signInLayout = view.findViewById(R.id.sign_in_layout);
        UserManager userManager = UserManager.Companion.getInstance();
        signInLayout.setVisibility(userManager.isSocialUser() ? View.GONE : View.VISIBLE);
        signInLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("screen_title", getString(R.string.Login));
                intent.putExtra("screen_subtitle", getString(R.string.Please_login_to_view_your_groups));
                intent.putExtra("came_from", "view_groups");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
            }
        });
    }

    /**
     * Adds the stored contacts to the chosen group locally, uploads the changed group, and on
     * success returns the group to the calling activity and closes the screen.
     */
    public void addContactsToGroup(final GroupMetaData group)
    {
        if (contactsToAdd == null)
        {
            return;
        }

        new AsyncTask<Void, Void, SimplerError>()
        {
            @Override
            protected SimplerError doInBackground(Void... params)
            {
                // The local change runs first so that updateGroupInServer uploads the group with
                // the new contacts already in it.
                GroupsLogic.getInstance().addContactsToGroup(getActivity(), group, contactsToAdd);
                return UploadLogic.getInstance().updateGroupInServer(getActivity(), group);
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected void onPostExecute(SimplerError error)
            {
                super.onPostExecute(error);
                // The progress dialog is dismissed before the isAdded check, so it does not stay
                // on screen if the fragment was detached during the upload.
                dismissProgressDialog();

                if (!isAdded())
                {
                    return;
                }

                // On failure the screen stays open, so the user can pick the group again after
                // reading the message.
                if (error != null)
                {
                    Context context = getContext();
                    Toast.makeText(context, error.getUserMessage(context), Toast.LENGTH_LONG).show();
                    return;
                }

                Intent extras = new Intent();
                extras.putExtra("arg_saved_group", group);
                // Result code 622 and the "arg_saved_group" extra hand the updated group back to
                // whichever activity started this picker.
                getActivity().setResult(622, extras);
                getActivity().onBackPressed();
            }
        }.execute();
    }

    /**
     * Builds a 300 ms rotation animation for the expand arrow; the adapter uses it with 0 to 180
     * degrees to open a row and 180 to 0 to close it.
     */
    public ObjectAnimator createRotateAnimator(final View target, final float from, final float to)
    {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(300);
        animator.setInterpolator(Utils.createInterpolator(8));

        return animator;
    }

    /**
     * Downloads groups in the background; each progress report from DownloadLogic redraws the
     * list, and when the task ends the list is redrawn once more and the spinner is stopped.
     */
    public void getGroupsFromServer()
    {
        // Quits when the fragment has no context or a download is already running, which also
        // ignores extra pulls while loading is true.
        if (getContext() == null || loading)
        {
            return;
        }

        UserManager userManager = UserManager.Companion.getInstance();

        // Only social users have groups on the server, so everyone else gets the empty panel with
        // its sign-in prompt and no request is made.
        if (!userManager.isSocialUser())
        {
            showEmptyState();
            return;
        }

        loading = true;

        new AsyncTask<Void, Void, SimplerError>()
        {
            @Override
            protected SimplerError doInBackground(Void... params)
            {
                OnGroupsUpdateListener listener = new OnGroupsUpdateListener()
                {
                    @Override
                    public void onNotifyUiChange()
                    {
                        // publishProgress hands the update to AsyncTask, which runs
                        // onProgressUpdate on the main thread, where refreshGroups can safely
                        // touch the adapter.
                        publishProgress();
                    }

                    @Override
                    public void onReleasePullToRefresh()
                    {
                        stopRefreshingOnUiThread();
                    }
                };

                return DownloadLogic.getInstance().getGroupsFromServer(getContext(), listener);
            }

            @Override
            protected void onProgressUpdate(Void... values)
            {
                super.onProgressUpdate(values);
                refreshGroups();
            }

            @Override
            protected void onPostExecute(SimplerError error)
            {
                super.onPostExecute(error);
                // Cleared before the isAdded check so that a detached fragment does not keep
                // blocking later downloads.
                loading = false;

                if (!isAdded())
                {
                    return;
                }

                if (error != null)
                {
                    // Error code 1005 signs the user out; refreshGroups still runs below, so the
                    // list shows whatever GroupsLogic holds afterwards.
                    if (error.getErrorCode() == 1005)
                    {
                        UserManager.Companion.getInstance().signOut();
                    }

                    // The message is shown only while the spinner is active, which means a pull by
                    // the user, so background refreshes fail without a toast.
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                    {
                        Toast.makeText(getContext(), error.getUserMessage(getContext()), Toast.LENGTH_LONG).show();
                    }
                }

                refreshGroups();
                stopRefreshingOnUiThread();
            }
        }.execute();
    }

    /**
     * Opens GroupsActivity to create a group, sliding up, with request code 530 so the hosting
     * activity receives the result.
     */
    public void onAddNewGroupClick()
    {
        Intent intent = new Intent(getActivity(), GroupsActivity.class);
        intent.putExtra("arg_first_fragment", 2);
        getActivity().startActivityForResult(intent, 530);
        getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loading = false;
        mode = 1;

        if (getArguments() != null)
        {
            // Missing arguments or a missing key leave the mode at 1, view mode.
            mode = getArguments().getInt("arg_mode", 1);

            Object object = getArguments().getSerializable("arg_contacts_to_add");

            if (object instanceof ArrayList)
            {
                contactsToAdd = (ArrayList) object;
            }
        }

        // Only add-to-group mode uses the options menu, for the close button handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(isAddToGroupMode());
        // Registered for the lifetime of the fragment and paired with the unregister in onDestroy;
        // onLoginEvent needs this registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_groups, container, false);
    }

    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Opens the new group's details and puts it at the top of the list; the list panel is shown
     * first because the list may have been empty until now.
     */
    public void onGroupCreated(GroupMetaData newGroup)
    {
        startGroupDetails(newGroup);
        showGroupList();
        // Inserted at index 0 without sorting, so it stays first until the next refreshGroups; in
        // view mode the create-group row stays last.
        groups.add(0, newGroup);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs 500 ms later and removes the row whose id matches deletedGroup. Nothing is removed if
     * the group is no longer in groups when the runnable fires.
     */
    public void onGroupDeleted(final GroupMetaData deletedGroup)
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                int position;

                // If no id matches, the loop finishes with position equal to groups.size(), which
                // the check below treats as not found.
                for (position = 0; position < groups.size(); position++)
                {
                    GroupMetaData groupMetaData = (GroupMetaData) groups.get(position);

                    if (deletedGroup.getGroupId().equals(groupMetaData.getGroupId()))
                    {
                        break;
                    }
                }

                if (position >= groups.size())
                {
                    return;
                }

                groups.remove(position);
                // notifyItemRemoved animates just that row instead of redrawing the whole list.
                adapter.notifyItemRemoved(position);
            }
        }, 500);
    }

    /**
     * Clears the cached group map in GroupsLogic before rebuilding, so the edited group is read
     * again instead of taken from the cache.
     */
    public void onGroupModified()
    {
        GroupsLogic.getInstance().clearGroupsMap();
        refreshGroups();
    }

    /**
     * Delivered on the main thread, so the download can start its AsyncTask and update views right
     * away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event)
    {
        getGroupsFromServer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home button shown in add-to-group mode acts as a close button and leaves through
            // the activity's back handling.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // In add-to-group mode the action bar is set up as a picker, with its own title and an X
        // as the up icon.
        if (isAddToGroupMode() && actionBar != null)
        {
            actionBar.setTitle(R.string.Add_To_Group);
            actionBar.setSubtitle(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        // Both layouts must be set up before refreshGroups, because showGroupList uses them
        // without null checks.
        setupEmptyLayout(view);
        setupSwipeRefresh(view);
        refreshGroups();
        adapter = new GroupsAdapter();
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // The local list is shown first and then refreshed from the server; for users who are not
        // social this shows the empty panel instead.
        getGroupsFromServer();
    }

    @Override
    protected void setThemeValues(View view)
    {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    /**
     * Opens the group details screen, sliding in from the right, with request code 530.
     */
    public void startGroupDetails(GroupMetaData groupMetaData)
    {
        Intent intent = new Intent(getActivity(), GroupsActivity.class);
        intent.putExtra("arg_first_fragment", 3);
        intent.putExtra("arg_group", groupMetaData);
        getActivity().startActivityForResult(intent, 530);
        getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
    }

    /**
     * Holder for the placeholder row at the end of the list in view mode; tapping it starts group
     * creation just like the empty panel's button.
     */
    private class CreateGroupViewHolder extends RecyclerView.ViewHolder
    {
        TextView textView;
        ImageView imageView;

        public CreateGroupViewHolder(View view)
        {
            super(view);
            textView = view.findViewById(R.id.text_view);
            textView.setTextColor(SettingsLogic.getPrimaryColor());
            imageView = view.findViewById(R.id.image_view);
            imageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onAddNewGroupClick();
                }
            });

            view.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
        }
    }

    /**
     * Holder for a real group row; each click handler looks up the row's group by the current
     * adapter position, so it stays correct after rows are added or removed.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameView;
        TextView infoView;
        TextView descriptionView;
        ContactAvatar avatarView;
        ImageView expandImage;
        ExpandableRelativeLayout expandableLayout;

        public GroupViewHolder(View view)
        {
            super(view);
            nameView = view.findViewById(R.id.group_name_text_view);
            infoView = view.findViewById(R.id.group_info_text_view);
            descriptionView = view.findViewById(R.id.group_description_text_view);
            avatarView = view.findViewById(R.id.avatar_view);
            expandImage = view.findViewById(R.id.expand_image);
            expandableLayout = view.findViewById(R.id.expandableLayout);

            nameView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
            infoView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
            descriptionView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));

            view.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = getAdapterPosition();

                    // NO_POSITION happens while the row is being removed or rebound; the click is
                    // ignored then.
                    if (position == RecyclerView.NO_POSITION)
                    {
                        return;
                    }

                    GroupMetaData groupMetaData = (GroupMetaData) groups.get(position);

                    // In view mode the tap opens details and counts as a user action for
                    // RateLogic; in add-to-group mode it adds the stored contacts to the tapped
                    // group.
                    if (isViewMode())
                    {
                        startGroupDetails(groupMetaData);
                        RateLogic.getInstance().increaseUserActions();
                    }
                    else if (isAddToGroupMode())
                    {
                        addContactsToGroup(groupMetaData);
                    }
                }
            });

            expandImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    expandableLayout.toggle();
                }
            });

            // The expand arrow shows only in view mode; INVISIBLE rather than GONE keeps the row
            // layout the same in both modes.
            expandImage.setVisibility(mode == 1 ? View.VISIBLE : View.INVISIBLE);

            final ViewGroup quickActionsView = view.findViewById(R.id.quick_actions_view);
            // The two arrays are parallel, one entry per quick action (edit, text, email), and the
            // loop below reads all three pairs by index.
            final int[] imageIds = {R.id.edit_image_view, R.id.text_image_view, R.id.email_image_view};
            final int[] textIds = {R.id.edit_text_view, R.id.text_text_view, R.id.email_text_view};
            int imageColor = getResources().getColor(ThemeUtils.getSubtitleColor());
            int textColor = getResources().getColor(ThemeUtils.getSubtitleColor());

            for (int i = 0; i < 3; i++)
            {
                ImageView imageView = quickActionsView.findViewById(imageIds[i]);
                TextView textView = quickActionsView.findViewById(textIds[i]);

                imageView.setColorFilter(imageColor);
                textView.setTextColor(textColor);
            }

            quickActionsView.findViewById(R.id.edit_layout).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION)
                    {
                        return;
                    }

                    GroupMetaData group = (GroupMetaData) groups.get(position);
                    Intent intent = new Intent(getActivity(), GroupsActivity.class);
                    intent.putExtra("arg_first_fragment", 2);
                    intent.putExtra("arg_mode", 3);
                    intent.putExtra("arg_group", group);
                    // Edit uses request code 531 instead of 530, so the activity can tell edits
                    // from the other screens launched here.
                    getActivity().startActivityForResult(intent, 531);
                    getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
                    AnalyticsUtils.groupActionClick(getContext(), "edit", "list quick actions");
                }
            });

            quickActionsView.findViewById(R.id.text_layout).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION)
                    {
                        return;
                    }

                    GroupMetaData group = (GroupMetaData) groups.get(position);
                    // Text and email both open GroupsActivity through openGroupActivity and differ
                    // only in the mode extra, 201 or 202.
                    openGroupActivity(group, 201);
                    AnalyticsUtils.groupActionClick(getContext(), "text", "list quick actions");
                }
            });

            quickActionsView.findViewById(R.id.email_layout).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION)
                    {
                        return;
                    }

                    GroupMetaData group = (GroupMetaData) groups.get(position);
                    openGroupActivity(group, 202);
                    AnalyticsUtils.groupActionClick(getContext(), "email", "list quick actions");
                }
            });
        }
    }

    /**
     * Builds rows from the fragment's groups list, with two row types: the placeholder becomes a
     * create-group row and every other entry becomes a group row.
     */
    private class GroupsAdapter extends RecyclerView.Adapter
    {
        private final int VIEW_TYPE_GROUP = 0;
        private final int VIEW_TYPE_CREATE_GROUP = 1;
        private final LayoutInflater inflater;
        /**
         * Whether each group row is expanded, keyed by group id, so the state survives scrolling
         * when row views are reused; ids with no entry count as collapsed.
         */
        private HashMap expandedStates;

        public GroupsAdapter()
        {
            inflater = LayoutInflater.from(getActivity());
            expandedStates = new HashMap();
        }

        private void bindContactsCount(GroupViewHolder holder, GroupMetaData group)
        {
            String contactCount = group.getNumOfContacts();
            // The count is a string and only "1" picks the singular text: "1" gives
            // R.string.s_contact, while "0" or "5" give R.string.S_contacts, each formatted with
            // the count.
            int stringRes = "1".equals(contactCount) ? R.string.s_contact : R.string.S_contacts;
            String countText = String.format(getString(stringRes), contactCount);
            holder.infoView.setText(countText);
        }

        @Override
        public int getItemCount()
        {
            // Returns 0 while groups is still null, so the RecyclerView can ask for a count safely
            // before the list is loaded.
            return groups != null ? groups.size() : 0;
        }

        @Override
        public int getItemViewType(int position)
        {
            GroupMetaData group = (GroupMetaData) groups.get(position);
            return "-1".equals(group.getGroupId()) ? VIEW_TYPE_CREATE_GROUP : VIEW_TYPE_GROUP;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The create-group row has nothing to bind, as its holder sets itself up in the
            // constructor.
            if (getItemViewType(position) != VIEW_TYPE_GROUP)
            {
                return;
            }

            final GroupViewHolder viewHolder = (GroupViewHolder) holder;
            GroupMetaData groupItem = (GroupMetaData) groups.get(position);
            String name = groupItem.getGroupName();
            viewHolder.nameView.setText(name);

            String description = groupItem.getGroupDescription();
            final String key = groupItem.getGroupId();

            // With no description of its own, the row shows the contacts text from GroupsLogic for
            // this group id.
            if (description == null || description.isEmpty())
            {
                description = GroupsLogic.getInstance().getGroupContactsString(key);
            }

            // Local status 3 shows the normal description, hidden when empty; any other status
            // replaces it with "Updating..." in the primary color.
            if (3 == groupItem.getGroupLocalStatus())
            {
                if (description == null || description.isEmpty())
                {
                    viewHolder.descriptionView.setVisibility(View.GONE);
                }
                else
                {
                    // The color is set again on each bind because a reused holder may still carry
                    // the primary color from an "Updating" row.
                    viewHolder.descriptionView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
                    viewHolder.descriptionView.setVisibility(View.VISIBLE);
                    viewHolder.descriptionView.setText(description);
                }
            }
            else
            {
                viewHolder.descriptionView.setTextColor(SettingsLogic.getPrimaryColor());
                viewHolder.descriptionView.setVisibility(View.VISIBLE);
                String updatingText = String.format("%s...", getString(R.string.Updating));
                viewHolder.descriptionView.setText(updatingText);
            }

            bindContactsCount(viewHolder, groupItem);

            long id = 0;
            name = groupItem.getGroupName();

            try
            {
                // A group id that is not a number leaves id at 0; for example, "42" gives 42 and
                // "abc" gives 0 after the stack trace is printed.
                id = Long.parseLong(key);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            viewHolder.avatarView.showContactAvatar(name, id, false);

            String initials = StringsUtils.getNameInitials(name);

            // When initials can be made from the name they are set explicitly, in place of
            // whatever showContactAvatar chose.
            if (!initials.isEmpty())
            {
                viewHolder.avatarView.setInitialsManually(initials);
            }

            boolean isExpanded = false;

            if (expandedStates.containsKey(key))
            {
                isExpanded = (boolean) expandedStates.get(key);
            }

            expandedStates.get(key);
            // Expanded state and arrow angle are restored from expandedStates on every bind, since
            // a reused holder may still show another group's state.
            viewHolder.expandableLayout.setExpanded(isExpanded);
            viewHolder.expandImage.setRotation(isExpanded ? 180 : 0);

            // The listener is replaced on each bind so that it writes to the key of the group now
            // shown in this holder, not an earlier one.
            viewHolder.expandableLayout.setListener(new ExpandableLayoutListenerAdapter()
            {
                @Override
                public void onPreOpen()
                {
                    createRotateAnimator(viewHolder.expandImage, 0f, 180f).start();
                    expandedStates.put(key, true);
                }

                @Override
                public void onPreClose()
                {
                    createRotateAnimator(viewHolder.expandImage, 180f, 0f).start();
                    expandedStates.put(key, false);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Picks the layout from the view type that getItemViewType worked out from the "-1"
            // placeholder id.
            if (viewType == VIEW_TYPE_CREATE_GROUP)
            {
                View view = inflater.inflate(R.layout.groups_recycle_create_group_view_item, parent, false);
                return new CreateGroupViewHolder(view);
            }
            else
            {
                View view = inflater.inflate(R.layout.groups_recycle_view_item, parent, false);
                return new GroupViewHolder(view);
            }
        }
    }

    /**
     * Callback interface that is used to update UI while the groups data arrives from the server
     */
    public interface OnGroupsUpdateListener
    {
        /**
         * Called when more groups are available to display
         */
        void onNotifyUiChange();

        /**
         * Called when the pull-to-refresh indicator can be released
         */
        void onReleasePullToRefresh();
    }
}
