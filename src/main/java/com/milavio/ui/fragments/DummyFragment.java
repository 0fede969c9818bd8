/*
 * Displays the fragment_dummy layout and nothing else, inflating it against the container without
 * attaching it, which leaves attachment to the fragment manager.
 */
package com.milavio.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.milavio.R;

public class DummyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.fragment_dummy, container, false);
    }
}
