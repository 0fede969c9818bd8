/*
 * Shows the details screen for one group of call-log entries that share a phone number: a caller
 * header, the number row, a date heading, one row per call and, on a default-dialer install, a
 * block row. onCreate reads the GroupedCallLogs extra, resolves the contact through
 * loadCallLogContact and builds the flat items list, whose viewType codes drive CallLogAdapter.
 * The adapter's binders read fragment fields (number, contactId, callerName, emails, whatsappMap),
 * so those fields must be loaded before the RecyclerView binds. onResume reloads the contact when
 * contacts changed after lastRefreshTime. Blocking, deletion, dialing and messaging all act on the
 * same number field.
 */
package com.milavio.ui.fragments.home;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.contactinfo.Email;
import com.milavio.domain.features.call_log.models.CallLogContact;
import com.milavio.domain.features.call_log.models.CallLogData;
import com.milavio.domain.features.call_log.models.GroupedCallLogs;
import com.milavio.domain.features.caller_id.models.Caller;
import com.milavio.events.LoginEvent;
import com.milavio.logic.BlockLogic;
import com.milavio.logic.CallLogLogic;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.TasksLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.ContactDetailsActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.ui.views.ContactDetailsQuickAction;
import com.milavio.ui.views.TextWithSubtitleView;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialerUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class CallLogDetailsFragment extends BaseFragment {

    /**
     * Created in onViewCreated, so it stays null until the view exists; refreshBlockItems checks
     * for that.
     */
    private CallLogAdapter adapter;
    /**
     * Raw list of CallLogData in the order the extra supplies it; index 0 is read as the newest
     * call for the date heading and the caller-id lookup, so the list must not be empty.
     */
    private ArrayList callLogs;
    private String number;
    private String phoneType;
    /**
     * Package-private because EmailClickListener reads it directly; holds Email objects, or null
     * when the contact has none, which disables the email quick action.
     */
    ArrayList emails;
    private String contactName;
    private String callerName;
    private String organization;
    /**
     * -1 when the number matches no saved contact; header and menu logic branch on this value.
     */
    private long contactId;
    /**
     * Wall-clock millis of the last contact load, compared in onResume with the tasks'
     * contacts-change time.
     */
    private volatile long lastRefreshTime;
    /**
     * Maps a key from ContactsLogic.getWhatsappKey to the number placed in the chat link; fetched
     * in onCreate and again on a contact reload in onResume for the resolved contactId.
     */
    private HashMap whatsappMap;
    /**
     * Flat adapter model: each ListItem carries the view type that picks both the layout and the
     * binder.
     */
    private ArrayList items;
    /**
     * Set when toggleBlock started the login screen, so only that login repeats the block.
     */
    private boolean blockPendingLogin;

    //////////////////////////
    // CLASS - Call Log Items
    //////////////////////////
    private class ListItem {
        /**
         * Codes used throughout: 0 caller header, 1 phone row, 2 date heading, 3 call row, 4
         * divider, 5 block row.
         */
        public int viewType;

        public ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    private class CallLogItem extends ListItem {
        public CallLogData callLog;

        public CallLogItem(CallLogData callLog) {
            // Call rows always carry view type 3, and only this subclass holds per-row data.
            super(3);
            this.callLog = callLog;
        }
    }

    /**
     * Binding reads the fragment's fields instead of per-item data, except for call rows, so a
     * change to number or contact state needs a notify to show.
     */
    private class CallLogAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        public CallLogAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes from the item itself, so positions and types stay in step with the
            // items list.
            return ((ListItem)items.get(position)).viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each case inflates the layout for one view-type code; the holder constructors do the
            // one-time styling and click wiring.
            switch (viewType) {

                case 0: {
                    final View view = inflater.inflate(R.layout.call_details_caller_layout, parent, false);
                    return new CallerViewHolder(view);
                }

                case 1: {
                    final View view = inflater.inflate(R.layout.contact_details_phone_layout, parent, false);
                    return new PhoneViewHolder(view);
                }

                case 2: {
                    final View view = inflater.inflate(R.layout.call_log_details_call_date_layout, parent, false);
                    return new DateViewHolder(view);
                }

                case 3: {
                    final View view = inflater.inflate(R.layout.call_log_details_item_layout, parent, false);
                    return new CallLogViewHolder(view);
                }

                case 4: {
                    final View view = inflater.inflate(R.layout.contact_details_divider_layout, parent, false);
                    return new DividerViewHolder(view);
                }

                case 5: {
                    final View view = inflater.inflate(R.layout.block_caller_item_layout, parent, false);
                    return new BlockViewHolder(view);
                }

                // An unknown code yields null, so every type added to items must have a case here.
                default:
                    return null;
            }
        }

        /**
         * The text is set only when this app is the default dialer; otherwise the layout's own
         * text stays.
         */
        private void updateBlockText(BlockViewHolder holder) {
            if (DialerUtils.INSTANCE.isDefaultDialer(requireContext(), requireContext().getPackageName())) {
                if (BlockLogic.getInstance().isBlocked(number)) {
                    holder.titleView.setText(R.string.unblock_this_caller);
                } else {
                    holder.titleView.setText(R.string.block_this_caller);
                }
            }
        }

        /**
         * Picks a label and icon from the call-direction code, then lets a blocked flag override
         * both.
         */
        private void bindCallLogItem(CallLogViewHolder holder, CallLogItem callLogItem) {

            final CallLogData callLog = callLogItem.callLog;

            int directionCode = callLog.getDirectionCode();
            holder.durationText.setVisibility(View.VISIBLE);

            String callLogDetails = "";
            int callLogDetailsImage = -1;

            // Direction codes other than outgoing, incoming and missed leave the label empty and
            // the icon at -1, which hides the image below.
            switch (directionCode) {

                case android.provider.CallLog.Calls.OUTGOING_TYPE:

                    callLogDetails = getContext().getString(R.string.Outgoing_call);
                    callLogDetailsImage = R.drawable.ic_calllog_outgoing_call;

                    break;

                case android.provider.CallLog.Calls.INCOMING_TYPE:

                    callLogDetails = getContext().getString(R.string.Incoming_call);
                    callLogDetailsImage = R.drawable.ic_calllog_incoming_call;

                    break;

                case android.provider.CallLog.Calls.MISSED_TYPE:

                    callLogDetails = getContext().getString(R.string.Missed_call);
                    holder.durationText.setVisibility(View.GONE);
                    callLogDetailsImage = R.drawable.ic_calllog_missed_call;

                    break;
            }

            // Checked after the direction switch so a blocked call shows as blocked whatever its
            // direction.
            if (callLog.isBlocked()) {
                callLogDetails = getContext().getString(R.string.Blocked_call);
                holder.durationText.setVisibility(View.GONE);
                callLogDetailsImage = R.drawable.ic_call_block;
            }

            if (callLogDetailsImage != -1) {
                holder.directionImage.setImageResource(callLogDetailsImage);
                holder.directionImage.setVisibility(View.VISIBLE);
            } else {
                holder.directionImage.setVisibility(View.GONE);
            }

            holder.directionText.setText(callLogDetails);
            holder.dateText.setText(StringsUtils.getCallLogDateString(getContext(), callLog.getCallDate()));
            holder.durationText.setText(StringsUtils.getCallLogDurationString(getContext(), callLog.getCallDuration()));
        }

        /**
         * Name priority is the caller-id name, then the contact name, then the raw number; the
         * identified badges appear only in the first case.
         */
        private void bindCallerHeader(CallerViewHolder holder) {

            // Figure out the displayed name
            String name;

            if (callerName != null) {
                name = callerName;
                holder.identifiedImage.setVisibility(View.VISIBLE);

                holder.callerIdBadge.setVisibility(View.VISIBLE);
                holder.callerIdBadgeBackground.setVisibility(View.VISIBLE);
            } else if (contactName != null) {
                name = contactName;
                holder.identifiedImage.setVisibility(View.GONE);

                holder.callerIdBadge.setVisibility(View.GONE);
                holder.callerIdBadgeBackground.setVisibility(View.GONE);
            } else {
                name = number;
                holder.identifiedImage.setVisibility(View.GONE);

                holder.callerIdBadge.setVisibility(View.GONE);
                holder.callerIdBadgeBackground.setVisibility(View.GONE);
            }

            holder.textWithSubtitle.setTitle(name);

            // Passing null clears any subtitle so a recycled header shows none.
            if (organization != null) {
                holder.textWithSubtitle.setSubtitles(organization);
            } else {
                holder.textWithSubtitle.setSubtitles(null);
            }

            // For a saved contact the avatar is keyed by contact id; otherwise the number is
            // parsed as a long, e.g. "5551234" gives 5551234, while an empty or non-numeric number
            // throws and leaves -1.
            long avatarId = contactId;

            if (avatarId < 0) {
                avatarId = -1;
                try {
                    avatarId = Long.parseLong(number);
                } catch (Exception e) {

                }
            }

            holder.avatar.showContactAvatarNoPlaceHolder(name, avatarId, true);
            holder.avatar.setLargeLetter();

            // Saved contacts get the chat and email actions, enabled by whether an address or map
            // entry exists; unsaved numbers get only the add action.
            if (contactId > 0) {
                if (emails != null) {
                    holder.emailAction.enableView();
                } else {
                    holder.emailAction.disableView();
                }

                String whatsappNumber = ContactsLogic.getInstance().getWhatsappKey(number);
                if (whatsappNumber != null && whatsappMap.containsKey(whatsappNumber)) {
                    holder.whatsappAction.enableView();
                } else {
                    holder.whatsappAction.disableView();
                }

                holder.whatsappAction.setVisibility(View.VISIBLE);
                holder.emailAction.setVisibility(View.VISIBLE);

                holder.addAction.setVisibility(View.GONE);
            } else {
                holder.addAction.setVisibility(View.VISIBLE);
                holder.whatsappAction.setVisibility(View.GONE);
                holder.emailAction.setVisibility(View.GONE);
            }

            // The arrow and avatar click that open contact details are only offered for a saved
            // contact.
            if (contactId > 0) {
                holder.arrowIcon.setVisibility(View.VISIBLE);
                holder.avatarLayout.setClickable(true);
            } else {
                holder.arrowIcon.setVisibility(View.GONE);
                holder.avatarLayout.setClickable(false);
            }
        }

        private void bindPhoneItem(PhoneViewHolder holder) {
            holder.titleView.setText(number);

            if (phoneType != null) {
                holder.subtitleView.setText(phoneType);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            // The same key lookup as in the header decides whether the number has a chat entry.
            String whatsappNumber = ContactsLogic.getInstance().getWhatsappKey(number);
            if (whatsappNumber != null && whatsappMap.containsKey(whatsappNumber)) {
                holder.whatsappImageView.setVisibility(View.VISIBLE);
            } else {
                holder.whatsappImageView.setVisibility(View.GONE);
            }

            // Hide the WhatsApp and SMS shortcuts
            holder.whatsappImageView.setVisibility(View.GONE);
            holder.smsImageView.setVisibility(View.GONE);

            // The blocked marker is shown only when this app is the default dialer and BlockLogic
            // reports the number as blocked.
            if (DialerUtils.INSTANCE.isDefaultDialer(requireContext(), requireContext().getPackageName())) {
                boolean isBlocked = BlockLogic.getInstance().isBlocked(number);
                holder.blockedImageView.setVisibility(isBlocked ? View.VISIBLE : View.GONE);
            } else {
                holder.blockedImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Types 2 and 4 have nothing to bind per position: the date text is fixed in
            // DateViewHolder's constructor and dividers only take a color.
            ListItem listItem = (ListItem) items.get(position);

            switch (listItem.viewType) {

                case 0:
                    bindCallerHeader((CallerViewHolder) holder);
                    break;

                case 1:
                    bindPhoneItem((PhoneViewHolder) holder);
                    break;

                case 3:
                    bindCallLogItem((CallLogViewHolder) holder, (CallLogItem) listItem);
                    break;

                case 5:
                    updateBlockText((BlockViewHolder) holder);
                    break;

            }
        }

        @Override
        public int getItemCount() {
            // items is null until onCreate has run, so the count falls back to 0.
            if (items != null) {
                return items.size();
            } else {
                return 0;
            }
        }

    }

    private class BlockViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public BlockViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            ImageView imageView = itemView.findViewById(R.id.image);

            imageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

            // The whole row toggles the block state; the login requirement and the default-dialer
            // check live in toggleBlock.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBlock();
                }
            });
        }
    }

    /**
     * Header holder that finds the views and wires every quick action once, when the holder is
     * created; visibility and enablement are set later in bindCallerHeader.
     */
    class CallerViewHolder extends RecyclerView.ViewHolder {

        ContactDetailsQuickAction whatsappAction, emailAction, addAction;
        ContactAvatar avatar;
        TextWithSubtitleView textWithSubtitle;
        ImageView identifiedImage;
        RelativeLayout avatarLayout;
        ImageView arrowIcon;
        ImageView callerIdBadge;
        ImageView callerIdBadgeBackground;

        public CallerViewHolder(View rootView) {

            super(rootView);

            avatar = rootView.findViewById(R.id.avatar);
            textWithSubtitle = rootView.findViewById(R.id.textWithSubtitle);
            identifiedImage = rootView.findViewById(R.id.identified_image_view);
            avatarLayout = rootView.findViewById(R.id.avatar_layout);
            arrowIcon = rootView.findViewById(R.id.arrow_icon);
            callerIdBadge = rootView.findViewById(R.id.caller_id_badge);
            callerIdBadgeBackground = rootView.findViewById(R.id.caller_id_badge_background);

            rootView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());

            // Call and SMS actions are always wired; chat, email and add are stored in fields
            // because bindCallerHeader shows or hides them.
            setupSmsAction(rootView);
            setupCallAction(rootView);
            setupWhatsAppAction(rootView);
            setupEmailAction(rootView);
            setupAddAction(rootView);

            int arrowColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor());
            arrowIcon.setColorFilter(arrowColor, PorterDuff.Mode.SRC_IN);

            // Reached only when bindCallerHeader made the layout clickable, i.e. for a saved
            // contact.
            avatarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtils.callDetailsScreenUserAction(getContext(), "contact_details_avatar_click");
                    openContactDetails();
                }
            });

            // The badge background takes the screen color and the badge the primary color, so the
            // badge reads as a cut-out over the avatar.
            int callerIdColor = ContextCompat.getColor(getContext(), ThemeUtils.getScreenBackgroundColor());
            callerIdBadgeBackground.setColorFilter(callerIdColor, PorterDuff.Mode.SRC_IN);

            int primaryColor = SettingsLogic.getPrimaryColor();
            callerIdBadge.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            identifiedImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        private void setupAddAction(View rootView) {
            addAction = (ContactDetailsQuickAction) rootView.findViewById(R.id.quick_add);
            addAction.setType(4);
            addAction.setQuickActionClickListener(new ContactDetailsQuickAction.OnQuickActionClickListener() {
                @Override
                public void onQuickActionClick() {
                    AnalyticsUtils.callDetailsScreenUserAction(getContext(), "add_contact_quick_action");
                    showAddNumberDialog();
                }
            });
        }

        private void setupCallAction(View rootView) {
            ContactDetailsQuickAction callAction = (ContactDetailsQuickAction) rootView.findViewById(R.id.quick_call);
            callAction.setType(1);
            callAction.setQuickActionClickListener(new ContactDetailsQuickAction.OnQuickActionClickListener() {
                @Override
                public void onQuickActionClick() {
                    AnalyticsUtils.callDetailsScreenUserAction(getContext(), "call_quick_action");
                    // Dialing needs phone permission; without it the tap only logs analytics and
                    // does nothing else.
                    if (PermissionUtils.hasPhonePermissions(getContext())) {
                        dialNumber("call_details_quick_action");
                    }
                }
            });
        }

        private void setupEmailAction(View rootView) {
            emailAction = (ContactDetailsQuickAction) rootView.findViewById(R.id.quick_email);
            emailAction.setType(3);
            // The email listener is a separate class that reads the fragment's emails field when
            // tapped, so it sees emails reloaded in onResume.
            emailAction.setQuickActionClickListener(new EmailClickListener(CallLogDetailsFragment.this));
        }

        private void setupSmsAction(View rootView) {
            ContactDetailsQuickAction smsAction = (ContactDetailsQuickAction) rootView.findViewById(R.id.quick_sms);
            smsAction.setType(0);
            smsAction.setQuickActionClickListener(new ContactDetailsQuickAction.OnQuickActionClickListener() {
                @Override
                public void onQuickActionClick() {
                    AnalyticsUtils.callDetailsScreenUserAction(getContext(), "text_quick_action");
                    launchSmsIntent();
                }
            });
        }

        private void setupWhatsAppAction(View rootView) {
            whatsappAction = (ContactDetailsQuickAction) rootView.findViewById(R.id.quick_whatsapp);
            whatsappAction.setType(2);
            whatsappAction.setQuickActionClickListener(new ContactDetailsQuickAction.OnQuickActionClickListener() {
                @Override
                public void onQuickActionClick() {
                    AnalyticsUtils.callDetailsScreenUserAction(getContext(), "whatsApp_quick_action");
                    openWhatsApp();
                }
            });
        }
    }

    private class PhoneViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, subtitleView;
        ImageView smsImageView, whatsappImageView, defaultValueImageView, blockedImageView;

        public PhoneViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_text_view);
            subtitleView = itemView.findViewById(R.id.subtitle_text_view);

            smsImageView = itemView.findViewById(R.id.sms_image_view);
            whatsappImageView = itemView.findViewById(R.id.whatsapp_image_view);

            defaultValueImageView = itemView.findViewById(R.id.default_value_image_view);
            // This screen has no default-number concept, so the marker is always hidden.
            defaultValueImageView.setVisibility(View.GONE);

            blockedImageView = itemView.findViewById(R.id.blocked_number_image_view);

            titleView.setTextColor(SettingsLogic.getPrimaryColor());
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());

            int primaryColor = SettingsLogic.getPrimaryColor();
            smsImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            smsImageView.setBackgroundResource(ThemeUtils.getClickableBackgroundTransparentNew());

            whatsappImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            whatsappImageView.setBackgroundResource(ThemeUtils.getClickableBackgroundTransparentNew());

            // The tap dials only when phone permission is granted, but the analytics event is sent
            // either way.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PermissionUtils.hasPhonePermissions(getContext())) {
                        dialNumber("call_details_number_click");
                    }
                    AnalyticsUtils.callDetailsScreenUserAction(getContext(), "call_number_click");
                }
            });

            smsImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchSmsIntent();
                }
            });

            whatsappImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWhatsApp();
                }
            });

            // Returning true consumes the long press so it does not also fire the click that
            // dials.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    copyNumber();
                    return true;
                }
            });
        }
    }

    /**
     * Holds the views for one call row; colors are applied once here, and text and icons are set
     * per call in bindCallLogItem.
     */
    private class CallLogViewHolder extends RecyclerView.ViewHolder {

        public TextView directionText, dateText, durationText;
        public ImageView directionImage;

        public CallLogViewHolder(View itemView) {
            super(itemView);

            directionText = itemView.findViewById(R.id.call_direction_text_view);
            dateText = itemView.findViewById(R.id.call_date_text_view);
            durationText = itemView.findViewById(R.id.call_duartion_text_view);
            directionImage = itemView.findViewById(R.id.call_direction_image_view);

            int titleColor = ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor());
            int subtitleColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor());

            directionText.setTextColor(titleColor);
            dateText.setTextColor(subtitleColor);
            durationText.setTextColor(subtitleColor);
        }
    }

    private class DateViewHolder extends RecyclerView.ViewHolder {

        public DateViewHolder(View itemView) {
            super(itemView);

            TextView titleText = itemView.findViewById(R.id.title);
            titleText.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            // Reads the first entry once, when the holder is built, and treats it as the newest
            // call of the group.
            CallLogData newestCallLog = (CallLogData) callLogs.get(0);
            long newestCallLogDate = newestCallLog.getCallDate();

            LocalDate today = LocalDate.now();
            LocalDate newestDate = new LocalDate(newestCallLogDate);

            // Counts whole calendar days in the local zone: 0 gives "Today", 1 gives "Yesterday",
            // anything else the full date.
            long daysGap = Days.daysBetween(newestDate, today).getDays();

            String dateText;
            if (daysGap == 0) {
                dateText = getString(R.string.Today);
            } else if (daysGap == 1) {
                dateText = getString(R.string.Yesterday);
            } else {
                Locale locale = SettingsLogic.getInstance().getLocalization();
                // Formats day, full month name and four-digit year in the app's chosen locale
                // rather than the device default.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", locale);
                dateText = dateFormat.format(newestCallLogDate);
            }

            titleText.setText(dateText);
        }
    }

    /**
     * Dividers only need the theme color; they have no per-position data.
     */
    private class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View itemView) {
            super(itemView);

            View divider = itemView.findViewById(R.id.divider);
            divider.setBackgroundResource(ThemeUtils.getDividerColor());
        }
    }

    ///////////////////////////////////////////////////////
    // CLASS - Delete Call Logs Task
    ///////////////////////////////////////////////////////
    private class DeleteCallLogsTask extends AsyncTask<String[], Void, Void> {

        /**
         * Shows a progress dialog, deletes every call id of the group off the main thread, then
         * leaves the screen.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();

            Logger.w("[DeleteCallLogsTask] onPreExecute()");
        }

        @Override
        protected Void doInBackground(String[]... args) {

            // Only the first varargs array is used; onOptionsItemSelected passes exactly one array
            // holding all ids.
            String callIDs[] = args[0];
            FragmentActivity activity = getActivity();
            CallLogLogic.getInstance().deleteCallLogs(activity, callIDs);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The fragment may have been detached while deleting; touching the activity or dialog
            // then would fail, so the task stops.
            if (!isAdded()) {
                return;
            }

            dismissProgressDialog();
            // With the group's calls gone there is nothing left to show, so the screen is closed.
            getActivity().onBackPressed();

            Logger.w("[DeleteCallLogsTask] onPostExecute()");
        }
    }

    ///////////////////////////////////////////////////////
    // LIFECYCLE
    ///////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_log_details, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the refresh clock at creation so only contact changes after this moment trigger a
        // reload in onResume.
        lastRefreshTime = System.currentTimeMillis();

        setHasOptionsMenu(true);

        // Registered here and unregistered in onDestroy so onLoginEvent can finish a block that
        // needed a login.
        EventBus.getDefault().register(this);

        // Get Extra Data
        Intent startIntent = getActivity().getIntent();
        Bundle args = startIntent.getExtras();
        // The group comes from the hosting activity's intent, not from fragment arguments; a
        // missing extra would fail here.
        GroupedCallLogs groupedCallLogs = (GroupedCallLogs) args.getSerializable("bundle_call_log");
        callLogs = groupedCallLogs.getCallLogsList();

        // The first call's number seeds the contact lookup; loadCallLogContact then sets number,
        // contactId and the rest.
        String firstNumber = ((CallLogData) callLogs.get(0)).getPhoneNumber();
        loadCallLogContact(firstNumber);

        // Must run after loadCallLogContact, because it needs the resolved contactId.
        whatsappMap = ContactsLogic.getInstance().getWhatsappMapForContact(getContext(), contactId);

        // Init Items
        items = new ArrayList();

        // 0 - Caller name
        items.add(new ListItem(0));

        // 4 - Divider
        items.add(new ListItem(4));

        // 1 - Phone number
        if (number != null && !number.isEmpty()) {
            // A private (empty) number gets no phone row or divider, so nothing offers to dial or
            // copy it.
            items.add(new ListItem(1));

            // 4 - Divider
            items.add(new ListItem(4));
        }

        // 2 - Call Log Date
        items.add(new ListItem(2));

        // 3 - Call Logs
        for (Object callLog : callLogs) {
            // One row per call, in the order of callLogs, after the date heading.
            items.add(new CallLogItem((CallLogData) callLog));
        }

        // 4 - Divider
        if (PackageLogic.getInstance().isDialerApp() && (number != null && !number.isEmpty()) && DialerUtils.INSTANCE.isDefaultDialer(requireContext(), requireContext().getPackageName())) {
            // The block row exists only for the dialer build, a non-empty number and a
            // default-dialer install, and it is decided once here.
            items.add(new ListItem(4));

            // 5 - Block
            items.add(new ListItem(5));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.call_log_details_menu, menu);

        // Deleting needs WRITE_CALL_LOG; without it the item is removed rather than shown
        // disabled.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            menu.removeItem(R.id.menu_delete_calllog);
        } else {
            MenuItem deleteItem = menu.findItem(R.id.menu_delete_calllog);
            deleteItem.setTitle(String.format("%s %s", getString(R.string.Delete), getString(R.string.Call_details).toLowerCase()));
        }

        // Both contact menu items need a saved contact, which loadCallLogContact marks with any id
        // other than -1.
        boolean isSavedContact = contactId != -1;
        menu.findItem(R.id.menu_edit_contact).setVisible(isSavedContact);
        menu.findItem(R.id.menu_contact_details).setVisible(isSavedContact);

        ThemeUtils.setMenuTextColor(requireContext(), menu);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init Adapter
        adapter = new CallLogAdapter();

        // Init RecyclerView
        RecyclerView recyclerView =view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Disable change animations
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Change animations are turned off so notifyItemChanged from refreshBlockItems redraws in
        // place instead of cross-fading.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh Contact
        long tasksOnChangeTime = TasksLogic.getInstance().getContactsOnChangeTime();
        // Example: created at 1000 and contacts changed at 1500 gives a reload, and
        // lastRefreshTime becomes 1500; a later resume with the change time still at 1500 does not
        // reload.
        boolean shouldRefresh = tasksOnChangeTime > lastRefreshTime;

        if (isAdded() && shouldRefresh) {
            // Reloads by the stored number rather than the first call's number, then rebinds every
            // row.
            loadCallLogContact(number);
            whatsappMap = ContactsLogic.getInstance().getWhatsappMapForContact(getContext(), contactId);
            adapter.notifyDataSetChanged();
            lastRefreshTime = tasksOnChangeTime;
        }

        // Rebuilds the menu so the edit and details items follow a contactId that may have
        // changed.
        getActivity().invalidateOptionsMenu();
        // Block state may have changed on another screen, so the block row and the phone row's
        // marker are rebound.
        refreshBlockItems();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    ///////////////////////////////////////////////////////
    // ON CLICK LISTENERS
    ///////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case handles one menu item, logs it and returns true to consume the selection.
        switch (item.getItemId()) {

            case R.id.menu_edit_contact:
                try {
                    // Opens the system contact editor for contactId; the extra asks it to return
                    // here after saving.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contactId)));
                    Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.Enable_native_contacts_app));
                    builder.setMessage(getString(R.string.Your_native_contacts_app_is_disabled_please_enable_it_to_continue));
                    builder.setPositiveButton(R.string.OK, null);
                    builder.show();
                }

                AnalyticsUtils.callDetailsScreenUserAction(getContext(), "edit_contact_overflow");

                return true;

            case R.id.menu_contact_details:
                openContactDetails();
                AnalyticsUtils.callDetailsScreenUserAction(getContext(), "contact_details_overflow");
                return true;

            case R.id.menu_delete_calllog:
                // Collects the id of every call in the group, so the whole group is deleted, not
                // just one call.
                String ids[] = new String[callLogs.size()];

                for (int i = 0; i < callLogs.size(); i++) {
                    CallLogData callLog = (CallLogData) callLogs.get(i);
                    ids[i] = callLog.getId();
                }

                new DeleteCallLogsTask().execute(ids);
                AnalyticsUtils.callDetailsScreenUserAction(getContext(), "delete_call_overflow");

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent loginEvent) {
        // Runs on the main thread after a login, repeating the block attempt that toggleBlock put
        // off while the user was not logged in.
        if (!blockPendingLogin) {
            return;
        }
        blockPendingLogin = false;
        toggleBlock();
    }

    ///////////////////////////////////////////////////////
    // LOGIC
    ///////////////////////////////////////////////////////
    private void loadCallLogContact(String phoneNumber) {

        CallLogLogic logic = CallLogLogic.getInstance();
        CallLogContact callLogContact = logic.getCallLogContact(getContext(), phoneNumber);

        // A found contact sets its own number, type, name, id, emails and organization; callerName
        // is cleared.
        if (callLogContact != null) {

            this.number = callLogContact.getNumber();
            this.phoneType = callLogContact.getPhoneType();
            this.contactName = callLogContact.getName();
            this.contactId = callLogContact.getId();
            emails = loadEmails();
            organization = loadOrganization();
            this.callerName = null;

        } else {
            // No saved contact: clears the contact fields and marks the id as -1.
            this.number = phoneNumber;
            this.phoneType = null;
            this.contactName = null;
            this.contactId = -1;
            this.emails = null;
            this.organization = null;

            // If there is no contact, it might be a private number
            if(phoneNumber.isEmpty()) {
                this.contactName = getString(R.string.Private_number);
            }

            CallerIdLogic callerIdLogic = CallerIdLogic.getInstance();
            // The caller-id cache is queried with the number and the first call's date.
            Caller caller = callerIdLogic.getCallerFromCache(number, ((CallLogData) callLogs.get(0)).getCallDate());

            this.callerName = caller != null ? caller.getName() : null;
        }
    }

    /**
     * Reads the contact's email rows and returns Email objects, or null when there are none or the
     * query fails; requires contactId to be set.
     */
    private ArrayList loadEmails() {
        Uri baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contactId)));
        Uri dataUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

        String [] projection =
                {
                        ContactsContract.CommonDataKinds.Email._ID,
                        ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.LABEL,
                        ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY,
                };

        Cursor cursor = null;

        try {
            ArrayList<String> contactEmails = new ArrayList<String>();
            ArrayList<Email> emails = new ArrayList<Email>();

            // Restricts the contact's data rows to the email MIME type; the Phone and Email
            // MIMETYPE columns are the same shared data column.
            String selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

            cursor = getContext().getContentResolver().query(dataUri, projection,
                    selection, null, null);

            // An empty result skips the loop and falls through to the empty check, which returns
            // null.
            if (cursor.moveToFirst()) {

                do {

                    // Reads column 1, the address (DATA); columns 2 and 3 are TYPE and LABEL in
                    // projection order.
                    String address = cursor.getString(1);

                    if (address != null) {
                        // Deduplicate case-insensitively, but keep the original address
                        String lowerCaseAddress = address.toLowerCase();
                        if (!contactEmails.contains(lowerCaseAddress)) {
                            contactEmails.add(lowerCaseAddress);

                            int type = cursor.getInt(2);
                            String customLabel = cursor.getString(3);

                            // A standard type (above 0) replaces the stored label with the
                            // system's localized type label; type 0, the custom type, keeps the
                            // user's label.
                            if (type > 0) {
                                customLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(this.getResources(), type, "").toString();
                            }

                            Email email = new Email(address, customLabel);
                            emails.add(email);
                        }
                    }

                } while (cursor.moveToNext());
            }

            // An empty list becomes null so callers need only a null check to disable email.
            if (emails.isEmpty()) {
                return null;
            }

            return emails;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    /**
     * Returns the first organization row of the contact, formatted for the header subtitle, or
     * null.
     */
    private String loadOrganization() {

        Uri baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contactId)));
        Uri dataUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

        String [] projection = new String[]
                {
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        ContactsContract.CommonDataKinds.Organization.TITLE,
                };

        String selection = ContactsContract.CommonDataKinds.Organization.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
        Cursor cursor = null;

        try {
            cursor = getContext().getContentResolver().query(dataUri, projection,
                    selection, null, null);

            // Only the first organization row is used, even if the contact has more.
            if (cursor.moveToFirst()) {
                String company = cursor.getString(0);
                String title = cursor.getString(1);

                return formatOrganization(company, title);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null) cursor.close();
        }

        return null;
    }

    /**
     * Combines a job title and a company into the header subtitle, skipping blank parts.
     */
    private String formatOrganization(String company, String title) {

        boolean hasTitle = title != null && !title.isEmpty();
        boolean hasCompany = company != null && !company.isEmpty();

        // Title T and company C give "T\nC", title first on two lines; one of them alone is
        // returned as is; both blank or null give null.
        if (hasTitle && hasCompany) {
            return String.format("%s\n%s", title, company);
        } else if (hasTitle) {
            return title;
        } else if (hasCompany) {
            return company;
        }

        return null;
    }

    /**
     * Callers check phone permission first, because ACTION_CALL places the call directly instead
     * of opening the dialer.
     */
    private void dialNumber(String from) {
        // Analytics Event
        AnalyticsUtils.dialingEvent(getContext(), from);

        Intent intent = new Intent(Intent.ACTION_CALL);
        // Encoding keeps characters such as '#' in the number from being parsed as URI syntax.
        intent.setData(Uri.parse("tel:" + Uri.encode(number)));
        startActivitySafely(intent);
    }

    private void launchSmsIntent() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The number is URI-encoded, as in dialNumber.
        intent.setData(Uri.parse("sms:" + Uri.encode(number)));
        startActivitySafely(intent);
    }

    /**
     * Package-private so EmailClickListener can use it; any exception while starting, such as no
     * matching activity, is logged and gives false instead of crashing.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void copyNumber() {
        // Copy the number to the clipboard.
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the number as plain text; the label is the clip description, not what is pasted.
        ClipData clipData = ClipData.newPlainText("Phonebook", number);
        clipboardManager.setPrimaryClip(clipData);

        String str = String.format(getString(R.string.S_copied), number);
        Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();

        AnalyticsUtils.callDetailsScreenUserAction(getContext(), "copy_number_to_clipboard");
    }

    /**
     * Opens this app's contact details screen for contactId, passing the id both as a contacts URI
     * and as an extra.
     */
    private void openContactDetails() {
        Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(String.valueOf(contactId))));
        intent.putExtra("launched_from_simpler", true);
        intent.putExtra("arg_contact_id", contactId);

        startActivitySafely(intent);
        // Runs after the start so the new screen slides in from the right while this one stays
        // still.
        getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
    }

    /**
     * Opens a chat link only when the number's key is in whatsappMap; the link uses the mapped
     * value, not the raw number.
     */
    private void openWhatsApp() {
        String whatsappNumberKey = ContactsLogic.getInstance().getWhatsappKey(number);

        if (whatsappNumberKey != null && whatsappMap.containsKey(whatsappNumberKey)) {
            String whatsappNumber = (String) whatsappMap.get(whatsappNumberKey);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.whatsapp");
            intent.setData(Uri.parse("https://wa.me/" + whatsappNumber));
            startActivitySafely(intent);
        }
    }

    /**
     * Blocks or unblocks the number; blocking needs a social login, and the LoginEvent then calls
     * this method again.
     */
    private void toggleBlock() {
        // Blocking is only offered when this app is the default dialer, so other installs do
        // nothing here.
        if (!DialerUtils.INSTANCE.isDefaultDialer(requireContext(), requireContext().getPackageName())) {
            return;
        }

        BlockLogic blockLogic = BlockLogic.getInstance();

        if (blockLogic.isBlocked(number)) {
            blockLogic.unblockNumber(number);
        } else {
            // Unblocking never needs a login; only a new block does.
            boolean socialUser = UserManager.Companion.getInstance().isSocialUser();

            if (!socialUser) {
                Intent loginIntent = new Intent(getContext(), LoginBottomSheetActivity.class);
                loginIntent.putExtra("extra_subtitle_text_res_id", R.string.Please_login_to_block_numbers);
                loginIntent.putExtra("extra_came_from", "block_number_from_call_details");
                // Leaves without blocking; after a login, onLoginEvent runs this method again and
                // the block goes through.
                blockPendingLogin = true;
                startActivity(loginIntent);

                return;
            }

            blockLogic.blockNumber(number);
        }

        // Reached only after a block or unblock actually changed, so the rows showing block state
        // are rebound.
        refreshBlockItems();
    }

    /**
     * Rebinds every row that shows block state: the block row's text and the phone row's marker.
     */
    private void refreshBlockItems() {
        if (items != null && adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                ListItem item = (ListItem) items.get(i);

                // Matches by view type rather than fixed positions, because the phone row is
                // missing for private numbers.
                if (item.viewType == 5 || item.viewType == 1) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Offers two choices: a new contact, or adding the number to an existing one; both prefill the
     * number.
     */
    private void showAddNumberDialog() {
        String title = getString(R.string.Add_phone_number);

        final String[] values = new String[]{
                getString(R.string.Create_new_contact),
                getString(R.string.Add_to_existing_contact)
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                // Choice 0 inserts a new contact and prefills the caller-id name when known;
                // choice 1 lets the user pick a contact to add to.
                if (which == 0) {
                    intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

                    if (callerName != null) {
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, callerName);
                    }
                } else {
                    intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                }

                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                // Asks the contacts editor to close after saving so the user returns to this
                // screen.
                intent.putExtra("finishActivityOnSaveCompleted", true);

                try {
                    startActivity(intent);

                    // Runs only when the editor started and the number had a caller-id name.
                    if (callerName != null) {
                        CallerIdLogic.getInstance().showLoveDialogOnSaveCallerId(getContext());
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.Enable_native_contacts_app));
                    builder.setMessage(getString(R.string.Your_native_contacts_app_is_disabled_please_enable_it_to_continue));
                    builder.setPositiveButton(R.string.OK, null);
                    builder.show();
                }
            }
        };

        // Tapping outside the dialog cancels it without starting any editor.
        final Dialog alertDialog = DialogUtils.createTraditionalListDialog(getActivity(), title, values, clickListener);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    @Override
    protected void setThemeValues(View view) {
        // Paints the screen background from the current theme.
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
