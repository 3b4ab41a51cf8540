/*
 * Sends login and change-password requests to the REST API through a VolleyWrapper and turns the
 * replies into AuthenticationListener callbacks. Each request carries an operation code, 0 for
 * login and 1 for change password, and the wrapper reports back through onResponse or onError with
 * that code, which handleSuccessResponse and handleFailedResponse switch on. A parsed login reply
 * has its token stored in UsersPreferences, and updatePassword later reads it back to send as the
 * x-access-token header, so that header carries whatever token the last successful login saved.
 * One shared instance is kept through getInstance, and replies that arrive while no listener is
 * set are only logged.
 */
package com.fennolor.apps.restapi.RESTAPI.Authentication;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fennolor.apps.restapi.CreativeRestAPIConstant;
import com.fennolor.apps.restapi.Log;
import com.fennolor.apps.restapi.RESTAPI.Users.UsersPreferences;
import com.fennolor.apps.restapi.Volley.VolleyWrapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as the wrapper's listener in initialize, so the reply to every request it sends comes
 * back through onResponse or onError.
 */
public class AuthenticationManager implements VolleyWrapper.VolleyWrapperListener {
    /**
     * The listener of AuthenticationManager events.
     *
     */
    private AuthenticationListener listener;

    /**
     * The interface AuthenticationListener.
     *
     */
    public interface AuthenticationListener {
        /**
         * This method communicate with the listener that a authentication have been
         * done.
         */
        public void onLoginSucceeded();

        /**
         * This method communicate with the listener that a authentication have failed.
         *
         * @param errorCode
         *            the error code
         * @param errorMessage
         *            the error message
         */
        public void onLoginFailed(int errorCode, String errorMessage);

        /**
         * This method communicate with the listener that a change password have been
         * done.
         *
         * @param results
         *            the message response
         */
        public void onPasswordUpdated(String results);

        /**
         * This method communicate with the listener that a change password have failed
         *
         */
        public void onPasswordUpdateFailed(int errorCode, String errorMessage);
    }

    /**
     * singleton
     *
     */
    private static AuthenticationManager instance = null;

    /**
     * The Volley Wrapper object
     */
    private VolleyWrapper volleyWrapper = null;

    /**
     * Used to build the VolleyWrapper and to read and write the saved token in UsersPreferences.
     */
    private Context context;
    /**
     * Built in initialize; both handlers use it to parse reply bodies into ResponseAuth.
     */
    private Gson gson;

    /**
     * The Constructor.
     */
    public AuthenticationManager(Context c) {
        this.context = c;
        // Must run after the context is set, because initialize builds the VolleyWrapper from it.
        initialize();
    }

