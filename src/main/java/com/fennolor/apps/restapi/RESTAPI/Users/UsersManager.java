/*
 * Sends user account requests through a VolleyWrapper and turns the replies into listener
 * callbacks. Each public request method builds a parameter map and a header map and calls
 * sendRequest with an operation code (0 register, 1 validate the stored token, 2 update the
 * profile, 3 check a Facebook token, 5 ask for a reset code, 6 set a new password); code 4 has
 * handler cases for a Google reply. The wrapper answers through onResponse or onError with that
 * same code, and handleSuccessResponse or handleFailedResponse parses the JSON with Gson and calls
 * the matching UserManagerListener method. The session token lives in UsersPreferences: several
 * success cases write it, and validateUsersToken and updateProfile read it for the x-access-token
 * header. Results arrive only while a listener is set; with none, every reply is dropped unparsed.
 */
package com.fennolor.apps.restapi.RESTAPI.Users;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fennolor.apps.restapi.CreativeRestAPIConstant;
import com.fennolor.apps.restapi.Log;
import com.fennolor.apps.restapi.Volley.VolleyWrapper;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles all the user related actions like registration, authentication and operations on the user's details.
 * Provides an easier interface for the activities and the listener class to integrate.
 * The requests are sent through Volley and the results are reported to the listener.
 */
public class UsersManager implements VolleyWrapper.VolleyWrapperListener {

    /**
     * DEFAULT_RSP_LOG is initialised from this when the class loads, so reassigning it later does
     * not change that constant.
     */
    public static String appName = "Sonic_carrier_android";
    /**
     * Not the text the param builders filter: they drop only "unknown_value", so a field holding
     * this string is still sent to the server.
     */
    public static String unknownValue = "unknown";
    /**
     * Copied into DEFAULT_BIRTHDATE when the class loads; a later reassignment here leaves that
     * constant unchanged.
     */
    public static String defaultDateOfBirth = "1900-01-01";
    /** The value the param builders leave out of a request: a field that has no value. */
    public static final String DEFAULT_VALUE = "unknown_value";
    /** The date of birth of an account whose sign-in service gave none. */
    public static final String DEFAULT_BIRTHDATE = defaultDateOfBirth;
    /** Where an account made from a sign-in service is made, as the account server names it. */
    public static final String DEFAULT_RSP_LOG = appName;
    /**
     * Held for the singleton's lifetime; init() hands it to the VolleyWrapper, and every token
     * read and write through UsersPreferences uses it.
     */
    private Context context;
    /**
     * Created lazily by getInstance; later calls return it and ignore their context argument.
     */
    private static UsersManager instance = null;
    /**
     * Static, so it is shared by every instance; each request URL is built as this plus a path at
     * the moment the request is sent.
     */
    private static String baseUrl = CreativeRestAPIConstant.apiUrl;
    /**
     * Set in init(); each request method checks it and, when it is null, sends nothing and tells
     * no listener.
     */
    private VolleyWrapper volleyWrapper = null;
    private AccessToken facebookValidated = null;
    /**
     * Set true when an operation 3 reply succeeds and false when an operation 3 or 4 reply fails,
     * in both cases only while a listener is set.
     */
    private boolean facebookValidatedFlag = false;
    /**
     * Set true by a successful operation 4 reply; no path here sets it back to false.
     */
    private boolean googleValidated = false;
    /**
     * Built in init() with a date pattern; every reply and error body is parsed through it.
     */
    private Gson gson;
    /**
     * Filled only by a successful operation 1 reply and cleared by logout(); being public, outside
     * code can also replace it.
     */
    public Users currentUser;
    /**
     * Defines the interface for the various notification functions.
     * Listener operates in two cases for the user state validation when starting, the activity should implement
     * the notification to the activity in order to know when to show the relevant screen.
     * In the second case is when the login and register screen are active and need a response when
     * the user tries to register/login
     */
    public interface UserManagerListener {
        /**
         * Runs after an operation 0 success with the reply's status and message; the reply's token
         * has already been stored by then.
         */
        void onRegistered(String status, String message);       // the user has been successfully registered.
        /**
         * Gets the server's message from the error body, "Server Time out" when the error carries
         * no response body or headers, or "" when the body cannot be parsed.
         */
        void onRegisterFailed(String message);
        /**
         * Runs after an operation 2 success with the reply's message, once the reply's token has
         * been stored.
         */
        void onUpdated(String message);
        /**
         * Called by logout() on the calling thread, after the token and currentUser are cleared;
         * no server request is involved.
         */
        void onLoggedOut();                                     // A request for logout has finished
        /**
         * Gets "" for every operation 1 failure, since that case ignores the error body, and
         * "Empty token" when validateUsersToken finds no stored token.
         */
        void onValidateFailed(String message);
        /**
         * The user passed in is already stored as currentUser, so getCurrentUser() returns it
         * during this callback.
         */
        void onUserValidated(Users user);                       //if the user is validated login and authorized we can show the relevant content of the app.
        /**
         * Gets its message by the same rules as onRegisterFailed, from an operation 2 error.
         */
        void onUpdateFailed(String message);
        /**
         * Runs after an operation 5 success; unlike most success cases, the reply's token is not
         * stored.
         */
        void onForgotPasswordSent();
        /**
         * Runs after an operation 6 success; the reply's token is stored only when it is
         * non-empty.
         */
        void onForgotPasswordUpdated();
        /**
         * Gets its message by the same rules as onRegisterFailed, from an operation 6 error.
         */
        void onForgotPasswordUpdateFailed(String message);
        /**
         * Gets its message by the same rules as onRegisterFailed, from an operation 5 error.
         */
        void onForgotPasswordFailed(String message);
        /**
         * Runs after an operation 3 success, once facebookValidatedFlag is true and the reply's
         * token is stored.
         */
        void onFacebookValidated();
        /**
         * Gets the error body's message, "Server Time out" when there is no body, or "" when
         * parsing fails, because errorMsg keeps its initial value.
         */
        void onFacebookValidateFailed(String message);
        /**
         * Runs after an operation 4 success, once googleValidated is true and the reply's token is
         * stored.
         */
        void onGoogleValidated();
        /**
         * Gets its message by the same rules as onFacebookValidateFailed, parsed as a
         * UserGoogleResponse.
         */
        void onGoogleValidateFailed(String message);

    }

