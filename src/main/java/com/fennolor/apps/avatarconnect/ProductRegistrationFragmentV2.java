/*
 * Collects the data for registering a product, checks it and submits it through ProductsManager,
 * then opens the step-3 fragment once the server reports success. The user picks a product from
 * mappings the server returns, which fills the model number. The user types or scans a serial
 * number, picks a purchase date from a dialog and picks a country from a locally built list.
 * onActivityCreated finds the views, fills the country spinner, requests the mappings and captures
 * the connected device. A broadcast receiver is registered in onResume and removed in onPause; it
 * shows or hides an offline bar and refreshes the serial from the device. While the network is
 * down, either button only makes that bar blink.
 */
package com.fennolor.apps.avatarconnect;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.apps.restapi.RESTAPI.Products.Products;
import com.fennolor.apps.restapi.RESTAPI.Products.ProductsManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseMapping;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseRegisteredProduct;
import com.fennolor.apps.restapi.RESTAPI.Users.CountryItem;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.google.zxing.integration.android.IntentIntegrator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Step 1 in product registration
 */
public class ProductRegistrationFragmentV2 extends Fragment implements  ProductsManager.ProductsListener {

	private Button continueButton = null;
	private Button cancelButton = null;
	private EditText modelNumberEdit = null;
	private EditText serialNumberEdit = null;
	private EditText purchaseDateEdit = null;
	private ImageButton scannerButton = null;
	private TextView howToFindSerialText = null;
	private TextView modelNumberError = null;
	private TextView serialNumberError = null;
	private TextView purchaseDateError = null;
	private TextView generalError = null;
	private LinearLayout stepOneLayout = null;
	private View bottomBar = null;
	private ImageView bottomBarBackground = null;
	private TextView bottomBarText = null;
	private AnimatorSet blinkAnimator = null;

	/**
	 * These four values are written to the saved-instance bundle and read back in
	 * onActivityCreated. Between those points they change only when Continue is pressed, not as
	 * the user types.
	 */
	private String modelNumber = "";
	private String productName = "";
	private String serialNumber = "";
	private String dateOfPurchase = "";
	private int retryCount = 0;
	private int errorCode = 0;
	private int selectionCount = 0;
	private int textLength = 0;
	private String[] tempStrings = null;
	/**
	 * Tracks whether connectivityReceiver is currently registered, so onResume never registers it
	 * twice and onPause only unregisters what was registered.
	 */
	private boolean receiverRegistered = false;

    private ProductsManager productsManager = null;
	private Products products = null;

	private Spinner productNameSpinner = null;
	private ArrayAdapter<String> productNameAdapter = null;
	private String selectedProductName = "";
	/**
	 * Product labels kept parallel to productMappings: onProductMappingsLoaded fills both in the
	 * same order, so a spinner position indexes both lists.
	 */
	private ArrayList productNames = null;
	private ArrayList<ResponseMapping> productMappings = null;
	/**
	 * Mapping the user last picked in the product spinner; the Continue handler reads
	 * masterProductId, sku and modelNumber from it.
	 */
	private ResponseMapping selectedMapping = null;

	private Users user = null;

	private Spinner countrySpinner = null;
	private ArrayAdapter<String> countryAdapter = null;
	/**
	 * Code of the country chosen in the country spinner; the Continue handler sends it as the
	 * product's country.
	 */
	private String selectedCountryCode = "";
	private SbxDeviceManager deviceManager = null;
	private SbxDevice device = null;
	
	/**
	 * countryNameList and countryCodeList hold the same countries at the same indexes.
	 * countryLabels follows the sorted order of countryItems, which matches the spinner positions.
	 */
	private ArrayList countryNameList = null;
	private ArrayList countryCodeList = null;
	private ArrayList<CountryItem> countryItems = null;
	private ArrayList countryLabels = null;

	private DatePickerDialog.OnDateSetListener dateSetListener;
	/**
	 * Holds the chosen purchase date and is the date the picker opens on; initDatePicker resets it
	 * to the current moment.
	 */
	private Calendar calendar;

	private static String[] cameraPermissions = {Manifest.permission.CAMERA};
	/**
	 * Asks for the camera permission, with request code 1, only when it has not already been
	 * granted; the barcode scan uses the camera.
	 */
	public static void requestCameraPermission(Activity activity){
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(activity, cameraPermissions, 1);
	}

