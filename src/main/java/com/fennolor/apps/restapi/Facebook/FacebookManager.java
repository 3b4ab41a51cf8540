/*
 * Wraps the Facebook SDK for sign-in, profile lookup and logout, and reports results to one
 * registered listener. getInstance lazily creates a shared manager whose constructor initializes
 * the SDK and starts an empty FacebookProfile. signInWithFacebook must run first: it creates the
 * CallbackManager and wires the login button to it. A successful login starts an asynchronous
 * Graph "me" request whose callback saves the token, email and birthday through
 * FacebookPreferences, refreshes the SDK profile, then overwrites the shared profile with the
 * Graph fields and hands it to onProfileReceived. Logout clears the stored token and email and
 * resets the profile.
 */
package com.fennolor.apps.restapi.Facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.fennolor.apps.restapi.Log;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;

public class FacebookManager {

  /**
   * Created by signInWithFacebook; stays null until then, which is what getCallbackManager returns
   * before sign-in.
   */
  private CallbackManager callbackManager;
  /**
   * Only one listener is held; every callback site checks it for null, so events are silently
   * dropped while none is set.
   */
  private FacebookListener listener;
  private Context context;
  private AccessToken accessToken;
  /**
   * Shared result object filled by fetchFacebookProfile, checkFacebookToken and the login
   * callback; initSdk and logout replace it with an empty one.
   */
  private FacebookProfile profile;
  private Profile sdkProfile;
  /**
   * Lazily created shared manager; clearInstance resets it so the next getInstance builds a new
   * one.
   */
  private static FacebookManager instance = null;

  /**
   * Synchronized so concurrent first calls create only one manager; once it exists, the context
   * passed on later calls is ignored.
   */
  public static synchronized FacebookManager getInstance(final Context context) {
    if (instance == null) {
      instance = new FacebookManager(context);
      Log.error("CtRESTAPI.FacebookManager", "[FacebookManager] Instantiated.");
    }
    return instance;
  }

  /**
   * Calls initSdk, so every new manager starts with an empty profile even when the SDK was already
   * initialized.
   */
  public FacebookManager(Context context) {
    this.context = context;
    listener = null;
    accessToken = null;
    profile = null;
    sdkProfile = null;
    initSdk();
  }

  /**
   * onProfileReceived follows a successful Graph login, onLoginFailed follows a cancel or an
   * error, onProfileStatus comes from fetchFacebookProfile and onLogout from logout.
   */
  public interface FacebookListener {
    public void onProfileReceived(FacebookProfile profile);

    public void onLoginFailed();

    public void onProfileStatus(boolean valid);

    public void onLogout();
  }

  /**
   * The same size is used for width and height, e.g. size 200 gives
   * ".../picture?type=square&width=200&height=200". Without a known id it calls checkFacebookToken
   * to load one but still returns null for this call, so the caller has to ask again.
   */
  public String getProfilePictureUrl(int size) {
    String fb_url = null;
    try {
      Log.debug("CtRESTAPI.FacebookManager", "[getFacebookProfileUrl]");
      String profilePictureDimension = String.valueOf(size);
      if (profile != null && profile.id != null) {
        fb_url =
            "https://graph.facebook.com/"
                + profile.id
                + "/picture?type=square&width="
                + profilePictureDimension
                + "&height="
                + profilePictureDimension;
        Log.debug("CtRESTAPI.FacebookManager", "facebookid " + profile.id);
        Log.debug("CtRESTAPI.FacebookManager", "facebookPhotoUrl " + fb_url);
      } else {
        checkFacebookToken();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return fb_url;
  }

  /**
   * Resets the profile, and initializes the SDK only if that has not happened yet; the init
   * callback just logs whether a current, unexpired token exists.
   */
  public void initSdk() {
    profile = new FacebookProfile();
    if (!FacebookSdk.isInitialized()) {
      FacebookSdk.sdkInitialize(
          context.getApplicationContext(),
          new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {

              if (hasValidToken()) {
                Log.debug("CtRESTAPI.FacebookManager", "is logged in");
              } else {
                Log.debug("CtRESTAPI.FacebookManager", "is not logged in");
              }
            }
          });
    }
  }

  /**
   * A token counts as valid only when one exists and has not expired; the local variable hides the
   * field of the same name.
   */
  private boolean hasValidToken() {

    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken == null || accessToken.isExpired()) {
      return false;
    }

    return true;
  }

