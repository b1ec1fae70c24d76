/*
 * Drives the connection screen. It observes the shared DataModel for the node, the connection
 * status and the system status, and maps each status to the ring animation, the breathing image,
 * the button text and a running clock. Tapping the breathing image starts the VPN through
 * MainActivity when idle or failed, and stops it through vpnmgr otherwise. Either way the screen
 * updates at once, before the model reports back. The clock is a one-second scheduler that reads
 * vpnmgr's connection time; it runs from CONNECTED until IDEL, FAIL or the view is destroyed.
 */
package com.velrivex;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HomeFragment extends Fragment {

    private TextView myAddrtext;
    private TextView myTimetext;
    private View myBreathingview;
    /**
     * Null until the first CONNECTED and replaced by each later one; on cancel it is shut down,
     * not nulled.
     */
    private ScheduledExecutorService myTimescheduler= null;

    private CircleProgressBar circleProgressBar;
    private ObjectAnimator circleAnimator;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;

    private Resources myResources;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached in onCreate and used in the observers for drawables and identifier lookups.
        myResources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        myAddrtext = view.findViewById(R.id.ipaddr_textview);
        myTimetext = view.findViewById(R.id.connTmsText);

        DataModel viewModel = new ViewModelProvider(requireActivity()).get(DataModel.class);
        viewModel.getNode().observe(getViewLifecycleOwner(), node->{
            // Observers already run on the main thread, where runOnUiThread runs the action at
            // once.
            requireActivity().runOnUiThread(()->{
                myAddrtext.setText(String.format("IP:%s", node.ip));
            });
        });

        viewModel.getConnStatus().observe(getViewLifecycleOwner(), new Observer<DataModel.conn_status>() {
            @Override
            public void onChanged(DataModel.conn_status status) {
                requireActivity().runOnUiThread(()->updateConnectStatus(view, status));
            }
        });

        viewModel.getSystemStatus().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                TextView remain_day_text = view.findViewById(R.id.remain_day);

                // Remaining days round up. With 90000 seconds left this gives 1.04 days, shown as
                // 2. With 3600 seconds past expiry it gives -0.04, which ceil makes -0.0 and the
                // cast makes 0.
                int remain_secs = datamgr.getInstance().user_vaildtm - (int)(System.currentTimeMillis()/1000);
                double days = (remain_secs/86400.0);
                remain_day_text.setText(String.format(Locale.US, "%d", (int)Math.ceil(days)));

                MaterialToolbar materialToolbar = view.findViewById(R.id.materialToolbar);
                // Null means no node item is selected, and the toolbar then keeps whatever it
                // showed before.
                NodesFragment.ItemObject country = datamgr.getInstance().getItemSelected();

                if(country!=null) {
                    // The logo is looked up as a raw resource named by the lower-cased country,
                    // and the title as a string named exactly by the country. getIdentifier gives
                    // 0 when none matches: then there is no logo, and the title is the country.
                    int logoId = myResources.getIdentifier(country.country.toLowerCase(), "raw", "com.velrivex");
                    int titleId = myResources.getIdentifier(country.country, "string", "com.velrivex");
                    if (logoId != 0) materialToolbar.setLogo(logoId);
                    materialToolbar.setTitle(titleId != 0 ? myResources.getString(titleId) : country.country);
                    materialToolbar.setSubtitle(country.city);
                }
            }
        });

        ImageButton backBtn =  view.findViewById(R.id.backBtn);

        backBtn.setOnClickListener(v -> {
            ((MainActivity)requireActivity()).switchFragment(MainActivity.FRAGMENT_MAINMENU, null);
        });

        Button renew_btn =  view.findViewById(R.id.renew_btn);
        renew_btn.setOnClickListener(v->{
            ((MainActivity)requireActivity()).switchFragment(MainActivity.FRAGMENT_PLANLIST, null);
        });

        // A tap on the toolbar, which shows the selected country, opens the node list.
        MaterialToolbar materialToolbar = view.findViewById(R.id.materialToolbar);
        materialToolbar.setOnClickListener(v -> {
            ((MainActivity)requireActivity()).switchFragment(MainActivity.FRAGMENT_NODES, null);
        });

        myBreathingview = view.findViewById(R.id.breathingView);
        // 创建缩放动画
        scaleXAnimator = ObjectAnimator.ofFloat(myBreathingview, "scaleX", 0.95f, 1.05f, 0.95f);
        scaleYAnimator = ObjectAnimator.ofFloat(myBreathingview, "scaleY", 0.96f, 1.05f, 0.95f);

        scaleXAnimator.setDuration(2000);
        scaleYAnimator.setDuration(2000);

        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        scaleXAnimator.start();
        scaleYAnimator.start();

        myBreathingview.setOnClickListener(v->{
            // IDEL and FAIL start a connection; every other status, including CONNECTING, takes
            // the stop branch.
            if((viewModel.getConnStatus().getValue() == DataModel.conn_status.IDEL) || (viewModel.getConnStatus().getValue() == DataModel.conn_status.FAIL)){
                // The screen switches to CONNECTING before startVPN is called; later statuses come
                // from the model's observer.
                updateConnectStatus(view, DataModel.conn_status.CONNECTING);
                ((MainActivity)requireActivity()).startVPN(null);
            } else {
                updateConnectStatus(view, DataModel.conn_status.DISCONNECTING);
                vpnmgr.getInstance().stop_connect();
            }
        });

        circleProgressBar = view.findViewById(R.id.ring);
        // The "progress" property makes the animator call setProgress, and running to 102 makes
        // the last frames a full 367.2-degree ring. Calling pause on an animator that was never
        // started has no effect, so the ring stays idle until CONNECTING replaces this animator.
        circleAnimator = ObjectAnimator.ofInt(circleProgressBar, "progress", 0, 102);
        circleAnimator.setDuration(2000);
        circleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        circleAnimator.pause();

        return view;
    }

    // the clock stops with its view; a new view starts it again when CONNECTED reaches it
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timePlane(true);
    }

    /**
     * Maps one status onto the ring, the breathing animators, the clock, the button, the
     * background and the address visibility. IDEL and FAIL show the same screen, and FAIL adds a
     * toast.
     */
    private void updateConnectStatus(View view, DataModel.conn_status status){
        Button connBtn = view.findViewById(R.id.connBtn);
        switch (status)
        {
            case IDEL: {
                Log.i("vpnmgr", "IDEL");
                circleProgressBar.setProgress(0);
                circleAnimator.pause();
                // This uses start, not resume, so the breathing cycle begins again from its first
                // value after a pause.
                scaleXAnimator.start();
                scaleYAnimator.start();
                timePlane(true);
                connBtn.setText(R.string.Click_Connect);
                myBreathingview.setBackground(ResourcesCompat.getDrawable(myResources, R.mipmap.ready, null));
                myAddrtext.setVisibility(View.INVISIBLE);
                break;
            }

            case CONNECTING: {
                Log.i("vpnmgr", "CONNECTING");
                // 移除之前如果存在的动画，防止冲突
                circleAnimator.cancel();
                circleAnimator = ObjectAnimator.ofInt(circleProgressBar, "progress", 0, 102);
                circleAnimator.setDuration(2000);
                circleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                circleAnimator.start();
                scaleXAnimator.pause();
                scaleYAnimator.pause();
                connBtn.setText(R.string.Connecting);
                break;
            }

            case CONNECTED: {
                Log.i("vpnmgr", "CONNECTED");
                // A value of 100 gives exactly 360 degrees, a full ring that holds still once the
                // animator is paused.
                circleProgressBar.setProgress(100);
                circleAnimator.pause();
                scaleXAnimator.pause();
                scaleYAnimator.pause();
                // Starts a new clock scheduler on each call, in place of the one before.
                timePlane(false);
                connBtn.setText(R.string.Connected);
                myBreathingview.setBackground(ResourcesCompat.getDrawable(myResources, R.mipmap.earth, null));
                myAddrtext.setVisibility(View.VISIBLE);
                break;
            }

            case DISCONNECTING: {
                Log.i("vpnmgr", "DISCONNECTING");
                // 移除之前如果存在的动画，防止冲突
                circleAnimator.cancel();
                // Runs the ring backwards, from 360 to 0 degrees, looping until another status
                // pauses it.
                circleAnimator = ObjectAnimator.ofInt(circleProgressBar, "progress", 100, 0);
                circleAnimator.setDuration(2000);
                circleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                circleAnimator.start();
                scaleXAnimator.pause();
                scaleYAnimator.pause();
                connBtn.setText(R.string.Disconnecting);
                break;
            }

            case FAIL:{
                Log.i("vpnmgr", "FAIL");
                circleProgressBar.setProgress(0);
                circleAnimator.pause();
                scaleXAnimator.start();
                scaleYAnimator.start();
                timePlane(true);
                connBtn.setText(R.string.Click_Connect);
                myBreathingview.setBackground(ResourcesCompat.getDrawable(myResources, R.mipmap.ready, null));
                myAddrtext.setVisibility(View.INVISIBLE);

                // Shown on each FAIL delivery, including one replayed when a new view starts
                // observing.
                Toast.makeText(getContext(), "connect fail, pleae try again", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * When cancel is true, this hides the clock and shuts its scheduler down. When false, it
     * shuts down any scheduler before and starts a one-thread scheduler that ticks now and then
     * every second.
     */
    private void timePlane(boolean cancel)
    {
        if(cancel)
        {
            myTimetext.setVisibility(View.INVISIBLE);
            if(myTimescheduler!=null && !myTimescheduler.isShutdown())
                myTimescheduler.shutdown(); // 关闭调度器
        }
        else
        {
            // Shutdown does not wait, so a tick that is already running can finish; the old
            // scheduler is then dropped.
            if(myTimescheduler!=null) myTimescheduler.shutdown();
            myTimescheduler = Executors.newSingleThreadScheduledExecutor();
            // Uses a fixed delay with no initial delay, so the first tick comes at once and each
            // later tick comes one second after the previous one ends.
            myTimescheduler.scheduleWithFixedDelay(()-> {
                requireActivity().runOnUiThread(()->{
                    // A tick queued on the main thread just before a cancel is dropped here, so
                    // the clock does not reappear after the cancel hid it.
                    if(!myTimescheduler.isShutdown()) {
                        long tms = vpnmgr.getInstance().getConnectTms();

                        // 计算小时数、分钟数和秒数
                        long hours = tms / 3600;
                        long minutes = (tms % 3600) / 60;
                        long seconds = tms % 60;

                        myTimetext.setVisibility(View.VISIBLE);
                        myTimetext.setText(String.format(Locale.US,"%02d:%02d:%02d", hours, minutes, seconds));
                    }
                });
            }, 0, 1, TimeUnit.SECONDS);
        }
    }
}
