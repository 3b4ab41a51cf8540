/*
 * Collects a new account's first name, last name, birthday, country and policy consent, for an
 * email and password handed in through initWithUser. The sign-up click reads and trims the fields,
 * checks the network and the inputs, and asks the shared UsersManager to register the user. The
 * manager answers through the listener methods: on success the fragment logs in with the saved
 * credentials and shows a confirmation dialog, and on failure it shows the message. The form moves
 * between lifecycle steps in two ways: through the Bundle in onSaveInstanceState and
 * onActivityCreated, and through a draft that onPause writes to preferences and onResume reads
 * back. A connectivity receiver shows or hides a bottom bar, which blinks when sign-up is tried
 * offline.
 */
package com.fennolor.apps.avatarconnect;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Authentication.AuthenticationManager;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * The fragment itself is the UsersManager listener. It is attached in onActivityCreated and
 * onResume and detached in onPause, so registration results only come back here while that
 * attachment is in place.
 */
public class UserSignUpDetailFragment extends Fragment implements UsersManager.UserManagerListener {

    private final String logTag = "AvatarConnect.UserSignUpDetailFragment";

    // UI components
    private EditText firstNameField, lastNameField, birthdayField, countryField;
    /**
     * These labels show per-field errors: validateInputs and the focus listeners write the
     * "require" string into them, and each field's TextWatcher clears its label as soon as its
     * text starts to change. signUpError shows form-wide messages: the no-connection text or the
     * server's message from onRegisterFailed.
     */
    private TextView firstNameError, lastNameError, birthdayError, countryError, signUpError;
    private Button signUpButton;
    private CheckBox policyCheckBox;

    // Date picker
    private DatePickerDialog.OnDateSetListener birthdayDateListener;
    /**
     * Holds the last picked birthday. The picker opens at its year, month and day, and onDateSet
     * writes into it before updateBirthdayField formats it. initBirthdayPicker recreates it at the
     * end of each onResume, so the picker starts again at today after every resume.
     */
    private Calendar birthdayCalendar;

    // Account created dialog
    private AlertDialog accountCreatedDialog;

    // Checkbox state
    private boolean policyAgreed = false;

    // Saved input state (persisted across lifecycle events)
    private String savedEmail = "";
    /**
     * These hold a snapshot of the form. onSaveInstanceState writes them to the Bundle and
     * onActivityCreated reads them back; onResume refills them from the preferences draft, and the
     * click handler updates the name, birthday and country values. savedEmail and savedPassword
     * are also the credentials that authenticate() passes to login.
     */
    private String savedPassword = "";
    private String savedFirstName = "";
    private String savedLastName = "";
    private String savedBirthday = "";
    private String savedCountry = "";

    // Field character counts (used for enabling sign-up button)
    private int firstNameLength = 0;
    /**
     * Each TextWatcher's onTextChanged keeps these counts up to date, so updateSignUpButton can
     * decide without reading the views. countryLength is stored but is not part of that test.
     */
    private int lastNameLength = 0;
    private int birthdayLength = 0;
    private int countryLength = 0;

    // User passed via initWithUser() or restored from preferences
    private Users newUser;
    /**
     * onRegistered sets this to true and onRegisterFailed sets it to false. onPause writes the
     * form to preferences as a draft only while it is false, so a finished registration does not
     * leave a fresh draft behind.
     */
    private boolean registrationSucceeded = false;

    // User data passed via initWithUser()
    private String userEmail;
    /**
     * These are the credentials given to initWithUser, or restored from the Bundle, and they are
     * passed to createUser on sign-up. If neither source sets them they stay null, and null is
     * what createUser receives.
     */
    private String userPassword;

    /**
     * Both are looked up with getInstance on the activity. onPause sets usersManager to null, so
     * onResume fetches it again and reattaches the listener.
     */
    private AuthenticationManager authenticationManager;
    private UsersManager usersManager;

    // Country spinner
    private ArrayList countryNames = null;
    /**
     * These three lists are parallel. Codes come from getCountryList(1) and names from
     * getCountryList(0), so a name's index in countryNames is also its code's index in
     * countryCodes. countryDisplayNames is a sorted copy of the names that backs the spinner, so
     * spinner positions have to be mapped back through countryNames.indexOf.
     */
    private ArrayList countryCodes = null;
    private ArrayList countryDisplayNames = null;
    private Spinner countrySpinner = null;
    private ArrayAdapter<String> countryAdapter = null;
    /**
     * Holds the code of the country picked in the spinner. The click handler sends and saves this
     * instead of countryField's text. setupCountrySpinner also uses it, when it is not empty, to
     * select the same country again.
     */
    private String selectedCountryCode = "";

