package com.velrivex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainmenuFragment extends Fragment
{
    // Required empty public constructor
    public MainmenuFragment() {}

    public static MainmenuFragment newInstance() {
        return new MainmenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_mainmenu, container, false);

        // Set up backBtn
        ImageButton myBackBtn = view.findViewById(R.id.backBtn);
        Button myPromotionBtn = view.findViewById(R.id.promotionBtn);
        // Back goes to the home screen directly, not up the back stack.
        myBackBtn.setOnClickListener(v -> {
            ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_HOME, null);
        });

        myPromotionBtn.setOnClickListener(v -> {
            ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_PLANLIST, null);
        });

        // Set up userinfoBtn
        ImageButton myUserinfoBtn = view.findViewById(R.id.userinfoBtn);
        myUserinfoBtn.setOnClickListener(v -> {
            Bundle args = new Bundle();
            // The target fragment reads "subview": 2 when a user is logged in, 0 for the login
            // screen.
            if (datamgr.getInstance().user_had_login) {
                // Turnto profile
                args.putInt("subview", 2);
                ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_USERINFO, args);
            } else {
                // Turnto login
                args.putInt("subview", 0);
                ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_USERLOGIN, args);
            }
        });

        // Data preparation for mainmenu
        List<Integer> items = Arrays.asList(
            R.string.Switch_Region,
            R.string.Bound_Equipment,
            R.string.Option,
            R.string.Question_and_Answer,
            R.string.About,
            R.string.Debug
        );
        // Must have the same length and order as items, since the adapter indexes both lists by
        // position. Row positions 0 to 5 also double as the MainActivity fragment ids
        // FRAGMENT_NODES through FRAGMENT_DEBUG.
        List<Integer> iconResIds = Arrays.asList(
            R.mipmap.mmserverlist,
            R.mipmap.mmdevices,
            R.mipmap.mmoption,
            R.mipmap.mmquesiton,
            R.mipmap.mmabout,
            R.mipmap.mmdebug
        );

        // Find the ListView in the layout
        ListView listView = view.findViewById(R.id.mainmenuList);

        // Create an instance of the custom adapter and pass it to the ListView
        MainMenuAdapter adapter = new MainMenuAdapter(getActivity(), items, iconResIds);
        listView.setAdapter(adapter);

        // Set a listener for item clicks
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // The item position is the fragment index to switch to
            ((MainActivity) requireActivity()).switchFragment(position, null);
        });

        // User informaton display
        TextView useremaiText = view.findViewById(R.id.useremaiText);
        TextView expretimeText = view.findViewById(R.id.expretimeText);
        ImageView avatar = view.findViewById(R.id.avatar);

        // Set user email
        useremaiText.setText(datamgr.getInstance().user_email);

        // convert second to Date
        Date date = new Date(datamgr.getInstance().user_vaildtm * 1000L);

        // Format the Date (or seconds) to a human-readable string
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // user_vaildtm is in seconds. Multiplying by 1000L keeps the product a long: 1,700,000,000
        // × 1000 would overflow int. The result is shown in the device time zone.
        String formattedDate = sdf.format(date);

        // Set user expire infomation
        expretimeText.setText(String.format("%s:%s", getString(R.string.Expire_Time), formattedDate));

        // The free avatar covers both logged-out users and logged-in users with no subscriptions.
        // The vip avatar needs login and at least one subscription.
        if (!datamgr.getInstance().user_had_login) {
            avatar.setImageResource(R.drawable.avatarfree);
        } else {
            if (datamgr.getInstance().getSubscribeEntities().isEmpty()) {
                avatar.setImageResource(R.drawable.avatarfree);
            } else {
                avatar.setImageResource(R.drawable.avatarvip);
            }
        }

        // Return the view for the fragment's layout
        return view;
    }

    // Custom Adapter class to bind data to the ListView
    public static class MainMenuAdapter extends ArrayAdapter<Integer> {
        /**
         * items holds string resource ids and icons holds drawable ids, as parallel lists.
         */
        private final Context context;
        private final List<Integer> items;
        private final List<Integer> icons;

        public MainMenuAdapter(Context context, List<Integer> items, List<Integer> iconResIds) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
            this.icons = iconResIds;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, but its text and icon are overwritten on every call, so no
            // stale content stays.
            if (convertView == null) {
                // Inflate the item layout
                convertView = LayoutInflater.from(context).inflate(R.layout.item_mainmenu, parent, false);
            }

            // Find views in the item layout
            TextView textView = convertView.findViewById(R.id.questionText);
            ImageView imageView = convertView.findViewById(R.id.icon);

            // Set the text and icon
            textView.setText(items.get(position));
            imageView.setImageResource(icons.get(position));

            // Return the item view
            return convertView;
        }
    }
}
