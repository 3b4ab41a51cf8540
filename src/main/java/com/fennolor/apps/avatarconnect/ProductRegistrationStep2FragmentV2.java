/*
 * Runs the second registration screen: a country spinner and an email field fill one Products
 * object, which the register button hands to the shared ProductsManager. onCreateView inflates the
 * layout, then onActivityCreated finds the views, loads the country lists and builds the spinner,
 * in that order, because each step uses fields set by the one before. onResume takes the manager's
 * listener slot and registers a connectivity receiver, which onPause removes again. While offline,
 * the bottom bar shows a no-connection notice and any button tap only makes it blink. The reply
 * arrives in onProductRegistered, which either shows an error text or opens the third step with
 * the warranty expiry date.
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
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Products.Products;
import com.fennolor.apps.restapi.RESTAPI.Products.ProductsManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseMapping;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseRegisteredProduct;
import com.fennolor.apps.restapi.RESTAPI.Users.CountryItem;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductRegistrationStep2FragmentV2 extends Fragment implements ProductsManager.ProductsListener {
    private final String logTag = "AvatarConnect.ProductRegistrationStep2FragmentV2";
    
    private EditText emailField=null;
    private EditText nameField=null;
    private TextView emailErrorView=null;
    private TextView nameErrorView=null;
    private TextView generalErrorView=null;
    private Button registerButton=null;
    private Button cancelButton=null;
    private Spinner countrySpinner=null;
    private ArrayAdapter<String> countryAdapter=null;
    /**
     * Code of the country last picked in the spinner; it stays empty until onItemSelected runs and
     * is only written to the log.
     */
    private String selectedCountryCode="";
    /**
     * countryNames and countryCodes are parallel lists in Utils order: onItemSelected finds a
     * name's index in countryNames and reads the code at the same index, so the two lists must
     * line up entry for entry.
     */
    private ArrayList countryNames=null;
    private ArrayList countryCodes=null;
    /**
     * countryItems is sorted in place by CustomComparator, and countryDisplayNames copies its
     * names in that same order, so a spinner position is also an index into countryItems.
     */
    private ArrayList<CountryItem> countryItems=null;
    private ArrayList countryDisplayNames=null;
    private Users user=null;
    private ProductsManager productsManager=null;
    private View bottomBar=null;
    private ImageView bottomBarBackground=null;
    private TextView bottomBarText=null;
    /**
     * Blink animation currently playing, if any; its own end listener resets this field to null.
     */
    private AnimatorSet blinkAnimator=null;
    /**
     * Keeps registerReceiver and unregisterReceiver paired, so the receiver is added once and
     * removed only while it is added.
     */
    private boolean receiverRegistered=false;
    /**
     * Filled in across the screen: onItemSelected writes country and the register click writes
     * email, then the whole object goes to registerProduct; its other fields are sent as they
     * stand.
     */
    private Products registrationProduct=new Products();
    
    /**
     * Both actions lead to the same refresh. updateBottomBar checks the network again itself
     * instead of reading the broadcast's extras, so it does not matter which of the two arrived.
     */
    private BroadcastReceiver connectivityReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            
            if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                Log.debug(ProductRegistrationStep2FragmentV2.this.logTag, "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");
                updateBottomBar();
            }
            else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                Log.debug(ProductRegistrationStep2FragmentV2.this.logTag, "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");
                updateBottomBar();
            }
            
            return;
        }
    };
    
    View.OnClickListener clickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v){
            try{
                // Offline, every button tap is swallowed: the bar blinks and no navigation or
                // request happens.
                if(!Utils.isNetworkAvailable(getActivity()))
                {
                    startBlinkAnimation();
                }
                else
                {
                    switch(v.getId()){
                        case R.id.btn_cancel:
                            MainActivity.goBack(getActivity());
                            break;
                        case R.id.btn_register:{
                             {
                                 // Clears an earlier error before sending, so a FAIL reply with a
                                 // message that has no mapped text leaves the view empty.
                                 if(ProductRegistrationStep2FragmentV2.this.generalErrorView!=null){
                                     ProductRegistrationStep2FragmentV2.this.generalErrorView.setText("");
                                 }
                    
                                 if(ProductRegistrationStep2FragmentV2.this.emailField!=null){
                                     // Trimmed so that spaces around the address are not sent.
                                     registrationProduct.email=ProductRegistrationStep2FragmentV2.this.emailField.getText().toString().trim();
                                 }            
                    
                                 if(productsManager!=null){
                                     Log.debug(logTag, "country " + registrationProduct.country);
                                     Log.debug(logTag, "email " + registrationProduct.email);
                                     Log.debug(logTag, "regSource " + registrationProduct.regSource);
                                     Log.debug(logTag, "id " + registrationProduct.productId);
                                     Log.debug(logTag, "operatingSystem " + registrationProduct.operatingSystem);
                                     Log.debug(logTag, "serialNumber " + registrationProduct.serialNumber);
                                     Log.debug(logTag, "SKU " + registrationProduct.sku);
                                     Log.debug(logTag, "productId " + registrationProduct.productId);
                                     Log.debug(logTag, "country " + registrationProduct.country);
                                     Log.debug(logTag, "dateOfPurchase " + registrationProduct.dateOfPurchase);
                                     // The reply comes back later through onProductRegistered,
                                     // because onResume made this fragment the manager's listener.
                                     productsManager.registerProduct(registrationProduct);
                                 }
                             }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }catch(Exception e){
                // Any exception in the handler is printed and dropped, so a failure leaves the
                // screen as it was.
                e.printStackTrace();
            }
            
            return;
        }
    };
    
    /**
     * Needs getView(), so it can run only after onCreateView has returned the layout. The register
     * and cancel buttons must exist in the layout, since their listeners are set without null
     * checks; the bottom bar views are optional.
     */
    private void initViews(){
        
        countrySpinner=(Spinner) getView().findViewById(R.id.spinner_country_selection);
        emailField=(EditText) getView().findViewById(R.id.et_email_address);
        nameField=(EditText) getView().findViewById(R.id.et_name);
        emailErrorView=(TextView)getView().findViewById(R.id.error_msg_email);
        nameErrorView=(TextView)getView().findViewById(R.id.error_msg_name);
        generalErrorView=(TextView)getView().findViewById(R.id.tv_error_general);
        registerButton=(Button)getView().findViewById(R.id.btn_register);
        cancelButton=(Button)getView().findViewById(R.id.btn_cancel);
        
        registerButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        
        bottomBar=(View)getView().findViewById(R.id.bottombar1);
        
        if(bottomBar!=null){

            // Tapping the "no connection" bar opens the Wi-Fi settings
            bottomBar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try
                    {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        ProductRegistrationStep2FragmentV2.this.startActivity(intent);
                    }
                    catch(ActivityNotFoundException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        
        bottomBarBackground=(ImageView) getView().findViewById(R.id.bottombar1_bg);
        bottomBarText=(TextView) getView().findViewById(R.id.bottombar1_text);
        // Sets the bar to the current network state right away, before any broadcast arrives.
        updateBottomBar();
        
        return;
    }
    
    // Orders countries by name, descending
    public class CustomComparator implements Comparator<CountryItem> {
        @Override
        public int compare(CountryItem o1, CountryItem o2) {
            // With Austria and Brazil, compare(Austria, Brazil) computes
            // "Brazil".compareTo("Austria"), which is positive, so Austria sorts after Brazil and
            // the list runs from Z to A.
            return o2.getName().compareTo(o1.getName());
        }
    }

    /**
     * Fills the three country lists from Utils.getCountryList with arguments 1, 0 and 2, then
     * builds countryDisplayNames from the sorted items. Exceptions are printed and swallowed.
     * Because countryDisplayNames is created first, a failure in getCountryList or in the sort
     * leaves it empty, and the spinner then shows no entries.
     */
    private void loadCountries()
    {
        try{
            countryNames=new ArrayList();
            countryCodes=new ArrayList();
            countryDisplayNames=new ArrayList();
            countryCodes=new ArrayList(Utils.getCountryList(1));
            countryNames=new ArrayList(Utils.getCountryList(0));
            countryItems=new ArrayList<CountryItem>(Utils.getCountryList(2));
            Collections.sort(countryItems, new CustomComparator());
            
            if(countryDisplayNames!=null)
            {
                countryDisplayNames.clear();
                
                // Takes the names from the sorted countryItems rather than from countryNames, so
                // the spinner shows the sorted order while countryNames keeps the Utils order.
                for(int i=0; i<countryItems.size(); i++)
                {
                    countryDisplayNames.add(countryItems.get(i).name.toString());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return;
    }
    
    /**
     * Must run after loadCountries, since the adapter is built on countryDisplayNames and the
     * preselection loop walks countryItems. Errors during setup are printed and dropped; the
     * callbacks installed here run later, outside this try.
     */
    private void setupCountrySpinner(){
        try{
            if(countrySpinner!=null)
            {
                // Binds countryDisplayNames through country_spinner_view and writes each name into
                // android.R.id.text1; the overrides below restyle the rows that the base adapter
                // creates.
                this.countryAdapter=new ArrayAdapter<String>(this.getContext(), R.layout.country_spinner_view, android.R.id.text1, countryDisplayNames)
                {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        // Dropdown rows come from simple_spinner_dropdown_item, set below. Each
                        // row is centred and given the highlight background, a light sans-serif
                        // face, the font_15 size in pixels and a shadow.
                        View v = super.getDropDownView(position, convertView, parent);
                        
                        if((v!=null) && (v instanceof TextView))
                        {
                            ((TextView) v).setGravity(Gravity.CENTER);
                            ((TextView) v).setBackgroundResource(R.drawable.list_item_highlight);
                            ((TextView) v).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                            
                            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
                            
                            ((TextView) v).setShadowLayer(2, 0, 2, Integer.MIN_VALUE);
                        }
                        
                        return v;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        // The closed spinner uses country_spinner_view. Here only its text size is
                        // set, and the spinner_icon view is hidden when the layout has one.
                        View v = super.getView(position, convertView, parent);
                        
                        if(v!=null){
                            TextView tv=(TextView) v.findViewById(android.R.id.text1);
                            
                            if(tv!=null)
                            {
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX ,getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
                            }
                            
                            ImageView imageView1=(ImageView) v.findViewById(R.id.spinner_icon);
                            if(imageView1!=null)
                            {
                                imageView1.setVisibility(View.GONE);
                            }
                        }
                        
                        return v;
                    }
                            
                };
                
                this.countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.countrySpinner.setAdapter(this.countryAdapter);
                this.countrySpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                    // Hides the soft keyboard on the first touch, then returns false so the
                    // spinner still handles the touch and opens its list.
                    final int action = event.getAction();
                    switch(action){
                        case MotionEvent.ACTION_DOWN:
                            Utils.hideKeyboard(ProductRegistrationStep2FragmentV2.this.getActivity(), ProductRegistrationStep2FragmentV2.this.getView());
                        default:
                            break;
                    }

                    return false;
                    }

                    });

               this.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                   @Override
                   public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                       int countryIndex=0;
                       
                       Log.debug(ProductRegistrationStep2FragmentV2.this.logTag, "[onItemSelected] " + adapterView.getItemAtPosition(position).toString() + " pos :" + String.valueOf(position));
                
                       if(countryCodes!=null)
                       {
                           // Maps the shown position back to the Utils order: the name at that
                           // position is looked up in countryNames, and the code is read at the
                           // same index. For example, if position 0 shows a name held at index 5
                           // of countryNames, the code comes from countryCodes at index 5. Every
                           // display name has to appear in countryNames for this lookup to find an
                           // index.
                           countryIndex=countryNames.indexOf(countryDisplayNames.get(position));
                           selectedCountryCode = countryCodes.get(countryIndex).toString();
                           String selectedCountry = countryNames.get(countryIndex).toString();
                           Log.debug(ProductRegistrationStep2FragmentV2.this.logTag, "mSelectedCountryCode " + selectedCountryCode);
                           Log.debug(ProductRegistrationStep2FragmentV2.this.logTag, "mSelectedCountry " + selectedCountry);
                           
                           // Writing the code into registrationProduct is what makes the choice
                           // reach the request.
                           if(registrationProduct!=null){
                               registrationProduct.country = selectedCountryCode;
                           }
                       }
                    }

                    @Override
                       public void onNothingSelected(AdapterView<?> adapterView) { 
                    }   
                
               });
               
               // Preselects the user's country. The first countryItems entry whose code matches
               // user.country, ignoring case, gives the spinner position, since the adapter lists
               // names in the same sorted order. With no match, the selection is left unchanged.
               if(user!=null){
                   int i;
                   
                   for(i=0; i<countryItems.size(); i++)
                   {
                       if(user.country.equalsIgnoreCase(countryItems.get(i).code.toString()))
                       {
                            Log.debug(ProductRegistrationStep2FragmentV2.this.logTag, "match " + countryItems.get(i).code.toString() + " mUser.country " + user.country + " i " + i);
                            if(countrySpinner!=null)
                            {
                                // The spinner reports this selection to onItemSelected as it would
                                // a user pick, and that callback stores the code.
                                countrySpinner.setSelection(i);
                            }
                            break;
                       }
                   }
               }
                
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Called from onResume; the flag stops a second registration of the same receiver if onResume
     * runs again without a matching onPause.
     */
    private void registerReceiver(){
        if(this.receiverRegistered==false)
        {
            IntentFilter filter=new IntentFilter();
            
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(this.connectivityReceiver, filter);
            this.receiverRegistered=true;
        }
        
        this.receiverRegistered=true;
        
        return;
    }
    
    /**
     * Called from onPause. Unregistering only while registered matters, because Android throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterReceiver(){
        if(this.receiverRegistered==true)
        {
            getActivity().unregisterReceiver(this.connectivityReceiver);
        }
        
        this.receiverRegistered=false;
        
        return;
    }
    
    /**
     * Shows the bar with the no-connection text while Utils.isNetworkAvailable is false and hides
     * it otherwise. bottomBarText is used whenever bottomBar exists, so the layout must hold both
     * views.
     */
    private void updateBottomBar(){
        Log.debug(ProductRegistrationStep2FragmentV2.this.logTag, "updateBottomBar");
        if(!Utils.isNetworkAvailable(getActivity()))
        {
            if(this.bottomBar!=null)
            {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBarText.setText(R.string.no_internet_connection);
            }
            
            Log.debug(ProductRegistrationStep2FragmentV2.this.logTag, "updateBottomBar network not available");
        }
        else
        {
            if(bottomBar!=null)
            {
                bottomBar.setVisibility(View.GONE);
            }
            
            Log.debug(ProductRegistrationStep2FragmentV2.this.logTag, "updateBottomBar networkavailable");
        }
        
        return;
    }
    
    /**
     * Replays the blink on the bar background and plays the default ringtone; nothing happens if
     * the background view was not found.
     */
    private void startBlinkAnimation(){
        if(bottomBarBackground!=null)
        {
            // An animator still in its start delay counts as started but not as running, so
            // isStarted is checked on SDKs from ICE_CREAM_SANDWICH_MR1 up and isRunning below
            // that.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                if((this.blinkAnimator!=null) && (this.blinkAnimator.isStarted()==true))
                {
                    // end() runs the old animator's end listener at once. That listener sets
                    // blinkAnimator to null before the new animator is assigned below, so it
                    // cannot wipe out the new one.
                    this.blinkAnimator.end();
                }
            }
            else
            {
                if((this.blinkAnimator!=null) && (this.blinkAnimator.isRunning()==true))
                {
                    this.blinkAnimator.end();
                }
            }
            
            // A fresh AnimatorSet is inflated on every call, so each one carries only its own
            // listener.
            this.blinkAnimator=(AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.bottombar_blink);
            this.blinkAnimator.setStartDelay(0L);
            this.blinkAnimator.setTarget(bottomBarBackground);
            this.blinkAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Clears the field when this run finishes, so the next tap finds no animator
                    // to end.
                    blinkAnimator=null;
                }

                @Override
                public void onAnimationStart(Animator animation)
                {
                    
                }
            });
            this.blinkAnimator.start();
            Utils.playDefaultRingtone(this.getActivity());
        }
    }
    
    /**
     * Runs on the manager's reply to registerProduct, with status compared ignoring case. On FAIL,
     * only two exact messages get a text, so other failures leave generalErrorView blank; statuses
     * other than OK and FAIL change nothing. status must not be null, and neither may errorMessage
     * on FAIL.
     */
    @Override
    public void onProductRegistered(String status, String errorMessage, String regTransactionId, String warrantyExpiryDate) {
        Log.debug(logTag, "[onProductRegistrationSuccessful]");

        if(status.equalsIgnoreCase("FAIL"))
        {
            if(errorMessage.equalsIgnoreCase("Product registration failed: invalidserialnumber"))
            {
                if(generalErrorView!=null){
                    generalErrorView.setText(getString(R.string.invalid_serial_number));
                }
            }
            else if(errorMessage.equalsIgnoreCase("Product registration failed: productexists"))
            {
                if(generalErrorView!=null){
                    generalErrorView.setText(getString(R.string.product_exists));
                }
            }
        }
        else if(status.equalsIgnoreCase("OK")){

            // On OK, the expiry date passes to the third step through withExpiryDate before
            // MainActivity.showFragment shows that step in main_container.
            MainActivity.showFragment(getActivity(), R.id.main_container, (new ProductRegistrationStep3Fragment()).withExpiryDate(warrantyExpiryDate), ProductRegistrationStep3Fragment.class.getName(), R.string.product_registration);
        }
        
        return;
    }

    /**
     * Only logs; this screen shows error texts only from onProductRegistered.
     */
    @Override
    public void onRegistrationFailed(String status, String errorMessage) {
        Log.debug(logTag, "onProductRegistrationFailed");
        return;
    }
    
    /**
     * This callback and the ones below belong to other ProductsManager requests, which this screen
     * does not send, so they do nothing.
     */
    @Override
    public void onProductMappingsLoaded(List<ResponseMapping> listProductMapping) {
        return;
    }

    @Override
    public void onMappingFailed(int rc, String errorMessage) {
        return;
    }
    
    @Override
    public void onRegisteredProductsFailed(int rc, String errorMessage) {
        return;
    }
    
    @Override
    public void onRegisteredProductsLoaded(List<ResponseRegisteredProduct> listRegisteredProducts) {
        return;
    }

    /**
     * Runs after onCreateView, so getView() is ready for initViews, and loadCountries must come
     * before setupCountrySpinner.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        Log.debug(this.logTag, "onActivityCreated");
        initViews();
        loadCountries();
        setupCountrySpinner();
        return;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        return;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_product_registration_step2_v2, container, false);
    }
    
    /**
     * Pairs with onResume, so the receiver listens only while the fragment is in the foreground.
     */
    @Override
    public void onPause(){
        super.onPause();
        Log.debug(this.logTag, "onPause");
        unregisterReceiver();
        return;
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.debug(this.logTag, "onResume");
        // The manager is shared through getInstance and holds one listener, so whichever fragment
        // resumed last receives the callbacks; the third step sets itself in the same way.
        this.productsManager=ProductsManager.getInstance(getActivity());
        this.productsManager.setListener(this);
        registerReceiver();
        
        // Runs on every resume, so whenever user is set, a name and email typed before a pause are
        // replaced by the user's values; the name is the first and last name joined by one space.
        if(nameField!=null && user!=null){
           nameField.setText(user.firstName + " " + user.lastName);
        }
        
        if(emailField!=null && user!=null){
           emailField.setText(user.email);
        }
        
        return;
    }
}
