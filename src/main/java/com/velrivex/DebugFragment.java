/*
 * Shows a debug screen with two buttons. Back asks MainActivity to switch to its back target, and
 * reset stores 0 under install_time in the datamgr singleton.
 */
package com.velrivex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class DebugFragment extends Fragment {

    public static DebugFragment newInstance() {
        return new DebugFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_debug, container, false);

        ImageButton backBtn =  view.findViewById(R.id.backBtn);

        // The cast requires the host activity to be a MainActivity, and requireActivity throws if
        // the fragment is detached.
        backBtn.setOnClickListener(v -> {
            ((MainActivity)requireActivity()).switchFragment(MainActivity.FRAGMENT_FORBACK, null);
        });

        view.findViewById(R.id.resetBtn).setOnClickListener(v->{
            // The write happens on the main thread at every tap, with no confirmation step.
            datamgr.getInstance().putInteger("install_time", 0);
        });

        return view;
    }
}
