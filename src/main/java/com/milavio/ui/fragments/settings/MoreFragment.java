package com.milavio.ui.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.milavio.R;
import com.milavio.data.SettingsListItem;
import com.milavio.domain.features.user.models.User;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.FragmentParamActivity;
import com.milavio.ui.activities.SettingsActivity;
import com.milavio.ui.adapters.SettingsAdapter;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.AppsPromoView;
import com.milavio.ui.views.ProfileView;
import com.milavio.utils.DialerUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * The More tab: the signed-in user's profile, then SettingsLogic's general rows (settings, account,
 * set as default dialer, support, share, rate, about, privacy policy, terms of use, CCPA) and, under
 * the recommended-apps title, the other apps. The contacts app shows it as its More tab, and the
 * settings screen shows it when opened with "arg_show_general_settings". Settings opens with request
 * 679 on the host activity (result 680 recreates it); account, support and about open in
 * FragmentParamActivity.
 */
public class MoreFragment extends BaseFragment implements AdapterView.OnItemClickListener, AppsPromoView.OnAppsPromoClickListener {

    private SettingsAdapter adapter;

    private void openSettings() {
        // shown by the settings screen itself ("arg_show_general_settings"), the list opens the
        // settings there
        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getActivity()).onReplaceFragment(SettingsFragment.class, getString(R.string.Settings), null);
            return;
        }
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        getActivity().startActivityForResult(intent, 679);
        getActivity().overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
    }

    private void openScreen(Class<? extends BaseFragment> fragmentClass, int titleResId) {
        Intent intent = new Intent(getActivity(), FragmentParamActivity.class);
        intent.putExtra(FragmentParamActivity.FRAGMENT_EXTRA, fragmentClass);
        intent.putExtra(FragmentParamActivity.TITLE_EXTRA, getString(titleResId));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, RemoteConfigLogic.getInstance().getShareAppUrl());
        startActivity(Intent.createChooser(intent, getString(R.string.Share_this_app)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // profile of a signed-in (social) user; a tap opens the account screen
        ProfileView profileView = (ProfileView) view.findViewById(R.id.profile_view);
        User user = UserManager.Companion.getInstance().isSocialUser() ? UserManager.Companion.getInstance().getUser() : null;
        if (user != null) {
            profileView.setName(user.getFullName());
            profileView.setEmail(user.getEmail());
            profileView.setAvatar(user);
            profileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScreen(AccountFragment.class, R.string.account);
                }
            });
        } else {
            profileView.setVisibility(View.GONE);
        }

        ArrayList<SettingsListItem> items = SettingsLogic.getInstance().createGeneralSettingsListItems(getContext());
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        // the recommended-apps title, when there are apps to recommend, is the last row
        if (items.get(items.size() - 1).getSettingsOption() == null) {
            listView.addFooterView(new AppsPromoView(getContext(), this), null, false);
        }
        adapter = new SettingsAdapter(getContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        setThemeValues(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (adapter.getItem(position).getSettingsOption()) {
            case SETTINGS:
                openSettings();
                break;
            case ACCOUNT:
                openScreen(AccountFragment.class, R.string.account);
                break;
            case SET_AS_DEFAULT_DIALER:
                Intent dialerIntent = DialerUtils.INSTANCE.getSetDefaultDialerIntent(getContext(), getContext().getPackageName());
                if (dialerIntent != null) {
                    startActivity(dialerIntent);
                }
                break;
            case SUPPORT:
                openScreen(SupportFragment.class, R.string.Support);
                break;
            case SHARE:
                shareApp();
                break;
            case RATE:
                SettingsLogic.getInstance().openAppInGooglePlay(getContext(), getContext().getPackageName());
                break;
            case ABOUT:
                openScreen(AboutFragment.class, R.string.About);
                break;
            case PRIVACY_POLICY:
                StringsUtils.onPrivacyPolicyClick(getActivity());
                break;
            case TERMS_OF_USE:
                StringsUtils.onTermsOfServiceClick(getActivity());
                break;
            case CCPA:
                StringsUtils.onCCPAClick(getActivity());
                break;
        }
    }

    @Override
    public void onAppPromoClick(String appPackage) {
        SettingsLogic.getInstance().openAppInGooglePlay(getContext(), appPackage);
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
