/*
 * Lists the account's devices from the datamgr singleton, with an icon per OS. It offers a
 * long-press delete for devices other than this one, a footer showing the count against a limit of
 * 6, and pull-to-refresh. Deletes and refreshes each run their datamgr call on a one-thread
 * executor. They then return to the UI thread to update the adapter, footer or spinner. The
 * adapter is built directly over the list that datamgr returns.
 */
package com.velrivex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DevicesFragment extends Fragment {

    /**
     * Maps an OS key, matched exactly and case-sensitively, to its drawable. It is filled once in
     * the static block and read by getDeviceIcon.
     */
    public static final HashMap<String, Integer> deviceMap = new HashMap<>();
    static {
        deviceMap.put("windowsnb", R.drawable.windowsnb);
        deviceMap.put("windowspc", R.drawable.windowspc);
        deviceMap.put("imac", R.drawable.imac);
        deviceMap.put("androidphone", R.drawable.androidphone);
        deviceMap.put("ipad", R.drawable.ipad);
        deviceMap.put("iphone", R.drawable.iphone);
    }

    private DevicesAdapter myAdapter;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private TextView myFootercaption;

    /**
     * One device row: uuid is shown as the subtitle and compared with this device's uuid, os picks
     * the icon, and name is the title.
     */
    public static class DeviceObject {
        String uuid;
        String os;
        String name;
    }

    /**
     * ArrayAdapter over the given list. Keeping the list in items lets getView read fields
     * directly. Since super is given the same list, add, remove and clear on the adapter change
     * that list too.
     */
    public static class DevicesAdapter extends ArrayAdapter<DeviceObject> {
        private final Context context;
        private final List<DeviceObject> items;

        public DevicesAdapter(Context context, List<DeviceObject> items) {
            // Resource 0 is passed because getView inflates item_device itself.
            super(context, 0, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and only its three fields are rebound.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
            }

            ImageView icon = convertView.findViewById(R.id.icon);
            TextView name = convertView.findViewById(R.id.name);
            TextView subtitle = convertView.findViewById(R.id.subtitle);

            name.setText(items.get(position).name);
            subtitle.setText(items.get(position).uuid);
            icon.setImageResource(getDeviceIcon(items.get(position).os));

            return convertView;
        }
    }

    public static Integer getDeviceIcon(String os)
    {
        // Unknown OS keys and null both miss the map and fall back to the Android phone icon; for
        // example, "linux" gives androidphone.
        return deviceMap.get(os)!=null?deviceMap.get(os):R.drawable.androidphone;
    }

    public static DevicesFragment newInstance() {
        return new DevicesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        ImageButton backBtn =  view.findViewById(R.id.backBtn);

        backBtn.setOnClickListener(v -> {
            ((MainActivity)requireActivity()).switchFragment(MainActivity.FRAGMENT_FORBACK, null);
        });

        mySwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        ListView listView = view.findViewById(R.id.devicesList);
        // 创建适配器
        myAdapter = new DevicesAdapter(getActivity(), datamgr.getInstance().getDeviceEntities());
        listView.setAdapter(myAdapter);
        // 设置项目的长按事件
        listView.setOnItemLongClickListener((parent, view1, position, id) -> {
            DeviceObject deviceObject = (DeviceObject) parent.getItemAtPosition(position);
            // Long-pressing the device this app runs on, matched case-insensitively by uuid, does
            // nothing and shows no dialog.
            if(deviceObject.uuid.compareToIgnoreCase(datamgr.getInstance().device_uuid) == 0)
                return false;
            // 长按删除处理
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("提示")
                    .setMessage("您确定要继续吗？")
                    .setPositiveButton("确定", (dialog, which) -> {
                        // 用户点击了确定按钮时的操作
                        // taken now: the fragment may be detached by the time the removal ends
                        MainActivity activity = (MainActivity) requireActivity();
                        activity.showLoading("正在加载，请稍候...");
                        // A fresh single-thread executor is made per delete. Calling shutdown
                        // right after execute lets the queued removal finish and then ends the
                        // thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(() -> {
                            int retcode = datamgr.getInstance().remove_device(deviceObject.uuid);
                            // The adapter and footer are touched only on the main thread.
                            activity.runOnUiThread(()->{
                                activity.hideLoading();
                                Log.d("circle.log", "remove device callback.");
                                // Only a return code of 0 counts as success; any other code leaves
                                // the row in place and shows no message.
                                if(retcode==0) {
                                    myAdapter.remove(deviceObject);
                                    myAdapter.notifyDataSetChanged();
                                    // The footer is recounted from datamgr after the removal; for
                                    // example, five entries give "(5/6)".
                                    myFootercaption.setText(String.format("(%d/%d)", datamgr.getInstance().getDeviceEntities().size(), 6));
                                }
                            });
                        });
                        executor.shutdown();
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        // 用户点击了取消按钮时的操作
                    });
            // 显示对话框
            builder.create().show();
            // Returning false leaves the long press unconsumed, both for the own-device case and
            // for the dialog case.
            return false;
        });

        DataModel viewModel = new ViewModelProvider(requireActivity()).get(DataModel.class);
        viewModel.getSystemStatus().observe(getViewLifecycleOwner(), integer -> {});

        View footerView =  getLayoutInflater().inflate(R.layout.item_footer, null);
        myFootercaption = footerView.findViewById(R.id.title);
        footerView.setOnClickListener(null); // 如果不需要 Footer 的点击事件
        // The count is fixed when the view is built and changes only after a successful delete;
        // refreshing does not update it.
        myFootercaption.setText(String.format("(%d/%d)", datamgr.getInstance().getDeviceEntities().size(), 6));
        // 使用 ListView 的 addFooterView 方法将 Footer 添加到 ListView 中
        listView.addFooterView(footerView, null, false);

        mySwipeRefreshLayout.setOnRefreshListener(() -> {
            // Refresh queries user status in the background, then refills the adapter from datamgr
            // on the main thread. setRefreshing(false) stops the spinner. The activity is taken
            // now, as the fragment may be detached by the time the query ends.
            Activity activity = requireActivity();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(()->{
                Log.d("circle.log", "swipeRefreshLayout.setOnRefreshListener");
                // query_userstatus runs on the executor thread, and the device list is read only
                // after it returns.
                datamgr.getInstance().query_userstatus();
                activity.runOnUiThread(()->{
                    // the adapter holds datamgr's own list, so clear() would empty the source too
                    ArrayList<DeviceObject> devices = new ArrayList<>(datamgr.getInstance().getDeviceEntities());
                    myAdapter.clear();
                    myAdapter.addAll(devices);
                    mySwipeRefreshLayout.setRefreshing(false);
                });
            });
            executor.shutdown();
        });

        return view;
    }

}