    /**
     * Only one listener is held; setListener replaces it, and while it is null both handlers skip
     * every case.
     */
    private UserManagerListener listener; //external handle to get notifications from the manager

    /**
     * Singleton function for getting the instance of the User Manager
     *
     * @param context The context used to create the manager on first use.
     * @return the single instance of the manager.
     */
    public static synchronized UsersManager getInstance(Context context) {
        // The method is synchronized, so two threads calling at once cannot both see null and
        // build two managers.
        if (instance == null) {
            instance = new UsersManager(context);
            Log.error("CtRESTAPI.UsersManager", "[UsersManager] Instantiated.");
        }
        return instance;
    }

    /**
     * Public, so callers can bypass getInstance; each such instance gets its own wrapper and Gson
     * but shares the static baseUrl.
     */
    public UsersManager(Context context) {
        this.context = context;


        // Must run before any request, because every request method needs volleyWrapper and the
        // handlers need gson.
        init();
    }

    /**
     * With required false it returns an empty map without touching user, which lets
     * validateUsersToken pass null. Otherwise each string field goes in unless it is null or
     * equals "unknown_value" ignoring case, and wantsEmail is always sent. Example: firstName
     * "Ann", lastName "UNKNOWN_VALUE", the other strings null and wantsEmail false give
     * {firstName=Ann, wantsEmail=false}.
     */
    private Map<String, String> buildRegisterParams(Users user, boolean required) {

        Map<String, String> ret = new HashMap<>();

        // A null user with required true throws at the first field read; the catch then returns
        // the still-empty map, and the request goes out with no fields.
        try {
            if (required) {


                String firstName = user.firstName;
                String lastName = user.lastName;
                String email = user.email;
                String dateOfBirth = user.dateOfBirth;
                String country = user.country;
                String password = user.password;
                boolean wantsEmail = user.wantsEmail;
                String regSource = user.regSource;
                String facebookId = user.facebookId;


                // Each field is logged at debug level, but the password only as <hidden> or null.
                Log.debug("CtRESTAPI.UsersManager", "firstName " + firstName);
                Log.debug("CtRESTAPI.UsersManager", "lastName " + lastName);
                Log.debug("CtRESTAPI.UsersManager", "email " + email);
                Log.debug("CtRESTAPI.UsersManager", "dateOfBirth " + dateOfBirth);
                Log.debug("CtRESTAPI.UsersManager", "country " + country);
                Log.debug("CtRESTAPI.UsersManager", "password " + (password != null ? "<hidden>" : null));
                Log.debug("CtRESTAPI.UsersManager", "wantsEmail " + wantsEmail);
                Log.debug("CtRESTAPI.UsersManager", "regSource " + regSource);
                Log.debug("CtRESTAPI.UsersManager", "facebookId " + facebookId);

                // The case-insensitive match means "Unknown_Value" is also left out.
                if (firstName != null && !firstName.equalsIgnoreCase("unknown_value")) {
                    ret.put("firstName", firstName);
                }
                if (lastName != null && !lastName.equalsIgnoreCase("unknown_value")) {
                    ret.put("lastName", lastName);
                }
                if (email != null && !email.equalsIgnoreCase("unknown_value")) {
                    ret.put("email", email);
                }
                if (dateOfBirth != null && !dateOfBirth.equalsIgnoreCase("unknown_value")) {
                    ret.put("dateOfBirth", dateOfBirth);
                }
                if (country != null && !country.equalsIgnoreCase("unknown_value")) {
                    ret.put("country", country);
                }
                if (password != null && !password.equalsIgnoreCase("unknown_value")) {
                    ret.put("password", password);
                }

                // Always present, as the text "true" or "false", because a boolean has no missing
                // value to skip.
                if (wantsEmail) {
                    ret.put("wantsEmail", "true");
                }else{
                    ret.put("wantsEmail", "false");
                }

                if (regSource != null && !regSource.equalsIgnoreCase("unknown_value")) {
                    ret.put("regSource", regSource);
                }
                // Unlike buildUpdateParams, an empty facebookId is also left out here.
                if (facebookId != null && (!facebookId.equalsIgnoreCase("unknown_value") && !facebookId.equalsIgnoreCase(""))) {
                    ret.put("facebookId", facebookId);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Only operations 1 and 2 pass required true, putting the stored token under x-access-token as
     * given, even when it is empty; every other request gets an empty header map.
     */
    private Map<String, String> buildTokenHeaders(String token, boolean required) {

        Map<String, String> ret = new HashMap<>();

        if (required) {
            ret.put("x-access-token", token);
        }
        return ret;

    }

    /**
     * Uses the same rules as buildRegisterParams, except that an empty facebookId is sent.
     * registerUserFromForm uses this builder.
     */
    private Map<String, String> buildUpdateParams(Users user, boolean required) {

        Map<String, String> ret = new HashMap<>();

        try {
            if (required) {


                String firstName = user.firstName;
                String lastName = user.lastName;
                String email = user.email;
                String dateOfBirth = user.dateOfBirth;
                String country = user.country;
                String password = user.password;
                boolean wantsEmail = user.wantsEmail;
                String regSource = user.regSource;
                String facebookId = user.facebookId;


                Log.debug("CtRESTAPI.UsersManager", "firstName " + firstName);
                Log.debug("CtRESTAPI.UsersManager", "lastName " + lastName);
                Log.debug("CtRESTAPI.UsersManager", "email " + email);
                Log.debug("CtRESTAPI.UsersManager", "dateOfBirth " + dateOfBirth);
                Log.debug("CtRESTAPI.UsersManager", "country " + country);
                Log.debug("CtRESTAPI.UsersManager", "password " + (password != null ? "<hidden>" : null));
                Log.debug("CtRESTAPI.UsersManager", "wantsEmail " + wantsEmail);
                Log.debug("CtRESTAPI.UsersManager", "regSource " + regSource);
                Log.debug("CtRESTAPI.UsersManager", "facebookId " + facebookId);

                if (firstName != null && !firstName.equalsIgnoreCase("unknown_value")) {
                    ret.put("firstName", firstName);
                }
                if (lastName != null && !lastName.equalsIgnoreCase("unknown_value")) {
                    ret.put("lastName", lastName);
                }
                if (email != null && !email.equalsIgnoreCase("unknown_value")) {
                    ret.put("email", email);
                }
                if (dateOfBirth != null && !dateOfBirth.equalsIgnoreCase("unknown_value")) {
                    ret.put("dateOfBirth", dateOfBirth);
                }
                if (country != null && !country.equalsIgnoreCase("unknown_value")) {
                    ret.put("country", country);
                }
                if (password != null && !password.equalsIgnoreCase("unknown_value")) {
                    ret.put("password", password);
                }

              if(wantsEmail){
                   ret.put("wantsEmail", "true");
              }else{
                  ret.put("wantsEmail", "false");
              }


                if (regSource != null && !regSource.equalsIgnoreCase("unknown_value")) {
                    ret.put("regSource", regSource);
                }
                // An empty string passes this check, so the server receives facebookId="".
                if (facebookId != null && !facebookId.equalsIgnoreCase("unknown_value")) {
                    ret.put("facebookId", facebookId);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Adds each argument that is not null and does no "unknown_value" filtering. For example,
     * forgotPassword passes only an email and gets back {email=...}.
     */
    private Map<String, String> buildResetParams(String email,String password,String resetCode) {

        Map<String, String> ret = new HashMap<>();

        try {

                if (email != null) {
                    ret.put("email", email);
                }

                if (password != null) {
                    ret.put("password", password);
                }

                if (resetCode != null) {
                    ret.put("resetCode", resetCode);
                }



        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * The result is {token=...} only when required is true and the token is neither null nor
     * "unknown_value" ignoring case; otherwise it is empty, and the request goes out with no
     * token.
     */
    private Map<String, String> buildTokenParams(String token, boolean required) {

        Map<String, String> ret = new HashMap<>();

        if (required && token != null) {
            try {



                if (!token.equalsIgnoreCase("unknown_value")) {
                    ret.put("token", token);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Resets the base url of the server to the default API url.
     */


    public static void resetBaseUrl() {
        // Affects every instance, since the field is static; a request already sent keeps the URL
        // it was built with.
        baseUrl = CreativeRestAPIConstant.apiUrl;
    }

    /**
     * Calling this again replaces the wrapper and Gson. The old wrapper keeps this manager as its
     * listener, so its pending replies still arrive here.
     */
    public void init() {
        volleyWrapper = new VolleyWrapper(this.context);
        if (volleyWrapper != null) {
            volleyWrapper.setListener(this);
        }
        /** Parse for the date of response from the server */
        GsonBuilder gsonBuilder = new GsonBuilder();
        // hh is a 12-hour clock paired with the AM/PM marker a; a Date field in a reply that does
        // not match this pattern makes fromJson throw, and the reply is then handled as a failure.
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        gson = gsonBuilder.create();
    }

    /**
     * Picks a case by operation code and notifies the listener only when one is set; a code
     * outside 0 to 6 matches no case and is ignored. Errors come from onError and also from
     * handleSuccessResponse when parsing a reply throws.
     */
    private void handleFailedResponse(int operation, VolleyError error) {
        try {

            String errorMsg = "";

            Log.debug("CtRESTAPI.UsersManager", "handleFailedResponse  ****************************************");
            Log.debug("CtRESTAPI.UsersManager", "[handleFailedResponse] error : " + error + " operation " + operation);
            switch (operation) {

                case 0: {
                    Log.debug("CtRESTAPI.UsersManager", "REGISTER_USER");
                    if (listener != null) {
                        try {
                            // All four checks are needed because an error without a server reply,
                            // such as a timeout or a wrapped parse exception, has no
                            // networkResponse.
                            if(error != null && error.networkResponse != null && error.networkResponse.data !=  null && error.networkResponse.headers != null) {
                                // The body bytes are decoded with the charset named in the
                                // response headers, falling back to Volley's default when none is
                                // given.
                                String json = new String(
                                        error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                Log.debug("CtRESTAPI.UsersManager", "json " + json);

                                // A body that is not a JSON object makes fromJson throw or return
                                // null; the catch below then reports an empty message.
                                ResponseUsers response = gson.fromJson(json, ResponseUsers.class);
                                // When the body has no message field this is null, and the
                                // listener receives null rather than "".
                                errorMsg = response.message;
                            }else{
                                errorMsg = "Server Time out";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMsg = "";
                        }
                        // Called after the try, so the listener is notified exactly once whether
                        // parsing succeeded or not.
                        listener.onRegisterFailed(errorMsg);
                    }

                }
                break;
                // Update failures follow the same three-way message rule as registration.
                case 2: {

                    Log.debug("CtRESTAPI.UsersManager", "UPDATE_USER");
                    if (listener != null) {
                        try {
                            if(error != null && error.networkResponse != null && error.networkResponse.data !=  null && error.networkResponse.headers != null) {
                                String json = new String(
                                        error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));

                                ResponseUsers response = gson.fromJson(json, ResponseUsers.class);
                                errorMsg = response.message;
                            }else{
                                errorMsg = "Server Time out";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMsg = "";
                        }
                        listener.onUpdateFailed(errorMsg);
                    }
                }
                break;
                // The error body is never read here, so the listener cannot tell a rejected token
                // from a network failure.
                case 1: {

                    Log.debug("CtRESTAPI.UsersManager", "VALIDATE_USER");
                    if (listener != null) {
                        listener.onValidateFailed("");
                    }
                }
                break;

                // The flag is cleared before the body is parsed, so it is false even if parsing
                // then throws.
                case 3: {

                    Log.debug("CtRESTAPI.UsersManager", "VALIDATE_FB_USER");
                    if (listener != null) {
                        facebookValidatedFlag = false;
                        Log.debug("CtRESTAPI.UsersManager", "mUserManagerListener");
                        try {
                            if(error != null && error.networkResponse != null && error.networkResponse.data !=  null && error.networkResponse.headers != null) {
                                Log.debug("CtRESTAPI.UsersManager", "networkResponse not null");
                                String json = new String(
                                        error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));

                                // The reply is parsed as a UserFacebookResponse, but only its
                                // message is used on this path.
                                UserFacebookResponse response = gson.fromJson(json, UserFacebookResponse.class);
                                errorMsg = response.message;
                                Log.debug("CtRESTAPI.UsersManager", "errorMsg " + errorMsg);
                            }else{
                                Log.debug("CtRESTAPI.UsersManager", "networkResponse  null");
                                errorMsg = "Server Time out";
                            }
                            Log.debug("CtRESTAPI.UsersManager", "errorMsg " + errorMsg);
                        } catch (Exception e) {
                            // errorMsg is assigned only after a successful parse, so a throw
                            // leaves it at "", matching the other cases.
                            e.printStackTrace();

                        }
                        listener.onFacebookValidateFailed(errorMsg);
                    }

                }
                break;

                // Mirrors case 3 but parses the error body as a UserGoogleResponse.
                case 4: {

                    Log.debug("CtRESTAPI.UsersManager", "VALIDATE_GOOGLE_USER");
                    if (listener != null) {
                        facebookValidatedFlag = false;
                        Log.debug("CtRESTAPI.UsersManager", "mUserManagerListener");
                        try {
                            if(error != null && error.networkResponse != null && error.networkResponse.data !=  null && error.networkResponse.headers != null) {
                                Log.debug("CtRESTAPI.UsersManager", "networkResponse not null");
                                String json = new String(
                                        error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));

                                UserGoogleResponse response = gson.fromJson(json, UserGoogleResponse.class);
                                errorMsg = response.message;
                                Log.debug("CtRESTAPI.UsersManager", "errorMsg " + errorMsg);
                            }else{
                                Log.debug("CtRESTAPI.UsersManager", "networkResponse  null");
                                errorMsg = "Server Time out";
                            }
                            Log.debug("CtRESTAPI.UsersManager", "errorMsg " + errorMsg);
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        listener.onGoogleValidateFailed(errorMsg);
                    }

                }
                break;


                // Same message rule as registration, for a failed reset code request.
                case 5: {
                    Log.debug("CtRESTAPI.UsersManager", "FORGOT_PASSWORD");
                    if (listener != null) {
                        try {
                            if(error != null && error.networkResponse != null && error.networkResponse.data !=  null && error.networkResponse.headers != null) {
                                String json = new String(
                                        error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));

                                ResponseUsers response = gson.fromJson(json, ResponseUsers.class);
                                errorMsg = response.message;
                            }else{
                                errorMsg = "Server Time out";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMsg = "";
                        }
                        listener.onForgotPasswordFailed(errorMsg);
                    }
                }
                break;
                // Same message rule as registration, for a failed new password request.
                case 6: {
                    Log.debug("CtRESTAPI.UsersManager", "UPDATE_FORGOT_PASSWORD");
                    if (listener != null) {
                        try {
                            if(error != null && error.networkResponse != null && error.networkResponse.data !=  null && error.networkResponse.headers != null) {
                                String json = new String(
                                        error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));

                                ResponseUsers response = gson.fromJson(json, ResponseUsers.class);
                                errorMsg = response.message;
                            }else{
                                errorMsg = "Server Time out";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMsg = "";
                        }
                        listener.onForgotPasswordUpdateFailed(errorMsg);
                    }
                }
                break;

            }


        } catch (Exception e) {
            // Also catches anything a listener callback throws, so a failing callback is printed
            // instead of reaching the wrapper.
            e.printStackTrace();
        }
    }

    /**
     * Each case parses the reply, logs it, stores the token where the case calls for it, then
     * notifies the listener. Any throw is sent to handleFailedResponse wrapped in a VolleyError
     * without a networkResponse, so the listener hears "Server Time out" ("" for operation 1).
     * Example: an empty body makes fromJson return null, reading status throws, and
     * onRegisterFailed gets "Server Time out". A success callback that throws is followed by the
     * failure callback too.
     */
    private void handleSuccessResponse(int operation, String response) {
        try {
            Log.debug("CtRESTAPI.UsersManager", "handleSuccessResponse  ****************************************");
            Log.debug("CtRESTAPI.UsersManager", "[handleSuccessResponse] operation " + operation);
            switch (operation) {
                case 0: { // register user
                    if (listener != null) {
                        String status = "";
                        String message = "";
                        String token = "";

                        // Fields missing from the JSON stay null.
                        ResponseUsers response1 = gson.fromJson(response, ResponseUsers.class);

                        status = response1.status;
                        message = response1.message;
                        token = response1.token;


                        Log.debug("CtRESTAPI.UsersManager", "REGISTER_USER *************************************");
                        Log.debug("CtRESTAPI.UsersManager", "status : " + status);
                        Log.debug("CtRESTAPI.UsersManager", "message : " + message);
                        Log.debug("CtRESTAPI.UsersManager", "token : " + (token != null ? "<hidden>" : null));
                        Log.debug("CtRESTAPI.UsersManager", "*************************************");
                        // Replaces the stored token with whatever the reply holds, even when it
                        // has none. Cases 2, 3 and 4 do the same; case 6 stores only a non-empty
                        // token, and case 5 stores nothing.
                        UsersPreferences.saveToken(context, token);
                        listener.onRegistered(status, message);

                    }

                }
                break;
                case 1: { // validate user
                    Log.debug("CtRESTAPI.UsersManager", "VALIDATE_USER");
                    if (listener != null) {

                        // Only seven fields are copied from the reply; password, regSource and
                        // facebookId keep whatever a new Users holds.
                        Users user = new Users();

                       UsersResponse response1 =  gson.fromJson(response, UsersResponse.class);

                        user.uId = response1.uId;
                        user.firstName = response1.firstName;
                        user.lastName = response1.lastName;
                        user.email = response1.email;
                        user.country = response1.country;
                        user.dateOfBirth = response1.dateOfBirth;
                        user.wantsEmail = response1.wantsEmail;

                        // Set before the callback so the listener can read it through
                        // getCurrentUser().
                        currentUser = user;
                        listener.onUserValidated(user);

                        Log.debug("CtRESTAPI.UsersManager", "VALIDATE_USER*************************************");
                        Log.debug("CtRESTAPI.UsersManager", "firstName : " + user.firstName);
                        Log.debug("CtRESTAPI.UsersManager", "lastName : " + user.lastName);
                        Log.debug("CtRESTAPI.UsersManager", "email : " + user.email);
                        Log.debug("CtRESTAPI.UsersManager", "country : " + user.country);
                        Log.debug("CtRESTAPI.UsersManager", "dateOfBirth : " + user.dateOfBirth);
                        Log.debug("CtRESTAPI.UsersManager", "wantsEmail : " + user.wantsEmail);
                        // isGuest is logged but not copied into the user object.
                        Log.debug("CtRESTAPI.UsersManager", "isGuest : " + response1.isGuest);
                        Log.debug("CtRESTAPI.UsersManager", "***************************************************");


                    }
                }
                break;
                case 3: { // validate Facebook user

                    if (listener != null) {
                        // Set before parsing, but if parsing throws, the failure path for
                        // operation 3 sets it back to false.
                        facebookValidatedFlag = true;
                        String status = "";
                        String message = "";
                        String token = "";
                        String fbId = "";


                        UserFacebookResponse response1 = gson.fromJson(response, UserFacebookResponse.class);

                        status = response1.status;
                        token  = response1.token;
                        message = response1.message;
                        fbId = response1.fbid;

                        Log.debug("CtRESTAPI.UsersManager", "VALIDATE_FB_USER*************************************");
                        Log.debug("CtRESTAPI.UsersManager", "status : " + status);
                        Log.debug("CtRESTAPI.UsersManager", "message : " + message);
                        Log.debug("CtRESTAPI.UsersManager", "token : " + (token != null ? "<hidden>" : null));
                        Log.debug("CtRESTAPI.UsersManager", "fbid : " + fbId);
                        Log.debug("CtRESTAPI.UsersManager", "*************************************");
                        UsersPreferences.saveToken(context, token);
                        listener.onFacebookValidated();


                    }
                }
                break;

                case 4: { // validate Google user

                    if (listener != null) {
                        googleValidated = true;
                        String status = "";
                        String message = "";
                        String token = "";
                        String googleid = "";


                        UserGoogleResponse response1 = gson.fromJson(response, UserGoogleResponse.class);

                        status = response1.status;
                        token  = response1.token;
                        message = response1.message;
                        googleid = response1.googleid;

                        Log.debug("CtRESTAPI.UsersManager", "VALIDATE_GOOGLE_USER*************************************");
                        Log.debug("CtRESTAPI.UsersManager", "status : " + status);
                        Log.debug("CtRESTAPI.UsersManager", "message : " + message);
                        Log.debug("CtRESTAPI.UsersManager", "token : " + (token != null ? "<hidden>" : null));
                        Log.debug("CtRESTAPI.UsersManager", "googleid : " + googleid);
                        Log.debug("CtRESTAPI.UsersManager", "*************************************");
                        UsersPreferences.saveToken(context, token);
                        listener.onGoogleValidated();


                    }
                }
                break;
                case 2: { // update user

                    if (listener != null) {
                        String status = "";
                        String message = "";
                        String token = "";


                        ResponseUsers response1 = gson.fromJson(response, ResponseUsers.class);

                        status = response1.status;
                        message = response1.message;
                        token = response1.token;



                        Log.debug("CtRESTAPI.UsersManager", "UPDATE_USER*************************************");
                        Log.debug("CtRESTAPI.UsersManager", "status : " + status);
                        Log.debug("CtRESTAPI.UsersManager", "message : " + message);
                        Log.debug("CtRESTAPI.UsersManager", "token : " + (token != null ? "<hidden>" : null));
                        Log.debug("CtRESTAPI.UsersManager", "*************************************");
                        // The stored token is replaced by the update reply's token, so a later
                        // validateUsersToken uses the new one.
                        UsersPreferences.saveToken(context, token);
                        listener.onUpdated(message);
                    }
                }
                break;
                case 5: { // forgot password

                    if (listener != null) {
                        String status = "";
                        String message = "";
                        String token = "";


                        ResponseUsers response1 = gson.fromJson(response, ResponseUsers.class);

                        status = response1.status;
                        message = response1.message;
                        token = response1.token;



                        Log.debug("CtRESTAPI.UsersManager", "FORGOT_PASSWORD*************************************");
                        Log.debug("CtRESTAPI.UsersManager", "status : " + status);
                        Log.debug("CtRESTAPI.UsersManager", "message : " + message);
                        Log.debug("CtRESTAPI.UsersManager", "token : " + (token != null ? "<hidden>" : null));
                        Log.debug("CtRESTAPI.UsersManager", "*************************************");

                        // The reply's token is parsed and logged but not stored, so the current
                        // session stays as it was.
                        listener.onForgotPasswordSent();
                    }
                }
                break;
                case 6: { // update forgotten password

                    if (listener != null) {
                        String status = "";
                        String message = "";
                        String token = "";


                        ResponseUsers response1 = gson.fromJson(response, ResponseUsers.class);

                        status = response1.status;
                        message = response1.message;
                        token = response1.token;



                        Log.debug("CtRESTAPI.UsersManager", "UPDATE_FORGOT_PASSWORD*************************************");
                        Log.debug("CtRESTAPI.UsersManager", "status : " + status);
                        Log.debug("CtRESTAPI.UsersManager", "message : " + message);
                        Log.debug("CtRESTAPI.UsersManager", "token : " + (token != null ? "<hidden>" : null));
                        Log.debug("CtRESTAPI.UsersManager", "*************************************");

                        // Stores the token only if it is non-null and non-empty, so a reset reply
                        // without one leaves the previous session token in place.
                        if(token != null && !token.equalsIgnoreCase("")) {
                            UsersPreferences.saveToken(context, token);
                        }
                        listener.onForgotPasswordUpdated();
                    }
                }
                break;
            }


        } catch (Exception e) {
            e.printStackTrace();
            // The wrapped exception has no networkResponse, which selects the "Server Time out"
            // branch of the failure case.
            handleFailedResponse(operation, new VolleyError(e));
        }
    }

    /**
     * Allows creating a user objects with different properties.
     *
     * @param uId         The id of the user.
     * @param firstName   Users first name.
     * @param lastName    User last name.
     * @param email       Users email.
     * @param dateOfBirth Users date of birth
     * @param country     The country of the user.
     * @return The user object.
     */
    public synchronized Users createUser(int uId, String firstName, String lastName, String email, String dateOfBirth, String country, String password, boolean wantsEmail, String regSource, String facebookId) {

        // Does no checking. Pass DEFAULT_VALUE for any string field the request builders should
        // leave out of the request.
        Users user = new Users();
        user.uId = uId;
        user.firstName = firstName;
        user.lastName = lastName;
        user.email = email;
        user.dateOfBirth = dateOfBirth;
        user.country = country;
        user.password = password;
        user.wantsEmail = wantsEmail;
        user.regSource = regSource;
        user.facebookId = facebookId;


        return user;
    }

    @Override
    public void onError(int operation, VolleyError error) {
        Log.debug("CtRESTAPI.UsersManager", "[onResponseError]");
        handleFailedResponse(operation, error);

    }

    @Override
    public void onResponse(int operation, String json) {
        Log.debug("CtRESTAPI.UsersManager", "[onResponseSuccess]");
        handleSuccessResponse(operation, json);

    }

    /**
     * Registers the user.
     *
     * @param user Users object to be send to the server.
     */

    public  synchronized void registerUser(Users user) {

        // Sends operation 0 as a POST to /users with no headers and the fields from
        // buildRegisterParams; the result comes back only through the listener.
        try {
            if (volleyWrapper != null) {

                Map<String, String> headers = buildTokenHeaders(null,false);
                Map<String, String> params = buildRegisterParams(user,true);

                volleyWrapper.sendRequest(0, Request.Method.POST, baseUrl + "/users", params, headers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





    /**
     * Replaces any previous listener; replies that arrive while this is null are dropped without a
     * callback.
     */
    public void setListener(UserManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Sends operation 6 as a PUT to /users/password/reset with no headers; null arguments are left
     * out of the body.
     */
    public  synchronized void resetPassword(String email,String password,String resetCode) {

        try {
            if (volleyWrapper != null) {

                Map<String, String> headers = buildTokenHeaders(null,false);
                Map<String, String> params = buildResetParams(email,password,resetCode);

                volleyWrapper.sendRequest(6, Request.Method.PUT, baseUrl + "/users/password/reset", params, headers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Always returns false, because the outcome arrives later through onFacebookValidated or
     * onFacebookValidateFailed. The token travels as the token parameter; a null or
     * "unknown_value" token sends an empty body.
     */
    public synchronized boolean validateFacebookToken(String fbToken) {
        try {

            if (volleyWrapper != null) {

                String token = fbToken;
                Map<String, String> headers = buildTokenHeaders(null,false);
                Map<String, String> params = buildTokenParams(token,true);
                volleyWrapper.sendRequest(3, Request.Method.POST, baseUrl + "/users/validateFacebookToken", params, headers);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same endpoint and operation code as registerUser, but built with buildUpdateParams, so an
     * empty facebookId is still sent.
     */
    public synchronized void registerUserFromForm(Users user) {

        try {
            if (volleyWrapper != null) {
                Map<String, String> headers = buildTokenHeaders(null,false);
                Map<String, String> params = buildUpdateParams(user,true);
                volleyWrapper.sendRequest(0, Request.Method.POST, baseUrl + "/users", params, headers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Uses the same path as resetPassword but with POST and only the email, as operation 5, so its
     * reply reaches the forgot-password callbacks.
     */
    public synchronized void forgotPassword(String email) {

        try {
            if (volleyWrapper != null) {
                Map<String, String> headers = buildTokenHeaders(null,false);
                Map<String, String> params = buildResetParams(email,null,null);
                volleyWrapper.sendRequest(5, Request.Method.POST, baseUrl + "/users/password/reset", params, headers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Always returns false. With no stored token it calls onValidateFailed("Empty token") at once
     * and sends nothing; otherwise it sends operation 1 as a GET to /users with the token in the
     * x-access-token header and no body fields.
     */
    public synchronized boolean validateUsersToken() {
        try {
            Log.debug("CtRESTAPI.UsersManager", "validateUsersToken");
            String token = UsersPreferences.getToken(context);
            Log.debug("CtRESTAPI.UsersManager", "token " + (token != null ? "<hidden>" : null));

            // getToken returns "" both when no token is stored and when the stored version does
            // not match, so either case ends here without a network call.
            if (token.isEmpty() || token.equalsIgnoreCase("")) {
                if (listener != null) {
                    listener.onValidateFailed("Empty token");
                }
            } else {

                if (volleyWrapper != null) {
                    Map<String, String> headers = buildTokenHeaders(token,true);
                    // A null user is accepted here because required false returns before any field
                    // is read.
                    Map<String, String> params = buildRegisterParams(null,false);
                    volleyWrapper.sendRequest(1, Request.Method.GET, baseUrl + "/users", params, headers);
                }

            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return false;
    }

    /**
     * Updates the users personal information
     *
     * @param user Users object to be send to the server.
     * @return always false; the result is reported through the listener.
     */
    public synchronized boolean updateProfile(Users user) {

        // Sends operation 2 as a PUT to /users with the stored token as x-access-token and fields
        // from buildRegisterParams. An empty stored token is still sent as the header value.
        // Always returns false; the outcome comes through onUpdated or onUpdateFailed.
        try {

            String token = UsersPreferences.getToken(context);

            if (volleyWrapper != null) {


                Map<String, String> headers = buildTokenHeaders(token,true);
                Map<String, String> params = buildRegisterParams(user,true);
                volleyWrapper.sendRequest(2, Request.Method.PUT, baseUrl + "/users", params, headers);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Works only on the device and sends no server request. It stores an empty token, drops
     * currentUser and notifies the listener on the calling thread, returning true unless one of
     * these steps throws.
     */
    public synchronized boolean logout() {

        boolean res = false;

        try {
            // With an empty stored token, the next validateUsersToken reports "Empty token"
            // without contacting the server.
            UsersPreferences.saveToken(this.context, "");

                this.currentUser = null;

                if (this.listener != null) {
                    this.listener.onLoggedOut();
                }
                res = true;

        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }

        return res;

    }

    /**
     * Null until an operation 1 reply succeeds, and null again after logout().
     */
    public synchronized Users getCurrentUser() {
        if (currentUser != null) {
            return currentUser;
        } else {
            return null;
        }
    }
}
