/*
 * Email and password sign-in screen. A login click first checks the network: offline blinks the
 * bottom bar, while online clears old errors, reads the trimmed fields, runs validateInput and, if
 * it passes, calls authManager.login. onLoginSucceeded then ends the login flow and onLoginFailed
 * shows a generic error. The forgot-password link opens the first forgot-password screen. The
 * authentication listener and the network receiver are attached in onResume and detached in
 * onPause, so results and broadcasts reach the fragment only while it is resumed.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Authentication.AuthenticationManager;

/**
 * Only the login result callbacks have bodies; the password update callbacks are empty.
 */
public class UserLoginWithEmailFragment extends Fragment implements AuthenticationManager.AuthenticationListener {

	//private var
	private final String tag = "AvatarConnect.UserLoginWithEmailFragment";
	private AuthenticationManager authManager;

	private EditText emailField = null;
	private EditText passwordField = null;
	private Button loginButton = null;
	private TextView emailErrorView = null;
	private TextView passwordErrorView = null;
	private TextView loginErrorView = null;
	private TextView forgotPasswordView = null;

	private View bottomBar = null;
	private ImageView bottomBarBg = null;
	private TextView bottomBarText = null;
	private AnimatorSet blinkAnimator = null;
	private boolean receiverRegistered = false;

	/**
	 * Static, so it is shared by every instance; bindViews uses it to choose a visible or hidden
	 * password input type.
	 */
	private static boolean showPassword = false;
	
	/**
	 * Passwords shorter than this fail; "abc1234" (7 characters) is rejected and "abcd1234" (8)
	 * passes.
	 */
	private static int minPasswordLength = 8;

