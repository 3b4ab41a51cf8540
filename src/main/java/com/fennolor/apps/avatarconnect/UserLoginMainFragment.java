/*
 * Login landing screen that offers Facebook sign-in, email sign-in and email sign-up, with a
 * bottom bar that appears while the device has no network. Every button click goes through
 * clickListener; while offline, a click only blinks the bar and plays a sound. The Facebook path
 * runs from FacebookManager.signInWithFacebook to onProfileReceived, which asks UsersManager to
 * validate the Facebook ID. A match ends the login flow; a "No customer found" reply registers the
 * profile through registerFacebookUser, and onRegistered then ends the flow. networkReceiver is
 * registered in onResume and unregistered in onPause, with receiverRegistered tracking which state
 * it is in.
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.restapi.Facebook.FacebookManager;
import com.fennolor.apps.restapi.Facebook.FacebookProfile;
import com.fennolor.apps.restapi.RESTAPI.Authentication.AuthenticationManager;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.widget.LoginButton;

/**
 * Acts as the listener for the authentication, users and Facebook managers; callbacks with empty
 * bodies ignore their events on this screen.
 */
public class UserLoginMainFragment extends Fragment implements FacebookManager.FacebookListener, AuthenticationManager.AuthenticationListener, UsersManager.UserManagerListener {
	
	//class var
	private final String tag = "AvatarConnect.UserLoginMainFragment";

