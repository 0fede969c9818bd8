/*
 * Hosts the filters screens in a child fragment container. onCreateView registers this fragment as
 * the back-stack listener of its child manager and commits a FiltersFragment into
 * R.id.fragment_container. Each later back-stack change sends the entry count, and whether the
 * root list is showing, to the activity through OnMainActivityInteractionListener. At root it also
 * resets the title.
 */
package com.milavio.ui.fragments.filters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.interfaces.OnMainActivityInteractionListener;
import com.milavio.ui.fragments.BaseFragment;

public class FiltersContainerFragment extends BaseFragment implements FragmentManager.OnBackStackChangedListener {

    /**
     * Set only when the attaching context implements the interface; while it stays null,
     * onBackStackChanged changes just the title.
     */
    private OnMainActivityInteractionListener mainListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMainActivityInteractionListener) {
            try {
                mainListener = (OnMainActivityInteractionListener) context;
            } catch (ClassCastException e) {
                Logger.e(context.getClass().getSimpleName() + " must implement OnMainActivityInteractionListener");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // The initial FiltersFragment is committed without addToBackStack, so zero entries means
        // the list is showing. For example, one pushed result screen gives a count of 1, so
        // isRootLevel is false and the title is left alone.
        int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();
        boolean isRootLevel = (backStackEntryCount == 0);
        if (isRootLevel) {
            getActivity().setTitle(R.string.Filters);
        }
        if (mainListener != null) {
            mainListener.setActionBarHomeButtonAction(isRootLevel);
            mainListener.setBackStackCount(backStackEntryCount);
        }
    }

    @Override
    protected void setThemeValues(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filters_container, container, false);
        // Registered before the initial commit, so every screen FiltersFragment later pushes onto
        // this child manager is reported here.
        getChildFragmentManager().addOnBackStackChangedListener(this);
        replaceFragment();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    protected void replaceFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Because this root commit is not on the back stack, Back from the list leaves this
        // container instead of emptying it.
        transaction.replace(R.id.fragment_container, new FiltersFragment());
        transaction.commit();
    }
}
