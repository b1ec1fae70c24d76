/*
 * Shows the signed-in account from datamgr's fields and wires the account actions: refreshing the
 * status, changing the password, logging out and sharing. Refresh and logout go through
 * UserLoginFragment.request, so they show the loading dialog and act only on a zero result. After
 * a successful refresh, showUserinfo redraws the same view from the updated fields.
 */
package com.velrivex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserinfoFragment extends Fragment {

    /**
     * One subscription line, read by showUserinfo: the plan name and its period in days.
     */
    public static class SubscribeObject {
        int period;
        String name;
    }

    public UserinfoFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_userinfo, container, false);
        MainActivity activity = (MainActivity) requireActivity();

        view.findViewById(R.id.backBtn).setOnClickListener(v -> activity.switchFragment(MainActivity.FRAGMENT_FORBACK, null));
        view.findViewById(R.id.updateUserinfo).setOnClickListener(v -> UserLoginFragment.request(this,
                datamgr.getInstance()::query_userstatus, R.string.Cannot_connect_to_the_server, () -> showUserinfo(view)));
        view.findViewById(R.id.changepwdlink).setOnClickListener(v -> {
            Bundle args = new Bundle();
            // Subview 2 opens UserLoginFragment on its change-password form.
            args.putInt("subview", 2);
            activity.switchFragment(MainActivity.FRAGMENT_USERLOGIN, args);
        });
        view.findViewById(R.id.logoutlink).setOnClickListener(v -> UserLoginFragment.request(this,
                datamgr.getInstance()::logout, R.string.Exit_failed_please_try_again,
                () -> activity.switchFragment(MainActivity.FRAGMENT_MAINMENU, null)));
        view.findViewById(R.id.sharelink).setOnClickListener(v -> activity.switchFragment(MainActivity.FRAGMENT_SHARE, null));

        showUserinfo(view);
        return view;
    }

    private void showUserinfo(View view) {
        // user_vaildtm is treated as epoch seconds and multiplied by 1000L, as a long, before
        // formatting. The date follows the device locale, while the id uses Locale.US digits.
        datamgr mgr = datamgr.getInstance();
        ((TextView) view.findViewById(R.id.useridText)).setText(String.format(Locale.US, "%s:%d", getString(R.string.USER_ID), mgr.user_id));
        ((TextView) view.findViewById(R.id.useremailText)).setText(mgr.user_email);
        // the expiry as the main menu shows it
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        ((TextView) view.findViewById(R.id.expriedText)).setText(String.format("%s:%s", getString(R.string.Expire_Time), sdf.format(new Date(mgr.user_vaildtm * 1000L))));
        // Each plan becomes one "name (period days)" line. The final trim drops the trailing
        // newline, and with no subscriptions the text is left empty.
        StringBuilder plans = new StringBuilder();
        for (SubscribeObject obj : mgr.getSubscribeEntities()) {
            plans.append(String.format(Locale.US, "%s (%d %s)\n", obj.name, obj.period, getString(R.string.days)));
        }
        ((TextView) view.findViewById(R.id.subtip)).setText(plans.toString().trim());
    }
}
