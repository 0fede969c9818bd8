/*
 * Runs the home screen. It has a three-page pager (favorites, recents, contacts) with tabs, a
 * search box whose text drives a full-text contact search, and a dialpad that slides up with its
 * own call button. In the contacts-app layout only, a bottom navigation bar swaps the pager for a
 * tools or more fragment. onCreate chooses the layout, finds the views and then runs the setup
 * methods, which need those views to be found first. The dialpad state (0 dialpad, 1 search, 2
 * hidden), editMode and search focus are shared flags that decide back handling, whether the
 * bottom bar may come back and what the delayed timers do. Pages and views report back through the
 * listener interfaces implemented here, and permission and activity results are routed by request
 * code.
 */
package com.milavio.ui.activities;

import android.Manifest;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.domain.features.caller_log.CallerLogInteractor;
import com.milavio.domain.features.enrich.EnrichInteractor;
import com.milavio.interfaces.OnSettingsInteractionListener;
import com.milavio.logic.CallLogLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.logic.ObserversLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.TasksLogic;
import com.milavio.logic.UserManager;
import com.milavio.model.data.FtsContact;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.fragments.home.CallLogFragment;
import com.milavio.ui.fragments.home.ContactsListFragment;
import com.milavio.ui.fragments.home.FavoritesFragment;
import com.milavio.ui.fragments.settings.MoreFragment;
import com.milavio.ui.fragments.tools.ToolsFragment;
import com.milavio.ui.views.AppSectionsViewPager;
import com.milavio.ui.views.DialpadView;
import com.milavio.ui.views.SearchResultsView;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Lazy;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.koin.java.KoinJavaComponent;

/**
 * Fragments, the dialpad and settings screens call these listener methods to report scrolling,
 * edit mode, dialing and badge changes. The layout chosen in onCreate decides which optional views
 * exist. In the contacts layout overflowImageView stays null. In the dialer layout
 * bottomNavigation and groupsImageView stay null. Every use of these fields must check for null.
 */
