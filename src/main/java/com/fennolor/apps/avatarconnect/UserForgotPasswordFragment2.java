/*
 * Second step of password recovery: the user enters the emailed recovery code, a new password and
 * its confirmation for the email passed in through setEmail. Pressing reset validates the form,
 * calls UsersManager.resetPassword and keeps the new password in a field. On success,
 * onForgotPasswordUpdated logs in with the email and that stored password, then posts a handler
 * message with result 0. On failure, onForgotPasswordUpdateFailed posts result 1. The handler
 * turns that result into a dialog that returns to the main screen or goes back to request a new
 * code. The offline bottom bar, its receiver and the blink animation behave as in the first step.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.restapi.CreativeRestAPIConstant;
import com.fennolor.apps.restapi.RESTAPI.Authentication.AuthenticationManager;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;

public class UserForgotPasswordFragment2 extends Fragment implements AuthenticationManager.AuthenticationListener,
		UsersManager.UserManagerListener {

	private final String logTag = "AvatarConnect.UserForgotPasswordFragment2";

	private AuthenticationManager authenticationManager;
	private UsersManager usersManager;

	private EditText recoveryCodeField = null;
	private EditText passwordField = null;
	private EditText confirmPasswordField = null;
	private Button resetButton = null;
	private TextView codeErrorMessage = null;
	private TextView passwordErrorMessage = null;
	private TextView confirmErrorMessage = null;
	private TextView descriptionView = null;
	/**
	 * Holds the most recently created result dialog.
	 */
	private AlertDialog dialog;

	/**
	 * Set through setEmail. While it stays empty, validateForm always fails and the description
	 * text is left unchanged.
	 */
	private String email = "";
	/**
	 * The password from the last reset request, kept so that onForgotPasswordUpdated can log in
	 * with it.
	 */
	private String newPassword = "";

	private View bottomBar = null;
	private ImageView bottomBarBg = null;
	private TextView bottomBarText = null;

	private AnimatorSet blinkAnimator = null;
	private boolean receiverRegistered = false;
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
 * Code 0 shows a password-changed dialog whose Done button returns to the main screen. Code 1
 * shows an invalid-code dialog: its resend button goes back to the email step, and cancel returns
 * to the main screen. Any exception while building or showing the dialog is printed and swallowed.
 */
