/*
 * Shows the call log as headline rows and call rows. A call row groups one or more calls to a
 * number, with a contact image, the phone type, the call time and up to three direction icons.
 * Rows are recycled through a CallLogViewHolder stored as the view's tag, and the viewHolder field
 * carries the current holder from getView into the bind methods. Names and contact ids come from
 * ContactsLogic when its number map exists, and otherwise from the list item itself. A non-null
 * map of selected positions turns on selection mode, which changes row backgrounds and hides the
 * details image.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.data.calllog.CallLogData;
import com.milavio.data.calllog.CallLogListItem;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.LogicManager;
import com.milavio.merge.R;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallLogsAdapter extends ArrayAdapter {

	private int titleColor;
	private int subtitleColor;
	private int clickableBackground;
	private int headlineTextColor;
	private int dividerColor;
	private int editModeSelectedBackground;
	private int editModeBackground;
	private int editModeSelectedSubtitleColor;
	private int redColor;
	private ColorStateList editModeSubtitleColors;
	/**
	 * Null outside selection mode; in selection mode its keys are the selected row positions.
	 */
	private HashMap selectedPositions;
	/**
	 * Holder of the row being bound, set by createView or read from the tag in getView.
	 */
	private CallLogViewHolder viewHolder;
	ICallLogDetailsClickListener callLogDetailsClickListener;

	public CallLogsAdapter(Context context, List objects, ICallLogDetailsClickListener callLogDetailsClickListener) {
		super(context, R.layout.call_log_list_item_layout, objects);
		this.callLogDetailsClickListener = callLogDetailsClickListener;
		Resources res = getContext().getResources();
		titleColor = res.getColor(ThemeUtils.getTitleColor());
		subtitleColor = res.getColor(ThemeUtils.getSubtitleColor());
		clickableBackground = ThemeUtils.getClickableBackgroundSelector();
		headlineTextColor = res.getColor(ThemeUtils.getHeadlineTextColor());
		dividerColor = ThemeUtils.getDividerColor();
		editModeSelectedBackground = ThemeUtils.getEditModeSelectedBackground();
		editModeBackground = ThemeUtils.getEditModeBackgroundSelector();
		editModeSelectedSubtitleColor = res.getColor(ThemeUtils.getEditModeSubtitleTextSelected());
		editModeSubtitleColors = res.getColorStateList(ThemeUtils.getEditModeSubtitleTextSelector());
		redColor = res.getColor(ThemeUtils.getRedColor());
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		boolean isSection = isSection(position);

		// A recycled view is assumed to match this row's kind, which the list guarantees because
		// getItemViewType and getViewTypeCount are overridden.
		if (view == null)
			view = createView(isSection, parent);
		else
			viewHolder = (CallLogViewHolder) view.getTag();

		if (isSection)
			bindSectionItem(position);
		else {
			// The background step runs after binding so that its edit-mode text colors override
			// the normal subtitle colors set in bindCallLogItem.
			bindCallLogItem(position);
			applyItemBackground(position, view);
		}

		return view;
	}

	private void applyItemBackground(int position, View view) {

		if (!isSelectionMode())
			view.setBackgroundResource(clickableBackground);
		else {
			// Positions are looked up as boxed Integer keys; the map's values are not read.
			if (selectedPositions != null && selectedPositions.containsKey(position)) {
				view.setBackgroundResource(editModeSelectedBackground);
				viewHolder.phoneTypeTextView.setTextColor(editModeSelectedSubtitleColor);
				viewHolder.callTimeTextView.setTextColor(editModeSelectedSubtitleColor);
			} else {
				view.setBackgroundResource(editModeBackground);
				viewHolder.phoneTypeTextView.setTextColor(editModeSubtitleColors);
				viewHolder.callTimeTextView.setTextColor(editModeSubtitleColors);
			}
		}
	}

	private boolean isSelectionMode() {
		return selectedPositions != null;
	}

	private View createView(boolean isSection, ViewGroup parent) {

		View view;
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// Headline text color and divider are set only here at inflation, since they do not vary
		// per row.
		if (isSection) {
			view = inflater.inflate(R.layout.contacts_list_view_headline, parent, false);
			viewHolder = new CallLogViewHolder();
			viewHolder.titleTextView = (TextView) view.findViewById(R.id.text_view);
			viewHolder.titleTextView.setTextColor(headlineTextColor);
			View divider = view.findViewById(R.id.divider);
			divider.setBackgroundResource(dividerColor);
		} else {
			view = inflater.inflate(R.layout.call_log_list_item_layout, parent, false);
			viewHolder = new CallLogViewHolder();
			viewHolder.titleTextView = (TextView) view.findViewById(android.R.id.text1);
			viewHolder.phoneTypeTextView = (TextView) view.findViewById(R.id.phone_type_text_view);
			viewHolder.callTimeTextView = (TextView) view.findViewById(R.id.call_time_text_view);
			viewHolder.contactImageView = (ImageView) view.findViewById(android.R.id.icon);
			viewHolder.directionImageView1 = (ImageView) view.findViewById(R.id.call_direction_image_view_1);
			viewHolder.directionImageView2 = (ImageView) view.findViewById(R.id.call_direction_image_view_2);
			viewHolder.directionImageView3 = (ImageView) view.findViewById(R.id.call_direction_image_view_3);
			viewHolder.callLogImageView = (ImageView) view.findViewById(R.id.callLog_image_view);
		}
		// The tag is set for both kinds of row so getView can recover the holder from any recycled
		// view.
		view.setTag(viewHolder);
		return view;
	}

	private void bindCallLogItem(int position) {

		CallLogListItem listItem = (CallLogListItem) getItem(position);
		ContactsLogic contactsLogic = LogicManager.getInstance().getContactsLogic();
		boolean isNumberToIdMapNull = contactsLogic.isNumberToIdMapNull();
		// The name falls back to the phone number when the item has no title; the ContactsLogic
		// lookup below replaces it whenever the number map exists.
		String name = listItem.getTitle() != null ? listItem.getTitle() : listItem.getPhoneNumber();

		if (!isNumberToIdMapNull)
			name = contactsLogic.getNameFromNumberKey(listItem.getPhoneNumber(), listItem.getNumberMapKey(), getContext());

		// set name
		viewHolder.titleTextView.setText(name);

		// load image
		long contactId = isNumberToIdMapNull ? listItem.getContactId() : contactsLogic.getContactIdFromNumberKey(listItem.getNumberMapKey());

		// without a known contact, a numeric name is used as the image id
		long imageId = contactId == -1L && StringsUtils.isNumber(name) ? Long.parseLong(name) : contactId;
		// For example, with contactId -1 and the name 5551234, the image is requested for id
		// 5551234; with contactId 42, id 42 is used whatever the name.
		UiUtils.loadContactRoundImageAsync(getContext(), imageId, viewHolder.contactImageView);

		// set image on click listener
		if (contactId != -1L) {
			// Only a known contact (id other than -1) gets an image click handler. A recycled row
			// may still hold another contact's handler, so the else branch clears it.
			viewHolder.contactImageView.setOnClickListener(new CallLogContactImageClickListener(this, contactId));
		} else {
			// Clearing the listener alone would leave the view clickable, so clickable and
			// focusable are switched off explicitly.
			viewHolder.contactImageView.setOnClickListener(null);
			viewHolder.contactImageView.setClickable(false);
			viewHolder.contactImageView.setFocusable(false);
		}


		// set phone type
		String phoneType = listItem.getPhoneType();
		if (phoneType == null)
			viewHolder.phoneTypeTextView.setVisibility(View.GONE);
		else {
			// For example, the phone type Mobile is shown as "Mobile,".
			phoneType = String.format("%s,", phoneType);
			viewHolder.phoneTypeTextView.setText(phoneType);
			viewHolder.phoneTypeTextView.setVisibility(View.VISIBLE);
		}

		// set call time text
		ArrayList<CallLogData> callLogs = listItem.getCallLogsList();
		// The first entry of the group supplies the date and decides the missed-call color, so the
		// list must hold at least one entry or get(0) throws. The group size is passed along with
		// the date.
		CallLogData currLog = callLogs.get(0);
		String callTime = StringsUtils.getCallLogDateString(currLog.getCallDate(), callLogs.size(), getContext());
		viewHolder.callTimeTextView.setText(callTime);

		// set direction images
		ArrayList<Integer> directionImageIds = listItem.getDirectionImageIds();
		ImageView arrayImageViews[] = new ImageView[]{viewHolder.directionImageView1, viewHolder.directionImageView2, viewHolder.directionImageView3};
		// For example, two direction ids fill the first two icons and hide the third; any ids
		// beyond three are not shown.
		for (int i = 0; i < 3; i++) {
			if (i < directionImageIds.size()) {
				arrayImageViews[i].setImageResource(directionImageIds.get(i));
				arrayImageViews[i].setVisibility(View.VISIBLE);
			} else
				arrayImageViews[i].setVisibility(View.GONE);
		}

		// set call log image listener
		viewHolder.callLogImageView.setOnClickListener(new CallLogDetailsClickHandler(this, position));

		// set call image visibility
		int visibility = isSelectionMode() ? View.GONE : View.VISIBLE;
		// In selection mode the details image is hidden, though its click handler is still
		// attached above.
		viewHolder.callLogImageView.setVisibility(visibility);

		// set title and subtitle colors
		if (CallLog.Calls.MISSED_TYPE == currLog.getDirectionCode())
			viewHolder.titleTextView.setTextColor(redColor);
		else
			viewHolder.titleTextView.setTextColor(titleColor);
		viewHolder.phoneTypeTextView.setTextColor(subtitleColor);
		viewHolder.callTimeTextView.setTextColor(subtitleColor);

		// set background
		viewHolder.callLogImageView.setBackgroundResource(clickableBackground);
	}

	private void bindSectionItem(int position) {
		CallLogListItem item = (CallLogListItem) getItem(position);
		viewHolder.titleTextView.setText(item.getTitle());
	}

	@Override
	public int getItemViewType(int position) {
		return ((CallLogListItem) getItem(position)).getType();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public boolean isSection(int position) {
		// Here type 1 marks a headline row, unlike AdvancedSettingsAdapter and FavoritesAdapter,
		// which use 0.
		return getItemViewType(position) == 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every call row is selectable; headline rows never are.
		return !isSection(position);
	}

	/**
	 * Passing null leaves selection mode, and any map, even an empty one, enters it. The list is
	 * redrawn at once.
	 */
	public void setSelectedPositions(HashMap selectedNumberKeys) {
		selectedPositions = selectedNumberKeys;
		notifyDataSetChanged();
	}

	public interface ICallLogDetailsClickListener {

		/**
		 * will be called on call log details image click.
		 *
		 * @param position the position of the call log in list.
		 */
		public void onCallLogDetailsClick(int position);
	}
}