public class ContactsAppActivity extends BaseAppLauncherActivity implements ContactsListFragment.OnContactsListFragmentInteractionListener,
        CallLogFragment.OnCallLogFragmentInteractionListener, DialpadView.OnDialpadListener, FavoritesFragment.OnFavoritesFragmentInteractionListener,
        OnSettingsInteractionListener, ContactsListFragment.InvalidateRedDot {

    // binding
    private final Lazy<EnrichInteractor> enrichInteractorLazy = KoinJavaComponent.inject(EnrichInteractor.class);
    /**
     * Both interactors come from Koin and are resolved only on the first getValue call. For the
     * enrich interactor that is in invalidate, and for the caller log interactor it is in the
     * app-log work observer, so neither is built until it is needed.
     */
    private final Lazy<CallerLogInteractor> callerLogInteractorLazy2 = KoinJavaComponent.inject(CallerLogInteractor.class);

    // tabs
    private HomePagerAdapter homePagerAdapter;
    private AppSectionsViewPager viewPager;
    private TabLayout tabLayout;
    private AHBottomNavigation bottomNavigation;
    /**
     * Index of the selected pager page. The page listener and onActivityResult write it, and
     * onStop saves it as "last_used_home_tab_2" so getStartupTabIndex can restore it on the next
     * launch.
     */
    private int currentTabIndex;
    /**
     * Kept so hidePermissionSnackbar can dismiss this indefinite snackbar when the page changes
     * and in onStop.
     */
    private Snackbar permissionSnackbar;

    // layout
    private ImageView addImageView;
    /**
     * Found only in the contacts layout. Its visibility follows the pager: it is shown only on the
     * contacts page.
     */
    private ImageView groupsImageView;
    /**
     * Package-private because OverflowMenuClickListener anchors its popup to it. Found only in the
     * dialer layout.
     */
    ImageView overflowImageView;
    private ImageView deleteSearchButton;
    private ImageView backImageView;
    private EditText searchEditText;
    private FrameLayout fragmentContainer;
    private LinearLayout homeLayout;

    // dialpad
    private DialpadView dialpadView;
    private FloatingActionButton callFab;
    private FloatingActionButton dialpadFab;
    /**
     * Null until the first key press. vibrateKeyPress then loads the setting once and reuses it
     * for the rest of this activity's life, so a later settings change takes effect only after
     * recreation.
     */
    private Boolean keyPressVibration;
    /**
     * Shared by onFragmentScrollStateChanged and scheduleDialpadFabShow. Each new schedule cancels
     * the previous timer, so only the most recent delayed restore or show can run.
     */
    private Timer timer;
    /**
     * Built lazily by setupSearchResultsView on the first call to showSearchMode or showDialer.
     * Until then it is null, and searchContacts skips delivering results.
     */
    private SearchResultsView searchResultsView;

    // other
    private FtsContactsRepository ftsContactsRepository;
    /**
     * Set while a page is in edit mode, through onFragmentEditModeCreated and
     * onFragmentEditModeDestroyed. It blocks the delayed fab show and the bottom bar restore.
     */
    private boolean editMode;
    /**
     * True when the package runs as the contacts app. It picks the layout, and in the scroll
     * callbacks it turns off the dialpad fab hiding that applies only to the dialer app.
     */
    private boolean contactsApp;

    /**
     * Uses the startup screen setting when it is a valid page index. Any other value falls back to
     * the tab saved in onStop, and to recents when none was saved. With three pages, a setting of
     * -1 or 3 uses the saved tab, while 2 opens contacts. The adapter must already be set on the
     * pager.
     */
    private int getStartupTabIndex() {
        int startupScreen = SettingsLogic.getInstance().getStartupScreen();
        int pagerCount = viewPager.getAdapter().getCount();
        return startupScreen < 0 || startupScreen >= pagerCount ? FilesUtils.getIntFromPreferences("last_used_home_tab_2", HomePagerAdapter.RECENTS_FRAGMENT_POSITION) : startupScreen;
    }

    /**
     * Returns the number of the latest outgoing call. It returns null when call-log permission is
     * missing, when there are no outgoing calls, or when the query throws. The selection keeps
     * only outgoing calls and the newest-first sort makes the first row the latest, so only that
     * row is read.
     */
    private String queryLastCallNumber() {
        String phoneNumber = null;
        Cursor recentCallsCusror = null;
        String[] projection = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE};
        String selection = "type = ?";
        String[] selectionArgs = {String.valueOf(CallLog.Calls.OUTGOING_TYPE)};
        String sortOrder = CallLog.Calls.DATE + " DESC";

        // The permission check comes before the query because the call log provider refuses reads
        // without READ_CALL_LOG.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        try {
            recentCallsCusror = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            int numberColumnIndex = recentCallsCusror.getColumnIndex(CallLog.Calls.NUMBER);
            if (recentCallsCusror.getCount() > 0) {
                recentCallsCusror.moveToNext();
                phoneNumber = recentCallsCusror.getString(numberColumnIndex);
                recentCallsCusror.close();
            } else {
                recentCallsCusror.close();
                phoneNumber = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (recentCallsCusror != null) {
                recentCallsCusror.close();
            }
        } finally {
            if (recentCallsCusror != null) {
                recentCallsCusror.close();
            }
        }

        return phoneNumber;
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns true only when phone permissions are already granted. Otherwise it starts a request
     * with code 202, or shows the rationale snackbar, and returns false. The caller must drop its
     * action, and onRequestPermissionsResult handles the user's answer.
     */
    private boolean ensurePhonePermission() {
        if (!PermissionUtils.hasPhonePermissions(this)) {
            requestPhonePermissions(PermissionUtils.PERMISSIONS_PHONE, 202);
            return false;
        }
        return true;
    }

    /**
     * Closes the dialpad from any state. If search has focus, the dialpad is hidden at once with
     * no animation. Otherwise it slides down if shown and the tabs return. The bottom bar, the
     * pager and the dialpad fab come back only after the call fab has finished hiding, so both
     * fabs are never on screen together. Both paths end in the hidden state with the digits
     * cleared.
     */
    private void toggleDialpad() {
        if (searchEditText.isFocused()) {
            callFab.hide();

            // in search do not animate
            dialpadView.setVisibility(View.GONE);
        } else {
            if (isDialpadVisible()) {
                animateDialpad(false);
            }

            showTabsAndPager();

            callFab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(final FloatingActionButton fab) {
                    super.onHidden(fab);
                    // Null in the dialer layout, which has no bottom navigation.
                    if (bottomNavigation != null) {
                        bottomNavigation.setBehaviorTranslationEnabled(true);
                        bottomNavigation.restoreBottomNavigation(true);
                    }
                    searchResultsView.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);

                    dialpadFab.show();
                }
            });
        }

        // hidden state
        dialpadView.setState(2);
        dialpadView.clearDigitsEditText();
    }

    private void hideDialpadFab() {
        dialpadFab.hide();
    }

    /**
     * The order of the added items fixes their positions: 0 home, 1 tools, 2 more. The selection
     * listener, onBackPressed, isNavigationLocked and onStart all rely on these indices.
     */
    private void setupBottomNavigation() {
        if (bottomNavigation == null) {
            return;
        }

        // create items
        AHBottomNavigationItem homeItem = new AHBottomNavigationItem(getString(R.string.Home), R.drawable.ic_home_grey600_24dp);
        AHBottomNavigationItem toolsItem = new AHBottomNavigationItem(getString(R.string.Tools), R.drawable.ic_sidemenu_style);
        AHBottomNavigationItem moreItem = new AHBottomNavigationItem(getString(R.string.More), R.drawable.ic_more_horiz_grey600_24dp);
        bottomNavigation.addItem(homeItem);
        bottomNavigation.addItem(toolsItem);
        bottomNavigation.addItem(moreItem);

        // change colors
        bottomNavigation.setAccentColor(SettingsLogic.getPrimaryColor());

        // listener
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Reselecting the current item does nothing. This keeps the tools or more fragment
                // from being replaced with a new instance.
                if (wasSelected) {
                    return true;
                }

                switch (position) {
                    case 0:
                        // Home hides the fragment container and shows the pager layout again,
                        // undoing what showHomeFragment did for tools or more.
                        homeLayout.setVisibility(View.VISIBLE);
                        fragmentContainer.setVisibility(View.GONE);
                        dialpadFab.show();
                        onSectionShown();
                        break;

                    case 1:
                        showHomeFragment(new ToolsFragment());
                        // Clears the "!" badge that onCreate puts on the tools item the first time
                        // it runs.
                        bottomNavigation.setNotification("", 1);
                        break;

                    case 2:
                        showHomeFragment(new MoreFragment());
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        // Set background color
        int color = ContextCompat.getColor(this, ThemeUtils.getScreenBackgroundColor());
        // The theme gives a color resource id, so it is resolved to a color value before being
        // passed.
        bottomNavigation.setDefaultBackgroundColor(color);
    }

    /**
     * Runs lazily from showDialer. The call fab gets its click listener only here, so that fab
     * does nothing until the dialer has been opened once.
     */
    private void setupDialpad() {
        dialpadView = (DialpadView) findViewById(R.id.dial_pad);
        dialpadView.initView();
        dialpadView.setOnDialpadListener(this);
        // hidden state
        dialpadView.setState(2);

        // call fab click
        callFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The reaction depends on the dialpad state. In search state (1) the dialpad was
                // slid away by a drag in the results, so a tap brings it back and restores the
                // call icon. In dialpad state (0) the tap dials. In hidden state (2) the tap is
                // ignored.
                switch (dialpadView.getState()) {
                    case 1:
                        // search state: bring the dialpad back
                        animateDialpad(true);
                        callFab.setImageResource(R.drawable.ic_call_white_24dp);
                        dialpadView.setState(0);
                        break;

                    case 0:
                        // dialpad state: call
                        vibrateKeyPress();

                        // With an empty digit field the first tap only fills in the last outgoing
                        // number, provided phone permission is held, and a second tap then calls
                        // it.
                        if (!dialpadView.isDigitsEmpty()) {
                            String phoneNumber = dialpadView.getPhoneNumber();
                            placeCall(phoneNumber, "dialpad_digits_dial");
                        } else {
                            if (ensurePhonePermission()) {
                                String lastCallNumber = queryLastCallNumber();
                                if (lastCallNumber != null) {
                                    dialpadView.setPhoneNumber(lastCallNumber);
                                }
                            }
                        }

                        break;

                    case 2:
                        break;

                    default:
                        break;
                }
            }
        });

        // update color of the dialpad call fab
        ColorStateList colorStateList = ColorStateList.valueOf(SettingsLogic.getPrimaryColor());
        callFab.setBackgroundTintList(colorStateList);
    }

    private void setupDialpadFab() {
        dialpadFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the dialer also builds the dialpad and results views if they do not
                // exist yet.
                showDialer();
            }
        });

        // update color of the dialpad fab
        ColorStateList colorStateList = ColorStateList.valueOf(SettingsLogic.getPrimaryColor());
        dialpadFab.setBackgroundTintList(colorStateList);
    }

    /**
     * Only the dialer layout has an overflow button. The listener builds a new popup on each tap.
     */
    private void setupOverflowButton() {
        if (overflowImageView == null) {
            return;
        }

        OverflowMenuClickListener overflowMenuClickListener = new OverflowMenuClickListener(this);
        overflowImageView.setOnClickListener(overflowMenuClickListener);
    }

    /**
     * Focus on the search box switches search mode. Gaining focus enters it. Losing focus, for
     * example through clearFocus in onBackPressed or the back image, resets the screen.
     */
    private void setupSearchViews() {
        // edit text focus listener
        EditText.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    showSearchMode();
                } else {
                    resetSearchUi();
                }
            }
        };
        searchEditText.setOnFocusChangeListener(focusListener);

        // back button
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // delete search query
        deleteSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which runs an empty search and fades
                // out this button. The keyboard is asked for again so the user can keep typing.
                searchEditText.getText().clear();
                showSoftKeyboard();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit runs the search again, synchronously, on the whole current text.
                String query = searchEditText.getText().toString();
                searchContacts(query);

                // animate search/delete
                boolean emptyQuery = query.isEmpty();
                float oldAlpha = deleteSearchButton.getAlpha();
                // Animates only when the button's visibility has to change: a fade out when the
                // query becomes empty and a fade in when it becomes non-empty. Typing a second
                // letter while alpha is already 1 starts no animation. showSearchMode sets alpha
                // to 0, so the first letter fades the button in.
                if ((oldAlpha > 0f && emptyQuery) || (oldAlpha < 1f && !emptyQuery)) {
                    int newAlphaInt = emptyQuery ? 0 : 1;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(deleteSearchButton, "alpha", oldAlpha, newAlphaInt);
                    animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();
                }
            }
        });
    }

    /**
     * The results view is shared by search mode and dialer mode. showSearchMode and showDialer set
     * its mode before each use.
     */
    private void setupSearchResultsView() {
        searchResultsView = (SearchResultsView) findViewById(R.id.search_view);
        searchResultsView.initView();
        searchResultsView.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
        searchResultsView.setScrollListener(new SearchResultsView.OnSearchResultsScrollListener() {
            @Override
            public void onSearchResultsScrollIdle() {
            }

            @Override
            public void onSearchResultsScrollDragging() {
                // Dragging the results while the dialpad is shown slides the dialpad away and
                // switches to search state. The call fab now shows a dialpad icon, and tapping it
                // reopens the dialpad.
                if (isDialpadVisible()) {
                    animateDialpad(false);
                    callFab.setImageResource(R.drawable.ic_dialpad_white_24dp);
                    // search state
                    dialpadView.setState(1);
                }
            }
        });
        searchResultsView.setResultsListener(new SearchResultsView.OnSearchResultsListener() {
            @Override
            public void onSearchResultContactsDeleted(String sorroundingText) {
                // Runs the same query again after contacts are deleted from the results, so the
                // list no longer shows them.
                searchContacts(sorroundingText);
            }

            @Override
            public void onSearchResultEmptyListClick() {
                onBackPressed();
            }

            @Override
            public void onSearchResultContactDial(final String phoneNumber) {
                // Leaves dialer or search mode 2.5 s after a dial from the results. It goes
                // through onBackPressed, which closes whichever mode is active at that moment.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        onBackPressed();
                    }
                }, 2500);
            }

            @Override
            public void onRecentSearchClick(@Nullable final String phoneNumber) {
                // setText fires the text watcher, so the recent search runs at once. Moving the
                // cursor to the end lets the user keep typing after it.
                searchEditText.setText(phoneNumber);
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });
    }

    /**
     * On the favorites page the button opens the favorites chooser. On any other page it opens the
     * system contact insert screen.
     */
    private void setupAddButton() {
        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() == HomePagerAdapter.FAVORITES_FRAGMENT_POSITION) {
                    openChooseFavorites();
                } else {
                    openNativeContactInsert();
                }
            }
        });

        // update icon
        updateAddButton(viewPager.getCurrentItem());
    }

    /**
     * Null in the dialer layout, so there is nothing to wire.
     */
    private void setupGroupsButton() {
        if (groupsImageView == null) {
            return;
        }

        groupsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyGroups();
            }
        });
    }

    /**
     * An offscreen limit of count minus one (2 for three pages) keeps every page alive, so
     * switching tabs never rebuilds a page. The first page listener keeps the TabLayout in step
     * with swipes, and the second tracks the index and the toolbar buttons.
     */
    private void setupViewPager() {
        viewPager.setAdapter(homePagerAdapter);
        viewPager.setOffscreenPageLimit(homePagerAdapter.getCount() - 1);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                currentTabIndex = i;
                updateAddButton(currentTabIndex);
                hidePermissionSnackbar();

                // ensure phone permission
                if (currentTabIndex == HomePagerAdapter.RECENTS_FRAGMENT_POSITION) {
                    ensurePhonePermission();
                }

                onSectionShown();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        tabLayout.setupWithViewPager(viewPager);

        // animate transition
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(150);
        appBarLayout.setLayoutTransition(layoutTransition);

        // update color of the tab layout
        tabLayout.setBackgroundColor(SettingsLogic.getPrimaryColor());
        // Unselected tab text is half-transparent white and the selected tab is opaque white, both
        // drawn over the primary-colored bar.
        tabLayout.setTabTextColors(0x80FFFFFF, 0xFFFFFFFF);
        appBarLayout.setBackgroundColor(SettingsLogic.getPrimaryColor());
    }

    /**
     * True only in dialpad state (0). isDialpadActive below also counts search state (1), in which
     * the dialpad is slid away but dialer mode is still on.
     */
    private boolean isDialpadVisible() {
        // dialpad state
        return dialpadView != null && dialpadView.getState() == 0;
    }

    private boolean isDialpadActive() {
        // any state but hidden
        return dialpadView != null && dialpadView.getState() != 2;
    }

    /**
     * Reading the voicemail number can throw SecurityException when phone permission is missing.
     * That case counts as having no number.
     */
    private boolean hasVoicemailNumber() {
        try {
            return getTelephonyManager().getVoiceMailNumber() != null;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * When the settings screen (request 679) returns result 680, the activity is recreated and the
     * bottom navigation is set back to the home item.
     */
    private void handleRecreateResult(int resultCode) {
        if (resultCode == 680) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recreate();

                    // back to the home tab
                    if (bottomNavigation != null) {
                        bottomNavigation.setCurrentItem(0);
                    }
                }
            });
        }
    }

    /**
     * search focus is already set when this runs, so toggleDialpad takes its no-animation branch
     * and hides an open dialpad at once. The bottom bar is hidden without animation and its scroll
     * translation is turned off, so list scrolling cannot bring it back during search.
     */
    private void showSearchMode() {
        if (searchResultsView == null) {
            setupSearchResultsView();
        }

        if (isDialpadActive()) {
            toggleDialpad();
        }

        searchResultsView.setMode(SearchResultsView.MODE_CONTACTS);
        searchResultsView.clear();
        viewPager.setVisibility(View.GONE);

        // change app/bottom bars state
        hideTabsAndPager();
        // Background alpha runs from 0 to 255, so 128 is about half opacity. resetSearchUi sets it
        // back to 0.
        searchEditText.getBackground().setAlpha(128); // alpha
        if (bottomNavigation != null) {
            bottomNavigation.hideBottomNavigation(false);
            bottomNavigation.setBehaviorTranslationEnabled(false);
        }

        // mange icons
        addImageView.setVisibility(View.GONE);
        if (overflowImageView != null) {
            overflowImageView.setVisibility(View.GONE);
        }
        if (groupsImageView != null) {
            groupsImageView.setVisibility(View.GONE);
        }
        backImageView.setVisibility(View.VISIBLE);
        deleteSearchButton.setVisibility(View.VISIBLE);
        deleteSearchButton.setAlpha(0f);

        // show content
        searchResultsView.setVisibility(View.VISIBLE);
        dialpadFab.setVisibility(View.GONE);
    }

    /**
     * The keyboard is hidden at once, and the rest of the reset runs 50 ms later. Clearing the
     * text there fires afterTextChanged, which runs an empty search before the results view is
     * hidden and cleared. The groups button returns only if the contacts page is selected.
     */
    private void resetSearchUi() {
        hideKeyboard();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                searchEditText.getText().clear();
                showTabsAndPager();
                searchEditText.getBackground().setAlpha(0);
                if (bottomNavigation != null) {
                    bottomNavigation.restoreBottomNavigation();
                    bottomNavigation.setBehaviorTranslationEnabled(true);
                }
                addImageView.setVisibility(View.VISIBLE);
                if (overflowImageView != null) {
                    overflowImageView.setVisibility(View.VISIBLE);
                }
                if (groupsImageView != null && viewPager.getCurrentItem() == HomePagerAdapter.CONTACTS_FRAGMENT_POSITION) {
                    groupsImageView.setVisibility(View.VISIBLE);
                }
                backImageView.setVisibility(View.GONE);
                deleteSearchButton.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                dialpadFab.show();
                searchResultsView.setVisibility(View.GONE);
                searchResultsView.clear();
            }
        }, 50);
    }

    /**
     * The simple class name is used as the tag. replace removes whichever tools or more fragment
     * was in the container before.
     */
    private void commitFragment(final BaseFragment fragment) {
        String tag = fragment.getClass().getSimpleName();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
    }

    /**
     * Handles DIAL and VIEW intents. For a tel URI, the part after the scheme is used as the
     * number, so tel:123 gives 123. For a contact or phone item type, the data URI is queried for
     * the number column and the first row is used. Any exception is logged and the home screen
     * stays as it is.
     */
    public void checkLaunchedFromPhoneNumberLink(@Nullable final Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String type = intent.getType();

        try {
            if (!Intent.ACTION_DIAL.equals(action) && !Intent.ACTION_VIEW.equals(action)) {
                return;
            }

            Uri data = intent.getData();
            if (data == null) {
                return;
            }

            if ("tel".equals(data.getScheme())) {
                String phoneNumber = data.getSchemeSpecificPart();
                openDialerWithNumber(phoneNumber);
            } else if (Contacts.CONTENT_ITEM_TYPE.equals(type) || Phone.CONTENT_ITEM_TYPE.equals(type)) {
                Cursor cursor = getContentResolver().query(data, new String[]{Phone.NUMBER}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            openDialerWithNumber(cursor.getString(0));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // called when a home section is shown
    private void onSectionShown() {}

    /**
     * Shows the dialpad fab again 1.5 s after scrolling is reported. The check runs both now and
     * when the timer fires, so an active dialpad, edit mode or search focus at either moment stops
     * it. A false argument only cancels a pending show. TimerTask runs on a background thread, so
     * the fab is touched through runOnUiThread.
     */
    private void scheduleDialpadFabShow(boolean showFab) {
        if (isSearchOrEditActive()) {
            return;
        }

        if (timer != null) {
            timer.cancel();
        }
        if (showFab) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isSearchOrEditActive()) {
                                return;
                            }

                            dialpadFab.show();
                        }
                    });
                }
            }, 1500);
        }
    }

    /**
     * The full-text query runs on the calling thread, which is the UI thread for both the search
     * box and the dialpad. A failure is only logged, and the results view keeps what it showed
     * before.
     */
    private void searchContacts(String query) {
        try {
            ArrayList<FtsContact> items = (ArrayList<FtsContact>) ftsContactsRepository.getFtsContactsList(query);
            if (searchResultsView != null) {
                searchResultsView.setItems(query, items);
            }
        } catch (Exception e) {
            Logger.e("runQuerySearch failed to find " + query);
        }
    }

    /**
     * Reacts to every change in the work tagged appLogWorker while this activity is alive. Nothing
     * happens without a user token and contacts permission. If remote config turns caller log off,
     * all tagged work is cancelled. Otherwise the worker is scheduled when the list is empty, or
     * when no entry is enqueued or running. A list that holds only a succeeded entry therefore
     * schedules again.
     */
    private void observeAppLogWork() {
        androidx.lifecycle.Observer<List<WorkInfo>> appLogObserver = new androidx.lifecycle.Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(@Nullable final List<WorkInfo> o) {
                if (!UserManager.Companion.getInstance().hasToken() || !PermissionUtils.hasContactsPermissions(ContactsAppActivity.this)) {
                    return;
                }

                if (!RemoteConfigLogic.getInstance().isCallerLogEnabled()) {
                    WorkManager.getInstance(ContactsAppActivity.this).cancelAllWorkByTag("appLogWorker");
                    return;
                }

                // initial (first time)
                if (o.isEmpty()) {
                    callerLogInteractorLazy2.getValue().schedulerFirstAppLogWorker();
                    return;
                }

                // reschedule only when no work is pending
                for (WorkInfo status : o) {
                    if (status.getState() == WorkInfo.State.ENQUEUED || status.getState() == WorkInfo.State.RUNNING) {
                        return;
                    }
                }
                callerLogInteractorLazy2.getValue().schedulerFirstAppLogWorker();
            }
        };

        // observe
        WorkManager.getInstance(this).getWorkInfosByTagLiveData("appLogWorker").observe(this, appLogObserver);
    }

    /**
     * Favorites gets an outlined add icon because its button opens the favorites chooser rather
     * than contact insert. The groups button is shown only on the contacts page.
     */
    private void updateAddButton(int currentItem) {
        int addIconId = currentItem == HomePagerAdapter.FAVORITES_FRAGMENT_POSITION ? R.drawable.ic_add_circle_outline_white_24dp : R.drawable.ic_add_white_24dp;
        addImageView.setImageResource(addIconId);
        if (groupsImageView != null) {
            groupsImageView.setVisibility(currentItem == HomePagerAdapter.CONTACTS_FRAGMENT_POSITION ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The same checks as isSearchOrEditActive plus the tools item (1) being selected. It
     * dereferences bottomNavigation, which its caller onFragmentScrollStateChanged has already
     * checked for null.
     */
    private boolean isNavigationLocked() {
        return isDialpadActive() ||
                editMode ||
                searchEditText.isFocused() ||
                bottomNavigation.getCurrentItem() == 1;
    }

    private boolean isSearchOrEditActive() {
        return isDialpadActive() || editMode || searchEditText.isFocused();
    }

    /**
     * Builds the results and dialpad views on first use. The dialpad slides in only after the
     * dialpad fab has finished hiding. Searching right away on the digits already in the pad shows
     * matches for them when the dialer reopens. State 0 is set last, and from then on
     * isDialpadActive is true.
     */
    private void showDialer() {
        if (searchResultsView == null) {
            setupSearchResultsView();
        }
        if (dialpadView == null) {
            setupDialpad();
        }

        // change screen mode
        searchResultsView.setMode(SearchResultsView.MODE_DIALER);
        viewPager.setVisibility(View.GONE);
        searchResultsView.setVisibility(View.VISIBLE);

        // hide tabs and bottom navigation
        hideTabsAndPager();

        callFab.setImageResource(R.drawable.ic_call_white_24dp);

        dialpadFab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public void onHidden(FloatingActionButton fab) {
                super.onHidden(fab);
                animateDialpad(true);
                callFab.show();

                if (bottomNavigation != null) {
                    bottomNavigation.setBehaviorTranslationEnabled(false);
                    bottomNavigation.hideBottomNavigation(false);
                }
            }
        });

        onDialpadQueryTextChange(dialpadView.getPhoneNumber());

        // dialpad state
        dialpadView.setState(0);
    }

    /**
     * Covers the pager with a tools or more fragment. The dialpad fab is hidden because it belongs
     * to the pager screen.
     */
    private void showHomeFragment(BaseFragment fragment) {
        commitFragment(fragment);
        fragmentContainer.setVisibility(View.VISIBLE);
        homeLayout.setVisibility(View.GONE);

        // hide fab
        if (dialpadFab.isShown()) {
            dialpadFab.hide();
        }
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Selects the home item first so the dialer opens over the pager and not over tools or more.
     * The number is set after showDialer because the dialpad view may only be created there.
     */
    private void openDialerWithNumber(String phoneNumber) {
        if (bottomNavigation != null) {
            bottomNavigation.setCurrentItem(0);
        }
        showDialer();
        dialpadView.setPhoneNumber(phoneNumber);
    }

    /**
     * The snackbar stays until dismissed. Allow requests the permission again while the system
     * still allows a rationale. After "never ask again" it offers the app settings instead, and
     * the dialog's callback shows this snackbar again.
     */
    private void showPhonePermissionSnackbar() {
        permissionSnackbar = Snackbar.make(findViewById(R.id.main_content), R.string.Phone_permission_is_needed_to_view_call_log_and_dial, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.Allow, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PermissionUtils.shouldShowRequestPermissionRationale(ContactsAppActivity.this, PermissionUtils.PERMISSIONS_PHONE)) {
                            ActivityCompat.requestPermissions(
                                    ContactsAppActivity.this,
                                    PermissionUtils.PERMISSIONS_PHONE,
                                    202);
                        } else {
                            // permission denied Never ask again
                            PermissionUtils.showOpenAppSettingsDialog(
                                    ContactsAppActivity.this,
                                    PermissionUtils.getPhonePermissionDetailedMessage(ContactsAppActivity.this),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showPhonePermissionSnackbar();
                                        }
                                    });
                        }
                    }
                });
        permissionSnackbar.show();
    }

    /**
     * Choosing the current color just closes the dialog. In the dialer app a user who is not a
     * social user is sent to login, and the dialog stays open. Otherwise the color is saved and
     * the activity is recreated, so every setup method applies the new primary color again.
     */
    void showThemeColorDialog() {
        SettingsLogic.getInstance().showColorsDialog(this, new SettingsLogic.OnColorDialogChangeListener() {
            @Override
            public void onColorDialogAcceptClick(final AlertDialog dialog, final int index, final String newColor) {
                if (SettingsLogic.getInstance().getThemeColor().equals(newColor)) {
                    dialog.dismiss();
                    return;
                }

                if (PackageLogic.getInstance().isDialerApp() && !UserManager.Companion.getInstance().isSocialUser()) {
                    Intent intent = new Intent(ContactsAppActivity.this, LoginBottomSheetActivity.class);
                    intent.putExtra("extra_subtitle_text_res_id", R.string.Please_login_to_change_theme);
                    intent.putExtra("extra_came_from", "change_theme_color");
                    startActivity(intent);
                } else {
                    SettingsLogic.getInstance().setThemeColor(newColor);
                    dialog.dismiss();
                    AnalyticsUtils.themeColorChanged(ContactsAppActivity.this, newColor);
                    recreate();
                }
            }
        });
    }

    void openEnrichDescription() {
        startActivity(new Intent(this, EnrichDescriptionActivity.class));
    }

    /**
     * Request code 607 makes onActivityResult switch to the recents page when login returns.
     */
    private void showLoginForCallerId() {
        Intent loginIntent = new Intent(this, LoginBottomSheetActivity.class);
        loginIntent.putExtra("extra_subtitle_text_res_id", R.string.Login_to_reveal_unknown_callers);
        loginIntent.putExtra("extra_came_from", "caller_id_notification_click_to_reveal");
        startActivityForResult(loginIntent, 607);
        overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    private void openMyGroups() {
        Intent intent = new Intent(this, MyGroupsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
    }

    /**
     * Request code 55 makes onActivityResult refresh the contacts data after the insert screen
     * closes. finishActivityOnSaveCompleted asks the contacts editor to return as soon as the
     * contact is saved. If no app handles the insert, a dialog asks the user to enable the
     * contacts app.
     */
    private void openNativeContactInsert() {
        try {
            Intent contactInsertIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            contactInsertIntent.putExtra("finishActivityOnSaveCompleted", true);
            startActivityForResult(contactInsertIntent, 55);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();

            // native app is disables
            androidx.appcompat.app.AlertDialog.Builder dlgAlert = new androidx.appcompat.app.AlertDialog.Builder(this);
            dlgAlert.setTitle(getString(R.string.Enable_native_contacts_app));
            dlgAlert.setMessage(getString(R.string.Your_native_contacts_app_is_disabled_please_enable_it_to_continue));
            dlgAlert.setPositiveButton(R.string.OK, null);
            dlgAlert.show();
        }
    }

    private void openChooseFavorites() {
        Intent intent = new Intent(this, ChooseFavoritesActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    /**
     * Vibrate the phone after pressing a key in the dial pad
     */
    private void vibrateKeyPress() {
        // The setting is read only once and then cached in keyPressVibration. When it is on, each
        // press gives a 16 ms vibration.
        if (keyPressVibration == null) {
            keyPressVibration = SettingsLogic.getInstance().getVibrateOnKeyPress();
        }

        if (keyPressVibration) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(16);
        }
    }

    /**
     * This method animate the display of the dialpad
     *
     * @param visible boolean to show the dialpad
     */
    private void animateDialpad(final boolean visible) {
        dialpadView.setVisibility(View.VISIBLE);
        int animationResId = visible ? R.anim.dialpad_slide_up_animation : R.anim.dialpad_slide_down_animation;
        final int visibility = visible ? View.VISIBLE : View.GONE;
        Animation slideAnimation = AnimationUtils.loadAnimation(this, animationResId);

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialpadView.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        dialpadView.startAnimation(slideAnimation);
    }

    /**
     * When a rationale should be shown, the snackbar appears instead of the system dialog, and its
     * Allow action makes the real request.
     */
    private void requestPhonePermissions(String[] permissions, int permissionRequestCode) {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, permissions)) {
            showPhonePermissionSnackbar();
        } else {
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    /**
     * Clears the app notification and the launcher badge, and records now as the last missed-call
     * time so calls up to this moment no longer count as new.
     */
    private void clearMissedCallNotifications() {
        NotificationsLogic.getInstance().clearSimplerNotification(this);

        ShortcutBadger.removeCount(this);
        NotificationsLogic.getInstance().setLastMissedCallDate(System.currentTimeMillis());
        CallLogLogic.getInstance().clearNewCallsFromDataBase(this);
    }

    /**
     * Make automatically a phone call from a phone number
     *
     * @param phoneNumber - String - The phone number we want to dial
     */
    private void placeCall(String phoneNumber, String source) {
        // The dialing event is logged before any check, so it is counted even when the number is
        // null or permission is missing.
        AnalyticsUtils.dialingEvent(this, source);

        if (phoneNumber == null) {
            return;
        }

        // ensure runtime permission
        if (!ensurePhonePermission()) {
            hideKeyboard();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CALL);
        // The number is URI-encoded so characters such as # and spaces survive in the tel URI.
        // ACTION_CALL dials directly without a confirmation screen.
        intent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));
        try {
            startActivity(intent);
            if (dialpadView != null) {
                // The dialpad closes 2.5 s after the call starts, by which time the call screen
                // usually covers this one. If the call cannot start, the dialpad stays open.
                dialpadView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleDialpad();
                    }
                }, 2500);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Holds one instance of each page for this adapter's life. The position constants are also
     * indices into the list, so they must match the order in initFragments. getItem returns these
     * same instances, which lets onRequestPermissionsResult and onActivityResult reach a page
     * through the adapter.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        public static final int FAVORITES_FRAGMENT_POSITION = 0;
        public static final int RECENTS_FRAGMENT_POSITION = 1;
        public static final int CONTACTS_FRAGMENT_POSITION = 2;

        ArrayList fragments;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);

            initFragments();
        }

        private void initFragments() {
            fragments = new ArrayList();
            fragments.add(new FavoritesFragment());
            fragments.add(new CallLogFragment());
            fragments.add(new ContactsListFragment());
        }

        public String getFragmentName(int position){
            Fragment fragment = (Fragment) fragments.get(position);
            return fragment.getClass().getSimpleName();
        }

        @Override
        public Fragment getItem(int position) {
            if (fragments == null) {
                initFragments();
            }

            return (Fragment) fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case FAVORITES_FRAGMENT_POSITION:
                    return getString(R.string.Favorites);
                case RECENTS_FRAGMENT_POSITION:
                    return getString(R.string.Recents);
                case CONTACTS_FRAGMENT_POSITION:
                    return getString(R.string.Contacts);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Only code 202 is handled here. When phone permissions are granted, the recents page loads
     * the call log and the contacts data is refreshed. When any is denied, the permission snackbar
     * is shown. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case 202:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // permissions granted, start reading call & sms logs
                    CallLogFragment callLogFragment = ((CallLogFragment) homePagerAdapter.getItem(HomePagerAdapter.RECENTS_FRAGMENT_POSITION));
                    if (callLogFragment != null) {
                        callLogFragment.getAllCallLogsFromDataBaseAsync();
                    }

                    TasksLogic.getInstance().handleContactsDataBaseChange();
                } else {
                    showPhonePermissionSnackbar();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only the tabs are hidden. The pager is disabled rather than hidden, and callers hide it
     * themselves where needed.
     */
    private void hideTabsAndPager() {
        tabLayout.setVisibility(View.GONE);
        viewPager.setEnabled(false);
    }

    /**
     * Any view attached to the window supplies the token, and the pager is always present.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
    }

    private void showTabsAndPager() {
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setEnabled(true);
    }

    public void hidePermissionSnackbar() {
        if (permissionSnackbar != null && permissionSnackbar.isShown()) {
            permissionSnackbar.dismiss();
        }
    }

    /**
     * Shows or hides a badge on the contacts tab (index 2), following whether the enrich banner
     * should show. It is skipped when enrich is off or the tabs are not yet three. It runs on
     * every onResume and when the contacts list asks for it.
     */
    @Override
    public void invalidate() {
        if (!RemoteConfigLogic.getInstance().isEnrichEnabled()) {
            return;
        }

        if (tabLayout == null || tabLayout.getTabCount() != 3) {
            return;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(2);
        if (tab != null) {
            BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
            if (badgeDrawable != null) {
                badgeDrawable.setVisible(enrichInteractorLazy.getValue().isShowBanner());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 55 comes from openNativeContactInsert. Both 55 and 648 refresh the contacts data. 607
        // comes from the caller-id login and switches to recents. 876 ends the contacts list
        // action mode only on RESULT_OK. 679 is the settings screen and may recreate the activity.
        if (requestCode == 55 || requestCode == 648) {
            TasksLogic.getInstance().handleContactsDataBaseChange();
        } else if (requestCode == 607) {
            currentTabIndex = HomePagerAdapter.RECENTS_FRAGMENT_POSITION;
            viewPager.setCurrentItem(HomePagerAdapter.RECENTS_FRAGMENT_POSITION);
        } else if (requestCode == 876) {
            if (resultCode == RESULT_OK) {
                Fragment fragment = homePagerAdapter.getItem(ContactsAppActivity.HomePagerAdapter.CONTACTS_FRAGMENT_POSITION);
                if (fragment instanceof ContactsListFragment) {
                    ((ContactsListFragment) fragment).finishActionMode();
                }
            }
        } else if (requestCode == 679) {
            handleRecreateResult(resultCode);
        }
    }

    @Override
    public void onReplaceFragment(Class<? extends BaseFragment> fragmentClass, String tag, @Nullable Bundle arguments) {}

    /**
     * Option 0 creates a new contact. Option 1 lets the contacts app pick an existing contact to
     * insert into or edit. Both carry the number, and a missing contacts app gets the same enable
     * dialog as openNativeContactInsert.
     */
    @Override
    public void onAddPhoneNumberClick(final String phoneNumber) {
        Dialog addNumberDialog = DialogUtils.createTraditionalListDialog(this, getString(R.string.Add_phone_number),
                new String[]{getString(R.string.Create_new_contact), getString(R.string.Add_to_existing_contact)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        Intent intent;
                        if (index == 0) {
                            intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                        } else {
                            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                            intent.setType(Contacts.CONTENT_ITEM_TYPE);
                        }

                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();

                            // native app is disables
                            androidx.appcompat.app.AlertDialog.Builder dlgAlert = new androidx.appcompat.app.AlertDialog.Builder(ContactsAppActivity.this);
                            dlgAlert.setTitle(getString(R.string.Enable_native_contacts_app));
                            dlgAlert.setMessage(getString(R.string.Your_native_contacts_app_is_disabled_please_enable_it_to_continue));
                            dlgAlert.setPositiveButton(R.string.OK, null);
                            dlgAlert.show();
                        }
                    }
                });
        addNumberDialog.setCanceledOnTouchOutside(true);
        addNumberDialog.show();
    }

    /**
     * Back removes one layer per press: first the dialpad, then search focus, then a tools or more
     * item (back to home). Only after that does it leave the activity. If the default handling
     * throws, the activity is finished instead.
     */
    @Override
    public void onBackPressed() {
        if (isDialpadActive()) {
            toggleDialpad();
            return;
        }
        if (searchEditText.isFocused()) {
            searchEditText.clearFocus();
            return;
        }
        if (bottomNavigation != null && bottomNavigation.getCurrentItem() != 0) {
            bottomNavigation.setCurrentItem(0);
            return;
        }
        try {
            super.onBackPressed();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * On first run the user goes to onboarding, and without the app permissions to the permissions
     * screen. In both cases this activity finishes before any content is set, so none of the setup
     * below runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PackageLogic.getInstance().isFirstRun()) {
            startBoardingFlow();
            finish();
            return;
        }

        if (!PermissionUtils.hasAppPermission(this)) {
            Intent intent = new Intent(this, OnBoardingPermissionsActivity.class);
            intent.putExtra("ARG_LAUNCH_MODE", 1);
            startActivity(intent);
            finish();
            return;
        }

        // contacts or dialer
        contactsApp = PackageLogic.getInstance().isContactsApp();
        // The layout decides which optional views exist. The null checks throughout depend on the
        // findViewById calls below matching this choice.
        setContentView(contactsApp ? R.layout.activity_contacts_app : R.layout.activity_dialer_app);
        initDebugDrawer();

        ftsContactsRepository = new FtsContactsRepository(this);

        // widgets
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityColors();

        // hide toolbar title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        searchEditText = (EditText) findViewById(R.id.search_edit_text);
        // Created before setupViewPager, which sets it on the pager and reads its count.
        homePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager = (AppSectionsViewPager) findViewById(R.id.container);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        dialpadFab = (FloatingActionButton) findViewById(R.id.dialpad_fab);
        callFab = (FloatingActionButton) findViewById(R.id.call_fab);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        homeLayout = (LinearLayout) findViewById(R.id.home_layout);
        backImageView = (ImageView) findViewById(R.id.back_image_view);
        deleteSearchButton = (ImageView) findViewById(R.id.delete_search);
        addImageView = (ImageView) findViewById(R.id.add_image_view);
        if (contactsApp) {
            bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
            groupsImageView = (ImageView) findViewById(R.id.groups_image_view);
        } else {
            overflowImageView = (ImageView) findViewById(R.id.overflow_image_view);
        }

        // setup view pager
        setupViewPager();

        // dialpad fab
        setupDialpadFab();

        // setup bottom navigation
        setupBottomNavigation();

        // setup search views
        setupSearchViews();

        // setup the add button
        setupAddButton();

        // my groups button
        setupGroupsButton();

        // setup overflow button
        setupOverflowButton();

        // pick which tab to show
        currentTabIndex = getStartupTabIndex();
        // Must come after setupViewPager, because getStartupTabIndex reads the adapter's page
        // count.
        viewPager.setCurrentItem(currentTabIndex);

        // handle launch from external number link
        checkLaunchedFromPhoneNumberLink(getIntent());

        editMode = false;

        // The preference defaults to true and is set to false right after the badge is added, so
        // the "!" appears on the tools item only on the first launch that reaches this point.
        if (bottomNavigation != null && FilesUtils.getBooleanFromPreferences("show_tools_tab_badge", true)) {
            bottomNavigation.setNotification("!", 1);
            FilesUtils.saveToPreferences("show_tools_tab_badge", false);
        }

        // init observers
        ObserversLogic.getInstance().init(this);

        // clear notifications
        clearMissedCallNotifications();

        // mail book promo
        checkAndShowMailBookPromo();

        // check for new terms
        checkTerms();

        observeAppLogWork();
    }

    @Override
    public void onDialpadQueryTextChange(String query) {
        // Dialpad digits go through the same full-text search as the search box, and their results
        // show in the same view.
        searchContacts(query);
    }

    @Override
    public void onDismissDialerClick() {
        toggleDialpad();
    }

    @Override
    public void onFragmentEditModeCreated() {
        // Edit mode hides the tabs, the bottom bar (animated) and the dialpad fab, and turns off
        // scroll translation so scrolling the page cannot bring the bar back.
        editMode = true;

        hideTabsAndPager();
        if (bottomNavigation != null) {
            bottomNavigation.setBehaviorTranslationEnabled(false);
            bottomNavigation.hideBottomNavigation(true);
        }
        dialpadFab.hide();
    }

    @Override
    public void onFragmentEditModeDestroyed() {
        showTabsAndPager();
        if (bottomNavigation != null) {
            bottomNavigation.setBehaviorTranslationEnabled(true);
            bottomNavigation.restoreBottomNavigation(true);
        }
        dialpadFab.show();
        editMode = false;
    }

    /**
     * The bottom bar hides while the list scrolls down, unless the dialer is active. The dialer
     * app hides its dialpad fab too. The contacts app keeps it.
     */
    @Override
    public void onFragmentScrollDown() {
        if (!isDialpadActive()) {
            if (bottomNavigation != null) {
                bottomNavigation.hideBottomNavigation(true);
            }

            if (!contactsApp) {
                hideDialpadFab();
            }
        }
    }

    @Override
    public void onFragmentScrollDragging() {
        if (!contactsApp) {
            hideDialpadFab();
        }
    }

    @Override
    public void onFragmentScrollStateChanged(final boolean isScrolling) {
        // While scrolling is reported, the bottom bar is restored 3 s later, unless navigation is
        // locked now or when the timer fires. A stop report only cancels a pending restore. The
        // dialer app has no bottom bar and instead schedules the dialpad fab to show again.
        if (bottomNavigation != null) {
            if (isNavigationLocked()) {
                return;
            }

            if (timer != null) {
                timer.cancel();
            }
            if (isScrolling) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isNavigationLocked()) {
                                    return;
                                }

                                bottomNavigation.restoreBottomNavigation();
                            }
                        });
                    }
                }, 3000);
            }
        }

        if (!contactsApp) {
            scheduleDialpadFabShow(isScrolling);
        }
    }

    /**
     * In the dialer app the fab is hidden when scrolling in either direction, and it comes back
     * through the delayed show in onFragmentScrollStateChanged.
     */
    @Override
    public void onFragmentScrollUp() {
        if (!isDialpadActive()) {
            if (bottomNavigation != null) {
                bottomNavigation.restoreBottomNavigation(true);
            }

            if (!contactsApp) {
                hideDialpadFab();
            }
        }
    }

    @Override
    public void onProfileViewClick() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the action is copied onto the stored intent. This is enough for onResume, which
        // reads only the action, to see a new caller-id reveal request.
        String action = intent.getAction();
        getIntent().setAction(action);
        checkLaunchedFromPhoneNumberLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The caller-id reveal action opens login once, and then the stored action is cleared so
        // later resumes do not open it again. Otherwise any new missed calls clear notifications,
        // and when there are none the rate dialog check runs 200 ms later.
        if ("caller_id_tap_to_reveal".equals(getIntent().getAction())) {
            showLoginForCallerId();
            getIntent().setAction("");
        } else {
            if (CallLogLogic.getInstance().hasNewMissedCallsInDataBase(this)) {
                clearMissedCallNotifications();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RateLogic.getInstance().checkShowRateDialog(ContactsAppActivity.this);
                    }
                }, 200);
            }
        }

        invalidate();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // contacts app: only on the home tab
        if (!PackageLogic.getInstance().isDialerApp() && (bottomNavigation == null || bottomNavigation.getCurrentItem() != 0)) {
            return;
        }

        // call manually when selecting home section tab
        onSectionShown();
    }

    @Override
    protected void onStop() {
        super.onStop();

        hidePermissionSnackbar();

        // Saved here so getStartupTabIndex can reopen this page when no valid startup screen is
        // set.
        FilesUtils.saveToPreferences("last_used_home_tab_2", currentTabIndex);
    }

    @Override
    public void onVoiceMailClick() {
        // Without a voicemail number the message depends on the airplane mode setting. A nonzero
        // value means airplane mode is on, so the user is told to turn it off. Otherwise the user
        // is told to set up voicemail.
        if (hasVoicemailNumber()) {
            placeCall(getTelephonyManager().getVoiceMailNumber(), "voicemail_from_dialpad");
        } else {
            int isAirPlaneMode = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
            if (isAirPlaneMode != 0) {
                UiUtils.makeToast(getString(R.string.To_call_voice_mail_first_turn_off_airplane_mode));
            } else {
                UiUtils.makeToast(getString(R.string.To_set_up_voice_mail_go_to_menu_settings));
            }
        }
    }
}
