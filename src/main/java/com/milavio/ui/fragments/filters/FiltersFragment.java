/*
 * Shows a sectioned list of contact filters, each with a result count, and opens the matching
 * results screen when a row is tapped. onCreate builds the items and adapter once. onViewCreated
 * binds them and calls setItemsStatus, which either copies counts from the FiltersLogic singleton,
 * starts CreateFiltersTask to compute them in the background, or zeroes the counters and asks for
 * contacts permissions. The loading flag is set and cleared on the UI thread by the task, and it
 * keeps onResume and setItemsStatus from starting a second run. A tap is handed to the
 * backup-activity listener when one is attached; otherwise the results screen is pushed onto the
 * enclosing fragment manager.
 */
package com.milavio.ui.fragments.filters;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.FilterListItem;
import com.milavio.interfaces.OnBackupActivityInteractionListener;
import com.milavio.logic.FiltersLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.RateLogic;
import com.milavio.ui.adapters.FiltersListAdapter;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.fragments.home.ContactsListFragment;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class FiltersFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * True from the task's onPreExecute until its onPostExecute; setItemsStatus and onResume check
	 * it so only one CreateFiltersTask runs at a time.
	 */
	private boolean loading = false;
	/**
	 * Wall-clock milliseconds of the last refresh; onResume compares the contacts dirty-bit time
	 * against it.
	 */
	private long lastRefreshTime;
	private FiltersLogic filtersLogic;
	private FiltersListAdapter adapter;
	private OnBackupActivityInteractionListener listener;
	/**
	 * The same list instance the adapter was built with, so updateCounters can change its items
	 * and then call notifyDataSetChanged to redraw the rows.
	 */
	private ArrayList filters;
	private Snackbar permissionSnackbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_fragment_filters, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView listView = view.findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		// The adapter was created in onCreate, which runs before onViewCreated, so it is already
		// set here.
		listView.setAdapter(adapter);
        setThemeValues(view);
		setItemsStatus();
	}

    @Override
    protected void setThemeValues(View view) {
        int screenBackgroundColor = ThemeUtils.getScreenBackgroundColor();
        view.setBackgroundResource(screenBackgroundColor);
    }

	@Override
	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index the full adapter, header rows included, so tapping a type 200 header
		// reaches the default branch.
		FilterListItem item = (FilterListItem) adapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putInt("filter_type", item.getType());
        String title = null;
		// Types 1, 3, 5, 7, 8 and 9 switch to ContactsListFragment; types 2, 4, 6 and 301 to 304
		// keep this default. In every case the target reads the type from "filter_type".
		Class fragmentClass = FiltersResultsFragment.class;

		switch (item.getType()) {

			case 2:
                title = getString(R.string.Accounts);
				break;
			case 1:
                title = getString(R.string.All_Contacts);
				fragmentClass = ContactsListFragment.class;
				break;
			case 7:
                title = getString(R.string.No_Name);
				fragmentClass = ContactsListFragment.class;
				break;
			case 8:
                title = getString(R.string.No_Phone);
				fragmentClass = ContactsListFragment.class;
				break;
			case 9:
                title = getString(R.string.No_phone_and_email);
				fragmentClass = ContactsListFragment.class;
				break;
			case 5:
                title = getString(R.string.Unused_contacts);
				fragmentClass = ContactsListFragment.class;
				break;
			case 3:
                title = getString(R.string.Most_contacted);
				fragmentClass = ContactsListFragment.class;
				break;
            case 4:
                title = getString(R.string.Company);
                break;
            case 6:
                title = getString(R.string.Job_Title);
                break;
			case 302:
                title = getString(R.string.Duplicate_Contacts);
				break;
			case 303:
                title = getString(R.string.Duplicate_Phones);
				break;
			case 304:
                title = getString(R.string.Duplicate_Emails);
				break;
			case 301:
                title = getString(R.string.Similar_Names);
				break;
			default:
				// With a null class, replaceFragment's newInstance call throws, its catch prints
				// the exception, and the screen stays unchanged.
				title = null;
				fragmentClass = null;
				break;
		}
        // Every tap counts as a user action and is reported with its title, header taps included
        // (their title is null).
        RateLogic.getInstance().increaseUserActions();
        AnalyticsUtils.onFilterClick(getContext(), title);
		if (listener != null) {
			// let the hosting activity open the fragment
			listener.onFilterClick(fragmentClass, title, bundle);

		} else {
			// open fragment from filters container fragment
			replaceFragment(fragmentClass, bundle);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The instanceof guard leaves listener null for any other host, which sends taps to
		// replaceFragment.
		if (context instanceof OnBackupActivityInteractionListener) {
			try {
				listener = (OnBackupActivityInteractionListener) context;
			} catch (ClassCastException e) {
				Logger.e(context.getClass().getSimpleName() + " must implement OnBackupActivityInteractionListener");
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Baseline for onResume's dirty-bit check, so only contact changes after creation count as
		// newer.
		lastRefreshTime = System.currentTimeMillis();
		filtersLogic = FiltersLogic.getInstance();
		// Built once per fragment instance, so isContactsApp is read here and the list is reused
		// when the view is recreated.
		filters = createFilters();
		adapter = new FiltersListAdapter(getActivity(), filters);
	}

	/**
	 * Builds the list of filter items, grouped under section headers (type 200).
	 */
	private ArrayList createFilters() {
		ArrayList filters = new ArrayList();

		// Type 200 rows are section headers with no icon (-1); each other type added here has a
		// matching case in onItemClick.
		filters.add(new FilterListItem(200, getString(R.string.Accounts), -1));
        // When isContactsApp is true, All Contacts and the whole Duplicates section are left out,
        // so the list shrinks from 17 rows to 11.
        if (!PackageLogic.getInstance().isContactsApp()) {
            filters.add(new FilterListItem(1, getString(R.string.All_Contacts), R.drawable.ic_person_white_24dp));
        }
		filters.add(new FilterListItem(2, getString(R.string.Accounts), R.drawable.ic_filter_accounts));

        if (!PackageLogic.getInstance().isContactsApp()) {
            filters.add(new FilterListItem(200, getString(R.string.Duplicates), -1));
            filters.add(new FilterListItem(302, getString(R.string.Duplicate_Contacts), R.drawable.ic_merge_duplicate_contacts));
            filters.add(new FilterListItem(303, getString(R.string.Duplicate_Phones), R.drawable.ic_merge_duplicate_phone));
            filters.add(new FilterListItem(304, getString(R.string.Duplicate_Emails), R.drawable.ic_merge_duplicate_email));
            filters.add(new FilterListItem(301, getString(R.string.Similar_Names), R.drawable.ic_merge_similar_names));
        }

		filters.add(new FilterListItem(200, getString(R.string.Unnecessary_contacts), -1));
		filters.add(new FilterListItem(7, getString(R.string.No_Name), R.drawable.ic_filter_no_name));
		filters.add(new FilterListItem(8, getString(R.string.No_Phone), R.drawable.ic_filter_no_phone));
		filters.add(new FilterListItem(9, getString(R.string.No_phone_and_email), R.drawable.ic_filter_no_email));
		filters.add(new FilterListItem(5, getString(R.string.Unused_contacts), R.drawable.ic_filter_unused));

		filters.add(new FilterListItem(200, getString(R.string.Filters), -1));
		filters.add(new FilterListItem(3, getString(R.string.Most_contacted), R.drawable.ic_filter_most_contacted));
        filters.add(new FilterListItem(4, getString(R.string.Company), R.drawable.ic_filter_company));
        filters.add(new FilterListItem(6, getString(R.string.Job_Title), R.drawable.ic_filter_job_title));

        return filters;

	}

    private void replaceFragment(Class fragmentClass, Bundle bundle) {
        try {
            // Needs a public no-argument constructor and a BaseFragment subclass; any failure,
            // including a null class, is caught below.
            BaseFragment fragment = (BaseFragment) fragmentClass.newInstance();
            fragment.setArguments(bundle);

            // For a fragment nested in FiltersContainerFragment, this is that container's child
            // manager, so the push lands on the back stack it watches.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The four animations are enter, exit, pop-enter and pop-exit, so popping slides the
            // results screen back out to the right.
            transaction.setCustomAnimations(R.anim.fragment_slide_from_right, R.anim.fragment_fade_out, R.anim.fragment_fade_in, R.anim.fragment_slide_to_right);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Back then pops to this list, and the container's entry count rises by one.
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * Updates the filter counters, running the filters or requesting permissions when needed.
	 */
	private void setItemsStatus() {

		// FiltersLogic didn't run
		if (!filtersLogic.didAlreadyRun()) {

			// While a run is in progress nothing is started; that run's progress updates fill in
			// the counters.
			if (!loading) {
				// check permissions
				if (PermissionUtils.hasContactsPermissions(getActivity())) {
					new CreateFiltersTask().execute();

				} else {
					// not all permissions granted
					// reset filters counters
					for (int i = 0; i < adapter.getCount(); i++) {
						FilterListItem filterItem = (FilterListItem) adapter.getItem(i);
						filterItem.setCounter(0);
					}
					adapter.notifyDataSetChanged();
					requestPermissions();
				}

			}

		} else {
			// FiltersLogic already run - update counters
			updateCounters();
		}

	}

	/**
	 * Creates the filters in the background and updates the counters as each filter completes.
	 */
	private class CreateFiltersTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			// create filters and update ui after each filter
			OnFilterCompletedListener listener = new OnFilterCompletedListener() {
				@Override
				public void onFilterCompleted() {
					// When called on the worker thread, this posts onProgressUpdate to the UI
					// thread, so each finished filter refreshes the adapter there rather than off
					// the main thread.
					publishProgress();
				}
			};

			// Blocks the worker until every filter is done; only then does onPostExecute clear
			// loading.
			filtersLogic.createFilters(getContext(), listener);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background work starts, so a resume during the run
			// sees it.
			loading = true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			updateCounters();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Once cleared, a later onResume or permission grant may start another run.
			loading = false;
		}
	}

	/**
	 * Update filters counters from results.
	 */
	private void updateCounters() {
		for (Object item : filters) {
			FilterListItem filterItem = ((FilterListItem) item);
			// Every item is queried, headers included; whatever FiltersLogic returns for a type is
			// stored as its counter.
			int counter = filtersLogic.getFilterResultsCount(filterItem.getType());
			filterItem.setCounter(counter);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// create filters has not run yet and is not already running
		if (!filtersLogic.didAlreadyRun() && !loading) {
			// check if contacts changed since the last refresh
			boolean isContactsChanged = FilesUtils.getContactsDirtyBitTime() > lastRefreshTime;

			// When MergeLogic reports no duplicates found, a refresh runs even if contacts are
			// unchanged.
			boolean isDuplicatesFound = MergeLogic.getInstance().isDuplicatesFound();

			// create filters again if contacts changed or MergeLogic hasn't found duplicates
			if (isContactsChanged || !isDuplicatesFound) {
				// The baseline moves forward before the rerun, so the next resume refreshes only
				// for changes after this point.
				lastRefreshTime = System.currentTimeMillis();
				// reset to -1 (loading)
				for (int i = 0; i < adapter.getCount(); i++) {
					FilterListItem filterItem = (FilterListItem) adapter.getItem(i);
					filterItem.setCounter(-1);
				}
				adapter.notifyDataSetChanged();

				// Here didAlreadyRun is false and loading is false, so setItemsStatus goes
				// straight to the permission check.
				setItemsStatus();
			}
		}

        if (!PackageLogic.getInstance().isContactsApp()) {
            // Runs on every resume, whether or not the counters were refreshed.
            RateLogic.getInstance().checkShowRateDialog(getActivity());
        }
    }

    // ==================== permissions ====================

    /**
     * Requests contacts permissions, or shows the permission snackbar when a rationale is needed.
     */
    private void requestPermissions() {
        // True when an earlier request was denied; on a first request it is false, so the system
        // prompt is shown directly.
        if (PermissionUtils.shouldShowRequestPermissionRationale(getActivity(), PermissionUtils.PERMISSIONS_CONTACTS)) {
            // user press the 'Deny' button before - need to show permission rationale
            showPermissionSnackbar();

        } else {
            // first time user - request permissions
            requestPermissions(PermissionUtils.PERMISSIONS_CONTACTS, 204);
        }
    }

    /**
     * The method shows 'Permissions are needed' snackbar and request permissions.
     */
    private void showPermissionSnackbar() {
        // The snackbar is anchored to the list view; if it is missing, no prompt is shown.
        View view = getView().findViewById(R.id.list_view);
        if (view == null) {
            // list view not found - skip
            return;
        }
        // LENGTH_INDEFINITE keeps it visible until its action is pressed or onStop calls
        // hidePermissionSnackbar.
        permissionSnackbar = Snackbar.make(view, R.string.Contacts_permissions_are_needed, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.Allow, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The request made here uses code 201, which onRequestPermissionsResult
                        // has no case for, so its result is passed to super.
                        if (PermissionUtils.shouldShowRequestPermissionRationale(getActivity(), PermissionUtils.PERMISSIONS_CONTACTS)) {
                            // user press the 'Deny' button before - need to show permission rationale
                            requestPermissions(PermissionUtils.PERMISSIONS_CONTACTS, 201);

                        } else {
                            // user press the 'Don't ask again' button before - navigate to app settings
                            String dialogMessage = PermissionUtils.getContactsPermissionDetailedMessage(getActivity());
                            PermissionUtils.showOpenAppSettingsDialog(getActivity(), dialogMessage, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pressing the action dismissed the earlier snackbar, so the
                                    // dialog callback builds and shows a new one to keep the
                                    // prompt available.
                                    showPermissionSnackbar();
                                }
                            });
                        }
                    }
                });
        permissionSnackbar.show();
    }

    public void hidePermissionSnackbar() {
        // Null until the first snackbar is made; the isShown check skips dismissing one that is
        // already gone.
        if (permissionSnackbar != null && permissionSnackbar.isShown()) {
            permissionSnackbar.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {

            case 204:
                // A grant reruns setItemsStatus, which now starts CreateFiltersTask; a denial
                // shows the snackbar with its rationale or settings path.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    setItemsStatus();
                } else {
                    showPermissionSnackbar();
                }
                // Returning here stops the 204 result from also reaching super.
                return;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	public void onStop() {
		super.onStop();
        // Dismisses the indefinite snackbar when the fragment stops; a later denial or rationale
        // check creates a new one.
        hidePermissionSnackbar();
    }

    /**
     * CreateFiltersTask passes this to FiltersLogic.createFilters and turns each onFilterCompleted
     * call into publishProgress.
     */
    public interface OnFilterCompletedListener {
        void onFilterCompleted();
    }
}
