/*
 * Shows the signed-in user's profile (email, name, date of birth, country and photo) and up to two
 * registered products, and lets the user edit those details, change the photo or password, or sign
 * out. The fragment is the listener for the photo, authentication, products and users managers:
 * onActivityCreated and onResume get each manager, register this fragment, start requests, and the
 * callbacks redraw the views. onRegisteredProductsLoaded keeps the full product list, copies the
 * first two into the list shown by the recycler view, and sizes the product area to fit. A
 * broadcast receiver, registered in onResume and unregistered in onPause, relabels the product
 * area when the connected device changes. Most edits open another fragment in the main container;
 * the date of birth is picked in a dialog and sent straight to the users manager.
 */
package com.fennolor.apps.avatarconnect;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.apps.avatarconnect.widget.CircleImageView;
import com.fennolor.apps.avatarconnect.widget.StateFulRecyclerView;
import com.fennolor.apps.avatarconnect.widget.tvrecyclerview.TvGridLayoutManager;
import com.fennolor.apps.restapi.Facebook.FacebookManager;
import com.fennolor.apps.restapi.Photo.PhotoManager;
import com.fennolor.apps.restapi.RESTAPI.Authentication.AuthenticationManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ProductsManager;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseMapping;
import com.fennolor.apps.restapi.RESTAPI.Products.ResponseRegisteredProduct;
import com.fennolor.apps.restapi.RESTAPI.Users.Users;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UserInformationFragment extends Fragment implements PhotoManager.PhotoListener, AuthenticationManager.AuthenticationListener, ProductsManager.ProductsListener, UsersManager.UserManagerListener {

    private final String logTag = "AvatarConnect.UserInformationFragment";

    /**
     * Text and row views looked up by bindViews, which runs again on every onResume, so these
     * always point at the current layout.
     */
    private TextView emailText, nameText, countryText, dobText, changePasswordText, signOutText, updatePhotoText;
    private View changePasswordView, signOutView, nameChangeView, dobChangeView, countryChangeView;
    private CircleImageView profileImageView;

    private UsersManager usersManager;
    private AuthenticationManager authenticationManager;
    private FacebookManager facebookManager;
    private PhotoManager photoManager;
    /**
     * Filled in onActivityCreated; its results come back through onRegisteredProductsLoaded and
     * onRegisteredProductsFailed.
     */
    private ProductsManager productsManager = null;

    /**
     * The user whose details are shown. It is replaced from preferences, from
     * usersManager.getCurrentUser and by onUserValidated, and set to null by onValidateFailed.
     */
    private Users user;
    /**
     * Raw lists that hold country codes and display names at matching positions, so a code's index
     * also selects its name in showUserInfo. Both stay null until the end of onActivityCreated.
     */
    private ArrayList countryNames, countryCodes;
    /**
     * hasUserImage is set by refreshUserImage and decides whether the photo menu offers five
     * choices or two. facebookLinked is read once in onActivityCreated to choose the state of the
     * change-password row.
     */
    private boolean facebookLinked, hasUserImage;

    /**
     * Labels of the photo menu now showing; rebuilt each time showPhotoOptions opens the menu.
     */
    private ArrayList<String> photoOptions;

    private BroadcastReceiver deviceReceiver;
    private SbxDeviceManager deviceManager = null;
    private SbxDevice device = null;
    /**
     * Guards the receiver so it is registered at most once and unregistered only while registered.
     * Unregistering a receiver that is not registered makes Android throw
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    private StateFulRecyclerView registeredProductsRecyclerView;
    private RegisteredProductListAdapter registeredProductAdapter;
    private TvGridLayoutManager gridLayoutManager;

    /**
     * displayedProducts holds at most the first two registered products and is the list handed to
     * the adapter. registeredProducts holds the full response and is what the "more products"
     * screen and the device check use.
     */
    private ArrayList<ResponseRegisteredProduct> displayedProducts = null;
    private ArrayList<ResponseRegisteredProduct> registeredProducts = null;

    private Button registerProductButton;

    /**
     * Backs the date-of-birth dialog. initDatePicker resets it to the current date, and onDateSet
     * overwrites it with the chosen date before saving.
     */
    private Calendar dobCalendar;
    private DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * productLayout's height is set in steps of 65dp per shown product. moreProductsView is
     * visible only when there are three or more products.
     */
    private LinearLayout moreProductsView, productLayout, activeProductLayout;
    private TextView productRegistrationText;

    public UserInformationFragment() {
        // The receiver is built once in the constructor. registerDeviceReceiver and
        // unregisterDeviceReceiver therefore always pass the same instance to Android, which the
        // unregister call needs.
        deviceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                // All three device actions lead to the same refresh, because each can change
                // whether a device is connected, its name or its serial number.
                if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
                    Log.debug(logTag, "ACTION_ON_DEVICE_CONNECTED");
                    updateProductLabel();
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO")) {
                    Log.debug(logTag, "ACTION_REFRESH_DEVICE_INFO");
                    updateProductLabel();
                } else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_NAME")) {
                    Log.debug(logTag, "ACTION_REFRESH_DEVICE_NAME");
                    updateProductLabel();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. View lookups wait for onActivityCreated and onResume, which
        // run once getView() is available.
        return inflater.inflate(R.layout.fragment_user_information, container, false);
    }

    /**
     * One listener serves every clickable row and dispatches on the view id. The outer catch
     * prints any exception so that a failed navigation or dialog never escapes the click.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                switch (view.getId()) {
                    case R.id.btn_register_product: {
                        Log.debug(logTag, "btn_register_product");
                        // Passes the current user, which may be null after onValidateFailed, to
                        // the registration screen.
                        MainActivity.showFragment(getActivity(), R.id.main_container, new ProductRegistrationFragmentV2().setUser(user),
                                ProductRegistrationFragmentV2.class.getName(), R.string.product_registration);
                    }
                    break;

                    case R.id.tv_update_photo: {
                        Log.debug(logTag, "tv_update_photo");
                        try {
                            showPhotoOptions();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                    case R.id.view_change_password: {
                        Log.debug(logTag, "view_change_password");
                        // UserProfileUpdateFragment is opened in mode 0 with the change_password
                        // title, mode 1 with update_name and mode 2 with update_country.
                        MainActivity.showFragment(getActivity(), R.id.main_container, new UserProfileUpdateFragment().setMode(0),
                            UserProfileUpdateFragment.class.getName(), R.string.change_password);
                    }
                    break;

                    case R.id.view_more_products: {
                        // Hands over the full registeredProducts list, not the two items shown
                        // here.
                        MainActivity.showFragment(getActivity(), R.id.main_container, new RegisteredProductsListFragment().setRegisteredProducts(registeredProducts),
                                RegisteredProductsListFragment.class.getName(), R.string.product_warranty);
                    }
                    break;

                    case R.id.view_profile_country_change: {
                        Log.debug(logTag, "view_profile_country_change");
                        MainActivity.showFragment(getActivity(), R.id.main_container, new UserProfileUpdateFragment().setMode(2),
                            UserProfileUpdateFragment.class.getName(), R.string.update_country);
                    }
                    break;

                    case R.id.view_profile_dob_change: {
                        Log.debug(logTag, "view_profile_dob_change");
                        try {
                            Utils.hideKeyboard(getActivity(), UserInformationFragment.this.getView());
                            // The dialog opens on dobCalendar. initDatePicker resets that calendar
                            // to today on every resume, so the dialog starts at today's date until
                            // the user picks one in this session.
                            DatePickerDialog dp = new DatePickerDialog(
                                    getActivity(), dateSetListener,
                                    dobCalendar.get(Calendar.YEAR), dobCalendar.get(Calendar.MONTH), dobCalendar.get(Calendar.DAY_OF_MONTH));
                            // Caps the picker at the current moment so a birth date in the future
                            // cannot be chosen.
                            dp.getDatePicker().setMaxDate(System.currentTimeMillis());
                            dp.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                    case R.id.view_profile_name_change: {
                        Log.debug(logTag, "view_profile_name_change");
                        MainActivity.showFragment(getActivity(), R.id.main_container, new UserProfileUpdateFragment().setMode(1),
                                UserProfileUpdateFragment.class.getName(), R.string.update_name);
                    }
                    break;

                    case R.id.view_sign_out: {
                        Log.debug(logTag, "view_sign_out");

                        // Logs out of Facebook first, then the users manager, then clears the
                        // cached user. onLoggedOut, whenever it is delivered, clears the cache
                        // again and hands off to MainActivity.handleLogout.
                        if (facebookManager != null)
                            facebookManager.logout();

                        // usersManager is null between onPause and the next onResume, so in that
                        // window only the Facebook logout runs.
                        if (usersManager != null) {
                            usersManager.logout();
                            PreferencesUtils.removeActiveUserInformation(getActivity());
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onForgotPasswordUpdated() {

    }

    /**
     * Picks the image for the profile view and sets hasUserImage to match. Nothing happens unless
     * the photo manager, the Facebook manager and the view all exist. With a Facebook session,
     * only the presence of a profile picture URL is checked. Otherwise the given file is shown
     * when the user is known, the file is non-null and the file exists. Every other case shows the
     * default avatar and clears the flag. Example: deleted=true without a Facebook session shows
     * the default avatar and sets hasUserImage to false.
     */
    private void refreshUserImage(File imageFile, boolean deleted) {
        try {
            Log.debug(logTag, "refreshUserImage");
            if (photoManager != null && facebookManager != null && profileImageView != null) {
                if (facebookManager.checkFacebookToken()) {
                    // With a URL, only the flag is set and the view keeps its current image. With
                    // no URL, the view falls back to the default avatar.
                    if (facebookManager.getProfilePictureUrl(200) != null) {
                        hasUserImage = true;
                    } else {
                        profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.svg_icn_user_avatar));
                        hasUserImage = false;
                    }
                } else {
                    if (deleted) {
                        profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.svg_icn_user_avatar));
                        hasUserImage = false;
                    } else {
                        if (user != null) {
                            final File pictureFile = imageFile;
                            if (pictureFile != null) {
                                if (pictureFile.exists()) {
                                    // The photo manager decodes the saved file into the bitmap
                                    // shown in the circular view.
                                    Bitmap b = photoManager.getBitmap(pictureFile.getAbsoluteFile());
                                    profileImageView.setImageBitmap(b);
                                    hasUserImage = true;
                                } else {
                                    profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.svg_icn_user_avatar));
                                    hasUserImage = false;
                                }
                            } else {
                                profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.svg_icn_user_avatar));
                                hasUserImage = false;
                            }
                        } else {
                            profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.svg_icn_user_avatar));
                            hasUserImage = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFacebookValidated() {

    }

    @Override
    public void onGoogleValidated() {

    }

    @Override
    public void onLoginSucceeded() {

    }

    /**
     * Clears the cached user and lets MainActivity run its logout handling for the current
     * activity.
     */
    @Override
    public void onLoggedOut() {
        Log.debug(logTag, "onLogoutSuccessful");
        PreferencesUtils.removeActiveUserInformation(getActivity());
        MainActivity.handleLogout(getActivity());
    }

    @Override
    public void onLoginFailed(int errorCode, String errorMessage) {

    }

    /**
     * Registers the receiver for the three device actions, the same ones it handles. The flag
     * makes repeated onResume calls harmless.
     */
    private void registerDeviceReceiver() {
        if (!receiverRegistered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_NAME");
            getActivity().registerReceiver(deviceReceiver, intentFilter);
        }
        receiverRegistered = true;
    }

    /**
     * Fills the profile views from the given user, skipping any view that is not yet bound. A
     * single catch covers the whole block, so an error in one field also skips the fields that
     * come after it.
     */
    private void showUserInfo(Users userInfo) {
        if (userInfo != null) {
            try {
                if (emailText != null) {
                    emailText.setText(userInfo.email);
                }

                if (nameText != null) {
                    // The name is shown as last name followed by first name.
                    nameText.setText(userInfo.lastName + " " + userInfo.firstName);
                }

                if (dobText != null) {
                    String date = userInfo.dateOfBirth;
                    // Keeps only the date part of an ISO-style timestamp: "1990-05-12T00:00:00"
                    // becomes "1990-05-12". A value without "T" makes substring throw, and then
                    // the country below is not shown either.
                    String dob = date.substring(0, date.indexOf("T"));
                    dobText.setText(dob);
                }

                int countryIndex = 0;
                // countryCodes is still null when onActivityCreated calls this, so the country
                // first appears after onResume.
                if (countryCodes != null) {
                    // Looks up the user field, not the argument. Both callers set user to the same
                    // object before calling.
                    int index = countryCodes.indexOf(user.country);
                    Log.debug(logTag, "index " + index);
                    // An unknown or missing country code keeps index 0, so the first country name
                    // is shown.
                    if (index >= 0) {
                        countryIndex = index;
                    }

                    if (countryText != null) {
                        countryText.setText(countryNames.get(countryIndex).toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Paired with registerDeviceReceiver and called from onPause, so broadcasts only reach the
     * fragment while it is resumed.
     */
    private void unregisterDeviceReceiver() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(deviceReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Called by the photo manager to launch camera or gallery intents from this fragment. The
     * request code type comes back through onActivityResult, which passes it to the photo manager.
     */
    @Override
    public void onStartActivity(Intent intent, int type) {
        Log.debug(logTag, "onStartActivityResult type " + type);
        try {
            startActivityForResult(intent, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the validated user as current, redraws the profile, and stores the user in preferences
     * so the next resume can show it at once from the cache.
     */
    @Override
    public void onUserValidated(Users userInfo) {
        Log.debug(logTag, "OnRetrieveUserSuccess");

        user = userInfo;
        Log.debug(logTag, "[OnRetrieveUserSuccess] firstName " + userInfo.firstName);
        Log.debug(logTag, "[OnRetrieveUserSuccess] lastName " + userInfo.lastName);
        Log.debug(logTag, "[OnRetrieveUserSuccess] country " + userInfo.country);
        Log.debug(logTag, "[OnRetrieveUserSuccess] email " + userInfo.email);
        Log.debug(logTag, "[OnRetrieveUserSuccess] dateOfBirth " + userInfo.dateOfBirth);
        Log.debug(logTag, "[OnRetrieveUserSuccess] facebookId " + userInfo.facebookId);
        Log.debug(logTag, "[OnRetrieveUserSuccess] regSource " + userInfo.regSource);

        showUserInfo(userInfo);

        PreferencesUtils.setActiveUserInformation(getActivity(), userInfo);
    }

    /**
     * Builds a one-column grid with every item one span wide, so products stack vertically. It
     * makes a new adapter on displayedProducts each time it runs, both when the fragment is
     * created and after products load.
     */
    private void setupRecyclerView() {
        try {
            Log.debug(logTag, "constructRecyclerView");
            gridLayoutManager = new TvGridLayoutManager(getContext(), 1);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });

            // The recycler view is found through the activity, so it may be null and is checked
            // before use.
            if (registeredProductsRecyclerView != null) {
               Log.debug(logTag, "mRcyclerViewRegisteredProducts not null");
               registeredProductsRecyclerView.setHasFixedSize(true);
               registeredProductsRecyclerView.setLayoutManager(gridLayoutManager);


                // The adapter wraps the same displayedProducts list that
                // onRegisteredProductsLoaded clears and refills.
                registeredProductAdapter = new RegisteredProductListAdapter(displayedProducts, getActivity());
                if (registeredProductAdapter != null) {
                    Log.debug(logTag, "mRegisteredProductListAdapter not null");
                    registeredProductsRecyclerView.setAdapter(registeredProductAdapter);
                    registeredProductAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view and attaches the shared click listener. It dereferences each row it
     * looks up without a null check, so the layout must contain all of them and getView() must be
     * non-null.
     */
    private void bindViews() {
        emailText = (TextView) getView().findViewById(R.id.tv_email_address);
        nameText = (TextView) getView().findViewById(R.id.tv_user_name);
        countryText = (TextView) getView().findViewById(R.id.tv_user_country);
        dobText = (TextView) getView().findViewById(R.id.tv_user_dob);
        changePasswordText = (TextView) getView().findViewById(R.id.tv_change_password);
        signOutText = (TextView) getView().findViewById(R.id.tv_sign_out);
        updatePhotoText = (TextView) getView().findViewById(R.id.tv_update_photo);

        changePasswordView = (View) getView().findViewById(R.id.view_change_password);
        signOutView = (View) getView().findViewById(R.id.view_sign_out);
        nameChangeView = (View) getView().findViewById(R.id.view_profile_name_change);
        dobChangeView = (View) getView().findViewById(R.id.view_profile_dob_change);
        countryChangeView = (View) getView().findViewById(R.id.view_profile_country_change);

        profileImageView = (CircleImageView) getView().findViewById(R.id.imageview_profile_pic);

        registerProductButton = (Button) getView().findViewById(R.id.btn_register_product);

        moreProductsView = (LinearLayout) getView().findViewById(R.id.view_more_products);

        // Unlike the other lookups, this one searches the whole activity rather than the
        // fragment's own view.
        registeredProductsRecyclerView = (StateFulRecyclerView) UserInformationFragment.this.getActivity().findViewById(R.id.registered_product_recycler_view);

        productLayout = (LinearLayout) getView().findViewById(R.id.linear_view_product);

        activeProductLayout = (LinearLayout) getView().findViewById(R.id.linear_view_active_product);

        productRegistrationText = (TextView) getView().findViewById(R.id.product_registration);

        changePasswordView.setOnClickListener(clickListener);
        signOutView.setOnClickListener(clickListener);
        nameChangeView.setOnClickListener(clickListener);
        countryChangeView.setOnClickListener(clickListener);
        dobChangeView.setOnClickListener(clickListener);
        updatePhotoText.setOnClickListener(clickListener);
        registerProductButton.setOnClickListener(clickListener);
        moreProductsView.setOnClickListener(clickListener);
    }

    /**
     * The photo manager reports a saved (for example rotated) picture; the view reloads from that
     * file.
     */
    @Override
    public void onPictureSaved(File photoFile) {
        Log.debug(logTag, "onFileRotated");
        refreshUserImage(photoFile, false);
    }

    @Override
    public void onPasswordUpdated(String message) {
        Log.debug(logTag, "onPasswordChangeSuccess");
    }

    @Override
    public void onPasswordUpdateFailed(int errorCode, String errorMessage) {
        Log.debug(logTag, "onPasswordChangeFailed");
    }

    @Override
    public void onRegistered(String accessToken, String userEmail) {

    }

    @Override
    public void onRegistrationFailed(String errorCode, String errorMessage) {

    }

    /**
     * Builds the photo menu from hasUserImage. With an image it offers delete, take new, upload
     * and the two rotations; without one it offers only take new and upload. A choice is matched
     * by comparing its label with the string resources, ignoring case, so each label must differ
     * from the others.
     */
    private void showPhotoOptions() {

        try {
            if (hasUserImage) {

                photoOptions = new ArrayList<>();

                photoOptions.add(getString(R.string.delete_image));
                photoOptions.add(getString(R.string.take_new));
                photoOptions.add(getString(R.string.upload_image));
                photoOptions.add(getString(R.string.rotate_image_clockwise));
                photoOptions.add(getString(R.string.rotate_image_anti_clockwise));

                // Converts the labels to the CharSequence array that AlertDialog.Builder.setItems
                // takes. The click handler reads the chosen label back by index from the same
                // array.
                final CharSequence[] items = photoOptions.toArray(new CharSequence[photoOptions.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        //Edit Selected
                        final String selectedItem = items[item].toString();
                        Log.debug("ActionSelected", selectedItem);
                        if (selectedItem.equalsIgnoreCase(getString(R.string.view_image))) {
                            // Viewing the image needs no action
                        } else if (selectedItem.equalsIgnoreCase(getString(R.string.delete_image))) {
                            if (photoManager != null) {
                                photoManager.deletePicture();
                            }
                        } else if (selectedItem.equalsIgnoreCase(getString(R.string.take_new))) {
                            if (photoManager != null) {
                                photoManager.startCapture();
                            }
                        } else if (selectedItem.equalsIgnoreCase(getString(R.string.rotate_image_clockwise))) {
                            if (photoManager != null) {
                                // Rotation goes through saveImage with +90 degrees for the
                                // clockwise label and -90 for the anticlockwise one; the result
                                // comes back through onPictureSaved.
                                photoManager.saveImage(90.0f);
                            }
                        } else if (selectedItem.equalsIgnoreCase(getString(R.string.rotate_image_anti_clockwise))) {
                            if (photoManager != null) {
                                photoManager.saveImage(-90.0f);
                            }
                        } else if (selectedItem.equalsIgnoreCase(getString(R.string.upload_image))) {
                            if (photoManager != null) {
                                photoManager.startPickPicture();
                            }
                        }
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {

                photoOptions = new ArrayList<>();
                photoOptions.add(getString(R.string.take_new));
                photoOptions.add(getString(R.string.upload_image));

                final CharSequence[] items = photoOptions.toArray(new CharSequence[photoOptions.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        //Edit Selected
                        final String selectedItem = items[item].toString();
                        Log.debug("ActionSelected", selectedItem);
                        if (selectedItem.equalsIgnoreCase(getString(R.string.take_new))) {
                            if (photoManager != null) {
                                photoManager.startCapture();
                            }
                        } else if (selectedItem.equalsIgnoreCase(getString(R.string.upload_image))) {
                            if (photoManager != null) {
                                photoManager.startPickPicture();
                            }
                        }
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no product list, the "more products" entry is hidden.
     */
    @Override
    public void onRegisteredProductsFailed(int errorCode, String errorMessage) {
        if (moreProductsView != null) {
            moreProductsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMappingFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onNewPictureTaken(File photoFile) {
        Log.debug(logTag, "onImageCaptured");
        refreshUserImage(photoFile, false);
    }

    @Override
    public void onProductRegistered(String productFullName, String productName, String productModelNumber, String productImageUrl) {

    }

    /**
     * Copies the response into a new full list and refreshes the device label against it. The
     * "more" entry appears only for three or more products, and the first two go into
     * displayedProducts. Example: five products show two rows, a 130dp product area and a visible
     * "more" entry; one product shows one 65dp row and no "more" entry.
     */
    @Override
    public void onRegisteredProductsLoaded(List<ResponseRegisteredProduct> response) {
        Log.debug(logTag, "onGetRegisteredProductsSuccessful");

        registeredProducts = new ArrayList<>(response);

        updateProductLabel();

        if (moreProductsView != null) {
            if (registeredProducts.size() < 3) {
                moreProductsView.setVisibility(View.GONE);
            } else {
                moreProductsView.setVisibility(View.VISIBLE);
            }
        }

        // Clears the old displayed items before refilling, so repeated loads never show more than
        // two.
        if (displayedProducts != null) {
            displayedProducts.clear();
        }

        int counter = 0;
        for (int i = 0; i < registeredProducts.size(); ++i) {
            // Because counter stops at 2, the loop adds only the first two items. It still walks
            // the rest of the list without adding anything.
            if (counter < 2) {
                try {
                    displayedProducts.add(registeredProducts.get(i));
                    Log.debug(logTag, "arrayList.get(i) " + registeredProducts.get(i).productName);
                    counter++;
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Posts the height change to the UI thread, since view layout changes must run there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (productLayout != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) productLayout.getLayoutParams();

                    // displayedProducts never holds more than two items, so these three cases
                    // cover every size it can reach.
                    if (displayedProducts != null) {
                        switch (displayedProducts.size()) {
                            case 0: {
                                params.height = (int) Utils.dipToPixels(0.0f);
                            }
                            break;

                            case 1: {
                                params.height = (int) Utils.dipToPixels(65.0f);
                            }
                            break;

                            case 2: {
                                params.height = (int) Utils.dipToPixels(130.0f);
                            }
                            break;
                        }
                    }

                    productLayout.setLayoutParams(params);
                }
            }
        });

        setupRecyclerView();
    }

    @Override
    public void onPictureSelected(File photoFile) {
        Log.debug(logTag, "onImageSeleted");
        refreshUserImage(photoFile, false);
    }

    @Override
    public void onRegisterFailed(String errorMessage) {

    }

    /**
     * Drops the user, so later photo refreshes show the default avatar and product registration
     * receives null.
     */
    @Override
    public void onValidateFailed(String errorMessage) {
        Log.debug(logTag, "OnRetrieveUserFailed");
        user = null;
    }

    @Override
    public void onUpdated(String success) {
        Log.debug(logTag, "OnUpdateUserInfoSuccess");
    }

    @Override
    public void onUpdateFailed(String failed) {

    }

    @Override
    public void onForgotPasswordSent() {

    }

    @Override
    public void onForgotPasswordFailed(String failed) {

    }

    @Override
    public void onForgotPasswordUpdateFailed(String failed) {

    }

    @Override
    public void onFacebookValidateFailed(String failed) {

    }

    @Override
    public void onGoogleValidateFailed(String failed) {

    }

    /**
     * Sets the flag before refreshing. Without a Facebook session, refreshUserImage then resets it
     * to false and shows the default avatar; if any of the managers it needs is missing, the flag
     * stays true.
     */
    @Override
    public void onPictureDeleted() {
        Log.debug(logTag, "onFileDeleted");
        hasUserImage = true;
        refreshUserImage(null, true);
    }

    @Override
    public void onProductMappingsLoaded(List<ResponseMapping> response) {

    }

    /**
     * Resets the calendar to now and builds the listener the date dialog reports to. Called from
     * onActivityCreated and onResume, so the dialog always has a listener.
     */
    private void initDatePicker() {
        dobCalendar = Calendar.getInstance();
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months start at 0, like Calendar.MONTH, so the value is stored as
                // given. Year 1990, month 4, day 12 is May 12, 1990.
                dobCalendar.set(Calendar.YEAR, year);
                dobCalendar.set(Calendar.MONTH, monthOfYear);
                dobCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                saveDateOfBirth();
            }
        };
    }

    /**
     * Shows the chosen date and sends it to the users manager. The Users object carries only
     * dateOfBirth.
     */
    private void saveDateOfBirth() {
        try {
            // Locale.US keeps the digits in ASCII on any device locale. The May 12, 1990 example
            // becomes "1990-05-12".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            final String dateStr = sdf.format(dobCalendar.getTime());

            if (dobText != null) {
                dobText.setText(dateStr);
            }

            if (usersManager != null) {
                Users values = new Users();
                values.dateOfBirth = dateStr;
                usersManager.updateProfile(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the product heading from the device state. It shows new_product when no device is
     * connected or when the connected device is already registered. For a connected device that is
     * not registered, it shows the device's friendly name when both its address and name are
     * non-empty, and the app name otherwise.
     */
    private void updateProductLabel() {
        try {
            if (productRegistrationText != null) {
                if (deviceManager != null && deviceManager.isConnected()) {
                    //Has device connected
                    if (isCurrentDeviceRegistered()) {
                        productRegistrationText.setText(getString(R.string.new_product));
                    } else {
                        // device is the object fetched once in onActivityCreated; its fields are
                        // read here each time the label refreshes.
                        if (!device.address.equalsIgnoreCase("") && !device.friendlyName.isEmpty()) {
                            productRegistrationText.setText(device.friendlyName);
                        } else {
                            productRegistrationText.setText(getString(R.string.app_name));
                        }

                        Log.debug(logTag, "mDevice.DEVICE_NAME " + device.friendlyName);
                    }
                } else {
                    productRegistrationText.setText(getString(R.string.new_product));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the connected device's serial number matches, ignoring case, one in
     * registeredProducts. Before products load, the list is empty and the answer is false.
     */
    private boolean isCurrentDeviceRegistered() {
        try {
            if (deviceManager != null && deviceManager.isConnected()) {
                String deviceSerial = device.serialNumber;
                // Takes characters 11 to 16 of the serial number, used only for logging. A serial
                // shorter than 17 characters throws, and the catch below makes the method return
                // false.
                String deviceName = deviceSerial.substring(11, 17);

                Log.debug(logTag, "serialNo " + deviceSerial);
                Log.debug(logTag, "modelNo " + deviceName);

                if (registeredProducts != null) {
                    for (int index = 0; index < registeredProducts.size(); index++) {
                        if (registeredProducts.get(index).serialNumber.equalsIgnoreCase(deviceSerial)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The device manager is read first because updateProductLabel and
        // isCurrentDeviceRegistered need it. The lists are created before setupRecyclerView passes
        // displayedProducts to the adapter. bindViews runs before setupRecyclerView, which needs
        // the recycler view.
        deviceManager = AppServices.getInstance().getDeviceManager();
        device = deviceManager.getDevice();

        displayedProducts = new ArrayList<>();
        registeredProducts = new ArrayList<>();

        initDatePicker();

        bindViews();

        setupRecyclerView();

        authenticationManager = AuthenticationManager.getInstance(getActivity());
        if (authenticationManager != null) {
            authenticationManager.setListener(this);
        }

        // Shows the cached user from preferences at once, then replaces the field with the users
        // manager's current user.
        user = PreferencesUtils.getActiveUserInformation(getActivity());
        showUserInfo(user);

        usersManager = UsersManager.getInstance(getActivity());
        if (usersManager != null) {
            usersManager.setListener(this);
            user = usersManager.getCurrentUser();
        }

        photoManager = PhotoManager.getInstance(getActivity());
        // The photo manager is set up only when a user is known; its file name comes from the
        // user's email.
        if (photoManager != null && user != null) {
            photoManager.setFileName(user.email);
            photoManager.setImageSize(100);
            photoManager.setListener(this);
        }

        facebookManager = FacebookManager.getInstance(getActivity());
        if (facebookManager != null) {
            facebookLinked = facebookManager.checkFacebookToken();
        }

        productsManager = ProductsManager.getInstance(getActivity());
        if (productsManager != null) {
            productsManager.setListener(this);
            // Starts loading the registered products; the result arrives in
            // onRegisteredProductsLoaded or onRegisteredProductsFailed.
            productsManager.getRegisteredProducts();
            productsManager.getProductsByModelNumber("");
        }

        // The photo link is hidden in both branches. With a Facebook session, the change-password
        // row is also disabled and dimmed to half opacity.
        if (updatePhotoText != null && changePasswordView != null) {
            if (facebookLinked) {
                updatePhotoText.setVisibility(View.GONE);
                changePasswordView.setEnabled(false);
                changePasswordView.setAlpha(0.5f);
            } else {
                updatePhotoText.setVisibility(View.GONE);
                changePasswordView.setEnabled(true);
                changePasswordView.setAlpha(1.0f);
            }
        }

        setHasOptionsMenu(true);

        countryNames = new ArrayList();
        countryCodes = new ArrayList();
        // The code list uses argument 1 and the name list argument 0; showUserInfo pairs them by
        // position.
        countryCodes = new ArrayList(Utils.getCountryList(1));
        countryNames = new ArrayList(Utils.getCountryList(0));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.debug(logTag, "onActivityResult requestCode " + requestCode);
        if (photoManager != null) {
            photoManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Drops the users manager reference and stops device broadcasts. Sign-out and date-of-birth
     * saving do nothing with the users manager until onResume gets it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (usersManager != null) {
            usersManager = null;
        }

        unregisterDeviceReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the date picker setup and the view binding again, so the calendar and the view
        // references are fresh whenever the fragment returns.
        initDatePicker();
        bindViews();

        registerDeviceReceiver();

        authenticationManager = AuthenticationManager.getInstance(getActivity());
        if (authenticationManager != null) {
            authenticationManager.setListener(this);
        }

        user = PreferencesUtils.getActiveUserInformation(getActivity());
        // Shows the cached user first; onResume then reads the current user from the users manager
        // and starts token validation. onUserValidated redraws the views and caches the user
        // again.
        showUserInfo(user);

        usersManager = UsersManager.getInstance(getActivity());
        if (usersManager != null) {
            usersManager.setListener(this);
            user = usersManager.getCurrentUser();
            usersManager.validateUsersToken();
        }

        // Uses the photo manager obtained in onActivityCreated to reload the stored picture file
        // for the current user.
        if (photoManager != null && user != null) {
            photoManager.setFileName(user.email);
            photoManager.setImageSize(100);
            photoManager.setListener(this);

            final File pictureFile = photoManager.getPictureFile();
            refreshUserImage(pictureFile, false);
        }

        facebookManager = FacebookManager.getInstance(getActivity());
        if (facebookManager != null) {

        }

        // Hides any soft keyboard left open, for example by a profile edit screen.
        Utils.hideKeyboard(getActivity(), getView());
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
