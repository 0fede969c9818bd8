/*
 * Shows a list of backup records. Each row has a title, the backup date, an account count with
 * file size, a counter, a type icon and a check box. getView recycles rows through a
 * BackupViewHolder kept as the view's tag. It repaints colors from either the normal or the
 * edit-mode palette, chosen by the inEditMode flag. The check box mirrors each record's checked
 * flag and is clickable only outside edit mode, where it gets a BackupCheckBoxClickHandler built
 * with the row position.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.data.backup.BackupMetaDataV2;
import com.milavio.merge.R;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class BackupsAdapter extends ArrayAdapter {

	private int titleColor;
	private int subtitleColor;
	private int clickableBackground;
	/**
	 * Edit-mode backgrounds are drawable ids. The selected subtitle color is a single color, while
	 * the unselected one is a ColorStateList, so that text can follow the row's view state.
	 */
	private int editModeSelectedBackground;
	private int editModeBackground;
	private int editModeSelectedSubtitleColor;
	private ColorStateList editModeSubtitleColors;
	private LayoutInflater inflater;
	private BackupViewHolder viewHolder;
	/**
	 * Changed only through setInEditMode; it starts false, meaning normal mode.
	 */
	private boolean inEditMode;
	private Context context;
	OnCheckBoxClickListener checkBoxClickListener;

	public BackupsAdapter(Context context, ArrayList objects, final OnCheckBoxClickListener checkBoxClickListener) {
		super(context, R.layout.backups_list_item, objects);
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.checkBoxClickListener = checkBoxClickListener;
		Resources res = getContext().getResources();
		titleColor = res.getColor(ThemeUtils.getTitleColor());
		subtitleColor = res.getColor(ThemeUtils.getSubtitleColor());
		clickableBackground = ThemeUtils.getClickableBackgroundSelector();
		editModeSelectedBackground = ThemeUtils.getEditModeSelectedBackground();
		editModeBackground = ThemeUtils.getEditModeBackgroundSelector();
		editModeSelectedSubtitleColor = res.getColor(ThemeUtils.getEditModeSubtitleTextSelected());
		editModeSubtitleColors = res.getColorStateList(ThemeUtils.getEditModeSubtitleTextSelector());
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		BackupMetaDataV2 metaData = (BackupMetaDataV2) getItem(position);

		// A recycled row already carries its holder as a tag, so the findViewById lookups run only
		// when a row is first inflated.
		if (view == null) {
			view = inflater.inflate(R.layout.backups_list_item, parent, false);
			viewHolder = new BackupViewHolder();
			viewHolder.titleTextView = (TextView) view.findViewById(R.id.title);
			viewHolder.subtitleTextView = (TextView) view.findViewById(R.id.subtitle);
			viewHolder.secondSubtitleTextView = (TextView) view.findViewById(R.id.second_subtitle);
			viewHolder.iconImageView = (ImageView) view.findViewById(R.id.backup_restore_icon);
			viewHolder.counterTextView = (TextView) view.findViewById(R.id.counter);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			view.setTag(viewHolder);
		} else {
			viewHolder = (BackupViewHolder) view.getTag();
		}

		viewHolder.titleTextView.setText(metaData.getTypeString());
		String strDate = StringsUtils.getFullDateString(metaData.getDate());
		String strSize = StringsUtils.getFileSizeString(metaData.getByteSize());
		// The first subtitle holds only the date; the size is shown in the second subtitle.
		String subtext = String.format("%s", strDate);
		viewHolder.subtitleTextView.setText(subtext);
		ArrayList backupInfoList = metaData.getBackupInfoList();
		// For example, a list of 1 entry gives "1 Account (size)" and 3 entries give "3 Accounts
		// (size)". With no list, the second line is set to empty so a recycled row drops the
		// previous record's text.
		if (backupInfoList != null) {
			int accountsCount = backupInfoList.size();
			subtext = accountsCount == 1 ?
					String.format("%s Account (%s)", accountsCount, strSize) :
					String.format("%s Accounts (%s)", accountsCount, strSize);
			viewHolder.secondSubtitleTextView.setText(subtext);
		} else
			viewHolder.secondSubtitleTextView.setText("");
		viewHolder.counterTextView.setText(String.valueOf(metaData.getCount()));
		// Only the types 720, 721 and 722 choose an icon here.
		switch (metaData.getType()) {
		case 720:
			viewHolder.iconImageView.setImageResource(R.drawable.ic_backup_full_icon);
			break;
		case 722:
			viewHolder.iconImageView.setImageResource(R.drawable.ic_backup_merge_icon);
			break;
		case 721:
			viewHolder.iconImageView.setImageResource(R.drawable.ic_backup_delete_icon);
			break;
		}

		viewHolder.titleTextView.setTextColor(titleColor);

		boolean isChecked = metaData.isChecked();
		// All three secondary text views share one color in each state, so edit mode and selection
		// change them together.
		if (inEditMode) {

			if (isChecked) {
				view.setBackgroundResource(editModeSelectedBackground);
				viewHolder.subtitleTextView.setTextColor(editModeSelectedSubtitleColor);
				viewHolder.secondSubtitleTextView.setTextColor(editModeSelectedSubtitleColor);
				viewHolder.counterTextView.setTextColor(editModeSelectedSubtitleColor);
			} else {
				view.setBackgroundResource(editModeBackground);
				viewHolder.subtitleTextView.setTextColor(editModeSubtitleColors);
				viewHolder.secondSubtitleTextView.setTextColor(editModeSubtitleColors);
				viewHolder.counterTextView.setTextColor(editModeSubtitleColors);
			}

		} else {
			view.setBackgroundResource(clickableBackground);
			viewHolder.subtitleTextView.setTextColor(subtitleColor);
			viewHolder.secondSubtitleTextView.setTextColor(subtitleColor);
			viewHolder.counterTextView.setTextColor(subtitleColor);
		}

		// The box is set only when it differs from the record's checked flag.
		if (viewHolder.checkBox.isChecked() != isChecked)
			viewHolder.checkBox.setChecked(isChecked);
		// In edit mode the box cannot be clicked. Outside edit mode, a new handler bound to this
		// position replaces the old one, which matters because rows are recycled across positions.
		viewHolder.checkBox.setClickable(!inEditMode);
		if (viewHolder.checkBox.isClickable())
			viewHolder.checkBox.setOnClickListener(new BackupCheckBoxClickHandler(this, position));

		return view;
	}

	/**
	 * Only the flag is stored; rows pick up the new mode as they are next drawn, since this method
	 * does not refresh the list.
	 */
	public void setInEditMode(boolean inEditMode) {
		this.inEditMode = inEditMode;
	}

	public interface OnCheckBoxClickListener {
		void onCheckboxClick(int position);
	}
}
