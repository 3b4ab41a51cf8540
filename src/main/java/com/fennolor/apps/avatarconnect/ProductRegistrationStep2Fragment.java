/*
 * Runs the second step of product registration and then shows its confirmation. On each resume it
 * reloads the stored product and active user, fills the email, name and country fields, makes
 * itself the listener of the shared ProductsManager, and resets the screen to the step-two layout.
 * Continue asks the manager to register the product, and the result is handled by
 * onProductRegistered, which switches to the step-three layout with the warranty text, or by
 * onRegistrationFailed, which shows an error. While the fragment is resumed, a broadcast receiver
 * keeps an offline bar in step with connectivity, and button taps made offline blink that bar
 * instead of acting.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Products.Products;
import com.fennolor.apps.restapi.RESTAPI.Products.ProductsManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseMapping;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseRegisteredProduct;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;

import java.util.List;

/**
 * Implements the products listener so the manager's callbacks reach this fragment; of the
 * callbacks overridden here, only registration success and failure change the screen.
 */
public class ProductRegistrationStep2Fragment extends Fragment implements ProductsManager.ProductsListener{
    private final String logTag = "AvatarConnect.ProductRegistrationStep2Fragment";
    private TextView emailAddressView = null;
    private TextView userNameView = null;
    private TextView countryRegionView = null;
    private TextView errorView = null;
    private TextView warrantyPeriodView = null;
    private Button continueButton = null;
    private Button cancelButton = null;
    private Button doneButton = null;

    /**
     * Product and user are re-read from preferences on every resume, and the manager is the shared
     * instance fetched at the same point.
     */
    private Products products = null;
    private Users users = null;
    private ProductsManager productsManager = null;



    private View bottomBar = null;
    private ImageView bottomBarBackground = null;
    private TextView bottomBarText = null;

    private AnimatorSet blinkAnimator = null;
    /**
     * Tracks whether networkReceiver is currently registered, so repeated resumes never register
     * it twice and pause never unregisters a receiver that isn't registered, which
     * unregisterReceiver would reject with an exception.
     */
    private boolean receiverRegistered = false;
    private LinearLayout stepTwoLayout = null, stepThreeLayout = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; the fragment machinery adds
        // it itself.
        return inflater.inflate(R.layout.fragment_product_registration_step2, container, false);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreate because getView() only returns the
        // layout once onCreateView has run, and onResume relies on these fields.
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with the registration in onResume, so bar updates only happen
        // while the fragment is in the foreground.
        unregisterNetworkReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        products = PreferencesUtils.getProductInformation(getActivity());
        users = PreferencesUtils.getActiveUserInformation(getActivity());

        // The name is built by joining first and last name with one space.
        emailAddressView.setText(users.email);
        userNameView.setText(users.firstName + " " + users.lastName);
        countryRegionView.setText(users.country);

        productsManager = ProductsManager.getInstance(getActivity());
        productsManager.setListener(this);

        // Every resume returns to step two, even if step three was showing before the pause.
        stepTwoLayout.setVisibility(View.VISIBLE);
        stepThreeLayout.setVisibility(View.GONE);


