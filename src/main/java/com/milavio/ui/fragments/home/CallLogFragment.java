/*
 * Shows the phone's call history as a scrolling list of grouped call rows. When the list is not
 * empty, one banner row may sit above the calls, either a caller-id prompt or a
 * notification-access prompt. onCreate builds the rows from a cached file, and onViewCreated then
 * reloads them from the database on a background task. Local broadcasts either replace the whole
 * list or merge new groups in at the top. A contextual action mode lets the user select groups,
 * keyed by each group's first call date, and delete all their calls on a serial background task.
 * The row list, the banner flag and the selection set are fields shared by the adapter, the
 * receiver, the tasks and the lifecycle callbacks.
 */
package com.milavio.ui.fragments.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.text.BidiFormatter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.domain.features.call_log.models.CallLogContact;
import com.milavio.domain.features.call_log.models.CallLogData;
import com.milavio.domain.features.call_log.models.GroupedCallLogs;
import com.milavio.events.CallerIdEvent;
import com.milavio.events.LoginEvent;
import com.milavio.logic.CallLogLogic;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.logic.kotlin.CallerIdBannerManager;
import com.milavio.logic.kotlin.NotificationsAccessBannerManager;
import com.milavio.ui.activities.CallLogDetailsActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Owns the row list and rebuilds or patches it. Any change to items must be followed by a matching
 * adapter notify call, because the adapter reads items directly.
 */
public class CallLogFragment extends BaseFragment {

    /**
     * Action the local receiver is registered for in onCreate. The extras below select what the
     * receiver does: CONTACTS_CHANGE is checked first and forces a full reload, CALL_LOG_CHANGE
     * carries a serializable list under RECEIVER_ARG_LIST, and IS_DIFF chooses a merge at the top
     * instead of a full replace.
     */
    public static final String RECEIVER_INTENT_FILTER = "simpler_call_log_receiver";
    public static final String RECEIVER_ARG_IS_DIFF = "receiver_arg_is_diff";
    public static final String RECEIVER_ARG_LIST = "receiver_arg_list";
    public static final String RECEIVER_ARG_CONTACTS_CHANGE = "receiver_arg_contacts_change";
    public static final String RECEIVER_ARG_CALL_LOG_CHANGE = "receiver_arg_call_log_change";
    /**
     * Passed to startActivityForResult when a call group's details screen is opened.
     */
    public static final int CALL_DETAILS_INTENT_REQUEST_CODE = 47898;
    /**
     * Used for the POST_NOTIFICATIONS request made from the notification banner.
     * onRequestPermissionsResult handles only this code itself and passes every other code to
     * super.
     */
    public static final int CALL_LOG_PERMISSIONS_REQUEST_CODE = 47900;

    private OnCallLogFragmentInteractionListener listener;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private ProgressBar progressBar;
    private TextView noContactsView;
    /**
     * Raw list of ListItem rows. If a banner exists it is at index 0, and every call group row
     * follows it.
     */
    private ArrayList items;
    private CallLogAdapter adapter;
    /**
     * Set when the notification banner is tapped and cleared again by refreshNotificationBanner.
     */
    private boolean pendingRefresh;
    /**
     * Once true, buildItems adds no banner. removeBannerItem sets it, and a logout event clears
     * it.
     */
    private boolean bannerDismissed;

    /**
     * Volatile guard so only one database load is pending at a time. onPreExecute sets it and
     * onPostExecute clears it.
     */
    private volatile boolean loading;

    /**
     * Keys are the first call date of each selected group, not row positions, so a selection still
     * points at the same group after rows are inserted above it.
     */
    private HashSet<Long> selectedIds;
    /**
     * Non-null exactly while edit mode is active. isInEditMode checks only this field.
     */
    private ActionMode actionMode;
    private CallLogReceiver receiver = new CallLogReceiver();
    private boolean notificationPermissionRequested = false;
    /**
     * While true, updateVisibility leaves the progress dialog on screen, even when a broadcast or
     * reload triggers it during the deletion.
     */
    private boolean deleting = false;

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    /**
     * Handles local broadcasts. A contacts change causes a full reload, and a call log change
     * replaces the list or merges a diff into it.
     */
    private class CallLogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered in onCreate, before onViewCreated creates the adapter and
            // the recycler, so early broadcasts are dropped here.
            if ((adapter == null) || (recyclerView == null) || (items == null)) {
                return;
            }

