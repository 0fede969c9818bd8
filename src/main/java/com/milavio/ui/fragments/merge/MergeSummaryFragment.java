/*
 * Lets the user choose which detected duplicates to merge. loadGroups builds, once per fragment
 * instance, an ordered list of header and entity groups from MergeLogic's duplicate contacts,
 * phones, emails and similar names. It also keeps each group's items in groupItems, keyed by group
 * type. rebuildItems flattens these into the items list shown by the adapter, expanding only the
 * group at selectedGroupIndex. Selection state lives in MergeLogic: item clicks and select-all
 * forward group type and in-group position, and the merge button reads the per-type counts back.
 * The button checks ConfigurationLogic before a confirmation dialog, and the info button opens
 * MergeDetailsFragment.
 */
package com.milavio.ui.fragments.merge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.milavio.data.MergeEntity;
import com.milavio.data.UiHandler;
import com.milavio.data.merge.ExpandableMergeGroup;
import com.milavio.data.merge.ExpandableMergeItem;
import com.milavio.interfaces.IHandlerCallback;
import com.milavio.logic.ConfigurationLogic;
import com.milavio.logic.LogicManager;
import com.milavio.logic.MergeLogic;
import com.milavio.merge.R;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.ui.adapters.MergeExpandableListAdapter;
import com.milavio.ui.adapters.MergeExpandableListAdapter.OnMergeEntityInfoClickListener;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MergeSummaryFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnMergeEntityInfoClickListener, IHandlerCallback {

	private MergeLogic mergeLogic;
	private Button confirmButton;

	MergeExpandableListAdapter mergeAdapter;

	private StickyListHeadersListView listView;

	/**
	 * Holds header and entity groups in display order; selectedGroupIndex indexes into this list.
	 */
	ArrayList groups;
	private ArrayList items;
	/**
	 * Maps group type to that group's items; header types map to null, so containsKey is true for
	 * every group added.
	 */
	private LinkedHashMap groupItems;

	/**
	 * -1 means no group is expanded; otherwise it is the index of the expanded group in groups.
	 */
	int selectedGroupIndex = -1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_handler = new UiHandler(this, getSimplerName());
		registerToLogic();

		// set that the fragment has action bar menu
		setHasOptionsMenu(true);
		
		// init the selected map
		mergeLogic.initSelectedMap();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_merge_summary, container, false);

		confirmButton = (Button) rootView.findViewById(R.id.button);
		confirmButton.setOnClickListener(this);

		// call only for first time
		if (groups == null) {
			loadGroups();
		}
		// Runs on every view creation so the items list matches selectedGroupIndex before the
		// adapter is built.
		rebuildItems();

		initViews(rootView);

		// update the merge button text
		updateMergeButton();
		
		setThemeValues(rootView);

		return rootView;
	}


	@Override
	protected void setThemeValues(View rootView) {
		
		rootView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
	}
	
	private void initViews(View rootView) {
		listView = (StickyListHeadersListView) rootView.findViewById(R.id.list_view);
		mergeAdapter = new MergeExpandableListAdapter(getActivity(), items, groups, this);

		listView.setAdapter(mergeAdapter);
		listView.setOnItemClickListener(this);

		// handle headers click
		listView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {

				// The header id cast to int is treated as a group index, and selectAllInGroup
				// later uses it to index groups.
				int newHeaderPosition = (int) headerId;

				// update the selected header, and return the old one
				int oldHeaderPosition = selectedGroupIndex;

				// Clicking the expanded header collapses it: with index 1 selected, clicking id 1
				// sets -1, and clicking id 3 sets 3.
				if (oldHeaderPosition == newHeaderPosition) {
					selectedGroupIndex = -1;
				}
				else {
					selectedGroupIndex = newHeaderPosition;
				}

				// notify datasource
				rebuildItems();
				mergeAdapter.notifyDataSetChanged();

				// Makes onPrepareOptionsMenu run again so the select-all item follows the new
				// selection.
				getActivity().invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Clears and refills the same items list instead of replacing it. The expanded group adds all
	 * its stored items, or nothing for a header's null entry, and every other group adds one
	 * placeholder. Example: groups [header 0, contacts 1, header 2, phones 3] with index 1
	 * expanded and 4 contact items give 7 entries: placeholder, 4 items, placeholder, placeholder.
	 */
	final void rebuildItems() {
		// clears the items
		items.clear();

		for (int i = 0; i < groups.size(); i++) {
			ExpandableMergeGroup group = (ExpandableMergeGroup) groups.get(i);

			int groupType = group.getType();

			// check if this group need to be expanded
			if (i == selectedGroupIndex && groupItems.containsKey(groupType)) {
				ArrayList tempItems = (ArrayList) groupItems.get(groupType);

				if (tempItems != null) {
					items.addAll(tempItems);
				}

				group.setExpanded(true);
			}
			else {
				// The placeholder has a null entity and position 0; onMergeEntityInfoClick skips
				// entries with a null entity.
				ExpandableMergeItem item = new ExpandableMergeItem(null, groupType, 0);
				items.add(item);

				group.setExpanded(false);
			}
		}
	}

	/**
	 * Headers are non-clickable and get a null entry in groupItems, so they take part in
	 * rebuildItems without adding items.
	 */
	private void addHeaderGroup(int nameResourceId, int groupType){
		ExpandableMergeGroup group = new ExpandableMergeGroup(groupType);
		group.setName(getString(nameResourceId));
		group.setClickable(false);
		groups.add(group);

		ArrayList tempItems = null;
		groupItems.put(groupType, tempItems);
	}
	
	
	/**
	 * Each entity becomes an item with its index j as position. When isSelected is true, every
	 * item is forwarded to MergeLogic at creation so the whole group starts selected.
	 */
	private ExpandableMergeGroup addEntityGroup(ArrayList tempEntities,  int nameResourceId,  int imageResourceId, int groupType, boolean isSelected){
		ExpandableMergeGroup group = new ExpandableMergeGroup(groupType);
		group.setName(getString(nameResourceId));
		group.setClickable(true);
		group.setImageId(imageResourceId);

		group.setTotalCount(tempEntities.size());
		groups.add(group);

		ArrayList tempItems = new ArrayList();
		for (int j = 0; j < tempEntities.size(); j++) {
			MergeEntity entity = (MergeEntity) tempEntities.get(j);

			ExpandableMergeItem item = new ExpandableMergeItem(entity, groupType, j);
			tempItems.add(item);

			// check if a group selected
			if (isSelected) {
				mergeLogic.onMergeEntityClick(item.getGroupType(), item.getPosition());
			}
		}
		
		groupItems.put(groupType, tempItems);
		
		return group;
	}
	
	
	/**
	 * prepare the groups list and the items map
	 * 
	 */
	private void loadGroups() {
		
		// Fresh containers are created on every call, so a second call would drop prior groups and
		// items.
		groups = new ArrayList();
		items = new ArrayList();
		groupItems = new LinkedHashMap();

		int groupType;

		// init duplicates contacts group
		ArrayList dupContactsEntites=  mergeLogic.getDupContactsEntities();

		// A null or empty list adds neither its header nor its group; type 0 is the duplicates
		// header and type 1 the preselected contacts group.
		if (dupContactsEntites != null && dupContactsEntites.size() > 0) {

			// add the duplicates header
			addHeaderGroup(R.string.duplicates, 0);

			groupType = 1;
			addEntityGroup(dupContactsEntites, R.string.duplicate_contacts, R.drawable.ic_merge_duplicate_contacts, groupType, true);
		}

		// retrieve the possbile entities data
		ArrayList dupPhonesEntities = mergeLogic.getDupPhonesEntities();
		ArrayList dupEmailsEntities = mergeLogic.getDupEmailsEntities();
		ArrayList similarNamesEntities = mergeLogic.getSimilarNamesEntities();

		boolean isDupPhonesNotEmpty = (dupPhonesEntities != null && dupPhonesEntities.size() > 0);
		boolean isDupEmailsNotEmpty = (dupEmailsEntities != null && dupEmailsEntities.size() > 0);
		boolean isSimilarNamesNotEmpty = (similarNamesEntities != null && similarNamesEntities.size() > 0);
		
		// init the possible duplicate group
		if (isDupPhonesNotEmpty || isDupEmailsNotEmpty || isSimilarNamesNotEmpty) {
			// add the possbile duplicates header
			addHeaderGroup(R.string.choose_possible_duplicates, 2);

			// phones group
			if (isDupPhonesNotEmpty) {
				groupType = 3;
				addEntityGroup(dupPhonesEntities, R.string.duplicate_phones, R.drawable.ic_merge_duplicate_phone, groupType, false);
			}

			// emails group
			if (isDupEmailsNotEmpty) {
				groupType = 4;
				addEntityGroup(dupEmailsEntities, R.string.duplicate_emails, R.drawable.ic_merge_duplicate_email, groupType, false);
			}

			// similar names group
			if (isSimilarNamesNotEmpty) {
				groupType = 5;
				addEntityGroup(similarNamesEntities, R.string.similar_names, R.drawable.ic_merge_similar_names, groupType, false);
			}
		}
	}

	protected void registerToLogic() {
		// register to mergeLogic
		mergeLogic = LogicManager.getInstance().getMergeLogic();
		mergeLogic.registerUiHandler(getHandler());
	}

	protected void unRegisterFromLogic() {
		// unregister from mergeLogic
		mergeLogic.unRegisterUiHandler(getHandler());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegisterFromLogic();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// update the action bar
		updateActionBar();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.merge_summary_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Select-all is offered only while a group is expanded, since it acts on the group at
		// selectedGroupIndex.
		boolean showSelectAll = (selectedGroupIndex != -1);
		menu.findItem(R.id.action_select_all).setVisible(showSelectAll);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_select_all: {
			selectAllInGroup();
			break;
		}

		default: {
			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * select all the entities in a specific group
	 * 
	 */
	private void selectAllInGroup() {
	    if (selectedGroupIndex != -1) {
	        ExpandableMergeGroup group = (ExpandableMergeGroup) groups.get(selectedGroupIndex);
	        
	        // Passes the group type, not its index, to MergeLogic; the adapter is then refreshed
	        // and the button count recomputed.
	        mergeLogic.onGroupCheckBoxClick(group.getType());
	        mergeAdapter.notifyDataSetChanged();

	        updateMergeButton();
	    }

	}
	
	private void updateActionBar() {
		getActivity().getActionBar().setTitle(getString(R.string.merge));
		getActivity().getActionBar().setSubtitle(getString(R.string.select_contacts_to_merge));
	}

	private void updateMergeButton() {
		int count = countSelectedEntities();
		// The count goes in brackets after the merge label, e.g. 3 selected gives the label
		// followed by " (3)".
		String buttonText = String.format("%s (%s)",getString(R.string.merge), count);
		confirmButton.setText(buttonText);
		// With zero selected the button stays but stops responding to clicks.
		confirmButton.setClickable(count > 0);
	}

	private int countSelectedEntities() {
		int count = 0;

		// Sums MergeLogic's per-type counts over all groups, headers included, in groups order.
		for (ExpandableMergeGroup group  : (ArrayList<ExpandableMergeGroup>)groups) {
			count += mergeLogic.getSelectedEntitiesCount(group.getType());
		}
		return  count;
	}

	@Override
	public void onGetDataDone(Object data, int requestCode) {
		// check that the fragment is attatch to activity
		if (isAdded() && getActivity() != null) {
			switch (requestCode) {
			default:
				break;
			}
		}
	}

	@Override
	public void onGetDataError(String errorMessage, int requestCode) {
	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button:
			
			// count merged entities
			int count = countSelectedEntities();

			// check if possible to merge
			ConfigurationLogic configurationLogic = ConfigurationLogic.getInstance();
			// The selected count goes to ConfigurationLogic; if it refuses, a toast shows the
			// remaining free merge count instead of the dialog.
			boolean canFreeMerge = configurationLogic.canFreeMerge(count);
			
			if (canFreeMerge) {
				// display confirmation dialog
				showMergeConfirmDialog();
			}
			else {
				// tell the user how many free merges are left in the free version
				String toastMessage = String.format("You have left %s merges on Brightleaf Free Version",configurationLogic.getFreeMergeLeftCount());
				UiUtils.makeToast(toastMessage);
			}
			break;

		default:
			break;
		}
	}
	
	private void showMergeConfirmDialog() {
		// count merged entities
		int count = countSelectedEntities();

		FragmentActivity activity = getActivity();
		String positiveText = getString(R.string.merge);
		String negativeText = getString(R.string.cancel);

		// Exactly one selection uses the singular title; any other count is formatted into the
		// plural string.
		String title = count == 1 ? getString(R.string.merge_1_selected_duplicate) : String.format(getString(R.string.merge_s_selected_duplicates), count);

		DialogUtils.createTwoButtonsDialog(activity, title, positiveText, negativeText, new MergeConfirmListener(MergeSummaryFragment.this)).show();

	}
	
	@Override
	public void onMergeEntityInfoClick(int position) {
		// position indexes the flattened items list, so it is valid only while items matches what
		// the adapter displays.
		ExpandableMergeItem item = (ExpandableMergeItem) items.get(position);

		MergeEntity entity = item.getEntity();
		if (entity  != null) {
			// prepare the arguments
			Bundle args = new Bundle();
			// putSerializable accepts the entity, which means MergeEntity implements
			// Serializable.
			args.putSerializable("merge_entity_data", entity);
			args.putInt("merge_entitiy_group_type", item.getGroupType());
			args.putInt("merge_entitiy_child_position", item.getPosition());
			// replace the fragment

			((MergeActivity) getActivity()).replaceFragment(MergeDetailsFragment.class, args, true, true);

			// increase the user actions for displaying the rate dialog
			LogicManager.getInstance().getRateLogic().increaseUserActions();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long viewId) {

		// The state is flagged as modified before the click is forwarded.
		mergeLogic.setModified(true);

		ExpandableMergeItem item = (ExpandableMergeItem) items.get(position);

		int groupType = item.getGroupType();
		// The in-group position is forwarded, not the list position: with one placeholder before
		// the expanded group, list position 3 is item position 2.
		mergeLogic.onMergeEntityClick(groupType, item.getPosition());

		mergeAdapter.notifyDataSetChanged();

		// update the merge button text
		updateMergeButton();
	}
	
}
