/*
 * Runs the first step of product registration: the user types a model number, picks a product
 * name, and enters a serial number and purchase date. Continue then hands a filled Products record
 * to the second step. Every change to the model number asks ProductsManager for matching products,
 * and the answer comes back through onProductMappingsLoaded, which indexes them by name in
 * productMappings and feeds the name picker. Continue is enabled only while all four fields hold
 * text. Its handler looks up the chosen name in productMappings, saves the record through
 * PreferencesUtils and shows ProductRegistrationStep2Fragment. A broadcast receiver, registered in
 * onResume and removed in onPause, keeps a no-connection bar in step with the network, and any
 * button press while offline only blinks that bar.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Products.Products;
import com.fennolor.apps.restapi.RESTAPI.Products.ProductsManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseMapping;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseRegisteredProduct;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the ProductsManager listener. Of the callbacks, only onProductMappingsLoaded
 * has a body here, so registration, registered-product and mapping-failure results do not change
 * this screen.
 */
public class ProductRegistrationFragment extends Fragment implements ProductsManager.ProductsListener{
    private final String tag = "AvatarConnect.ProductRegistrationFragment";
    /**
     * Shared instance fetched from ProductsManager.getInstance. The model-number watcher calls it,
     * so it must be set before the user can type, which onActivityCreated does before calling
     * initViews.
     */
    private ProductsManager productsManager = null;
    private EditText modelNumber = null;
    private EditText productName = null;
    private EditText serialNumber = null;
    private EditText dateOfPurchase = null;
    private Button continueButton = null;
    private Button cancelButton = null;

    private TextView modelNumberError = null;
    private TextView productNameError = null;
    private TextView serialNumberError = null;
    private TextView dateOfPurchaseError = null;
    private LinearLayout step1Layout = null;

    private View bottomBar = null;
    private ImageView bottomBarBackground = null;
    private TextView bottomBarText = null;
    private AnimatorSet blinkAnimator = null;

    private Products products = null;

    /**
     * Values captured from the fields, after trimming, only when Continue is pressed while online.
     * They are what onSaveInstanceState stores, so before any Continue press they are empty
     * strings.
     */
    private String savedModelNumber = "";
    private String savedProductName = "";
    private String savedSerialNumber = "";
    private String savedDateOfPurchase = "";

    /**
     * Text lengths recorded by each field's onTextChanged. updateContinueButton reads these rather
     * than the fields, so Continue reflects the last change reported for every field.
     */
    private int modelNumberLength = 0;
    private int productNameLength = 0;
    private int serialNumberLength = 0;
    private int dateOfPurchaseLength = 0;

    /**
     * Maps each product name from the latest lookup to its mapping record. It is replaced with an
     * empty map on every model-number change, and Continue reads it to turn the chosen name into
     * an sku and a master product id.
     */
    private HashMap<String, ResponseMapping> productMappings = null;
    /**
     * Keys of productMappings as an array, in the map's iteration order, used as the items of the
     * product name dialog; null until a lookup returns at least one product.
     */
    private String[] productNames = null;