	//private var
	private LoginButton facebookLoginButton;
	private Button continueFbButton = null;
	private Button loginEmailButton = null;
	private Button signUpButton = null;
	/**
	 * Passed to setHasOptionsMenu in onActivityCreated and set to false in onPause.
	 */
	private boolean hasOptionsMenu = false;
	/**
	 * Holds the first item of the inflated skip menu, or the skip item once it has been selected.
	 */
	private MenuItem skipMenuItem = null;
	private AuthenticationManager authManager;
	private UsersManager usersManager;
	private String facebookUserId = "";
	private FacebookManager facebookManager;
	/**
	 * Kept so onFacebookValidateFailed can register this profile when no account matches its ID.
	 */
	private FacebookProfile facebookProfile = null;
	private View bottomBar = null;
	private ImageView bottomBarBg = null;
	private TextView bottomBarText = null;
	/**
	 * The blink in progress, if any; its end listener sets it back to null.
	 */
	private AnimatorSet blinkAnimator = null;
	/**
	 * Keeps networkReceiver from being registered twice or unregistered when it is not registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Runs from both onActivityCreated and onResume, so views are looked up and listeners attached
	 * again each time, and the bar is refreshed at the end.
	 */
	private void bindViews(){
		// Looked up through the activity rather than this fragment's view, so the button may sit
		// anywhere in the activity's layout.
		facebookLoginButton = (LoginButton)getActivity().findViewById(R.id.button_facebook_login);
		continueFbButton = (Button)getView().findViewById(R.id.btn_continue_fb);
		loginEmailButton = (Button)getView().findViewById(R.id.btn_login_email);		
		signUpButton = (Button)getView().findViewById(R.id.btn_signup);
		
		continueFbButton.setOnClickListener(clickListener);
		loginEmailButton.setOnClickListener(clickListener);
		signUpButton.setOnClickListener(clickListener);
		// All four buttons share one listener, which tells them apart by view id.
		facebookLoginButton.setOnClickListener(clickListener);


		bottomBar = getView().findViewById(R.id.bottombar1);
		// The bar is optional in the layout; updateBottomBar skips its view updates when it is
		// missing.
		if ( bottomBar != null ) {
			bottomBar.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// click on it to go to settings
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					} catch ( ActivityNotFoundException e ) {
						e.printStackTrace();
					}
				}
			});
		}

		bottomBarBg = (ImageView)getView().findViewById(R.id.bottombar1_bg);
		bottomBarText = (TextView)getView().findViewById(R.id.bottombar1_text);

		updateBottomBar();
	}

	/**
	 * Listens for Wi-Fi state and connectivity changes on the activity; a second call before
	 * unregistering changes nothing.
	 */
	private void registerNetworkReceiver() {
		if ( receiverRegistered == false ) {
			// register network receiver
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
			intentFilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
			getActivity().registerReceiver( networkReceiver, intentFilter );
			receiverRegistered = true;
		}

		receiverRegistered = true;
	}

	/**
	 * Both actions lead to the same bottom bar refresh; any other action is ignored.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			if ( action.equals( WifiManager.WIFI_STATE_CHANGED_ACTION ) ) {
				Log.debug( tag, "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION" );
				updateBottomBar();
			} else if ( action.equals( ConnectivityManager.CONNECTIVITY_ACTION ) ) {
				Log.debug( tag, "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION" );
				updateBottomBar();
			}

		}
	};

	/**
	 * Binds the views and makes this the listener of the authentication and users managers; the
	 * Facebook manager is fetched here, but its listener is set only in onResume.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bindViews();

		setHasOptionsMenu( hasOptionsMenu );

		authManager = AuthenticationManager.getInstance(getActivity());
		if(authManager != null)
			authManager.setListener(this);

		usersManager = UsersManager.getInstance(getActivity());
		if(usersManager != null){
			usersManager.setListener(this);
		}

		facebookManager = FacebookManager.getInstance(getActivity());
		if(facebookManager != null){
		}
	}

	/**
	 * Hands activity results to the Facebook CallbackManager so a login started by the Facebook
	 * button reaches FacebookManager; any exception is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.debug(tag, "[onActivityResult]");
		try{
			if(facebookManager != null){
				CallbackManager callbackManager = facebookManager.getCallbackManager();
				if(callbackManager != null)
					callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates the skip menu; getItem(0) sits in a try so that a menu without items only logs.
		super.onCreateOptionsMenu(menu, null);

		inflater.inflate(R.menu.skip_menu, menu);

		try{
			skipMenuItem = menu.getItem(0);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Starts the Facebook SDK only if it has not started yet; its callback only logs whether a
		// valid token exists, and a null or expired token counts as logged out.
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(getActivity().getApplicationContext(), new FacebookSdk.InitializeCallback() {
				@Override
				public void onInitialized() {
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					if (accessToken == null || accessToken.isExpired()) {
						Log.debug(tag, "is not logged in");
					} else {
						Log.debug(tag, "is logged in");
					}
				}
			});
			AppEventsLogger.activateApp(getActivity());
		}

		return inflater.inflate(R.layout.fragment_user_login_main_, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()){
			// Skip leaves the login screens through MainActivity.finishLoginFlow; super is still
			// called for every item.
			case R.id.skip_item: {
				Log.debug(tag, "skip_item clicked ");
				try{
					skipMenuItem = item;

					MainActivity.finishLoginFlow(getActivity());

				}catch (Exception e){
					e.printStackTrace();
				}
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stopping the receiver here means no broadcasts arrive while paused; onResume registers
		// it again.
		hasOptionsMenu = false;
		unregisterNetworkReceiver();
	}

	/**
	 * Unregistering a receiver that is not registered throws, hence the check; the flag is cleared
	 * in both cases.
	 */
	private void unregisterNetworkReceiver() {
		if ( receiverRegistered == true ) {
			getActivity().unregisterReceiver( networkReceiver );
		}
		receiverRegistered = false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Rebinds views, registers the receiver and fetches all three managers again, making this
	 * their listener, then hides the keyboard and refreshes the bar.
	 */
	@Override
	public void onResume() {
		super.onResume();

		bindViews();
		registerNetworkReceiver();

		authManager = AuthenticationManager.getInstance(getActivity());
		if(authManager != null){
			authManager.setListener(this);			
		}

		usersManager = UsersManager.getInstance(getActivity());
		if(usersManager != null){
			usersManager.setListener(this);
		}

		facebookManager = FacebookManager.getInstance(getActivity());
		if(facebookManager != null){
			facebookManager.setListener(this);
		}

		Utils.hideKeyboard(getActivity(), getView());

		updateBottomBar();
	}



	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Offline, any click blinks the bar instead of acting. Online, the click is dispatched by view
	 * id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			try{	

				if(!Utils.isNetworkAvailable(getActivity())){
					//  handle no network here
					blinkBottomBar();
				} else {
					switch(v.getId()){

						case R.id.button_facebook_login: {
							Log.debug(tag, "button_facebook_login");
							if(facebookManager != null){
								facebookManager.signInWithFacebook(facebookLoginButton);
							}
							break;
						}

						case R.id.btn_continue_fb:
						{
							Log.debug(tag, "mBtnSignInWithFB clicked");

							if (facebookLoginButton != null) {
								// performClick runs this listener again with the Facebook button's
								// id, so the network check repeats and then signInWithFacebook is
								// called.
								facebookLoginButton.performClick();
							}
							break;
						}

						case R.id.btn_login_email:
						{
							Log.debug(tag, "mBtnSignInWithEmail clicked");
							// Opens the email sign-in screen in main_container, with its class
							// name as tag and the sign-in string as title.
							MainActivity.showFragment(getActivity(), R.id.main_container, new UserLoginWithEmailFragment(),
									UserLoginWithEmailFragment.class.getName(), R.string.sign_in);
							break;
						}

						case R.id.btn_signup:
						{
							Log.debug(tag, "mBtnSignUpAccount clicked");
							MainActivity.showFragment(getActivity(), R.id.main_container, new UserSignUpEmailFragment(),
									UserSignUpEmailFragment.class.getName(), R.string.sign_up);
							break;
						}

						default:
							break;
					}
				}

			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds a Users record from the Facebook profile and registers it; the result comes back in
	 * onRegistered or onRegisterFailed. Nothing happens without a profile or a users manager.
	 */
	private void registerFacebookUser(FacebookProfile profile){
		Log.debug(tag, "backgroundRegistrationForFB");
		if(profile != null && usersManager != null){
			try{
				String firstName, middleName, lastName, birthdateStr, gender, externalRefId, rspLog, randomPassword, countryStr;
				lastName = profile.lastName;
	            firstName = profile.firstName;
	            middleName = profile.middleName;
		        birthdateStr = profile.birthday;
		        gender = profile.gender;
		        externalRefId = profile.id;
		        rspLog = UsersManager.DEFAULT_RSP_LOG;
		        // A null or empty birthday, gender or last name is replaced by a UsersManager
		        // default; for example, a profile with no birthday is sent with DEFAULT_BIRTHDATE.
		        // A missing first or middle name becomes an empty string instead.
		        if (birthdateStr  == null || birthdateStr.equalsIgnoreCase("")) {
	            	birthdateStr = UsersManager.DEFAULT_BIRTHDATE;
	            }
	            if (gender  == null || gender.equalsIgnoreCase("")) {
	            	gender = UsersManager.DEFAULT_VALUE;
	            }
	            if (lastName  == null || lastName.equalsIgnoreCase("")) {
	            	lastName = UsersManager.DEFAULT_VALUE;
	            }
	            if (firstName  == null) {
	            	firstName = "";
	            }
	            if (middleName  == null) {
	            	middleName = "";
	            }
	            // The country name is taken from the SIM's country code.
	            countryStr = Utils.getCountryName(Utils.getCountryCodeFromSim(getActivity()));
	            // The password is a random number from Utils, written as a decimal string.
	            randomPassword = String.valueOf(Utils.generateRandomNumber());
	            
	            Log.debug(tag, "countryCode " + countryStr);

	            // The 0 and false arguments are passed exactly as written; externalRefId carries
	            // the Facebook ID.
	            Users user = usersManager.createUser(0, firstName, middleName, lastName, birthdateStr, countryStr, randomPassword, false, rspLog, externalRefId);
	            // registering
				usersManager.registerUserFromForm(user);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Offline shows the bar with the no-internet text; online hides it. With no bar in the layout,
	 * only the log lines run.
	 */
	private void updateBottomBar() {
		
		Log.debug(tag, "updateBottomBar");		
		if ( Utils.isNetworkAvailable( getActivity() ) == false ) {
			//  no network

			if ( bottomBar != null ) {
				bottomBar.setVisibility( View.VISIBLE );				
				bottomBarText.setText( R.string.no_internet_connection );
				
			}
			
			Log.debug(tag, "updateBottomBar network not available");
			
		} else {
			//  network connected
			if ( bottomBar != null ) {
				bottomBar.setVisibility( View.GONE );
				
			}
			
			Log.debug(tag, "updateBottomBar networkavailable");		
		}
	}

	

	/**
	 * Plays the blink animation on the bar background and the default ringtone, so an offline
	 * click is both seen and heard; does nothing when the background view is missing.
	 */
	private void blinkBottomBar() {
		if ( bottomBarBg == null ) {
			return;
		}

		// cancel animator
		if ( Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			if ( blinkAnimator != null ) {
				if ( blinkAnimator.isStarted() ) {
					// end() runs the end listener right away, which clears the field before a new
					// animator is assigned below.
					blinkAnimator.end();
				}
			}
		} else {
			if ( blinkAnimator != null ) {
				if ( blinkAnimator.isRunning() ) {
					blinkAnimator.end();
				}
			}
		}

		// blink
		blinkAnimator = (AnimatorSet)AnimatorInflater.loadAnimator( getContext(), R.animator.bottombar_blink );

		blinkAnimator.setStartDelay( 0 );
		blinkAnimator.setTarget( bottomBarBg );
		blinkAnimator.addListener( new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd( Animator animation ) {
				blinkAnimator = null;
			}

			@Override
			public void onAnimationStart( Animator animation ) {
			}
		} );

		blinkAnimator.start();

		//  play defaut ringtone
		Utils.playDefaultRingtone( getActivity() );
	}

	/**
	 * Email login and logout results need no handling on this screen.
	 */
	@Override
	public void onLoginSucceeded() {
	}

	@Override
	public void onLoginFailed(int error, String message) {		
	}

	@Override
	public void onLoginFailed() {		
		Log.debug(tag, "onFacebookLoginFailed");
		
	}

	@Override
	public void onLoggedOut() {
		
	}

	@Override
	public void onProfileReceived(FacebookProfile facebookProfile) {
		Log.debug(tag, "onFacebookLoginSuccesful");
				
		facebookUserId = facebookProfile.getId();
		this.facebookProfile = facebookProfile;
		
		if(usersManager != null && facebookUserId != null){
			usersManager.validateFacebookToken(facebookUserId);
		}
		
	}

	@Override
	public void onLogout() {
		Log.debug(tag, "onFacebookLogout");		
	}

	@Override
	public void onFacebookValidated() {

		Log.debug(tag, "onValidateFBTokenSuccess");
		MainActivity.finishLoginFlow(getActivity());

	}

	@Override
	public void onFacebookValidateFailed( String errorMsg ) {
		
		Log.debug(tag, "errorMsg " + errorMsg);
		if(errorMsg.equalsIgnoreCase("No customer found with the specified Facebook ID")){
			if(facebookProfile != null){
				registerFacebookUser(facebookProfile);
			}
		} else if(errorMsg.equalsIgnoreCase("Invalid or expired Facebook Token")){
		}		
	}

	@Override
	public void onProfileStatus(boolean status) {
		
		Log.debug(tag, "onFacebookTokenValidity");
	}

	/**
	 * Google, password reset and profile update results are not used on this screen.
	 */
	@Override
	public void onGoogleValidated() {
		
	}

	@Override
	public void onGoogleValidateFailed(String rspLog) {
		
	}

	@Override
	public void onUserValidated(Users usr) {
		
	}

	@Override
	public void onForgotPasswordSent() {
		
	}

	@Override
	public void onForgotPasswordFailed(String rspLog) {
		
	}

	@Override
	public void onForgotPasswordUpdated() {
		
	}

	@Override
	public void onForgotPasswordUpdateFailed(String rspLog) {
		
	}	

	@Override
	public void onUpdated(String rspLog) {
		
	}

	@Override
	public void onUpdateFailed(String rspLog) {
		
	}

	@Override
	public void onRegistered(String rspLog, String emailId) {
		Log.debug(tag, "OnRegistrationSuccess");
		MainActivity.finishLoginFlow(getActivity());		
	}

	@Override
	public void onRegisterFailed(String rspLog) {
		
		Log.debug(tag, "OnRegistrationFailed");
	}

	@Override
	public void onValidateFailed(String uid) {
		
	}

	@Override
	public void onPasswordUpdateFailed(int error, String message) {
		
		
	}

	@Override
	public void onPasswordUpdated(String rspLog) {
		
		
	}
}
