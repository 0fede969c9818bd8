/*
 * Shows the filter results for one filter type in a RecyclerView: each row has a title, an
 * optional subtitle, a contact count and either an account icon or a contact avatar. onCreate
 * reads the type from the arguments and takes the list from FiltersLogic. onResume reloads the
 * list off the main thread when contacts changed after the last load; for duplicate types it also
 * does so when MergeLogic asked for a refresh. A tap stores the row's contact ids in FiltersLogic
 * and opens a merge screen for duplicate types or a contact list otherwise. The tapped position is
 * kept so that row can be dropped from the shared filterResults list on return.
 */
package com.milavio.ui.fragments.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.MergeEntity;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.data.filterresult.FilterResult;
import com.milavio.interfaces.OnBackupActivityInteractionListener;
import com.milavio.logic.FiltersLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.fragments.home.ContactsListFragment;
import com.milavio.ui.fragments.merge.MergeDetailsFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class FiltersResultsFragment extends BaseFragment {
	/**
	 * Raw list whose elements are cast to FilterResult; loadFilterResults replaces it as a whole,
	 * while removeCurrentFilterResult removes single rows from it.
	 */
	private ArrayList filterResults;
    private volatile FiltersResultsAdapter adapter;
    /**
     * Compared in onResume with FilesUtils.getContactsDirtyBitTime() to decide whether the list is
     * stale.
     */
    private long lastRefreshTime;
    private int filterType;
    private OnBackupActivityInteractionListener listener;
    private int otherDuplicatesCount;//total duplicates count minus filterResults.size()
    
    /**
     * -1 means no row is waiting to be removed; set by a row click and read by
     * removeCurrentFilterResult.
     */
    private int pendingRemovePosition;

    private void onStartSetup() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
        	// getInt yields 0 for a missing key, and the type also stays 0 without arguments; type
        	// 0 gives an empty headline and the generic Filters title.
        	filterType = bundle.getInt("filter_type");
        }
        // Taken as the load time, so only a contacts change stamped after this point triggers a
        // reload in onResume.
        lastRefreshTime = System.currentTimeMillis();
        filterResults = FiltersLogic.getInstance().getFilterResultsList(getActivity(), filterType);
        adapter = new FiltersResultsAdapter();
        pendingRemovePosition = -1;
        
        // Worked once at creation from the total; reloads do not recompute it.
        otherDuplicatesCount = FiltersLogic.getInstance().getTotalDuplicatesCount() - filterResults.size();
        // Clears a pending request so the first onResume does not reload the list that was just
        // fetched.
        MergeLogic.getInstance().setRefreshFilterList(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_reults, container, false);
    }
    
    /**
     * load the filter results list
     */
    private void loadFilterResults() {
		// Rebuilds the list held by FiltersLogic off the main thread, then shows it.
		new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void... voids) {
            	// Runs on a worker thread; the list reference is only swapped in onPostExecute, so
            	// the adapter reads the field on the main thread.
            	return FiltersLogic.getInstance().createFilterResultsListOnDemand(
            			getActivity(), filterType);
            }

            @Override
            protected void onPostExecute(ArrayList result) {
                // Swapping the reference also makes any pending delayed removal skip, because it
                // compares against the list it captured.
                filterResults = result;
                // Full refresh, since the new list can differ in size and order from the old one.
                adapter.notifyDataSetChanged();
            }
        }.execute();
	}
    
    /**
     * @return the head-line of the screen
     */
    protected String getHeadline() {
		// Types not listed below, 0 included, return an empty string.
		String headline = "";
		switch (filterType) {
		case 2:
			headline = getString(R.string.Accounts);
			break;
		case 4:
			headline = getString(R.string.Company);
			break;
		case 6:
			headline = getString(R.string.Job_Title);
			break;
		case 302:
			headline = getString(R.string.Duplicate_Contacts);
			break;
		case 303:
			headline = getString(R.string.Duplicate_Phones);
			break;
		case 304:
			headline = getString(R.string.Duplicate_Emails);
			break;
		case 301:
			headline = getString(R.string.Similar_Names);
			break;
		}
		return headline;
	}
    
    /**
     * update the title on the screen
     */
    private void updateTitle() {
    	// Only types 2, 4 and 6 get their own title; the duplicate types 301 to 304 fall through
    	// to the generic Filters title, unlike in getHeadline.
    	String title = "";
    	switch (filterType) {
		case 2:
			title = getString(R.string.Accounts);
			break;

		case 4:
			title = getString(R.string.Company);
			break;
			
		case 6:
			title = getString(R.string.Job_Title);
			break;

		default:
			title = getString(R.string.Filters);
			break;
		}
    	getActivity().setTitle(title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host does not implement the interface, listener stays null and row clicks fall
        // back to replaceFragment.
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
    public void onResume() {
        super.onResume();
        updateTitle();
        
        //check if the contacts changed since the last load
        boolean shouldRefresh =
        		lastRefreshTime < FilesUtils.getContactsDirtyBitTime();
        
        //in case the current filter is a duplicates filter and a refresh of the filter list was requested
        if (isDuplicatesFilterType() && 
        		MergeLogic.getInstance().shouldRefreshFilterList()) {
        	
        	// Cleared first so one refresh request is handled exactly once.
        	MergeLogic.getInstance().setRefreshFilterList(false);
        	
        	//refresh the filter results
        	lastRefreshTime = System.currentTimeMillis();
        	// Must run before loadFilterResults: it captures the current list, so if the reload
        	// lands within the 300 ms delay the removal is skipped instead of trimming the fresh
        	// list.
        	removeCurrentFilterResult();
        	loadFilterResults();
        	
        } else if (shouldRefresh) {
        
        	//refresh the filter results
        	lastRefreshTime = System.currentTimeMillis();
        	loadFilterResults();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        onStartSetup();
    }
    
    /**
     * @return is this fragment is opened in order to handle duplicates
     */
    private boolean isDuplicatesFilterType() {
    	// These four types are the ones whose clicks open the merge screen and whose rows are
    	// removed after returning.
    	return filterType == 302 ||
    			filterType == 303 ||
    			filterType == 304 ||
    			filterType == 301;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The adapter built in onCreate is reattached whenever the view is recreated, for example
        // when returning from the back stack.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        setThemeValues(view);
    }
    
    @Override
    protected void setThemeValues(View view) {
    	view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
    
    //the list adapter
    private class FiltersResultsAdapter extends RecyclerView.Adapter {
    	/**
    	 * Taken from the activity when the adapter is built in onCreate.
    	 */
    	private final LayoutInflater inflater;
    	
    	public FiltersResultsAdapter() {
    		inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(
					R.layout.filter_results_list_item, parent, false);
			return new ResultViewHolder(view);
		}

		@Override
		public int getItemCount() {
			// Reads the field each time, so a swapped-in list is seen after notifyDataSetChanged.
			return filterResults.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ResultViewHolder resultHolder = (ResultViewHolder) holder;
			bindResult(resultHolder, position);
		}
		
		/**
		 * bind the filter result in the position to the result holder
		 */
		public void bindResult(
				ResultViewHolder resultHolder, int position) {
			
			FilterResult filterResult = (FilterResult) filterResults.get(position);
    		String title = filterResult.getTitle();
    		resultHolder.titleView.setText(title);
    		
    		String subtitle = filterResult.getSubtitle();
    		// Both branches set the visibility because recycled holders may carry the state of a
    		// previous row.
    		if (subtitle != null) {
    			resultHolder.subtitleView.setText(subtitle);
    			resultHolder.subtitleView.setVisibility(View.VISIBLE);
    		} else {
    			resultHolder.subtitleView.setVisibility(View.GONE);
    		}
    		
    		// Count of contact ids grouped under this result.
    		resultHolder.counterView.setText(
    				String.valueOf(filterResult.getContactsIds().size()));
    		
    		if (filterResult instanceof ContactAccount) {
    			try {
					ContactAccount contactAccount = (ContactAccount) filterResult;
					int iconResId = contactAccount.getIconResId();
					Drawable appIcon = null;
					// A positive icon id loads the icon from the account's app package; otherwise
					// the two subtitle values below pick a device or SIM icon and replace the
					// title, and any other subtitle gets the default app icon.
					if (iconResId > 0) {
						appIcon = getContext().getPackageManager().getDrawable(
								contactAccount.getAppPackageName(), iconResId, null);
					} else if ("vnd.sec.contact.phone".equals(subtitle)) {
						appIcon = getContext().getResources().
								getDrawable(ThemeUtils.getSmartPhoneDrawableResId());
						resultHolder.titleView.setText("Device");
						resultHolder.subtitleView.setVisibility(View.GONE);
					}  else if ("primary.sim.account_name".equals(subtitle)) {
						appIcon = getContext().getResources().
								getDrawable(ThemeUtils.getSimCardDrawableResId());
						resultHolder.titleView.setText("Sim");
						resultHolder.subtitleView.setVisibility(View.GONE);
					} else {
						appIcon = getContext().getResources().
								getDrawable(android.R.drawable.sym_def_app_icon);
					}
					
					// The drawable is drawn into a bitmap of its intrinsic size because the avatar
					// takes a Bitmap; a null drawable or a non-positive size throws here and is
					// handled by the catch.
					Bitmap bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(),
													appIcon.getIntrinsicHeight(),
													Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					appIcon.draw(canvas);
					resultHolder.avatar.showBitmapOnUI(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
					//show default avatar
					resultHolder.avatar.showContactAvatar(
							title, filterResult.getPreviewContactId(), false);
				}
    		} else {
    			//show avatar
    			resultHolder.avatar.showContactAvatar(
    					title, filterResult.getPreviewContactId(), false);
    		}
		}
    }
    
    /**
     * a view holder of a single filter result
     *
     */
    private class ResultViewHolder extends RecyclerView.ViewHolder {
    	TextView titleView;
    	TextView subtitleView;
    	TextView counterView;
    	ContactAvatar avatar;
    	
        public ResultViewHolder(final View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            counterView = (TextView) itemView.findViewById(R.id.counter);
            avatar = (ContactAvatar) itemView.findViewById(R.id.avatar);
            
            // Theme colors are applied once when the holder is created, not on every bind.
            int selectorResId = ThemeUtils.getClickableBackgroundSelector();
            int titleColor = getResources().getColor(ThemeUtils.getTitleColor());
            int subtitleColor = getResources().getColor(ThemeUtils.getSubtitleColor());
            
            //set theme values
            itemView.setBackgroundResource(selectorResId);
            titleView.setTextColor(titleColor);
            subtitleView.setTextColor(subtitleColor);
            counterView.setTextColor(subtitleColor);
            itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
            
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                	// NO_POSITION occurs while the row is being removed or layout is pending, so
                	// the tap is ignored.
                	int adapterPosition = getAdapterPosition();
                	// Verify position
                	if (adapterPosition == RecyclerView.NO_POSITION)
                		return;
                	
                	FilterResult filterResult = (FilterResult) filterResults.get(adapterPosition);
                    // The ids go to the FiltersLogic singleton rather than into the bundle.
                    FiltersLogic.getInstance().setTwoStepsFilteredContacts(
                    		filterResult.getContactsIds());
                    Bundle bundle = new Bundle();
                    
                    String title = filterResult.getTitle();
                    Class<? extends BaseFragment> classToOpen;
                    
                    bundle.putInt("filter_type", filterType);
                    bundle.putString("contact_list_title", title);
                    
                    if (isDuplicatesFilterType()) {//merge mode
                    	//create the merge entity
                    	MergeLogic.getInstance().createManualMergeEntity(
                    			getContext(), filterResult.getContactsIds());
                    	// Read back right after createManualMergeEntity builds it from the tapped
                    	// row's ids.
                    	MergeEntity mergeEntity = MergeLogic.getInstance().getManualMergeEntity();
                		
                		//calculate the count of the other duplicates
                    	int moreDuplicatesCount = otherDuplicatesCount +
                    			filterResults.size() - 1;
                    	
                    	//add merge mode values to the bundle
                    	bundle.putSerializable(
                    			"merge_entity_data",
                    			mergeEntity);
                    	bundle.putInt("screen_mode_intent_extra_key",
                    			2);
                    	bundle.putInt("more_duplicates_counter_key",
                    			moreDuplicatesCount);

                    	// Changed after contact_list_title was stored, so the bundle keeps the
                    	// result title while the screen title becomes Merge.
                    	title = getString(R.string.Merge);
                    	classToOpen = MergeDetailsFragment.class;
                    } else {
                    	classToOpen = ContactsListFragment.class;
                    }

                    if (listener != null) {
                        listener.onFilterClick(classToOpen, title, bundle);
                    } else {
                        replaceFragment(classToOpen, bundle);
                    }
                    
                    // Recorded after navigating; onResume uses it on return to drop this row from
                    // duplicate lists.
                    pendingRemovePosition = adapterPosition;
                }
            });
        }
    }

    private void replaceFragment(Class<?> fragmentClass, Bundle bundle) {

        try {
            // Needs a public no-argument constructor; any failure is only logged and no navigation
            // happens.
            BaseFragment fragment = (BaseFragment) fragmentClass.newInstance();
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Enter, exit, pop-enter and pop-exit animations, in that order.
            transaction.setCustomAnimations(R.anim.fragment_slide_from_right,
                    R.anim.fragment_fade_out,
                    R.anim.fragment_fade_in,
                    R.anim.fragment_slide_to_right);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Back stack entry lets Back return here, which runs onResume and its refresh checks.
            transaction.addToBackStack(null);
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * remove the current filter result item from the filters list after a short delay
	 */
	private void removeCurrentFilterResult() {
		
		//make sure a filter result was selected previously
		if (!isDuplicatesFilterType() ||
				pendingRemovePosition <= -1 ||
				pendingRemovePosition >= adapter.getItemCount()) {
			return;
		}
		
		// remove the item within a Handler after a delay
		final ArrayList shownResults = filterResults;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skipped once the screen is left, or once the list was reloaded, which no longer
				// holds the handled entry.
				if (!isAdded() || shownResults != filterResults) {
					return;
				}
				// notifyItemRemoved animates only this row instead of redrawing the whole list.
				filterResults.remove(pendingRemovePosition);
				adapter.notifyItemRemoved(pendingRemovePosition);
				
				//in case of empty filters list
				if (filterResults.isEmpty()) {
					// When the last group has been handled, the screen is left as if Back were
					// pressed.
					getActivity().onBackPressed();
				}
			}
		}, 300);
	}
}
