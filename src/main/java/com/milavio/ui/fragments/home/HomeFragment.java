/*
 * Runs the home screen: a tabbed view pager, a dialpad that slides up over it, a list of contact
 * search results and a floating dial button. The dialer state is an int kept by MainActivity: 2
 * means the dialer is hidden, 0 means the dialpad is open, and 1 means the dialpad was slid away
 * while the result list scrolls. Each dialpad keystroke starts an async search on the activity's
 * Algolia Index, and results come back through onAlgoliaSearchResult into a DialerListAdapter.
 * Tapping a result either calls the contact or first asks which number to use. The last tab, the
 * first-run flag, the dialpad height and the button measurements are kept in preferences.
 */
package com.milavio.ui.fragments.home;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.crashlytics.android.Crashlytics;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.milavio.application.SimplerApplication;
import com.milavio.data.contact.AlgoContact;
import com.milavio.data.contact.ContactPhone;
import com.milavio.logic.LogicManager;
import com.milavio.logic.TasksLogic;
import com.milavio.merge.R;
import com.milavio.ui.activities.MainActivity;
import com.milavio.ui.adapters.DialerListAdapter;
import com.milavio.ui.adapters.PagerAdapter;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.AppSectionsViewPager;
import com.milavio.ui.views.DialpadView;
import com.milavio.ui.views.DialpadView.OnDialpadListener;
import com.milavio.ui.views.SlidingTabLayout;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment
	implements
		ListView.OnItemClickListener,
		OnPageChangeListener,
		OnDialpadListener {

	ImageView dialButton;
	/**
	 * Horizontal translation the dial button moves to when the dialer opens. It is read from
	 * preferences, where -1 means not saved yet, in which case a pre-draw listener is registered
	 * to measure it.
	 */
	int dialButtonOffset;
	DialpadView dialpad;
	private boolean vibrateOnKeypress;
	/**
	 * Static so the static setTabChangeEnabled can reach it. It holds the pager from whichever
	 * view was set up most recently.
	 */
	private static AppSectionsViewPager viewPager;
	private PagerAdapter pagerAdapter;
	static SlidingTabLayout slidingTabs;
	private ListView searchListView;
	DialerListAdapter dialerListAdapter;
	private CharSequence savedTitle;
	/**
	 * Keypress vibration length in milliseconds.
	 */
	private final int vibrateMillis = 16;
	/**
	 * Dialpad height as a fraction of display height, for example 1920 px gives a height of 1152
	 * px.
	 */
	private final float dialpadHeightRatio = 0.6f;
	/**
	 * Lets onStart skip the analytics screen report on the first start and send it on every later
	 * start.
	 */
	private boolean firstStart = false;
	/**
	 * Set when slideDialpad starts an animation. While it is true, showDialer, hideDialer and
	 * slideDialpad do nothing, so their animations never overlap.
	 */
	boolean dialerAnimating = false;
	boolean dialButtonHidden = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Read only once, so a changed setting takes effect only when the fragment is created
		// again.
		vibrateOnKeypress = LogicManager.getInstance().getSettingsLogic().getVibrateOnKeyPress();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Order matters: the pager adapter exists before the menu asks for the contacts tab, and
		// the dialpad is bound before setupDialButton, which may call
		// dialpad.setButtonLayoutHeight.
		setupViewPager(view);
		setupSearchList(view);
		setupDialpad(view);
		setupDialButton(view);
		// Each new view starts with the dialer hidden.
		setDialerState(2);

		// show dailpad if 'show_phone_number_in_dailpad' is not null
		String phoneNumber = FilesUtils.getStringFromPreferences("show_phone_number_in_dailpad", null);
		// A number left in preferences opens the dialer without animation and prefills it. The key
		// is cleared afterwards so this happens only once.
		if (phoneNumber != null) {
			showDialer(false);
			dialpad.setPhoneNumber(phoneNumber);
			FilesUtils.saveToPreferences("show_phone_number_in_dailpad", null);
		}
		applyBackground(view);
		// show dailpad Tips for first time
		boolean is_first_run = FilesUtils.getBooleanFromPreferences("is_first_run", true);
		if (is_first_run) {
			// The flag is stored before the tip is shown, so the tip appears only once even if the
			// showcase is interrupted.
			FilesUtils.saveToPreferences("is_first_run", false);
			showDialpadShowcase();
		}
	}

	/**
	 * Shows the showcase tip for the dialpad button.
	 */
	private void showDialpadShowcase() {
		// button placed at the right, vertically centered, with a right margin of 100
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lps.addRule(RelativeLayout.CENTER_VERTICAL);
		// The same layout params go to DialpadShowcaseListener, so the follow-up menu tip can
		// reuse this button position.
		lps.rightMargin = 100;

		ShowcaseView showcaseView = new ShowcaseView.Builder(getActivity(), true).setContentTitle("Dialpad").setContentText("Quickly dial from anywhere")
				.setTarget(new ViewTarget(R.id.dialpad_button, getActivity())).setShowcaseEventListener(new DialpadShowcaseListener(this, lps)).build();
		showcaseView.setButtonText("Next");
		showcaseView.setButtonPosition(lps);
	}

	/**
	 * Shows the showcase tip for the menu.
	 *
	 * @param lps position of the showcase button
	 */
	void showMenuShowcase(RelativeLayout.LayoutParams lps) {
		// Second step of the first-run tips; it targets the action bar home button and gets its
		// button position from the dialpad tip.
		ShowcaseView showcaseView = new ShowcaseView.Builder(getActivity(), true).setContentTitle("Simpler Menu").setContentText("Tap to open")
				.setTarget(new ActionViewTarget(getActivity(), ActionViewTarget.Type.HOME)).setShowcaseEventListener(new MenuShowcaseListener(this)).build();
		showcaseView.setButtonPosition(lps);
		showcaseView.setButtonText("Got it!");
	}

	private void applyBackground(View view) {
		int color = ThemeUtils.getScreenBackgroundColor();
		view.setBackgroundResource(color);
	}

	private void setupSearchList(View view) {
		searchListView = (ListView) view.findViewById(R.id.search_list_view);
		searchListView.setOnItemClickListener(this);
		searchListView.setOnTouchListener(new ListTouchListener(this));
		searchListView.setOnScrollListener(new ListScrollListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		LogicManager.getInstance().getRateLogic().checkShowRateDialog(getActivity());
		// An open dialer shows the search list. The soft keyboard is kept hidden then so it does
		// not cover the dialpad.
		if (isSearchListVisible()) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TasksLogic.getInstance().unregisterListeners();

	}

	private boolean isSearchListVisible() {
		return searchListView != null && searchListView.getVisibility() == View.VISIBLE;
	}

	final MainActivity getMainActivity() {
		// Falls back to the application context when it is a MainActivity, and returns null when
		// neither one is.
		return getActivity() instanceof MainActivity
				? (MainActivity) getActivity() :
				SimplerApplication.getContext() instanceof MainActivity
						? (MainActivity) SimplerApplication.getContext()
						: null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.contacts_list_fragment_menu, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) menuItem.getActionView();
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		// The hint text is colored through an HTML font tag because SearchView takes a
		// CharSequence here.
		searchView.setQueryHint(Html.fromHtml("<font color = #C0C0C0>" + getResources().getString(R.string.find_contacts) + "</font>"));
		// This may create the pager adapter if the menu is built before the view. The expand
		// listener is attached only when tab 1 is a ContactsListFragment.
		ContactsListFragment contactsListFragment = getContactsListFragment();
		if (contactsListFragment != null) {
			menuItem.setOnActionExpandListener(new SearchExpandListener(this, contactsListFragment));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		// Choosing any menu item closes an open or scrolled-away dialer first.
		if (getDialerState() != 2) {
			hideDialer();
		}

		switch (item.getItemId()) {
			case R.id.menu_add_contact:
				try {
					Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					// Asks the contacts editor to close after saving, so the user comes back here.
					intent.putExtra("finishActivityOnSaveCompleted", true);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// With no contacts app present the tap is only logged.
					e.printStackTrace();
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Before the view exists, this falls back to startupScreen, which can also increment the
		// tab counter.
		int currentTabPosition = viewPager != null ? viewPager.getCurrentItem() : startupScreen();
		if (getLastUsedTabCounter() < 2) {
			incrementTabCounter();
		}
		// menu for home create new contacts
		MenuItem addContact = menu.findItem(R.id.menu_add_contact);
		menu.findItem(R.id.menu_search);
		// Add contact is shown only on tab 1 and only while the dialer's search list is hidden.
		addContact.setVisible(!isSearchListVisible() && currentTabPosition == 1);
	}

	private void setupDialpad(View view) {
		dialpad = (DialpadView) view.findViewById(R.id.dial_pad);
		dialpad.setOnDialpadListener(this);
		setupDialpadHeight();
	}

	private void setupDialButton(View view) {
		dialButton = (ImageView) view.findViewById(R.id.dialpad_button);

		dialButton.setOnClickListener(new DialButtonClickListener(this));

		restoreDialButtonOffset();
	}

	private void restoreDialButtonOffset() {
		dialButtonOffset = FilesUtils.getIntFromPreferences("dialpad_button_anim_offset", -1);
		int savedDialpadButtonLayoutHeight = FilesUtils.getIntFromPreferences("dialpad_button_layout_height", -1);

		/*
		 * Use the saved values if present, otherwise measure the button before it is drawn
		 */
		if (dialButtonOffset != -1 && savedDialpadButtonLayoutHeight != -1) {
			dialpad.setButtonLayoutHeight(savedDialpadButtonLayoutHeight);
		} else {
			dialButton.getViewTreeObserver().addOnPreDrawListener(new DialButtonPreDrawListener(this));
		}
	}

	/*
	 * Call button, dial button and dial pad act according to the current dialer state.
	 */

	final void onDialButtonTap() {
		// 0: the dialpad is open, so the button places the call. 1: the dialpad was slid away by
		// scrolling, so it is raised again. 2: the dialer is hidden, so it is opened with
		// animation.
		switch (getDialerState()) {
			case 0: {
				dialFromDialpad();
				break;
			}
			case 1: {
				slideDialpad(true);
				dialButton.setImageResource(R.drawable.ic_call_button);
				setDialerState(0);
				break;
			}
			case 2: {
				showDialer(true);
				break;
			}
			default:
				break;
		}
	}

	private void dialFromDialpad() {
		vibrate();
		// With no digits, the first tap only fills in the last outgoing number, and a second tap
		// dials it.
		if (dialpad.isDigitsEmpty()) {
			// fill in the last called number
			String lastCalledNumber = getLastCalledNumber();
			if (lastCalledNumber != null) {
				dialpad.setPhoneNumber(lastCalledNumber);
			}
		} else {
			placeCall(dialpad.getPhoneNumber());
			AnalyticsUtils.dial(AnalyticsUtils.AnalyticsDialType.DIALPAD_DIGITS);
		}
	}

	private void vibrate() {
		if (vibrateOnKeypress) {
			((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrateMillis);
		}
	}

	private String getLastCalledNumber() {
		/* Return the last called number or null */
		String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.TYPE};
		String[] args = {String.valueOf(CallLog.Calls.OUTGOING_TYPE)};
		final Cursor callLog = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI,
				projection,
				CallLog.Calls.TYPE + " = ?",
				args, CallLog.Calls.DATE + " DESC");
		String lastCalledNumber = null;
		if (callLog != null) {
			int no = callLog.getColumnIndex(CallLog.Calls.NUMBER);
			if (callLog.getCount() > 0) {
				// Moves the cursor from before the first row onto the first row.
				callLog.moveToNext();
				lastCalledNumber = callLog.getString(no);

			}
			callLog.close();
		}
		return lastCalledNumber;
	}

	final int getDialerState() {
		// Outside MainActivity this reports 0 (open), so callers such as onOptionsItemSelected
		// will try to hide the dialer.
		return getActivity() instanceof MainActivity
				? ((MainActivity) getActivity()).getDialerState()
				: 0;
	}

	private void setDialerState(int dialerState) {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setDialerState(dialerState);
		}
	}

	public void showDialer(boolean animate) {
		if (!dialerAnimating) {
			ActionBar actionBar = getActivity().getActionBar();
			CharSequence title = actionBar.getTitle();
			// The current title is saved only when it is not already the dialer title, so repeated
			// calls keep the original title for hideDialer to restore.
			if (!title.equals(getString(R.string.dialer))) {
				savedTitle = title;
			}
			actionBar.setTitle(R.string.dialer);

			// With animation, the button slides to dialButtonOffset and the tabs slide up. Without
			// it, the final state is applied directly.
			if (animate) {
				animateDialButtonX(dialButtonOffset, R.drawable.ic_call_button);
				setTabChangeEnabled(false);
				slideDialpad(true);
			} else {
				dialButton.setImageResource(R.drawable.ic_call_button);
				// An X of 0 means the button has not been moved yet, so the offset is applied only
				// once.
				if (dialButton.getX() == 0) {
					dialButton.setX(dialButtonOffset);
				}
				viewPager.setEnabled(false);
				slidingTabs.setVisibility(View.GONE);
				dialpad.setVisibility(View.VISIBLE);
			}
			setDialerState(0);

			// The result list replaces the pager while the dialer is open. Invalidating the menu
			// hides Add contact through onPrepareOptionsMenu.
			searchListView.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);

			getActivity().invalidateOptionsMenu();
		}
	}

	public void hideDialer() {
		if (!dialerAnimating) {
			getActivity().getActionBar().setTitle(savedTitle);
			// An empty query comes back through onAlgoliaSearchResult as a clear of the results.
			onDialpadQueryTextChange("");
			// The dialpad slides down only from state 0. In state 1 it is already off screen.
			if (getDialerState() == 0) {
				slideDialpad(false);

			}
			animateDialButtonX(0, R.drawable.ic_dialpad_button);
			setDialerState(2);
			setTabChangeEnabled(true);


			searchListView.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);

			// clear the digits before clearing the search results
			dialpad.clearDigitsEditText();
			clearSearchResults();

			getActivity().invalidateOptionsMenu();

		}
	}

	private void clearSearchResults() {
		if (dialerListAdapter != null) {
			dialerListAdapter.clear();
		}
	}

	private ContactsListFragment getContactsListFragment() {
		ContactsListFragment contactsListFragment = null;
		if (pagerAdapter == null) {
			createPagerAdapter();
		}
		// Index 1 is the contacts tab, the same index that selectContactsTab and
		// onPrepareOptionsMenu use.
		BaseFragment baseFragment = pagerAdapter.getItem(1);
		if (baseFragment instanceof ContactsListFragment) {
			contactsListFragment = (ContactsListFragment) baseFragment;
		}
		return contactsListFragment;
	}

	private void animateDialButtonX(float targetX, final int targetResId) {


		// TRANSLATION_X is animated to an absolute target: the offset when opening, 0 when
		// closing. The listener receives the drawable to show on the button.
		ObjectAnimator animator = ObjectAnimator.ofFloat(dialButton, View.TRANSLATION_X, targetX);
		animator.addListener(new DialButtonAnimListener(this, targetResId));

		int duration = SimplerApplication.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		Interpolator interpolator =
				AnimationUtils.loadInterpolator(getActivity(), android.R.anim.accelerate_decelerate_interpolator);
		animator.setDuration(duration);
		animator.setInterpolator(interpolator);
		animator.start();
	}

	private void setupViewPager(View view) {
		if (pagerAdapter == null) {
			createPagerAdapter();
		}

		//getting the view pager
		viewPager = (AppSectionsViewPager) view.findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		// Keeps every page alive, for example 3 pages give a limit of 2, so switching tabs never
		// recreates a page.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

		//set view pager with tabs

		slidingTabs = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		slidingTabs.setDistributeEvenly(true);
		slidingTabs.setViewPager(viewPager);
		// The listener is set through the tab layout, which is how onPageSelected receives page
		// changes.
		slidingTabs.setOnPageChangeListener(this);

		int startupScreen = startupScreen();
		viewPager.setCurrentItem(startupScreen);
	}

	private void createPagerAdapter() {
		pagerAdapter = new PagerAdapter(getChildFragmentManager());
	}

	private void setupDialpadHeight() {
		int savedDialpadHeight = FilesUtils.getIntFromPreferences("dailpad_height", -1);
		// Computed once from the display height and cached. Later views, including after rotation,
		// reuse the stored value.
		if (savedDialpadHeight == -1) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			savedDialpadHeight = (int) (point.y * dialpadHeightRatio);
			FilesUtils.saveToPreferences("dailpad_height", savedDialpadHeight);
		}
		dialpad.getLayoutParams().height = savedDialpadHeight;
	}

	private int startupScreen() {

		int startupScreen;

		// During the first sessions the startup screen setting is used
		if (getLastUsedTabCounter() < 2) {
			incrementTabCounter();
			startupScreen = LogicManager.getInstance().getSettingsLogic().getStartupScreen();

			// If the user chose startup screen according to the last used tab
			if (startupScreen >= 3) {
				startupScreen = FilesUtils.getIntFromPreferences("last_used_home_tab_2", 1);
			}
		} else {
			startupScreen = FilesUtils.getIntFromPreferences("last_used_home_tab_2", 1);
		}
		return startupScreen;
	}

	private int getLastUsedTabCounter() {
		return FilesUtils.getIntFromPreferences("last_used_tab_counter", 0);
	}

	private void incrementTabCounter() {
		int counter = getLastUsedTabCounter();
		// Pre-increment, so the stored value is the old count plus one.
		FilesUtils.saveToPreferences("last_used_tab_counter", ++counter);
	}

	/**
	 * hides/shows the sliding tabs and enables/disables the view pager. When hiding
	 * the sliding tabs this method animates them doing a slide up animation
	 *
	 * @param enable boolean. true to enable the view and make it visible, false to
	 *               disable the view and make it invisible
	 */
	public static void setTabChangeEnabled(boolean enable) {
		// Requires setupViewPager to have run, since it uses the static pager and tabs.
		viewPager.setEnabled(enable);
		// Hiding moves the tabs up by their own height, for example 48 px gives -48, which puts
		// them just above their slot. Enabling returns them to 0.
		float translationY = enable ? 0 : -slidingTabs.getHeight();
		int duration = SimplerApplication.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		ObjectAnimator animator = ObjectAnimator.ofFloat(slidingTabs, View.TRANSLATION_Y, translationY);
		animator.addListener(new TabAnimListener(enable));
		animator.setDuration(duration);
		animator.start();
	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {

	}

	/**
	 * when ever we slide to another tab (the user slides or selects a tab) save the index of
	 * that tab in the sp.
	 */
	@Override
	public void onPageSelected(int i) {
		// The stored index is what startupScreen reads on later launches.
		FilesUtils.saveToPreferences("last_used_home_tab_2", i);
		final BaseFragment baseFragment = pagerAdapter.getItem(i);
		if (getActivity() != null) {
			// Redrawing the menu lets onPrepareOptionsMenu show or hide Add contact for the new
			// tab.
			getActivity().invalidateOptionsMenu();
		}
		// Analytics records the screen under the page fragment's simple class name.
		AnalyticsUtils.googleAnalyticsEnterScreen(baseFragment.getClass().getSimpleName(), getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!firstStart) {
			firstStart = true;
		} else {
			// On later starts, such as returning from a call, the current tab is reported to
			// analytics again.
			BaseFragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
			AnalyticsUtils.googleAnalyticsEnterScreen(fragment.getClass().getSimpleName(), getActivity());
		}

	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}

	@Override
	public void onVoiceMailClick() {
		// With no voicemail number, the message depends on airplane mode, read from the system
		// setting where nonzero means on.
		if (hasVoicemailNumber()) {
			TelephonyManager telephonyManager = getTelephonyManager();
			String voicemailNumber = telephonyManager.getVoiceMailNumber();
			placeCall(voicemailNumber);
		} else {
			boolean isAirplaneModeOn = Settings.System.getInt(
					getActivity().getContentResolver(),
					"airplane_mode_on", 0) != 0;
			if (isAirplaneModeOn) {
				UiUtils.makeToast(getString(R.string.to_call_voicemail_first_turn_off_airplane_mode));
			} else {
				UiUtils.makeToast(getString(R.string.to_set_up_voicemail_go_to_menu_settings));
			}
		}
	}

	private boolean hasVoicemailNumber() {
		boolean hasVoicemailNumber = false;
		// A SecurityException from the telephony service counts as having no voicemail number.
		try {
			TelephonyManager telephonyManager = getTelephonyManager();
			String voicemailNumber = telephonyManager.getVoiceMailNumber();
			if (voicemailNumber != null) {
				hasVoicemailNumber = true;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return hasVoicemailNumber;
	}

	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public void onDialpadQueryTextChange(String queryString) {
		Index index = getIndex();
		if (index != null) {
			SearchQuery query = new SearchQuery(queryString);
			// Results, up to 20 hits, arrive asynchronously at onAlgoliaSearchResult. Without an
			// index, nothing is searched.
			query.setMaxHitsToRetrieve(20);
			index.asyncSearch(query);

		}
	}

	final void selectContactsTab() {
		if (viewPager.getCurrentItem() != 1) {
			viewPager.setCurrentItem(1);
		}
	}

	private Index getIndex() {
		return getActivity() instanceof MainActivity
				? ((MainActivity) getActivity()).getIndex()
				: null;
	}

	@Override
	public void onAddPhoneNumberClick(final String phoneNumber) {
		String title = getString(R.string.add_phone_number);
		String[] choices = {getString(R.string.create_new_contact), getString(R.string.add_to_existing_contact)};
		// The listener maps the dialog's choice index to creating a new contact or adding to an
		// existing one, in the order of the choices array.
		AddPhoneChoiceListener listener = new AddPhoneChoiceListener(this, phoneNumber);
		Dialog dialog = DialogUtils.createTraditionalListDialog(getActivity(), title, choices, listener);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public void hideDialerWhileScroll() {
		// Sets state 1 and shows the dialpad icon, so the next tap goes through the case 1 branch
		// in onDialButtonTap and raises the dialpad.
		slideDialpad(false);
		dialButton.setImageResource(R.drawable.ic_dialpad_button);
		setDialerState(1);
	}

	private void slideDialpad(boolean slideUp) {
		if (!dialerAnimating) {
			dialerAnimating = true;
			// The view is made visible before the animation starts, so the slide-down is seen. The
			// final visibility is applied by the listener.
			dialpad.setVisibility(View.VISIBLE);
			Animation animation;
			final int visibility;

			if (slideUp) {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_slide_up_animation);
				visibility = View.VISIBLE;
			} else {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_slide_down_animation);
				visibility = View.GONE;
			}

			animation.setAnimationListener(new DialpadAnimListener(this, visibility));

			dialpad.startAnimation(animation);

		}
	}

	/**
	 * Hides the dial button by translating it down below the bottom of the screen, measured from
	 * the button's current position on screen.
	 */
	public void hideDialButton() {
		int dialFabHeight = dialButton.getHeight();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		int height = point.y;
		int[] dialFabLocation = new int[2];
		dialButton.getLocationOnScreen(dialFabLocation);

		// The two steps simplify to screen height minus the button's top y. Example: screen 1920,
		// button top 1700, height 150 gives 70, then 220, which moves the button's top down to the
		// bottom edge.
		int diff = (height - dialFabHeight - dialFabLocation[1]);

		diff = dialFabHeight + diff;

		// A zero distance means there is nothing to move, so no animation is started.
		if (diff != 0) {
			animateDialButtonY(diff);

		}

	}

	public void showDialButton() {
		// Translation 0 puts the button back at its layout position.
		animateDialButtonY(0);
	}

	private void animateDialButtonY(float y) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(dialButton, View.TRANSLATION_Y, y);
		int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		Interpolator interpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.anim.accelerate_decelerate_interpolator);
		animator.setDuration(duration);
		animator.setInterpolator(interpolator);
		animator.start();
	}


	@Override
	public void onDismissDialerClick() {
		hideDialer();
	}

	public void onAlgoliaSearchResult(Index index, SearchResult searchResult, SearchQuery searchQuery) {
		// Empty queries, such as the one hideDialer sends, clear the list instead of showing every
		// hit.
		if (searchQuery.getQueryString().isEmpty()) {
			clearSearchResults();
		} else {
			showSearchResults(index, searchResult);
		}
	}

	private void showSearchResults(Index index, SearchResult searchResult) {
		ArrayList<AlgoContact> contacts = new ArrayList<>();

		// Each hit's user data is expected to be an AlgoContact. A new adapter is built for every
		// result set.
		for (Hit hit : (List<Hit>) searchResult.hits) {
			AlgoContact contact = (AlgoContact) hit.userData;
			highlightContact(index, hit, contact);
			contacts.add(contact);
		}
		FragmentActivity context = getActivity();

		if (context != null) {
			dialerListAdapter = new DialerListAdapter(context, contacts);
			searchListView.setAdapter(dialerListAdapter);
		} else {
			// If the fragment is detached, the results are dropped and the event is logged to
			// Crashlytics.
			Crashlytics.logException(new Throwable("HomeFragment: showSearchResults(): context is NULL"));
		}
	}

	private void highlightContact(Index index, Hit hit, AlgoContact contact) {
		// Highlights are tried in this order: display name, phone, T9 match, subtitle. A T9 match
		// goes into the title slot. Only the final fallback may leave both highlights null.
		String highlightedDisplayName = StringsUtils.getHighlightedDisplayName(index, hit);
		if (highlightedDisplayName != null) {
			setHighlights(contact, highlightedDisplayName, null);
		} else {
			String highlightedPhone = StringsUtils.getHighlightedPhone(index, hit);
			if (highlightedPhone != null) {
				setHighlights(contact, null, highlightedPhone);
			} else {
				String highlightedPhoneT9 = StringsUtils.getHighlightedT9(index, hit);
				if (highlightedPhoneT9 != null) {
					setHighlights(contact, highlightedPhoneT9, null);
				} else {
					String highlightedSubtitle = StringsUtils.getHighlightedSubtitle(index, hit);
					setHighlights(contact, null, highlightedSubtitle);
				}
			}
		}
	}


	/**
	 * This method sets the highlighted values fields with the hightlights the algolia search
	 * provides.
	 */
	private void setHighlights(AlgoContact contact, String highlightedMainName, String highlightedSubtitle) {
		contact.setHighlightedTitle(highlightedMainName);
		contact.setHighlightedSubtitle(highlightedSubtitle);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AlgoContact selectedContact = (AlgoContact) dialerListAdapter.getItem(position);
		final long contactId = selectedContact.getLocalContactId();
		final ArrayList<ContactPhone> phones = LogicManager.getInstance().getContactsLogic().getDialingPhoneNumber(getActivity(), contactId);
		final ArrayList<String> phoneNumbers = phones == null ? null : new ArrayList<String>();
		for (int i = 0; phones != null && i < phones.size(); i++) {
			phoneNumbers.add(phones.get(i).getNumber());
		}
		// A null or empty number list shows a toast. One number is called directly. Several
		// numbers open a chooser.
		if (phoneNumbers == null || phoneNumbers.isEmpty()) {
			String toastMessage = getString(R.string.no_phone_numbers);
			int toastLength = Toast.LENGTH_SHORT;
			Toast.makeText(getActivity(), toastMessage, toastLength).show();
		} else {
			if (phoneNumbers.size() == 1) {
				placeCall(phoneNumbers.get(0));
				AnalyticsUtils.dial(AnalyticsUtils.AnalyticsDialType.T9_RESULTS);
			} else {
				showPhoneNumberChooser(contactId, phoneNumbers);
			}
		}
	}

	private void showPhoneNumberChooser(final long contactId, ArrayList<String> phoneNumbers) {
		// The dialog takes an array, and the listener keeps the list so it can map the chosen
		// index back to a number.
		String[] phones = new String[phoneNumbers.size()];
		for (int i = 0; i < phoneNumbers.size(); i++) {
			phones[i] = phoneNumbers.get(i);
		}

		String title = getString(R.string.choose_default_phone_number_for_quick_dial);
		PhoneChoiceListener phoneChoiceListener = new PhoneChoiceListener(this, contactId, phoneNumbers);
		Dialog dialog = DialogUtils.createTraditionalListDialog(getActivity(), title, phones, phoneChoiceListener);
		dialog.show();
	}

	void setDefaultAndDial(long contactId, String phone) {
		final ContentResolver contentResolver = getActivity().getContentResolver();
		// The chosen number is stored as the contact's default before the call is placed.
		LogicManager.getInstance().getContactsLogic().setPhoneDefaultValue(contactId, phone, true, contentResolver);
		placeCall(phone);
		AnalyticsUtils.dial(AnalyticsUtils.AnalyticsDialType.T9_RESULTS);
	}

	private void placeCall(String phone) {
		Intent intent = new Intent(Intent.ACTION_CALL);
		// The number is URI-encoded so characters such as # survive in the tel: URI.
		intent.setData(Uri.parse("tel:" + Uri.encode(phone)));
		// If no app handles ACTION_CALL, nothing happens: no call, no rate action and no follow-up
		// runnable.
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
			LogicManager logicManager = LogicManager.getInstance();
			logicManager.getRateLogic().increaseUserActions();
			// The runnable is posted on the dialpad view and runs 2.5 seconds after the call
			// intent starts.
			dialpad.postDelayed(new PostCallRunnable(this), 2500);
		}
	}
}
