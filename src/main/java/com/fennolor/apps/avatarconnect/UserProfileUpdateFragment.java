/*
 * A screen where the user edits one part of their profile, chosen by the mode set through setMode
 * before the fragment is created: 0 changes the password, 1 the first and last name, 2 the country
 * from a one-column list, and 3 shows a fourth section that the update button does not handle. The
 * update button validates the visible form and then calls AuthenticationManager or UsersManager,
 * whose listener callbacks report the result back here as dialogs or error text. A network
 * receiver, registered in onResume and removed in onPause, shows or hides a bottom bar, and any
 * action taken while offline makes that bar blink instead of sending a request. Tapping a country
 * sends the change at once and returns to the previous screen.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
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
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.StateFulRecyclerView;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvGridLayoutManager;
import com.fennolor.apps.restapi.CreativeRestAPIConstant;
import com.fennolor.apps.restapi.RESTAPI.Authentication.AuthenticationManager;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;

import java.util.ArrayList;
import java.util.Collections;

public class UserProfileUpdateFragment extends Fragment
							   implements 
							   AuthenticationManager.AuthenticationListener,
							   UsersManager.UserManagerListener
{
	private final String logTag = "AvatarConnect.UserProfileUpdateFragment";
	
	/**
	 * Both managers are fetched again in onActivityCreated and onResume, and each time this
	 * fragment is set as their listener so the callbacks below reach it.
	 */
	private AuthenticationManager authManager;
	private UsersManager usersManager;
	/**
	 * Comes from usersManager.getCurrentUser(), with a fallback to stored preferences in
	 * onActivityCreated, and is replaced in onUserValidated; refreshUI reads it.
	 */
	private Users user = null;
	private final int defaultValueA = 0;
	private final int defaultValueB = 0;
	
	private EditText oldPasswordField = null;
	private EditText newPasswordField = null;
	private EditText confirmPasswordField = null;
	private Button updateProfileButton = null;
	
	// Controls, text boxes, etc
	private EditText firstNameField = null;
	private EditText lastNameField = null;
	private StateFulRecyclerView selectionGrid = null;
	private RecyclerViewAdapter adapter = null;
	private TvGridLayoutManager gridLayoutManager;
	
	/**
	 * Three lists built in initCountryLists: countryCodes and countryIds come from Utils in
	 * matching index order, and countryNames holds the same entries as countryIds but sorted,
	 * which is the order of the grid rows.
	 */
	private ArrayList countryIds = null;
	private ArrayList countryNames = null;
	private ArrayList<String> countryCodes = null;
	
	/**
	 * Index into countryNames of the highlighted row; it is -1 when neither the user's country
	 * code nor the SIM code is found, and then no row matches.
	 */
	private int selectedPosition = 0;
	private String selectedCountryCode = "";
	
	/**
	 * Holds whichever dialog was shown last; each new dialog overwrites it.
	 */
	private AlertDialog dialog;
	
	// Error messages
	private TextView oldPasswordError = null;
	private TextView newPasswordError = null;
	private TextView confirmPasswordError = null;
	private TextView updatePasswordError = null;
	
	private TextView firstNameError = null;
	private TextView lastNameError = null;

	// Sections; only the one for the current mode is shown
	private View passwordView = null;
	private View nameView = null;
	private View countryView = null;
	private View dobView = null;
	
	/**
	 * Chooses both the visible section in bindViews and the button action in clickListener; it is
	 * kept across recreation through onSaveInstanceState.
	 */
	private int mode = 0;
	
	// Notify bottom bar
	private View bottomBar = null;
	private ImageView bottomBarBackground = null;
	private TextView bottomBarText = null;
	/**
	 * The running blink; its end listener sets this back to null.
	 */
	private AnimatorSet blinkAnimator = null;
	
	/**
	 * Guards registration so that the receiver is unregistered only while registered, since
	 * unregistering an unknown receiver throws IllegalArgumentException.
	 */
	private boolean receiverRegistered = false;
	
	/**
	 * Wi-Fi state and connectivity broadcasts are handled the same way: both re-check the network
	 * and show or hide the bottom bar.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
		       Log.debug(logTag, "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");
		       updateBottomBar();
		    } else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
		    	 Log.debug(logTag, "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");
		    	 updateBottomBar();
		    }
		}
	};
	
	/**
	 * A public no-argument constructor is needed because the framework recreates fragments by
	 * reflection; the mode is therefore passed through setMode and restored from the saved Bundle.
	 */
	public UserProfileUpdateFragment(){
		super();
	}
	
	/**
	 * Only the update button id is handled; any exception inside is printed and the click is
	 * ignored.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				switch(v.getId()) {
				case R.id.btn_update_profile:
					// When offline, nothing is cleared or validated; the bar blinks and a ringtone
					// plays.
					if (!Utils.isNetworkAvailable(getActivity())){
						startBlinkAnimation();
						break;
					}
					switch(mode) {
						case 0:
							// Errors from the last attempt are cleared first, so that only
							// messages from this validation remain visible.
							if(oldPasswordField != null)
								oldPasswordField.setError(null);
							if(newPasswordField!= null)
								newPasswordField.setError(null);
							if(confirmPasswordField!= null)
								confirmPasswordField.setError(null);
							
							if(oldPasswordError != null)
								oldPasswordError.setText("");
							if(newPasswordError != null)
								newPasswordError.setText("");
							if(confirmPasswordError != null)
								confirmPasswordError.setText("");
							if(updatePasswordError != null)
								updatePasswordError.setText("");
							
							// Trimming means a field holding only spaces counts as empty, and the
							// password is sent without surrounding whitespace.
							String oldPassword = oldPasswordField.getText().toString().trim();
							String newPassword = newPasswordField.getText().toString().trim();
							String confirmPassword = confirmPasswordField.getText().toString().trim();
							
							if(validatePasswordForm(oldPassword, newPassword, confirmPassword)) {
								if(authManager != null) {
									// The result arrives through onPasswordUpdated or
									// onPasswordUpdateFailed.
									authManager.updatePassword(oldPassword, newPassword);
								}
							}
							break;
						case 1:
							
							if(firstNameField != null)
								firstNameField.setError(null);
							if(lastNameField != null)
								lastNameField.setError(null);
							
							if(firstNameError != null)
								firstNameError.setText("");
							if(lastNameError != null)
								lastNameError.setText("");
							
							String firstName = firstNameField.getText().toString().trim();
							String lastName = lastNameField.getText().toString().trim();
							
							if (validateName(firstName, lastName)) {
								if(usersManager != null) {
									// Only firstName and lastName are set on the request object;
									// the answer comes back through onUpdated or onUpdateFailed.
									Users updateUser = new Users();
									updateUser.firstName = firstName;
									updateUser.lastName = lastName;
									usersManager.updateProfile(updateUser);
								}
							}
							break;
						// The button is hidden in modes 2 and 3; a country is saved from
						// CountryItem.onClick instead.
						case 2:
							
							break;
						case 3:
							
							break;
					}
					break;
			}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Returns false for the first missing field only, so with both fields empty just the
	 * first-name error is shown; the field's own error marker is set only when its error TextView
	 * exists.
	 */
	private boolean validateName(String firstName, String lastName) {
		boolean isValid = true;
		try {
			if(firstName == null || firstName.isEmpty() || firstName.equalsIgnoreCase("")) {
				if(firstNameError != null) {
					firstNameError.setText(getString(R.string.require));
					if(firstNameField != null)
						firstNameField.setError(getString(R.string.require));
				}
				isValid = false;
			}
			else if(lastName == null || lastName.isEmpty() || lastName.equalsIgnoreCase("")) {
				if(lastNameError != null) {
					lastNameError.setText(getString(R.string.require));
					if(lastNameField != null)
						lastNameField.setError(getString(R.string.require));
				}
				isValid = false;
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
			isValid = false;
		}
		return isValid;
		
	}
	
	/**
	 * The nested checks stop at the first failure, in this order: old empty, new empty, confirm
	 * empty, new too short, confirm too short, mismatch. It returns true only when all of them
	 * pass; for example, new "secret1" and confirm "secret2", both long enough, mark both fields
	 * and the confirm message with the mismatch error.
	 */
	private boolean validatePasswordForm(String oldPassword, String newPassword, String confirmPassword) {
		boolean isValid = false;
		try {
			if(oldPassword != null && !oldPassword.isEmpty() && !oldPassword.equalsIgnoreCase("")) {
				if(newPassword != null && !newPassword.isEmpty() && !newPassword.equalsIgnoreCase("")) {
					if(confirmPassword != null && !confirmPassword.isEmpty() && !confirmPassword.equalsIgnoreCase("")) {
						// The minimum length is CreativeRestAPIConstant.minPasswordLength
						// characters, and the same constant is appended to the message.
						if(newPassword.length() < CreativeRestAPIConstant.minPasswordLength) {
							if(newPasswordError != null)
								newPasswordError.setText(getString(R.string.minimum_password_length) 
										+ " " + String.valueOf(CreativeRestAPIConstant.minPasswordLength));
						}
						else {
							// Confirm is only length-checked once the new password has passed its
							// own length check.
							if(confirmPassword.length() < CreativeRestAPIConstant.minPasswordLength) {
								if(confirmPasswordError != null)
									confirmPasswordError.setText(getString(R.string.minimum_password_length) 
											+ " " + String.valueOf(CreativeRestAPIConstant.minPasswordLength));
							}
							else
							if(!newPassword.equals(confirmPassword)) {
								if(newPasswordField != null)
									newPasswordField.setError(getString(R.string.password_not_match));
								if(confirmPasswordField != null)
									confirmPasswordField.setError(getString(R.string.password_not_match));
								if(confirmPasswordError != null)
									confirmPasswordError.setText(getString(R.string.password_not_match));
							}
							else {
								isValid = true;
							}
						}
						
					}
					else {
						if(confirmPasswordError != null) {
							confirmPasswordError.setText(getString(R.string.require));
							if(confirmPasswordField != null)
								confirmPasswordField.setError(getString(R.string.require));
						}
					}
				}
				else {
					if(newPasswordError != null) {
						newPasswordError.setText(getString(R.string.require));
						if(newPasswordField != null)
							newPasswordField.setError(getString(R.string.require));
					}
				}
			}
			else {
				if(oldPasswordError != null) {
					oldPasswordError.setText(getString(R.string.require));
					if(oldPasswordField != null)
						oldPasswordField.setError(getString(R.string.require));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Runs from onActivityCreated and again on every onResume, so getView() must already exist;
	 * each run re-applies the section visibility for the current mode and re-checks the bottom
	 * bar.
	 */
	private void bindViews() {
		selectionGrid = (StateFulRecyclerView)getView().findViewById(R.id.selectiongrid); 
		
		passwordView = getView().findViewById(R.id.view_password_change);
		nameView = getView().findViewById(R.id.view_name_change);
		countryView = getView().findViewById(R.id.view_country_change);
		dobView = getView().findViewById(R.id.view_dob_change);
		
		oldPasswordField = (EditText) getView().findViewById(R.id.et_old_password);
		newPasswordField = (EditText) getView().findViewById(R.id.et_new_password);
		confirmPasswordField = (EditText) getView().findViewById(R.id.et_new_password_confirm);
		updateProfileButton = (Button) getView().findViewById(R.id.btn_update_profile);
		
		oldPasswordError = (TextView) getView().findViewById(R.id.tv_error_msg_old_password);
		newPasswordError = (TextView) getView().findViewById(R.id.tv_error_msg_password);
		confirmPasswordError = (TextView) getView().findViewById(R.id.tv_error_msg_password_confirm);
		updatePasswordError = (TextView)getView().findViewById(R.id.tv_error_update_password);
		
		firstNameField = (EditText) getView().findViewById(R.id.et_first_name);
		lastNameField = (EditText) getView().findViewById(R.id.et_last_name);
		
		firstNameError = (TextView) getView().findViewById(R.id.tv_error_msg_first_name);
		lastNameError = (TextView) getView().findViewById(R.id.tv_error_msg_last_name);
		
		
		updateProfileButton.setOnClickListener(clickListener);
		
		// hide all sections first
		if (updateProfileButton != null) updateProfileButton.setVisibility(View.GONE);
		if (passwordView != null) passwordView.setVisibility(View.GONE);
		if (nameView != null) nameView.setVisibility(View.GONE);
		if (countryView != null) countryView.setVisibility(View.GONE);
		if (dobView != null) dobView.setVisibility(View.GONE);
		
		switch(mode) {
			case 0:
				if (passwordView != null) passwordView.setVisibility(View.VISIBLE);
				if (updateProfileButton != null) updateProfileButton.setVisibility(View.VISIBLE);
				break;
			case 1:
				if (nameView != null) nameView.setVisibility(View.VISIBLE);
				if (updateProfileButton != null) updateProfileButton.setVisibility(View.VISIBLE);
				break;
			case 2:
				if (countryView != null) countryView.setVisibility(View.VISIBLE);
				break;
			case 3:
				if (dobView != null) dobView.setVisibility(View.VISIBLE);
				break;
		}
		
		bottomBar = getView().findViewById(R.id.bottombar1);
		if (bottomBar != null) {
			// Tapping the offline bar opens the system Wi-Fi settings; ActivityNotFoundException
			// is caught for devices without that screen.
			bottomBar.setOnClickListener(new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View view) {
	            	 try{
	                        Intent intent = new Intent( Settings.ACTION_WIFI_SETTINGS );
	                             startActivity( intent );
	                    }
	                    catch( ActivityNotFoundException e ){
	                    	e.printStackTrace();
	                    }
	            }
	        });
		}
		bottomBarBackground = (ImageView)getView().findViewById(R.id.bottombar1_bg);
		bottomBarText = (TextView)getView().findViewById(R.id.bottombar1_text);
		
		updateBottomBar();
	}
	
	/**
	 * An errorCode of 0 gives a success dialog whose OK button leaves the screen through
	 * MainActivity.goBack; any other value gives a failure dialog whose OK only dismisses, so the
	 * user can try again.
	 */
	private void showResultDialog(int errorCode) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (errorCode == 0) {
				builder.setTitle(getResources().getString(R.string.name_updated_succes));
				builder.setMessage("");
				builder.setCancelable(true);
				builder.setPositiveButton(getResources().getString(android.R.string.ok), 
					new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.goBack(UserProfileUpdateFragment.this.getActivity());
							dialog.dismiss();
						}
					}
				);
			}
			else {
				builder.setTitle(getResources().getString(R.string.name_updated_failed));
				builder.setMessage("");
				builder.setCancelable(true);
				builder.setPositiveButton(getResources().getString(android.R.string.ok), 
					new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
				);
			}
			dialog = builder.create();			
			
			dialog.show();
			MainActivity.applyDialogStyle(dialog);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag prevents a second registration of the same receiver; pairs with
	 * unregisterNetworkReceiver in onPause.
	 */
	private void registerNetworkReceiver() {
		if(!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			getActivity().registerReceiver(networkReceiver, filter);
			receiverRegistered = true;
		}
		
		receiverRegistered = true;
	}
	
	private void unregisterNetworkReceiver() {
		if(receiverRegistered)
			getActivity().unregisterReceiver(networkReceiver);
		receiverRegistered = false;
	}
	
	/**
	 * Shows the bar with the no-internet text when Utils reports no network and hides it
	 * otherwise; it runs from bindViews and from each network broadcast.
	 */
	private void updateBottomBar()
	{
		Log.debug(logTag, "updateBottomBar");
		if (!Utils.isNetworkAvailable(getActivity())){
			if (bottomBar != null) {
				bottomBar.setVisibility(View.VISIBLE);
				bottomBarText.setText(R.string.no_internet_connection);
			}
			Log.debug(logTag, "updateBottomBar network not available");
		}
		else {
			if (bottomBar != null) {
				bottomBar.setVisibility(View.GONE);
			}
			Log.debug(logTag, "updateBottomBar networkavailable");
		}
	}
	
	/**
	 * Needs bottomBarBackground to be bound; otherwise nothing happens, not even the ringtone.
	 */
	private void startBlinkAnimation() {
		if (bottomBarBackground != null) {
			// isStarted() exists from API 14 and also covers the start delay, while older devices
			// fall back to isRunning(); either way a blink in progress is ended so the new one
			// restarts from the beginning.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (blinkAnimator != null && blinkAnimator.isStarted()) {
					blinkAnimator.end();
				}
			}
			else if (blinkAnimator != null && blinkAnimator.isRunning()) {
				blinkAnimator.end();
			}
				
			// A fresh AnimatorSet is loaded for each blink, and ending the old one above clears
			// the field through its listener before this assignment replaces it.
			blinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.bottombar_blink);
			blinkAnimator.setStartDelay(0);
			blinkAnimator.setTarget(bottomBarBackground);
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
	 * If Utils throws, the exception is printed and the lists keep whatever was assigned before
	 * the failure.
	 */
	private void initCountryLists() {
		try {
			countryIds = new ArrayList<String>();
			countryCodes = new ArrayList<String>();
			countryNames = new ArrayList<String>();
			
			countryCodes = new ArrayList<String>(Utils.getCountryList(1));
			countryIds = new ArrayList<String>(Utils.getCountryList(0));
			countryNames = new ArrayList<String>(Utils.getCountryList(0));
			
			// Natural String order, so rows appear sorted by name and no longer line up with
			// countryCodes by index.
			Collections.sort(countryNames);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initRecyclerView() {
		try {
			// A span count of 1 with every item spanning 1 gives a single-column list.
			gridLayoutManager = new TvGridLayoutManager(getContext(), 1);
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return 1;
				}
			});
				
			if (selectionGrid != null) {
				selectionGrid.setHasFixedSize(true);
				selectionGrid.setLayoutManager(gridLayoutManager);
				// The adapter reads the fragment's lists directly, so its count is 0 until
				// initCountryLists has built them.
				adapter = new RecyclerViewAdapter(getActivity());
				selectionGrid.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the name fields and highlights the user's country, then scrolls it into view 30dp from
	 * the top. On the first call from onActivityCreated the country lists are not built yet, so
	 * only the names are filled; the calls from onResume and onUserValidated place the selection.
	 */
	private void refreshUI() {
		Log.debug(logTag, "refreshUI");
		try {
			if(user != null) {
				if(firstNameField != null)
					firstNameField.setText(user.firstName.toString());
				if(lastNameField != null)
					lastNameField.setText(user.lastName.toString());
				if(countryCodes != null && countryNames != null && countryIds != null) {
					// Example: with countryCodes [X, Y], countryIds [B, A] and countryNames [A,
					// B], code Y gives index 1, countryIds[1] is A, and A sits at row 0 of the
					// grid.
					int index = countryCodes.indexOf(user.country);
					// Code to grid row takes two steps. The code's index in countryCodes gives the
					// name at the same index in the unsorted countryIds, and that name's index in
					// the sorted countryNames is the row shown. If the code is not listed, the
					// SIM country is mapped the same way.
					int index2 = index == -1 ? -1 : countryNames.indexOf(countryIds.get(index));
					Log.debug(logTag, "index " + index + " index2 " + index2);
					if (index2 == -1) {
						String countryCode = Utils.getCountryCodeFromSim(getActivity());
						int simIndex = countryCodes.indexOf(countryCode);
						index2 = simIndex == -1 ? -1 : countryNames.indexOf(countryIds.get(simIndex));
					}
					
					selectedPosition = index2;
					if(adapter != null) {
						// The whole list is rebound so the old highlight clears and the new one is
						// drawn.
						adapter.notifyDataSetChanged();
						if (gridLayoutManager != null) {
							gridLayoutManager.scrollToPositionWithOffset(selectedPosition, (int)Utils.dipToPixels(30.0f));
						}
					}
				}
			}
				
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns this so it can be chained after construction; it must run before onActivityCreated,
	 * because bindViews reads the mode there.
	 */
	public Fragment setMode(int newMode) {
		mode = newMode;
		return this;
	}
	
	/**
	 * Its OK button leaves the screen through MainActivity.goBack.
	 */
	private void showPasswordChangedDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setTitle(getResources().getString(R.string.password_updated));
			builder.setMessage("");
			builder.setCancelable(true);
	        builder.setPositiveButton(getResources().getString(android.R.string.ok), 
	                new DialogInterface.OnClickListener() {
	                    @Override 
	                    public void onClick(DialogInterface dialog, int which) {
	                    	MainActivity.goBack(UserProfileUpdateFragment.this.getActivity());
	                        dialog.dismiss();
	                    }
	                }
	        );
	        dialog = builder.create();			
	        
	        dialog.show();
	        MainActivity.applyDialogStyle(dialog);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The listener interfaces require these methods; this screen acts only on password and profile
	 * update results and on user validation, so most bodies are empty.
	 */
	@Override
	public void onLoginSucceeded() {
		
		
	}

	@Override
	public void onLoginFailed(int errorCode, String message) {
		
		
	}

	@Override
	public void onValidateFailed(String message) {
		
		
	}

	@Override
	public void onForgotPasswordUpdated() {
		
		
	}

	@Override
	public void onRegistered(String message, String detail) {
		
		
	}

	@Override
	public void onRegisterFailed(String message) {
		
		
	}

	@Override
	public void onForgotPasswordFailed(String message) {
		
				
	}

	@Override
	public void onForgotPasswordSent() {
		
		
	}

	/**
	 * Only mode 1 shows a success dialog; a country change shows none because CountryItem has
	 * already gone back.
	 */
	@Override
	public void onUpdated(String message) {
		
		Log.debug(logTag, "OnUpdateUserInfoSuccess msg " + message);
		if(mode == 1) { // update first name and last name
			showResultDialog(0);
		}
		else if (mode == 2) {
			
		}
	}

	/**
	 * Shows the failure dialog whatever the mode, including a failed country change.
	 */
	@Override
	public void onUpdateFailed(String message) {
		
		showResultDialog(1);
	}

	@Override
	public void onLoggedOut() {
		
		
	}

	@Override
	public void onPasswordUpdated(String message) {
		
		Log.debug(logTag, "onPasswordChangeSuccess message " + message);
		showPasswordChangedDialog();
	}

	/**
	 * The message stays visible until the next update click clears it.
	 */
	@Override
	public void onPasswordUpdateFailed(int errorCode, String errorMsg) {
		
		Log.debug(logTag, "onPasswordChangeFailed errorCode " + errorCode + " errorMsg " + errorMsg);
		if(updatePasswordError != null)
			updatePasswordError.setText(errorMsg);
	}

	@Override
	public void onForgotPasswordUpdateFailed(String message) {
		
		
	}

	/**
	 * The new user object replaces the stored one and the fields and country highlight are redrawn
	 * from it.
	 */
	@Override
	public void onUserValidated(Users user) {
		
		this.user = user;
		refreshUI();
	}
	
	@Override
	public void onFacebookValidated() {
		
	}

	@Override
	public void onFacebookValidateFailed(String errorMsg) {
		
		Log.debug(logTag, "errorMsg " + errorMsg);
		
	}

	@Override
	public void onGoogleValidated() {
		
	}
	
	@Override
    public void onGoogleValidateFailed(String errorMsg) {
		
	}
	
	/**
	 * The mode is restored before bindViews, since bindViews picks the visible section from it;
	 * the country lists and grid are built last.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null)
			mode = savedInstanceState.getInt("mode", mode);

		bindViews();
		
		authManager = AuthenticationManager.getInstance(getActivity());
		if (authManager != null) authManager.setListener(this);
		
		usersManager = UsersManager.getInstance(getActivity());
		if (usersManager != null) {
			usersManager.setListener(this);
			user = usersManager.getCurrentUser();
			if (user == null)
				user = PreferencesUtils.getActiveUserInformation(getActivity());
			refreshUI();
		}
		
		setHasOptionsMenu(true);

		initCountryLists();
		initRecyclerView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		View v = inflater.inflate(R.layout.fragment_user_profile_update, container, false);
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mode);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Unregistering here keeps broadcasts from arriving while the fragment is not in the
		// foreground.
		unregisterNetworkReceiver();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Views are looked up again and the managers are re-fetched on each resume before the user
		// token is checked and the UI redrawn.
		bindViews();
		
		registerNetworkReceiver();
		
		authManager = AuthenticationManager.getInstance(getActivity());
		if (authManager != null) authManager.setListener(this);
	
		usersManager = UsersManager.getInstance(getActivity());
		if (usersManager != null) {
			usersManager.setListener(this);
			user = usersManager.getCurrentUser();
			usersManager.validateUsersToken();
			refreshUI();
		}
		
		Utils.hideKeyboard(getActivity(), getView());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		
	}
	
	/**
	 * Has a single view type, binds one row per entry of countryNames, and highlights the row at
	 * selectedPosition.
	 */
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		
		private Context context;
		
		public RecyclerViewAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getItemCount() {
			int count = 0;
			if(countryNames != null) {
				// Locks on countryNames, the same lock that onBindViewHolder takes.
				synchronized(countryNames) {
					try {
						count = countryNames.size();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			return count;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_item, parent, false);
			return new CountryItem(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh,
				final int position) {
			synchronized(countryNames) {
				try {
					if(vh instanceof CountryItem) {
						
						View view = vh.itemView;
						// Holders are reused, so the background is reset to 0 on rows that are not
						// selected; otherwise a stale highlight would remain.
						view.setSelected(position == selectedPosition);
						if(position == selectedPosition) {
							view.setBackgroundResource(R.drawable.list_item_highlight_alpha);
						}
						else {
							view.setBackgroundResource(0);
						}
						if(((CountryItem)vh).nameText != null)
							((CountryItem)vh).nameText.setText(countryNames.get(position).toString());
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}
		
		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder vh) {
			super.onViewAttachedToWindow(vh);
		}
	}
	
	/**
	 * Row holder whose click saves the chosen country at once.
	 */
	public class CountryItem extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		TextView nameText;
		public CountryItem(View view) {
			super(view);
			view.setOnClickListener(this);
			nameText = (TextView)view.findViewById(R.id.item_text);
		}

		@Override
		public void onClick(View v) {
			Log.debug(logTag, "[CountryItem] latest position ");
			// When offline the bar blinks and nothing is saved or selected.
			if (!Utils.isNetworkAvailable(getActivity())){
				startBlinkAnimation();
				return;
			}
			selectedPosition = getPosition();
			if(countryCodes != null && 
				countryIds != null && 
				countryNames != null) {
				// Reverses the grid mapping: the sorted name is found in countryIds, and the code
				// at that index in countryCodes is used; with the lists in the refreshUI example,
				// row 0 (A) gives index 1 and code Y.
				int index = countryIds.indexOf(countryNames.get(selectedPosition));
				selectedCountryCode = countryCodes.get(index).toString();
				Log.debug(logTag, "mSelectedCountryCode " + selectedCountryCode);
			}
			if(selectedCountryCode != null && usersManager != null) {
				// Only the country is set on the request; the screen leaves below without waiting
				// for onUpdated or onUpdateFailed.
				Users updateUser = new Users();
				updateUser.country = selectedCountryCode;
				usersManager.updateProfile(updateUser);
			}
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
			MainActivity.goBack(getActivity());
		}
	}
}