    /**
     * Holds the last date picked and seeds the date dialog. initDatePicker recreates it on each
     * resume, so after a resume the dialog opens on the current date.
     */
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * Guards against registering the network receiver twice, or unregistering one that is not
     * registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Needs getView() to be non-null, so it is only called once the view exists. The first call
     * creates an empty mapping table, and each call disables Continue until
     * updateContinueButton runs.
     */
    private void initViews() {
        //EditText Field
        modelNumber = (EditText) getView().findViewById(R.id.model_number);
        productName = (EditText) getView().findViewById(R.id.product_name);
        serialNumber = (EditText) getView().findViewById(R.id.serial_number);
        dateOfPurchase = (EditText) getView().findViewById(R.id.date_of_purchase);
        continueButton = (Button) getView().findViewById(R.id.btn_continue);
        cancelButton = (Button) getView().findViewById(R.id.btn_cancel);

        modelNumberError = (TextView) getView().findViewById(R.id.error_msg_model_number);
        productNameError = (TextView) getView().findViewById(R.id.error_msg_product_name);
        serialNumberError = (TextView) getView().findViewById(R.id.error_msg_serial_number);
        dateOfPurchaseError = (TextView) getView().findViewById(R.id.error_msg_date_of_purchase);
        step1Layout = (LinearLayout) getView().findViewById(R.id.prodect_registration_step_1);
        if (productMappings == null) {
            productMappings = new HashMap<String, ResponseMapping>();
        }
        // The bar may be absent from the layout. Tapping it opens the system Wi-Fi settings, and
        // if the device has no such settings screen the exception is only printed.
        bottomBar = getView().findViewById(R.id.bottombar1);
        if (bottomBar!=null){
            bottomBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        bottomBarBackground = (ImageView) getView().findViewById(R.id.bottombar1_bg);
        bottomBarText = (TextView) getView().findViewById(R.id.bottombar1_text);


        // Runs after the bar views are looked up, so the bar is shown or hidden for the current
        // network state as soon as the view is built.
        updateBottomBar();

        if (productName != null) {
            // On finger lift the keyboard is hidden. When the lookup gave two or more names, a
            // non-cancelable list lets the user pick one; with exactly one name,
            // onProductMappingsLoaded has already filled the field. Returning false leaves the
            // touch to the EditText as well.
            productName.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View view, MotionEvent method){
                    if (method.getAction() == MotionEvent.ACTION_UP){
                        Utils.hideKeyboard(getActivity(), getView());
                        if (productNames!=null && productNames.length > 1) {
                            AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
                            alertBox.setItems(productNames, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    productName.setText(productNames[which]);
                                }
                            });
                            alertBox.setCancelable(false);
                            alertBox.create().show();

                        }

                    }
                    return false;
                }
            });
        }

        if (modelNumber!=null) {
            // Each of the four fields gets a watcher of this shape: before a change it clears the
            // inline error and the error label, and after a change it stores the new length and
            // recomputes the Continue state.
            modelNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (modelNumber != null) {
                        modelNumber.setError(null);
                    }
                    if (modelNumberError!=null) {
                        modelNumberError.setText("");
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    modelNumberLength = s.length();
                    updateContinueButton();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        if (productName!=null) {
            productName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (productName != null) {
                        productName.setError(null);
                    }

                    if (productNameError!=null) {
                        productNameError.setText("");
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    productNameLength = s.length();
                    updateContinueButton();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        if (serialNumber!=null) {
            serialNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (serialNumber != null) {
                        serialNumber.setError(null);
                    }

                    if (serialNumberError!=null) {
                        serialNumberError.setText("");
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    serialNumberLength = s.length();
                    updateContinueButton();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        if (dateOfPurchase!=null) {
            dateOfPurchase.setClickable(true);
            dateOfPurchase.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (dateOfPurchase != null) {
                        dateOfPurchase.setError(null);
                    }

                    if (dateOfPurchaseError!=null) {
                        dateOfPurchaseError.setText("");
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    dateOfPurchaseLength = s.length();
                    updateContinueButton();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // On finger lift the date dialog opens on the calendar's current date, with the
            // maximum set to now so no future date can be chosen. A picked date reaches the field
            // through dateSetListener and updateDateField.
            dateOfPurchase.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View view, MotionEvent method){
                    if (method.getAction() == MotionEvent.ACTION_UP){
                        dateOfPurchase.setInputType(InputType.TYPE_NULL); // keeps the soft keyboard hidden
                        DatePickerDialog Datepickerdialog = new DatePickerDialog(getActivity(),dateSetListener, calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        Datepickerdialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                        Datepickerdialog.show();
                    }
                    return false;
                }
            });
        }

        // Continue starts disabled on every initViews call. onResume follows initViews with
        // updateContinueButton, which enables it again from the stored lengths if all four fields
        // are filled.
        if (continueButton!=null) {
            continueButton.setOnClickListener(buttonClickListener);
            continueButton.setEnabled(false);
        }
        if (cancelButton!=null) {
            cancelButton.setOnClickListener(buttonClickListener);
        }

        // Look up the products for the typed model number
        if (modelNumber!=null) {
            // A second watcher on the model number. Every change, including one that empties the
            // field, starts a fresh empty productMappings and sends a lookup for the current text;
            // the result lands in onProductMappingsLoaded.
            modelNumber.addTextChangedListener(new TextWatcher(){

                @Override
                public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                    productMappings = new HashMap<String, ResponseMapping>();
                    productsManager.getProductsByModelNumber(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (modelNumber != null) {
                        modelNumber.setError(null);
                    }
                    if (modelNumberError!=null) {
                        modelNumberError.setText("");
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    /**
     * Shared by Continue and Cancel. The network check comes first for both buttons, so while
     * offline neither acts and the bottom bar blinks instead. Any exception inside is caught and
     * printed, leaving the screen as it was.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            try {
                if (!Utils.isNetworkAvailable(getActivity())) {
                    blinkBottomBar();
                } else {
                    final int viewId = v.getId();
                    switch (viewId)
                    {
                        case R.id.btn_continue:

                            // Trimmed text of each field is captured, and the inline errors and
                            // labels are cleared, before the record is built. These saved strings
                            // are also what onSaveInstanceState keeps.
                            if (modelNumber!=null) {
                                modelNumber.setError(null);
                                savedModelNumber = modelNumber.getText().toString().trim();
                            }

                            if (productName!=null) {
                                productName.setError(null);
                                savedProductName = productName.getText().toString().trim();
                            }

                            if (serialNumber!=null) {
                                serialNumber.setError(null);
                                savedSerialNumber = serialNumber.getText().toString().trim();
                            }

                            if (dateOfPurchase!=null) {
                                dateOfPurchase.setError(null);
                                savedDateOfPurchase = dateOfPurchase.getText().toString().trim();
                            }

                            if (modelNumberError!=null) {
                                modelNumberError.setText("");
                            }

                            if (productNameError!=null) {
                                productNameError.setText("");
                            }

                            if (serialNumberError!=null) {
                                serialNumberError.setText("");
                            }

                            if (dateOfPurchaseError!=null) {
                                dateOfPurchaseError.setText("");
                            }

                            // The record is built only if the typed or picked product name is a
                            // key in productMappings. For example, after a lookup returning names
                            // A and B, choosing B copies B's sku and master product id. A name not
                            // in the map leaves the screen unchanged and shows no message.
                            if (productsManager!=null && productMappings!=null) {
                                Products products = new Products();
                                ResponseMapping selectedMapping = productMappings.get(savedProductName);
                                if (selectedMapping!=null) {
                                    products.sku = selectedMapping.sku;
                                    products.masterProductId = Integer
                                            .valueOf(selectedMapping.masterProductId);
                                    products.serialNumber = savedSerialNumber;
                                    products.dateOfPurchase = savedDateOfPurchase;
                                    // Country and user id come from the active user. With no
                                    // active user the country defaults to SG and userId is not set
                                    // here.
                                    if (PreferencesUtils.getActiveUserInformation(getActivity()) != null) {
                                        products.country = PreferencesUtils
                                                .getActiveUserInformation(getActivity())
                                                .country;
                                        products.userId = PreferencesUtils
                                                .getActiveUserInformation(getActivity()).uId;
                                    } else {
                                        products.country = "SG";
                                    }
                                    // Step two reads the product back from the preferences.
                                    PreferencesUtils.setProductInformation(getActivity(), products);

                                    // Step two is shown in main_container, tagged with its class
                                    // name.
                                    MainActivity.showFragment(
                                            getActivity(),
                                            R.id.main_container,
                                            new ProductRegistrationStep2Fragment(),
                                            ProductRegistrationStep2Fragment.class.getName(),
                                            R.string.product_warranty);
                                }
                            }

                            break;
                        // Cancel leaves this screen through MainActivity.goBack, but only when the
                        // network check above passed.
                        case R.id.btn_cancel:
                            MainActivity.goBack(getActivity());
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Wi-Fi state changes and connectivity changes both only recompute the bottom bar; any other
     * action is ignored.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                Log.debug(tag, "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");
                updateBottomBar();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.debug(tag, "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");
                updateBottomBar();
            }
        }
    };

    /**
     * Registers with the hosting activity, so it must be paired with unregisterReceiver before the
     * activity goes away; onResume and onPause provide that pairing.
     */
    private void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(networkReceiver, intentFilter);
            receiverRegistered = true;
        }
        receiverRegistered = true;
    }

    /**
     * Unregisters only when the flag says a registration is live, then clears the flag, so a
     * second call does nothing.
     */
    private void unregisterReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(networkReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Shows the bar with the no-connection text while Utils.isNetworkAvailable reports no network,
     * and hides it otherwise. It is called from initViews and from the receiver.
     */
    private void updateBottomBar() {
        Log.debug(tag, "updateBottomBar");
        if (!Utils.isNetworkAvailable(getActivity()))
        {
            if (bottomBar!=null) {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBarText.setText(R.string.no_internet_connection);
            }
            Log.debug(tag, "updateBottomBar network not available");
        }
        else
        {
            if (bottomBar!=null) {
                bottomBar.setVisibility(View.GONE);
            }
            Log.debug(tag, "updateBottomBar networkavailable");
        }
    }

    /**
     * Restarts the blink on the bar background. A blink still in progress is ended first, then a
     * fresh AnimatorSet is inflated, aimed at the background and started, and the default ringtone
     * plays. isStarted, available from Ice Cream Sandwich, also counts a set still waiting in its
     * start delay; older releases can only check isRunning.
     */
    private void blinkBottomBar() {
        if (bottomBarBackground != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (blinkAnimator != null && blinkAnimator.isStarted()) {
                    blinkAnimator.end();
                }
            } else {
                if (blinkAnimator != null && blinkAnimator.isRunning()) {
                    blinkAnimator.end();
                }
            }

            blinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                    R.animator.bottombar_blink);
            blinkAnimator.setStartDelay(0);
            blinkAnimator.setTarget(bottomBarBackground);
            // When a set ends it clears the field, so the next blink sees null and does not end an
            // animator that has already finished. Ending the old set above also clears the field
            // before the new set is assigned.
            blinkAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    blinkAnimator = null;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });

            blinkAnimator.start();
            Utils.playDefaultRingtone(getActivity());
        }
    }

    /**
     * Creates a calendar set to now, and the listener that writes a picked date into it. This must
     * run before the date field is touched, because the touch listener reads calendar.
     */
    private void initDatePicker() {
        calendar = Calendar.getInstance();
        dateSetListener = new DatePickerDialog.OnDateSetListener(){

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateField();

            }

        };
    }

    /**
     * Formats the calendar as year, month and day separated by hyphens, with month and day
     * zero-padded to two digits. Locale.US keeps the digits ASCII whatever the device locale.
     */
    private void updateDateField() {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        if (dateOfPurchase!=null) {
            dateOfPurchase.setText(sdf.format(calendar.getTime()));
        }
    }

    /**
     * Enables Continue only when all four stored lengths are above zero. Lengths count raw
     * characters, so a field holding only spaces counts as filled here, even though Continue trims
     * it to an empty string.
     */
    private void updateContinueButton() {
        try {
            if (continueButton!=null) {
                if (modelNumberLength > 0 && productNameLength > 0
                        && dateOfPurchaseLength > 0 && serialNumberLength > 0) {
                    continueButton.setEnabled(true);
                } else {
                    continueButton.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onProductRegistered(String productId, String brandName,
                                    String productCategory, String skuGroup) {

    }

    @Override
    public void onRegistrationFailed(String errorText,
                                     String responseJsonString) {

    }

    @Override
    public void onRegisteredProductsLoaded(List<ResponseRegisteredProduct> payload) {

    }

    @Override
    public void onRegisteredProductsFailed(int responseCode, String responseMessage) {

    }

    /**
     * Clears the product name first, since any earlier choice belonged to a previous lookup.
     * Mappings are keyed by product name, so two entries with the same name keep only the later
     * one. With one product, its name is filled in directly; with none, the error label under the
     * model number says that no product exists.
     */
    @Override
    public void onProductMappingsLoaded(List<ResponseMapping> payload) {
        Log.debug(tag, "[onProductMappingSuccessful]");
        if (productName!=null) {
            productName.setText("");
        }
        // Index the returned mappings by product name
        for (ResponseMapping mapping : payload) {
            Log.debug(tag, "masterProductId " + mapping.masterProductId);
            Log.debug(tag, "productName " + mapping.productName);
            productMappings.put(mapping.productName, mapping);
        }

        // Reset so that a lookup with no products leaves the name dialog with nothing to show.
        productNames = null;
        // To display list of available products to select from
        if (productMappings != null && productMappings.size() > 0) {
            productNames = productMappings.keySet().toArray(
                    new String[productMappings.keySet().size()]);

            if (productMappings.size() == 1 && productName!=null) {
                productName.setText(productNames[0]);
            }
            if (modelNumberError!=null) {
                modelNumberError.setText("");
            }
        }
        else if(modelNumberError!=null){
            modelNumberError.setText("No product exist for the entered Model number");
        }
    }

    @Override
    public void onMappingFailed(int responseCode, String responseMessage) {

    }

    /**
     * Sets the listener before initViews, because initViews attaches the model-number watcher that
     * calls productsManager. Restored text is written back into the fields, which fires their
     * watchers, so restoring the model number also updates its length and sends a new lookup.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        productsManager = ProductsManager.getInstance(getActivity());
        productsManager.setListener(this);
        initViews();
        if (savedInstanceState != null) {
            try {
                Log.debug(tag, "savedInstanceState not null");
                // getString falls back to null for a missing key, and a null value leaves that
                // field as it is.
                savedModelNumber = savedInstanceState.getString("mSaveModelNumber", null);
                savedProductName = savedInstanceState.getString("mSaveProductName", null);
                savedSerialNumber = savedInstanceState.getString("mSaveSerialNumber", null);
                savedDateOfPurchase = savedInstanceState.getString("mSaveDateOfPurchase", null);
                if (savedModelNumber != null && modelNumber!=null)
                    modelNumber.setText(savedModelNumber);
                if (savedProductName != null && productName!=null)
                    productName.setText(savedProductName);
                if (savedSerialNumber != null && serialNumber!=null)
                    serialNumber.setText(savedSerialNumber);
                if (savedDateOfPurchase != null && dateOfPurchase!=null)
                    dateOfPurchase.setText(savedDateOfPurchase);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_product_registration, container, false);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops network updates while the fragment is not in the foreground; onResume registers
        // the receiver again.
        unregisterReceiver();
    }

    /**
     * Order matters here. initViews disables Continue, updateContinueButton then restores its
     * state from the stored lengths, and initDatePicker creates the calendar that the date dialog
     * reads before the user can touch the field.
     */
    @Override
    public void onResume() {
        super.onResume();
        initViews();
        productsManager = ProductsManager.getInstance(getActivity());
        productsManager.setListener(this);
        updateContinueButton();
        initDatePicker();
        registerReceiver();
    }

    /**
     * Stores the values captured at the last Continue press, under the keys that onActivityCreated
     * reads back. The live text of the fields is not saved here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){

        savedInstanceState.putString("mSaveModelNumber",savedModelNumber);
        savedInstanceState.putString("mSaveProductName",savedProductName);
        savedInstanceState.putString("mSaveSerialNumber",savedSerialNumber);
        savedInstanceState.putString("mSaveDateOfPurchase",savedDateOfPurchase);
        Log.error(tag, "[onSaveInstanceState]");
        super.onSaveInstanceState(savedInstanceState);
    }
}
