/*
 * Shows the warranty status, model number, serial number, country, purchase date and name of one
 * registered product, passed in through setProduct before the fragment is shown, plus a bottom bar
 * that appears while no network is available. initViews looks up the views, points the bottom bar
 * at the Wi-Fi settings screen and fills everything from the product; it runs from
 * onActivityCreated and again from every onResume. A receiver registered in onResume and removed
 * in onPause re-evaluates the bottom bar on Wi-Fi state and connectivity broadcasts.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.AnimatorSet;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Products.ProductsManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseRegisteredProduct;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.Calendar;

public class RegisteredProductInfoFragment extends Fragment {
    private ProductsManager productsManager = null;
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    private boolean receiverRegistered = false;
    private View bottomBar = null;
    private ImageView bottomBarBackground = null;
    private TextView bottomBarText = null;
    /**
     * Package-private so RegisteredProductInfoFragmentAnimatorListener can clear it when its
     * animation ends.
     */
    AnimatorSet animator = null;
    private TextView warrantyStatusView = null;
    private TextView modelNumberView = null;
    private TextView serialNumberView = null;
    private TextView countryView = null;
    private TextView purchaseDateView = null;
    private TextView productNameView = null;
    /**
     * Set only through setProduct; while it is null, updateProductDetails leaves every view
     * untouched.
     */
    private ResponseRegisteredProduct product = null;
    /**
     * Model number looked up by product name in onActivityCreated; empty until then.
     */
    private String productDetail = "";



    /**
     * Each view is filled only if it was found, and one try wraps all steps, so an exception stops
     * the views after it from being set.
     */
    private void updateProductDetails() {
        try {
            if(product!=null) {
                // A null warrantyUntil skips only the status line.
                if (warrantyStatusView != null && product.warrantyUntil != null) {
                    String warratyEndDate = product.warrantyUntil;
                    // Keeps the text before the first "T", if there is one, and strips dashes
                    // before parsing.
                    int timeIndex = warratyEndDate.indexOf("T");
                    if (timeIndex >= 0)
                        warratyEndDate = warratyEndDate.substring(0, timeIndex);
                    Calendar endCal = Utils.parseDate(warratyEndDate.replace( "-", "" ));
                    // If the current time is past the instant Utils.parseDate returns, the text
                    // reads expired-on, otherwise valid-till, followed by the dashed date: a value
                    // shaped YYYY-MM-DDThh:mm:ss is parsed as YYYYMMDD and shown as YYYY-MM-DD.
                    Long timeTillEnd = endCal.getTimeInMillis();
                    if(Calendar.getInstance().getTimeInMillis() > timeTillEnd)
                        warrantyStatusView.setText(getActivity().getString(R.string.expired_on) + " " + warratyEndDate);
                    else
                        warrantyStatusView.setText(getActivity().getString(R.string.valid_till) + " " + warratyEndDate);
                }
                // onActivityCreated looks productDetail up after its own initViews call, so the
                // model number first appears when onResume calls initViews again.
                if (modelNumberView != null)
                    modelNumberView.setText(productDetail);
                if (serialNumberView != null)
                    serialNumberView.setText(product.serialNumber);
                if (countryView != null)
                    countryView.setText(product.country);
                if (purchaseDateView != null) {
                    String date = product.dateRegistered;
                    // Here a date without "T" makes indexOf return -1 and substring throw, as does
                    // a null date, which skips the product name view below.
                    date = date.substring(0, date.indexOf("T"));
                    purchaseDateView.setText(date);
                }
                if (productNameView != null)
                    productNameView.setText(product.productName);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Register receiver of broadcasted intents.
     */
    private void registerReceiver()
    {
        // Listens for Wi-Fi state changes and general connectivity changes so the bottom bar
        // follows either.
        if (!receiverRegistered)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(connectivityReceiver, filter);
            receiverRegistered = true;
        }

        receiverRegistered = true;
    }

    /**
     * Unregister receiver of broadcasted intents.
     */
    private void unregisterReceiver()
    {
        // Context.unregisterReceiver throws for a receiver that is not registered, hence the flag
        // check.
        if (receiverRegistered)
            getActivity().unregisterReceiver(connectivityReceiver);

        receiverRegistered = false;
    }

    /**
     * Broadcast receiver to get connectivity updates.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions lead to the same updateBottomBar call; the check only selects the log
            // line.
            final String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                Log.debug("AvatarConnect.RegisteredProductInfoFragment", "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");
                updateBottomBar();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                Log.debug("AvatarConnect.RegisteredProductInfoFragment", "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");
                updateBottomBar();
            }
        }
    };

    /**
     * Update bottom bar item.
     */
    private void updateBottomBar()
    {
        Log.debug("AvatarConnect.RegisteredProductInfoFragment", "updateBottomBar");
        // Shows the bar with the no-connection text when Utils.isNetworkAvailable reports no
        // network and hides it otherwise; with no bottom bar in the layout only the log runs.
        if (!Utils.isNetworkAvailable(getActivity()))
        {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBarText.setText(R.string.no_internet_connection);
            }
            Log.debug("AvatarConnect.RegisteredProductInfoFragment", "updateBottomBar network not available");
        } else
        {
            if (bottomBar != null)
                bottomBar.setVisibility(View.GONE);
            Log.debug("AvatarConnect.RegisteredProductInfoFragment", "updateBottomBar networkavailable");
        }
    }

    /**
     * Constructor
     */
    public RegisteredProductInfoFragment() {

    }
    /**
     * Returns this so a caller can create, configure and pass the fragment in one expression, as
     * RegisteredProductListAdapter does.
     */
    public Fragment setProduct(ResponseRegisteredProduct product) {
        this.product = product;
        return this;
    }

    /**
     * Initialize views and set listeners
     */
    public void initViews() {
        Log.debug("AvatarConnect.RegisteredProductInfoFragment", "onInitialize");

        // Needs the inflated view, so it can only run from onActivityCreated on; each later call
        // finds the views again, sets the click listener again and refreshes the bar and the
        // details.
        warrantyStatusView = (TextView)getView().findViewById(R.id.tv_warranty_status);
        modelNumberView = (TextView)getView().findViewById(R.id.tv_model_number);
        serialNumberView = (TextView)getView().findViewById(R.id.tv_serial_number);
        countryView = (TextView)getView().findViewById(R.id.tv_country);
        purchaseDateView = (TextView)getView().findViewById(R.id.tv_date_of_purchase);
        productNameView = (TextView)getView().findViewById(R.id.tv_product_name);

        bottomBar = (View)getView().findViewById(R.id.bottombar1);
        if(bottomBar!=null)
        {
            // Tapping the bar opens the system Wi-Fi settings; if no activity handles that screen,
            // ActivityNotFoundException is thrown and only printed.
            bottomBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        RegisteredProductInfoFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        bottomBarBackground = (ImageView)getView().findViewById(R.id.bottombar1_bg);
        bottomBarText = (TextView)getView().findViewById(R.id.bottombar1_text);
        updateBottomBar();

        updateProductDetails();
    }
    /**
     * Override method of Fragment.
     *
     * @param savedInstanceState saved instance last retained
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        initViews();
        setHasOptionsMenu(true);

        productsManager = ProductsManager.getInstance(getActivity());
        // The lookup needs both a manager and a product; otherwise productDetail stays empty.
        if(productsManager!=null && product!=null)
            productDetail = productsManager.getModelNumberByProductName(product.productName);
    }

    /**
     * Override method of Fragment.
     *
     * @param savedInstanceState saved instance last retained
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Override method of Fragment.
     *
     * @param inflater inflater to inflate layout
     * @param container view container
     * @param savedInstanceState saved instance last retained
     *
     * @return view object after inflated
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_registered_product_info, container, false);
    }

    /**
     * Override method of Fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug("AvatarConnect.RegisteredProductInfoFragment", "onDestroy");

    }

    /**
     * Override method of Fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.debug("AvatarConnect.RegisteredProductInfoFragment", "onPause");
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver();
    }

    /**
     * Override method of Fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.debug("AvatarConnect.RegisteredProductInfoFragment", "onResume");

        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();
        // Registers before initViews, so every return to the foreground refreshes the bar, the
        // details and the model number.
        registerReceiver();
        initViews();
    }

    /**
     * Override method of Fragment.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.debug("AvatarConnect.RegisteredProductInfoFragment", "onStop");

    }
}
