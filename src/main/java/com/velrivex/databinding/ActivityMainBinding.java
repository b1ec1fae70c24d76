package com.velrivex.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.velrivex.R;

// What view binding generates for activity_main: the inflated root, nothing else.
public final class ActivityMainBinding {
    private final View rootView;

    private ActivityMainBinding(View rootView) {
        this.rootView = rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
