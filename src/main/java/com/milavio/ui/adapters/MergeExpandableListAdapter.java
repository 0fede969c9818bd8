/*
 * Lists merge entities as child rows under sticky group headers, with each child's selection state
 * and each group's selected count read from the shared MergeLogic. Every child item carries a
 * group type; groupPositions maps that type to the group's index in the groups list, and the index
 * serves both to find the header's group and as the header id. Rows that share an id share one
 * header. Clickable groups get an expandable header showing an arrow and a "selected / total"
 * counter, while the others get a plain headline. Child and header views are inflated fresh on
 * each call rather than reused.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.data.MergeEntity;
import com.milavio.data.contact.Contact;
import com.milavio.data.merge.ExpandableMergeGroup;
import com.milavio.data.merge.ExpandableMergeItem;
import com.milavio.logic.LogicManager;
import com.milavio.logic.MergeLogic;
import com.milavio.merge.R;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MergeExpandableListAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

	/**
	 * Maps group type to index in groups; getHeaderView and getHeaderId unbox the lookup, so each
	 * child's group type must have an entry here.
	 */
	private HashMap groupPositions;
	private ArrayList groups;
	/**
	 * Set in getView before bindSubtitle runs, since bindSubtitle writes through it.
	 */
	private MergeChildHolder childHolder;
	private int titleColor;
	private int subtitleColor;
	private int clickableBackground;
	private int headlineTextColor;
	private int dividerColor;
	private int screenBackgroundColor;
	private int editModeSelectedBackground;
	private int editModeBackground;
	private MergeLogic mergeLogic;
	OnMergeEntityInfoClickListener listener;

	public MergeExpandableListAdapter(Context context, List children, ArrayList groups, OnMergeEntityInfoClickListener listener) {
		// Layout id 0 is passed because getView inflates its own layouts.
		super(context, 0, children);
		this.groups = groups;
		this.listener = listener;
		mergeLogic = LogicManager.getInstance().getMergeLogic();

		buildGroupPositions();

		Resources res = getContext().getResources();
		titleColor = res.getColor(ThemeUtils.getTitleColor());
		subtitleColor = res.getColor(ThemeUtils.getSubtitleColor());
		clickableBackground = ThemeUtils.getClickableBackgroundSelector();
		headlineTextColor = res.getColor(ThemeUtils.getHeadlineTextColor());
		dividerColor = ThemeUtils.getDividerColor();
		screenBackgroundColor = ThemeUtils.getScreenBackgroundColor();
		editModeSelectedBackground = ThemeUtils.getEditModeSelectedBackground();
		editModeBackground = ThemeUtils.getEditModeBackgroundSelector();
	}

	/**
	 * If two groups share a type, the later index overwrites the earlier one.
	 */
	private void buildGroupPositions() {
		groupPositions = new HashMap();
		for (int i = 0; i < groups.size(); i++) {
			groupPositions.put(((ExpandableMergeGroup) groups.get(i)).getType(), i);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpandableMergeItem item = (ExpandableMergeItem) getItem(position);
		// A child without an entity is drawn as an empty view marked GONE.
		if (item.getEntity() == null) {
			convertView = new View(getContext());
			convertView.setVisibility(View.GONE);
		}

		else {
			// convertView is ignored and a new row is inflated, so per-row changes such as the red
			// subtitle color of types 3 and 4 cannot carry over to another row.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.expandable_merge_child_item, parent, false);
			childHolder = new MergeChildHolder();
			childHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			childHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			childHolder.title = (TextView) convertView.findViewById(R.id.title);
			childHolder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			childHolder.infoImage = (ImageView) convertView.findViewById(R.id.info_image_view);

			convertView.setTag(childHolder);

			// Set colors
			childHolder.title.setTextColor(titleColor);
			childHolder.subtitle.setTextColor(subtitleColor);
			childHolder.infoImage.setBackgroundResource(clickableBackground);
			convertView.setBackgroundResource(clickableBackground);

			MergeEntity entity = item.getEntity();
			int groupType = item.getGroupType();

			Contact contact = entity.getMergedContact();
			String displayName = contact.getDisplayName();
			childHolder.title.setText(displayName);
			bindSubtitle(groupType, entity);

			// Selection is looked up by group type and the item's own position, not by its
			// position in this list.
			boolean isChecked = mergeLogic.isChildSelected(groupType, item.getPosition());
			childHolder.checkbox.setChecked(isChecked);

			UiUtils.loadContactRoundImageAsync(getContext(), contact.getId(), childHolder.icon);
			// A new listener is bound on each call, holding this adapter and the row's list
			// position.
			childHolder.infoImage.setOnClickListener(new MergeEntityInfoClickListener(this, position));
		}

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		ExpandableMergeItem item = (ExpandableMergeItem) getItem(position);
		int groupType = item.getGroupType();
		// Finds the child's group through its type, e.g. type 3 mapped to index 1 yields
		// groups.get(1).
		ExpandableMergeGroup group = (ExpandableMergeGroup) groups.get((Integer) groupPositions.get(groupType));

		// Clickable groups show expand state and a selection counter; the others render as a
		// simple section headline.
		if (group.isClickable()) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.expandable_merge_group_item, parent, false);
			TextView title = (TextView) convertView.findViewById(R.id.merge_title);
			TextView counter = (TextView) convertView.findViewById(R.id.merge_counter);
			ImageView mergeImage = (ImageView) convertView.findViewById(R.id.merge_image);
			ImageView arrow = (ImageView) convertView.findViewById(R.id.image_expand_arrow);
			
			// Set group's background image
			if (group.isExpanded()) {
				convertView.setBackgroundResource(editModeSelectedBackground);
				arrow.setImageResource(R.drawable.expand__arrow_up);
			}
			else {
				convertView.setBackgroundResource(editModeBackground);
				arrow.setImageResource(R.drawable.expand__arrow_down);
			}
			
			title.setText(group.getName());
			title.setTextColor(titleColor);
			
			bindGroupCounter(group, counter);
			int imageId = group.getImageId();
			// An image id of -1 means the group has no image, and the image view is removed from
			// layout.
			if (imageId != -1) {
				mergeImage.setImageResource(imageId);
				mergeImage.setVisibility(View.VISIBLE);
			}
			else {
				mergeImage.setVisibility(View.GONE);
			}

		}

		else {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_view_headline, parent, false);
			convertView.setBackgroundResource(screenBackgroundColor);
			TextView headline = (TextView) convertView.findViewById(R.id.text_view);
			headline.setText(group.getName());
			headline.setTextColor(headlineTextColor);
			convertView.findViewById(R.id.divider).setBackgroundResource(dividerColor);
		}

		return convertView;
	}	

	@Override
	public long getHeaderId(int position) {
		ExpandableMergeItem item = (ExpandableMergeItem) getItem(position);
		int groupType = item.getGroupType();
		// Children of the same group return the same index, which is how the sticky list groups
		// them under one header.
		return (Integer) groupPositions.get(groupType);
	}

	private void bindSubtitle(int groupType, MergeEntity entity) {
		String text = "";
		// Type 1 shows a contact count, types 3 and 4 show the duplicated value in red, type 5
		// lists contact names; any other type leaves the subtitle empty.
		switch (groupType) {

		case 1:
			int count = entity.getContacts().size();
			// Five contacts give "5 contacts".
			text = String.format("%s contacts", count);
			break;

		case 3:
		case 4:
			text = entity.getDuplicateValue();
			int subtitleColor = ThemeUtils.getRedColor();
			childHolder.subtitle.setTextColor(getContext().getResources().getColor(subtitleColor));
			break;

		case 5:
			text = entity.getContactsNamesString();
			break;
		}

		childHolder.subtitle.setText(text);
	}

	private void bindGroupCounter(ExpandableMergeGroup group, TextView counter) {
		int typeface = Typeface.BOLD;
		int selectedCount = mergeLogic.getSelectedEntitiesCount(group.getType());
		// Two of seven entities selected give "2 / 7".
		counter.setText(String.format("%s / %s", selectedCount, group.getTotalCount()));

		int color;
		// A nonzero selection is shown bold in the primary color; zero falls back to the normal
		// subtitle style.
		if (selectedCount > 0) {
			color = getContext().getResources().getColor(R.color.color_primary);
		}

		else {
			color = subtitleColor;
			typeface = Typeface.NORMAL;
		}

		counter.setTextColor(color);
		counter.setTypeface(null, typeface);
	}

	/**
	 * Callback contract for taps on a child's info image, passing the list position.
	 */
	public interface OnMergeEntityInfoClickListener {
		public void onMergeEntityInfoClick(int position);
	}
}
