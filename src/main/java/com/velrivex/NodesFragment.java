package com.velrivex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NodesFragment extends Fragment {
    private DataModel myDataModel;
    private SwipeRefreshLayout swipeRefreshLayout; // Reference to the SwipeRefreshLayout
    private NodesAdapter adapter; // the adapter the list shows

    // Define the structure for items in the nodes list
    public static class ItemObject {
        String key;
        String country;
        String city;
        int score; // node score
        int count; // node count
        boolean selected;
        ArrayList<NodeObject> nodes;
    }

    // Define the structure for nodes in the items list
    public static class NodeObject {
        String ip;
        String type;
        String city;
        String country;
        String config;
        int protocol;
    }

    // Required empty public constructor
    public NodesFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nodes, container, false);

        // Set up backBtn
        ImageButton myBackBtn = view.findViewById(R.id.backBtn);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        myBackBtn.setOnClickListener(v -> {
            ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_FORBACK, null);
        });

        /// Init our datamodel
        myDataModel = new ViewModelProvider(requireActivity()).get(DataModel.class);

        // Find the ListView in the layout
        ListView listView = view.findViewById(R.id.nodesList);

        // Create an instance of the custom adapter and pass it to the ListView
        boolean isConnected = (myDataModel.getConnStatus().getValue() == DataModel.conn_status.CONNECTED);
        // isConnected is read once here, so rows do not follow later connection status changes.
        // The refresh listener below notifies the adapter shown, so new data shows only if
        // sync_configure changes the list it holds.
        adapter = new NodesAdapter(getActivity(), datamgr.getInstance().getMyItemEntities(), isConnected);
        listView.setAdapter(adapter);

        // Set a listener for item clicks
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // Handle item click and get the corresponding ItemObject
            ItemObject itemObj = (ItemObject) parent.getItemAtPosition(position);
            // Log the node addresses
            for(NodeObject node : itemObj.nodes) {
                Log.i("circle.log", String.format("connect ip:%s", node.ip));
            }

            Log.i("circle.log", String.format("select item key:%s", itemObj.key));

            // Update item selected
            datamgr.getInstance().updateItemSelected(itemObj.key);

            // Start VPN
            ((MainActivity) requireActivity()).startVPN(itemObj);
        });

        // Find and inflate footer view
        View footer = getLayoutInflater().inflate(R.layout.item_footer, null);
        TextView textView = footer.findViewById(R.id.title);
        // Setting even a null listener makes the footer clickable, so taps on it are consumed
        // there.
        footer.setOnClickListener(null);
        // configure_version must be an integer type for %d.
        textView.setText(String.format("version:%d", datamgr.getInstance().configure_version));

        // Add the footer into listview as a non-selectable item
        listView.addFooterView(footer, null, false);

        // Find the SearchView in the layout
        SearchView searchView = view.findViewById(R.id.searchKeyText);

        // Set a click listener on the SearchView
        searchView.setOnClickListener(v -> {
            searchView.setIconified(false); // This will make the SearchView active and open the keyboard
        });

        // Set up OnQueryTextListener without handling search results
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.i("circle.log", String.format("onQueryTextSubmit:%s", query));
                return true; // Indicates the SearchView has handled the search action
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i("circle.log", String.format("onQueryTextChange:%s", newText));

                // 在当前线程执行更新操作
                datamgr.getInstance().update_itemEntities(newText);

                ListView myListView = view.findViewById(R.id.nodesList);
                boolean isConnected = (myDataModel.getConnStatus().getValue() == DataModel.conn_status.CONNECTED);
                NodesAdapter newAdapter = new NodesAdapter(getActivity(), datamgr.getInstance().getMyItemEntities(), isConnected);
                myListView.setAdapter(newAdapter);
                newAdapter.notifyDataSetChanged();
                adapter = newAdapter;

                // Returning false indicates that the SearchView hasn't handled the search action
                return false;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // taken now: the fragment may be detached by the time the sync ends
            Activity activity = requireActivity();
            // 在新线程中处理耗时的操作
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // Each pull creates a new single-thread executor for the sync, shut down after it.
                datamgr.getInstance().sync_configure();

                // 完成操作后，在UI线程中更新UI，并隐藏刷新动画
                activity.runOnUiThread(() -> {
                    adapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                });
            });
            executor.shutdown();
        });

        // Return the view for the fragment's layout
        return view;
    }

    // Custom Adapter class to bind data to the ListView
    public static class NodesAdapter extends ArrayAdapter<ItemObject> {
        private final Context context;
        private final ArrayList<ItemObject> items;
        private final Resources res;
        private final Boolean connected;

        public NodesAdapter(Context context, ArrayList<ItemObject> items, boolean isConnected) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
            this.res = context.getResources();
            this.connected = isConnected;
        }

        // The banner takes row 1: each item after the first is one row further down
        @Override
        public int getCount() {
            return items.isEmpty() ? 0 : items.size() + 1;
        }

        @Override
        public ItemObject getItem(int position) {
            return items.get(position == 0 ? 0 : position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row 1 always shows the banner, between items.get(0) and items.get(1). Every row is
            // freshly inflated and convertView is not reused, so banner and node rows never get
            // mixed up through recycling.
            if (position == 1) {
                View bannerView = LayoutInflater.from(context).inflate(R.layout.item_node_banner, parent, false);

                bannerView.setOnClickListener(null);
                bannerView.setFocusable(false);

                return bannerView;
            } else {
                // Get data item for this position
                ItemObject item = getItem(position);

                // Get country string resource ID
                int countryResId = res.getIdentifier(item.country, "string", "com.velrivex");

                // Get icon resource ID
                int iconResId = res.getIdentifier(item.country.toLowerCase(), "raw", "com.velrivex");

                // Inflate the item layout
                View cellView = LayoutInflater.from(context).inflate(R.layout.item_node, parent, false);

                // Find views in the item layout
                TextView questionText = cellView.findViewById(R.id.questionText);
                TextView answerText = cellView.findViewById(R.id.answerText);
                ImageView icon = cellView.findViewById(R.id.icon);
                ImageView select_mark = cellView.findViewById(R.id.select_mark);

                // Bind data to views
                // a country with no string of its name shows its code
                questionText.setText(countryResId != 0 ? res.getString(countryResId) : item.country);
                // For example, count 3 and score 85 give "Auto select(3):85".
                answerText.setText(String.format("Auto select(%d):%d", item.count, item.score));
                icon.setImageResource(iconResId);

                // 如果选中, 需要修改相应标识
                if (item.selected && connected) {
                    questionText.setTextColor(0xFF33CC66);
                }

                // Show the select mark only for the selected item
                select_mark.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);

                // Return the item view
                return cellView;
            }
        }
    }
}
