package com.milavio.ui.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.milavio.R;
import com.milavio.domain.features.user.models.User;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.FragmentParamActivity;
import com.milavio.ui.activities.SettingsActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ProfileView;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * The contacts app's More tab: the signed-in user's profile, then rows for settings, account,
 * support and about. Settings opens with request 679 on the host activity (result 680 recreates it);
 * the other screens open in FragmentParamActivity.
 */
public class MoreFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final int[] TITLES = {R.string.Settings, R.string.account, R.string.Support, R.string.About};

    private void openSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("arg_show_general_settings", true);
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

        ArrayList<String> titles = new ArrayList<>();
        for (int titleResId : TITLES) {
            titles.add(getString(titleResId));
        }
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(getContext(), R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);

        setThemeValues(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the rows follow TITLES
        switch (position) {
            case 0:
                openSettings();
                break;
            case 1:
                openScreen(AccountFragment.class, R.string.account);
                break;
            case 2:
                openScreen(SupportFragment.class, R.string.Support);
                break;
            case 3:
                openScreen(AboutFragment.class, R.string.About);
                break;
        }
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
