/*
 * Shows the final registration screen: the warranty expiry date handed over through
 * withExpiryDate, and a done button that goes back. withExpiryDate has to be called before the
 * fragment reaches onActivityCreated, where initViews writes the date into the text view. Like the
 * second step, this fragment registers a connectivity receiver in onResume, removes it in onPause
 * and makes itself the shared ProductsManager's listener, though each of its listener callbacks
 * only logs or returns. While offline, a tap on done blinks the bottom bar instead of going back.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Products.ProductsManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseMapping;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseRegisteredProduct;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;

import java.util.List;

public class ProductRegistrationStep3Fragment extends Fragment implements ProductsManager.ProductsListener {
    private final String logTag = "AvatarConnect.ProductRegistrationStep3Fragment";
    
    private Users user=null;
    private ProductsManager productsManager=null;
    private View bottomBar=null;
    private ImageView bottomBarBackground=null;
    private TextView bottomBarText=null;
    /**
     * Blink animation currently playing, if any; its end listener resets this field to null.
     */
    private AnimatorSet blinkAnimator=null;
    /**
     * Keeps registerReceiver and unregisterReceiver paired, so the receiver is never added twice
     * or removed when absent.
     */
    private boolean receiverRegistered=false;
    private Button doneButton=null;
    private String expiryDate=null;
    private TextView expiryText=null;
    
    /**
     * Refreshes the bar on either action; updateBottomBar reads the network state again instead of
     * taking it from the intent.
     */
    private BroadcastReceiver connectivityReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            
            if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                Log.debug(ProductRegistrationStep3Fragment.this.logTag, "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");
                updateBottomBar();
            }
            else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                Log.debug(ProductRegistrationStep3Fragment.this.logTag, "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");
                updateBottomBar();
            }
            
            return;
        }
    };
    
    View.OnClickListener clickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v){
            try{
                // Offline, the done button only blinks the bar; online, it returns through
                // MainActivity.goBack. Exceptions are printed and dropped.
                if(!Utils.isNetworkAvailable(getActivity()))
                {
                    startBlinkAnimation();
                }
                else
                {
                    switch(v.getId()){
                        case R.id.btn_done:
                            MainActivity.goBack(getActivity());
                            break;
                    default:
                        break;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            
            return;
        }
    };
    
    /**
     * Needs getView(), so it runs from onActivityCreated. btn_done must be in the layout, because
     * its listener is set without a null check.
     */
    private void initViews(){
        doneButton=(Button) getView().findViewById(R.id.btn_done);
        doneButton.setOnClickListener(clickListener);
        expiryText=(TextView) getView().findViewById(R.id.tv_warranty_expiry);
        
        if(expiryText!=null){
            // Expects a T in the value: for a value shaped like YYYY-MM-DDThh:mm:ss, only
            // YYYY-MM-DD is shown, and without a T, indexOf gives -1 and substring throws. A null
            // date leaves the text view as the layout defines it.
            if(expiryDate!=null){
                // Show only the date part of the timestamp
                expiryText.setText(expiryDate.substring(0,expiryDate.indexOf("T")));
            }
        }
        
        return;
    }
    
    /**
     * Called from onResume; the flag keeps the receiver from being registered twice.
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
     * Called from onPause. Skipping the call when nothing is registered avoids the
     * IllegalArgumentException Android throws for an unknown receiver.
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
     * Shows the no-connection bar while offline and hides it when online. Both steps happen only
     * when bottomBar is set, and bottomBarText must then be set too.
     */
    private void updateBottomBar(){
        Log.debug(ProductRegistrationStep3Fragment.this.logTag, "updateBottomBar");
        if(!Utils.isNetworkAvailable(getActivity()))
        {
            if(this.bottomBar!=null)
            {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBarText.setText(R.string.no_internet_connection);
            }
            
            Log.debug(ProductRegistrationStep3Fragment.this.logTag, "updateBottomBar network not available");
        }
        else
        {
            if(bottomBar!=null)
            {
                bottomBar.setVisibility(View.GONE);
            }
            
            Log.debug(ProductRegistrationStep3Fragment.this.logTag, "updateBottomBar networkavailable");
        }
        
        return;
    }
    
    /**
     * Acts only when bottomBarBackground is set. It ends any blink still in progress, whose end
     * listener nulls the field before the new animator replaces it, then inflates and starts a
     * fresh blink and plays the default ringtone.
     */
    private void startBlinkAnimation(){
        if(bottomBarBackground!=null)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                if((this.blinkAnimator!=null) && (this.blinkAnimator.isStarted()==true))
                {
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
            
            this.blinkAnimator=(AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.bottombar_blink);
            this.blinkAnimator.setStartDelay(0L);
            this.blinkAnimator.setTarget(bottomBarBackground);
            this.blinkAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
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
     * Stores the date in a field and returns this, so the caller can chain it, as the second step
     * does when it builds this fragment. The value lives only in this instance.
     */
    public Fragment withExpiryDate(String warrantyExpiryDate){
        this.expiryDate=warrantyExpiryDate;
        return this;
    }
    
    /**
     * Only logs; results that reach this screen change nothing on it.
     */
    @Override
    public void onProductRegistered(String status, String errorMessage, String regTransactionId, String warrantyExpiryDate) {
        Log.debug(logTag, "[onProductRegistrationSuccessful]");

        return;
    }

    /**
     * This callback and the ones below are empty, so any ProductsManager reply routed here while
     * this fragment is the listener is ignored.
     */
    @Override
    public void onRegistrationFailed(String status, String errorMessage) {
        Log.debug(logTag, "onProductRegistrationFailed");
        return;
    }
    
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
     * initViews runs here because getView() exists only after onCreateView, and by then expiryDate
     * holds whatever withExpiryDate set before the fragment was shown.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        Log.debug(this.logTag, "onActivityCreated");
        initViews();
        return;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        return;
    }
    
    /**
     * Inflated with attachToRoot false, because the fragment manager attaches the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_registration_step3, container, false);
    }
    
    /**
     * Removes the receiver registered in onResume.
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
        // Takes over the single listener slot of the shared manager, replacing whichever fragment
        // held it before.
        this.productsManager=ProductsManager.getInstance(getActivity());
        this.productsManager.setListener(this);
        registerReceiver();
        
        return;
    }
}
