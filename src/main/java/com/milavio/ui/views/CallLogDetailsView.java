/*
 * Builds one row of a call-log details screen from a CallLogData, choosing its content once in the
 * constructor by mode. The title mode shows the contact's name with a tappable link to view or add
 * the contact; any other mode shows one call's direction icon and label, date and duration. Each
 * bind method inflates its own layout into this view, looks up the children, fills them from
 * callLogData and colors the text from ThemeUtils.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.data.calllog.CallLogData;
import com.milavio.merge.R;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

public class CallLogDetailsView extends LinearLayout {

    /**
     * Mode values for the constructor; any value other than MODE_TITLE falls through to the call
     * row.
     */
    public static final int MODE_TITLE = 0;
    public static final int MODE_CALL_LOG = 1;

    private CallLogData callLogData;

    /**
     * Stored for click handling; the title click handler built in bindTitleView is given this view
     * along with the contact id and number.
     */
    ICallLogViewClickListener listener;

    public CallLogDetailsView(Context context, CallLogData callLogData, int mode, ICallLogViewClickListener listener) {
        super(context);
        this.callLogData = callLogData;
        this.listener = listener;
        // The mode decides which layout is inflated, so each instance holds just one of the two
        // row layouts.
        if (mode == MODE_TITLE){
            bindTitleView();
        }
        else {
            bindCallLogView();
        }
    }

    private void bindCallLogView(){
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_call_log_details_layout, this, true);

        TextView direction = (TextView) findViewById(R.id.call_direction_text_view);
        TextView date = (TextView) findViewById(R.id.call_date_text_view);
        TextView duration = (TextView) findViewById(R.id.call_duartion_text_view);
        ImageView directionImage = (ImageView) findViewById(R.id.call_direction_image_view);

        /** Handle direction */
        String directionText = "";
        int drawableId = 0;
        // Direction codes 1, 2 and 3 set the label and icon; any other code leaves the empty label
        // and resource id 0 for the image. Only a missed call hides the duration.
        switch (callLogData.getDirectionCode()){
            case 1: // incoming
                directionText = "Incoming call";
                drawableId = R.drawable.ic_call_incoming_holo_dark;
                break;
            case 2: // outgoing
                directionText = "Outgoing call";
                drawableId = R.drawable.ic_call_outgoing_holo_dark;
                break;
            case 3: // missed
                directionText = "Missed call";
                drawableId = R.drawable.ic_call_missed_holo_dark;
                duration.setVisibility(GONE);
                break;
        }

        /** set views */
        directionImage.setImageResource(drawableId);
        direction.setText(directionText);
        date.setText(StringsUtils.getCallLogDateString(callLogData.getCallDate()));
        // The duration text is still set for missed calls, but its view is already gone.
        duration.setText(StringsUtils.getCallLogDurationString(callLogData.getCallDuration()));


        /** set colors */
        Resources res = getContext().getResources();
        direction.setTextColor(res.getColor(ThemeUtils.getTitleColor()));
        date.setTextColor(res.getColor(ThemeUtils.getSubtitleColor()));
        duration.setTextColor(res.getColor(ThemeUtils.getSubtitleColor()));
    }

    private void bindTitleView(){
        long contactId = callLogData.getContactId();
        String phoneNumber = callLogData.getPhoneNumber();

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_call_log_details_title_layout, this, true);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
        TextView subtitleTextView = (TextView) findViewById(R.id.subtitle_text_view);

        /** set click listener */
        OnClickListener onClickListener = new CallLogTitleClickListener(this, contactId, phoneNumber);

        String title = callLogData.getContactName();
        String subtitle = null;

        /* contact exists in phone's contacts */
        if (contactId != -1L){
            subtitle = "View contact's details";
        }
        /* contact doesn't exist in phone's contacts */
        else {
            /* proper phone number */
            if (phoneNumber != null && !phoneNumber.isEmpty()){
                // Example: an unsaved number shows "Add to contacts" as the title and the contact
                // name from callLogData below it.
                title = "Add to contacts";
                subtitle = callLogData.getContactName();
            }
            /* probably private or unknown phone number */
            else {
                // With no number there is nothing to view or add, so subtitle stays null and the
                // row is disabled below.
                subtitleTextView.setVisibility(GONE);
            }
        }

        /** set texts */
        titleTextView.setText(title);
        // subtitle is null only in the no-number case; the listener is cleared and the layout
        // disabled so the row does not respond to taps.
        if (subtitle == null){
            mainLayout.setOnClickListener(null);
            mainLayout.setEnabled(false);
        }
        else {
            subtitleTextView.setText(subtitle);
            mainLayout.setOnClickListener(onClickListener);
        }

        mainLayout.setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());

        Resources res = getContext().getResources();
        titleTextView.setTextColor(res.getColor(ThemeUtils.getTitleColor()));
        subtitleTextView.setTextColor(res.getColor(ThemeUtils.getSubtitleColor()));
    }

    public interface ICallLogViewClickListener {
        void onAddNumberToContacts(String phoneNumber);
        void onShowContactDetailsClick(long contactId);
    }
}
