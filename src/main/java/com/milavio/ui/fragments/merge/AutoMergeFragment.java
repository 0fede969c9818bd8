/*
 * Shows the duplicate-contact results as one flat RecyclerView list of category header rows
 * (groups) and, under each expanded header, its entry rows (items). The user can tick entries,
 * ignore one with undo, and start a merge. All selection, ignore and per-group item state lives in
 * the MergeLogic singleton, so this fragment and the details screen work on the same data. On
 * create, the list is built from results MergeLogic already holds, or a background scan runs first
 * and then builds the list and wires the views. Pressing merge first checks permissions, then a
 * forced-login setting, then the free-merge allowance, and then asks for confirmation before
 * switching to MergeProcessFragment.
 */
package com.milavio.ui.fragments.merge;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.MergeEntity;
import com.milavio.data.contact.Contact;
import com.milavio.data.merge.MergeGroup;
import com.milavio.data.merge.MergeItem;
import com.milavio.data.merge.MergeListItem;
import com.milavio.events.ShowLoveDialogEvent;
import com.milavio.logic.ConfigurationLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class AutoMergeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request code for the login screen. onActivityResult only goes back into the merge flow for
     * this code with RESULT_OK.
     */
    public static final int LOGIN_FOR_AUTO_MERGE_REQ_CODE = 207;

    private Button mergeButton;
    private ContactsAdapter adapter;

    /**
     * Adapter data, indexed by adapter position. buildItemList adds only group headers. A group's
     * item rows appear directly after its header only while the group is expanded.
     */
    private ArrayList<MergeListItem> listItems;
    /**
     * Raw map from a boxed long group id to its MergeGroup, filled by createGroup. Both puts and
     * gets pass a primitive long, so the keys are Long. An int key would box to Integer and would
     * never match.
     */
    private HashMap itemsByGroupId;

    /**
     * Undo buffer for the most recent ignore. It holds either the item alone, or the item followed
     * by its group when the group became empty. It is replaced on every ignore, so undo can only
     * bring back the latest one.
     */
    private ArrayList<MergeListItem> ignoredItems;

    private Snackbar permissionSnackbar;

    private MergeLogic mergeLogic;

    /**
     * Precondition: the position must hold a MergeItem, or the cast fails. hideIgnoredItem has to
     * run before showUndoSnackbar, because the snackbar's undo action restores from the
     * ignoredItems buffer that hideIgnoredItem fills.
     */
    private void ignoreEntityAt(int position) {
        MergeItem mergeItem = (MergeItem) listItems.get(position);
        MergeEntity entity = mergeItem.getEntity();
        mergeLogic.addToIgnoreMap(entity.getContacts());
        hideIgnoredItem(position);
        showUndoSnackbar();
        mergeLogic.setDuplicateFound(false);
    }

    /**
     * The button id checked in onClick is R.id.button. The state update here makes the label count
     * the items in the Duplicate Contacts group, which addEntitiesToGroup ticks in advance.
     */
    private void setupMergeButton(View view) {
        mergeButton = (Button) view.findViewById(R.id.button);
        mergeButton.setOnClickListener(this);
        updateMergeButtonState();
    }

    private void setupViews(View rootView) {
        setupRecyclerView(rootView);
        setupMergeButton(rootView);
    }

    /**
     * The adapter was already created in onCreate. This method also runs again after the
     * background scan, which just attaches the same adapter once more.
     */
    private void setupRecyclerView(View rootView) {
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Removes the group's valid items from listItems by equality and reports the range that starts
     * just below the header. This assumes the visible children are exactly those items and sit
     * contiguously after the header. When the group has no items, nothing changes here. The caller
     * still flips the expanded flag either way.
     */
    private void collapseGroup(int position, ImageView imageView) {
        MergeListItem listItem = (MergeGroup) listItems.get(position);

        if (!mergeLogic.getMergeItemsFromMap(listItem.getId()).isEmpty()) {
            ArrayList<MergeItem> validItems = mergeLogic.getValidItems(listItem.getId());
            listItems.removeAll(validItems);
            adapter.notifyItemRangeRemoved(position + 1, validItems.size());

            // Turns the arrow back from 180 to 0 degrees over the platform's short animation time.
            ObjectAnimator rotate = ObjectAnimator.ofFloat(imageView, "rotation", 180f, 0f);
            rotate.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            rotate.start();
        }
    }

    /**
     * Mirror of collapseGroup. The group's valid items are inserted right after the header. For a
     * header at 3 with 4 items, rows 4 to 7 are inserted.
     */
    private void expandGroup(int position, ImageView imageView) {
        MergeListItem listItem = (MergeGroup) listItems.get(position);

        if (!mergeLogic.getMergeItemsFromMap(listItem.getId()).isEmpty()) {
            ArrayList<MergeItem> validItems = mergeLogic.getValidItems(listItem.getId());
            listItems.addAll(position + 1, validItems);
            adapter.notifyItemRangeInserted(position + 1, validItems.size());

            ObjectAnimator rotate = ObjectAnimator.ofFloat(imageView, "rotation", 0f, 180f);
            rotate.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            rotate.start();
        }
    }

    /**
     * Flags the item as ignored and takes it out of the list. If the item was ticked, it is
     * unticked so the merge button count drops.
     */
    private void hideIgnoredItem(int position) {
        ignoredItems = new ArrayList<MergeListItem>();

        MergeItem ignoredItem = (MergeItem) listItems.get(position);
        ignoredItem.setIgnored(true);
        long mergeItemId = ignoredItem.getId();

        if (mergeLogic.getCheckedValue(mergeItemId)) {
            mergeLogic.setCheckedValue(mergeItemId, false);
            updateMergeButtonState();
        }

        ignoredItems.add(ignoredItem);

        listItems.remove(ignoredItem);
        long groupId = ignoredItem.getGroupId();
        MergeGroup ignoredItemGroup = (MergeGroup) this.itemsByGroupId.get(groupId);
        // Checked after the item has been flagged and removed. If the group is now empty, its
        // header is removed too. The two-row range starting at position - 1 assumes the header sat
        // directly above the item, for example header 3 and item 4 together. Otherwise only the
        // header counter is refreshed and the single row is removed.
        if (mergeLogic.isGroupEmpty(ignoredItemGroup.getId())) {
            // group is empty. remove it as well.
            ignoredItems.add(ignoredItemGroup);
            listItems.remove(ignoredItemGroup);
            adapter.notifyItemRangeRemoved(position - 1, 2);
        } else {
            notifyGroupChanged(groupId);
            adapter.notifyItemRemoved(position);
        }
    }

    /**
     * Runs on every resume, so the title and subtitle come back after returning from another
     * fragment.
     */
    private void updateActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.Automatic_Merge));
            actionBar.setSubtitle(getString(R.string.Select_contacts_to_merge));
        }
    }

    /**
     * Example: with 3 checked items, the label reads the localized verb followed by "(3)", and the
     * button is enabled and styled in the primary color. With 0 checked, it shows "(0)" and is
     * disabled.
     */
    private void updateMergeButtonState() {

        int checkedCount = mergeLogic.getTotalCheckedCount();
        String merger = getString(R.string.Merge_verb);
        String countText = String.format("%s (%s)", merger, checkedCount);
        mergeButton.setText(countText);

        boolean isEnabled = checkedCount > 0;
        mergeButton.setEnabled(isEnabled);

        int color = SettingsLogic.getPrimaryColor();
        if (isEnabled) {
            UiUtils.styleEnabledButton(mergeButton, color);
        } else {
            UiUtils.styleDisabledButton(mergeButton, color);
        }
    }

    /**
     * Uses the singular message for exactly one selection, and otherwise formats the plural
     * message with the count.
     */
    private void showMergeConfirmDialog() {
        int totalSelectedDuplicates = mergeLogic.getTotalCheckedCount();
        String message = (totalSelectedDuplicates == 1) ? getString(R.string.Merge_1_selected_duplicate) : String.format(getString(R.string.Merge_s_selected_duplicates), totalSelectedDuplicates);
        String positive = getString(R.string.Merge_verb);
        String negative = getString(R.string.Cancel);

        // Positive runs the merge by swapping in MergeProcessFragment. It may also post a
        // ShowLoveDialogEvent when RateLogic allows one and the checked count, re-read at click
        // time, reaches the remote minimum. For example, with a minimum of 5 and 7 checked, a
        // message mentioning 7 is posted.
        DialogUtils.createTwoButtonsDialog(getActivity(), message, positive, negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ((MergeActivity) getActivity()).replaceFragment(MergeProcessFragment.class, null, true, true);
                        AnalyticsUtils.onToolTriggered(getContext(), "duplicates");

                        RateLogic rateLogic = RateLogic.getInstance();
                        if (rateLogic.canShowLoveDialog()) {
                            int totalSelectedDuplicates = mergeLogic.getTotalCheckedCount();
                            if (totalSelectedDuplicates >= RemoteConfigLogic.getInstance()
                                    .getMinimumContactsMergeForLoveDialog()) {
                                String dialogMessage =
                                        String.format(getString(R.string
                                                .Youve_successfully_merged_s_duplicate_contacts), totalSelectedDuplicates);
                                EventBus.getDefault().post(new ShowLoveDialogEvent(dialogMessage, "merge"));
                            }
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        }).show();
    }

    /**
     * Returns true on the first expanded group header found, and false for a null or header-less
     * list. This drives whether select-all is visible.
     */
    private boolean hasExpandedGroup() {
        boolean hasExpandedGroup = false;

        if (listItems != null) {
            for (MergeListItem item : listItems) {
                if (item.getType() == MergeListItem.TYPE_GROUP) {
                    boolean isExpanded = ((MergeGroup) item).isExpanded();
                    if (isExpanded) {
                        hasExpandedGroup = true;
                        break;
                    }
                }
            }
        }

        return hasExpandedGroup;
    }

    /**
     * The dismiss callback fires on every dismissal, including after undo and on timeout. When no
     * rows are left at that point, the screen goes back. The snackbar attaches to
     * R.id.root_coordinator in the activity layout.
     */
    private void showUndoSnackbar() {

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreIgnoredItems();
            }
        };

        Snackbar.Callback callback = new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);

                if (listItems.isEmpty()) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            }
        };

        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.root_coordinator), getString(R.string.Duplication_ignored), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.Undo), listener)
                .setActionTextColor(getResources().getColor(R.color.snack_bar_undo_text_color));

        snackbar.setCallback(callback);
        snackbar.show();
    }

    /**
     * The extras carry the subtitle and source label for the login screen. The result returns to
     * onActivityResult with the same request code.
     */
    private void startLoginForResult(int requestCode, String loginSubtitle, String camefrom) {
        Intent loginIntent = new Intent(getContext(), LoginBottomSheetActivity.class);
        loginIntent.putExtra("screen_subtitle", loginSubtitle);
        loginIntent.putExtra("extra_came_from", camefrom);
        startActivityForResult(loginIntent, requestCode);
    }

    /**
     * Undo is chosen by buffer size. One entry means the group header is still shown. Two entries
     * mean the header was removed with the item and must come back too. Either way, the entity's
     * contacts leave MergeLogic's ignore map.
     */
    private void restoreIgnoredItems() {

        if (ignoredItems != null && this.ignoredItems.size() == 1) {
            MergeItem ignoredItem = (MergeItem) this.ignoredItems.get(0);
            ignoredItem.setIgnored(false);
            long groupId = ignoredItem.getGroupId();
            MergeGroup itemGroup = (MergeGroup) itemsByGroupId.get(groupId);
            // When the group is collapsed, the item only returns to MergeLogic's data and the
            // header counter is refreshed. No row is inserted.
            if (itemGroup.isExpanded()) {
                int groupListItemPos = 0;
                // Group ids are 0 to 3 and item ids start at 10, so the only id match here is the
                // header. The loop keeps the last match rather than breaking.
                for (int i = 0; i < listItems.size(); i++) {
                    if (((MergeListItem) listItems.get(i)).getId() == itemGroup.getId()) {
                        groupListItemPos = i;
                    }
                }
                // get position in group
                int itemPositionInGroup = mergeLogic.getItemPositionInGroup(ignoredItem);

                // Example: header at 2 and position 1 within the group gives insertion at 2 + 1 +
                // 1 = 4. A result of -1 means MergeLogic did not place the item, and no row is
                // inserted.
                if (itemPositionInGroup != -1) {
                    // +1 since first item is merge group item.
                    int listItemPos = groupListItemPos + 1 + itemPositionInGroup;
                    listItems.add(listItemPos, ignoredItem);
                    adapter.notifyItemInserted(listItemPos);
                }
            }
            notifyGroupChanged(groupId);
            mergeLogic.removeFromIgnoreMap(ignoredItem.getEntity().getContacts());
        } else if (ignoredItems != null && ignoredItems.size() == 2) {
            // The buffer order comes from hideIgnoredItem: the item first, then its group. They
            // are re-added as header followed by item.
            MergeItem ignoredItem = (MergeItem) ignoredItems.get(0);
            MergeGroup itemGroup = (MergeGroup) ignoredItems.get(1);

            ignoredItem.setIgnored(false);

            ArrayList<MergeListItem> relativeItems = new ArrayList<MergeListItem>();
            relativeItems.add(itemGroup);
            relativeItems.add(ignoredItem);

            // find appropriate place, by id
            int listItemInsertionIndex = -1;
            long targetGroupId = itemGroup.getId();
            // Only group headers are compared, so the pair lands before another header and never
            // among a group's children. This keeps groups in id order 0 to 3. For example,
            // restoring group 2 while groups 0 and 3 are shown inserts it at group 3's index.
            for (int i = 0; i < listItems.size(); i++) {
                MergeListItem listItem = (MergeListItem) listItems.get(i);
                int listItemType = listItem.getType();
                if (listItemType == MergeListItem.TYPE_GROUP) {
                    if (listItem.getId() > targetGroupId) {
                        listItemInsertionIndex = i;
                        break;
                    }
                }
            }
            if (listItemInsertionIndex == -1) {
                // add to bottom
                listItemInsertionIndex = listItems.size();
            }
            listItems.addAll(listItemInsertionIndex, relativeItems);
            adapter.notifyItemRangeInserted(listItemInsertionIndex, 2);

            mergeLogic.removeFromIgnoreMap(ignoredItem.getEntity().getContacts());
        }
    }

    /**
     * Rebinds the first row whose id equals groupId, which refreshes the header's checked/valid
     * counter. When the header is not in the list, nothing is notified.
     */
    private void notifyGroupChanged(long groupId) {
        for (int i = 0; i < listItems.size(); i++) {
            MergeListItem listItem = (MergeListItem) listItems.get(i);
            if (listItem.getId() == groupId) {
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Ignores the list item that was marked as ignored on the details screen, if any.
     */
    private void scrollToIgnoredItem() {
        // check if any item was ignored
        long ignoredItemId = mergeLogic.getIgnoredItemFromDetailsId();
        // -1 is the marker for no item having been ignored from the details screen.
        if (ignoredItemId == -1 || listItems == null) {
            return;
        }

        // reset ignored item id
        mergeLogic.setIgnoredItemFromDetailsId(-1);

        // get the position of the ignored item
        int ignoredItemPosition = -1;
        // The item is only found while its group is expanded. The stored id is already reset
        // before the search, so a miss simply drops the request.
        for (int i = 0; i < listItems.size(); i++) {
            MergeListItem item = (MergeListItem) listItems.get(i);
            if (item.getId() == ignoredItemId) {
                ignoredItemPosition = i;
                break;
            }
        }

        if (ignoredItemPosition > -1) {
            // delay the item removal
            final int position = ignoredItemPosition;
            // The Handler is created on the main thread during onResume. The ignore runs 100 ms
            // later with the position captured now, so it assumes the list has not changed in
            // between.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ignoreEntityAt(position);
                }
            }, 100);
        }
    }

    /**
     * Group ids are fixed: 0 for contacts, 1 for phones, 2 for emails, 3 for similar names. Only
     * non-empty categories get a header. Only headers go into listItems, while items are stored in
     * MergeLogic's map and appear on expand.
     */
    private void buildItemList() {
        mergeLogic.initItemsMap();
        ArrayList<MergeEntity> dupContactsEntities = mergeLogic.getDupContactsEntities();
        // Item ids start at 10, so they never collide with group ids 0 to 3. Both kinds are
        // matched by getId() in notifyGroupChanged and restoreIgnoredItems. The counter carries
        // across groups: 3 contact duplicates get 10 to 12, then 2 phone duplicates get 13 and 14.
        long itemId = 10;

        if (dupContactsEntities != null && dupContactsEntities.size() > 0) {
            listItems.add(createGroup(0, R.string.Duplicate_Contacts, R.drawable.ic_merge_duplicate_contacts));
            itemId = addEntitiesToGroup(itemId, 0, dupContactsEntities);
        }

        ArrayList<MergeEntity> dupPhonesEntities = mergeLogic.getDupPhonesEntities();
        ArrayList<MergeEntity> dupEmailsEntities = mergeLogic.getDupEmailsEntities();
        ArrayList<MergeEntity> similarNamesEntities = mergeLogic.getSimilarNamesEntities();

        boolean hasDuplicates = (dupPhonesEntities != null && dupPhonesEntities.size() > 0)
                || (dupEmailsEntities != null && dupEmailsEntities.size() > 0)
                || (similarNamesEntities != null && similarNamesEntities.size() > 0);
        if (hasDuplicates) {

            if (dupPhonesEntities != null && dupPhonesEntities.size() > 0) {
                listItems.add(createGroup(1, R.string.Duplicate_Phones, R.drawable.ic_merge_duplicate_phone));
                itemId = addEntitiesToGroup(itemId, 1, dupPhonesEntities);
            }
            if (dupEmailsEntities != null && dupEmailsEntities.size() > 0) {
                listItems.add(createGroup(2, R.string.Duplicate_Emails, R.drawable.ic_merge_duplicate_email));
                itemId = addEntitiesToGroup(itemId, 2, dupEmailsEntities);
            }
            if (similarNamesEntities != null && similarNamesEntities.size() > 0) {
                listItems.add(createGroup(3, R.string.Similar_Names, R.drawable.ic_merge_similar_names));
                itemId = addEntitiesToGroup(itemId, 3, similarNamesEntities);
            }
        }
    }

    /**
     * Registering the group here lets hideIgnoredItem and restoreIgnoredItems find the header from
     * an item's group id.
     */
    private MergeGroup createGroup(long groupId, int groupNameResId, int drawableId) {
        String groupName = getString(groupNameResId);
        MergeGroup group = new MergeGroup(groupId, groupName);
        group.setImageId(drawableId);
        itemsByGroupId.put(groupId, group);
        return group;
    }

    /**
     * Returns the next unused item id, which the caller threads into the next group. Items start
     * ticked only in group 0, so the contacts category is preselected and the others start
     * unticked.
     */
    private long addEntitiesToGroup(long itemId, long groupId, ArrayList<MergeEntity> entities) {

        ArrayList<MergeItem> merge_items_group = new ArrayList<>();

        for (MergeEntity entity : entities) {
            MergeItem mdlItem = new MergeItem(itemId, groupId, entity);
            merge_items_group.add(mdlItem);
            // set on start check position : only true for contacts group
            mergeLogic.setCheckedValue(itemId, (groupId == 0));
            itemId++;
        }

        mergeLogic.addMergeItemsToMap(groupId, merge_items_group);

        return itemId;
    }

    /**
     * Looks only at visible item rows, meaning those in expanded groups. Items in collapsed groups
     * are never considered.
     */
    private boolean hasUncheckedItems() {
        for (MergeListItem listItem : listItems) {
            if (listItem.getType() == MergeListItem.TYPE_ITEM) {
                if (!mergeLogic.getCheckedValue(listItem.getId())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Hides the permission snack-bar if it is shown.
     */
    public void hidePermissionSnackbar() {
        // Dismisses only when a snackbar exists and is on screen. A null field does nothing.
        if ((permissionSnackbar != null) && (permissionSnackbar.isShown())) {
            permissionSnackbar.dismiss();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful login, the merge flow runs again and re-checks the login requirement.
        if (requestCode == LOGIN_FOR_AUTO_MERGE_REQ_CODE && resultCode == Activity.RESULT_OK) {
                onMergeButtonClick();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // When the backup and merge permissions are not already held, this click does nothing
        // further. A grant later arrives through onRequestPermissionsResult.
        if (v.getId() == R.id.button) {
            if (PermissionUtils.hasBackupsMergePermissions(getActivity())) {
                onMergeButtonClick();
            }
        }
    }

    /**
     * The adapter is created before any view exists. It reads listItems lazily, so filling the
     * list later is enough.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mergeLogic = MergeLogic.getInstance();
        listItems = new ArrayList<>();
        itemsByGroupId = new HashMap();

        adapter = new ContactsAdapter();
        mergeLogic.initUiMapsMap();

        // When MergeLogic's results were dropped from memory, the scan is redone in the background
        // and the list is built in onPostExecute. Otherwise the list is built immediately from the
        // retained results.
        if (mergeLogic.didClearedFromMemory()) {
            FindDuplicatesTask findDuplicatesTask = new FindDuplicatesTask();
            findDuplicatesTask.execute();
        } else {
            buildItemList();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.merge_summary_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auto_merge, container, false);
    }


    /**
     * Three outcomes, checked in order. First, a login screen when remote config forces login and
     * the user is not a social user. Then the confirmation dialog when the checked count fits the
     * free-merge allowance. Otherwise a toast with the remaining free merges.
     */
    public void onMergeButtonClick() {
        if (RemoteConfigLogic.getInstance().forceLoginForAutoMerge() && !UserManager.Companion.getInstance().isSocialUser()) {
            startLoginForResult(LOGIN_FOR_AUTO_MERGE_REQ_CODE, getString(R.string.Please_login_to_merge_duplicate_contacts),
                    "auto merge");
        } else if (ConfigurationLogic.getInstance().canFreeMerge(mergeLogic.getTotalCheckedCount())) {
            showMergeConfirmDialog();
        } else {
            // the free version's merge limit
            UiUtils.makeToast(String.format(getString(R.string.You_have_s_free_merges_left), ConfigurationLogic.getInstance().getFreeMergeLeftCount()));
        }
    }

    public void onMergeEntityInfoClick(int position) {
        // Negative positions are skipped, which covers RecyclerView.NO_POSITION (-1) from a holder
        // that is no longer bound.
        if (position >= 0) {
            MergeItem selectedItem = (MergeItem) listItems.get(position);
            MergeEntity entity = selectedItem.getEntity();

            if (entity != null) {

                Bundle extras = new Bundle();
                extras.putSerializable("merge_entity_data", entity);
                // The list item id passed here is the same id that scrollToIgnoredItem looks for
                // when MergeLogic reports an item ignored from the details screen.
                extras.putLong("merge__list_item_id", selectedItem.getId());

                ((MergeActivity) getActivity()).replaceFragment(MergeDetailsFragment.class, extras, true, true);

                // Increase user action
                RateLogic.getInstance().increaseUserActions();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Acts as a toggle over visible items. If any visible item is unticked, all visible items
        // are ticked. Otherwise all visible items are unticked. A full rebind then refreshes the
        // checkboxes and header counters.
        if (id == R.id.action_select_all) {
            boolean select = hasUncheckedItems();
            for (MergeListItem listItem : listItems) {
                if (listItem.getType() == MergeListItem.TYPE_ITEM) {
                    mergeLogic.setCheckedValue(listItem.getId(), select);
                }
            }

            adapter.notifyDataSetChanged();
            updateMergeButtonState();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem selectAllItem = menu.findItem(R.id.action_select_all);
        // Select-all is shown only while some group is expanded, because it acts only on visible
        // rows. Group clicks invalidate the menu so this is re-evaluated.
        selectAllItem.setVisible(hasExpandedGroup());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 204 resumes the merge flow once every requested permission is granted.
            case 204:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    onMergeButtonClick();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
        // The action bar is restored first. Then any item ignored on the details screen is removed
        // from this list.
        scrollToIgnoredItem();
    }

    @Override
    public void onStop() {
        super.onStop();
        hidePermissionSnackbar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    protected void setThemeValues(View rootView) {
        rootView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }


    /**
     * Runs the duplicate scan off the main thread, shows a progress dialog and keeps the screen
     * awake while the scan runs.
     */
    private class FindDuplicatesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.d("[FindDuplicatesTask] onPreExecute");
            showProgressDialog();
            if (isAdded() && getActivity() != null) {
                UiUtils.keepScreenOn(getActivity(), true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Exceptions are printed and swallowed, so onPostExecute still runs and builds the
            // list from whatever MergeLogic holds.
            try {
                mergeLogic.resetLogic();
                mergeLogic.findDuplicates(getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Logger.d("[FindDuplicatesTask] onPostExecute");

            // Only touches views while the fragment is still attached. setupViews runs again so
            // the button label counts the newly preselected items.
            if (isAdded() && getActivity() != null) {
                UiUtils.keepScreenOn(getActivity(), false);
                buildItemList();
                setupViews(getView());
                dismissProgressDialog();
            }
        }
    }


    /**
     * View types are MergeListItem.TYPE_GROUP for headers, with every other type bound as a child
     * row.
     */
    private class ContactsAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public ContactsAdapter() {
            this.inflater = LayoutInflater.from(getActivity());
        }

        private void bindSubtitle(int groupId, MergeEntity mdlEntity, TextView subtitleView) {
            String subtitle;
            // Group 0 shows a formatted count of the entity's contacts. The other groups show the
            // contacts' names string.
            if (groupId != 0) {
                subtitle = mdlEntity.getContactsNamesString();
            } else {
                subtitle = String.format(getString(R.string.S_contacts), String.valueOf(mdlEntity.getContacts().size()));
            }

            subtitleView.setText(subtitle);
        }

        @Override
        public int getItemCount() {
            return listItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ((MergeListItem) listItems.get(position)).getType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            if (itemType == MergeListItem.TYPE_GROUP) {
                MergeGroup group = (MergeGroup) listItems.get(position);
                GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
                groupViewHolder.titleView.setText(group.getTitle());
                groupViewHolder.iconView.setImageResource(group.getImageId());
                long groupId = group.getId();
                // The counter reads checked over valid, for example "2/5". It turns bold in the
                // primary color when MergeLogic reports at least one check in the group, and
                // otherwise uses the normal subtitle style.
                int groupItemsCount = mergeLogic.getValidMergeItemsCount(groupId);
                int checkedItemsCount = mergeLogic.getCheckedItemsInGroupCount(groupId);

                // update color according to usage
                boolean hasUsageInGroup = mergeLogic.isAtLeastOncChecked(groupId);
                int titleColor;
                int typeface;
                if (hasUsageInGroup) {
                    titleColor = SettingsLogic.getPrimaryColor();
                    typeface = Typeface.BOLD;
                } else {
                    titleColor = getResources().getColor(ThemeUtils.getSubtitleColor());
                    typeface = Typeface.NORMAL;
                }
                groupViewHolder.counterView.setTextColor(titleColor);
                groupViewHolder.counterView.setTypeface(null, typeface);
                groupViewHolder.counterView.setText(String.format("%s/%s", checkedItemsCount, groupItemsCount));

                int backgroundId = 0;
                // Holders are recycled, so the arrow and background are set on every bind. A
                // zero-duration animator sets 180 degrees for expanded groups, and collapsed
                // groups get 0 directly.
                if (group.isExpanded()) {
                    backgroundId = ThemeUtils.getEditModeSelectedBackground();
                    ObjectAnimator rotate = ObjectAnimator.ofFloat(groupViewHolder.expandArrow, "rotation", 0f, 180f);
                    rotate.setDuration(0);
                    rotate.start();
                } else {
                    backgroundId = ThemeUtils.getClickableBackgroundSelector();
                    groupViewHolder.expandArrow.setRotation(0f);
                }
                groupViewHolder.itemView.setBackgroundResource(backgroundId);

            } else {
                MergeItem mergeItem = (MergeItem) listItems.get(position);
                final ChildViewHolder childHolder = (ChildViewHolder) holder;
                MergeEntity mdlEntity = mergeItem.getEntity();
                Contact resContact = mdlEntity.getMergedContact();
                // The checked state is read from MergeLogic on every bind, because a recycled
                // holder may still show another item's state.
                childHolder.setChecked(mergeLogic.getCheckedValue(mergeItem.getId()));

                childHolder.avatar.showContactAvatar(resContact.getDisplayName(), resContact.getId(), false);

                String contactName = resContact.getDisplayName();
                childHolder.titleView.setText(contactName);

                // The group id is narrowed from long to int. Ids here run only from 0 to 3.
                bindSubtitle((int) mergeItem.getGroupId(), mdlEntity, childHolder.subtitleView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == MergeListItem.TYPE_GROUP) {
                view = inflater.inflate(R.layout.expandable_merge_group_item, parent, false);
                return new GroupViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.expandable_merge_child_item, parent, false);
                return new ChildViewHolder(view);
            }
        }
    }


    /**
     * Each holder tints its own checked and unchecked drawables once, with the primary color and
     * the disabled gray.
     */
    private class ChildViewHolder extends RecyclerView.ViewHolder {
        public ImageView checkbox;
        public ContactAvatar avatar;
        public ImageView infoImage;
        public TextView titleView;
        public TextView subtitleView;
        private Drawable checkedIcon;
        private Drawable uncheckedIcon;

        public ChildViewHolder(View view) {
            super(view);

            checkbox = (ImageView) view.findViewById(R.id.checkbox);
            avatar = (ContactAvatar) view.findViewById(R.id.icon);
            infoImage = (ImageView) view.findViewById(R.id.info_image_view);
            titleView = (TextView) view.findViewById(R.id.title);
            subtitleView = (TextView) view.findViewById(R.id.subtitle);

            checkedIcon = getResources().getDrawable(R.drawable.btn_check_on_holo);
            uncheckedIcon = getResources().getDrawable(R.drawable.btn_check_off_holo);

            int primaryColor = SettingsLogic.getPrimaryColor();
            int backgroundSelectorRes = ThemeUtils.getClickableBackgroundSelector();
            int backgroundTransparentSelectorRes = ThemeUtils.getClickableBackgroundTransparentSelector();
            int infoImageColor = getResources().getColor(R.color.disabled_gray_color);

            view.setBackgroundResource(backgroundSelectorRes);
            infoImage.setBackgroundResource(backgroundTransparentSelectorRes);
            checkedIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            infoImage.setColorFilter(infoImageColor, PorterDuff.Mode.SRC_IN);
            uncheckedIcon.setColorFilter(infoImageColor, PorterDuff.Mode.SRC_IN);
            titleView.setTextColor(getResources().getColor(ThemeUtils.getTitleColor()));
            subtitleView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));

            PackageLogic.getInstance().isMergeApp();

            // Toggles the item's flag in MergeLogic and updates the icon directly without a
            // rebind. It then refreshes the button count and the owning header's counter.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int itemAdapterPos = getAdapterPosition();
                    if (itemAdapterPos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MergeItem item = (MergeItem) listItems.get(itemAdapterPos);
                    long mergeItemId = item.getId();

                    boolean checkBoxValue = !mergeLogic.getCheckedValue(mergeItemId);
                    mergeLogic.setCheckedValue(mergeItemId, checkBoxValue);
                    setChecked(checkBoxValue);
                    updateMergeButtonState();
                    notifyGroupChanged(item.getGroupId());
                }
            });

            // A stale holder yields NO_POSITION, which onMergeEntityInfoClick ignores.
            infoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMergeEntityInfoClick(getAdapterPosition());
                }
            });
        }

        /**
         * The argument is unboxed, so it must not be null.
         */
        public void setChecked(Boolean checked) {
            if (checked) {
                checkbox.setImageDrawable(checkedIcon);
            } else {
                checkbox.setImageDrawable(uncheckedIcon);
            }
        }
    }


    private class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView counterView;
        TextView titleView;
        ImageView iconView;
        ImageView expandArrow;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.merge_title);
            counterView = (TextView) itemView.findViewById(R.id.merge_counter);
            iconView = (ImageView) itemView.findViewById(R.id.merge_image);
            expandArrow = (ImageView) itemView.findViewById(R.id.image_expand_arrow);
            View divider = itemView.findViewById(R.id.divider);

            int primaryColor = SettingsLogic.getPrimaryColor();
            int backgroundSelectorRes = ThemeUtils.getClickableBackgroundSelector();
            int textColor = getResources().getColor(ThemeUtils.getTitleColor());

            itemView.setBackgroundResource(backgroundSelectorRes);
            titleView.setTextColor(textColor);
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            expandArrow.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            divider.setBackgroundResource(ThemeUtils.getDividerColor());

            // The rows are expanded or collapsed before the flag is flipped, because collapseGroup
            // and expandGroup expect the old state. The menu is invalidated so select-all
            // visibility follows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    MergeGroup group = (MergeGroup) listItems.get(position);
                    boolean isExpanded = group.isExpanded();
                    int backgroundId = 0;
                    if (isExpanded) {
                        collapseGroup(position, expandArrow);
                        backgroundId = ThemeUtils.getClickableBackgroundSelector();
                    } else {
                        expandGroup(position, expandArrow);
                        backgroundId = ThemeUtils.getEditModeSelectedBackground();
                    }
                    group.setExpanded(!isExpanded);
                    itemView.setBackgroundResource(backgroundId);
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    }
}