    // Network / bottom bar UI
    private View bottomBar = null;
    private ImageView bottomBarBackground = null;
    private TextView bottomBarText = null;
    /**
     * The blink animation that is currently playing. Its own end listener sets this back to null,
     * so startBottomBarBlink only ends an animation that is still active.
     */
    private AnimatorSet blinkAnimator = null;
    /**
     * Records whether networkReceiver is registered with the activity, so
     * unregisterNetworkReceiver only calls unregisterReceiver after a registration.
     */
    private boolean receiverRegistered = false;

    /**
     * All setup data arrives later through initWithUser and the lifecycle methods, not through
     * constructor arguments.
     */
    public UserSignUpDetailFragment() {
        // Required empty public constructor
    }

    // -- Country list loading --

    private void loadCountryLists() {
        // The first three assignments are replaced at once by copies of the Utils.getCountryList
        // results. If one of those calls throws, the exception is only printed and the lists keep
        // whatever was assigned before the failure.
        try {
            countryNames = new ArrayList();
            countryCodes = new ArrayList();
            countryDisplayNames = new ArrayList();
            countryCodes = new ArrayList<String>(Utils.getCountryList(1));
            countryNames = new ArrayList<String>(Utils.getCountryList(0));
            countryDisplayNames = new ArrayList<String>(Utils.getCountryList(0));
            // Only the display copy is sorted. For example, names [Spain, Brazil] give display
            // names [Brazil, Spain], while countryNames keeps the order that lines up with
            // countryCodes.
            Collections.sort(countryDisplayNames);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -- Input validation helpers --

    private boolean isFieldFilled(EditText editText) {
        // Returns true only for a non-null field whose trimmed text has at least one character, so
        // a field holding only spaces counts as empty. The focus listeners use it to check the
        // field above the one that gained focus.
        boolean result = false;

        try {
            if (editText != null) {
                String text = editText.getText().toString().trim();
                // After trimming, all three tests mean the same thing: the text is not empty.
                if (!text.equalsIgnoreCase("") && !text.isEmpty() && text.length() != 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Checks the inputs in a fixed order (first name, last name, birthday, country, policy) and
     * stops at the first failure. Only that field is marked with the "require" string, so the user
     * sees one error at a time. For example, first name "Ana" with an empty last name marks only
     * the last-name field and returns false without looking at the birthday. The result is true
     * only when all five checks pass.
     */
    private synchronized boolean validateInputs(String firstName, String lastName, String birthday,
                                                String country, boolean isPolicyChecked) {
        boolean valid = false;

        try {
            // The deepest branch runs when both names are present. The error handling for a
            // missing last name and a missing first name comes after the block it belongs to.
            if (firstName != null && !firstName.isEmpty() && !firstName.equalsIgnoreCase("")) {
                if (lastName != null && !lastName.isEmpty() && !lastName.equalsIgnoreCase("")) {
                    if (birthday == null || birthday.isEmpty() || birthday.equalsIgnoreCase("")) {
                        if (birthdayError != null) {
                            birthdayError.setText(this.getString(R.string.require));
                            if (birthdayField != null) {
                                birthdayField.setError(this.getString(R.string.require));
                            }
                        }
                        return valid;
                    }

                    if (country == null || country.isEmpty() || country.equalsIgnoreCase("")) {
                        if (countryError != null) {
                            countryError.setText(this.getString(R.string.require));
                            if (countryField != null) {
                                countryField.setError(this.getString(R.string.require));
                            }
                        }
                        return valid;
                    }

                    // A missing consent puts the error on the checkbox itself, and valid stays
                    // false.
                    if (!isPolicyChecked) {
                        if (policyCheckBox != null) {
                            policyCheckBox.setError(this.getString(R.string.require));
                        }
                    } else {
                        valid = true;
                    }
                    return valid;
                }

                if (lastNameError != null) {
                    lastNameError.setText(this.getString(R.string.require));
                    if (lastNameField != null) {
                        lastNameField.setError(this.getString(R.string.require));
                    }
                }
                return valid;
            }

            // This point is reached only when firstName is null or empty.
            if (firstNameError != null) {
                firstNameError.setText(this.getString(R.string.require));
                if (firstNameField != null) {
                    firstNameField.setError(this.getString(R.string.require));
                }
                return valid;
            }
        } catch (Exception e) {
            e.printStackTrace();
            valid = true;
        }

        return valid;
    }

    // -- Birthday picker --

    private void initBirthdayPicker() {
        // Calendar.getInstance starts at the current date, so the first time the picker opens it
        // shows today.
        birthdayCalendar = Calendar.getInstance();
        birthdayDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, as Calendar.MONTH is, so the value is stored
                // as it comes. Picking 5 March 1990 gives month 2, and the field then shows
                // 1990-03-05.
                birthdayCalendar.set(Calendar.YEAR, year);
                birthdayCalendar.set(Calendar.MONTH, month);
                birthdayCalendar.set(Calendar.DAY_OF_MONTH, day);
                updateBirthdayField();
            }
        };
    }

    private void updateBirthdayField() {
        // Locale.US keeps the digits in the fixed yyyy-MM-dd form on every device locale, and this
        // is the form the birthday is sent in.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (birthdayField != null) {
            birthdayField.setText(dateFormat.format(birthdayCalendar.getTime()));
        }
    }

    // -- View binding --

    private void bindViews() {
        // Looks up every view under the fragment's root and attaches the listeners. It is called
        // from onActivityCreated and again from onResume. If getView() returns null, the exception
        // is caught and printed.
        try {
            firstNameField = (EditText) this.getView().findViewById(R.id.et_signup_fname);
            lastNameField = (EditText) this.getView().findViewById(R.id.et_signup_lname);
            birthdayField = (EditText) this.getView().findViewById(R.id.et_signup_birthday);
            countryField = (EditText) this.getView().findViewById(R.id.et_signup_country);
            signUpButton = (Button) this.getView().findViewById(R.id.btn_signup);
            policyCheckBox = (CheckBox) this.getView().findViewById(R.id.cb_policy_agreement);
            countrySpinner = (Spinner) this.getView().findViewById(R.id.spinner_country_selection);
            firstNameError = (TextView) this.getView().findViewById(R.id.tv_error_msg_fname);
            lastNameError = (TextView) this.getView().findViewById(R.id.tv_error_msg_lname);
            birthdayError = (TextView) this.getView().findViewById(R.id.tv_error_msg_birthday);
            countryError = (TextView) this.getView().findViewById(R.id.tv_error_msg_country);
            signUpError = (TextView) this.getView().findViewById(R.id.tv_error_signup);
            bottomBar = this.getView().findViewById(R.id.bottombar1);
            if (bottomBar != null) {
                bottomBar.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Tapping the no-connection bar opens the system Wi-Fi settings
                            // screen. ActivityNotFoundException is caught in case no activity
                            // handles that action.
                            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                            UserSignUpDetailFragment.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            bottomBarBackground = (ImageView) this.getView().findViewById(R.id.bottombar1_bg);
            bottomBarText = (TextView) this.getView().findViewById(R.id.bottombar1_text);
            // Sets the bar to match the current connection straight after binding, before any
            // broadcast arrives.
            this.updateBottomBar();

            // Keeps policyAgreed in step with the box and re-checks the button on every toggle.
            // The setChecked calls in onActivityCreated and onResume also reach this listener
            // whenever they change the state.
            policyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    UserSignUpDetailFragment.this.policyAgreed = isChecked;
                    UserSignUpDetailFragment.this.updateSignUpButton();
                }
            });

            if (signUpButton != null) {
                signUpButton.setOnClickListener(this.signUpClickListener);
                // The button starts disabled. updateSignUpButton enables it once both names and
                // the birthday have text and the policy box is ticked.
                signUpButton.setEnabled(false);
            }

            if (firstNameField != null) {
                firstNameField.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Clearing the error before the first change means an old "require" mark
                        // disappears as soon as the user types.
                        if (firstNameField != null) {
                            firstNameField.setError((String) null);
                        }

                        if (firstNameError != null) {
                            firstNameError.setText("");
                        }

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // s.length() is the length of the whole new text, not the number of
                        // characters just inserted.
                        UserSignUpDetailFragment.this.firstNameLength = s.length();
                        UserSignUpDetailFragment.this.updateSignUpButton();
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
                // On focus this listener only logs; the last-name and country listeners below also
                // check the field above them.
                firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "mEtFirstName " + hasFocus);
                        }

                    }
                });
            }

            if (lastNameField != null) {
                lastNameField.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        if (lastNameField != null) {
                            lastNameField.setError((String) null);
                        }

                        if (lastNameError != null) {
                            lastNameError.setText("");
                        }

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        UserSignUpDetailFragment.this.lastNameLength = s.length();
                        UserSignUpDetailFragment.this.updateSignUpButton();
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
                lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    // When the last-name field gains focus, the first-name field above it is
                    // checked. It is marked as required if it is still blank; otherwise any old
                    // error on it is cleared. This gives feedback in field order before the button
                    // is pressed.
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "mEtLastName " + hasFocus);
                            if (!UserSignUpDetailFragment.this.isFieldFilled(firstNameField)) {
                                if (firstNameField != null) {
                                    firstNameField.setError(UserSignUpDetailFragment.this.getString(R.string.require));
                                }

                                if (firstNameError != null) {
                                    firstNameError.setText(UserSignUpDetailFragment.this.getString(R.string.require));
                                }
                            } else {
                                if (firstNameField != null) {
                                    firstNameField.setError((String) null);
                                }

                                if (firstNameError != null) {
                                    firstNameError.setText("");
                                }
                            }
                        }

                    }
                });
            }

            if (countryField != null) {
                countryField.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        if (countryField != null) {
                            countryField.setError((String) null);
                        }

                        if (countryError != null) {
                            countryError.setText("");
                        }

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // count is the number of characters just inserted, so typing one letter
                        // stores 1 whatever the full length is. The value does not affect
                        // updateSignUpButton.
                        UserSignUpDetailFragment.this.countryLength = count;
                        UserSignUpDetailFragment.this.updateSignUpButton();
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
                countryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    // When the country field gains focus, the last-name field above it is checked
                    // in the same way.
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "mEtCountry " + hasFocus);
                            if (!UserSignUpDetailFragment.this.isFieldFilled(lastNameField)) {
                                if (lastNameField != null) {
                                    lastNameField.setError(UserSignUpDetailFragment.this.getString(R.string.require));
                                }

                                if (lastNameError != null) {
                                    lastNameError.setText(UserSignUpDetailFragment.this.getString(R.string.require));
                                }
                            } else {
                                if (lastNameField != null) {
                                    lastNameField.setError((String) null);
                                }

                                if (lastNameError != null) {
                                    lastNameError.setText("");
                                }
                            }
                        }

                    }
                });
            }

            if (birthdayField != null) {
                // The birthday is entered through the date picker, so the field has to be
                // clickable for touches to reach the touch listener below.
                birthdayField.setClickable(true);
                birthdayField.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        if (birthdayField != null) {
                            birthdayField.setError((String) null);
                        }

                        if (birthdayError != null) {
                            birthdayError.setText("");
                        }

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        UserSignUpDetailFragment.this.birthdayLength = s.length();
                        UserSignUpDetailFragment.this.updateSignUpButton();
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
                birthdayField.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // The picker opens when the finger is lifted.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Hides the keyboard, then opens the picker at birthdayCalendar's
                            // date. The max date is set to now, so future birthdays cannot be
                            // picked. birthdayDateListener and birthdayCalendar are only set in
                            // initBirthdayPicker at the end of onResume.
                            Utils.hideKeyboard(UserSignUpDetailFragment.this.getActivity(), UserSignUpDetailFragment.this.getView());
                            DatePickerDialog datePickerDialog = new DatePickerDialog(UserSignUpDetailFragment.this.getActivity(), birthdayDateListener, birthdayCalendar.get(Calendar.YEAR), birthdayCalendar.get(Calendar.MONTH), birthdayCalendar.get(Calendar.DAY_OF_MONTH));
                            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                            datePickerDialog.show();
                        }

                        // Returning false lets the EditText handle the same touch as usual, for
                        // focus and cursor.
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // -- Network connectivity receiver --

    private void registerNetworkReceiver() {
        // Listens for Wi-Fi state changes and connectivity changes, and both lead to
        // updateBottomBar. onResume registers it and onPause unregisters it.
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            getActivity().registerReceiver(networkReceiver, intentFilter);
            receiverRegistered = true;
        }
        receiverRegistered = true;
    }

    private void unregisterNetworkReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag guards the call.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(networkReceiver);
        }
        receiverRegistered = false;
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The actions are compared with the literal strings of
            // WifiManager.WIFI_STATE_CHANGED_ACTION and ConnectivityManager.CONNECTIVITY_ACTION.
            // The two branches differ only in what they log.
            final String action = intent.getAction();
            if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                Log.debug("AvatarConnect.UserSignUpDetailFragment", "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");
                UserSignUpDetailFragment.this.updateBottomBar();
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                Log.debug("AvatarConnect.UserSignUpDetailFragment", "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");
                UserSignUpDetailFragment.this.updateBottomBar();
            }
        }
    };

    // -- Click listeners --

    View.OnClickListener signUpClickListener = new View.OnClickListener() {
        // Sign-up flow: with no network, only the bar blinks. Otherwise the fields are read,
        // trimmed and copied into the saved values, old errors are cleared, and validateInputs
        // runs. The network is checked again, then createUser builds the user and registerUser
        // sends it. The result comes back through onRegistered or onRegisterFailed.
        public void onClick(View v) {
            try {
                if (!Utils.isNetworkAvailable(UserSignUpDetailFragment.this.getActivity())) {
                    // With no connection nothing is read or validated; the bar blinks and a
                    // ringtone plays instead.
                    UserSignUpDetailFragment.this.startBottomBarBlink();
                } else {
                    // Only the btn_signup id is handled; a click with any other id falls through
                    // doing nothing.
                    switch (v.getId()) {
                        case R.id.btn_signup:
                            String firstName = "";
                            String lastName = "";
                            String birthday = "";
                            String country = "";
                            if (firstNameField != null) {
                                firstNameField.setError((String) null);
                                firstName = firstNameField.getText().toString().trim();
                                savedFirstName = firstName;
                            }

                            if (lastNameField != null) {
                                lastNameField.setError((String) null);
                                lastName = lastNameField.getText().toString().trim();
                                savedLastName = lastName;
                            }

                            if (birthdayField != null) {
                                birthdayField.setError((String) null);
                                birthday = birthdayField.getText().toString().trim();
                                savedBirthday = birthday;
                            }

                            if (countryField != null) {
                                countryField.setError((String) null);
                                country = countryField.getText().toString().trim();
                                savedCountry = country;
                            }

                            // Whatever countryField holds, the value validated, sent and saved
                            // here is the spinner's selected code. An empty code fails the country
                            // check in validateInputs.
                            country = UserSignUpDetailFragment.this.selectedCountryCode;
                            savedCountry = country;
                            if (policyCheckBox != null) {
                                policyCheckBox.setError((String) null);
                            }

                            if (firstNameError != null) {
                                firstNameError.setText("");
                            }

                            if (lastNameError != null) {
                                lastNameError.setText("");
                            }

                            if (birthdayError != null) {
                                birthdayError.setText("");
                            }

                            if (countryError != null) {
                                countryError.setText("");
                            }

                            if (signUpError != null) {
                                signUpError.setText("");
                            }

                            // Takes a snapshot of the checkbox state and copies it into
                            // policyChecked, which onSaveInstanceState writes to the Bundle.
                            boolean isPolicyChecked = UserSignUpDetailFragment.this.policyAgreed;
                            UserSignUpDetailFragment.this.policyChecked = UserSignUpDetailFragment.this.policyAgreed;
                            boolean isSubscribe = true;
                            String regSource = UsersManager.appName;
                            String facebookID = "";
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "fname " + firstName);
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "lname " + lastName);
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "mUserEmail " + UserSignUpDetailFragment.this.userEmail);
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "dob " + birthday);
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "country " + country);
                            // Only a placeholder is logged, so the password itself never reaches
                            // the log.
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "mUserPassword [hidden]");
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "isSubscribe " + isSubscribe);
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "isPolicyChecked " + isPolicyChecked);
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "regSource " + regSource);
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "facebookID " + facebookID);
                            if (UserSignUpDetailFragment.this.validateInputs(firstName, lastName, birthday, country, isPolicyChecked)) {
                                // A second network check just before sending. This time a failure
                                // puts the message in signUpError instead of blinking the bar.
                                if (!Utils.isNetworkAvailable(UserSignUpDetailFragment.this.getActivity())) {
                                    if (UserSignUpDetailFragment.this.signUpError != null) {
                                        UserSignUpDetailFragment.this.signUpError.setText(UserSignUpDetailFragment.this.getString(R.string.no_internet_connection));
                                    }

                                    return;
                                }

                                if (UserSignUpDetailFragment.this.usersManager != null) {
                                    // The literal true and the empty string in this call match the
                                    // isSubscribe and facebookID locals logged above. The country
                                    // argument is the spinner code, not the field text.
                                    UserSignUpDetailFragment.this.usersManager.registerUser(UserSignUpDetailFragment.this.usersManager.createUser(0, firstName, lastName, UserSignUpDetailFragment.this.userEmail, birthday, country, UserSignUpDetailFragment.this.userPassword, true, regSource, ""));
                                }
                            }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // -- Bottom bar / blink animation --

    private void updateBottomBar() {
        // The bar is made visible with the no-connection text while the network is down, and
        // hidden otherwise.
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "updateBottomBar");
        if (!Utils.isNetworkAvailable(this.getActivity())) {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBarText.setText(R.string.no_internet_connection);
            }

            Log.debug("AvatarConnect.UserSignUpDetailFragment", "updateBottomBar network not available");
        } else {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }

            Log.debug("AvatarConnect.UserSignUpDetailFragment", "updateBottomBar networkavailable");
        }

    }

    /**
     * Any blink still in progress is ended first, then a fresh animator is loaded from the
     * resource, so two animations never drive the background at once. Animator.isStarted exists
     * from API 14, which is why older versions use isRunning instead.
     */
    private void startBottomBarBlink() {
        if (bottomBarBackground != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (blinkAnimator != null && blinkAnimator.isStarted()) {
                    blinkAnimator.end();
                }
            } else if (blinkAnimator != null && blinkAnimator.isRunning()) {
                blinkAnimator.end();
            }

            blinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this.getContext(), R.animator.bottombar_blink);
            blinkAnimator.setStartDelay(0L);
            blinkAnimator.setTarget(bottomBarBackground);
            blinkAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    // Calling end() on the old animator also fires this listener, which sets the
                    // field to null before it is reassigned. A finished animator is therefore
                    // never ended again.
                    blinkAnimator = null;
                }
            });
            blinkAnimator.start();
            // The default ringtone plays with each blink as an audible cue that sign-up was tried
            // offline.
            Utils.playDefaultRingtone(this.getActivity());
        }

    }

    // -- Sign-up button state --

    private void updateSignUpButton() {
        try {
            if (signUpButton != null) {
                // Country is not part of the test. For example, with both names typed and a
                // birthday picked but the box unticked, the button stays disabled.
                if (firstNameLength > 0 && lastNameLength > 0 && birthdayLength > 0 && policyAgreed) {
                    signUpButton.setEnabled(true);
                } else {
                    signUpButton.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // -- Country spinner setup --

    private void setupCountrySpinner() {
        try {
            if (countrySpinner != null) {
                // The adapter is backed by the sorted countryDisplayNames, so spinner position i
                // shows countryDisplayNames.get(i).
                countryAdapter = new ArrayAdapter<String>(getContext(),
                        R.layout.country_spinner_view, android.R.id.text1, countryDisplayNames) {

                    // For the closed spinner view, the text size comes from the font_15 dimension
                    // and the icon is hidden.
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View path = super.getView(position, convertView, parent);
                        if (path != null) {
                            TextView textView = (TextView) path.findViewById(android.R.id.text1);
                            if (textView != null) {
                                int textSize = this.getContext().getResources().getDimensionPixelSize(R.dimen.font_15);
                                // getDimensionPixelSize has already converted the value to pixels,
                                // so COMPLEX_UNIT_PX keeps it from being scaled a second time.
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
                            }

                            ImageView imageView = (ImageView) path.findViewById(R.id.spinner_icon);
                            if (imageView != null) {
                                imageView.setVisibility(View.GONE);
                            }
                        }

                        return path;
                    }

                    // Drop-down rows are restyled after super inflates them: centred, with a
                    // highlight background, a light sans-serif face, the same size and a soft
                    // shadow.
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        // Shadow colour Integer.MIN_VALUE is 0x80000000, which is half-transparent
                        // black.
                        if (view != null && view instanceof TextView) {
                            ((TextView) view).setGravity(Gravity.CENTER);
                            ((TextView) view).setBackgroundResource(R.drawable.list_item_highlight);
                            ((TextView) view).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) this.getContext().getResources().getDimensionPixelSize(R.dimen.font_15));
                            ((TextView) view).setShadowLayer(2.0F, 0.0F, 2.0F, Integer.MIN_VALUE);
                        }

                        return view;
                    }
                };
                // Sets the layout that super.getDropDownView inflates for each row before the
                // styling above is applied.
                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                countrySpinner.setAdapter(countryAdapter);
                countrySpinner.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // On ACTION_DOWN the keyboard is hidden before the drop-down opens.
                            // Returning false lets the spinner handle the touch as usual.
                            Utils.hideKeyboard(UserSignUpDetailFragment.this.getActivity(), UserSignUpDetailFragment.this.getView());
                        }

                        return false;
                    }
                });
                countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.debug("AvatarConnect.UserSignUpDetailFragment", "[onItemSelected] " + parent.getItemAtPosition(position).toString() + " pos :" + String.valueOf(position));
                        if (UserSignUpDetailFragment.this.countryCodes != null) {
                            // Maps a sorted position back to a code. With names [Spain, Brazil],
                            // codes [c0, c1] and display list [Brazil, Spain], position 0 gives
                            // Brazil, which is index 1 in countryNames, which gives code c1.
                            int index = UserSignUpDetailFragment.this.countryNames.indexOf(UserSignUpDetailFragment.this.countryDisplayNames.get(position));
                            UserSignUpDetailFragment.this.selectedCountryCode = UserSignUpDetailFragment.this.countryCodes.get(index).toString();
                            String selectedCountry = UserSignUpDetailFragment.this.countryNames.get(index).toString();
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "mSelectedCountryCode " + UserSignUpDetailFragment.this.selectedCountryCode);
                            Log.debug("AvatarConnect.UserSignUpDetailFragment", "mSelectedCountry " + selectedCountry);
                        }

                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Chooses the initial country. If no code is selected yet, it uses the name for
                // the SIM's country code; otherwise it uses the name for the previously selected
                // code. The loop selects the first display name that matches, ignoring case, and
                // stops there.
                String countryCode = Utils.getCountryCodeFromSim(UserSignUpDetailFragment.this.getActivity());
                String countryName = selectedCountryCode.isEmpty() ? Utils.getCountryName(countryCode) : countryNames.get(countryCodes.indexOf(selectedCountryCode)).toString();
                Log.debug("AvatarConnect.UserSignUpDetailFragment", "countryCode : " + countryCode);
                Log.debug("AvatarConnect.UserSignUpDetailFragment", "countryName : " + countryName);

                for (int i = 0; i < UserSignUpDetailFragment.this.countryDisplayNames.size(); ++i) {
                    if (countryName.equalsIgnoreCase(UserSignUpDetailFragment.this.countryDisplayNames.get(i).toString())) {
                        if (countrySpinner != null) {
                            countrySpinner.setSelection(i);
                        }

                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // -- Authentication --

    private void authenticate() {
        try {
            if (authenticationManager != null) {
                // Runs after a successful registration and logs in with the credentials from
                // initWithUser or the Bundle.
                authenticationManager.login(savedEmail, savedPassword);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // -- Account created dialog --

    private void showAccountCreatedDialog() {
        try {
            // Pressing OK calls MainActivity.finishSignUp and then dismisses the dialog. Because
            // the dialog is cancelable, Back dismisses it without calling finishSignUp.
            AlertDialog.Builder builder = new AlertDialog.Builder(UserSignUpDetailFragment.this.getActivity());
            String title = UserSignUpDetailFragment.this.getResources().getString(R.string.account_created);
            String msg = UserSignUpDetailFragment.this.getResources().getString(R.string.account_created_desc);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setCancelable(true);
            builder.setPositiveButton(UserSignUpDetailFragment.this.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.finishSignUp(UserSignUpDetailFragment.this.getActivity());
                    dialog.dismiss();
                }
            });
            accountCreatedDialog = builder.create();
            accountCreatedDialog.show();
            MainActivity.registerDialog(accountCreatedDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // -- UsersManager callbacks --

    @Override
    public void onForgotPasswordSent() {}
    /**
     * These callbacks belong to flows this screen never starts, so they are left empty or only
     * log.
     */
    @Override
    public void onForgotPasswordUpdated() {}
    @Override
    public void onFacebookValidated() {}
    @Override
    public void onGoogleValidated() {}

    /**
     * Call this before the fragment is shown; it returns the fragment so it can be chained, as in
     * new UserSignUpDetailFragment().initWithUser(user, email, password). The values are not put
     * into fragment arguments, so after recreation they come back only through
     * onSaveInstanceState. onResume replaces newUser with the preferences draft.
     */
    public Fragment initWithUser(Users user, String email, String password) {
        newUser = user;
        userEmail = email;
        userPassword = password;
        savedEmail = email;
        savedPassword = password;
        return this;
    }

    @Override
    public void onUserValidated(Users user) {
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "OnRetrieveUserSuccess");
    }

    @Override
    public void onRegistered(String userId, String token) {
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "OnRegistrationSuccess status " + userId + " msg " + token);

        try {
            // Order matters here. The flag is set first so onPause does not store a fresh draft,
            // the stored draft is then removed, and only after that do the login and the dialog
            // run.
            registrationSucceeded = true;
            PreferencesUtils.removeUserInformation(getActivity());
            authenticate();
            showAccountCreatedDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRegisterFailed(String msg) {
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "OnRegistrationFailed " + msg);
        // The flag stays false, so onPause keeps the form as a draft. The server's message is
        // shown as it was received.
        registrationSucceeded = false;
        if (signUpError != null) {
            signUpError.setText(msg);
        }

    }

    @Override
    public void onValidateFailed(String msg) {
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "OnRetrieveUserFailed");
    }

    @Override
    public void onUpdated(String userId) {
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "OnUpdateUserInfoSuccess");
    }

    @Override
    public void onUpdateFailed(String msg) {
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "OnUpdateUserInfoFailed");
    }

    @Override
    public void onLoggedOut() {
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "onLogoutSuccessful");
    }

    @Override
    public void onForgotPasswordFailed(String msg) {}
    @Override
    public void onForgotPasswordUpdateFailed(String msg) {}

    @Override
    public void onFacebookValidateFailed(String errorMsg) {
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "errorMsg " + errorMsg);
    }

    @Override
    public void onGoogleValidateFailed(String msg) {}

    // -- Lifecycle --

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: the managers come first, then the views, then the country lists before
        // the spinner whose adapter reads them. The Bundle values are restored last because they
        // are written into the views just bound.
        super.onActivityCreated(savedInstanceState);
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "onActivityCreated");
        usersManager = UsersManager.getInstance(getActivity());
        if (usersManager != null) {
            usersManager.setListener(this);
        }
        authenticationManager = AuthenticationManager.getInstance(getActivity());
        this.bindViews();
        setHasOptionsMenu(true);
        this.loadCountryLists();
        this.setupCountrySpinner();
        if (savedInstanceState != null) {
            try {
                Log.debug("AvatarConnect.UserSignUpDetailFragment", "savedInstanceState not null");
                // A missing key gives null, and the null checks below then leave that field
                // untouched. savedCountry is restored into countryField's text, not into the
                // spinner.
                savedEmail = savedInstanceState.getString("mSaveEmail", (String) null);
                savedPassword = savedInstanceState.getString("mSavePassword", (String) null);
                userEmail = savedEmail;
                userPassword = savedPassword;
                savedFirstName = savedInstanceState.getString("mSaveFirstName", (String) null);
                savedLastName = savedInstanceState.getString("mSaveLastName", (String) null);
                savedBirthday = savedInstanceState.getString("mSaveDOB", (String) null);
                savedCountry = savedInstanceState.getString("mSaveCountry", (String) null);
                policyChecked = savedInstanceState.getBoolean("mSaveIsPolicyCheck", false);
                if (savedFirstName != null && firstNameField != null) {
                    firstNameField.setText(savedFirstName);
                }

                if (savedLastName != null && lastNameField != null) {
                    lastNameField.setText(savedLastName);
                }

                if (savedBirthday != null && birthdayField != null) {
                    birthdayField.setText(savedBirthday);
                }

                if (savedCountry != null && countryField != null) {
                    countryField.setText(savedCountry);
                }

                if (policyCheckBox != null) {
                    // When setChecked changes the state, it fires the checkbox listener, which
                    // updates policyAgreed and the button.
                    policyCheckBox.setChecked(policyChecked);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_user_signup_detail, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered first. Then the listener is detached and the manager
        // reference dropped, so this registration no longer calls back into a paused fragment.
        this.unregisterNetworkReceiver();
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "onPause");
        if (usersManager != null) {
            usersManager.setListener((UsersManager.UserManagerListener) null);
            usersManager = null;
        }

        // Unless registration succeeded, the current field texts are trimmed into a new Users with
        // userEmail and stored through PreferencesUtils, so onResume can refill the form. This
        // object is not given a password or policy flag here.
        if (!registrationSucceeded) {
            Users user = new Users();
            Log.debug("AvatarConnect.UserSignUpDetailFragment", "mUserEmail " + userEmail);
            user.email = userEmail;
            if (firstNameField != null) {
                user.firstName = firstNameField.getText().toString().trim();
            }

            if (lastNameField != null) {
                user.lastName = lastNameField.getText().toString().trim();
            }

            if (birthdayField != null) {
                user.dateOfBirth = birthdayField.getText().toString().trim();
            }

            if (countryField != null) {
                user.country = countryField.getText().toString().trim();
            }

            Log.debug("AvatarConnect.UserSignUpDetailFragment", "setUserInformation ");
            PreferencesUtils.setUserInformation(getActivity(), user);
        }

    }

    @Override
    public void onResume() {
        // Binds the views again, registers the receiver and reattaches the listener that onPause
        // removed. It then reloads the country lists and spinner and reads the draft, and a draft
        // overrides the values restored from the Bundle in onActivityCreated. The birthday picker
        // is set up last, before any touch can open it.
        super.onResume();
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "onResume");
        this.bindViews();
        this.registerNetworkReceiver();
        usersManager = UsersManager.getInstance(getActivity());
        if (usersManager != null) {
            usersManager.setListener(this);
        }
        authenticationManager = AuthenticationManager.getInstance(getActivity());
        this.loadCountryLists();
        this.setupCountrySpinner();
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "getUserInformation ");
        // newUser is replaced by whatever preferences return; if that is null, the fields keep
        // their current text.
        newUser = PreferencesUtils.getUserInformation(getActivity());

        try {
            if (newUser != null) {
                Log.debug("AvatarConnect.UserSignUpDetailFragment", "mNewUser not null");
                // savedPassword is not touched here, so it keeps the value from initWithUser or
                // the Bundle.
                savedEmail = newUser.email;
                savedFirstName = newUser.firstName;
                savedLastName = newUser.lastName;
                savedBirthday = newUser.dateOfBirth;
                savedCountry = newUser.country;
                // The draft does not hold the policy flag, so the box keeps what the user ticked.
                policyChecked = newUser.isPolicyChecked || policyAgreed;
                if (savedFirstName != null && firstNameField != null) {
                    firstNameField.setText(savedFirstName);
                }

                if (savedLastName != null && lastNameField != null) {
                    lastNameField.setText(savedLastName);
                }

                if (savedBirthday != null && birthdayField != null) {
                    birthdayField.setText(savedBirthday);
                }

                if (savedCountry != null && countryField != null) {
                    countryField.setText(savedCountry);
                }

                if (policyCheckBox != null) {
                    policyCheckBox.setChecked(policyChecked);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.initBirthdayPicker();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must stay identical to the ones onActivityCreated reads, or the values are
        // silently lost and come back as null.
        outState.putString("mSaveEmail", savedEmail);
        outState.putString("mSavePassword", savedPassword);
        outState.putString("mSaveFirstName", savedFirstName);
        outState.putString("mSaveLastName", savedLastName);
        outState.putString("mSaveDOB", savedBirthday);
        outState.putString("mSaveCountry", savedCountry);
        outState.putBoolean("mSaveIsPolicyCheck", policyChecked);
        Log.error("AvatarConnect.UserSignUpDetailFragment", "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.debug("AvatarConnect.UserSignUpDetailFragment", "onStop");
    }

    // -- Fields for isPolicyChecked used in the button click handler --
    private boolean policyChecked;
}
