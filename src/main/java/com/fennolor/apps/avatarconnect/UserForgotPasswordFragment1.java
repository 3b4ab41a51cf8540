/*
 * First step of password recovery: the user types an email, the fragment checks it, asks
 * UsersManager to send a recovery request, and then opens UserForgotPasswordFragment2 with that
 * email. A bottom bar shows a no-internet notice while the device is offline. A broadcast receiver
 * keeps that bar current; it is registered in onResume and unregistered in onPause. Tapping
 * continue while offline makes the bar blink and plays the default ringtone instead of sending
 * anything. The fragment sets itself as listener on both manager singletons, but every callback
 * body is empty, so the screen moves on without waiting for the server's answer.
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Authentication.AuthenticationManager;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;

public class UserForgotPasswordFragment1 extends Fragment implements AuthenticationManager.AuthenticationListener,
		UsersManager.UserManagerListener {

	private final String logTag = "AvatarConnect.UserForgotPasswordFragment1";

	private AuthenticationManager authenticationManager;
	private UsersManager usersManager;

	private EditText emailField = null;
	private TextView errorMessage = null;
	private Button continueButton = null;
	private View bottomBar = null;
	private ImageView bottomBarBg = null;
	private TextView bottomBarText = null;

	private AnimatorSet blinkAnimator = null;
	/**
	 * Tracks whether networkReceiver is registered, so that unregisterNetworkReceiver only calls
	 * unregisterReceiver after a matching registerReceiver. Android throws
	 * IllegalArgumentException when asked to unregister a receiver it does not know.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Refreshes the bottom bar on Wi-Fi state and connectivity broadcasts; any other action is
	 * ignored.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				Log.debug(logTag,
						"[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");
				updateBottomBar();
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.debug(logTag,
						"[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");
				updateBottomBar();
			}
		}

	};

	/**
	 * Needs the inflated view, so it only works after onCreateView has returned. It runs from
	 * onActivityCreated and again from every onResume, which binds the lookups and click listeners
	 * afresh each time.
	 */
	private void initViews() {
		emailField = (EditText) getView().findViewById(
				R.id.et_forgot_password_email);
		errorMessage = (TextView) getView().findViewById(
				R.id.tv_error_msg_forgot_password);
		continueButton = (Button) getView().findViewById(R.id.btn_continue);
		continueButton.setOnClickListener(clickListener);
		bottomBar = (View) getView().findViewById(R.id.bottombar1);
		// The bar may be absent from the layout. When present, tapping it opens the system Wi-Fi
		// settings; if no activity can handle that intent, the exception is printed and nothing
		// else happens.
		if (bottomBar != null) {
			bottomBar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(
								android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		bottomBarBg = (ImageView) getView().findViewById(R.id.bottombar1_bg);
		bottomBarText = (TextView) getView()
				.findViewById(R.id.bottombar1_text);
		updateBottomBar();
	}

	/**
	 * Returns false for empty input, setting the "required" text and the field error. It also
	 * returns false for text lacking '@' or '.', setting the invalid-email text. Example: "a@b"
	 * fails because it has no dot, while "a.b@c" passes, because only the presence of the two
	 * characters is checked.
	 */
	private synchronized boolean validateEmail(String email) {
		boolean result = true;
		try {
			if (email == null || email.isEmpty() || email.equalsIgnoreCase("")) {
				if (errorMessage != null) {
					errorMessage.setText(getString(R.string.require));
					if (emailField != null)
						emailField.setError(getString(R.string.require));
				}
				result = false;
			} else {
				if (!email.contains("@") || !email.contains(".")) {
					if (errorMessage != null) {
						errorMessage.setText(getString(R.string.invalid_email));
					}
					result = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Listens for both Wi-Fi state and connectivity changes with one receiver, so either kind of
	 * event refreshes the bar.
	 */
	private void registerNetworkReceiver() {
		if (receiverRegistered == false) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			getActivity().registerReceiver(networkReceiver, intentFilter);
			receiverRegistered = true;
		}
		receiverRegistered = true;
	}

	private void unregisterNetworkReceiver() {
		if (receiverRegistered == true) {
			getActivity().unregisterReceiver(networkReceiver);
		}
		receiverRegistered = false;
	}

	/**
	 * When offline, shows the bar with the no-internet text; when online, hides it with GONE so it
	 * takes no layout space.
	 */
	private void updateBottomBar() {
		Log.debug(logTag, "updateBottomBar");
		if (!Utils.isNetworkAvailable(getActivity())) {
			if (bottomBar != null) {
				bottomBar.setVisibility(View.VISIBLE);
				bottomBarText.setText(R.string.no_internet_connection);
			}
			Log.debug(logTag, "updateBottomBar network not available");
		} else {
			if (bottomBar != null) {
				bottomBar.setVisibility(View.GONE);
			}
			Log.debug(logTag, "updateBottomBar networkavailable");
		}

	}

	/**
	 * Does nothing if the layout has no bar background to animate.
	 */
	private void startBlinkAnimation() {
		if (bottomBarBg != null) {
			// Ends any earlier blink before inflating a new set, so two sets never drive the same
			// view at once. On ICE_CREAM_SANDWICH and later, isStarted also covers a set still
			// waiting out its start delay.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (blinkAnimator != null && blinkAnimator.isStarted()) {
					blinkAnimator.end();
				}
			} else {
				if (blinkAnimator != null && blinkAnimator.isRunning()) {
					blinkAnimator.end();
				}
			}
			blinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(
					getContext(), R.animator.bottombar_blink);
			blinkAnimator.setStartDelay(0);
			blinkAnimator.setTarget(bottomBarBg);
			blinkAnimator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Clears the field once the set finishes, so the next call sees no running
					// animator.
					blinkAnimator = null;
				}

			});
			blinkAnimator.start();

			Utils.playDefaultRingtone(getActivity());

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_user_forgot_password1, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		// The same listener setup runs again in onResume, so this fragment is set as listener each
		// time it returns to the foreground.
		authenticationManager = AuthenticationManager.getInstance(getActivity());
		if (authenticationManager != null) {
			authenticationManager.setListener(this);
		}
		usersManager = UsersManager.getInstance(getActivity());
		if (usersManager != null) {
			usersManager.setListener(this);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.debug(logTag, "onPause");
		// Pairs with registerNetworkReceiver in onResume, so the receiver is only registered while
		// the fragment is resumed.
		unregisterNetworkReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		initViews();
		registerNetworkReceiver();
		authenticationManager = AuthenticationManager.getInstance(getActivity());
		if (authenticationManager != null) {
			authenticationManager.setListener(this);
		}
		usersManager = UsersManager.getInstance(getActivity());
		if (usersManager != null) {
			usersManager.setListener(this);
		}
		Utils.hideKeyboard(getActivity(), getView());
		updateBottomBar();
	}

	@Override
	public void onLoginSucceeded() {
	}

	@Override
	public void onLoginFailed(int errCode, String errMessage) {
	}

	@Override
	public void onGoogleValidated() {
	}

	@Override
	public void onFacebookValidated() {
	}

	@Override
	public void onRegistered(String username, String result) {
	}

	@Override
	public void onValidateFailed(String error) {
	}

	@Override
	public void onRegisterFailed(String error) {
	}

	@Override
	public void onLoggedOut() {
	}

	@Override
	public void onUserValidated(Users users) {
	}

	@Override
	public void onUpdated(String result) {
	}

	@Override
	public void onUpdateFailed(String error) {
	}

	@Override
	public void onPasswordUpdated(String result) {
	}

	@Override
	public void onPasswordUpdateFailed(int result, String message) {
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

	@Override
	public void onFacebookValidateFailed(String error) {
	}

	@Override
	public void onGoogleValidateFailed(String error) {
	}

	/**
	 * Offline taps only blink the bar. Online, the continue button clears old errors, trims the
	 * email, validates it, requests the recovery message and opens the second step.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (!Utils.isNetworkAvailable(getActivity())) {
					startBlinkAnimation();
				} else {
					switch (v.getId()) {
						case R.id.btn_continue:
							if (errorMessage != null) {
								errorMessage.setText("");
							}
							if (emailField != null) {
								emailField.setError(null);
								// Trimming keeps surrounding spaces out of both the check and the
								// request.
								String email = emailField.getText().toString().trim();
								if (validateEmail(email)) {
									if (usersManager != null) {
										usersManager.forgotPassword(email);
									}
									// Runs whenever validation passes, even when usersManager is
									// null. It does not wait for onForgotPasswordSent or
									// onForgotPasswordFailed. setEmail hands the address to the
									// next step before its views are built.
									MainActivity.showFragment(getActivity(), R.id.main_container, new UserForgotPasswordFragment2().setEmail(email), UserForgotPasswordFragment2.class.getName(), R.string.forgot_password);
								}
							}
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

}
