/*
 * Hosts the settings screens inside a child container and starts it on SettingsFragment. It
 * listens to its child fragment manager's back stack: when the stack is empty the title is reset
 * and the host's home button is told the root is showing. The listener is added when the view is
 * created and removed in onDestroy.
 */
package com.milavio.ui.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager.OnBackStackChangedListener;
import androidx.fragment.app.FragmentTransaction;

import com.milavio.merge.R;
import com.milavio.ui.activities.MainActivity;
import com.milavio.ui.fragments.BaseFragment;

public class SettingsContainerFragment extends BaseFragment implements OnBackStackChangedListener {

    public SettingsContainerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_settings_container, container, false);
        // Removing before adding keeps a single registration when onCreateView runs again for the
        // same fragment.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        getChildFragmentManager().addOnBackStackChangedListener(this);
        // Adds the general settings screen only when no child is showing yet, so a restored child
        // is kept.
        if (getChildFragmentManager().findFragmentById(R.id.settings_fragment_container) == null) {
            replaceFragment();
        }

        return layout;
    }

    /**
     * Commits without a back stack entry, so the first screen is the root and the entry count
     * stays 0.
     */
    protected void replaceFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.settings_fragment_container, new SettingsFragment());
        ft.commit();
    }

    public void onGetDataDone(Object data, int id) {
    }

    public void onGetDataError(String error, int id) {
    }

    @Override
    protected void setThemeValues(View view) {
    }

    protected void registerToLogic() {
    }

    protected void unRegisterFromLogic() {
    }

    @Override
    public void onBackStackChanged() {
        // Root means no pushed child screens; for example, one pushed screen gives a count of 1,
        // and popping it back to 0 restores the settings title.
        boolean isRoot = getChildFragmentManager().getBackStackEntryCount() == 0;
        if (isRoot) {
            getActivity().setTitle(R.string.settings);
        }
        // The host may not be a MainActivity, in which case the home button is left untouched.
        MainActivity parent = getMainActivity();
        if (parent != null) {
            parent.setActionBarHomeButtonAction(isRoot);
        }
    }

    private MainActivity getMainActivity() {
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView so the child manager no longer calls this
        // fragment.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }
}
