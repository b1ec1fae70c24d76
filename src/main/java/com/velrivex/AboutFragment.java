/*
 * Shows the about screen; its only action is the back button, which asks MainActivity to switch to
 * FRAGMENT_FORBACK with no arguments.
 */
package com.velrivex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        view.findViewById(R.id.backBtn).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_FORBACK, null);
        });
        return view;
    }
}
