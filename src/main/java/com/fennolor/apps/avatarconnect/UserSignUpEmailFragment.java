/*
 * Runs the first sign-up screen, where the user enters an email and a password twice, and opens
 * the detail sign-up screen once they pass local checks. onCreateView inflates the layout,
 * onActivityCreated and onResume bind the views through initViews, and the continue button's
 * listener reads, trims and validates the three fields before building a Users object for
 * UserSignUpDetailFragment. A network receiver registered in onResume and removed in onPause keeps
 * a "no internet" bar in step with connectivity. When the button is tapped offline, the bar blinks
 * and plays a sound instead of going on. The UsersManager callbacks here only log or do nothing.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.restapi.CreativeRestAPIConstant;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;

/**
 * Acts as the UsersManager listener while resumed, but all sign-up input goes forward by fragment
 * navigation rather than through the manager.
 */
public class UserSignUpEmailFragment extends Fragment implements UsersManager.UserManagerListener {
	/**
	 * Static and private, and nothing in this class sets it to true, so both password fields get
	 * the hidden-password input type.
	 */
	private static boolean passwordVisible = false;
	private final String tag = "AvatarConnect.UserSignUpEmailFragment";
	private EditText emailField = null;
	private EditText passwordField = null;
	private EditText passwordConfirmField = null;
	private TextView emailErrorText = null;
	private TextView passwordErrorText = null;
	private TextView passwordConfirmErrorText = null;
	private TextView signUpErrorText = null;
	private Button continueButton = null;
	private View bottomBar = null;
	private ImageView bottomBarBg = null;
	private TextView bottomBarText = null;
	private AnimatorSet blinkAnimator = null;
	private UsersManager usersManager = null;
	/**
	 * Guards the register and unregister calls, because unregistering a receiver that was never
	 * registered throws IllegalArgumentException.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Both Wi-Fi state changes and general connectivity changes refresh the bottom bar, so the bar
	 * updates whichever radio changes.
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
	 * Called from both onActivityCreated and onResume, so every lookup and listener here must be
	 * safe to repeat on the same view tree; it ends by syncing the bottom bar to the current
	 * network state.
	 */
	private void initViews() {
		continueButton = (Button) getView().findViewById(R.id.btn_continue);
		emailField = (EditText) getView().findViewById(R.id.et_signup_email);
		passwordField = (EditText) getView().findViewById(R.id.et_signup_password);
		passwordConfirmField = (EditText) getView().findViewById(R.id.et_signup_password_confirm);

		emailErrorText = (TextView) getView().findViewById(R.id.tv_error_msg_email);
		passwordErrorText = (TextView) getView().findViewById(R.id.tv_error_msg_password);
		signUpErrorText = (TextView) getView().findViewById(R.id.tv_error_signup);
		passwordConfirmErrorText = (TextView) getView().findViewById(R.id.tv_error_msg_password_confirm);

		continueButton.setOnClickListener(clickListener);

		if (passwordField != null) {
			passwordField.setInputType(passwordVisible ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			// Changing the input type can move the caret, so it is put back at the end of any text
			// already typed.
			passwordField.setSelection(passwordField.getText().length());
		}

		if (passwordConfirmField != null) {
			passwordConfirmField.setInputType(passwordVisible ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			passwordConfirmField.setSelection(passwordConfirmField.getText().length());
		}

		bottomBar = (View) getView().findViewById(R.id.bottombar1);
		if (bottomBar != null) {
			// Tapping the "no internet" bar opens the system Wi-Fi settings; devices without that
			// screen throw ActivityNotFoundException, which is caught so the tap does nothing.
			bottomBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		bottomBarBg = (ImageView) getView().findViewById(R.id.bottombar1_bg);
		bottomBarText = (TextView) getView().findViewById(R.id.bottombar1_text);
		
		updateBottomBar();
	}

	/**
	 * Handles only the continue button. Connectivity is checked first, so with no network nothing
	 * is read or validated and the bar blinks instead.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (!Utils.isNetworkAvailable(getActivity())) {
					startBlinkAnimation();
					return;
				}
				switch (v.getId()) {
					case R.id.btn_continue: {
						// Each value stays empty when its field is missing, which validateInput
						// then reports as required.
						String emailAddress = "", password = "", passwordConfirm = "";
						
						if (emailField != null) {
							// Old field errors and message texts are cleared before validation, so
							// only the messages from this attempt remain.
							emailField.setError(null);
							emailAddress = emailField.getText().toString().trim();
						}
						
						if (passwordField != null) {
							passwordField.setError(null);
							password = passwordField.getText().toString().trim();
						}
						
						if (passwordConfirmField != null) {
							passwordConfirmField.setError(null);
							passwordConfirm = passwordConfirmField.getText().toString().trim();
						}
						
						if (emailErrorText !=null) {
							emailErrorText.setText("");
						}
						
						if (passwordErrorText !=null) {
							passwordErrorText.setText("");
						}
						
						if (signUpErrorText != null) {
							signUpErrorText.setText("");
						}
						
						// Only a fully valid form builds the user. The Users object and the raw
						// email and password are handed to the detail fragment, which is shown in
						// the main container under its class name as the back-stack tag.
						if (validateInput(emailAddress, password, passwordConfirm)) {
							Users users = new Users();
							users.email = emailAddress;
							users.password = password;
		
							Fragment details = new UserSignUpDetailFragment().initWithUser(users, emailAddress, password);
							MainActivity.showFragment(getActivity(), R.id.main_container, details, UserSignUpDetailFragment.class.getName(), R.string.account);
						}
						break;
					}
									
					default:
						break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Checks run in a fixed order and stop at the first failure, so only one message appears per
	 * attempt: email present, email containing both "@" and ".", password present, confirmation
	 * present, password at least the minimum length, then password equal to confirmation. For
	 * example "a@b" fails at the second check and shows only the invalid-email text. Both
	 * passwords are already trimmed by the caller.
	 */
	private  synchronized boolean validateInput(String email, String password, String passwordConfirm) {
		boolean isValid = false;
		try {
			if (email != null && !email.isEmpty() && !email.equalsIgnoreCase("")) {
				if (email.contains("@") && email.contains(".")) {
					if (password != null && !password.isEmpty() && !password.equalsIgnoreCase("")) {
						if (passwordConfirm != null && !passwordConfirm.isEmpty() && !passwordConfirm.equalsIgnoreCase("")) {
							// The length rule is checked before the match rule, so a short
							// password gets only the length message even if the two entries
							// differ.
							if (password.length() < CreativeRestAPIConstant.minPasswordLength) {
								if (passwordErrorText != null) {
									passwordErrorText.setText(getString(R.string.minimum_password_length) + " " + String.valueOf(CreativeRestAPIConstant.minPasswordLength));
								}
							} else if (!password.equals(passwordConfirm)) {
								if (passwordField != null) {
									passwordField.setError(getString(R.string.password_not_match));
								}
								if (passwordConfirmField != null) {
									passwordConfirmField.setError(getString(R.string.password_not_match));
								}
								if (passwordConfirmErrorText != null) {
									passwordConfirmErrorText.setText(getString(R.string.password_not_match));
								}
							} else {
								isValid = true;
							} 
						} else {
							if (passwordConfirmErrorText != null) {
								passwordConfirmErrorText.setText(getString(R.string.require));
								if (passwordConfirmField != null) {
									passwordConfirmField.setError(getString(R.string.require));
								}
							}
						}
					} else {
						if (passwordErrorText != null) {
							passwordErrorText.setText(getString(R.string.require));
							 if (passwordField != null) {
								 passwordField.setError(getString(R.string.require));
							 }
						}
					}
				} else {
					if (emailErrorText != null) {
						emailErrorText.setText(getString(R.string.invalid_email));
					}
				}
			} else {
				if (emailErrorText != null) {
					emailErrorText.setText(getString(R.string.require));
					if (emailField != null) {
						emailField.setError(getString(R.string.require));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			isValid = true;
		}
		return isValid;
	}

	private void registerReceiver() {
		// A second call while already registered skips registration, so the same receiver is never
		// added to the activity twice.
		if(!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			getActivity().registerReceiver(networkReceiver, intentFilter);
			receiverRegistered = true;
		}
		receiverRegistered = true;
	}

	private void unregisterReceiver() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(networkReceiver);
		}
		receiverRegistered = false;
	}
	
	/**
	 * Visible bar means no active connected network; the bar is hidden with GONE so it takes no
	 * layout space when online.
	 */
	private void updateBottomBar() {
		Log.debug(tag,"updateBottomBar");
		if (!Utils.isNetworkAvailable(getActivity())) {
			if (bottomBar != null) {
				bottomBar.setVisibility(View.VISIBLE);
				bottomBarText.setText(R.string.no_internet_connection);
			}
			Log.debug(tag,"updateBottomBar network not available");
		} else {
			if (bottomBar != null) {
				bottomBar.setVisibility(View.GONE);
			}
			Log.debug(tag,"updateBottomBar networkavailable");
		}
	}
	
	/**
	 * Each call restarts the blink from the beginning. A blink still in progress is ended first;
	 * on ICE_CREAM_SANDWICH and later isStarted also covers a pending start delay. Then a fresh
	 * AnimatorSet is inflated, because the onAnimationEnd listener drops the previous one.
	 */
	private void startBlinkAnimation() {
		if (bottomBarBg != null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (blinkAnimator != null && blinkAnimator.isStarted()) {
					blinkAnimator.end();
				}
			} else {
				if (blinkAnimator != null && blinkAnimator.isRunning()) {
					blinkAnimator.end();
				}
			}
			blinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.bottombar_blink);
			blinkAnimator.setStartDelay((long) 0);
			blinkAnimator.setTarget(bottomBarBg);
			blinkAnimator.addListener(new AnimatorListenerAdapter() {
				 @Override
					public void onAnimationStart(Animator animation) {
		             
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Cleared when the blink finishes or is ended early, so a later call only
						// ends an animation that is still live.
						blinkAnimator = null;
					}
				});
			blinkAnimator.start();
			// An audible cue goes with the visual blink, using the device's default notification
			// sound.
			Utils.playDefaultRingtone(getActivity());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.debug(tag, "onActivityCreated");
		// The listener is set here and again in onResume, because onPause drops this fragment's
		// reference to the manager.
		usersManager = UsersManager.getInstance(getActivity());
		if (usersManager != null) {
			usersManager.setListener(this);
		}
		initViews();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_user_signup_email, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.debug(tag, "onPause");
		// Unregistering here pairs with registerReceiver in onResume, so the receiver only updates
		// views while the fragment is in the foreground.
		unregisterReceiver();
		if (usersManager != null) {
			usersManager = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.debug(tag, "onResume");
		initViews();
		registerReceiver();
		usersManager = UsersManager.getInstance(getActivity());
		if (usersManager != null) {
			usersManager.setListener(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.debug(tag, "onStop");
	}

	/**
	 * The manager callbacks below only write log lines or are empty; this screen never issues a
	 * manager request itself.
	 */
	@Override
	public void onValidateFailed(String message) {
		Log.debug(tag, "OnRetrieveUserFailed");
	}

	@Override
	public void onRegisterFailed(String message) {
		Log.debug(tag, "OnRegistrationFailed");
	}

	@Override
	public void onUpdateFailed(String message) {
		Log.debug(tag, "OnUpdateUserInfoFailed");
	}

	@Override
	public void onUserValidated(Users user) {
		Log.debug(tag, "OnRetrieveUserSuccess");
	}

	@Override
	public void onRegistered(String id, String message) {
		Log.debug(tag, "OnRegistrationSuccess");
	}

	@Override
	public void onUpdated(String id) {
		Log.debug(tag, "OnUpdateUserInfoSuccess");
	}

	@Override
	public void onFacebookValidated() {
		
	}

	@Override
	public void onGoogleValidated() {

	}

	@Override
	public void onFacebookValidateFailed(String message) {
		Log.debug(tag, "errorMsg " + message);
	}

	@Override
	public void onGoogleValidateFailed(String message) {

	}

	@Override
	public void onLoggedOut() {
		Log.debug(tag, "onLogoutSuccessful");
	}

	@Override
	public void onForgotPasswordSent() {

	}

	@Override
	public void onForgotPasswordUpdated() {
	}

	@Override
	public void onForgotPasswordFailed(String error) {
	}

	@Override
	public void onForgotPasswordUpdateFailed(String error) {
	}
}