private void showResultDialog(int code) {
	try {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// 0: password changed, 1: invalid recovery code
		if (code == 0) {
			String title = getResources().getString(R.string.password_changed);
			String message = getResources().getString(R.string.password_changed_desc);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.done_btn),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.returnToMain(getActivity());
							dialog.dismiss();
						}
					});
		} else if (code == 1) {
			String title = getResources().getString(R.string.invalid_code);
			String message = getResources().getString(R.string.password_changed_failed_desc);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.resend_code),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							MainActivity.goBack(getActivity());
						}
					});
			builder.setNegativeButton(getResources().getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.returnToMain(getActivity());
							dialog.dismiss();
						}
					});
		}
		dialog = builder.create();
		dialog.show();
		MainActivity.applyDialogStyle(dialog);
	} catch (Exception e) {
		e.printStackTrace();
	}
}
	/**
	 * Returns this so the call can be chained straight into MainActivity.showFragment. It must run
	 * before initViews for the description to include the address.
	 */
	public Fragment setEmail(String email) {
		this.email = email;
		Log.debug(logTag, "mEmail " + this.email);
		return this;
	}

	/**
	 * Checks the email, code, password and confirmation in that order, and reports only the first
	 * empty one. Then it checks the minimum length, then that the two passwords match. It returns
	 * true only if every check passes. Example: "secret12" against "secret13", with enough length,
	 * sets the mismatch error on both fields and the confirm message, and returns false.
	 */
	private synchronized boolean validateForm(String email, String code,
											  String password, String confirmPassword) {
		boolean check = false;
		try {
			// An empty email fails with no message, since this screen has no email field to mark.
			if (email == null || email.isEmpty() || email.equalsIgnoreCase("")) {
			} else if (code == null || code.isEmpty() || code.equalsIgnoreCase("")) {
				if (this.codeErrorMessage != null) {
					this.codeErrorMessage.setText(getString(R.string.require));
					if (this.recoveryCodeField != null)
						this.recoveryCodeField.setError(getString(R.string.require));
				}
			} else if (password == null || password.isEmpty()
					|| password.equalsIgnoreCase("")) {
				if (this.passwordErrorMessage != null) {
					this.passwordErrorMessage.setText(getString(R.string.require));
					if (this.passwordField != null)
						this.passwordField.setError(getString(R.string.require));
				}
			} else if (confirmPassword == null || confirmPassword.isEmpty()
					|| confirmPassword.equalsIgnoreCase("")) {
				if (this.confirmErrorMessage != null) {
					this.confirmErrorMessage.setText(getString(R.string.require));
					if (this.confirmPasswordField != null)
						this.confirmPasswordField.setError(getString(R.string.require));
				}
			} else {
				// A short password only sets the message text; it puts no error on the field
				// itself.
				if (password.length() < CreativeRestAPIConstant.minPasswordLength) {
					if (this.passwordErrorMessage != null) {
						this.passwordErrorMessage.setText(getString(R.string.minimum_password_length)
								+ " "
								+ String.valueOf(CreativeRestAPIConstant.minPasswordLength));
					}
				} else if (!password.equals(confirmPassword)) {
					if (this.passwordField != null)
						this.passwordField.setError(getString(R.string.password_not_match));
					if (this.confirmPasswordField != null)
						this.confirmPasswordField.setError(getString(R.string.password_not_match));
					if (this.confirmErrorMessage != null) {
						this.confirmErrorMessage.setText(getString(R.string.password_not_match));
					}
				} else {
					check = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			check = true;
		}
		return check;
	}

	/**
	 * Same lookup and bar setup as the first step, plus the description, which is filled by
	 * formatting the recovery text with the stored email.
	 */
	private void initViews() {
		recoveryCodeField = (EditText) getView().findViewById(
				R.id.et_recovery_code);
		passwordField = (EditText) getView().findViewById(
				R.id.et_recovery_password);
		confirmPasswordField = (EditText) getView().findViewById(
				R.id.et_recovery_password_confirm);
		resetButton = (Button) getView().findViewById(R.id.btn_reset);
		codeErrorMessage = (TextView) getView().findViewById(
				R.id.tv_error_msg_recovery_code);
		passwordErrorMessage = (TextView) getView().findViewById(
				R.id.tv_error_msg_recovery_password);
		confirmErrorMessage = (TextView) getView().findViewById(
				R.id.tv_error_msg_recovery_password_confirm);
		descriptionView = (TextView) getView().findViewById(
				R.id.tv_recovery_desc);
		resetButton.setOnClickListener(clickListener);
		if (descriptionView != null && this.email != null
				&& !this.email.equalsIgnoreCase("")) {
			String message = getResources().getString(
					R.string.forgot_password_recovery, this.email);
			descriptionView.setText(message);
		}
		bottomBar = (View) getView().findViewById(R.id.bottombar1);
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

	private void startBlinkAnimation() {
		if (bottomBarBg != null) {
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
				R.layout.fragment_user_forgot_password2, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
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
		// Unregisters while paused; onResume registers the receiver again.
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
	public void onUserValidated(Users user) {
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

	/**
	 * Logs in with the stored email and password, then shows the success dialog after one second.
	 * removeMessages(0) drops any queued result message first, so an earlier pending result dialog
	 * does not appear alongside this one.
	 */
	@Override
	public void onForgotPasswordUpdated() {
		Log.debug(logTag, "onResetPasswordSuccess");
		if (authenticationManager != null) {
			authenticationManager.login(this.email, this.newPassword);
		}
		if (handler != null) {
			handler.removeMessages(0);
			handler.sendMessageDelayed(
					handler.obtainMessage(0, 0, 0), 1000);
		}
	}

	@Override
	public void onForgotPasswordFailed(String error) {
	}

	/**
	 * Shows the invalid-code dialog after half a second. No earlier messages are removed here.
	 */
	@Override
	public void onForgotPasswordUpdateFailed(String error) {
		if (handler != null) {
			handler.sendMessageDelayed(handler.obtainMessage(0,
					1, 0), 500);
		}
	}

	@Override
	public void onFacebookValidateFailed(String error) {
	}

	@Override
	public void onGoogleValidateFailed(String error) {
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (!Utils.isNetworkAvailable(getActivity())) {
					startBlinkAnimation();
				} else {
					// These locals shadow the newPassword field; the field only takes the value
					// once a reset request has been sent.
					String recoveryCode = "";
					String newPassword = "";
					String confirmPassword = "";
					switch (v.getId()) {
						case R.id.btn_reset:
							recoveryCode = UserForgotPasswordFragment2.this.recoveryCodeField
									.getText().toString().trim();
							newPassword = passwordField.getText().toString().trim();
							confirmPassword = confirmPasswordField.getText()
									.toString().trim();
							// Uses the email given through setEmail, since this screen has no
							// email input.
							if (validateForm(UserForgotPasswordFragment2.this.email, recoveryCode,
									newPassword, confirmPassword) == true) {
								if (usersManager != null) {
									usersManager.resetPassword(
											UserForgotPasswordFragment2.this.email, newPassword, recoveryCode);
									// Stored after the request call, and only when usersManager
									// exists, so onForgotPasswordUpdated logs in with the password
									// that was actually sent.
									UserForgotPasswordFragment2.this.newPassword = newPassword;
									Log.debug(logTag, " btn_reset mEmail "
											+ UserForgotPasswordFragment2.this.email);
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

	/**
	 * Created without a Looper argument, so it uses the Looper of the thread that builds the
	 * fragment, and result dialogs are shown on that thread. The lint suppression covers this
	 * anonymous inner handler keeping a reference to the fragment.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case 0: {
						// arg1 carries the result code posted by the callbacks: 0 after a
						// successful reset and 1 after a failed one.
						int code = msg.arg1;
						showResultDialog(code);
					}
					break;
					default:
						break;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		};
	};
}