  public void setListener(FacebookListener listener) {

    this.listener = listener;
  }

  /**
   * Each call builds a fresh CallbackManager and registers the callback on the given button; it
   * returns false only if that setup throws.
   */
  public synchronized boolean signInWithFacebook(LoginButton mLoginButton) {

    try {
      Log.debug("CtRESTAPI.FacebookManager", "signInWithFacebook");
      callbackManager = CallbackManager.Factory.create();
      registerLoginCallback(mLoginButton);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Only the static reference is dropped; anyone still holding this manager can keep using it.
   */
  public void clearInstance() {

    instance = null;
  }

  /**
   * Requests a profile refresh and then reads the profile the SDK currently holds. Names, id,
   * picture and link come from that profile; email and birthday come from FacebookPreferences,
   * where the login callback saved them. Returns null when the SDK has no profile or any step
   * throws.
   */
  public FacebookProfile fetchFacebookProfile() {

    try {
      Log.debug("CtRESTAPI.FacebookManager", "getFacebookProfile");
      Profile.fetchProfileForCurrentAccessToken();
      sdkProfile = Profile.getCurrentProfile();

      if (sdkProfile != null) {

        String profileName = sdkProfile.getName();
        String profileFirstName = sdkProfile.getFirstName();
        String profileLastName = sdkProfile.getLastName();
        String profileId = sdkProfile.getId();
        Uri profileLinkUri = sdkProfile.getLinkUri();
        Uri profilePic = sdkProfile.getProfilePictureUri(20, 20);

        Log.debug("CtRESTAPI.FacebookManager", "profileName " + profileName);
        Log.debug("CtRESTAPI.FacebookManager", "profileFirstName " + profileFirstName);
        Log.debug("CtRESTAPI.FacebookManager", "profileLastName " + profileLastName);
        Log.debug("CtRESTAPI.FacebookManager", "profileId " + profileId);
        Log.debug("CtRESTAPI.FacebookManager", "profileLinkUri " + profileLinkUri);
        Log.debug("CtRESTAPI.FacebookManager", "profilePic " + profilePic);

        profile.name = profileName;
        profile.firstName = profileFirstName;
        profile.lastName = profileLastName;
        profile.email = FacebookPreferences.getEmail(context);
        profile.birthday = FacebookPreferences.getDob(context);
        profile.id = profileId;
        profile.pictureUrl = profilePic.toString();
        profile.linkUrl = profileLinkUri.toString();

        // sdkProfile is non-null inside this branch, so the listener is always told true here.
        if (listener != null)
          listener.onProfileStatus(sdkProfile != null ? true : false);

        return profile;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Counts the presence of an SDK profile as a valid token, and on success copies the name fields
   * and id that getProfilePictureUrl needs. Any exception leaves the result false.
   */
  public boolean checkFacebookToken() {

    boolean valid = false;
    try {

      Profile.fetchProfileForCurrentAccessToken();
      sdkProfile = Profile.getCurrentProfile();

      if (sdkProfile != null) {

        profile.name = sdkProfile.getName();
        profile.firstName = sdkProfile.getFirstName();
        profile.lastName = sdkProfile.getLastName();
        profile.id = sdkProfile.getId();
        Log.debug("CtRESTAPI.FacebookManager", "isFacebookTokenValid true");
        valid = true;
      } else {
        Log.debug("CtRESTAPI.FacebookManager", "isFacebookTokenValid false");
        valid = false;
      }
    } catch (Exception e) {

      e.printStackTrace();
    }
    return valid;
  }

  /**
   * Yields the token saved at login, an empty string when none is stored or the preferences were
   * wiped, or null if reading throws.
   */
  public String getSavedToken() {

    String token = null;
    try {
      token = FacebookPreferences.getFacebookToken(context);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return token;
  }

  /**
   * Asks for email, profile, birthday, location and hometown read permissions. On success it sends
   * a Graph request for the listed fields; cancel and error both map to onLoginFailed.
   */
  private void registerLoginCallback(LoginButton loginButton) {

    Log.debug("CtRESTAPI.FacebookManager", "FacebookLoginRegisterCallback");
    loginButton.setReadPermissions(
        "email", "public_profile", "user_birthday", "user_location", "user_hometown");
    loginButton.registerCallback(
        callbackManager,
        new FacebookCallback<LoginResult>() {

          @Override
          public void onSuccess(LoginResult loginResult) {

            GraphRequest request =
                GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {

                      @Override
                      public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                        Log.debug("CtRESTAPI.FacebookManager", "response " + response);
                        // Only an error-free reply is processed; on a Graph error the listener
                        // hears nothing.
                        if (response.getError() == null) {
                          String user_lastname = jsonObject.optString("last_name");
                          String user_firstname = jsonObject.optString("first_name");
                          String user_email = response.getJSONObject().optString("email");
                          String user_id = jsonObject.optString("id");
                          String user_dob = jsonObject.optString("birthday");
                          String user_name = jsonObject.optString("name");
                          String user_token = loginResult.getAccessToken().getToken();

                          // Persisted before fetchFacebookProfile runs, so that method reads the
                          // fresh email and birthday from the preferences.
                          FacebookPreferences.saveToken(context, user_token);
                          FacebookPreferences.saveEmail(context, user_email);
                          FacebookPreferences.saveDob(context, user_dob);

                          Log.debug(
                              "CtRESTAPI.FacebookManager",
                              "[FacebookLoginRegisterCallback] user_lastname " + user_lastname);
                          Log.debug(
                              "CtRESTAPI.FacebookManager",
                              "[FacebookLoginRegisterCallback] user_firstname " + user_firstname);
                          Log.debug(
                              "CtRESTAPI.FacebookManager",
                              "[FacebookLoginRegisterCallback] user_email " + user_email);
                          Log.debug(
                              "CtRESTAPI.FacebookManager",
                              "[FacebookLoginRegisterCallback] user_id " + user_id);
                          Log.debug(
                              "CtRESTAPI.FacebookManager",
                              "[FacebookLoginRegisterCallback] user_dob " + user_dob);
                          Log.debug(
                              "CtRESTAPI.FacebookManager",
                              "[FacebookLoginRegisterCallback] user_name " + user_name);
                          Log.debug(
                              "CtRESTAPI.FacebookManager",
                              "[FacebookLoginRegisterCallback] user_token received");

                          // Fills the SDK-derived picture and link URLs, and may call
                          // onProfileStatus first; the assignments below then overwrite names,
                          // email, birthday and id with the Graph values and add the token.
                          fetchFacebookProfile();

                          try {
                            profile.name = user_name;
                            profile.firstName = user_firstname;
                            profile.lastName = user_lastname;
                            profile.email = user_email;
                            profile.birthday = user_dob;
                            profile.token = user_token;
                            profile.id = user_id;

                            if (listener != null) listener.onProfileReceived(profile);

                          } catch (Exception e) {
                            e.printStackTrace();
                          }
                        }
                      }
                    });

            Bundle parameters = new Bundle();
            parameters.putString(
                "fields", "last_name,first_name,email,id,birthday,name," + "picture.type(large)");
            request.setParameters(parameters);
            request.executeAsync();
          }

          // Cancelling is reported the same way as an error, so listeners cannot tell the two
          // apart.
          @Override
          public void onCancel() {

            if (listener != null) listener.onLoginFailed();
          }

          @Override
          public void onError(FacebookException error) {

            Log.debug("CtRESTAPI.FacebookManager", "exception " + error.toString());
            if (listener != null) listener.onLoginFailed();
          }
        });
  }

  /**
   * Null until signInWithFacebook has run.
   */
  public CallbackManager getCallbackManager() {

    if (callbackManager != null) return callbackManager;
    else return null;
  }

  /**
   * Logs out of the SDK, removes the stored token and email (the birthday stays stored) and resets
   * the profile before notifying the listener. If any step throws, the listener is not called.
   */
  public void logout() {

    try {
      Log.debug("CtRESTAPI.FacebookManager", "logoutFacebook");
      LoginManager.getInstance().logOut();
      FacebookPreferences.clearToken(context);
      FacebookPreferences.clearEmail(context);
      profile = new FacebookProfile();

      if (listener != null) {
        listener.onLogout();
      }

    } catch (Exception e) {

      e.printStackTrace();
    }
  }
}
