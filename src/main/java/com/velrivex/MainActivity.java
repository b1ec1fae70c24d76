/*
 * Hosts the navigation fragments and the shared loading dialog, and gives fragments the entry
 * points for navigation, VPN start and stop, and locale changes. onCreate applies the saved
 * language and creates the dialog and the DataModel. A single worker thread then hands the
 * activity and model to vpnmgr and datamgr, reads the selected item, sets system status 1 and, if
 * the "startup" flag is set, starts the VPN on the UI thread. The model must exist before the
 * worker runs, since it is passed to vpnmgr there.
 */
package com.velrivex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.velrivex.databinding.ActivityMainBinding;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the item last given to startVPN with nodes, or the item datamgr reports as selected at
     * startup. It is null until one of these happens. The worker thread writes it and startVPN
     * reads it on the UI thread.
     */
    private NodesFragment.ItemObject myVpnItem = null;
    private NavController myNavController;
    private DataModel myDataModel;
    private LoadingDialog myLoadingDialog = null;

    // define constant
    public static final int FRAGMENT_FORBACK = -1;

    /**
     * MainmenuFragment passes a list row's position straight to switchFragment, so 0 to 5 must
     * keep the same order as its menu rows.
     */
    public static final int FRAGMENT_NODES = 0;
    public static final int FRAGMENT_DEVICES = 1;
    public static final int FRAGMENT_OPTIONS = 2;
    public static final int FRAGMENT_QUESTION = 3;
    public static final int FRAGMENT_ABOUT = 4;
    public static final int FRAGMENT_DEBUG = 5;

    /**
     * These ids lie outside 0 to 5, so no menu row position reaches them.
     */
    public static final int FRAGMENT_MAINMENU = 11;
    public static final int FRAGMENT_HOME = 12;
    public static final int FRAGMENT_USERINFO = 13;
    public static final int FRAGMENT_USERLOGIN = 14;
    public static final int FRAGMENT_PLANLIST = 15;
    public static final int FRAGMENT_SHARE = 16;
    public static final int FRAGMENT_PAYMENT = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the binding and content view
        ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);
 
        SharedPreferences language = getSharedPreferences("CircleVPN", MODE_PRIVATE);
        String lang = language.getString("language","us");
        // With the default "us", which has no hyphen, setLocale builds Locale("us", "").
        setLocale(lang);

        // Initialize the loading dialog
        myLoadingDialog = new LoadingDialog(this);

        // Init our datamodel
        myDataModel = new ViewModelProvider(this).get(DataModel.class);

        // Find the NavController
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        myNavController = navHostFragment.getNavController();

        // set worker thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Initial lots of data
            Log.i("circle.log", "Initial data finish.");

            // Should set activity after myDataModel instance created
            vpnmgr.getInstance().setActivity(this, myDataModel);
            datamgr.getInstance().setActivity(this);

            // Should set activity after datamgr instance created
            myVpnItem = datamgr.getInstance().getItemSelected();

            // Assume initial data is finished
            myDataModel.setSystemStatus(1);

            // if set start up flag
            if (datamgr.getInstance().getBoolean("startup")) {
                // startVPN navigates and updates the model, so it is posted to the UI thread. The
                // null argument makes it connect with myVpnItem.
                runOnUiThread(() -> {
                    startVPN(null);
                });
            }
        });
        // the worker thread ends once this setup is done
        executor.shutdown();

        // Check VPN permission
        Intent intent = VpnService.prepare(this);
        // VpnService.prepare returns an Intent when the user still has to grant VPN consent, and
        // null when consent is already given.
        if (intent != null) {//no permission
            // The launcher is registered in onCreate, before the activity starts, as
            // registerForActivityResult requires. The result is only logged.
            ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    // have permission now
                    Log.i("circle.log", "ActivityResultLauncher");
                }
            });
            activityResultLauncher.launch(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(null, "devlog:onActivityResult");
    }

    // switch fragment index by arguments
    public void switchFragment(int fragmentId, Bundle args) {
        // Only PAYMENT and USERLOGIN forward args to the destination; the other cases drop them.
        // Ids not listed do nothing.
        switch (fragmentId) {
            case FRAGMENT_HOME:
                myNavController.navigate(R.id.HomeFragment);
                break;
            case FRAGMENT_PAYMENT:
                myNavController.navigate(R.id.PaymentFragment, args);
                break;
            case FRAGMENT_FORBACK:
                // Pops back to the previous destination instead of opening a new one.
                myNavController.navigateUp();
                break;
            case FRAGMENT_MAINMENU:
                myNavController.navigate(R.id.MainmenuFragment);
                break;
            case FRAGMENT_USERINFO:
                myNavController.navigate(R.id.UserinfoFragment);
                break;
            case FRAGMENT_USERLOGIN:
                myNavController.navigate(R.id.UserLoginFragment, args);
                break;
            case FRAGMENT_PLANLIST:
                myNavController.navigate(R.id.PlanFragment);
                break;
            case FRAGMENT_NODES:
                myNavController.navigate(R.id.NodesFragment);
                break;
            case FRAGMENT_DEVICES:
                myNavController.navigate(R.id.DevicesFragment);
                break;
            case FRAGMENT_OPTIONS:
                myNavController.navigate(R.id.OptionsFragment);
                break;
            case FRAGMENT_QUESTION:
                myNavController.navigate(R.id.QuestionFragment);
                break;
            case FRAGMENT_ABOUT:
                myNavController.navigate(R.id.AboutFragment);
                break;
            case FRAGMENT_DEBUG:
                myNavController.navigate(R.id.DebugFragment);
                break;
            case FRAGMENT_SHARE:
                myNavController.navigate(R.id.ShareFragment);
                break;
        }
    }

    // start VPN connection
    public void startVPN(NodesFragment.ItemObject itemObj) {
        // A null item, or one with an empty node list, leaves myVpnItem unchanged, so the previous
        // choice is reconnected.
        if (itemObj != null) {
            if (!itemObj.nodes.isEmpty()) {
                this.myVpnItem = itemObj;
            }
        }

        // Navigate to home fragment
        switchFragment(FRAGMENT_HOME, null);

        // notify UI model
        myDataModel.setConnStatus(DataModel.conn_status.CONNECTING);

        // Call mgr to start connect
        vpnmgr.getInstance().start_connect(myVpnItem);
    }

    // stop VPN connection
    public void stopVPN() {
        // notify UI model
        myDataModel.setConnStatus(DataModel.conn_status.DISCONNECTING);

        // Call mgr to start disconnect
        vpnmgr.getInstance().stop_connect();
    }

    // setup language from input
    public void setLocale(String lang) {
        String country = "";
        // For example, "zh-TW" gives language "zh" and country "TW", while "en" gives ("en", "").
        // Parts after the second are ignored.
        String[] langParts = lang.split("-");
        if (langParts.length > 1) {
            lang = langParts[0];
            country = langParts[1];
        }

        Log.i("circle.log", String.format("setLocale:%s -> %s", lang, country));
        
        Locale locale = new Locale(lang, country);
        // The process-wide default also changes, which affects Locale.getDefault users such as the
        // date format in MainmenuFragment.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Views that are already inflated keep their old text. That is why OptionsFragment sets
        // its labels again after calling this.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    // Display the Loading Dialog
    public void showLoading(String status) {
        // Forwards to the dialog, which ignores the call if it is already showing.
        myLoadingDialog.showLoading(status);
    }

    // Hide the Loading Dialog
    public void hideLoading() {
        myLoadingDialog.hideLoading();
    }
}