    /**
     * Only the context of the first call is used; later calls return the same instance whatever
     * context they pass. The constructor is public, so separate instances can still be made.
     */
    public synchronized static AuthenticationManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthenticationManager(context);
            Log.error("CtRESTAPI.AuthenticationManager",
                    "[AuthenticationManager] Instantiated.");
        }

        return instance;
    }

    /**
     * Sets the listener.
     *
     * @param listener
     *            the listener
     */
    public void setListener(AuthenticationListener listener) {
        this.listener = listener;
    }

    /**
     * Read once when the class loads; a later change to the constant is picked up only after
     * updateBaseUrl, since every request URL is built from this field when it is sent.
     */
    private static String baseUrl = CreativeRestAPIConstant.apiUrl;

    /**
     * Reloads the base URL from the API constants.
     */
    public static void updateBaseUrl() {
        baseUrl = CreativeRestAPIConstant.apiUrl;
    }

    /**
     * Handle the failure of the Webservice
     *
     * @param operation
     * @param error
     */
    private void handleFailedResponse(int operation, VolleyError error) {
        // Any exception, including one thrown from a listener callback, is caught and printed
        // here, so it never propagates back into the wrapper.
        try {
            Log.debug("CtRESTAPI.AuthenticationManager", "handleFailedResponse  ****************************************");
            Log.debug("CtRESTAPI.AuthenticationManager",
                    "[handleFailedResponse] error : " + error + " operation " + operation);

            // The operation code is the one given to sendRequest: 0 by login, 1 by updatePassword;
            // any other code is ignored.
            switch (operation) {
                case 0: // login
                    String results;
                    if (listener != null) {
                        results = "";
                        String json = null;
                        try {
                            // Without a response, body or headers, as with a timeout or no
                            // connection, the message falls back to the VolleyError text.
                            if ((error.networkResponse == null) || (error.networkResponse.data == null) || (error.networkResponse.headers == null)) {
                                results = error.toString();
                            } else {

                                // The body bytes are decoded with the charset parsed from the
                                // response headers rather than a fixed one.
                                json = new String(
                                        error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));

                                ResponseAuth responseAuth = gson.fromJson(json, ResponseAuth.class);
                                results = responseAuth.toString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The error code is always 0 here; the detail is only in the message
                        // string. A body that cannot be parsed leaves the message empty.
                        listener.onLoginFailed(0, results);
                    }
                    break;

                case 1: // change password
                    if (listener != null) {

                        results = "";
                        String json = null;
                        try {
                            if ((error.networkResponse == null) || (error.networkResponse.data == null) || (error.networkResponse.headers == null)) {
                                results = error.toString();
                            } else {

                                json = new String(
                                        error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));

                                ResponseAuth responseAuth = gson.fromJson(json, ResponseAuth.class);
                                results = responseAuth.toString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // As in the login case, the error code passed is 0 and only the message
                        // carries detail.
                        listener.onPasswordUpdateFailed(0, results);
                    }
                    break;
                default:
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle the success of the Webservice
     *
     * @param results
     * @param operation
     */

    private void handleSuccessResponse(int operation, String results) {
        try {
            Log.debug("CtRESTAPI.AuthenticationManager",
                    "handleSuccessResponse  ****************************************");
            Log.debug("CtRESTAPI.AuthenticationManager",
                    "[handleSuccessResponse] response : " + results + " operation " + operation);

            // Same operation codes as in handleFailedResponse.
            switch (operation) {
                case 0: // login
                    if (listener != null) {
                        // If the body is empty or cannot be parsed, the listener is told the
                        // login failed.
                        ResponseAuth responseAuth = parseResponse(results);
                        if (responseAuth == null) {
                            listener.onLoginFailed(0, results);
                            break;
                        }

                        String status = responseAuth.status;
                        String message = responseAuth.message;
                        String token = responseAuth.token;

                        Log.debug("CtRESTAPI.AuthenticationManager",
                                "*************************************");
                        Log.debug("CtRESTAPI.AuthenticationManager", "status : " + status);
                        Log.debug("CtRESTAPI.AuthenticationManager", "message : " + message);
                        Log.debug("CtRESTAPI.AuthenticationManager", "token : <hidden>");

                        Log.debug("CtRESTAPI.AuthenticationManager",
                                "*************************************");

                        // The token is stored before the listener is told, so code run from
                        // onLoginSucceeded can already read it with UsersPreferences.getToken.
                        UsersPreferences.saveToken(context, token);
                        listener.onLoginSucceeded();
                    }
                    break;
                case 1: // change password
                    if (listener != null) {
                        Log.debug("CtRESTAPI.AuthenticationManager",
                                "[handleSuccessResponse] CHANGE_PASSWORD");

                        ResponseAuth responseAuth = parseResponse(results);
                        if (responseAuth == null) {
                            listener.onPasswordUpdateFailed(0, results);
                            break;
                        }

                        String status = responseAuth.status;
                        String message = responseAuth.message;
                        String token = responseAuth.token;

                        Log.debug("CtRESTAPI.AuthenticationManager",
                                "*************************************");
                        Log.debug("CtRESTAPI.AuthenticationManager", "status : " + status);
                        Log.debug("CtRESTAPI.AuthenticationManager", "message : " + message);
                        Log.debug("CtRESTAPI.AuthenticationManager", "token : <hidden>");

                        Log.debug("CtRESTAPI.AuthenticationManager",
                                "*************************************");
                        // Only the message field is handed on; the status and token of the reply
                        // are logged but not stored.
                        listener.onPasswordUpdated(message);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The reply body as a ResponseAuth, or null when it is empty or cannot be parsed. */
    private ResponseAuth parseResponse(String results) {
        try {
            // Gson returns null for an empty body, and a JsonParseException, which covers
            // malformed syntax, also becomes null, so callers need only a null check.
            return gson.fromJson(results, ResponseAuth.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private Map<String, String> createEmptyHeaders(String token, boolean useToken) {
        // A new empty map, so the login request goes out with no extra headers.
        HashMap<String, String> emptyHeaders = new HashMap<String, String>();
        return emptyHeaders;
    }

    private Map<String, String> buildAuthHeaders(String token, boolean useToken) {
        HashMap<String, String> authHeaders = new HashMap<String, String>();

        // With useToken false the map stays empty; updatePassword always passes true.
        if (useToken) {
            authHeaders.put("x-access-token", token);
        }

        return authHeaders;
    }

    private Map<String, String> buildLoginParams(String username, String password) {
        Map<String, String> params_file = new HashMap<String, String>();

        try {
            String username_file = username.toString().trim();
            String password_file = password.toString().trim();

            if (!username_file.equalsIgnoreCase("unknown_value")) {
                params_file.put("email", username_file);
            }

            if (!password_file.equalsIgnoreCase("unknown_value")) {
                params_file.put("password", password_file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params_file;
    }

    private Map<String, String> buildPasswordParams(String oldPassword, String newPassword) {
        Map<String, String> params_file = new HashMap<String, String>();

        try {
            String oldPassword_file = oldPassword.toString().trim();
            String newPassword_file = newPassword.toString().trim();

            // Same rule as buildLoginParams: trimmed, and left out when it equals unknown_value
            // ignoring case.
            if (!oldPassword_file.equalsIgnoreCase("unknown_value")) {
                params_file.put("oldPassword", oldPassword_file);
            }

            if (!newPassword_file.equalsIgnoreCase("unknown_value")) {
                params_file.put("newPassword", newPassword_file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params_file;
    }


    public void initialize() {
        // Each call builds a new wrapper and registers this object as its listener; later requests
        // go through the newest wrapper.
        volleyWrapper = new VolleyWrapper(context);
        if (volleyWrapper != null) {
            volleyWrapper.setListener(this);
        }
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        gson = gsonBuilder.create();
    }

    @Override
    public void onError(int error, VolleyError errorCode) {
        Log.debug("CtRESTAPI.AuthenticationManager", "[onResponseError]");
        // The int argument is the operation code of the failed request, handed on as the
        // operation.
        handleFailedResponse(error, errorCode);
    }

    @Override
    public void onResponse(int operation, String response) {
        Log.debug("CtRESTAPI.AuthenticationManager", "[onResponseSuccess]");
        handleSuccessResponse(operation, response);
    }

    /**
     * This method is used to authenticate a user.
     *
     * @param userName
     *            : The User Name to login
     * @param userPassword
     *            : The User Password to login
     * @return true if both values were given and the request was issued
     */
    public synchronized boolean login(String userName, String userPassword) {

        boolean callSucceeded = false;
        try {
            Log.debug("CtRESTAPI.AuthenticationManager", "[login]");
            // Both values must be non-empty before trimming, so a value of only spaces passes here
            // and is sent as an empty string. A null argument throws, is caught below, and makes
            // the method return false.
            if (!userName.isEmpty() && !userPassword.isEmpty()) {
                Log.debug("CtRESTAPI.AuthenticationManager", "email " + userName);
                Log.debug("CtRESTAPI.AuthenticationManager", "password <hidden>");
                if (volleyWrapper != null) {
                    // request method 1 (POST)
                    volleyWrapper.sendRequest(0, 1,
                            baseUrl + "/users/login", buildLoginParams(userName, userPassword), createEmptyHeaders(null, false));
                }
                // true only means both values passed the check; whether the login worked arrives
                // later through onLoginSucceeded or onLoginFailed.
                callSucceeded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return callSucceeded;
    }

    /**
     * This method is used to change the User password.
     *
     * @param oldPassword
     *            : The old password to verify.
     * @param newPassword
     *            : The New password to set.
     * @return true if both values were given and the request was issued
     */
    public synchronized boolean updatePassword(String oldPassword, String newPassword) {

        boolean callSucceeded = false;
        try {
            Log.debug("CtRESTAPI.AuthenticationManager", "[updatePassword]");
            if (!oldPassword.isEmpty() && !newPassword.isEmpty()) {
                // The token saved by the last successful login; it goes out as the x-access-token
                // header.
                String token = UsersPreferences.getToken(context);
                if (volleyWrapper != null) {
                    // request method 2 (PUT)
                    volleyWrapper.sendRequest(1, 2,
                            baseUrl + "/users/password", buildPasswordParams(oldPassword, newPassword),
                            buildAuthHeaders(token, true));
                }
                // As in login, the outcome of the password change arrives only through
                // onPasswordUpdated or onPasswordUpdateFailed.
                callSucceeded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callSucceeded;
    }

}