	/**
	 * Runs its checks in order: email present, email shape, password present, password length. It
	 * writes the first failing reason to its error view and returns true only when every check
	 * passes.
	 */
	private synchronized boolean validateInput(final String email, final String password) {

		boolean result = false;

		try {

			if (email != null && !email.isEmpty() && !email.equalsIgnoreCase("")) {
				// check email is valid

				if ((email.contains("@") && email.lastIndexOf('.') > email.indexOf('@'))) {
					if (password != null && !password.isEmpty() && !password.equalsIgnoreCase("")) {
						// not set maximum input limits
						if (password.length() < minPasswordLength) {
							// A short password sets only the label text; unlike an empty one, the
							// field gets no error.
							if (passwordErrorView != null) {
								passwordErrorView.setText(getString(R.string.invalid_password));
							}
						} else {
							result = true;
						}
					} else {
						// An empty password marks both the label and the field, and the field is
						// marked only when the label exists.
						if (passwordErrorView != null) {
							passwordErrorView.setText(getString(R.string.require));
							if (passwordField != null) {
								passwordField.setError(getString(R.string.require));
							}
						}
					}
				} else {
					// The email is present but has the wrong shape.
					if (emailErrorView != null) {
						emailErrorView.setText(getString(R.string.invalid_email));
					}
				}
			} else {
				// An empty email is marked on both the label and the field.
				if (emailErrorView != null) {
					emailErrorView.setText(getString(R.string.require));
					if (emailField != null) {
						emailField.setError(getString(R.string.require));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = true;
		}

		return result;
	}

	/**
	 * Runs from both onActivityCreated and onResume, so views and click listeners are bound again
	 * on every resume.
	 */
	private void bindViews() {

		loginButton = (Button) getView().findViewById(R.id.btn_login);
		emailField = (EditText) getView().findViewById(R.id.et_login_email);
		passwordField = (EditText) getView().findViewById(R.id.et_login_password);
		emailErrorView = (TextView) getView().findViewById(R.id.tv_error_msg_email);
		passwordErrorView = (TextView) getView().findViewById(R.id.tv_error_msg_password);
		loginErrorView = (TextView) getView().findViewById(R.id.tv_error_login);
		forgotPasswordView = (TextView) getView().findViewById(R.id.tv_forgot_password);

		loginButton.setOnClickListener(clickListener);
		forgotPasswordView.setOnClickListener(clickListener);

		if ( passwordField != null ) {
			// The text class is combined with the visible or hidden variation; the cursor is then
			// moved to the end of any existing text.
			passwordField.setInputType( (( showPassword ) ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT );
			passwordField.setSelection( passwordField.getText().length() );
		}

		bottomBar = getView().findViewById(R.id.bottombar1);
		if ( bottomBar != null ) {
			bottomBar.setOnClickListener( new OnClickListener() {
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


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The listener is attached before the views are bound, and the options menu is enabled
		// afterwards.
		authManager = AuthenticationManager.getInstance(getActivity());
		if(authManager != null){
			authManager.setListener(this);
		}

		bindViews();

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_user_login_email, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterNetworkReceiver();

		if(authManager != null){
			// The cast selects the AuthenticationListener overload of setListener for the null
			// argument. Dropping the manager means no login can be sent or answered while paused,
			// until onResume fetches it again.
			authManager.setListener((AuthenticationManager.AuthenticationListener) null);
			authManager = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		bindViews();
		registerNetworkReceiver();

		authManager = AuthenticationManager.getInstance(getActivity());
		if(authManager != null){
			authManager.setListener(this);
		}

		updateBottomBar();
	}

	/**
	 * Same receiver bookkeeping as on the main login screen: registering twice changes nothing,
	 * and the flag records the state.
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
	 * Either network action refreshes the bottom bar.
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

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Only the login button checks the network; the forgot-password link opens even while offline.
	 */
	OnClickListener clickListener = new OnClickListener() {			
		@Override
		public void onClick(View v) {
			try{
				switch(v.getId()){
				case R.id.btn_login:{

					if(!Utils.isNetworkAvailable(getActivity())){
						//  handle no network here
						blinkBottomBar();
					} else {
						String email = "", password = "";
						if (emailField != null) {
							// reset any earlier validation error ui
							emailField.setError(null);
							email = emailField.getText().toString().trim();
						}

						if (passwordField != null) {
							passwordField.setError(null);
							// Input is trimmed, so "  pass1234  " is checked and sent as
							// "pass1234".
							password = passwordField.getText().toString().trim();
						}

						if (emailErrorView != null) {
							emailErrorView.setText("");
						}

						if (passwordErrorView != null) {
							passwordErrorView.setText("");
						}

						if (loginErrorView != null) {
							loginErrorView.setText("");
						}

						if (validateInput(email, password)) {
							// authManager is null after onPause, and then no login request is
							// sent.
							if (authManager != null) {
								// login
								authManager.login(email, password);
							}
						}
					}
					break;
				}	

				case R.id.tv_forgot_password:
				{
					Log.debug(tag, "tv_forgot_password");
					// Opens the forgot-password screen in main_container, with its class name as
					// tag.
					MainActivity.showFragment( getActivity(), R.id.main_container, new UserForgotPasswordFragment1(), 
						UserForgotPasswordFragment1.class.getName(), R.string.forgot_password);
					break;
				}

				default:
					break;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	private void updateBottomBar() {

		Log.debug(tag, "updateBottomBar");
		// Offline shows the bar with the no-internet text; online hides it.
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
	 * Ends any blink still running, starts a fresh one on the bar background and plays the default
	 * ringtone; does nothing without a background view.
	 */
	private void blinkBottomBar() {
		if ( bottomBarBg == null ) {
			return;
		}

		// cancel animator
		if ( Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			if ( blinkAnimator != null ) {
				if ( blinkAnimator.isStarted() ) {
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

	private void unregisterNetworkReceiver() {
		if ( receiverRegistered == true ) {
			// Skipped when the receiver is not registered, because unregistering it then throws.
			getActivity().unregisterReceiver( networkReceiver );
		}
		receiverRegistered = false;
	}


	@Override
	public void onPasswordUpdated(String rspLog) {
		
		
	}


	@Override
	public void onPasswordUpdateFailed(int error, String message) {
		
		
	}


	@Override
	public void onLoginSucceeded() {

		if(loginErrorView != null){
			loginErrorView.setText("");
		}
		Utils.hideKeyboard(getActivity(), getView());
		MainActivity.finishLoginFlow(getActivity());
	}

	@Override
	public void onLoginFailed(int error, String message) {
		if (loginErrorView != null) {
			loginErrorView.setText(getString(R.string.wrong_email_or_password));
		}
	}
	
}