        registerNetworkReceiver();
    }

    private void initViews() {

        emailAddressView = (TextView) getView().findViewById(R.id.email_address);
        userNameView = (TextView) getView().findViewById(R.id.user_name);
        countryRegionView = (TextView) getView().findViewById(R.id.country_region);
        errorView = (TextView) getView().findViewById(R.id.error_product_registration);
        warrantyPeriodView = (TextView) getView().findViewById(R.id.product_warranty_period);
        continueButton = (Button) getView().findViewById(R.id.btn_continue_step_2);
        cancelButton = (Button) getView().findViewById(R.id.btn_cancel_step_2);
        doneButton = (Button) getView().findViewById(R.id.btn_done);
        stepTwoLayout = (LinearLayout) getView().findViewById(R.id.prodect_registration_step_2);
        stepThreeLayout = (LinearLayout) getView().findViewById(R.id.prodect_registration_step_3);
        bottomBar = getView().findViewById(R.id.bottombar1);
        // The bar is optional in the layout; when present, tapping it opens the system Wi-Fi
        // settings, and if no activity handles that intent the exception is printed and nothing
        // else happens.
        if(bottomBar != null) {
            bottomBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(mIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        bottomBarBackground = (ImageView) getView().findViewById(R.id.bottombar1_bg);
        bottomBarText = (TextView) getView().findViewById(R.id.bottombar1_text);

        // Sets the bar from the current connectivity right away instead of waiting for the first
        // broadcast.
        updateBottomBar();

        // All three buttons share one listener that branches on the view id.
        if (continueButton != null) {
            continueButton.setOnClickListener(clickListener);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(clickListener);
        }
        if (doneButton != null) {
            doneButton.setOnClickListener(clickListener);
        }
    }

    @Override
    public void onRegistrationFailed(String errorCode, String errorMessage) {
        // A non-empty server message is shown as is; a null or empty one falls back to the generic
        // error string.
        if(errorMessage != null && errorMessage.length() > 0)
        errorView.setText(errorMessage);
        else
            errorView.setText(getResources().getString(R.string.product_registered_error_message));
    }

    /**
     * These callbacks are required by the listener but have no role in this step, so they do
     * nothing.
     */
    @Override
    public void onRegisteredProductsFailed(int id, String errorMessage) {

    }

    @Override
    public void onRegisteredProductsLoaded(List<ResponseRegisteredProduct> registeredProducts) {

    }

    @Override
    public void onMappingFailed(int id, String errorMessage) {

    }

    @Override
    public void onProductRegistered(String productId, String serialNumber, String rxid, String warrantyPeriod) {
        // Swaps the step-two layout for the confirmation layout; the warranty period is appended
        // to the sentence exactly as received.
        stepTwoLayout.setVisibility(View.GONE);
        stepThreeLayout.setVisibility(View.VISIBLE);
        warrantyPeriodView.setText("The warranty for this product is valid till "+warrantyPeriod);

    }

    @Override
    public void onProductMappingsLoaded(List<ResponseMapping> responseMappings) {

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The network check comes before the id switch, so while offline every button,
                // cancel and done included, only triggers the blink and ringtone. Any exception
                // from the handlers is caught and printed so a failed tap does not crash the
                // screen.
                if (!Utils.isNetworkAvailable(getActivity())) {
                    startBlinkAnimation();
                } else {
                    switch (view.getId()) {
                        case R.id.btn_continue_step_2:
                            // The outcome is handled by the onProductRegistered and
                            // onRegistrationFailed overrides in this class.
                            productsManager.registerProduct(products);

                            break;
                        case R.id.btn_cancel_step_2:
                            MainActivity.cancelProductRegistration(getActivity());
                            break;
                        case R.id.btn_done:
                            MainActivity.finishProductRegistration(getActivity());
                            break;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    // Refreshes the offline bar whenever Wi-Fi or connectivity state changes.
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both watched actions lead to the same refresh; any other action is ignored.
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                Log.debug(logTag, "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");
                updateBottomBar();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.debug(logTag, "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");
                updateBottomBar();
            }
        }
    };

    private void registerNetworkReceiver() {
        if (!receiverRegistered) {
            // One filter covers both the Wi-Fi state and general connectivity changes, so a single
            // registration receives both.
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(networkReceiver, filter);
            receiverRegistered = true;
        }

        receiverRegistered = true;
    }

    private void unregisterNetworkReceiver() {
        // After this the flag is always false, so the next onResume registers the receiver again.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(networkReceiver);
        }
        receiverRegistered = false;
    }

    private void updateBottomBar() {
        Log.debug(logTag, "updateBottomBar");
        // Offline shows the bar with the no-internet text, online hides it; the bar null check
        // lets layouts without the bar skip both branches.
        if (!Utils.isNetworkAvailable(getActivity())) {
            if(bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBarText.setText( R.string.no_internet_connection);
            }
            Log.debug(logTag, "updateBottomBar network not available");
        } else {
            if(bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
            Log.debug(logTag, "updateBottomBar networkavailable");
        }
    }

    // Blinks the offline bar and plays a sound to signal that a connection is needed.
    private void startBlinkAnimation() {
        // Without the background view the whole routine is skipped, including the ringtone.
        if (bottomBarBackground != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // A blink still in progress is ended before a new one starts, so two sets never
                // animate the same view. Ending the old set fires its end listener, which nulls
                // the field, and only then is the field reassigned below, so the new set is kept.
                if(blinkAnimator != null && blinkAnimator.isStarted())
                    blinkAnimator.end();
            } else {
                if(blinkAnimator != null && blinkAnimator.isRunning())
                    blinkAnimator.end();
            }
            // A fresh set is inflated on each call because the previous one is dropped when it
            // ends; the end listener clears the field, so a null field means no blink is active.
            blinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.bottombar_blink);
            blinkAnimator.setStartDelay(0);
            blinkAnimator.setTarget(bottomBarBackground);
            blinkAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    blinkAnimator = null;
                }
            });
            blinkAnimator.start();

            // The ringtone plays on every rejected offline tap, alongside the visual blink.
            Utils.playDefaultRingtone(getActivity());
        }
    }
}