            // Contact names shown in rows may change, so a full database reload is used instead of
            // the list carried by the intent.
            if (intent.getBooleanExtra(RECEIVER_ARG_CONTACTS_CHANGE, false)) {
                getAllCallLogsFromDataBaseAsync();
            } else if (intent.getBooleanExtra(RECEIVER_ARG_CALL_LOG_CHANGE, false)) {
                handleChangeIntent(intent);
            }
        }

        /**
         * Returns 1 when row 0 is a banner, so the first call group row is at index 1; otherwise
         * it returns 0.
         */
        private int getBannerOffset() {
            return (hasNotificationAccessBannerItem() || hasCallerIdBannerItem()) ? 1 : 0;
        }

        /**
         * Reads the carried list and either merges it or replaces the rows. A failed cast or a
         * missing extra is printed and skipped, and visibility is still refreshed afterwards.
         */
        private void handleChangeIntent(Intent intent) {
            try {
                ArrayList list = (ArrayList) intent.getSerializableExtra(RECEIVER_ARG_LIST);
                if (list == null) {
                    return;
                }

                if (intent.getBooleanExtra(RECEIVER_ARG_IS_DIFF, false)) {
                    applyDiff(list);
                } else {
                    replaceCallLogs(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateVisibility();
        }

        /**
         * Merges new groups in at the top. Trace with items [banner, A, B] and diff [g1, g2]: the
         * offset is 1. If shouldAppendDiffList accepts g1 against A, g1's calls are prepended to A
         * and row 1 is rebound. Then [g2] becomes a new row inserted at 1, giving [banner, g2, A,
         * B].
         */
        private void applyDiff(ArrayList list) {
            if ((list == null) || list.isEmpty()) {
                return;
            }

            int offset = getBannerOffset();

            // Merges only when a group row sits at the offset.
            if (items.size() > offset) {
                // Takes the diff's first group out of the caller's list, so it is not also
                // inserted as a separate row when it merges.
                GroupedCallLogs topDiff = (GroupedCallLogs) list.remove(0);
                // The cast holds because banner rows exist only at index 0, and the offset already
                // skips past one.
                CallLogGroupItem firstItem = (CallLogGroupItem) items.get(offset);
                ArrayList<CallLogData> firstItemLogs = firstItem.logs.getCallLogsList();

                if (CallLogLogic.getInstance().shouldAppendDiffList(firstItemLogs, topDiff)) {
                    firstItemLogs = firstItem.logs.getCallLogsList();
                    // Puts the new calls in front of the existing group's calls, and
                    // notifyItemChanged then redraws that single row.
                    firstItemLogs.addAll(0, topDiff.getCallLogsList());
                    adapter.notifyItemChanged(offset);
                } else {
                    // The diff's first group does not belong to the top row, so it is put back to
                    // become its own row.
                    list.add(0, topDiff);
                }
            }

            if (!list.isEmpty()) {
                // showBanner is false, so no banner row can be created in the middle of the list.
                ArrayList<ListItem> newItems = buildItems(list, false);
                items.addAll(offset, newItems);
                adapter.notifyItemRangeInserted(offset, newItems.size());

                // With no banner above, the view scrolls to reveal the inserted rows. With a
                // banner, the scroll position is left unchanged.
                if (offset == 0) {
                    recyclerView.scrollToPosition(0);
                }
            }
        }

        /**
         * Full replace: the rows are rebuilt with banner logic, the adapter's contact cache is
         * reset so names are resolved again, and the list is written to the file that onCreate
         * loads next time.
         */
        private void replaceCallLogs(ArrayList list) {
            items = buildItems(list, true);
            adapter.resetCache();
            adapter.notifyDataSetChanged();
            FilesUtils.saveCallLogsToFile(list);
            updateVisibility();
        }
    }

    /**
     * Callbacks the host activity gets through onAttach, used to react to edit mode starting or
     * ending and to list scrolling.
     */
    public interface OnCallLogFragmentInteractionListener {
        void onFragmentEditModeCreated();

        void onFragmentEditModeDestroyed();

        void onFragmentScrollStateChanged(boolean idle);

        void onFragmentScrollDragging();
    }

    /**
     * Base row type. The viewType values are 0 for a call group, 1 for the notification banner and
     * 2 for the caller-id banner, and they must match the cases in onCreateViewHolder.
     */
    private abstract class ListItem {
        protected int viewType;

        public ListItem(int viewType) {
            this.viewType = viewType;
        }

        public int getViewType() {
            return viewType;
        }
    }

    private class CallLogGroupItem extends ListItem {
        public GroupedCallLogs logs;

        public CallLogGroupItem(GroupedCallLogs callLog) {
            super(0);
            this.logs = callLog;
        }
    }

    private class NotificationsAccessBannerItem extends ListItem {
        public NotificationsAccessBannerItem() {
            super(1);
        }
    }

    private class CallerIdBannerItem extends ListItem {
        public CallerIdBannerItem() {
            super(2);
        }
    }

    /**
     * Looks up the row's views and attaches listeners once per holder. Holders are recycled, so
     * every listener reads getAdapterPosition at click time instead of keeping an item.
     */
    private class CallLogViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView phoneTypeView;
        ImageView identifiedImage;
        TextView counterView;
        ImageView directionImage1;
        ImageView directionImage2;
        ImageView directionImage3;
        TextView callTimeView;
        ContactAvatar avatar;
        ImageView callLogImage;
        ImageView callerIdBadge;
        ImageView callerIdBadgeBackground;

        public CallLogViewHolder(View view) {
            super(view);

            titleView = view.findViewById(android.R.id.text1);
            phoneTypeView = view.findViewById(R.id.phone_type_text_view);
            identifiedImage = view.findViewById(R.id.identified_image_view);
            counterView = view.findViewById(R.id.counter_text_view);
            callTimeView = view.findViewById(R.id.call_time_text_view);
            avatar = view.findViewById(android.R.id.icon);
            directionImage1 = view.findViewById(R.id.call_direction_image_view_1);
            directionImage2 = view.findViewById(R.id.call_direction_image_view_2);
            directionImage3 = view.findViewById(R.id.call_direction_image_view_3);
            callLogImage = view.findViewById(R.id.callLog_image_view);
            callerIdBadge = view.findViewById(R.id.caller_id_badge);
            callerIdBadgeBackground = view.findViewById(R.id.caller_id_badge_background);

            // These colors are only defaults. bindCallLogItem sets the text colors again on every
            // bind, depending on missed and selected state.
            phoneTypeView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            counterView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            callTimeView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));

            int iconColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor());
            callLogImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

            int backgroundColor = ContextCompat.getColor(getContext(), ThemeUtils.getScreenBackgroundColor());
            callerIdBadgeBackground.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);

            int callerIdBadgeColor = SettingsLogic.getPrimaryColor();
            callerIdBadge.setColorFilter(callerIdBadgeColor, PorterDuff.Mode.SRC_IN);

            new MaterialShapeDrawable();
            identifiedImage.setImageTintList(ColorStateList.valueOf(SettingsLogic.getPrimaryColor()));

            view.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

            // Checked when the holder is created. A holder built before WRITE_CALL_LOG was granted
            // gets no long-click listener, so long-press selection only works on holders created
            // after the grant.
            boolean hasWriteCallLogPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED;
            if (hasWriteCallLogPermission) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // NO_POSITION is returned while the row is being removed or while the
                        // layout is pending. The long press is then not consumed.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return false;
                        }
                        // This holder is only created for viewType 0, so the row at its position
                        // is a call group.
                        long firstCallDate = ((CallLogGroupItem) items.get(position)).logs.getFirstCallDate();
                        // The first call date is the selection key, so a group without a positive
                        // date cannot be selected.
                        if (firstCallDate > 0) {
                            toggleSelection(position, firstCallDate);
                        }
                        return true;
                    }
                });
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetails();
                }
            });

            callLogImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIconAction();
                }
            });
        }

        /**
         * Opens the system contact editor with the number filled in, plus the caller-id name when
         * the cache has one. The finishActivityOnSaveCompleted extra asks the editor to return
         * here after saving.
         */
        private void openContactInsert(GroupedCallLogs item) {
            CallerIdLogic callerIdLogic = CallerIdLogic.getInstance();
            String name = callerIdLogic.getCallerNameFromCache(item.getPhoneNumber());

            Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

            if ((name != null) && !name.isEmpty()) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }

            intent.putExtra(ContactsContract.Intents.Insert.PHONE, item.getPhoneNumber());
            intent.putExtra("finishActivityOnSaveCompleted", true);

            try {
                startActivity(intent);
                // The follow-up dialog only appears when the editor actually started, because
                // startActivity throws first when no app can handle the insert.
                callerIdLogic.showLoveDialogOnSaveCallerId(getContext());
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.Enable_native_contacts_app));
                builder.setMessage(getString(R.string.Your_native_contacts_app_is_disabled_please_enable_it_to_continue));
                builder.setPositiveButton(R.string.OK, null);
                builder.show();
            }
        }

        /**
         * Outside edit mode, a tap opens the details screen for the tapped group. In edit mode,
         * the same tap toggles the group's selection, just as a long press does.
         */
        private void openDetails() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            GroupedCallLogs item = ((CallLogGroupItem) items.get(position)).logs;

            if (!isInEditMode()) {
                Intent intent = new Intent(getActivity(), CallLogDetailsActivity.class);
                intent.putExtra("bundle_call_log", item);
                startActivityForResult(intent, CALL_DETAILS_INTENT_REQUEST_CODE);

                // Slides the details screen in from the right and adds one user action to the rate
                // counter.
                getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
                RateLogic.getInstance().increaseUserActions();
            } else {
                long firstCallDate = item.getFirstCallDate();
                if (firstCallDate > 0) {
                    toggleSelection(position, firstCallDate);
                }
            }
        }

        /**
         * The first toggle starts the action mode. Removing the last id finishes the mode, and
         * onDestroyActionMode then clears the selection and redraws every row. For example,
         * tapping A gives {A}, and tapping A again gives an empty set, which ends the mode.
         */
        private void toggleSelection(int position, long firstCallId) {
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new SelectionActionModeCallback());
            }

            if (selectedIds == null) {
                selectedIds = new HashSet<>();
            }

            if (selectedIds.contains(firstCallId)) {
                selectedIds.remove(firstCallId);
            } else {
                selectedIds.add(firstCallId);
            }

            // A non-empty selection only needs this row redrawn and the title updated. The empty
            // case leaves the cleanup to the action mode callback.
            if (!selectedIds.isEmpty()) {
                adapter.notifyItemChanged(position);
                setSelectedTitle();
            } else {
                actionMode.finish();
            }
        }

        /**
         * Returns early in edit mode. For a group named from the caller-id cache it offers to save
         * the contact; for any other group it dials the number of the group's first call.
         */
        private void onIconAction() {
            if (isInEditMode()) {
                return;
            }

            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            GroupedCallLogs item = ((CallLogGroupItem) items.get(position)).logs;
            if (item.isIdentifiedBySimpler()) {
                openContactInsert(item);
            } else {
                final ArrayList<CallLogData> callLogData = item.getCallLogsList();
                if (callLogData != null) {
                    // Index 0 is the group's first call, and its number is the one dialed.
                    CallLogData dataItem = callLogData.get(0);
                    if (dataItem != null) {
                        String number = dataItem.getPhoneNumber();
                        if (number != null && !number.isEmpty()) {
                            dialNumberInternal(number, "call_log_list_icon_click");
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds call group rows. Contact lookups are kept per number in contactCache, and visibleIds
     * together with showAllContacts decide whether a matched contact's name may be shown.
     */
    private class CallLogAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private int titleColor;
        private int missedColor;
        private Locale locale;
        /**
         * Ids of contacts whose names may be shown when showAllContacts is false. It is filled
         * from CallLogLogic when the adapter is created and on every resetCache.
         */
        HashSet visibleIds;
        boolean showAllContacts;
        /**
         * Only contacts that pass the visibility check are stored, so a hidden contact is looked
         * up again on every bind.
         */
        HashMap<String, CallLogContact> contactCache = new HashMap<>();

        public CallLogAdapter() {
            inflater = LayoutInflater.from(getActivity());
            titleColor = ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor());
            missedColor = ContextCompat.getColor(getContext(), R.color.missed_call_red);
            locale = SettingsLogic.getInstance().getLocalization();
            visibleIds = CallLogLogic.getInstance().getVisibleIds(getContext());
            showAllContacts = SettingsLogic.getInstance().shouldDisplayAllContacts();
        }

        /**
         * Called whenever the whole list is replaced, so renamed contacts and changed display
         * settings take effect on the next bind.
         */
        private void resetCache() {
            contactCache = new HashMap<>();
            visibleIds = CallLogLogic.getInstance().getVisibleIds(getContext());
            showAllContacts = SettingsLogic.getInstance().shouldDisplayAllContacts();
        }

        @Override
        public int getItemCount() {
            // Reads the fragment's items field, so reassigning that field takes effect on the next
            // notify call.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ((ListItem) items.get(position)).getViewType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = (ListItem) items.get(position);
            // Banner rows carry no per-item data. They are set up completely in their holders'
            // constructors, so only call groups are bound here.
            if (item.getViewType() == 0) {
                bindCallLogItem(((CallLogGroupItem) item).logs, (CallLogViewHolder) holder);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0: {
                    View view = inflater.inflate(R.layout.call_log_list_item_layout, parent, false);
                    return new CallLogViewHolder(view);
                }
                case 1: {
                    View view = inflater.inflate(R.layout.notification_access_list_layout_2, parent, false);
                    return new NotificationAccessViewHolder(view);
                }
                case 2: {
                    View view = inflater.inflate(R.layout.caller_id_enable_list_layout, parent, false);
                    TextView subtitleTv = view.findViewById(R.id.callerIdSubTitle);
                    // Remote config picks the subtitle. Any value other than the two names
                    // checked, including null, falls back to the spam text, because
                    // equalsIgnoreCase returns false for null.
                    String cardTextType = RemoteConfigLogic.getInstance().getCallerIdCardTextType();
                    if ("text_accuracy".equalsIgnoreCase(cardTextType)) {
                        subtitleTv.setText(R.string.caller_id_text_accuracy);
                    } else if ("text_fraud".equalsIgnoreCase(cardTextType)) {
                        subtitleTv.setText(R.string.caller_id_text_fraud);
                    } else {
                        subtitleTv.setText(R.string.caller_id_text_spam);
                    }
                    return new CallerIdViewHolder(view);
                }
                default: {
                    return null;
                }
            }
        }

        private void setCallerIdBadgeVisibility(CallLogViewHolder holder, boolean identifiedBySimpler) {
            int visibility = identifiedBySimpler ? View.VISIBLE : View.GONE;
            holder.callerIdBadge.setVisibility(visibility);
            holder.callerIdBadgeBackground.setVisibility(visibility);
        }

        /**
         * Resolves the title in order: cached contact, then a contact lookup. A visible contact
         * gives its name and phone type. A hidden contact gives the raw number. With no contact, a
         * name from the caller-id cache marks the group as identified; otherwise the number is
         * shown. An empty result shows the private-number string.
         */
        private void bindCallLogItem(GroupedCallLogs item, CallLogViewHolder holder) {
            String number = item.getPhoneNumber();
            // The group object outlives this bind, so its identified flag is cleared first and set
            // again only if the caller-id cache still names the number.
            item.setIdentifiedBySimpler(false);

            long startTimeForPhoneParsing = System.currentTimeMillis();

            CallLogContact callLogContact;
            CallLogContact callLogContacts = contactCache.get(number);
            if (callLogContacts == null) {
                callLogContact = CallLogLogic.getInstance().getCallLogContact(holder.itemView.getContext(), number);
            } else {
                callLogContact = callLogContacts;
            }

            // Logs how many milliseconds the cache or contact lookup took.
            Logger.e("Time for phone lookup = %s", (System.currentTimeMillis() - startTimeForPhoneParsing));


            String callLogName;
            String callLogPhoneType = null;
            if (callLogContact != null) {
                if (showAllContacts || visibleIds.contains(callLogContact.getId())) {
                    contactCache.put(number, callLogContact);
                    callLogPhoneType = callLogContact.getPhoneType();
                    callLogName = callLogContact.getName();
                } else {
                    callLogName = number;
                }
            } else {
                CallerIdLogic callerIdLogic = CallerIdLogic.getInstance();
                callLogName = callerIdLogic.getCallerNameFromCache(number);

                if (callLogName != null) {
                    item.setIdentifiedBySimpler(true);
                } else {
                    callLogName = number;
                }
            }

            // A withheld number has no digits, so it shows the private-number string rather than
            // an empty title.
            if (callLogName == null || callLogName.isEmpty()) {
                callLogName = getString(R.string.Private_number);
            }

            holder.titleView.setText(callLogName);

            // The avatar id is the contact id when there is one. Otherwise the number is parsed as
            // a long, so "5551234" gives 5551234, and a number such as "555-1234" throws and gives
            // -1.
            long callLogId = (callLogContact != null) ? callLogContact.getId() : -1;
            try {
                if (callLogId < 0)
                    callLogId = Long.parseLong(number);
            } catch (Exception ignore) {
                callLogId = -1;
            }
            holder.avatar.showContactAvatar(callLogName, callLogId, false);

            setCallerIdBadgeVisibility(holder, item.isIdentifiedBySimpler());

            if (callLogPhoneType == null) {
                holder.phoneTypeView.setVisibility(View.GONE);
            } else {
                // BidiFormatter wraps the phone type so right-to-left text does not reorder the ",
                // " prefix around it.
                String loctype = String.format(", %s", BidiFormatter.getInstance(false).unicodeWrap(callLogPhoneType));
                holder.phoneTypeView.setText(loctype);
                holder.phoneTypeView.setVisibility(View.VISIBLE);
            }

            ArrayList<CallLogData> callLogsList = item.getCallLogsList();
            // The first call in the group sets the date text and the missed-call coloring.
            CallLogData callLogData = callLogsList.get(0);
            String datetext = StringsUtils.getCallLogDateString(getContext(), callLogData.getCallDate(), locale);

            holder.callTimeView.setText(datetext);

            // Logic for the direction icons
            ImageView[] directionViews = {holder.directionImage1, holder.directionImage2, holder.directionImage3};

            // Shows up to three icons, one for each of the first three calls in the group.
            // Direction codes 1, 2 and 3 choose incoming, outgoing and missed icons. A blocked
            // call shows the block icon instead, and any other code hides its slot.
            for (int i = 0; i < 3; i++) {
                if (i < callLogsList.size()) {
                    CallLogData currentCall = callLogsList.get(i);
                    int drawableId = 0;

                    switch (currentCall.getDirectionCode()) {
                        case 1:
                            drawableId = R.drawable.ic_calllog_incoming_call;
                            break;
                        case 2:
                            drawableId = R.drawable.ic_calllog_outgoing_call;
                            break;
                        case 3:
                            drawableId = R.drawable.ic_calllog_missed_call;
                            break;
                    }

                    if (currentCall.isBlocked()) {
                        drawableId = R.drawable.ic_call_block;
                    }

                    if (drawableId != 0) {
                        directionViews[i].setImageResource(drawableId);
                        directionViews[i].setVisibility(View.VISIBLE);
                    } else {
                        directionViews[i].setVisibility(View.GONE);
                    }
                } else {
                    directionViews[i].setVisibility(View.GONE);
                }
            }

            int callCount = item.getCallLogsList().size();

            // Up to three calls are already shown as icons, so the counter appears only beyond
            // three. For example, five calls show "(5)".
            if (callCount > 3) {
                holder.counterView.setText(String.format("(%d)", callCount));
                holder.counterView.setVisibility(View.VISIBLE);
            } else {
                holder.counterView.setVisibility(View.GONE);
            }

            // Change text color if it was a missed call
            int callLogSubTitleColor;
            // Direction code 3 on the first call turns the title and all subtitles red.
            if (3 == callLogData.getDirectionCode()) {
                holder.titleView.setTextColor(missedColor);
                callLogSubTitleColor = missedColor;
            } else {
                holder.titleView.setTextColor(titleColor);
                callLogSubTitleColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor());
            }

            holder.phoneTypeView.setTextColor(callLogSubTitleColor);
            holder.callTimeView.setTextColor(callLogSubTitleColor);
            holder.counterView.setTextColor(callLogSubTitleColor);

            int background;
            int iconBackground;

            // Selected rows get the edit-mode background and text color, which override the missed
            // or normal colors set just above.
            if (isIdSelected(item.getFirstCallDate())) {
                background = ThemeUtils.getEditModeSelectedBackground();
                iconBackground = ThemeUtils.getEditModeSelectedBackground();
                int selectedTextColor = ContextCompat.getColor(getContext(), ThemeUtils.getEditModeSubtitleTextSelected());

                holder.phoneTypeView.setTextColor(selectedTextColor);
                holder.callTimeView.setTextColor(selectedTextColor);
                holder.counterView.setTextColor(selectedTextColor);
            } else {
                background = ThemeUtils.getClickableBackgroundNew();
                iconBackground = ThemeUtils.getClickableBackgroundTransparentNew();
            }

            if (item.isIdentifiedBySimpler()) {
                holder.identifiedImage.setVisibility(View.VISIBLE);
                holder.callLogImage.setImageResource(R.drawable.ic_person_add_white_24dp);
            } else {
                holder.callLogImage.setImageResource(R.drawable.ic_phone_white_24dp);
                holder.identifiedImage.setVisibility(View.GONE);
            }

            // In edit mode the icon is made not clickable, and onIconAction also returns early
            // then, so icon taps do not dial or add contacts while the user is selecting.
            holder.callLogImage.setClickable(!isInEditMode());
            holder.itemView.setBackgroundResource(background);
            holder.callLogImage.setBackgroundResource(iconBackground);
        }
    }

    /**
     * The caller-id banner. Tapping the card opens the login sheet with request code 100 and logs
     * an analytics event; the cancel icon removes the row and marks the banner dismissed.
     */
    private class CallerIdViewHolder extends RecyclerView.ViewHolder {
        public CallerIdViewHolder(View view) {
            super(view);

            CardView cardView = view.findViewById(R.id.card_view);
            cardView.setCardBackgroundColor(SettingsLogic.getPrimaryColor());
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchLoginSheet();
                    AnalyticsUtils.callerIdCallLogCardClicked(getContext());
                }
            });
            ImageView cancelImage = view.findViewById(R.id.cancel_image);
            cancelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeBannerItem();
                }
            });
        }
    }

    /**
     * The notification-access banner. Tapping it opens the notification access settings; on API 33
     * and above, when notification permission is missing, it first requests POST_NOTIFICATIONS and
     * onRequestPermissionsResult opens the settings after a grant. The cancel icon removes the row
     * and tells the banner manager it was dismissed.
     */
    private class NotificationAccessViewHolder extends RecyclerView.ViewHolder {

        public NotificationAccessViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isInEditMode()) {
                        return;
                    }

                    pendingRefresh = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (PermissionUtils.hasNotificationPermission(getContext())) {
                            startNotificationSettings();
                        } else {
                            notificationPermissionRequested = true;
                            int permissionsRequestCode = CALL_LOG_PERMISSIONS_REQUEST_CODE;
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, permissionsRequestCode);
                        }
                    } else {
                        startNotificationSettings();
                    }
                }
            });

            TextView subtitleTV = view.findViewById(R.id.subtitle);
            subtitleTV.setText("Allow Easy Dialer to show missed calls notifications");

            ImageView cancelImage = view.findViewById(R.id.cancel_image);
            cancelImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            cancelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isInEditMode()) {
                        return;
                    }

                    removeBannerItem();

                    NotificationsAccessBannerManager manager = NotificationsAccessBannerManager.INSTANCE;
                    manager.dismiss();
                }
            });

            getResources().getColor(ThemeUtils.getRedColor());

            ImageView missedImageBackground = view.findViewById(R.id.missed_image_background);
            missedImageBackground.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            ImageView missedImage = view.findViewById(R.id.missed_image);
            missedImage.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

            view.setBackgroundColor(SettingsLogic.getPrimaryColor());
        }
    }

    private boolean isInEditMode() {
        return actionMode != null;
    }

    private class SelectionActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            if (listener != null) {
                listener.onFragmentEditModeCreated();
            }

            // Tints the status bar while the action mode is open. onDestroyActionMode restores it
            // from the primary color.
            int color = UiUtils.getPrimaryDarkColor(Color.parseColor("#9B9B9B"));
            getActivity().getWindow().setStatusBarColor(color);

            actionMode.getMenuInflater().inflate(R.menu.resotre_backup_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.action_delete) {
                // Delete with nothing selected is ignored and not consumed.
                if (selectedIds.size() == 0) {
                    return false;
                }

                confirmDelete();
                return true;
            } else if (itemId == R.id.action_select_all) {
                selectAll();
                return true;
            }
            return false;
        }

        /**
         * Runs whenever the mode ends: from toggleSelection, from the delete task or from the
         * user. actionMode is set to null before the redraw, so every row binds as unselected and
         * its icon becomes clickable again.
         */
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            if (getActivity() != null) {
                int color = UiUtils.getPrimaryDarkColor(SettingsLogic.getPrimaryColor());
                getActivity().getWindow().setStatusBarColor(color);
            }

            selectedIds.clear();
            CallLogFragment.this.actionMode = null;
            adapter.notifyItemRangeChanged(0, items.size());

            if (listener != null) {
                listener.onFragmentEditModeDestroyed();
            }
        }

        /**
         * Builds the confirmation dialog. With three groups selected the button reads "Delete
         * (3)", and the message uses the single-log question only when exactly one group is
         * selected.
         */
        private void confirmDelete() {
            int totalSelected = selectedIds.size();
            String positiveBtn = String.format("%s (%s)", new Object[]{getString(R.string.Delete), totalSelected});
            String negativeBtn = getString(R.string.Cancel);
            String message = (totalSelected == 1) ? getString(R.string.Delete_log_question)
                    : getString(R.string.Delete_s_selected_logs, totalSelected);

            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int action) {
                    switch (action) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialogInterface.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            deleteSelected();
                            break;
                    }
                }

                // Each selected row stands for several calls, so every call id of every selected
                // group is collected.
                private void deleteSelected() {
                    ArrayList<String> callLogIds = new ArrayList<>();

                    for (Object obj : items) {
                        ListItem item = (ListItem) obj;
                        if (item.getViewType() == 0) {
                            GroupedCallLogs item1 = ((CallLogGroupItem) item).logs;
                            if (selectedIds.contains(item1.getFirstCallDate())) {

                                ArrayList<CallLogData> logs = item1.getCallLogsList();
                                if (logs != null) {

                                    for (CallLogData log : logs) {
                                        callLogIds.add(log.getId());
                                    }
                                }
                            }
                        }
                    }

                    // The ids are wrapped in a String[][] so the varargs call passes them as one
                    // array, which doInBackground reads as callIdArrays[0].
                    String[][] params = new String[][]{callLogIds.toArray(new String[callLogIds.size()])};
                    // SERIAL_EXECUTOR makes successive deletions run one after another, never at
                    // the same time.
                    new DeleteCallLogsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
                }
            };

            DialogUtils.createTwoButtonsDialog(getActivity(), message, positiveBtn, negativeBtn, dialogListener).show();
        }

        /**
         * Counts the call group rows as the list size minus one banner row, if present. With
         * [banner, g1, g2, g3] that count is 3: a selection of {g1} becomes all three groups, and
         * a full selection is cleared while the action mode stays open.
         */
        private void selectAll() {
            int size = items.size();

            int focused = size;
            if (hasCallerIdBannerItem() || hasNotificationAccessBannerItem()) {
                focused = size - 1;
            }

            // Selects every call log, or clears the selection when everything is already selected
            if (selectedIds.size() != focused) {
                selectedIds.clear();
                for (Object obj : items) {
                    ListItem listItem = (ListItem) obj;
                    if (listItem.getViewType() == 0) {
                        CallLogGroupItem item = (CallLogGroupItem) listItem;
                        selectedIds.add(item.logs.getFirstCallDate());
                    }
                }

                adapter.notifyItemRangeChanged(0, items.size());
                setSelectedTitle();
            } else {
                selectedIds.clear();
                adapter.notifyItemRangeChanged(0, items.size());
                setSelectedTitle();
            }
        }
    }

    private boolean isIdSelected(long id) {
        // Rows show as selected only in edit mode, and the null check covers the time before
        // onCreate creates the set.
        return isInEditMode() && (selectedIds != null) && selectedIds.contains(id);
    }

    private void setSelectedTitle() {
        if (actionMode == null) {
            return;
        }

        // Formats the S_selected string with the current count as the action mode title.
        String title = String.format(getString(R.string.S_selected), selectedIds.size());
        actionMode.setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_call_log_fragment, container, false);
        return fragmentView;
    }

    /**
     * items was already built from the cache in onCreate, so the adapter has rows to show at once.
     * A database reload is then started to refresh them.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("CallLogFragment", "onViewCreated");

        adapter = new CallLogAdapter();

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are turned off so notifyItemChanged redraws a row without a
        // cross-fade, which matters when selection toggles quickly.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        setupScrollListener();
        recyclerView.setAdapter(adapter);

        emptyLayout = view.findViewById(R.id.empty_layout);
        progressBar = view.findViewById(R.id.empty_progress_bar);
        noContactsView = view.findViewById(R.id.no_contacts_found_textView);
        int textColor = getResources().getColor(ThemeUtils.getSubtitleColor());
        noContactsView.setTextColor(textColor);
        // Shows the empty layout right away when the cached list is empty.
        updateVisibility();

        CallerIdLogic callerIdLogic = CallerIdLogic.getInstance();
        callerIdLogic.refreshCallerIdEnabled();

        if (items.isEmpty()) {
            Log.d("CallLogFragment", "onViewCreated items empty");
            getAllCallLogsFromDataBaseAsync();
        }

        // If the branch above already started a load, loading is true here, because onPreExecute
        // runs synchronously inside executeOnExecutor, so this call returns at once; otherwise it
        // starts the load.
        getAllCallLogsFromDataBaseAsync();
    }

    /**
     * Banners are only ever placed at index 0, so only that row is checked.
     */
    private boolean hasCallerIdBannerItem() {
        return (adapter != null) &&
                (items != null) &&
                !items.isEmpty() &&
                (((ListItem) items.get(0)).getViewType() == 2);
    }

    private boolean hasNotificationAccessBannerItem() {
        return (adapter != null) &&
                (items != null) &&
                !items.isEmpty() &&
                (((ListItem) items.get(0)).getViewType() == 1);
    }

    /**
     * The listener is null when the host activity does not implement the interface, and every
     * caller checks for null before using it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnCallLogFragmentInteractionListener) {
            listener = (OnCallLogFragmentInteractionListener) context;
        } else {
            listener = null;
            Logger.e("Activity must implement OnCallLogFragmentInteractionListener");
        }
    }

    /**
     * Builds the first rows from the cache before any view exists. EventBus and the local receiver
     * are registered here and unregistered in onDestroy, so they stay active while the view is
     * destroyed and recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = buildItems(loadCachedCallLogs(), true);
        pendingRefresh = false;
        loading = false;
        bannerDismissed = false;

        selectedIds = new HashSet<>();

        EventBus.getDefault().register(this);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.registerReceiver(receiver, new IntentFilter(RECEIVER_INTENT_FILTER));
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.unregisterReceiver(receiver);

        super.onDestroy();
    }

    /**
     * Deletes call ids off the main thread, with the progress dialog shown from onPreExecute until
     * onPostExecute.
     */
    private class DeleteCallLogsTask extends AsyncTask<String[], Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set before the dialog appears, so an updateVisibility triggered meanwhile does not
            // dismiss it.
            deleting = true;

            showProgressDialog();

            Logger.w("[DeleteCallLogsTask] onPreExecute()");
        }

        @Override
        protected Void doInBackground(String[]... callIdArrays) {
            final String[] callIds = callIdArrays[0];

            // Falls back to the application context when the fragment is detached
            Context context = getActivity();
            // The fragment may detach while the task runs, so the application context is used for
            // the deletion instead.
            if (context == null) {
                context = SimplerApplication.getContext();
            }

            CallLogLogic.getInstance().deleteCallLogs(context, callIds);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Nothing below runs once the fragment is no longer added, since the steps below touch
            // views and the adapter.
            if (!isAdded()) {
                return;
            }

            // With exactly one group selected, its row is removed here at once. With several
            // groups, no rows are removed in this method.
            if (selectedIds.size() == 1) {
                for (int i = 0; i < items.size(); i++) {
                    ListItem item = (ListItem) items.get(i);
                    if (item.getViewType() == 0) {
                        GroupedCallLogs item1 = ((CallLogGroupItem) item).logs;
                        if (selectedIds.contains(item1.getFirstCallDate())) {

                            // The loop stops after one removal, so the shifted indices after i are
                            // never visited.
                            items.remove(i);
                            adapter.notifyItemRemoved(i);
                            updateVisibility();
                            break;
                        }
                    }
                }
            }

            if (actionMode != null) {
                // Finishing the mode clears the selection through onDestroyActionMode. It has to
                // come after the loop above, which still reads selectedIds.
                actionMode.finish();
            }

            deleting = false;

            dismissProgressDialog();

            Logger.w("[DeleteCallLogsTask] onPostExecute()");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 comes from launchLoginSheet. After a successful login, if the banner
        // was not dismissed, row 0 is replaced by the notification banner when that banner is
        // still needed, and otherwise a caller-id banner at row 0 is removed.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                CallerIdLogic callerIdLogic = CallerIdLogic.getInstance();
                callerIdLogic.refreshCallerIdEnabled();

                NotificationsAccessBannerManager manager = NotificationsAccessBannerManager.INSTANCE;

                if (!items.isEmpty() && !bannerDismissed) {

                    if (manager.isNeedNotificationsAccessBanner() && !manager.isHaveNotificationAccess(requireContext())) {
                        items.set(0, new NotificationsAccessBannerItem());
                        adapter.notifyItemChanged(0);
                    } else if (((ListItem) items.get(0)).getViewType() == 2) {
                        items.remove(0);
                        adapter.notifyItemRemoved(0);
                    }
                }

                Context context = getContext();
                // Reloads the list only with phone permissions. notifyDataSetChanged redraws the
                // current rows right away, and the reload replaces them later.
                if (PermissionUtils.hasPhonePermissions(context)) {
                    getAllCallLogsFromDataBaseAsync();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Without phone permissions no cached log is read, so nothing from an earlier grant is shown.
     */
    private ArrayList loadCachedCallLogs() {
        Context context = getActivity();
        if (PermissionUtils.hasPhonePermissions(context)) {
            return FilesUtils.loadCallLogsFromFile();
        } else {
            return new ArrayList();
        }
    }

    /**
     * Loads grouped calls from the database on the thread pool and replaces the whole list. The
     * new list is also saved to the cache file for the next onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    public void getAllCallLogsFromDataBaseAsync() {
        // Since onPreExecute sets loading on the calling thread before the task is queued,
        // repeated calls while a load is pending return here.
        if (loading) {
            return;
        }

        new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = true;

                // The spinner replaces the "no contacts" text only while the empty layout is
                // showing, so a non-empty list is not hidden during a refresh.
                if ((emptyLayout != null) && (emptyLayout.getVisibility() == View.VISIBLE)) {
                    progressBar.setVisibility(View.VISIBLE);
                    noContactsView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            protected ArrayList doInBackground(Void... params) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return CallLogLogic.getInstance().getGroupedCallsFromDB(getActivity(), 0L);
            }

            @Override
            protected void onPostExecute(ArrayList list) {
                super.onPostExecute(list);
                // Cleared before the isAdded check, so a later call can load again even if this
                // result is thrown away.
                loading = false;

                if (!isAdded()) {
                    return;
                }

                // A null result keeps the current rows, and updateVisibility still hides the
                // spinner.
                if (list != null) {
                    items = buildItems(list, true);
                    adapter.resetCache();
                    adapter.notifyDataSetChanged();
                    FilesUtils.saveCallLogsToFile(list);
                }

                updateVisibility();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != CALL_LOG_PERMISSIONS_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Opens the notification access settings only when every requested permission was granted;
        // a denial does nothing more.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            startNotificationSettings();
        }
    }

    private void startNotificationSettings() {
        Context context = getContext();
        SettingsLogic.getInstance().startDeviceNotificationAccessSettings(context);
    }

    /**
     * Rechecks whether the notification banner is still needed, and redraws every row so changes
     * made on other screens show up.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshNotificationBanner();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Delivered on the main thread. It refreshes the caller-id state and redraws the rows so names
     * and badges follow it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallerIdEvent(CallerIdEvent event) {
        Log.d("CallLogFragment", "onCallerIdEvent");
        CallerIdLogic.getInstance().refreshCallerIdEnabled();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * After a logout, bannerDismissed is cleared, so the next rebuild may show a banner again. The
     * list is then reloaded if phone permissions allow it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        Log.d("CallLogFragment", "onLoginEvent");
        CallerIdLogic.getInstance().refreshCallerIdEnabled();
        if (!event.isLoggedIn) {
            bannerDismissed = false;
        }

        Context context = getContext();
        if (PermissionUtils.hasPhonePermissions(context)) {
            getAllCallLogsFromDataBaseAsync();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Wraps each group in a row. A banner is added only when showBanner is true, the list is not
     * empty and no banner was dismissed. For a user who is not a social user, the caller-id banner
     * comes first and returns at once, so the list never gets two banners; otherwise the
     * notification banner is added if access is still missing.
     */
    private ArrayList buildItems(ArrayList logs, boolean showBanner) {
        ArrayList<ListItem> tempList = new ArrayList<>();

        if (!logs.isEmpty()) {
            for (Object item : logs) {
                GroupedCallLogs item1;
                item1 = (GroupedCallLogs) item;
                tempList.add(new CallLogGroupItem(item1));
            }
        }

        NotificationsAccessBannerManager manager = NotificationsAccessBannerManager.INSTANCE;
        if (showBanner && !tempList.isEmpty() && !bannerDismissed) {
            UserManager mgr = UserManager.Companion.getInstance();
            if (!mgr.isSocialUser()) {
                CallerIdBannerManager callerIdMgr = CallerIdBannerManager.INSTANCE;
                if (callerIdMgr.isNeedCallerIdBanner()) {
                    tempList.add(0, new CallerIdBannerItem());
                    // Each time a banner row is built, its manager is told it was shown, which
                    // happens on every full rebuild that adds one.
                    callerIdMgr.bannerShowed();
                    return tempList;
                }
            }

            if (manager.isNeedNotificationsAccessBanner() && !manager.isHaveNotificationAccess(requireContext())) {
                tempList.add(0, new NotificationsAccessBannerItem());
                manager.bannerShowed();
            }
        }

        return tempList;
    }

    /**
     * When notification access has been granted since the banner appeared, the banner is removed
     * after 500 ms. The runnable checks for the banner again, because the list may change during
     * the delay.
     */
    private void refreshNotificationBanner() {
        if (!hasNotificationAccessBannerItem()) {
            return;
        }

        NotificationsAccessBannerManager manager = NotificationsAccessBannerManager.INSTANCE;

        if (manager.isHaveNotificationAccess(getContext())) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (hasNotificationAccessBannerItem()) removeBannerItem();
                    updateVisibility();
                }
            };

            // The Handler is bound to the looper of the calling thread, which is the main thread
            // when called from onResume.
            Handler handler = new Handler();
            handler.postDelayed(runnable, 500);
        }

        pendingRefresh = false;
    }

    /**
     * The caller must make sure row 0 is a banner, since row 0 is removed without checking. The
     * dismissed flag also stops later rebuilds from adding it back.
     */
    private void removeBannerItem() {
        bannerDismissed = true;
        items.remove(0);
        adapter.notifyItemRemoved(0);
    }

    /**
     * Reports scroll state to the host, but not in edit mode or without a listener. The boolean is
     * true when idle, and a drag start sends an extra callback.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (isInEditMode() || (listener == null)) {
                    return;
                }

                listener.onFragmentScrollStateChanged(newState == RecyclerView.SCROLL_STATE_IDLE);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    listener.onFragmentScrollDragging();
                }
            }
        });
    }

    /**
     * Needs the views from onViewCreated. The progress dialog is dismissed unless a deletion is
     * running. An empty list shows the empty layout with its text and hides the spinner.
     */
    private void updateVisibility() {
        if (!deleting) {
            dismissProgressDialog();
        }

        if ((items == null) || items.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            noContactsView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the login bottom sheet with request code 100. Its result is handled in
     * onActivityResult.
     */
    private void launchLoginSheet() {
        Intent intent = new Intent(getContext(), LoginBottomSheetActivity.class);
        intent.putExtra("extra_subtitle_text_res_id", R.string.Login_to_reveal_unknown_callers);
        intent.putExtra("extra_came_from", "call_log_turn_on_caller_id_card");
        startActivityForResult(intent, 100);
    }

    /**
     * The analytics event is logged before the permission check, so it is counted even when no
     * call starts. Uri.encode escapes characters such as '#' in the tel URI, and any failure to
     * start the call is ignored.
     */
    private void dialNumberInternal(String number, String analyticsSubject) {
        Context context = getContext();
        AnalyticsUtils.dialingEvent(context, analyticsSubject);

        if (!PermissionUtils.hasPhonePermissions(getActivity())) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CALL);
        String encodedNumber = Uri.encode(number);
        intent.setData(Uri.parse("tel:" + encodedNumber));
        try {
            startActivity(intent);
        } catch (Exception ignored) {}
    }
}