	private final String logTag = "AvatarConnect.ProductRegistrationFragmentV2";

	/**
	 * Returns the six characters at indexes 2 to 7 of the serial when it has at least 8
	 * characters, else an empty string. Example: "AB123456XY" gives "123456", while a 7-character
	 * serial gives "", which then fails the model comparison in the Continue handler.
	 */
	private String extractModelCode(String serialNumber){
		String temp = "";
		if(serialNumber.length() >= 8){
			//Extract modelcode from serialnumber
			temp = serialNumber.substring(2, 8);
		}
		Log.debug(logTag, "temp "+temp+" serialNumber "+serialNumber);
		return temp;
	}

	/**
	 * Looks up every view and attaches the listeners. It runs from onActivityCreated and again
	 * from each onResume, so getView() must already be non-null, as it is after onCreateView.
	 */
	private void initViews() {
		countrySpinner = (Spinner) getView().
				findViewById(R.id.spinner_country_selection);

		productNameSpinner = (Spinner) getView().
				findViewById(R.id.spinner_product_name);

		modelNumberEdit = (EditText) getView().
				findViewById(R.id.model_number);

		serialNumberEdit = (EditText) getView().
				findViewById(R.id.serial_number);

		purchaseDateEdit = (EditText) getView().
				findViewById(R.id.date_of_purchase);

		continueButton = (Button)getView().
				findViewById(R.id.btn_continue);

		cancelButton = (Button)getView().
				findViewById(R.id.btn_cancel);

		scannerButton = (ImageButton) getView().
				findViewById(R.id.imageButton_scanner);

		howToFindSerialText = (TextView) getView().
				findViewById(R.id.tv_how_to_find_serial);

		// error messages
		modelNumberError = (TextView) getView().
				findViewById(R.id.error_msg_model_number);
		serialNumberError = (TextView) getView().
				findViewById(R.id.error_msg_serial_number);
		purchaseDateError = (TextView) getView().
				findViewById(R.id.error_msg_date_of_purchase);

		stepOneLayout = (LinearLayout) getView().
				findViewById(R.id.prodect_registration_step_1);

		generalError = (TextView)getView().
				findViewById(R.id.tv_error_general);

		// The help link opens a dialog that explains where to find the serial number.
		if (howToFindSerialText != null) {
        	howToFindSerialText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.debug(logTag, "mTvHowToFindSerial  clicked");
					showScanHelpDialog(getActivity());
				}
			});
		}

		if (scannerButton != null) {
			scannerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				Log.debug(logTag, "mBtnScan clicked ");

				// Starts a barcode scan bound to this fragment, so the result comes back through
				// this fragment's onActivityResult. The scan uses the first camera, a portrait
				// capture activity, an unlocked orientation and a beep on success.
				IntentIntegrator.forSupportFragment(
						ProductRegistrationFragmentV2.this)
							.setBeepEnabled(true)
							.setPrompt(getString(
									R.string.scan_barcode_instruction))
							.setCameraId(0)
							.setOrientationLocked(false)
							.setCaptureActivity(CaptureActivityPortrait.class)
							.initiateScan();
				}
			});
		}

		bottomBar = getView().findViewById(R.id.bottombar1);
		if(bottomBar != null){
			// Tapping the offline bar opens the system Wi-Fi settings. If no activity handles that
			// intent, the exception is printed and the tap does nothing.
			bottomBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try{
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					} catch (ActivityNotFoundException e){
						e.printStackTrace();
					}
				}
			});
		}
		bottomBarBackground = (ImageView)getView().findViewById(R.id.bottombar1_bg);
		bottomBarText = (TextView)getView().findViewById(R.id.bottombar1_text);
		// Must come after bottomBar and bottomBarText are found, since updateBottomBar writes to
		// both.
		updateBottomBar();

		if(modelNumberEdit != null){
			modelNumberEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					// Clears this field's error as soon as its text is about to change.
					// Programmatic setText also fires this, so filling the field from the spinner
					// or a scan clears the error too.
					if(modelNumberEdit != null){
					modelNumberEdit.setError(null);
					}
					if(modelNumberError != null){
						modelNumberError.setText("");
					}
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});
		}

		if (serialNumberEdit != null) {
			serialNumberEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					if(serialNumberEdit != null){
					serialNumberEdit.setError(null);
					}
					if(serialNumberError != null){
						serialNumberError.setText("");
					}
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});
		}

		if(purchaseDateEdit != null){
			purchaseDateEdit.setClickable(true);
			purchaseDateEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					if(purchaseDateEdit != null){
					purchaseDateEdit.setError(null);
					}
					if(purchaseDateError != null){
						purchaseDateError.setText("");
					}
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					textLength = charSequence.length();
				}

				@Override
				public void afterTextChanged(Editable editable) {
				}
			});
			purchaseDateEdit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Opens the picker on finger-up. TYPE_NULL keeps the soft keyboard from
					// appearing for this field, and returning false lets the EditText still handle
					// the touch.
					if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
						purchaseDateEdit.setInputType(InputType.TYPE_NULL);

						// The dialog opens on the date currently held in calendar, which is today
						// until the user picks one; the picked date comes back through
						// dateSetListener.
						DatePickerDialog datePickerDialog = new DatePickerDialog(
								getActivity(), dateSetListener, calendar
								.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH));
						// Capping the maximum at the current time keeps the user from picking a
						// future purchase date.
						datePickerDialog.getDatePicker()
								.setMaxDate(System.currentTimeMillis());
						datePickerDialog.show();
					}
					return false;
				}
			});
		}

		// Both buttons share one listener, which branches on the view id.
		if(continueButton != null){
			continueButton.setOnClickListener(buttonClickListener);
		}

		if(cancelButton != null){
			cancelButton.setOnClickListener(buttonClickListener);
		}
	}

	/**
	 * Builds a new adapter over productNames and rewires the spinner; it runs each time the
	 * product mappings arrive. Any exception is printed and leaves the spinner as it was.
	 */
	private void setupProductNameSpinner(){
		try {
			if(productNameSpinner != null){
				productNameAdapter = new ArrayAdapter<String>(getContext(),R.layout.country_spinner_view,android.R.id.text1,productNames){
					@Override
					public View getDropDownView(int position, View convertView,ViewGroup parent) {

						// Dropdown rows are centered, highlighted and use a light typeface at the
						// font_15 size, with a shadow.
						View view = super.getDropDownView(position, convertView, parent);
						if(view != null && (view instanceof TextView)){
							((TextView)view).setGravity(Gravity.CENTER);
							((TextView)view).setBackgroundResource(R.drawable.list_item_highlight);
							((TextView)view).setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));
							((TextView)view).setTextSize(
									TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
									.getDimensionPixelSize(R.dimen.font_15));
							((TextView)view).setShadowLayer(2,0,2,Integer.MIN_VALUE);
						}
						return view;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {

						// The collapsed spinner shows only the label at the same font size; the
						// layout's spinner_icon is hidden.
						View view = super.getView(position, convertView, parent);
						if(view != null) {
							TextView text1 = (TextView) view.findViewById(android.R.id.text1);
							if(text1 != null){
								text1.setTextSize(
										TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
												.getDimensionPixelSize(R.dimen.font_15));
							}

							ImageView icon = (ImageView) view.findViewById(R.id.spinner_icon);
							if(icon != null){
								icon.setVisibility(View.GONE);
							}
						}
						return view;
					}
				};
				productNameAdapter.setDropDownViewResource
						(android.R.layout.simple_spinner_dropdown_item);
				productNameSpinner.setAdapter(productNameAdapter);

				// Hides the keyboard when the spinner is touched; returning false still lets the
				// spinner open its dropdown.
				productNameSpinner.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							Utils.hideKeyboard(getActivity(), getView());
						}
						return false;
					}
				});

				productNameSpinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
													   View view, int position, long id) {
								try{
										Log.debug(logTag, "[onItemSelected] " + parent.getItemAtPosition(position).toString() + " pos :" + String.valueOf(position));

										selectedProductName = parent.getItemAtPosition(position).toString();
										if (productMappings != null) {
											// The position maps straight into productMappings
											// because productNames was built from the same list in
											// the same order.
											selectedMapping = productMappings.get(position);
											if(selectedMapping != null) {
												Log.debug(logTag,"masterProductId "+selectedMapping.masterProductId);
												Log.debug(logTag,"modelNumber "+selectedMapping.modelNumber);
												Log.debug(logTag,"productId "+selectedMapping.productId);
												Log.debug(logTag,"productName "+selectedMapping.productName);
												Log.debug(logTag,"sku "+selectedMapping.sku);

												if(modelNumberEdit != null) {
													// Puts the mapping's model number in the
													// read-only-looking model field; the Continue
													// handler later compares it with the code taken from
													// the serial.
													modelNumberEdit.setText(selectedMapping.modelNumber);
												}
											}
										}
								} catch(Exception e){
									e.printStackTrace();
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent){

							}
						}
				);

				if(productNameSpinner != null && productNames.size() > 2) {
					// Preselects the third entry, when there is one, each time the spinner is
					// rebuilt. That fills the model number through the selection listener above.
					productNameSpinner.setSelection(2);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shows the scan-help layout in a dialog with no title. The dialog cannot be cancelled by back
	 * or outside taps, so only its close button dismisses it.
	 */
	private void showScanHelpDialog(Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.custom_dialog_scan_barcode);
		Button closeButton = (Button) dialog.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Listens for Wi-Fi state changes, connectivity changes and the device-info refresh action.
	 * The flag keeps repeated onResume calls from registering the same receiver twice.
	 */
	private void registerConnectivityReceiver() {
		if(!receiverRegistered){
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO");
			this.getActivity().registerReceiver(
					connectivityReceiver, filter);
			receiverRegistered = true;
		}
		receiverRegistered = true;
	}

	private void unregisterConnectivityReceiver() {
		// Unregistering a receiver that is not registered throws on Android, hence the flag check
		// before the call.
		if(receiverRegistered) {
			this.getActivity().unregisterReceiver(
					connectivityReceiver);
		}
		receiverRegistered = false;
	}

	/**
	 * Builds the country data from Utils.getCountryList, using 0 for names, 1 for codes and 2 for
	 * CountryItem objects. It sorts the items with CustomComparator and builds one label per
	 * sorted item. If anything throws, the exception is printed and the lists stay as far as they
	 * got.
	 */
	private void loadCountryData() {
		try {
			countryNameList = new ArrayList();
			countryCodeList = new ArrayList();
			countryLabels = new ArrayList();
			// These replace the empty lists created just above; only countryLabels keeps its fresh
			// instance and is filled below.
			countryCodeList = new ArrayList(
					Utils.getCountryList(1));
			countryNameList = new ArrayList(
					Utils.getCountryList(0));

			countryItems = new ArrayList(
					Utils.getCountryList(2));
			Collections.sort(countryItems,
					new CustomComparator());
			if(countryLabels != null){
				countryLabels.clear();
				for (int i = 0; i < countryItems.size(); ++i) {
					countryLabels.add(countryItems.get(i).name.toString()
					);
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Attaches an adapter over countryLabels, so loadCountryData must run first. It then
	 * preselects the user's country when a user has been set.
	 */
	private void setupCountrySpinner(){
		try {
     	if(countrySpinner != null){
     		countryAdapter = new ArrayAdapter<String>(getContext(),R.layout.country_spinner_view,android.R.id.text1,countryLabels){
    			@Override
    			public View getDropDownView(int position, View convertView,
    							ViewGroup parent) {

    					View view = super.getDropDownView(position, convertView, parent);
    					if(view != null && (view instanceof TextView)){
    						((TextView)view).setGravity(Gravity.CENTER);
							((TextView)view).setBackgroundResource(R.drawable.list_item_highlight);
    						((TextView)view).setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));
    						((TextView)view).setTextSize(
    								TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
            						.getDimensionPixelSize(R.dimen.font_15));
    						((TextView)view).setShadowLayer(2,0,2,Integer.MIN_VALUE);
    					}
    					return view;
    			}
     			
     			@Override
     			public View getView(int position, View convertView, ViewGroup parent) {

     					View view = super.getView(position, convertView, parent);
     					if(view != null) {
     						TextView text1 = (TextView) view.findViewById(android.R.id.text1);
     						if(text1 != null){
     							text1.setTextSize(
     								TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
         						.getDimensionPixelSize(R.dimen.font_15));
     						}

     						ImageView icon = (ImageView) view.findViewById(R.id.spinner_icon);
     						if(icon != null){
     							icon.setVisibility(View.GONE);
     						}
     					}
     				return view;
     				}
     		};
     		
     		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
     		countrySpinner.setAdapter(countryAdapter);

     		countrySpinner.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View view,MotionEvent motionEvent){
                        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            Utils.hideKeyboard(getActivity(),getView());
                        }
                        return false;
                    }
             	});
            
     		countrySpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent,
                                                           View view, int position, long id) {
                                    Log.debug(logTag,"[onItemSelected] "+parent.getItemAtPosition(position).toString()+" pos :"+String.valueOf(position));
                                    if(countryCodeList != null) {
                                        // Turns a spinner position into a code through the name.
                                        // The label at that position is looked up in
                                        // countryNameList, and the same index is read from
                                        // countryCodeList. For example, if label 0 sits at index 5
                                        // of the name list, the code at index 5 is chosen.
                                        int index = countryNameList.indexOf(
                                                countryLabels.get(position));
                                        selectedCountryCode = countryCodeList.get(index).toString();
                                        String countryName = countryNameList.get(index).toString();
                                        Log.debug(logTag, "mSelectedCountryCode "+selectedCountryCode);
                                        Log.debug(logTag, "mSelectedCountry "+countryName);
                                    }
                                }
                                
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            }
                    		);

     		if(user != null) {
     			// Preselects the first item whose code equals user.country, ignoring case. Index i
     			// is valid for the spinner because countryLabels was built from countryItems in
     			// the same order.
     			for (int i = 0 ; i < countryItems.size(); ++i){
     				if(user.country.equalsIgnoreCase(
							countryItems.get(i).code.toString())){
						Log.debug(logTag, "match " +
								countryItems.get(i).code.toString() +
								" mUser.country " + user.country + " i " + i);
					if(countrySpinner != null){
						countrySpinner.setSelection(i);
                   }
                    break;
                 }
			    }
     		}
     	}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
     }

	/**
	 * Shows the bar with the no-internet text while Utils.isNetworkAvailable reports no network,
	 * and hides it otherwise.
	 */
	private void updateBottomBar() {
		Log.debug(logTag,"updateBottomBar");

		if(!Utils.isNetworkAvailable(getActivity())){
			if(bottomBar != null){
				bottomBar.setVisibility(View.VISIBLE);
				bottomBarText.setText(R.string.no_internet_connection);
			}
			Log.debug(logTag,"updateBottomBar network not available");
		} else {
			if(bottomBar != null){
				bottomBar.setVisibility(View.GONE);
			}
			Log.debug(logTag,"updateBottomBar networkavailable");
		}
	}

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			// Both network actions only refresh the offline bar.
			if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				Log.debug(logTag, "[BroadcastListener] WifiManager.WIFI_STATE_CHANGED_ACTION");
				updateBottomBar();
			}
			else if(action.equals(
        		ConnectivityManager.CONNECTIVITY_ACTION)) {
        		Log.debug(logTag, "[BroadcastListener] ConnectivityManager.CONNECTIVITY_ACTION");
				updateBottomBar();
            }
        	else if(action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO")) {
				Log.debug(logTag, "[BroadcastListener] ACTION_REFRESH_DEVICE_INFO");
				if(serialNumberEdit != null) {
					// device is captured in onActivityCreated; without it there is no serial to
					// copy.
					if (device == null) return;
					// Copies the device's serial after stripping trailing nulls. An empty value,
					// or the "DUMMYSERIALNUMBERS" placeholder in any case, clears the field
					// instead.
					String serialNumber = Utils.stripTrailingNull(device.serialNumber);
					if ((serialNumber != null) && (!serialNumber.isEmpty()) && (!serialNumber.equalsIgnoreCase("DUMMYSERIALNUMBERS"))) {
						serialNumberEdit.setText(serialNumber);
					} else {
						serialNumberEdit.setText("");
					}
				}
			}
        }
    };

	/**
	 * Ends any blink still running, then inflates a fresh animation on the bar's background and
	 * plays the default ringtone. Both happen only when the background view exists.
	 */
	private void startBottomBarBlink(){
		if(bottomBarBackground != null){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				if(blinkAnimator != null &&
						blinkAnimator.isStarted()){
					// Ending comes before the reassignment below because ending fires
					// onAnimationEnd, which nulls blinkAnimator. Done afterwards, it would null
					// the new animator.
					blinkAnimator.end();
				}
			} else {
				if(blinkAnimator != null &&
						blinkAnimator.isRunning()){
					blinkAnimator.end();
				}
			}
			blinkAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(), R.animator.bottombar_blink);
			blinkAnimator.setStartDelay(0);
			blinkAnimator.setTarget(bottomBarBackground);
			blinkAnimator.addListener(new AnimatorListenerAdapter(){
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// Dropping the reference once finished means the next call finds nothing to
					// end.
					blinkAnimator = null;
				}
			});
			blinkAnimator.start();
			Utils.playDefaultRingtone(getActivity());
		}
	}

	/**
	 * Resets calendar to now and creates the listener that writes a picked date into calendar and
	 * refreshes the field. It is called again from onResume, so the picker then reopens on today.
	 */
	private void initDatePicker(){
		calendar = Calendar.getInstance();
		dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year,
								  int monthOfYear, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateDateField();
			}
		};
	}

	private void updateDateField(){
		// The US locale keeps the year-month-day digits in ASCII whatever the device's locale is.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd", Locale.US);
		if(purchaseDateEdit != null && calendar != null) {
			purchaseDateEdit.setText(
					dateFormat.format(calendar.getTime()));
		}
	}

	/**
	 * Orders CountryItem objects by name with the arguments swapped (o2 before o1), which gives
	 * descending name order. Any other element type fails the cast.
	 */
	public class CustomComparator
            implements Comparator {
				@Override
				public int compare(Object o1, Object o2){
					return compareCountryItems((CountryItem)o1, (CountryItem)o2);
				}

				public int compareCountryItems(CountryItem o1,
												  CountryItem o2){
					return o2.getName().compareTo(o1.getName());
				}
	}

	/**
	 * Returns the fragment so it can be set up in one chained call. The user should be set before
	 * the views appear: the country preselection needs it, and Continue reads user.country and
	 * user.uId.
	 */
	public Fragment setUser(Users user){
		this.user = user;
		return this;
	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// While offline, neither button acts; the offline bar blinks and the ringtone
				// plays instead.
				if (!Utils.isNetworkAvailable(getActivity())){
				startBottomBarBlink();
				} else {

					switch (v.getId()) {
						case R.id.btn_continue: {

							if (generalError != null) {
								generalError.setText("");
							}

							// Trimmed text is copied into the member fields, which
							// onSaveInstanceState also saves.
							if (modelNumberEdit != null) {
								modelNumberEdit.setError(null);
								modelNumber = modelNumberEdit.getText().toString().trim();
							}
							if (serialNumberEdit != null) {
								serialNumberEdit.setError(null);
								serialNumber = serialNumberEdit.getText().toString().trim();
							}

							if (purchaseDateEdit != null) {
								purchaseDateEdit.setError(null);
								dateOfPurchase = purchaseDateEdit.getText().toString().trim();
							}

							// The request object is built before validation, so selectedMapping
							// must already be set. Any exception thrown here, such as a
							// non-numeric masterProductId in Integer.parseInt, is caught at the
							// end of this listener and the press does nothing.
							Products products = new Products();
							products.productId = 0;
							products.country = user.country;
							products.userId = user.uId;
							products.masterProductId = Integer.parseInt(selectedMapping.masterProductId);
							products.serialNumber = serialNumber;
							products.dateOfPurchase = dateOfPurchase;
							products.sku = selectedMapping.sku;
							products.operatingSystem = "Andoid";
							products.deviceType = "Mobile";
							// This second country assignment replaces user.country set above, so
							// the spinner's choice is what gets sent.
							products.country = selectedCountryCode;

							Log.debug(logTag,"mItemMapping.masterProductId "+selectedMapping.masterProductId);

							if(modelNumberError != null &&
									modelNumberEdit != null){
							// Checks run in the order model, serial, date. The first empty field
							// gets the "require" message and break leaves the switch, so only one
							// error shows at a time.
							if (modelNumber.isEmpty() ||
									modelNumber.equalsIgnoreCase("")) {
									modelNumberError.setText(
											getString(R.string.require));
									modelNumberEdit.setError(
											getString(R.string.require));
									break;
								} else {
									modelNumberError.setText("");
									modelNumberEdit.setError(null);
								}
							}
							if (serialNumberError != null){
								if (serialNumber.isEmpty() ||
										serialNumber.equalsIgnoreCase("")) {
									serialNumberError.setText(getString(
											R.string.require));
									serialNumberEdit.setError(getString(
											R.string.require));
									break;
								} else {
									serialNumberError.setText("");
									serialNumberEdit.setError(null);
								}
							}

							if (purchaseDateError != null) {
								if (dateOfPurchase.isEmpty() ||
										dateOfPurchase.equalsIgnoreCase("")) {
									purchaseDateError.setText(getString(R.string.require));
									purchaseDateEdit.setError(getString(R.string.require));
									break;
								} else {
									purchaseDateError.setText("");
									purchaseDateEdit.setError(null);
								}
							}

							Log.debug(logTag, "mItemMapping.modelNumber " + selectedMapping.modelNumber);

							// Submits only when the code taken from the serial contains "SONIC" or
							// equals the selected mapping's model number, ignoring case. Example:
							// serial "XXABC123ZZ" gives "ABC123", which matches model "abc123".
							if (extractModelCode(serialNumber).toUpperCase().contains("SONIC") ||
									extractModelCode(serialNumber).toUpperCase().equalsIgnoreCase(selectedMapping.modelNumber.toUpperCase()))
							{
									if(productsManager != null) {
										// Registration runs asynchronously; its outcome arrives at
										// onProductRegistered.
										productsManager.registerProduct(products);
									}
									break;
							}
							else{
								//Incorrect serial no
                                    serialNumberError.setText(
                                               getString(R.string.invalid_serial_number));
									serialNumberEdit.setError(
                                               getString(R.string.invalid_serial_number));
                                    break;
							}
						}
						case R.id.btn_cancel: {
							// Cancel leaves the screen through MainActivity.goBack.
							MainActivity.goBack(getActivity());
							break;
						}
						default:
							break;
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	};

    @Override
    public void onProductRegistered(String status, String message,
            String errorMessage, String productType) {
        Log.debug(logTag, "[onProductRegistrationSuccessful]");
        Log.debug(logTag, "[onProductRegistrationSuccessful]");
        // Of the failure messages, only the invalid-serial and already-registered ones show text
        // in the general error view; any other FAIL message leaves the screen unchanged.
        if (status.equalsIgnoreCase("FAIL")) {
            if (message.equalsIgnoreCase("Product registration failed: invalidserialnumber")){
                if (generalError != null) {
                        generalError.setText(getString(
                                    R.string.invalid_serial_number));
                }
            } else if (message.equalsIgnoreCase("Product registration failed: productexists")){
                if (generalError != null) {
                    generalError.setText(getString(R.string.product_exists));
                }
            }
        } else if (status.equalsIgnoreCase("OK")) {

            // On success, opens the step-3 fragment in the main container, passing productType
            // through withExpiryDate.
            MainActivity.showFragment(getActivity(), R.id.main_container,
                    new ProductRegistrationStep3Fragment().withExpiryDate(productType), ProductRegistrationStep3Fragment.class.getName(), R.string.product_registration);
        }
    }

    @Override
    public void onRegisteredProductsLoaded(List<ResponseRegisteredProduct> products) {
        // The remaining listener callbacks only log.
        Log.debug(logTag, "[onGetRegisteredProductsSuccessful]");
    }

    @Override
    public void onRegisteredProductsFailed(int code, String message) {
        Log.debug(logTag, "[onGetRegisteredProductsFailed]");
    }

    @Override
    public void onRegistrationFailed(String status, String message) {
        Log.debug(logTag, "[onProductRegistrationFailed]");
    }

    @Override
    public void onMappingFailed(int code, String message) {
        Log.debug(logTag, "[onProductMappingFailed]");
    }

    @Override
    public void onProductMappingsLoaded(List<ResponseMapping> mapping) {
        Log.debug(logTag, "[onProductMappingSuccessful]");
    	
    	// Runs only once productMappings exists; onActivityCreated creates it before sending the
    	// request. The mappings are copied and productNames is rebuilt in the same order, then the
    	// spinner is recreated over them.
    	if(productMappings != null){
     		productMappings.clear();
     		productMappings = new ArrayList(mapping);

     		if(mapping != null && productNames != null){
     			productNames.clear();
     			for(int i = 0; i < mapping.size(); ++i ){
     				productNames.add(mapping.get(i).productName.toString());
     			}
     	    }
     		setupProductNameSpinner();
    	}
    }

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public ProductRegistrationFragmentV2(){
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The order matters. Views are found before the country spinner is set up, and country
        // data loads before the adapter uses countryLabels. The lists and the listener exist
        // before the mappings request goes out.
        super.onActivityCreated(savedInstanceState);

		requestCameraPermission(getActivity());

        this.initViews();

        this.loadCountryData();

		this.setupCountrySpinner();

        this.deviceManager = AppServices.getInstance().getDeviceManager();
        // If a device is connected, a status request is sent; the device answer is expected to
        // bring the broadcast that fills the serial field.
        this.device = this.deviceManager.getDevice();
        // The speaker's answer brings its device information, and REFRESH_DEVICE_INFO its serial.
        if (this.deviceManager.isConnected()) {
            this.deviceManager.getRemoteManager().requestStatus();
        }

		this.productNames = new ArrayList();
        this.productMappings = new ArrayList();

        this.initDatePicker();
        // Fills the date field with today straight away, so the empty-date check rarely triggers.
        this.updateDateField();

		productsManager = ProductsManager.getInstance(this.getActivity());
		this.productsManager.setListener(this);
		if(productsManager != null){
			// An empty model number is passed when asking ProductsManager for product mappings;
			// the answer arrives at onProductMappingsLoaded.
			productsManager.getProductsByModelNumber("");
		}

		if(savedInstanceState != null){
			try {
				Log.debug(logTag, "savedInstanceState not null");

				// Keys match those written in onSaveInstanceState. A missing key gives null, which
				// leaves the matching field untouched.
				modelNumber = savedInstanceState.getString("mSaveModelNumber", null);
				productName = savedInstanceState.getString("mSaveProductName", null);
				serialNumber = savedInstanceState.getString("mSaveSerialNumber", null);
				dateOfPurchase = savedInstanceState.getString("mSaveDateOfPurchase", null);

				if (modelNumber != null && modelNumberEdit != null){
					modelNumberEdit.setText(modelNumber);
				}
				if (serialNumber != null && serialNumberEdit != null){
					serialNumberEdit.setText(serialNumber);
				}
				if (dateOfPurchase != null && purchaseDateEdit != null){
					purchaseDateEdit.setText(dateOfPurchase);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.debug(logTag, "onActivityResult resultCode "+resultCode+" requestCode "+requestCode);

        // Only a successful result with this request code is treated as a scan. The scanned text
        // replaces the serial number, and a null intent throws and is caught.
        if (requestCode == 49374 && resultCode == Activity.RESULT_OK) {
			// handle scan result
            try {
              String contents = data.getStringExtra("SCAN_RESULT");
              String format = data.getStringExtra("SCAN_RESULT_FORMAT");
              Log.debug(logTag, " contents "+contents+" format "+format);
              if(serialNumberEdit != null) {
                  serialNumberEdit
					          .setText(contents);
              }
            }
            catch(Exception e){
              e.printStackTrace();
            }
       }
    }

   @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated view to the container to the fragment
        // manager.
        return inflater.inflate(R.layout.fragment_product_registration_v2, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.debug(logTag, "onPause");
        // Pairs with the registration in onResume, so no broadcast reaches this fragment while it
        // is paused.
        this.unregisterConnectivityReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug(logTag, "onResume");
        // Re-finds the views, refreshes the offline bar, makes this fragment the ProductsManager
        // listener again and resets the date picker before listening for broadcasts.
        this.initViews();

        productsManager = ProductsManager.getInstance(this.getActivity());
		this.productsManager.setListener(this);

		this.initDatePicker();

        this.registerConnectivityReceiver();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Saves the member copies taken at the last Continue press or restore, not the live text
		// of the fields.
		savedInstanceState.putString("mSaveModelNumber", modelNumber);
		savedInstanceState.putString("mSaveProductName", productName);
		savedInstanceState.putString("mSaveSerialNumber", serialNumber);
		savedInstanceState.putString("mSaveDateOfPurchase", dateOfPurchase);

		Log.error(logTag, "[onSaveInstanceState]");
		super.onSaveInstanceState(savedInstanceState);
	}
}
